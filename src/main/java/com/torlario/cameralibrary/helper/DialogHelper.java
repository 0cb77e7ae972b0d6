/*
 * Shows a one-button dialog saying the 40-photo limit is reached; the limit exists only in the
 * message, the dialog enforces nothing, and OK just dismisses it.
 */
package com.torlario.cameralibrary.helper;

import android.app.Activity;

import com.torlario.cameralibrary.R;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * 提示弹窗
 */
public class DialogHelper {
    /**
     * 照片已达 40 张上限
     */
    public static void showPhotosLimitDialog(Activity activity) {
        final MaterialDialog dialog = new MaterialDialog(activity);
        dialog.setMessage("最多只能拍摄40张照片");
        dialog.setPositiveButton(R.string.lm_ok, v -> dialog.dismiss());
        dialog.show();
    }
}
