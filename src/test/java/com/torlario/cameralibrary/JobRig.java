/*
 * Plays the host app in Robolectric tests. The constructor grants permissions, adds a fake camera,
 * initialises the library and builds a plain host activity; the object itself is the
 * ImagePathCallback and records what the library reports. start and open drive screens the way the
 * system would and keep their controllers so close can destroy them. Static helpers idle or poll
 * the main looper, set private fields, press dialog buttons, and shadow Camera and YuvImage.
 */
package com.torlario.cameralibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.torlario.cameralibrary.helper.Constants;
import com.torlario.cameralibrary.in.ImagePathCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support: the host's part (permissions, a camera, initApplication, startCamera) and what the
 * library hands back to it.
 */
public final class JobRig implements ImagePathCallback {
    /**
     * Paths reported through takePhoto, in call order, split by its isAdd flag.
     */
    public final List<String> added = new ArrayList<>();
    public final List<String> removed = new ArrayList<>();
    /**
     * The last lists setImagepath received with isConfirm true and false; each stays null until
     * such a call.
     */
    public List<String> confirmed;
    public List<String> discarded;
    /**
     * The last value passed to setArea; null means setArea was never called.
     */
    public Float area;
    public final Activity host;
    /**
     * Every screen opened through open; close destroys any that are still alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public JobRig() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before initApplication and before any screen starts, so
        // startCamera goes straight to a screen; a test can revoke one afterwards.
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera 0 is registered with a 90 degree orientation, which ShadowCamera reports to
        // anything that queries camera info.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CameraSnap.initApplication(app);
        // Fresco's pipeline threads can't load its native library on this JVM; Bugly's crash
        // handler, set by initApplication, would end the test VM for it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // The host is a bare Activity, which setup drives to the resumed state.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls startCamera as a host does and opens the screen it asked for. */
    public <T extends Activity> T start(Bundle bundle) {
        CameraSnap.getInstance().startCamera(host, bundle, this);
        idle();
        // This is the intent startCamera started for result; if nothing was started, the call
        // returns null and reading .intent throws.
        return open(shadowOf(host).getNextStartedActivityForResult().intent);
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) {
        try {
            // The screen class is loaded from the intent's component name, so the intent must name
            // an explicit class.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            // Idling after setup runs work the screen queued while starting, before the caller
            // inspects it.
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work runs on other threads too). */
    public static void await(BooleanSupplier condition) {
        // Polling has a 10 second real-time budget. Each turn advances the main looper by 20 ms of
        // simulated time, then sleeps 10 ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Sets a private field of a screen and returns its old value; a material set to null is one
     * whose load has not finished yet.
     */
    public static Object swap(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones; an unknown name throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(target);
        field.set(target, value);
        return old;
    }

    /** Presses the latest dialog's positive or negative button. */
    public static void pressDialog(boolean positive) {
        // The button is found by the material dialog library's id, btn_p for positive and btn_n
        // for negative. The looper is then idled so the click's effects have run.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(positive ? me.drakeet.materialdialog.R.id.btn_p
                : me.drakeet.materialdialog.R.id.btn_n).performClick();
        idle();
    }

    /** Robolectric's ShadowCamera, keeping the camera that was opened last. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        public static Camera last;

        @Implementation
        protected static Camera open(int id) {
            // Keeps the opened camera so a test can reach it after a screen has opened it.
            return last = ShadowCamera.open(id);
        }
    }

    /** A camera that is busy or denied: Camera.open throws. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** YuvImage's JPEG encoder is native code Robolectric lacks: this one encodes the luma (chroma is grey here). */
    @Implements(YuvImage.class)
    public static class GreyYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            // Only the luma plane is read. For output pixel i the row is r.top + i / width and the
            // column is r.left + i % width, indexed across the full image width; with a 4-wide
            // rect, i = 5 reads row top + 1, column left + 1.
            int[] px = new int[r.width() * r.height()];
            for (int i = 0; i < px.length; i++) {
                // & 0xff turns the signed byte into 0..255 before it becomes a grey level.
                int y = image.getYuvData()[(r.top + i / r.width()) * image.getWidth() + r.left + i % r.width()] & 0xff;
                px[i] = Color.rgb(y, y, y);
            }
            return Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /** Destroys what is still open, so its bus subscriptions end, and shuts Fresco down. */
    public void close() {
        // Screens that are already destroyed are skipped, so each is destroyed only once.
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        Fresco.shutDown();
    }

    @Override
    public void setImagepath(List<String> paths, boolean isConfirm) {
        if (isConfirm) {
            confirmed = paths;
        } else {
            discarded = paths;
        }
    }

    @Override
    public void takePhoto(String path, boolean isAdd) {
        (isAdd ? added : removed).add(path);
    }

    @Override
    public void setArea(float area) {
        this.area = area;
    }
}
