/*
 * Robolectric tests that drive ArOldCameraActivity through JobRig, which is registered as the
 * CameraSnap callback and so records every path that is added, removed, confirmed or discarded.
 * Each test opens the screen with an explicit Intent and feeds simulated camera poses with the
 * frames and camera helpers of ARCameraActivityTest. It then clicks views and checks the node
 * count, the counter text, the pictures directory and the result Intent. The callback must be set
 * before the screen opens, and a frame must be fed before each shot so the screen has a pose to
 * check.
 */
package com.torlario.cameralibrary.ui.activity;

import static com.torlario.cameralibrary.ui.activity.ARCameraActivityTest.camera;
import static com.torlario.cameralibrary.ui.activity.ARCameraActivityTest.click;
import static com.torlario.cameralibrary.ui.activity.ARCameraActivityTest.exif;
import static com.torlario.cameralibrary.ui.activity.ARCameraActivityTest.frames;
import static com.torlario.cameralibrary.ui.activity.ARCameraActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.google.ar.core.Session;
import com.torlario.cameralibrary.CameraSnap;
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

/** The host opens this screen by an explicit Intent with extras, having set its callback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
public class ArOldCameraActivityTest {
    /**
     * Created fresh for each test, so its recorded lists start empty.
     */
    private JobRig rig;

    @Before
    public void setUp() {
        rig = new JobRig();
        // Set before any screen opens; without it the added, removed and confirmed lists checked
        // below would stay empty.
        CameraSnap.getInstance().setCallback(rig);
    }

    @After
    public void tearDown() {
        rig.close();
        // setSimulatedCameraPose is a static call, so the pose outlives the test; resetting it to
        // camera(0, 60) keeps a pose such as camera(0, 0) from leaking into the next test.
        Session.setSimulatedCameraPose(camera(0, 60));
    }

    /**
     * Opens with picture_mode 3 and enable_group from the argument, then feeds camera(0, 60), the
     * pose every test uses for a shot that is accepted.
     */
    private ArOldCameraActivity open(boolean groups) {
        ArOldCameraActivity a = rig.open(new Intent(rig.host, ArOldCameraActivity.class)
                .putExtra("picture_mode", 3).putExtra("enable_group", groups));
        frames(camera(0, 60));
        return a;
    }

    @Test
    public void twoShotsFromTwoPlacesAreConfirmed() throws Exception {
        ArOldCameraActivity a = open(false);
        click(a, R.id.btnTakePhoto);
        // A second pose, so the two photos come from different places and their exif strings
        // differ.
        frames(camera(0.5f, 50));
        click(a, R.id.btnTakePhoto);
        assertEquals(2, a.nodes.size());
        assertEquals("2 张", text(a, R.id.tvCloumn));
        assertEquals(2, rig.added.size());
        String first = exif(rig.added.get(0));
        // exif returns one comma-separated string; the first photo carries 56 fields.
        assertEquals(56, first.split(",").length);
        assertNotEquals(first, exif(rig.added.get(1)));

        // Confirming finishes with RESULT_OK, echoes picture_mode 3, returns both images, and
        // hands the callback the same paths in the order they were added.
        click(a, R.id.imgSureCamera);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(3, result.getIntExtra("picture_mode", 0));
        assertEquals(2, ((TaskImageBean) result.getSerializableExtra("taskbean")).getImages().size());
        assertEquals(rig.added, rig.confirmed);
    }

    @Test
    public void aCornerOffThePlaneSavesNothing() {
        ArOldCameraActivity a = open(false);
        // A shot from camera(0, 0) is refused with a toast, and nothing is written to the pictures
        // directory.
        frames(camera(0, 0));
        click(a, R.id.btnTakePhoto);
        assertEquals("请保证平面检测成功在进行拍摄", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);

        frames(camera(0, 60));
        click(a, R.id.btnTakePhoto);
        // Once a first shot has been accepted, a later shot from camera(0, 0) gets a different
        // toast; only the first node and path remain.
        frames(camera(0, 0));
        click(a, R.id.btnTakePhoto);
        assertEquals("请保证拍摄角度不要与第一张图片偏差太大", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.nodes.size());
        assertEquals(1, rig.added.size());
    }

    @Test
    public void deleteLastRemovesItsPatchAndFile() {
        ArOldCameraActivity a = open(false);
        click(a, R.id.btnTakePhoto);
        frames(camera(0.5f, 60));
        click(a, R.id.btnTakePhoto);
        click(a, R.id.imgDelete);
        // Deleting asks first; answering yes removes only the last path, which is added[1],
        // deletes its file and leaves the first.
        JobRig.pressDialog(true);
        assertEquals(1, a.nodes.size());
        assertEquals(rig.added.subList(1, 2), rig.removed);
        assertFalse(new File(rig.removed.get(0)).exists());
        assertTrue(new File(rig.added.get(0)).exists());
        assertEquals("1 张", text(a, R.id.tvCloumn));
    }

    @Test
    public void pagesGoUpToFour() {
        ArOldCameraActivity a = open(true);
        click(a, R.id.llHeapsNext);
        // With groups on, an empty page cannot be left.
        assertEquals("本页照片不能为空", ShadowToast.getTextOfLatestToast());
        for (int page = 1; page <= 4; page++) {
            click(a, R.id.btnTakePhoto);
            assertEquals("第" + page + "面1张", text(a, R.id.tvCloumn));
            // Each page's photo path carries _group0_ through _group3_, one per page.
            assertTrue(rig.added.get(page - 1).contains("_group" + (page - 1) + "_"));
            if (page < 4) {
                assertEquals(View.VISIBLE, a.findViewById(R.id.llHeapsNext).getVisibility());
                click(a, R.id.llHeapsNext);
                // Moving to the next page clears the nodes, so a fresh frame is fed before the
                // next shot.
                assertEquals(0, a.nodes.size());
                frames(camera(0, 60));
            }
        }
        // After the fourth page the next-page control is hidden, so four pages is the limit.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.llHeapsNext).getVisibility());
    }

    @Test
    public void aMissOnALaterPageDropsItsAnchor() {
        ArOldCameraActivity a = open(true);
        click(a, R.id.btnTakePhoto);
        click(a, R.id.llHeapsNext);
        // The refused shot on page 2 does not count: the next good shot still reads as the first
        // on that page, and only two paths exist.
        frames(camera(0, 0));
        click(a, R.id.btnTakePhoto);
        assertEquals("请保证平面检测成功在进行拍摄", ShadowToast.getTextOfLatestToast());
        frames(camera(0, 60));
        click(a, R.id.btnTakePhoto);
        assertEquals("第2面1张", text(a, R.id.tvCloumn));
        assertEquals(2, rig.added.size());
    }

    @Test
    public void aShotBeforeTheMaterialLoadsKeepsNothing() throws Exception {
        ArOldCameraActivity a = open(false);
        // With transparentMaterial set to null, a shot adds no node, reports no path and writes no
        // file.
        JobRig.swap(a, "transparentMaterial", null);
        click(a, R.id.btnTakePhoto);
        assertTrue(a.nodes.isEmpty());
        assertTrue(rig.added.isEmpty());
        assertEquals(0, a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void anIntentWithoutExtrasIsConfirmed() {
        // With no extras the screen still confirms, and the bean reports scene type 2.
        ArOldCameraActivity a = rig.open(new Intent(rig.host, ArOldCameraActivity.class));
        frames(camera(0, 60));
        click(a, R.id.btnTakePhoto);
        click(a, R.id.imgSureCamera);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        TaskImageBean bean = (TaskImageBean) shadowOf(a).getResultIntent().getSerializableExtra("taskbean");
        assertEquals(2, bean.getSceneType());
        assertEquals(rig.added, rig.confirmed);
    }

    @Test
    public void exitDeletesThePhotos() {
        ArOldCameraActivity a = open(false);
        click(a, R.id.btnTakePhoto);
        // Closing finishes the screen, hands every added path to the discard callback and deletes
        // the files.
        click(a, R.id.btnClose);
        assertTrue(a.isFinishing());
        assertEquals(rig.added, rig.discarded);
        assertFalse(new File(rig.added.get(0)).exists());
    }
}
