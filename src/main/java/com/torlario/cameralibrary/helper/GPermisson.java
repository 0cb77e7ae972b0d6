/*
 * Runtime permission request, configured with with(), permisson() and callback() and then started
 * with request(). request checks each permission and reports onGranted at once when none are
 * missing. Otherwise it adds a headless RequestFragment to the activity and asks for the missing
 * permissions through it. The fragment's result removes the fragment and hands grantResults to
 * onResult, which reports one outcome to the callback.
 */
package com.torlario.cameralibrary.helper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torlario.cameralibrary.base.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 6.0 运行时权限：只申请尚未授予的，由加到调用方 Activity 上的无界面 Fragment 接收结果，
 * 不依赖宿主转发 onRequestPermissionsResult
 */
public class GPermisson {
    private static final int REQUEST_CODE = 0x4750;
    private static final String TAG = "GPermisson";
    private final Activity activity;
    private String[] permissions;
    /**
     * The permissions actually requested, in order; onResult indexes grantResults against this
     * array, not against permissions.
     */
    private String[] asked;
    private PermissionCallback callback;

    private GPermisson(Activity activity) {
        this.activity = activity;
    }

    public static GPermisson with(Activity activity) {
        return new GPermisson(activity);
    }

    public GPermisson permisson(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public GPermisson callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * 全部已授予时立即 onGranted，否则申请缺少的权限
     */
    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        asked = missing.toArray(new String[0]);
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(fragment, TAG).commit();
        // The fragment must be attached before it can request permissions, so the add is executed
        // now rather than later.
        fm.executePendingTransactions();
        fragment.requestPermissions(asked, REQUEST_CODE);
    }

    /**
     * 第一个未授予的权限：还能再问时 onDenied，不再询问时 onRefused；都授予时 onGranted。
     * 申请被打断时结果为空，按拒绝处理
     */
    private void onResult(int[] grantResults) {
        for (int i = 0; i < asked.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Example: with asked = {CAMERA, WRITE_EXTERNAL_STORAGE}, CAMERA granted and
                // storage denied, only WRITE_EXTERNAL_STORAGE is reported, through onDenied or
                // onRefused, and onGranted is not called.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, asked[i])) {
                    callback.onDenied(asked[i]);
                } else {
                    callback.onRefused(asked[i]);
                }
                return;
            }
        }
        callback.onGranted();
    }

    /**
     * Public and static so the framework can create it; it has no UI and lives only from the add
     * in request until its result arrives.
     */
    public static class RequestFragment extends android.app.Fragment {
        GPermisson request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.onResult(grantResults);
        }
    }
}
