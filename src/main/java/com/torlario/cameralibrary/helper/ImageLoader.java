/*
 * Shows local images in Fresco SimpleDraweeViews: as they are, decoded at a reduced size, or
 * cropped to the strip along a photo's right or bottom edge. All request-based variants go through
 * show, which sets a new controller on the view.
 */
package com.torlario.cameralibrary.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Fresco 显示图片，path 为 file:// 形式
 */
public class ImageLoader {
    public static void onDisplayImage(Context context, SimpleDraweeView view, String path) {
        view.setImageURI(Uri.parse(path), context);
    }

    /**
     * 按 width x height 缩小解码后显示
     */
    public static void onDisplayImage(Context context, SimpleDraweeView view, String path, int width, int height) {
        // ResizeOptions lets Fresco decode the image downsampled toward width x height instead of
        // at full resolution.
        show(view, ImageRequestBuilder.newBuilderWithSource(Uri.parse(path))
                .setResizeOptions(new ResizeOptions(width, height)));
    }

    /**
     * 显示照片右侧 fraction 宽的竖条：下一张向右拍时要与之重叠的部分
     */
    public static void getCutedWidthPic(SimpleDraweeView view, String path, float fraction) {
        showStrip(view, path, fraction, true);
    }

    /**
     * 显示照片底部 fraction 高的横条：下一张向下拍时要与之重叠的部分
     */
    public static void getCutedHeightPic(SimpleDraweeView view, String path, float fraction) {
        showStrip(view, path, fraction, false);
    }

    private static void showStrip(SimpleDraweeView view, String path, final float fraction, final boolean byWidth) {
        show(view, ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).setPostprocessor(new BasePostprocessor() {
            @Override
            public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory bitmapFactory) {
                // Example: a 4000x3000 photo with fraction 0.25 by width gives w = 1000 and h =
                // 3000, with the crop starting at x = 3000, y = 0; by height, h = 750 and the crop
                // starts at y = 2250.
                int w = byWidth ? (int) (source.getWidth() * fraction) : source.getWidth();
                int h = byWidth ? source.getHeight() : (int) (source.getHeight() * fraction);
                // The crop ends at the source's right and bottom edges, so it stays inside the
                // bitmap only for fractions up to 1.
                return bitmapFactory.createBitmap(source, source.getWidth() - w, source.getHeight() - h, w, h);
            }
        }));
    }

    private static void show(SimpleDraweeView view, ImageRequestBuilder builder) {
        // setOldController lets the view reuse its existing controller rather than holding a new
        // one per call.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(builder.build())
                .setOldController(view.getController())
                .build());
    }
}
