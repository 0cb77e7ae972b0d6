/*
 * Tests area measurement in ARAreaActivity, opened through JobRig with picture_mode 4. The
 * simulated ARCore session gives each frame the camera pose a test sets. Once a frame has found
 * the plane, each shutter tap with the camera straight over a floor point places a marker there.
 * Confirming reports the enclosed area through setArea and the result intent.
 */
package com.torlario.cameralibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.ar.core.Pose;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ARAreaActivityTest {
    /** Half of a -90 degree turn about x: the camera looks straight down. */
    private static final float S = (float) Math.sqrt(0.5);
    private JobRig rig;
    private ARAreaActivity a;

    @Before
    public void setUp() {
        rig = new JobRig();
        Bundle bundle = new Bundle();
        bundle.putInt("picture_mode", 4);
        a = rig.start(bundle);
    }

    @After
    public void tearDown() {
        rig.close();
        // The simulated pose is static session state, so it is reset to the 60 degree default for
        // the next test.
        Session.setSimulatedCameraPose(ARCameraActivityTest.camera(0, 60));
    }

    /** Lets the next frame come; the first one finds the plane and anchors it. */
    private void frame() {
        // 33 ms of simulated time is about one frame at 30 frames per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
    }

    private void awaitPlane() {
        frame();
        // The hint changes to hint_ar_area2 only once the plane is found, so this fails if the
        // first frame did not find it.
        assertEquals(a.getString(R.string.hint_ar_area2), text(R.id.tvHint));
    }

    /** Camera 1.5 m over floor point (x, z), looking straight down; then one shutter tap. */
    private void tapOver(float x, float z) {
        // S is both sin 45° and cos 45°, so (-S, 0, 0, S) as (x, y, z, w) turns the default view
        // direction -z into -y, straight at the floor.
        Session.setSimulatedCameraPose(new Pose(new float[]{x, 1.5f, z}, new float[]{-S, 0, 0, S}));
        frame();
        a.findViewById(R.id.btnTakePhoto).performClick();
        JobRig.idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fourCornersGiveTheRectangleArea() {
        awaitPlane();
        // The corners span 0.8 m in x (-0.3 to 0.5) and 0.5 m in z (-0.6 to -0.1), so the expected
        // area is 0.8 * 0.5 = 0.4.
        tapOver(-0.3f, -0.6f);
        tapOver(0.5f, -0.6f);
        tapOver(0.5f, -0.1f);
        tapOver(-0.3f, -0.1f);
        assertEquals("4 \u4e2a\u70b9", text(R.id.tvCloumn));
        a.findViewById(R.id.imgSureCamera).performClick();

        // Confirming reports the area through setArea and finishes with RESULT_OK, picture_mode 4
        // and a TaskImageBean.
        assertEquals(0.4f, rig.area, 1e-3f);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(4, shadowOf(a).getResultIntent().getIntExtra("picture_mode", 0));
        assertTrue(shadowOf(a).getResultIntent().getSerializableExtra("taskbean") instanceof TaskImageBean);
        assertTrue(a.isFinishing());
    }

    @Test
    public void fewerThanThreePointsToastAndStay() {
        awaitPlane();
        tapOver(0, 0);
        tapOver(1, 0);
        a.findViewById(R.id.imgSureCamera).performClick();

        assertEquals("\u9762\u79ef\u8ba1\u7b97\u81f3\u5c11\u9700\u89813\u4e2a\u70b9", ShadowToast.getTextOfLatestToast());
        // With only two points no area is reported. Back then finishes the screen, after which
        // getLocalPathCall is expected to be null.
        assertNull(rig.area);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(CameraSnap.getInstance().getLocalPathCall());
    }

    @Test
    public void deleteLastRemovesMarkerAndPoint() {
        awaitPlane();
        tapOver(0, 0);
        tapOver(1, 0);
        assertEquals(2, a.nodes.size());
        a.findViewById(R.id.imgDelete).performClick();
        // Pressing positive on the delete dialog removes the newest marker, which leaves only
        // point (0, 0).
        JobRig.pressDialog(true);

        assertEquals(1, a.nodes.size());
        assertEquals("1 \u4e2a\u70b9", text(R.id.tvCloumn));
        tapOver(1, 1);
        tapOver(0, 1);
        a.findViewById(R.id.imgSureCamera).performClick();
        // The remaining points (0, 0), (1, 1) and (0, 1) form a right triangle with 1 m legs, so
        // the area is 0.5.
        assertEquals(0.5f, rig.area, 1e-3f);
    }

    @Test
    public void tapBeforeThePlaneIsFoundDoesNothing() {
        // No frame has run, so no plane has been found; the tap adds nothing and the count text
        // stays empty.
        a.findViewById(R.id.btnTakePhoto).performClick();
        JobRig.idle();

        assertEquals(0, a.nodes.size());
        assertEquals("", text(R.id.tvCloumn));
        assertEquals(a.getString(R.string.hint_ar_camera1), text(R.id.tvHint));
    }

    @Test
    public void tapBeforeThePointMaterialLoadsTakesNoPoint() throws Exception {
        // With pointMaterial null a tap takes no point and leaves the count text empty. Once the
        // material is restored a point is taken, and deleting it shows a count of 0 rather than an
        // empty text.
        Object loaded = JobRig.swap(a, "pointMaterial", null);
        awaitPlane();
        tapOver(0, 0);
        assertEquals(0, a.nodes.size());
        assertEquals("", text(R.id.tvCloumn));

        JobRig.swap(a, "pointMaterial", loaded);
        tapOver(1, 0);
        a.findViewById(R.id.imgDelete).performClick();
        JobRig.pressDialog(true);
        assertEquals(0, a.nodes.size());
        assertEquals("0 \u4e2a\u70b9", text(R.id.tvCloumn));
    }

    @Test
    public void pointWithoutTheOverlayKeepsTheFramesRunning() throws Exception {
        // Without bgMaterial a point is still taken, and the extra frame after it shows that
        // frames keep running.
        JobRig.swap(a, "bgMaterial", null);
        awaitPlane();
        tapOver(0, 0);
        frame();
        assertEquals(1, a.nodes.size());
        assertEquals("1 \u4e2a\u70b9", text(R.id.tvCloumn));
    }
}
