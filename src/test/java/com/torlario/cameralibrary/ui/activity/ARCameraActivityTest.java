/*
 * Tests photo capture in ARCameraActivity, opened with picture_mode 3 on a simulated ARCore
 * session whose camera pose each test sets. A shot is saved only when the camera looks down far
 * enough for the view's corners to meet the plane. Saved JPEGs carry comma-separated values in
 * their EXIF image description. Adds, deletes, confirms and exits are read back through JobRig's
 * callback lists and the result intent. ARAreaActivityTest reuses the static helpers.
 */
package com.torlario.cameralibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.torlario.cameralibrary.JobRig;
import com.torlario.cameralibrary.R;
import com.torlario.cameralibrary.model.TaskImageBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** A 1080x2160 phone screen: the crop band is a centred 1920x960 of the 1920x1080 camera image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
public class ARCameraActivityTest {
    private JobRig rig;

    @Before
    public void setUp() {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.close();
        // Restores the shared simulated pose to a 60 degree pitch over the origin for the next
        // test.
        Session.setSimulatedCameraPose(camera(0, 60));
    }

    /** The simulated camera 1.5 m above (x, 0), facing -z and pitched down by the given degrees. */
    static Pose camera(float x, double pitchDown) {
        // Pitching down by pitchDown is a turn of -pitchDown about x, written as an (x, y, z, w)
        // quaternion: 60 degrees gives half = 30 and (-0.5, 0, 0, 0.866).
        double half = Math.toRadians(pitchDown) / 2;
        return new Pose(new float[]{x, 1.5f, 0}, new float[]{-(float) Math.sin(half), 0, 0, (float) Math.cos(half)});
    }

    /** Moves the camera and runs a few frames (the first frame has no camera image). */
    static void frames(Pose pose) {
        Session.setSimulatedCameraPose(pose);
        // 150 ms of simulated time lets several frames run, not just the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        JobRig.idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String exif(String path) throws Exception {
        // Returns the EXIF image description, which tests split on commas.
        return new ExifInterface(path).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
    }

    private ARCameraActivity start(String flag) {
        Bundle bundle = new Bundle();
        bundle.putInt("picture_mode", 3);
        bundle.putBoolean(flag, true);
        ARCameraActivity a = rig.start(bundle);
        // A 60 degree downward view lets the plane be found before the test body runs.
        frames(camera(0, 60));
        return a;
    }

    @Test
    public void twoShotsFromTwoPlacesAreConfirmed() throws Exception {
        ARCameraActivity a = start("none");
        // hint_ar_camera2 shows once the plane has been found.
        assertEquals(a.getString(R.string.hint_ar_camera2), text(a, R.id.tvHint));
        click(a, R.id.btnTakePhoto);
        // The second shot is taken 0.5 m to the side at a 50 degree pitch, so its EXIF data must
        // differ from the first shot's.
        frames(camera(0.5f, 50));
        click(a, R.id.btnTakePhoto);
        assertEquals(2, a.models.size());
        assertEquals("2 张", text(a, R.id.tvCloumn));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgDelete).getVisibility());
        assertEquals(2, rig.added.size());
        String first = exif(rig.added.get(0));
        // Each photo's description holds 56 comma-separated values.
        assertEquals(56, first.split(",").length);
        assertNotEquals(first, exif(rig.added.get(1)));
        byte[] jpeg = Files.readAllBytes(new File(rig.added.get(1)).toPath());
        // The saved image is the crop band: the 1920x1080 camera image cut to the screen's 2:1
        // shape, which is 1920 * 1080 / 2160 = 960 rows.
        assertEquals(960, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        click(a, R.id.imgSureCamera);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(3, result.getIntExtra("picture_mode", 0));
        assertEquals(2, ((TaskImageBean) result.getSerializableExtra("taskbean")).getImages().size());
        // Confirming hands back exactly the added paths, in order, together with RESULT_OK and
        // picture_mode 3.
        assertEquals(rig.added, rig.confirmed);
    }

    @Test
    public void aCornerOffThePlaneSavesNothing() {
        ARCameraActivity a = start("none");
        // At 0 degrees the camera looks level and the view's corners miss the floor, so the toast
        // appears and the pictures folder stays empty.
        frames(camera(0, 0));
        click(a, R.id.btnTakePhoto);
        assertEquals(a.getString(R.string.ar_plane_check_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);

        frames(camera(0, 60));
        click(a, R.id.btnTakePhoto);
        frames(camera(0, 0));
        click(a, R.id.btnTakePhoto);
        // After one good shot, a level shot shows the ar_take_angle toast instead and adds
        // nothing.
        assertEquals(a.getString(R.string.ar_take_angle), ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.models.size());
        assertEquals(1, rig.added.size());
    }

    @Test
    public void deleteLastRemovesItsPatchAndFile() {
        ARCameraActivity a = start("none");
        click(a, R.id.btnTakePhoto);
        frames(camera(0.5f, 60));
        click(a, R.id.btnTakePhoto);
        click(a, R.id.imgDelete);
        JobRig.pressDialog(true);
        assertEquals(1, a.models.size());
        // Deleting takes the newest photo: the second path is reported as removed and its file is
        // gone, while the first file survives.
        assertEquals(rig.added.subList(1, 2), rig.removed);
        assertFalse(new File(rig.removed.get(0)).exists());
        assertTrue(new File(rig.added.get(0)).exists());
        assertEquals("1 张", text(a, R.id.tvCloumn));
    }

    @Test
    public void nextGroupClearsThePatchesAndFindsThePlaneAgain() {
        ARCameraActivity a = start("enable_group");
        // Moving to the next group while the current group has no photo is refused with a toast.
        click(a, R.id.llHeapsNext);
        assertEquals(a.getString(R.string.lm_group_photo_empty), ShadowToast.getTextOfLatestToast());
        click(a, R.id.btnTakePhoto);
        assertEquals("第 1 面 1 张", text(a, R.id.tvCloumn));

        click(a, R.id.llHeapsNext);
        // A new group starts with no patches, and the hint falls back to hint_ar_camera1 until
        // frames find the plane again.
        assertEquals("第 2 面 0 张", text(a, R.id.tvCloumn));
        assertEquals(0, a.models.size());
        assertEquals(a.getString(R.string.hint_ar_camera1), text(a, R.id.tvHint));
        frames(camera(0, 60));
        assertEquals(a.getString(R.string.hint_ar_camera2), text(a, R.id.tvHint));
        click(a, R.id.btnTakePhoto);
        assertEquals("第 2 面 1 张", text(a, R.id.tvCloumn));
        // The second group's file name carries _group1_, while its on-screen count reads 2.
        assertTrue(rig.added.get(1).contains("_group1_"));
    }

    @Test
    public void angleHintShowsWhenTheCameraIsLow() {
        ARCameraActivity a = start("check_shot_angle");
        // At a 60 degree pitch the angle hint stays invisible; it appears at 30 degrees.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tvAngle).getVisibility());
        frames(camera(0, 30));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvAngle).getVisibility());
    }

    @Test
    public void exitDeletesThePhotos() {
        ARCameraActivity a = start("none");
        click(a, R.id.btnTakePhoto);
        click(a, R.id.btnClose);
        JobRig.pressDialog(true);
        assertTrue(a.isFinishing());
        // Confirming the exit reports every photo as discarded and deletes its file.
        assertEquals(rig.added, rig.discarded);
        assertFalse(new File(rig.added.get(0)).exists());
    }

    @Test
    public void switchOpensTheCameraWithTheSameExtras() {
        ARCameraActivity a = start("enable_armodefallback");
        click(a, R.id.tvSwitchMode);
        assertTrue(a.isFinishing());
        // The switch starts CameraActivity with startActivity rather than for result; opening it
        // shows the intent still carries picture_mode 3 and the fallback flag.
        CameraActivity camera = rig.open(shadowOf(a).getNextStartedActivity());
        assertEquals(3, camera.getIntent().getIntExtra("picture_mode", 0));
        assertTrue(camera.getIntent().getBooleanExtra("enable_armodefallback", false));
    }

    @Test
    public void nextGroupHidesTheDeleteButton() {
        ARCameraActivity a = start("enable_group");
        click(a, R.id.btnTakePhoto);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgDelete).getVisibility());
        click(a, R.id.llHeapsNext);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imgDelete).getVisibility());
    }

    @Test
    public void noPhotoBeforeThePatchMaterialLoads() throws Exception {
        ARCameraActivity a = start("none");
        JobRig.swap(a, "patchMaterial", null);
        click(a, R.id.btnTakePhoto);
        // With patchMaterial null a tap saves no photo and reports nothing, and the count reads 0.
        assertEquals(0, a.models.size());
        assertTrue(rig.added.isEmpty());
        assertEquals("0 张", text(a, R.id.tvCloumn));
    }
}
