/*
 * Tracks the device angle and lets capture code freeze it. onOrientationChanged keeps the latest
 * raw angle and that angle rounded to a multiple of 90. The remember methods copy those values
 * into volatile fields at the moment of a shot, and the getters return the copies. Updates arrive
 * only after the inherited enable() has been called.
 */
package com.torlario.cameralibrary.helper;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * 设备方向监听：拍照时记住当时的原始角度和取整到 0/90/180/270 的角度
 */
public class CameraOrientationListener extends OrientationEventListener {
    /**
     * Stays 0 until the first known reading, so remembering before then records 0.
     */
    private int currentOriginalOrientation;
    private int currentNormalOrientation;
    // Remembered on the preview thread, read on the processor and UI threads.
    private volatile int rememberedOriginalOrientation;
    private volatile int rememberedNormalOrientation;

    public CameraOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN (device flat) keeps the last known orientation.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        currentOriginalOrientation = orientation;
        // 取整到最近的 90 度，如 44 -> 0，46 -> 90，350 -> 0
        currentNormalOrientation = (orientation + 45) / 90 * 90 % 360;
    }

    public void rememberOriginalOrientation() {
        rememberedOriginalOrientation = currentOriginalOrientation;
    }

    public void rememberOrientation() {
        rememberedNormalOrientation = currentNormalOrientation;
    }

    public int getRememberedOriginalOrientation() {
        return rememberedOriginalOrientation;
    }

    public int getRememberedNormalOrientation() {
        return rememberedNormalOrientation;
    }
}
