/*
 * Full-screen photo pager. start packs the paths, the start position and the remembered device
 * angle into the Intent, and onCreate rounds the angle to a quarter turn. PreviewAdapter then
 * builds one Fresco view per page and forces that rotation on every photo.
 */
package com.torlario.cameralibrary.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.torlario.cameralibrary.R;
import com.torlario.cameralibrary.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片预览：全屏逐张显示照片，从指定的一张开始，左右滑动翻页，返回键关闭
 */
public class ImagePreviewActivity extends BaseActivity {
    private List<String> paths;
    // 照片显示时顺时针旋转的角度
    private int rotation;

    /**
     * Opens the preview on paths.get(position) under requestCode. orientation is the device angle
     * the camera remembered (0..359). The fifth and seventh arguments (-1 and 1 from every caller)
     * are not read by this screen.
     */
    public static void start(Activity activity, ArrayList<String> paths, int position, int requestCode,
                             int arg4, int orientation, int arg6) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putStringArrayListExtra("paths", paths);
        intent.putExtra("position", position);
        intent.putExtra("orientation", orientation);
        // The requestCode comes back to the caller's onActivityResult when this screen finishes.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        paths = getIntent().getStringArrayListExtra("paths");
        // 按给定方向旋转，取整到 0/90/180/270，如 80 -> 90
        rotation = (getIntent().getIntExtra("orientation", 0) + 45) / 90 * 90 % 360;
        ViewPager viewPager = findViewById(R.id.vpPreview);
        viewPager.setAdapter(new PreviewAdapter());
        // With smoothScroll false the pager opens directly on the chosen page; ViewPager clamps a
        // position outside the list to the first or last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
    }

    /**
     * One full-screen SimpleDraweeView per photo; ViewPager keeps only the pages next to the
     * current one.
     */
    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleDraweeView photoView = new SimpleDraweeView(ImagePreviewActivity.this);
            // FIT_CENTER keeps the whole photo visible inside the full-screen page without
            // cropping.
            photoView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            // 路径为 file:// 形式的 URI
            photoView.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(paths.get(position)))
                    .setRotationOptions(RotationOptions.forceRotation(rotation))
                    .build());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view undoes the add in instantiateItem; without it, pages would pile up
            // in the container.
            container.removeView((View) object);
        }
    }
}
