package com.torlario.cameralibrary.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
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
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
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
        YuvImage yuvImage = new YuvImage(toNv21(image), ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        try (FileOutputStream out = new FileOutputStream(path)) {
            yuvImage.compressToJpeg(rect, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, exif);
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 按各平面的行距与像素间距取出 Y，再交错写入 V、U
     */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height + 2 * (width / 2) * (height / 2)];
        ByteBuffer y = planes[0].getBuffer();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[pos++] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * planes[1].getRowStride() + col * planes[1].getPixelStride();
                nv21[pos++] = v.get(index);
                nv21[pos++] = u.get(index);
            }
        }
        return nv21;
    }
}
