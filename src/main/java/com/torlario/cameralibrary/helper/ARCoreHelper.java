/*
 * Checks whether a device can run the AR screens: whether ARCore reports support, and whether the
 * OpenGL ES version reaches 3.0, closing the activity when it does not.
 */
package com.torlario.cameralibrary.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.google.ar.core.ArCoreApk;

/**
 * ARCore 可用性检查
 */
public class ARCoreHelper {
    /** Sceneform 需要 OpenGL ES 3.0 及以上 */
    private static final double MIN_OPENGL_VERSION = 3.0;

    /**
     * ARCore 是否支持本设备（已安装、未安装或版本过低都算支持）
     */
    public static boolean checkARCore(ArCoreApk.Availability availability) {
        return availability.isSupported();
    }

    /**
     * OpenGL ES 低于 3.0 时提示并关闭 activity，返回 false
     */
    public static boolean checkIsSupportedDeviceOrFinish(Activity activity) {
        String openGlVersion = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo()
                .getGlEsVersion();
        // getGlEsVersion gives a string such as "3.2", which parses to 3.2 and passes; "2.0" shows
        // the toast, finishes the activity and returns false.
        if (Double.parseDouble(openGlVersion) < MIN_OPENGL_VERSION) {
            ToastUtil.shortShow("需要 OpenGL ES 3.0 及以上版本");
            activity.finish();
            return false;
        }
        return true;
    }
}
