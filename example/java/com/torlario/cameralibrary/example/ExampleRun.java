/*
 * Robolectric test that drives the example end to end. It grants the library's permissions,
 * registers a camera, and starts ExampleHostActivity. It then catches the activity that the host
 * launched for a result, builds it, and presses back on it. Finally it hands that activity's
 * result code and Intent back to the host. The picture_mode comes from the system property of that
 * name, or 2 when it is unset.
 */
package com.torlario.cameralibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.torlario.cameralibrary.helper.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the example under Robolectric (README): the host opens the screen for -Dpicture_mode,
 * the user leaves it with back, and the host prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        // With Constants.PERMISSIONS already granted, a permission check by the library finds
        // nothing missing and no request dialog is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent start = new Intent().putExtra("picture_mode", Integer.getInteger("picture_mode", 2));
        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class, start).setup();
        // Runs the work posted to the main looper during setup before the started activity is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(host.get()).getNextStartedActivityForResult();
        if (opened == null) {
            System.out.println("[example] no screen opened");
            return;
        }
        System.out.println("[example] screen " + opened.intent.getComponent().getClassName());
        // Robolectric only records the started activity, so it is built here from its class name
        // with the same Intent.
        Activity screen = Robolectric.buildActivity(screenClass(opened.intent), opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(screen);
        System.out.println("[example] screen finishing=" + screen.isFinishing());
        // A screen that never set a result reports RESULT_CANCELED; receiveResult matches
        // opened.intent to the pending request and calls the host's onActivityResult.
        shadowOf(host.get()).receiveResult(opened.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class fails the test.
            throw new IllegalStateException(e);
        }
    }
}
