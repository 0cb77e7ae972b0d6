/*
 * Builds new photo paths in the app's external pictures directory and reads and writes JPEG
 * bitmaps there.
 */
package com.torlario.cameralibrary.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.torlario.cameralibrary.CameraSnap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 照片文件
 */
public class FileUtils {
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * 应用图片目录下一个新的 JPEG 路径，如 .../Pictures/IMG_1700000000000_1-common.jpg
     */
    public static String genFileName(String suffix) {
        // CameraSnap.mApp must already be set, or this line throws a NullPointerException.
        File dir = CameraSnap.mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // SEQ keeps two names from the same millisecond apart; it starts at 1 in each process.
        return new File(dir, "IMG_" + System.currentTimeMillis() + "_" + SEQ.incrementAndGet() + suffix + ".jpg").getAbsolutePath();
    }

    public static Bitmap getDiskBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static void saveImgToDisk(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // A write failure is only printed, so the caller gets no sign of it.
            e.printStackTrace();
        }
    }
}
