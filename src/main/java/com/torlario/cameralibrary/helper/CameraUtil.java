/*
 * Camera helpers built on the screen size stored by init: they set the preview orientation for the
 * current display rotation and choose a preview size close to the screen's aspect. init must run
 * before findBestPreviewResolution. With both sizes at 0 the ratio is NaN, no size matches, and
 * the current preview size comes back.
 */
package com.torlario.cameralibrary.helper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * 相机工具：屏幕尺寸、预览方向、预览分辨率
 */
public class CameraUtil {
    /**
     * Preview frames go through the stitcher on every frame, so sizes above 1080p are skipped.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;

    public static int screenWidth;
    private static int screenHeight;
    private static CameraUtil instance;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static CameraUtil getInstance() {
        if (instance == null) {
            instance = new CameraUtil();
        }
        return instance;
    }

    /**
     * 按屏幕旋转角度设置预览方向（前置摄像头需镜像补偿）
     */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with orientation 270 on an unrotated display gives (360 -
            // 270) % 360 = 90; the subtraction from 360 compensates for the mirrored front
            // preview.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Example: a back camera with orientation 90 and the display at ROTATION_90 (90
            // degrees) gives (90 - 90 + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * The screens show the preview screenWidth wide and screenWidth * width / height high, so
     * only landscape sizes (width > height) are taken. Of those, the aspect closest to the
     * screen's long/short ratio wins (within 0.05), and the largest size among them.
     */
    public static Camera.Size findBestPreviewResolution(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // Taking max over min gives the same ratio whether init ran in portrait or landscape.
        float screenRatio = (float) Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight);
        float minDiff = Float.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width > size.height && size.width <= MAX_PREVIEW_WIDTH) {
                minDiff = Math.min(minDiff, Math.abs((float) size.width / size.height - screenRatio));
            }
        }
        Camera.Size best = parameters.getPreviewSize();
        int bestArea = 0;
        // Example for a 1080x2340 screen (ratio 2.167): 1920x1080 and 1280x720 differ by 0.389,
        // 1440x1080 differs by 0.833, and 2160x1080 is too wide. minDiff is 0.389, so both 16:9
        // sizes qualify and 1920x1080 wins on area.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width > size.height && size.width <= MAX_PREVIEW_WIDTH
                    && Math.abs((float) size.width / size.height - screenRatio) <= minDiff + 0.05F
                    && size.width * size.height > bestArea) {
                best = size;
                bestArea = size.width * size.height;
            }
        }
        return best;
    }
}
