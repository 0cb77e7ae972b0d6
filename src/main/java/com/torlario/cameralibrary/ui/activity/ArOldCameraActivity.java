/*
 * Runs an AR camera screen that saves camera frames of a detected floor together with numbers that
 * place each shot on that floor. A shutter tap takes a screenshot through ScreenShot, then
 * captureAndSave runs on the UI thread. It anchors a thin, wide collision box on a tracked plane,
 * casts rays through the four screen corners onto it and stores the corner positions, projection,
 * view and anchor matrices in the saved image. Saving and deleting both post a TakePictureResult
 * on RxBus; handleTakePictureResult is the single place that updates imagePaths, the per-page
 * lists, the CameraSnap callback and the buttons. In group mode shots are split into up to four
 * pages, and each new page gets a fresh AR fragment.
 */
package com.torlario.cameralibrary.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ar.core.Anchor;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.Material;
import com.google.ar.sceneform.rendering.MaterialFactory;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.RenderableDefinition;
import com.google.ar.sceneform.rendering.ShapeFactory;
import com.google.ar.sceneform.rendering.Vertex;
import com.google.ar.sceneform.ux.BaseArFragment;
import com.torlario.cameralibrary.CameraSnap;
import com.torlario.cameralibrary.R;
import com.torlario.cameralibrary.base.BaseActivity;
import com.torlario.cameralibrary.helper.BitmapUtils;
import com.torlario.cameralibrary.helper.Constants;
import com.torlario.cameralibrary.helper.ImageLoader;
import com.torlario.cameralibrary.helper.ImageUtil;
import com.torlario.cameralibrary.helper.RxBus;
import com.torlario.cameralibrary.helper.RxUtil;
import com.torlario.cameralibrary.helper.ScreenShot;
import com.torlario.cameralibrary.helper.ToastUtil;
import com.torlario.cameralibrary.model.TaskImageBean;
import com.torlario.cameralibrary.model.event.TakePictureResult;
import com.torlario.cameralibrary.ui.fragment.LMARFragment;
import com.socks.library.KLog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * AR相机
 *
 */
public class ArOldCameraActivity extends BaseActivity implements View.OnClickListener, BaseArFragment.OnSessionInitializationListener {
    private static final String TAG = "ARCameraActivity";
    private static final Color highlightColor = new Color(0.9f, 0.1f, 0.1f, 0.5f);
    private LMARFragment arFragment = null;
    private RelativeLayout container = null;
    private SimpleDraweeView thumbnailView; //拍摄后的图片预览
    private ImageView sureButton; //确定按钮
    private ImageView deleteButton; //删除图片按钮
    private SimpleDraweeView panoramaPreview;
    private TextView countText; //图片计数
    private List<String> imagePaths = new ArrayList<>();
    private MaterialDialog deleteDialog; //删除弹窗
    /**
     * Set asynchronously by loadTransparentMaterial; while it is still null, createPolygonNode
     * returns null and captureAndSave drops the shot.
     */
    private Material transparentMaterial;
    private Material debugMaterial;

    /**
     * Read from the "picture_mode" extra (2 when absent); passed to saveImageToDisk and used as
     * the scene type of the submitted bean.
     */
    private int pictureMode;
    private Bundle extras;
    private Toast toast;
    /**
     * Tracked plane that the current page's anchor was created on; cleared when a new page starts
     * so the next shot searches again.
     */
    private Plane floorPlane;

    //拍摄结果存储
    private Map<Float, String> pathsByAngle = new TreeMap<>();
    /**
     * One polygon node per kept shot, in the same order as the saved images; confirmDelete removes
     * the last one, and captureAndSave treats an empty list as "no shot kept yet".
     */
    List<Node> nodes = new ArrayList<>();
    private ModelRenderable debugRenderable;

    /**
     * Anchor shared by every shot of a page, so all corner coordinates are expressed in one frame;
     * null means the next capture must find a plane first.
     */
    private AnchorNode anchorNode;
    private Session arSession;
    private LinearLayout nextButtonLayout;
    /**
     * Index of the current page, 0 to 3 in group mode; also passed to saveImageToDisk.
     */
    private int pageIndex = 0; //总共四页
    /**
     * Created only in group mode; maps a page index to the URIs shot on that page.
     */
    private Map<Integer, List<String>> pagePaths = null;
    /**
     * Only has an effect when Constants.ISDEBUG is set; then the debug cube is drawn on the
     * anchor.
     */
    private boolean renderDebug = false;
    private boolean groupEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed because the container's width and height feed the corner rays and the
        // crop band in captureAndSave.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_arcamera);
        container = findViewById(R.id.container);
        initFragment();
        thumbnailView = findViewById(R.id.imgThumbnail);
        countText = findViewById(R.id.tvCloumn);
        sureButton = findViewById(R.id.imgSureCamera);
        deleteButton = findViewById(R.id.imgDelete);
        panoramaPreview = findViewById(R.id.img_panorama_preview);
        nextButtonLayout = findViewById(R.id.llHeapsNext);

        // Launch options come from the intent; group mode switches on paging and the next-page
        // button.
        pictureMode = getIntent().getIntExtra("picture_mode", 2);
        groupEnabled = getIntent().getBooleanExtra("enable_group", false);

        // A non-null bundle is kept because submitImages writes its result into it and returns it
        // to the caller.
        extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        findViewById(R.id.btnTakePhoto).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        nextButtonLayout.setOnClickListener(this);

        // Group mode starts on page 1 with an empty list, so pagePaths.get(pageIndex) is never
        // null for the current page.
        if (groupEnabled) {
            nextButtonLayout.setVisibility(View.VISIBLE);
            countText.setText("第" + (pageIndex + 1) + "面0张");
            pagePaths = new HashMap<>();
            pagePaths.put(pageIndex, new ArrayList<>());
        }
        // The subscription is made before any shot can be taken, so every result posted later is
        // handled.
        registerResultListener();
        loadTransparentMaterial();
    }

    /**
     * Replaces whatever is in rlContainer with a new LMARFragment, which brings a new AR session;
     * the next-page handler calls it again for that reason. commit() only schedules the
     * transaction, so the listener set after it is in place before the session starts.
     */
    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        arFragment = new LMARFragment();
        transaction.replace(R.id.rlContainer, arFragment).commit();
        arFragment.setOnSessionInitializationListener(this);
    }

    @Override
    public void onSessionInitialization(Session session) {
        this.arSession = session;
        List<CameraConfig> cameraConfigList = session
                .getSupportedCameraConfigs(new CameraConfigFilter(session));

        for (int i = 0; i < cameraConfigList.size(); i++) {
            if (cameraConfigList.get(i).getImageSize().getHeight() >= 1080
                    && cameraConfigList.get(i).getImageSize().getWidth() >= 1080) {
                session.setCameraConfig(cameraConfigList.get(i));
                break;
            }
        }
    }

    /**
     * makeTransparentWithColor returns a future; the copy is stored only once it completes, which
     * may be after the first shutter tap.
     */
    private void loadTransparentMaterial() {
        MaterialFactory
                .makeTransparentWithColor(ArOldCameraActivity.this, new Color(getColor(R.color.color_background)))
                .thenAccept(material -> ArOldCameraActivity.this.setTransparentMaterial(material));
    }

    private void setTransparentMaterial(Material material) {
        transparentMaterial = material.makeCopy();
    }

    @Override
    public void onBackPressed() {
        cancelAndExit();
        CameraSnap.getInstance().setCallback(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnClose) {
            cancelAndExit();
        } else if (id == R.id.btnTakePhoto) {
            takePhoto();
        } else if (id == R.id.imgSureCamera) {
            // The confirm button is hidden before submitting so it cannot be tapped a second time
            // while the result is being built.
            sureButton.setVisibility(View.GONE);
            submitImages();
        } else if (id == R.id.imgThumbnail) {
            //查看大图
            ImagePreviewActivity.start(this, (ArrayList<String>) imagePaths, imagePaths.size() - 1, 1003, -1, 0, 1);
        } else if (id == R.id.imgDelete) {
            // The dialog is shown only when at least one shot exists, because confirmDelete
            // removes the last node and the last path.
            if (imagePaths.size() >= 1) {
                showDeleteDialog();
            }
        } else if (id == R.id.llHeapsNext) {
            // A page cannot be left empty; otherwise the page counter advances.
            if (pagePaths.get(pageIndex).size() == 0) {
                ToastUtil.shortShow("本页照片不能为空");
                return;
            }
            pageIndex++;
            countText.setText("第" + (pageIndex + 1) + "面0张");
            deleteButton.setVisibility(View.INVISIBLE);
            // The fourth page (index 3) is the last, so the next button is hidden there.
            if (pageIndex == 3)//最多可以拍四页
            {
                nextButtonLayout.setVisibility(View.INVISIBLE);
            }
            pagePaths.put(pageIndex, new ArrayList<>());

            // Polygon nodes of the finished page are removed from the old scene, and the anchor
            // and plane are cleared, before a new fragment and session replace it.
            for (int i = 0; i < nodes.size(); i++) {
                arFragment.getArSceneView().getScene().removeChild(nodes.get(i));
            }
            nodes.clear();
            anchorNode = null;
            floorPlane = null;
            initFragment();
        }
    }

    private void showDeleteDialog() {
        // The dialog is built once and reused; its buttons are set again on each show.
        if (deleteDialog == null) {
            deleteDialog = new MaterialDialog(this);
            deleteDialog.setMessage(R.string.delete_last_image);
        }
        deleteDialog.setNegativeButton(R.string.lm_cancle, v -> cancelDelete(v));
        deleteDialog.setPositiveButton(R.string.lm_ok, v -> confirmDelete(v));
        deleteDialog.show();
    }

    private void cancelDelete(View v) {
        deleteDialog.dismiss();
    }

    private void confirmDelete(View v) {
        // Removes the newest polygon node, then posts a removal result so handleTakePictureResult
        // deletes the file and the last path; this relies on nodes and imagePaths staying in step.
        deleteDialog.dismiss();
        arFragment.getArSceneView().getScene().removeChild(nodes.get(nodes.size() - 1));
        nodes.remove(nodes.size() - 1);
        RxBus.getInstance().post(new TakePictureResult(null, false));
    }

    /**
     * 退出前删除图片
     */
    public void cancelAndExit() {
        List<String> imagePaths = new ArrayList<>();
        for (int i = 0; i < this.imagePaths.size(); i++) {
            String path = this.imagePaths.get(i).replace("file://", "");
            imagePaths.add(path);
            BitmapUtils.deleteImageWithPath(ArOldCameraActivity.this, this.imagePaths.get(i));
        }
        CameraSnap.getInstance().getLocalPathCall().setImagepath(imagePaths, false);
        exitActivity();
    }

    /**
     * 退出相机程序
     */
    private void exitActivity() {
        finish();
    }

    private void takePhoto() {
        // The save directory is resolved on the calling thread and handed through the screenshot
        // callback.
        final File externalSaveDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        ScreenShot.takePhoto(arFragment, ((captured, bitmap) ->
                ArOldCameraActivity.this.onPhotoCaptured(externalSaveDir, captured, bitmap)));
    }

    private void onPhotoCaptured(File externalSaveDir, boolean captured, Bitmap bitmap) {
        // The screenshot callback is moved to the UI thread because captureAndSave reads views and
        // changes the scene. The saved image comes from the AR frame's camera image, not from this
        // bitmap.
        runOnUiThread(() -> ArOldCameraActivity.this.captureAndSave(captured, externalSaveDir));
    }

    private void captureAndSave(boolean captured, File externalSaveDir) {
        if (!captured) {
            return;
        }
        final ArSceneView arSceneView = arFragment.getArSceneView();
        // There may be no frame yet right after the session starts; the tap is then ignored.
        final Frame arFrame = arSceneView.getArFrame();
        if (arFrame == null) {
            return;
        }

        // The container's size defines the screen rectangle whose corners are cast onto the floor.
        final int windowWidth = container.getWidth();
        final int windowHeight = container.getHeight();

        // The first kept shot of a page creates the anchor; later shots reuse it so their corners
        // share one frame.
        if (this.anchorNode == null) {
            if (this.floorPlane == null) {
                this.floorPlane = findTrackingPlane();
            }

            if (this.floorPlane == null) {
                showToast("未检测到平面");
                return;
            }
            this.anchorNode = createPlaneAnchorNode(floorPlane);
            // In debug builds a 100 x 100 m flat cube is prepared and drawn on the anchor only
            // when renderDebug is set.
            if (Constants.ISDEBUG) {

                debugRenderable = ShapeFactory.makeCube(
                        new Vector3(100.0f, 0.001f, 100.0f),
                        new Vector3(0f, 0, 0f),
                        debugMaterial);
                debugRenderable.setShadowCaster(false);
                debugRenderable.setShadowReceiver(false);
                if (renderDebug ) {
                    this.anchorNode.setRenderable(debugRenderable);
                }
            }
        }
        // World positions of the corner hits, in corner order; they become the vertices of the
        // polygon node.
        List<Vector3> pts = new ArrayList<>();

        // Corners go top-left, bottom-left, bottom-right, top-right in screen pixels, so the
        // points form a loop that the triangle fan can fill.
        List<Float> xCoords = Arrays.asList(0f, 0f, (float) windowWidth, (float) windowWidth);
        List<Float> yCoords = Arrays.asList(0f, (float) windowHeight, (float) windowHeight, 0f);

        Pose pose = anchorNode.getAnchor().getPose();
        String msg = "";
        msg += String.format("X  (%f, %f, %f)\n", pose.getXAxis()[0], pose.getXAxis()[1], pose.getXAxis()[2]);
        msg += String.format("Y  (%f, %f, %f)\n", pose.getYAxis()[0], pose.getYAxis()[1], pose.getYAxis()[2]);
        msg += String.format("Z  (%f, %f, %f)\n", pose.getZAxis()[0], pose.getZAxis()[1], pose.getZAxis()[2]);

        List<Float> hitCoordinates = new ArrayList<>();
        for (int i = 0; i < xCoords.size(); i++) {
            // Each corner becomes a ray from the camera; hitTestAll returns every node the ray
            // crosses, and only hits on the anchor's collision box are used.
            Ray cast = arSceneView.getScene().getCamera().screenPointToRay(xCoords.get(i), yCoords.get(i));
            ArrayList<HitTestResult> hitTestResults = arSceneView.getScene().hitTestAll(cast);
            KLog.d(TAG, "获取撞击位置得到点数量=" + hitTestResults.size());
            for (int j = 0; j < hitTestResults.size(); j++) {
                HitTestResult hitTestResult = hitTestResults.get(j);
                Node hitNode = hitTestResult.getNode();
                KLog.d(TAG, "hitNode", hitNode);
                if (hitTestResult.getNode() != null && hitNode != null) {
                    if (hitNode.equals(anchorNode)) {
                        Vector3 pt = hitTestResult.getPoint();
                        pts.add(pt);
                        float[] xAxis = pose.getXAxis();
                        // levelXAxis is the pose X axis with its vertical part dropped, flipped so
                        // its x component is not negative. angleDeg is the angle between the axis
                        // and levelXAxis, mirrored to 360 minus that angle when the axis points
                        // upward.
                        Vector3 levelXAxis = xAxis[0] < 0 ? new Vector3(-xAxis[0], 0f, -xAxis[2]) : new Vector3(xAxis[0], 0, xAxis[2]);
                        float angleDeg = Vector3.angleBetweenVectors(new Vector3(xAxis[0], xAxis[1], xAxis[2]), levelXAxis);
                        if (xAxis[1] > 0) {
                            angleDeg = 360 - angleDeg;
                        }
                        msg += String.format("Angle %f\n", angleDeg);
                        // The anchor pose is combined with a rotation of angleDeg about world up
                        // and inverted, so transformPoint maps a world point into that rotated
                        // anchor frame.
                        Quaternion yaw = Quaternion.axisAngle(Vector3.up(), angleDeg);
                        Pose yawRotation = Pose.makeRotation(yaw.x, yaw.y, yaw.z, yaw.w);
                        msg += String.format("World (%f, %f, %f)\n", pt.x, pt.y, pt.z);
                        float[] worldPoint = new float[]{pt.x, pt.y, pt.z};
                        Pose worldToRotatedAnchor = pose.compose(yawRotation).inverse();
                        float[] coords = worldToRotatedAnchor.transformPoint(worldPoint);
                        msg += String.format("Rotated (%f, %f, %f)\n", coords[0], coords[1], coords[2]);
                        // Only x and z are kept, the position on the floor in the rotated frame; y
                        // is the height above it.
                        hitCoordinates.add(coords[0]);
                        hitCoordinates.add(coords[2]);
                    }
                }
            }
        }

        // Each hit on the anchor adds two values (x and z), so four corners give 8. Fewer means at
        // least one corner ray missed the anchor's collision box. If no shot of this page has been
        // kept yet, the anchor is dropped so the next shot detects a plane again.
        if (hitCoordinates.size() < 8) {
            if (nodes.size() < 1) {
                arSceneView.getScene().removeChild(anchorNode);
                anchorNode = null;
                showToast("请保证平面检测成功在进行拍摄");
            } else {
                showToast("请保证拍摄角度不要与第一张图片偏差太大");
            }
            return;
        }

        // A null node means the material has not loaded or the mesh failed to build; the shot is
        // then dropped without saving.
        Node node = createPolygonNode(pts);
        if (node == null) {
            return;
        }
        // The node is added before the image is acquired and taken out again if that fails, so
        // nodes stays aligned with imagePaths.
        nodes.add(node);
        KLog.d(TAG, "msg", msg);

        Image arImage = null;
        try {
            // ARCore throws NotYetAvailableException when no camera image is ready for this frame;
            // the shot is then undone.
            arImage = arFrame.acquireCameraImage();
        } catch (NotYetAvailableException e) {
            e.printStackTrace();
            Toast.makeText(this, "拍照异常,请稍后重试！", Toast.LENGTH_SHORT).show();
            nodes.remove(node);
            arSceneView.getScene().removeChild(node);
            return;
        }

        int imageWidth = arImage.getWidth();
        int imageHeight = arImage.getHeight();
        // Height of a band of the camera image that has the screen's aspect ratio, by float
        // division. E.g. a 1080x1920 container and a 1920x1080 image give 1080/1920*1920 = 1080.
        int captureHeight = (int) ((float) windowWidth / windowHeight * imageWidth);

        // The crop keeps the full image width and a band of captureHeight rows centered
        // vertically. E.g. a 1080x2160 container and a 1920x1080 image give captureHeight 960, so
        // rows 60 to 1020 are kept.
        Rect rect = new Rect(0, (imageHeight - captureHeight) / 2, imageWidth, (imageHeight + captureHeight) / 2);

        // Collects 48 values: projection, view and anchor pose matrices, 16 each.
        List<Float> exifValues = new ArrayList<>();
        float[] projmtx = new float[16];
        // The projection matrix is built with near and far clip planes of 0.1 and 20 m.
        arFrame.getCamera().getProjectionMatrix(projmtx, 0, 0.1f, 20.0f);
        for (int i = 0; i < 16; i++) {
            exifValues.add(projmtx[i]);
        }
        float[] viewmtx = new float[16];
        arFrame.getCamera().getViewMatrix(viewmtx, 0);
        for (int i = 0; i < 16; i++) {
            exifValues.add(viewmtx[i]);
        }

        float[] poseval = new float[16];
        // The same anchor pose used for the corner conversion is stored, so the corners can be
        // turned back into world positions.
        pose.toMatrix(poseval, 0);
        for (int i = 0; i < 16; i++) {
            exifValues.add(poseval[i]);
        }


        String hitCoordinatesString = joinWithSeparator(hitCoordinates, ',');
        // Layout: the corner values from hitCoordinates, then 16 projection, 16 view and 16 anchor
        // pose matrix values, all comma separated.
        String exifString = hitCoordinatesString + "," + joinWithSeparator(exifValues, ',') ;
        String imagePath = ImageUtil.saveImageToDisk(arImage, rect, exifString, externalSaveDir.getAbsolutePath(), pictureMode, pageIndex);
        String imageUri = "file://" + new File(imagePath);
        // Posting the result rather than updating state here keeps handleTakePictureResult as the
        // only place that records shots.
        RxBus.getInstance().post(new TakePictureResult(imageUri, true));
        // Keyed by the last value in hitCoordinates, which is the rotated z of the last corner hit.
        // The TreeMap keeps entries sorted by this key, and an equal key replaces the earlier path.
        pathsByAngle.put(hitCoordinates.get(hitCoordinates.size() - 1), imagePath);
        // The camera image is closed only after saveImageToDisk has read it, which hands it back
        // to ARCore.
        arImage.close();

        KLog.d(TAG, "图片路径：" + imagePath);
        KLog.d(TAG, "exif信息：" + exifString);
    }

    /**
     * 注册监听
     */
    private void registerResultListener() {
        // Both saves and deletes arrive here; bindEvent ends the subscription when the activity is
        // destroyed.
        RxBus.getInstance().toFlowable(TakePictureResult.class)
                .compose(bindEvent(ActivityEvent.DESTROY))
                .compose(RxUtil.rxSchedulerHelper())
                .subscribe(result -> ArOldCameraActivity.this.handleTakePictureResult(result));
    }

    private void handleTakePictureResult(TakePictureResult result) throws Exception {
        // In group mode paths is the current page's list, which is changed in place and put back.
        List<String> paths = null;
        if (groupEnabled) {
            paths = pagePaths.get(pageIndex);
        }
        if (result.isAdd) {
            // A new shot is appended to the full list, reported to the callback without its prefix
            // and with true, and in group mode appended to the current page.
            imagePaths.add(result.mPath);
            if (CameraSnap.getInstance().getLocalPathCall() != null) {
                CameraSnap.getInstance().getLocalPathCall().takePhoto(result.mPath.replace("file://", ""),
                        true);
            }
            if (groupEnabled) {
                paths.add(result.mPath);
                pagePaths.put(pageIndex, paths);
            }
        } else {
            if (groupEnabled) {
                // In group mode the file removed is the last of the current page, otherwise the
                // last of imagePaths.
                BitmapUtils.deleteImageWithPath(ArOldCameraActivity.this, paths.get((paths.size() - 1)));
                paths.remove(paths.size() - 1);
                pagePaths.put(pageIndex, paths);
            } else {
                BitmapUtils.deleteImageWithPath(ArOldCameraActivity.this, imagePaths.get(imagePaths.size() - 1));
            }
            //删除一张图片的通知
            if (CameraSnap.getInstance().getLocalPathCall() != null) {
                // The removal is reported with the last entry of imagePaths, which is then dropped
                // from the list.
                CameraSnap.getInstance().getLocalPathCall().takePhoto(imagePaths.get(imagePaths.size() - 1)
                        .replace("file://", ""), false);
            }
            imagePaths.remove(imagePaths.size() - 1);
        }

        if (groupEnabled) {
            // Buttons and thumbnail follow the current page's count in group mode, or the overall
            // count otherwise; the thumbnail shows the newest path at 324x576.
            int pageImageCount = pagePaths.get(pageIndex).size();
            if (pageImageCount > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(this, thumbnailView, pagePaths.get(pageIndex).get(pagePaths.get(pageIndex).size() - 1),
                        324, 576);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                thumbnailView.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
            }
            countText.setText("第" + (pageIndex + 1) + "面" + pageImageCount + "张");
        } else {
            countText.setText(imagePaths.size() + " 张");
            if (imagePaths.size() > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(this, thumbnailView, imagePaths.get(imagePaths.size() - 1),
                        324, 576);
            } else {
                thumbnailView.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                // With no shots left, the anchor is dropped so the next shot detects a plane
                // again.
                if (anchorNode != null) {
                    arFragment.getArSceneView().getScene().removeChild(anchorNode);
                    anchorNode = null;
                }
            }
        }
    }

    /**
     * 提交拍摄的图片并返回结果
     */
    private void submitImages() {
        TaskImageBean bean = new TaskImageBean();
        bean.setUpdateCount(0);
        bean.setTotalCount(imagePaths.size());
        bean.setSceneType(pictureMode);

        List<TaskImageBean.Image> images = new ArrayList<>();
        List<String> imagePaths = new ArrayList<>();
        for (int i = 0; i < this.imagePaths.size(); i++) {
            // Image is an inner class, so every entry needs an enclosing TaskImageBean instance.
            TaskImageBean.Image image = new TaskImageBean().new Image();
            image.setLocalPath(this.imagePaths.get(i));
            String path = this.imagePaths.get(i);
            path = path.replace("file://", "");
            imagePaths.add(path);
            images.add(image);
        }
        bean.setImages(images);

        Intent intent = new Intent();
        // The bean goes back under "taskbean" with the launch extras; the callback gets the
        // prefix-free paths and true.
        extras.putSerializable("taskbean", bean);
        intent.putExtras(extras);
        setResult(Activity.RESULT_OK, intent);
        if (CameraSnap.getInstance().getLocalPathCall() != null) {
            CameraSnap.getInstance().getLocalPathCall().setImagepath(imagePaths, true);
        }
        exitActivity();
    }

    /**
     * Puts one plain AnchorNode, without an ARCore anchor, at each hit point only to read its
     * world position back. The base node stays at the scene origin, so vertices given in world
     * coordinates are drawn in place.
     */
    private Node createPolygonNode(List<Vector3> pts) {
        List<AnchorNode> nodes = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            AnchorNode node = new AnchorNode();
            node.setWorldPosition(pts.get(i));
            node.setParent(arFragment.getArSceneView().getScene());
            nodes.add(node);
        }
        Node baseNode = new Node();
        if (transparentMaterial == null) {
            return null;
        }
        ModelRenderable model = buildPolygonRenderable(nodes, transparentMaterial);

        if (model == null) {
            Toast.makeText(this, "创建model失败", Toast.LENGTH_LONG).show();
            return null;
        }
        baseNode.setParent(arFragment.getArSceneView().getScene());
        model.setShadowCaster(false);
        model.setShadowReceiver(false);
        baseNode.setRenderable(model);
        return baseNode;
    }

    private ModelRenderable buildPolygonRenderable(List<AnchorNode> nodes, Material material) {
        // All vertices share an upward normal, so the polygon is lit as a flat floor patch.
        Vector3 up = Vector3.up();
        ArrayList<Vertex> vertices = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            AnchorNode node = nodes.get(i);
            vertices.add(
                    Vertex.builder()
                            .setPosition(node.getWorldPosition())
                            .setNormal(up)
                            .build()
            );
        }

        ArrayList<Integer> triangleIndices = new ArrayList<>(3 * 2);

        // Triangle fan from vertex 0: for 4 corners the indices are 0,1,2 and 0,2,3, which is why
        // the capacity is 6.
        for (int i = 1; i < vertices.size() - 1; i++) {
            triangleIndices.add(0);
            triangleIndices.add(i);
            triangleIndices.add(i + 1);
        }

        KLog.d(TAG, joinWithSeparator(triangleIndices, ','));

        RenderableDefinition.Submesh submesh =
                RenderableDefinition.Submesh.builder()
                        .setTriangleIndices(triangleIndices)
                        .setMaterial(material)
                        .build();

        RenderableDefinition definition =
                RenderableDefinition.builder()
                        .setVertices(vertices)
                        .setSubmeshes(Arrays.asList(submesh))
                        .build();

        // future.get() blocks the calling thread, the UI thread here, until the mesh is built; on
        // failure the error is printed and null is returned.
        CompletableFuture<ModelRenderable> future = ModelRenderable.builder()
                .setSource(definition)
                .build();
        ModelRenderable model = null;
        try {
            model = future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Appends each element's string form followed by the separator, then drops the trailing
     * separator. E.g. [1.0, 2.5] gives "1.0,2.5,", then "1.0,2.5"; an empty list gives "".
     */
    public String joinWithSeparator(List coords, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < coords.size(); i++) {
            sb.append(coords.get(i));
            sb.append(separator);
        }
        KLog.d(TAG, "坐标点："+sb.toString());
        if (TextUtils.isEmpty(sb.toString()))
            return "";
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    private Plane findTrackingPlane() {
        // Returns the first plane in TRACKING state in collection order; if it has been merged
        // into a larger plane, that plane is returned instead. Null when none is tracked.
        Collection<Plane> planes = arSession.getAllTrackables(Plane.class);
        for (Plane plane : planes) {
            if (plane.getTrackingState() == TrackingState.TRACKING) {
                return plane.getSubsumedBy() != null ? plane.getSubsumedBy() : plane;
            }
        }
        return null;
    }

    private AnchorNode createPlaneAnchorNode(Plane plane) {
        // The anchor sits at the plane's center. The collision box is 100 by 150 m and 1 mm thick,
        // so corner rays hit it far beyond the detected plane's own extent.
        Anchor anchor = plane.createAnchor(plane.getCenterPose());
        AnchorNode anchorNode = new AnchorNode(anchor);
        anchorNode.setParent(arFragment.getArSceneView().getScene());
        anchorNode.setCollisionShape(
            new Box(new Vector3(1.0f * 100, 0.001f, 1.5f * 100)));
        return anchorNode;
    }

    public void showToast(String message) {
        // One toast is reused, so a new message replaces the one already showing instead of
        // queueing behind it.
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending toast is cancelled and the session that LMARFragment handed over is closed
        // when the activity goes away.
        if (toast != null) {
            toast.cancel();
        }
        if (arSession != null) {
            arSession.close();
        }
    }
}
