/*
 * Robolectric tests for CameraOptionalActivity, opened through its static start from the rig's
 * host and then launched from the Intent that start produced. An accelerometer is added to the
 * shadow SensorManager so the screen has one to listen to, and one test sends a landscape reading
 * through it. A shot clicks the shutter, answers autofocus, pushes one uniform 640x480 frame and
 * waits for the shutter to be enabled again. The new file is then found by scanning the pictures
 * directory for the -common.jpg suffix. The tests check counters, strip previews, two-shot
 * columns, EXIF group tags, watermark copies, delete, back, a busy camera, failed focus and
 * pausing before focus.
 */
package com.torlario.cameralibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torlario.cameralibrary.CameraSnap;
import com.torlario.cameralibrary.JobRig;
import com.torlario.cameralibrary.R;
import com.torlario.cameralibrary.helper.ImageUtil;
import com.torlario.cameralibrary.model.TaskImageBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobRig.OpenedCamera.class, JobRig.GreyYuvImage.class})
public class CameraOptionalActivityTest {
    private JobRig rig;
    private CameraOptionalActivity a;
    // Saved photo paths in the order they were first seen; shoot appends new ones, so the last
    // element is the latest shot. It is not reset when one test opens several screens.
    private final List<String> shots = new ArrayList<>();

    @Before
    public void setUp() {
        rig = new JobRig();
        // The sensor is added before any screen opens, so the activity finds it when it asks the
        // SensorManager.
        shadowOf((SensorManager) rig.host.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** As the SDK switch of CameraActivity does, with the callback startCamera registered. */
    private void open(Bundle bundle) {
        // The callback is registered before start, as the SDK switch does, so confirm and discard
        // reach the rig.
        CameraSnap.getInstance().setCallback(rig);
        CameraOptionalActivity.start(rig.host, bundle);
        // start launches for a result from the host; that Intent is taken from the host's shadow
        // and opened through the rig.
        a = rig.open(shadowOf(rig.host).getNextStartedActivityForResult().intent);
    }

    private String shoot() {
        return shoot(true);
    }

    /** Shutter, focus answered, one grey 640x480 frame; returns the saved file. */
    private String shoot(boolean focused) {
        // Taken before the click so the camera's autofocus request and callbacks can be checked
        // and answered.
        Camera camera = JobRig.OpenedCamera.last;
        a.findViewById(R.id.btnTakePhoto).performClick();
        // The shutter must have asked for focus; the focus answer can be success or failure.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(focused, camera);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 100);
        shadowOf(camera).invokePreviewCallback(nv21);
        // The shutter being enabled again is the sign that the frame has been processed and saved.
        JobRig.await(() -> a.findViewById(R.id.btnTakePhoto).isEnabled());
        for (File f : a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            // The suffix picks out saved photos and skips -wm.jpg watermark copies; paths already
            // recorded are skipped.
            if (f.getName().endsWith("-common.jpg") && !shots.contains(f.getPath())) {
                shots.add(f.getPath());
            }
        }
        return shots.get(shots.size() - 1);
    }

    private String text() {
        return ((TextView) a.findViewById(R.id.tvCloumn)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The photo a strip view was handed. */
    private boolean stripOf(int id, String path) {
        // The trailing comma after the path means a path that is only a prefix of the controller's
        // URI does not match.
        return shown(id) && ((SimpleDraweeView) a.findViewById(id)).getController().toString().contains("uri=file://" + path + ",");
    }

    @Test
    public void twoShotsThenConfirm() {
        Bundle bundle = new Bundle();
        bundle.putInt("picture_mode", 2);
        open(bundle);
        String p1 = shoot();
        BitmapFactory.Options size = new BitmapFactory.Options();
        BitmapFactory.decodeFile(p1, size);
        // Held upright by default, the photo is saved 480x640, the frame turned on its side.
        assertEquals(480 + "x" + 640, size.outWidth + "x" + size.outHeight);
        assertEquals("1 张", text());
        assertTrue(shown(R.id.imgThumbnail) && shown(R.id.imgSureCamera) && shown(R.id.imgDelete));
        assertFalse(shown(R.id.rgChoiceSheet));
        assertTrue(stripOf(R.id.mosiacViewLeft, p1));

        // held in landscape for the second one
        shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[]{9.8f, 0, 0}).build());
        String p2 = shoot();
        BitmapFactory.decodeFile(p2, size);
        assertEquals(640 + "x" + 480, size.outWidth + "x" + size.outHeight);
        assertEquals("2 张", text());
        assertTrue(stripOf(R.id.mosiacViewLeft, p2));
        a.findViewById(R.id.imgSureCamera).performClick();

        assertEquals(Arrays.asList(p1, p2), rig.confirmed);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("picture_mode", 0));
        TaskImageBean bean = (TaskImageBean) shadowOf(a).getResultIntent().getSerializableExtra("taskbean");
        assertEquals("file://" + p2, bean.getImages().get(1).getLocalPath());
        assertTrue(a.isFinishing() && new File(p1).exists() && new File(p2).exists());
    }

    @Test
    public void twoColumnsShowTheBottomStripThenTheRightStripOfTheColumnTop() {
        // Runs twice: mode -1 with a plain counter, then mode 3, whose counter is prefixed with
        // the side. Five shots step the counter through column/count 1/1, 2/0, 2/1, 3/0, 3/1: the
        // second shot closes column 1. After a column's first shot the top strip shows it; once
        // the column closes, the left strip shows that column's top photo, p1.
        for (String side : new String[]{"", "第 1 面 "}) {
            Bundle bundle = new Bundle();
            bundle.putInt("picture_mode", side.isEmpty() ? -1 : 3);
            open(bundle);
            a.findViewById(R.id.rbTwosheet).performClick();
            assertEquals(side + "第 1 列 0 张", text());
            String p1 = shoot();
            assertEquals(side + "第 1 列 1 张", text());
            assertTrue(stripOf(R.id.mosiacViewTop, p1));
            assertFalse(shown(R.id.mosiacViewLeft));
            shoot();
            assertEquals(side + "第 2 列 0 张", text());
            assertTrue(stripOf(R.id.mosiacViewLeft, p1));
            assertFalse(shown(R.id.mosiacViewTop));
            String p3 = shoot();
            assertEquals(side + "第 2 列 1 张", text());
            assertTrue(stripOf(R.id.mosiacViewTop, p3));
            shoot();
            assertEquals(side + "第 3 列 0 张", text());
            shoot();
            assertEquals(side + "第 3 列 1 张", text());
            a.findViewById(R.id.imgDelete).performClick();
            JobRig.pressDialog(true);
            // Deleting the single photo of column 3 brings its count back to 0 without reopening
            // column 2.
            assertEquals(side + "第 3 列 0 张", text());
            // Confirm finishes this screen so the next round can open a new one.
            a.findViewById(R.id.imgSureCamera).performClick();
        }
    }

    @Test
    public void fourSidesAreTaggedWithTheirGroupOnConfirm() throws IOException {
        Bundle bundle = new Bundle();
        bundle.putInt("picture_mode", 3);
        open(bundle);
        View next = a.findViewById(R.id.llHeapsNext);
        next.performClick();
        // An empty first side cannot be left; the toast appears and the counter stays on side 1
        // with 0.
        assertEquals("本页照片为空", ShadowToast.getTextOfLatestToast());
        assertEquals("第1面0张", text());
        for (int side = 0; side < 4; side++) {
            shoot();
            assertEquals("第 " + (side + 1) + " 面 1 张", text());
            if (side < 3) {
                next.performClick();
                // The new side has no photo yet, so delete is hidden.
                assertFalse(shown(R.id.imgDelete));
            }
        }
        assertFalse(shown(R.id.llHeapsNext));
        a.findViewById(R.id.imgSureCamera).performClick();

        assertEquals(4, rig.confirmed.size());
        for (int side = 0; side < 4; side++) {
            // Each confirmed photo, in side order, carries group_id:0 to group_id:3 as its EXIF
            // image description.
            assertEquals("group_id:" + side, new ExifInterface(rig.confirmed.get(side))
                    .getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        }
    }

    @Test
    public void watermarkCopyCarriesAddressAndTime() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("enable_watermark", true);
        bundle.putString("watermark_address", "Main St 1");
        bundle.putString("watermark_time", "2024-05-01 10:00");
        open(bundle);
        String p = shoot();
        // Watermarking writes a separate -wm.jpg copy beside the original, one per shot here.
        File[] copies = new File(p).getParentFile().listFiles((d, n) -> n.endsWith("-wm.jpg"));
        assertEquals(1, copies.length);

        // the copy is changed just where the helper draws "address time" on the photo
        Bitmap photo = BitmapFactory.decodeFile(p);
        // The reference is the original with the address and time, joined by a space, drawn by
        // ImageUtil with size 14 and red. box finds where it differs from the original, and
        // expected[2] > expected[0] proves something was drawn.
        int[] expected = box(ImageUtil.drawTextToRightBottom(a, photo, "Main St 1 2024-05-01 10:00", 14, Color.RED, 10, 10), photo);
        int[] copy = box(BitmapFactory.decodeFile(copies[0].getPath()), photo);
        assertTrue(expected[2] > expected[0]);
        for (int i = 0; i < 4; i++) {
            // Each edge of the copy's changed area must be within 3 pixels of the reference's.
            assertEquals(expected[i], copy[i], 3);
        }
        a.findViewById(R.id.imgSureCamera).performClick();
        // Only the original is confirmed, not the watermark copy.
        assertEquals(Arrays.asList(p), rig.confirmed);
    }

    @Test
    public void deleteLastAsksThenRemovesTheFile() {
        open(new Bundle());
        String p1 = shoot();
        String p2 = shoot();
        a.findViewById(R.id.imgDelete).performClick();
        JobRig.pressDialog(true);

        // The last photo's file is gone, the count drops to 1 and the left strip goes back to p1.
        assertFalse(new File(p2).exists());
        assertEquals("1 张", text());
        assertTrue(stripOf(R.id.mosiacViewLeft, p1));
        a.findViewById(R.id.imgSureCamera).performClick();
        assertEquals(Arrays.asList(p1), rig.confirmed);
    }

    @Test
    public void backDeletesTheFilesAndReturnsNothing() {
        open(new Bundle());
        String p1 = shoot();
        String p2 = shoot();
        // Back discards with no dialog: both files are deleted, nothing is confirmed or returned,
        // and CameraSnap's path callback is null.
        a.onBackPressed();

        assertFalse(new File(p1).exists() || new File(p2).exists());
        assertTrue(a.isFinishing());
        assertNull(rig.confirmed);
        assertNull(shadowOf(a).getResultIntent());
        assertNull(CameraSnap.getInstance().getLocalPathCall());
    }

    @Test
    @Config(shadows = JobRig.BusyCamera.class)
    public void noCameraLeavesThePreviewAlone() {
        // With BusyCamera, the surface callbacks are driven by hand at 480x640 in RGBA_8888; the
        // screen stays open.
        open(new Bundle());
        SurfaceHolder holder = ((SurfaceView) a.findViewById(R.id.my_surfaceView)).getHolder();
        a.surfaceCreated(holder);
        a.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        assertFalse(a.isFinishing());
    }

    @Test
    public void failedFocusStillTakesTheNextFrame() {
        open(new Bundle());
        // An autofocus answer of false still saves the next frame and counts it.
        assertTrue(new File(shoot(false)).exists());
        assertEquals("1 张", text());
    }

    @Test
    public void leavingBeforeFocusFreesTheShutter() {
        // Built directly rather than through the rig and torn down explicitly at the end. The
        // first shutter press is left waiting for focus; after pause and resume a full shot still
        // works, so the shutter is not left locked.
        ActivityController<CameraOptionalActivity> screen = Robolectric.buildActivity(CameraOptionalActivity.class,
                new Intent(rig.host, CameraOptionalActivity.class).putExtras(new Bundle())).setup();
        a = screen.get();
        a.findViewById(R.id.btnTakePhoto).performClick();
        screen.pause().resume();
        shoot();
        assertEquals("1 张", text());
        screen.pause().stop().destroy();
    }

    @Test
    public void watermarkCopiesGoWithDeleteAndDiscard() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("enable_watermark", true);
        bundle.putString("watermark_address", "Main St 1");
        bundle.putString("watermark_time", "2024-05-01 10:00");
        open(bundle);
        shoot();
        shoot();
        File dir = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        a.findViewById(R.id.imgDelete).performClick();
        JobRig.pressDialog(true);
        // Two watermarked shots make four files; deleting the last removes its original and copy,
        // leaving p1 and its copy.
        assertEquals(2, dir.listFiles().length);
        a.findViewById(R.id.btnClose).performClick();
        // Closing discards the remaining original and its copy as well.
        assertEquals(0, dir.listFiles().length);
    }

    /** Left, top, right, bottom of the pixels of b that differ from the photo. */
    private static int[] box(Bitmap b, Bitmap photo) {
        int w = b.getWidth();
        int[] px = new int[w * b.getHeight()];
        int[] o = new int[px.length];
        b.getPixels(px, 0, w, 0, 0, w, b.getHeight());
        photo.getPixels(o, 0, w, 0, 0, w, b.getHeight());
        int[] box = {w, px.length, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if (Math.abs(Color.red(px[i]) - Color.red(o[i])) + Math.abs(Color.green(px[i]) - Color.green(o[i])) > 80) {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.min(box[1], i / w);
                box[2] = Math.max(box[2], i % w);
                box[3] = Math.max(box[3], i / w);
            }
        }
        return box;
    }
}
