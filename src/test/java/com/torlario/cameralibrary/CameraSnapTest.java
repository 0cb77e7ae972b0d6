/*
 * Robolectric tests of the library's entry point: initialisation, the AR capability check, the
 * screen startCamera opens for each picture_mode, and the path taken when permission is denied.
 * Each test builds a JobRig, which grants permissions, registers a camera and calls
 * initApplication. tearDown closes the rig so screens and Fresco do not carry over into the next
 * test.
 */
package com.torlario.cameralibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.torlario.cameralibrary.helper.Constants;
import com.torlario.cameralibrary.helper.SharedPreferencesHelper;
import com.torlario.cameralibrary.ui.activity.ARAreaActivity;
import com.torlario.cameralibrary.ui.activity.ARCameraActivity;
import com.torlario.cameralibrary.ui.activity.CameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraSnapTest {
    private JobRig rig;

    @Before
    public void setUp() {
        // Clearing mApp makes getInstance fail until a JobRig calls initApplication again, and the
        // first test relies on that.
        CameraSnap.mApp = null;
    }

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void initApplicationSetsTheLibraryUp() {
        assertThrows(IllegalArgumentException.class, CameraSnap::getInstance);
        rig = new JobRig();
        assertSame(CameraSnap.mCameraSnap, CameraSnap.getInstance());
        // 15 * 1024 * 1024 is a 15 MiB bitmap memory cache, the size initApplication is expected
        // to give Fresco.
        assertEquals(15 * 1024 * 1024, Fresco.getImagePipeline().getConfig()
                .getBitmapMemoryCacheParamsSupplier().get().maxCacheSize);
        // A value written through SharedPreferencesHelper must land in the preferences file named
        // lingmou.
        SharedPreferencesHelper.commitBoolean(Constants.ISLMSDK, false);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("lingmou", Context.MODE_PRIVATE)
                .contains(Constants.ISLMSDK));
    }

    @Test
    public void arNeedsOpenGlEs3() {
        rig = new JobRig();
        // reqGlEsVersion holds the major version in its high 16 bits, so 0x30000 is 3.0 and
        // 0x20000 is 2.0. A 2.0 device is refused, and the host activity is also finished.
        assertTrue(CameraSnap.getInstance().isSuppportAr(glEs(0x30000)));
        Activity old = glEs(0x20000);
        assertFalse(CameraSnap.getInstance().isSuppportAr(old));
        assertTrue(old.isFinishing());
    }

    private Activity glEs(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) rig.host.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        return rig.host;
    }

    @Test
    public void startCameraOpensTheScreenOfEachMode() {
        rig = new JobRig();
        assertOpens(null, CameraActivity.class);
        assertOpens(3, ARCameraActivity.class);
        assertOpens(4, ARAreaActivity.class);
        // startCamera keeps the callback it was given, and getLocalPathCall hands back that same
        // object.
        assertSame(rig, CameraSnap.getInstance().getLocalPathCall());
    }

    /**
     * Starts the camera with a task_id and, unless mode is null, a picture_mode. It then checks
     * the activity started for result: its class, request code 200 and the forwarded task_id. A
     * null mode means the bundle has no picture_mode, which must open CameraActivity.
     */
    private void assertOpens(Integer mode, Class<?> screen) {
        Bundle bundle = new Bundle();
        bundle.putString("task_id", "t1");
        if (mode != null) {
            bundle.putInt("picture_mode", mode);
        }
        CameraSnap.getInstance().startCamera(rig.host, bundle, rig);
        ShadowActivity.IntentForResult started = shadowOf(rig.host).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(200, started.requestCode);
        assertEquals("t1", started.intent.getStringExtra("task_id"));
    }

    @Test
    public void deniedOrRefusedPermissionShowsTheDialogAndNoScreen() {
        rig = new JobRig();
        // JobRig granted every permission, so revoking CAMERA alone leaves it as the only missing
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        for (boolean rationale : new boolean[]{true, false}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
            CameraSnap.getInstance().startCamera(rig.host, new Bundle(), rig);
            // Idling runs the queued main-thread work, so the permission request has started
            // before it is read.
            JobRig.idle();
            // The system's permission screen is asked for the one missing permission.
            String[] asked = shadowOf(rig.host).getNextStartedActivityForResult().intent
                    .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
            Fragment fragment = rig.host.getFragmentManager().findFragmentByTag("GPermisson");
            // The refusal is delivered by hand to the fragment tagged GPermisson, as the system
            // would deliver it; both rationale values must end in the same dialog.
            fragment.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // After the dialog is dismissed nothing has been started for result, so neither camera
            // screen opened.
            assertNull(shadowOf(rig.host).getNextStartedActivityForResult());
        }
    }
}
