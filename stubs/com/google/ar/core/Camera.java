// Stand-in for ARCore's com.google.ar.core.Camera: a pinhole camera whose image's long side spans 60
// degrees; the display (portrait) shows the image turned by the sensor's 90 degrees, scaled to fill.
package com.google.ar.core;

import android.util.Size;

public class Camera {
    private static final double LONG_SIDE_FOV = Math.toRadians(60);
    /** Sensor frame in the display-oriented frame: turned -90 degrees about z. */
    private static final Pose SENSOR_ROTATION = Pose.makeRotation(0, 0, -(float) Math.sqrt(0.5), (float) Math.sqrt(0.5));

    private final Pose displayOrientedPose;
    final Size imageSize;
    final int viewWidth;
    final int viewHeight;

    Camera(Pose displayOrientedPose, Size imageSize, int viewWidth, int viewHeight) {
        this.displayOrientedPose = displayOrientedPose;
        this.imageSize = imageSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public Pose getPose() {
        return displayOrientedPose.compose(SENSOR_ROTATION);
    }

    public Pose getDisplayOrientedPose() {
        return displayOrientedPose;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        displayOrientedPose.inverse().toMatrix(viewMatrix, offset);
    }

    /** Column-major OpenGL projection for the display; the image fills the view, its long side along the view's height. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        // ARCore builds this from the device's calibrated intrinsics; here it is a fixed 60 degree
        // lens centred in the view. For a 640x480 image on a 1080x1920 view, f = 554 x max(2.25,
        // 3), about 1663 view pixels.
        float f = imageFocalLength() * Math.max((float) viewWidth / imageSize.getHeight(), (float) viewHeight / imageSize.getWidth());
        float[] m = new float[16];
        m[0] = 2 * f / viewWidth;
        m[5] = 2 * f / viewHeight;
        m[10] = -(far + near) / (far - near);
        m[11] = -1;
        m[14] = -2 * far * near / (far - near);
        System.arraycopy(m, 0, dest, offset, 16);
    }

    /** Focal length in image pixels. */
    float imageFocalLength() {
        return (float) (imageSize.getWidth() / 2 / Math.tan(LONG_SIDE_FOV / 2));
    }
}
