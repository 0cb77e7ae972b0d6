/*
 * Must be called on a thread with a Looper, usually the main thread, once CameraSnap.mApp is set.
 */
package com.torlario.cameralibrary.helper;

import android.widget.Toast;

import com.torlario.cameralibrary.CameraSnap;

/**
 * 短提示，用库初始化时的 Application
 */
public class ToastUtil {
    public static void shortShow(String msg) {
        Toast.makeText(CameraSnap.mApp, msg, Toast.LENGTH_SHORT).show();
    }
}
