/*
 * Single entry point of the camera library. initApplication must run first, since getInstance
 * throws until mApp is set. It sets up logging, Fresco's image cache, shared preferences and crash
 * reporting, and caches the ARCore availability. startCamera then gets runtime permissions, keeps
 * the result callback on the singleton and opens one of three camera screens chosen by the
 * bundle's picture_mode; the screens read the callback back through getLocalPathCall.
 */
package com.torlario.cameralibrary;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.ar.core.ArCoreApk;
import com.torlario.cameralibrary.base.PermissionCallback;
import com.torlario.cameralibrary.helper.ARCoreHelper;
import com.torlario.cameralibrary.helper.Constants;
import com.torlario.cameralibrary.helper.GPermisson;
import com.torlario.cameralibrary.helper.PermissionsDialogUtils;
import com.torlario.cameralibrary.helper.SharedPreferencesHelper;
import com.torlario.cameralibrary.helper.SystemUtil;
import com.torlario.cameralibrary.in.ImagePathCallback;
import com.torlario.cameralibrary.ui.activity.ARAreaActivity;
import com.torlario.cameralibrary.ui.activity.ARCameraActivity;
import com.torlario.cameralibrary.ui.activity.CameraActivity;
import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 相机入口
 */
public final class CameraSnap {
    /**
     * Built eagerly, so the mApp check in getInstance is the only thing that enforces calling
     * initApplication first.
     */
    public static CameraSnap mCameraSnap = new CameraSnap();
    public static Application mApp;
    private static final String TAG = "CameraSnap";
    private ImagePathCallback mCallback = null;
    /**
     * Byte limit for the bitmap cache: 15 * 1024 * 1024 = 15,728,640 bytes (15 MiB).
     */
    private static int MAX_MEM = 15 * 1024 * 1024;
    /**
     * Set by initApplication and read by isSuppportAr; it stays null until init runs.
     */
    private static ArCoreApk.Availability availability;

    private CameraSnap() {
    }

    //初始化
    public static void initApplication(Application app) {
        mApp = app;
        KLog.init(Constants.ISDEBUG);
        // Caps both the cache and its eviction queue at MAX_MEM bytes, while entry counts and
        // single-entry size are left at Integer.MAX_VALUE, so total bytes is the only real limit.
        MemoryCacheParams cacheParams = new MemoryCacheParams(MAX_MEM, Integer.MAX_VALUE,
                MAX_MEM, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Supplier<MemoryCacheParams> bitmapCacheSupplier = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return cacheParams;
            }
        };
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app)
                .setBitmapMemoryCacheParamsSupplier(bitmapCacheSupplier)
                .build());
        SharedPreferencesHelper.init(mApp, "lingmou");
        CrashReport.initCrashReport(app, "YOUR_BUGLY_APP_ID", Constants.ISDEBUG);
        availability = ArCoreApk.getInstance().checkAvailability(app);
        availability.isTransient();
    }

    public static CameraSnap getInstance() {
        if (mApp == null) {
            throw new IllegalArgumentException("Please call initApplication first");
        }
        return mCameraSnap;
    }

    public boolean isSuppportAr(Activity activity) {
        // Short-circuits in order: the availability cached at init, then a device check on the
        // activity, then a fresh query that must report ARCore as installed.
        return ARCoreHelper.checkARCore(availability)
                && ARCoreHelper.checkIsSupportedDeviceOrFinish(activity)
                && ArCoreApk.getInstance().checkAvailability(activity) == ArCoreApk.Availability.SUPPORTED_INSTALLED;
    }

    public void startCamera(final Activity activity, final Bundle bundle,
                            final ImagePathCallback callback) {
        final String name = SystemUtil.getDeviceBrand();
        final String model = SystemUtil.getSystemModel();
        // Before API 23, permissions are granted at install time, so the page opens at once. Later
        // versions open it only after GPermisson reports a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback = callback;
            judgePage(activity, bundle, name, model);
        } else {
            GPermisson.with(activity).permisson(Constants.PERMISSIONS).callback(new PermissionCallback() {
                @Override
                public void onGranted() {
                    mCallback = callback;
                    judgePage(activity, bundle, name, model);
                }

                @Override
                public void onDenied(String permission) {
                    // On denial or refusal no callback is stored and no page opens.
                    PermissionsDialogUtils.showPermissionsDialog(activity);
                }

                @Override
                public void onRefused(String permission) {
                    PermissionsDialogUtils.showPermissionsDialog(activity);
                }
            }).request();
        }
    }

    private void judgePage(Activity activity, Bundle bundle, String name, String model) {
        // The bundle must not be null. Mode 3 opens ARCameraActivity and 4 opens ARAreaActivity;
        // any other value, including a missing key read as 2, opens CameraActivity.
        int type = bundle.getInt("picture_mode", 2);
        if (type == 3 || type == 4) {
            if (type == 3) {
                ARCameraActivity.launch(activity, bundle);
            } else {
                ARAreaActivity.start(activity, bundle);
            }
        } else {
            CameraActivity.start(activity, bundle);
        }
    }

    public void setCallback(ImagePathCallback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Returns the callback stored by startCamera or setCallback, or null before either has run.
     */
    public ImagePathCallback getLocalPathCall() {
        return this.mCallback;
    }

}
