package com.torlario.cameralibrary.helper;

import android.Manifest;

/**
 * 常量
 */
public class Constants {
    /**
     * 调试开关，发布版为 false
     */
    public static final boolean ISDEBUG = false;

    /**
     * SDK 切换开关在 SharedPreferences 里的键
     */
    public static final String ISLMSDK = "is_lm_sdk";

    /**
     * 相机需要的运行时权限
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
}
