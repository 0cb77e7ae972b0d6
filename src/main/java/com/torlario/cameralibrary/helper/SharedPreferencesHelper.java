/*
 * Holds one private SharedPreferences file opened by init, which must run before commitBoolean;
 * commit writes synchronously and its result is ignored.
 */
package com.torlario.cameralibrary.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取
 */
public class SharedPreferencesHelper {
    private static SharedPreferences sp;

    public static void init(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void commitBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }
}
