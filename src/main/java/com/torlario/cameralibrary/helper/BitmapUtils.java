/*
 * Photo file and bitmap helpers: deleting a photo and dropping it from the media store, and
 * rotating a bitmap about its centre.
 */
package com.torlario.cameralibrary.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * 图片文件与位图处理
 */
public class BitmapUtils {
    /**
     * 删除图片文件并通知媒体库，path 可带 file://
     */
    public static void deleteImageWithPath(Context context, String path) {
        String filePath = path.replace("file://", "");
        // The result of delete is ignored, so a missing file still goes on to the scan.
        new File(filePath).delete();
        // 扫描已删除的文件，媒体库里若有它的记录会被移除
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }

    /**
     * 绕中心旋转 degrees 度，返回新位图
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Returns a new bitmap; with degrees 0 on an immutable source, createBitmap may return the
        // source itself.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
