/*
 * Copies the current AR scene view into a new bitmap with PixelCopy and reports the outcome on the
 * main thread.
 */
package com.torlario.cameralibrary.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.ux.BaseArFragment;

/**
 * AR画面截图
 */
public class ScreenShot {

    public interface Callback {
        /**
         * @param success 是否复制成功
         * @param bitmap  AR视图大小的截图
         */
        void onResult(boolean success, Bitmap bitmap);
    }

    /**
     * 把AR视图当前画面复制到一张位图，完成后在主线程回调
     */
    public static void takePhoto(BaseArFragment fragment, Callback callback) {
        ArSceneView view = fragment.getArSceneView();
        // The bitmap matches the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(view, bitmap, result -> callback.onResult(result == PixelCopy.SUCCESS, bitmap),
                new Handler(Looper.getMainLooper()));
    }
}
