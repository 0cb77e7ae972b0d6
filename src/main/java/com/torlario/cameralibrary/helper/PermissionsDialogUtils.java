/*
 * After a refusal, explains that taking photos needs camera and storage permissions and offers to
 * open this app's system settings page; cancel only dismisses the dialog.
 */
package com.torlario.cameralibrary.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.torlario.cameralibrary.R;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * 权限被拒后的说明弹窗
 */
public class PermissionsDialogUtils {
    /**
     * 说明相机需要的权限，可去应用设置页开启
     */
    public static void showPermissionsDialog(final Activity activity) {
        final MaterialDialog dialog = new MaterialDialog(activity);
        dialog.setTitle("权限申请");
        dialog.setMessage("拍照需要相机和存储权限，请在设置-应用-权限中开启");
        dialog.setPositiveButton("去设置", v -> {
            dialog.dismiss();
            // The package: URI built from the app's own package name makes the settings screen
            // open this app's details page.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        });
        dialog.setNegativeButton(R.string.lm_cancle, v -> dialog.dismiss());
        dialog.show();
    }
}
