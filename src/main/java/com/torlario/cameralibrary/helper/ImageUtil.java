/*
 * Image helpers that watermark a bitmap and save a region of an AR camera frame as a JPEG with an
 * EXIF description. saveImageToDisk converts the YUV frame with toBitmap, writes it through
 * FileUtils, then reopens the written file to add the description.
 */
package com.torlario.cameralibrary.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Image;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 水印与 AR 相机图像保存
 */
public class ImageUtil {
    /**
     * 在右下角画水印文字，size 与边距单位 dp，返回新位图
     */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color,
                                               int paddingRight, int paddingBottom) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(DensityUtil.dip2px(context, size));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Drawing happens on a mutable ARGB_8888 copy, so the input bitmap is left unchanged.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // y is the text baseline, so descenders reach into the bottom padding; e.g. on a 1000x800
        // bitmap with 120 px wide text and 20 px padding, x = 860 and y = 780.
        canvas.drawText(text, result.getWidth() - bounds.width() - DensityUtil.dip2px(context, paddingRight),
                result.getHeight() - DensityUtil.dip2px(context, paddingBottom), paint);
        return result;
    }

    /**
     * 把 YUV_420_888 相机图像裁到 rect 存成 JPEG，exif 串写入 ImageDescription，返回文件路径。
     * 文件名带拍摄模式与分组，如 mode3_group0_1700000000000.jpg
     */
    public static String saveImageToDisk(Image image, Rect rect, String exif, String folder, int pictureMode,
                                         int groupIndex) {
        String path = new File(folder, "mode" + pictureMode + "_group" + groupIndex + "_"
                + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        Bitmap bitmap = toBitmap(image, rect);
        FileUtils.saveImgToDisk(path, bitmap);
        bitmap.recycle();
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, exif);
            // saveAttributes rewrites the file with the new tag; a failure is only printed and the
            // path is returned anyway.
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * rect 内的像素按各平面的行距与像素间距取 Y、U、V，转成 RGB（BT.601 全范围）
     */
    private static Bitmap toBitmap(Image image, Rect rect) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int[] pixels = new int[rect.width() * rect.height()];
        int i = 0;
        for (int row = rect.top; row < rect.bottom; row++) {
            for (int col = rect.left; col < rect.right; col++) {
                int lum = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride()) & 0xff;
                // U and V are subsampled 2x2, so each chroma sample serves the pixels at row/2,
                // col/2; the strides account for row padding and interleaved chroma.
                int index = row / 2 * planes[1].getRowStride() + col / 2 * planes[1].getPixelStride();
                int cb = (u.get(index) & 0xff) - 128;
                int cr = (v.get(index) & 0xff) - 128;
                // Example: Y = 200, U = 128, V = 228 gives cb = 0 and cr = 100, so R = 340.2
                // clamps to 255, G = 128.6 and B = 200.
                pixels[i++] = Color.rgb(clamp(lum + 1.402f * cr), clamp(lum - 0.344f * cb - 0.714f * cr),
                        clamp(lum + 1.772f * cb));
            }
        }
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // The cast truncates toward zero before clamping, so -10.7 becomes 0 and 128.6 becomes
        // 128.
        return Math.max(0, Math.min(255, (int) value));
    }
}
