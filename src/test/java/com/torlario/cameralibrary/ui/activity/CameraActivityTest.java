/*
 * Robolectric tests for CameraActivity that stand in for the camera with JobRig's OpenedCamera
 * shadow and a grey YuvImage shadow. A shot is simulated in three steps: click the shutter, answer
 * the autofocus callback, then keep pushing NV21 preview frames until the rig records a new path
 * and the confirm button is enabled again. Each test starts a new screen through rig.start with a
 * Bundle that carries task_id t1 and usually picture_mode. The tests cover panorama and
 * single-shot modes, delete, close, groups, the shot-angle check, the 40-photo limit, the hidden
 * SDK switch, the photo preview, a busy camera and focus modes.
 */
package com.torlario.cameralibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torlario.cameralibrary.JobRig;
import com.torlario.cameralibrary.R;
import com.torlario.cameralibrary.helper.Constants;
import com.torlario.cameralibrary.model.TaskImageBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobRig.OpenedCamera.class, JobRig.GreyYuvImage.class})
public class CameraActivityTest {
    /** NV21 frames are 640x480, the preview size picked for Robolectric's default screen. */
    private static final int W = 640;
    // NV21 needs W*H luma bytes plus W*H/2 interleaved chroma bytes: 307200 + 153600 = 460800 for
    // 640x480.
    private static final int H = 480;
    // Recreated per test; it starts screens and records the callback traffic.
    private JobRig rig;
    private CameraActivity a;

    @Before
    public void setUp() {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Opens the screen with picture_mode mode and the extra flag (if any) set. */
    private void start(int mode, String flag) {
        // The flag, such as enable_group or check_shot_angle, is put as a boolean true. task_id t1
        // is what assertConfirmed expects back.
        Bundle bundle = new Bundle();
        bundle.putInt("picture_mode", mode);
        if (flag != null) {
            bundle.putBoolean(flag, true);
        }
        bundle.putString("task_id", "t1");
        a = rig.start(bundle);
    }

    /**
     * A textured scene seen by a sensor mounted at 90 degrees, shift pixels further along the
     * upright frame's horizontal (the sensor's rows); chroma grey.
     */
    private static byte[] scene(int shift) {
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Every chroma byte is 128, which is neutral in NV21, so only the luma plane carries the
        // pattern.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Rows are sampled at y + shift. For scene(240), rows 0..239 use v = 240..479,
                // exactly the values of rows 240..479 of scene(0), so its top half repeats
                // scene(0)'s bottom half.
                int v = y + shift;
                // Two nested sines of amplitude 50 around 128 give a non-uniform texture within
                // roughly 28..228. The byte cast stores values above 127 as negative numbers,
                // which is how unsigned luma sits in a Java byte.
                nv21[y * W + x] = (byte) (128 + 50 * Math.sin(x * 0.05 + 0.3 * Math.sin(v * 0.031))
                        + 50 * Math.sin(v * 0.043 + 0.5 * Math.sin(x * 0.027)));
            }
        }
        return nv21;
    }

    /** One preview frame, as the camera sends them while the screen waits. */
    private static boolean feed(byte[] nv21) {
        // Delivers the frame to whatever preview callback the screen registered on the most
        // recently opened camera.
        shadowOf(JobRig.OpenedCamera.last).invokePreviewCallback(nv21);
        // Always true, so it can head an && chain in JobRig.await and push one frame on each poll.
        return true;
    }

    /** Shutter, focus answered, then preview frames until the photo is taken and can be confirmed. */
    private String shoot(byte[] nv21) {
        // The path count before the shot; rig.added.get(n) is then this shot's path.
        int n = rig.added.size();
        a.findViewById(R.id.btnTakePhoto).performClick();
        shadowOf(JobRig.OpenedCamera.last).invokeAutoFocusCallback(true, JobRig.OpenedCamera.last);
        // Frames are fed repeatedly because a shot may need several frames or background work
        // before the path is reported and confirm is enabled again.
        JobRig.await(() -> feed(nv21) && rig.added.size() > n && a.findViewById(R.id.imgSureCamera).isEnabled());
        return rig.added.get(n);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertConfirmed(int mode, String... paths) {
        a.findViewById(R.id.imgSureCamera).performClick();
        assertEquals(Arrays.asList(paths), rig.confirmed);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals("t1", data.getStringExtra("task_id"));
        TaskImageBean bean = (TaskImageBean) data.getSerializableExtra("taskbean");
        assertEquals(mode, bean.getSceneType());
        assertEquals(paths.length, bean.getImages().size());
        assertEquals("file://" + paths[paths.length - 1], bean.getImages().get(paths.length - 1).getLocalPath());
        assertTrue(a.isFinishing());
    }

    @Test
    public void panoramaTwoPhotosThenConfirm() {
        // No picture_mode is given; assertConfirmed later shows this reports scene type 2 and the
        // panorama strip is used.
        Bundle bundle = new Bundle();
        bundle.putString("task_id", "t1");
        a = rig.start(bundle);
        String p1 = shoot(scene(0));
        String p2 = shoot(scene(240));

        assertEquals(Arrays.asList(p1, p2), rig.added);
        assertEquals("2 张", text(R.id.tvCloumn));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgThumbnail).getVisibility());
        // Both frames side by side, fitted into the strip (2 x 180 x 240 -> 135 x 90).
        Bitmap panorama = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_panorama_preview)).getDrawable()).getBitmap();
        // x = 130 lies inside the 135-pixel-wide fitted panorama and is opaque; x = 140 lies
        // beyond it, so the bitmap is wider than the image and transparent there.
        assertEquals(255, Color.alpha(panorama.getPixel(130, 45)));
        assertEquals(0, Color.alpha(panorama.getPixel(140, 45)));
        assertTrue(new File(p1).length() > 0 && new File(p2).length() > 0);
        assertConfirmed(2, p1, p2);
    }

    @Test
    public void singleShotTwoPhotosThenConfirm() throws IOException {
        start(1, null);
        String p1 = shoot(scene(0));
        // The same scene twice: single-shot mode accepts a repeated view, and the panorama strip
        // stays hidden.
        String p2 = shoot(scene(0));

        assertEquals(Arrays.asList(p1, p2), rig.added);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rlPanorama).getVisibility());
        // The frame is turned upright: the sensor is mounted at 90 degrees.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(new File(p2).toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // The saved JPEG is 480 wide and 640 high, the 640x480 frame with its sides swapped.
        assertEquals(H, bounds.outWidth);
        assertEquals(W, bounds.outHeight);
        assertConfirmed(1, p1, p2);
    }

    @Test
    public void deleteLastRollsBackAndDeletesTheFile() {
        start(2, null);
        String p1 = shoot(scene(0));
        String p2 = shoot(scene(240));
        a.findViewById(R.id.imgDelete).performClick();
        JobRig.pressDialog(true);
        // After confirming the delete, frames are fed until the removal is recorded and the
        // panorama tip is hidden again.
        JobRig.await(() -> feed(scene(240)) && rig.removed.size() == 1 && a.findViewById(R.id.tv_oanorama_tip).getVisibility() == View.INVISIBLE);

        assertEquals(Collections.singletonList(p2), rig.removed);
        assertFalse(new File(p2).exists());
        assertTrue(new File(p1).exists());
        assertEquals("1 张", text(R.id.tvCloumn));
        assertConfirmed(2, p1);
    }

    @Test
    public void closeAsksOnlyWithPhotosThenDeletesThem() {
        start(2, null);
        // With no photos, back finishes at once without a dialog and discards nothing.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Collections.emptyList(), rig.discarded);

        // A second screen started in the same test; the rig's lists keep earlier entries, which
        // were empty here.
        start(2, null);
        String p1 = shoot(scene(0));
        a.findViewById(R.id.btnClose).performClick();
        // Declining keeps the screen open; back then asks again, and yes discards p1, deletes it
        // and never confirms.
        JobRig.pressDialog(false);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        JobRig.pressDialog(true);

        assertTrue(a.isFinishing());
        assertEquals(Collections.singletonList(p1), rig.discarded);
        assertFalse(new File(p1).exists());
        assertNull(rig.confirmed);
    }

    @Test
    public void nextGroupCountsItsOwnPhotos() {
        start(2, "enable_group");
        // enable_group shows the next-group control, and the counter names the group as well as
        // the count.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llHeapsNext).getVisibility());
        String p1 = shoot(scene(0));
        assertEquals("第 1 面 1 张", text(R.id.tvCloumn));

        a.findViewById(R.id.llHeapsNext).performClick();
        // Frames are fed until the counter shows group 2 with no photos; the thumbnail is hidden
        // because the new group is empty.
        JobRig.await(() -> feed(scene(0)) && text(R.id.tvCloumn).equals("第 2 面 0 张"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imgThumbnail).getVisibility());
        // An empty group is not left.
        a.findViewById(R.id.llHeapsNext).performClick();
        assertEquals("本页照片不能为空", ShadowToast.getTextOfLatestToast());
        String p2 = shoot(scene(0));
        assertEquals("第 2 面 1 张", text(R.id.tvCloumn));
        a.findViewById(R.id.imgThumbnail).performClick();
        // The preview is given only the current group's photo, not p1 from group 1.
        assertEquals(Collections.singletonList("file://" + p2),
                shadowOf(a).getNextStartedActivity().getStringArrayListExtra("paths"));
        assertConfirmed(2, p1, p2);
    }

    @Test
    public void badShotAngleOffersToDropThePhoto() {
        // check_shot_angle enables the check; the first photo raises no dialog.
        start(2, "check_shot_angle");
        String p1 = shoot(scene(0));
        assertNull(dialog());
        byte[] unmatched = new byte[W * H * 3 / 2];
        // Every byte is 128, luma included, so this frame is flat grey with no texture to match
        // against scene(0).
        Arrays.fill(unmatched, (byte) 128);
        String p2 = shoot(unmatched);
        assertTrue(dialog().isShowing() && a.getString(R.string.lm_sdk_angle_shot).contentEquals(
                ((TextView) dialog().findViewById(me.drakeet.materialdialog.R.id.message)).getText()));
        JobRig.pressDialog(true);
        // Answering yes drops p2, so only p1 remains and is confirmed.
        JobRig.await(() -> feed(scene(0)) && rig.removed.size() == 1 && a.findViewById(R.id.tv_oanorama_tip).getVisibility() == View.INVISIBLE);

        assertEquals(Collections.singletonList(p2), rig.removed);
        assertFalse(new File(p2).exists());
        assertEquals("1 张", text(R.id.tvCloumn));
        assertConfirmed(2, p1);
    }

    @Test
    public void fortyPhotosReachTheLimit() {
        start(1, null);
        // After the 40th shot a limit dialog is showing.
        for (int i = 0; i < 40; i++) {
            shoot(scene(0));
        }
        AlertDialog limit = dialog();
        assertTrue(limit.isShowing());
        JobRig.pressDialog(true);
        // Another shutter press after dismissing opens a new dialog, never asks the camera to
        // focus and adds no path, so 40 stays the cap.
        a.findViewById(R.id.btnTakePhoto).performClick();

        assertNotSame(limit, dialog());
        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(JobRig.OpenedCamera.last).hasRequestedAutoFocus());
        assertEquals(40, rig.added.size());
    }

    private void tapHits(int times) {
        for (int i = 0; i < times; i++) {
            a.findViewById(R.id.rlHits).performClick();
        }
    }

    @Test
    public void tenTapsWithinTwoSecondsSwitchTheSdk() {
        start(2, null);
        // The taps are timed on the uptime clock, which starts near 0 here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Nine taps, a 2.1 s pause, then a tenth: the first nine fall out of the two-second
        // window, so no dialog appears.
        tapHits(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        tapHits(1);
        assertNull(dialog());
        // Nine more taps plus the lone one make ten inside two seconds; yes stores ISLMSDK false,
        // opens CameraOptionalActivity with the same task_id and picture_mode, and finishes.
        tapHits(9);
        JobRig.pressDialog(true);

        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("lingmou", Context.MODE_PRIVATE)
                .getBoolean(Constants.ISLMSDK, true));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraOptionalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t1", next.getStringExtra("task_id"));
        assertEquals(2, next.getIntExtra("picture_mode", 0));
        assertTrue(a.isFinishing());
    }

    /** The URI of the page the pager shows. */
    private static String shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return String.valueOf(((SimpleDraweeView) page).getController());
            }
        }
        return null;
    }

    @Test
    public void thumbnailPreviewsTheLastPhotoAndPagesBack() {
        start(2, null);
        String p1 = shoot(scene(0));
        String p2 = shoot(scene(240));
        a.findViewById(R.id.imgThumbnail).performClick();
        // The Intent the thumbnail started is launched as a real screen.
        ImagePreviewActivity preview = rig.open(shadowOf(a).getNextStartedActivity());
        ViewPager pager = preview.findViewById(R.id.vpPreview);

        // The preview opens on index 1, the last photo, and paging to 0 shows p1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shown(pager).contains("file://" + p2));
        pager.setCurrentItem(0, false);
        // Lets the pager lay out the new page before it is read.
        JobRig.idle();
        assertTrue(shown(pager).contains("file://" + p1));
    }

    @Test
    @Config(shadows = JobRig.BusyCamera.class)
    public void busyCameraLeavesTheScreenUp() {
        start(2, null);
        // With BusyCamera the surface callbacks are driven by hand at 640x480; the screen stays up
        // with the shutter enabled.
        SurfaceHolder holder = ((SurfaceView) a.findViewById(R.id.my_surfaceView)).getHolder();
        a.surfaceCreated(holder);
        a.surfaceChanged(holder, 0, W, H);

        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.btnTakePhoto).isEnabled());
    }

    @Test
    public void focusSuccessKeepsAModeTheCameraLacks() {
        start(1, null);
        Camera.Parameters params = JobRig.OpenedCamera.last.getParameters();
        // Focus is limited to AUTO; after a successful focus the mode is still AUTO and the photo
        // is written.
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        String p1 = shoot(scene(0));

        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, JobRig.OpenedCamera.last.getParameters().getFocusMode());
        assertTrue(new File(p1).length() > 0);
    }
}
