// Stand-in for com.socks.library.KLog (the KLog logging library, not served here): the calls the
// library makes, written onto android.util.Log.
package com.socks.library;

import android.util.Log;

public final class KLog {
    private static boolean showLog = true;

    public static void init(boolean isShowLog) {
        showLog = isShowLog;
    }

    public static void d(String tag, Object... objects) {
        if (showLog) {
            Log.d(tag, join(objects));
        }
    }

    public static void i(String tag, Object... objects) {
        if (showLog) {
            Log.i(tag, join(objects));
        }
    }

    public static void e(String tag, Object... objects) {
        if (showLog) {
            Log.e(tag, join(objects));
        }
    }

    /**
     * Arguments are joined with single spaces and nothing else is added, while KLog itself
     * prefixes each message with the calling class, method and line.
     */
    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            sb.append(i == 0 ? "" : " ").append(objects[i]);
        }
        return sb.toString();
    }
}
