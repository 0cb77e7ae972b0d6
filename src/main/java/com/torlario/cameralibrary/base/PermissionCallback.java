/*
 * Receives the outcome of a runtime permission request.
 */
package com.torlario.cameralibrary.base;

/**
 * 6.0 权限
 */

public interface PermissionCallback {
    void onGranted();

    void onDenied(String permission);

    void onRefused(String permission);
}
