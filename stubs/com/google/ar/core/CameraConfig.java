// Stand-in for ARCore's com.google.ar.core.CameraConfig: the CPU image size of a simulated camera mode.
package com.google.ar.core;

import android.util.Size;

public class CameraConfig {
    private final Size imageSize;

    CameraConfig(int width, int height) {
        imageSize = new Size(width, height);
    }

    public Size getImageSize() {
        return imageSize;
    }
}
