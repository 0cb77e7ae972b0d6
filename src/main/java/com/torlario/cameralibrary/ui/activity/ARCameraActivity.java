/*
 * Runs an ARCore and Sceneform capture screen. On each frame, onUpdate picks the largest tracked
 * plane, and updatePlaneAnchor keeps an AnchorNode aligned on it, holding a flat cube and a wide
 * collision box, until a photo exists. takePhoto casts rays through the four screen corners onto
 * that node, draws the covered patch as a child node, then crops the camera image and saves it
 * with the corner coordinates and the camera and anchor matrices. It then posts a
 * TakePictureResult on RxBus. onTakePictureResult, the bus subscriber, is the only method that
 * adds to or removes from photoPaths and the group lists, so deletions also travel through the
 * bus. Leaving either returns a TaskImageBean through setResult and the CameraSnap callback, or
 * hands the paths to the callback with a false flag.
 */
package com.torlario.cameralibrary.ui.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.NodeParent;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.Material;
import com.google.ar.sceneform.rendering.MaterialFactory;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.Renderable;
import com.google.ar.sceneform.rendering.RenderableDefinition;
import com.google.ar.sceneform.rendering.ShapeFactory;
import com.google.ar.sceneform.rendering.Vertex;
import com.google.ar.sceneform.ux.BaseArFragment;
import com.torlario.cameralibrary.CameraSnap;
import com.torlario.cameralibrary.R;
import com.torlario.cameralibrary.base.BaseActivity;
import com.torlario.cameralibrary.helper.BitmapUtils;
import com.torlario.cameralibrary.helper.DialogHelper;
import com.torlario.cameralibrary.helper.ImageLoader;
import com.torlario.cameralibrary.helper.ImageUtil;
import com.torlario.cameralibrary.helper.RxBus;
import com.torlario.cameralibrary.helper.RxUtil;
import com.torlario.cameralibrary.helper.ToastUtil;
import com.torlario.cameralibrary.in.ImagePathCallback;
import com.torlario.cameralibrary.model.TaskImageBean;
import com.torlario.cameralibrary.model.event.TakePictureResult;
import com.torlario.cameralibrary.ui.fragment.LMARFragment;
import com.socks.library.KLog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import me.drakeet.materialdialog.MaterialDialog;

public class ARCameraActivity extends BaseActivity implements View.OnClickListener, Scene.OnUpdateListener, BaseArFragment.OnSessionInitializationListener, LMARFragment.OnSceneViewCreatedListener {
    private LMARFragment     arFragment     = null;
    private RelativeLayout   container      = null;
    private List<String>     photoPaths     = new ArrayList<>();
    /**
     * Saved file paths keyed by the last value in hitCoordinates for the shot, which is the local
     * z of the fourth corner; as a TreeMap it stays sorted by that float, and two shots with an
     * equal key keep only the later path.
     */
    private Map<Float,String> pathsByKey    = new TreeMap<>();

    /**
     * One patch node per successful photo, in shot order, so the delete path can drop the newest
     * patch together with the newest photo.
     */
    List<Node> models = new ArrayList<>();

    /**
     * Zero-based index of the group being shot; the counter shows it as groupIndex + 1.
     */
    private int groupIndex = 0;
    /**
     * Created only when enableGroup is true; it maps each group index to that group's paths, so
     * every access sits behind an enableGroup check or a control that is shown only in group mode.
     */
    private Map<Integer, List<String>> groupPaths = null;
    /**
     * Filled asynchronously by loadMaterials; while it is still null, createPlaneNode returns null
     * and takePhoto ends without saving anything.
     */
    private Material patchMaterial;
    private Material backgroundMaterial;

    private ImageView sureView;
    private ImageView deleteView;
    private TextView countText;
    private TextView hintText;
    private TextView angleText;
    private TextView switchModeText;
    private SimpleDraweeView thumbnailView;
    private LinearLayout groupLayout;

    private boolean enableGroup = false;
    private boolean checkShotAngle = false;
    private boolean enableArModeFallback = false;

    private Bundle extras;
    private int pictureMode;
    /**
     * Set by onTakePictureResult from the current count; while it is true, updatePlaneAnchor stops
     * moving the anchor and hides its cube, so the patches keep a fixed reference.
     */
    private boolean hasPhotos = false;
    private Session arSession;
    /**
     * Created when the first plane is seen and re-anchored on later frames; it is null until then,
     * and null again after moving to a new group.
     */
    private AnchorNode anchorNode;
    private Toast toast;
    private MaterialDialog exitDialog;
    private MaterialDialog deleteDialog;

    /**
     * Starts this screen for a result with request code 200; the same extras come back inside the
     * result Intent from submitPhotos.
     */
    public static void launch(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, ARCameraActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, 200);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arcamera);
        container = findViewById(R.id.container);
        resetArFragment();
        thumbnailView = findViewById(R.id.imgThumbnail);
        countText = findViewById(R.id.tvCloumn);
        countText.setText(getString(R.string.lm_photo, 0));
        hintText = findViewById(R.id.tvHint);
        angleText = findViewById(R.id.tvAngle);
        switchModeText = findViewById(R.id.tvSwitchMode);
        sureView = findViewById(R.id.imgSureCamera);
        deleteView = findViewById(R.id.imgDelete);
        groupLayout = findViewById(R.id.llHeapsNext);

        // Defaults to 2 when absent; the value is passed to ImageUtil.saveImageToDisk and stored
        // as the scene type of the returned bean.
        pictureMode = getIntent().getIntExtra("picture_mode", 2);
        enableGroup = getIntent().getBooleanExtra("enable_group", false);    //是否开启多组拍摄
        checkShotAngle = getIntent().getBooleanExtra("check_shot_angle", false);  //是否检测拍摄角度
        enableArModeFallback = getIntent().getBooleanExtra("enable_armodefallback", false);   //是否开启平面检测降级
        extras = getIntent().getExtras();


        findViewById(R.id.btnTakePhoto).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
        sureView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        groupLayout.setOnClickListener(this);
        switchModeText.setOnClickListener(this);

        if(enableArModeFallback){
            switchModeText.setVisibility(View.VISIBLE);
        }
        // Group mode starts group 0 with an empty list, so onTakePictureResult can always fetch a
        // list for the current group.
        if (enableGroup) {
            groupLayout.setVisibility(View.VISIBLE);
            countText.setText(getString(R.string.lm_group_count,groupIndex + 1, 0));
            groupPaths = new HashMap<>();
            groupPaths.put(groupIndex, new ArrayList<String>());
        }

        //支持以bus监听图片拍摄的数量
        subscribeToPictureResults();

        // Materials load in the background; a shot taken before they arrive produces no patch and
        // no file.
        loadMaterials();

    }

    /**
     * Swaps in a fresh LMARFragment, first unhooking this activity from the old scene so the old
     * fragment stops driving onUpdate. commit only schedules the transaction, so the listeners set
     * right after it are in place before the new fragment creates its session and scene view.
     */
    private void resetArFragment() {
        if (arFragment != null) {
            arFragment.getArSceneView().getScene().removeOnUpdateListener(this);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        arFragment = new LMARFragment();
        transaction.replace(R.id.rlContainer, arFragment).commit();
        arFragment.setOnSessionInitializationListener(this);
        arFragment.setOnSceneViewCreatedListener(this);
    }

    @Override
    public void onSessionInitialization(Session session) {
        arSession = session;
        CameraConfigFilter filter = new CameraConfigFilter(session);
        List<CameraConfig> configs = session.getSupportedCameraConfigs(filter);
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).getImageSize().getHeight()>=1080&&configs.get(i).getImageSize().getWidth()>=1080){
                session.setCameraConfig(configs.get(i));
                return;
            }
        }
    }

    @Override
    public void onSceneViewCreated(ArSceneView sceneView) {
        sceneView.getScene().addOnUpdateListener(this);
    }

    @Override
    public void onUpdate(FrameTime frameTime) {

        Frame frame = arFragment.getArSceneView().getArFrame();
        if (frame == null) {
            return;
        }
        Plane plane = findLargestPlane();     //寻找最大平面
        if (plane != null) {
            // 已发现平面，更新起始坐标点并创建box
            hintText.setText(getString(R.string.hint_ar_camera2));
            updatePlaneAnchor(plane);
            if (checkShotAngle) {
                updateAngleHint(plane);     //更新拍摄角度提示
            }
        }

    }

    /**
     * Both factories complete asynchronously, so the setters may run after the first frames have
     * been drawn; each setter stores a copy of the material it receives.
     */
    private void loadMaterials() {
        //图案平面材质

        MaterialFactory.makeTransparentWithColor(this, new Color(getColor(R.color.color_patch)))
                .thenAccept(this::setPatchMaterial);
        //平面材质
        MaterialFactory.makeTransparentWithColor(this, new Color(getColor(R.color.color_background)))
                .thenAccept(this::setBackgroundMaterial);
    }

    private void setPatchMaterial(Material material) {
        patchMaterial = material.makeCopy();

    }

    private void setBackgroundMaterial(Material material){
        backgroundMaterial = material.makeCopy();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnClose) {
            confirmExit();
        } else if (id == R.id.btnTakePhoto) {
            //拍摄按钮
            if (photoPaths.size() >= 40) {
                // The limit of 40 is checked here before shooting, and again in
                // onTakePictureResult after each result.
                DialogHelper.showPhotosLimitDialog(this);
                return;
            }
            takePhoto();
        } else if (id == R.id.imgSureCamera) {
            //确定按钮，将photoPaths封装成TaskImageBean传至上一界面
            sureView.setVisibility(View.GONE);
            // Hiding the button first stops further taps on it while the result is built and the
            // activity closes.
            submitPhotos();
        } else if (id == R.id.imgThumbnail) {
            //点击图片预览
            ImagePreviewActivity.start(this, (ArrayList<String>) photoPaths, photoPaths.size() - 1, 1003, -1, 0, 1);
        } else if (id == R.id.imgDelete) {
            //删除最新一张图片
            if (photoPaths.size() >= 1) {
                showDeleteDialog();
            }
        } else if (id == R.id.llHeapsNext) {
            // A new group can start only once the current group has a photo. A non-empty group
            // means takePhoto got past its anchorNode check, so anchorNode is set when it is
            // detached below.
            if (groupPaths.get(groupIndex).size() == 0) {
                ToastUtil.shortShow(getString(R.string.lm_group_photo_empty));
                return;
            }
            // Advancing the group clears the patch list and the anchor, resets hasPhotos and
            // replaces the fragment, so plane detection starts over for the next group; photoPaths
            // keeps the photos of the earlier groups.
            groupIndex++;
            countText.setText(getString(R.string.lm_group_count,groupIndex + 1, 0));
            deleteView.setVisibility(View.INVISIBLE);
            groupPaths.put(groupIndex, new ArrayList<>());

            for (int i = 0; i < models.size(); i++) {
                arFragment.getArSceneView().getScene().removeChild(models.get(i));
            }
            models.clear();
            anchorNode.setParent(null);
            anchorNode = null;
            hasPhotos = false;
            resetArFragment();

            hintText.setText(getString(R.string.hint_ar_camera1));
            angleText.setVisibility(View.INVISIBLE);
        } else if (id == R.id.tvSwitchMode) {
            //跳转至普通模式
            CameraActivity.start(this,extras);
            // The plain camera receives the same extras and this screen closes;
            // onTakePictureResult hides this switch once any photo exists.
            finish();
        }
    }

    /**
     * The dialog is built once; its buttons are rebound on every show, pointing at the same
     * handlers.
     */
    private void showDeleteDialog(){
        if (deleteDialog == null) {
            deleteDialog = new MaterialDialog(this);
            deleteDialog.setMessage(R.string.delete_last_image);
        }
        deleteDialog.setNegativeButton(R.string.lm_cancle, this::onDeleteCancel);
        deleteDialog.setPositiveButton(R.string.lm_ok, this::onDeleteConfirm);
        deleteDialog.show();
    }

    private void onDeleteCancel(View view) {
        deleteDialog.dismiss();
    }

    /**
     * Removes the newest patch here and lets onTakePictureResult delete the newest path through a
     * bus event with isAdd false; that branch never reads the null path.
     */
    private void onDeleteConfirm(View view) {
        deleteDialog.dismiss();
        models.get(models.size() - 1).setParent(null);
        models.remove(models.size() - 1);
        RxBus.getInstance().post(new TakePictureResult(null, false));
    }

    public void returnPhotoPaths() {

        List<String> newPath = new ArrayList<>();
        for (int i = 0; i < photoPaths.size(); i++) {
            newPath.add(photoPaths.get(i).replace("file://", ""));
            BitmapUtils.deleteImageWithPath(this, photoPaths.get(i));
        }
        CameraSnap.getInstance().getLocalPathCall().setImagepath(newPath, false);
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * 拍照，裁剪并保存图片，同时写入平面及相机矩阵信息
     */
    private void takePhoto() {
        File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        ArSceneView arSceneView = arFragment.getArSceneView();

        Frame frame = arSceneView.getArFrame();
        if (frame == null) {
            return;
        }

        // The corners come from the container's size, the same size updateAngleHint uses for the
        // screen centre.
        int frameWidth = container.getWidth();
        int frameHeight = container.getHeight();

        // Without an anchor there is no surface to project the corners onto, so the user gets a
        // hint and nothing is captured.
        if (anchorNode == null){
            showToast(getString(R.string.ar_plane_check_success));
            return;
        }

        //图片拍摄的包围盒
        //屏幕四个角的x坐标

        ArrayList<Vector3> boundingPoints = new ArrayList<>();
        // The corners run top-left, bottom-left, bottom-right, top-right, a loop around the screen
        // edge. buildModelRenderable depends on this perimeter order to fan the points into two
        // triangles.
        List<Float> hitXs = Arrays.asList(0f, 0f, (float) frameWidth, (float) frameWidth);
        //屏幕四个角的y坐标
        List<Float> hitYs = Arrays.asList(0f, (float) frameHeight, (float) frameHeight, 0f);
        //获取平面锚点的位置和方向
        Pose anchorPose = anchorNode.getAnchor().getPose();
        // Collects the x and z of each corner hit in anchor-local coordinates; four hits give the
        // eight values that open the saved metadata string.
        List<Float> hitCoordinates = new ArrayList<>();      //平面包围盒坐标
        //遍历屏幕四个角的x，y坐标
        for (int i = 0; i < hitXs.size(); i++) {
            //把屏幕坐标转换为一条射线
            Ray ray = arSceneView.getScene().getCamera().screenPointToRay(hitXs.get(i), hitYs.get(i));
            //求射线与场景中模型（平面）的相交点
            ArrayList<HitTestResult> hits = arSceneView.getScene().hitTestAll(ray);
            //遍历所有交点
            for (int j = 0; j < hits.size(); j++) {
                HitTestResult result = hits.get(j);
                Node node = result.getNode();
                //如果node不为空，判断是否是平面
                if (node != null) {
                    // Only the anchor's collision box counts as ground, so hits on earlier patch
                    // nodes or any other node are ignored.
                    if (node.equals(anchorNode)) {
                        //得到交点
                        Vector3 hitPoint = result.getPoint();
                        float[] worldPoint = new float[]{hitPoint.x, hitPoint.y, hitPoint.z};
                        //以平面为基准的局部坐标系下的坐标点
                        float[] lxyz = anchorPose.inverse().transformPoint(worldPoint);
                        //y方向抬高0.001
                        boundingPoints.add(new Vector3(lxyz[0], lxyz[1] + 0.001f, lxyz[2]));

                        //求水平投影点
                        hitCoordinates.add(lxyz[0]);
                        hitCoordinates.add(lxyz[2]);
                    }
                }
            }

        }
        //四个角的坐标都存在
        if (hitCoordinates.size() >= 8) {
            // The patch is built from anchor-local points and parented to anchorNode, so it stays
            // attached to the anchor that hasPhotos holds still.
            Node centerNode = createPlaneNode(boundingPoints, anchorNode);
            if (centerNode == null) {
                // A null node means the material is not loaded or the mesh failed; in that case no
                // image is saved, which keeps models and photoPaths in step.
                return;
            }
            models.add(centerNode);
            KLog.d("ARCameraActivity", "msg", "");
        } else {
            // Fewer than eight values means at least one corner ray missed the anchor. The user
            // sees one hint before the first photo and a different one after it.
            if (photoPaths.size() < 1) {
                showToast(getString(R.string.ar_plane_check_success));
            } else {
                showToast(getString(R.string.ar_take_angle));
            }
            return;
        }

        //从Frame中获取最新的图片数据
        Image cameraImage;
        try {
            // If no camera image is ready yet, the patch added above is removed again, so models
            // still holds one node per saved photo.
            cameraImage = frame.acquireCameraImage();
        } catch (NotYetAvailableException e) {
            e.printStackTrace();
            Toast.makeText(ARCameraActivity.this, R.string.ar_takephoto_error, Toast.LENGTH_SHORT).show();
            models.remove(models.size() - 1).setParent(null);
            return;
        }
        int imageWidth = cameraImage.getWidth();
        int imageHeight = cameraImage.getHeight();

        //虚拟拍照区域的坐标点
        Rect rect;
        int top;
        int bottom;
        // The crop keeps the whole image width and a centred band of rows sized by the container's
        // width-to-height ratio. For a 1080x1920 container and a 1440x1080 image, captureHeight =
        // 1080/1920*1440 = 810, top = 135 and bottom = 945.
        int captureHeight = (int) ((float) frameWidth / frameHeight * imageWidth);
        top = (imageHeight - captureHeight) / 2;
        bottom = (imageHeight + captureHeight) / 2;
        rect = new Rect(0, top, imageWidth, bottom);
        // The metadata carries three 4x4 matrices, 48 floats in all: the projection with near 0.1
        // and far 20, then the view, then the anchor pose, each in the order the ARCore getters
        // fill them.
        List<Float> exifInfo = new ArrayList<>();
        float[] projectionMatrix = new float[16];
        frame.getCamera().getProjectionMatrix(projectionMatrix, 0, 0.1f, 20.0f);
        for (int i = 0; i < projectionMatrix.length; i++) {
            exifInfo.add(projectionMatrix[i]);
        }
        float[] viewMatrix = new float[16];
        frame.getCamera().getViewMatrix(viewMatrix, 0);
        for (int i = 0; i < viewMatrix.length; i++) {
            exifInfo.add(viewMatrix[i]);
        }
        float[] tMatrix = new float[16];
        anchorPose.toMatrix(tMatrix, 0);
        for (int i = 0; i < tMatrix.length; i++) {
            exifInfo.add(tMatrix[i]);
        }
        // The final string is the eight corner values followed by the 48 matrix values, 56
        // comma-separated numbers for a normal shot.
        String exif = join(hitCoordinates, ',') + "," + join(exifInfo, ',');
        //拼接图片路径
        String folder = file.getAbsolutePath();
        String picPath = ImageUtil.saveImageToDisk(cameraImage, rect, exif, folder, pictureMode, groupIndex);
        File realPath = new File(picPath);
        String path = "file://" + realPath;
        RxBus.getInstance().post(new TakePictureResult(path, true));
        // Keyed by the last corner value, which is the fourth corner's local z.
        pathsByKey.put(hitCoordinates.get(hitCoordinates.size()-1),picPath);
        // Closing returns the Image to ARCore; it has to stay open until saveImageToDisk has used
        // it.
        cameraImage.close();
        KLog.d("ARCameraActivity", "图片路径：" + picPath);
        KLog.d("ARCameraActivity", "exif信息：" + exif);
    }


    /**
     * 监听拍摄结果
     */
    private void subscribeToPictureResults() {
        // The subscription ends on the DESTROY event and runs on the schedulers chosen by
        // RxUtil.rxSchedulerHelper. Every TakePictureResult posted on the shared bus reaches
        // onTakePictureResult, including the delete events from onDeleteConfirm.
        RxBus.getInstance()
                .toFlowable(TakePictureResult.class)
                .compose(bindEvent(ActivityEvent.DESTROY))
                .compose(RxUtil.rxSchedulerHelper())
                .subscribe(this::onTakePictureResult);
    }

    /**
     * Applies an add or remove event to photoPaths and, in group mode, to the current group. It
     * then informs the CameraSnap callback when one is set and refreshes the counter, thumbnail,
     * buttons and hasPhotos.
     */
    private void onTakePictureResult(TakePictureResult result) throws Exception {
        List<String> groupList = null;
        if (enableGroup) {
            groupList = groupPaths.get(groupIndex);
        }
        if (result.isAdd) {
            photoPaths.add(result.mPath);
            //回调照片路径
            if (CameraSnap.getInstance().getLocalPathCall() != null) {
                CameraSnap.getInstance().getLocalPathCall().takePhoto(result.mPath.replace("file://", ""), true);
            }
            if (enableGroup) {
                groupList.add(result.mPath);
                groupPaths.put(groupIndex, groupList);
            }
        } else {
            // Removal drops the newest entry. In group mode, the group's last path and the last
            // path in photoPaths are the same string, since both were appended by the same event.
            // The callback receives the path before photoPaths loses it.
            if (enableGroup) {
                BitmapUtils.deleteImageWithPath(this, groupList.get(groupList.size() - 1));
                groupList.remove(groupList.size() - 1);
                groupPaths.put(groupIndex, groupList);
            } else {
                BitmapUtils.deleteImageWithPath(this, photoPaths.get(photoPaths.size() - 1));
            }
            if (CameraSnap.getInstance().getLocalPathCall() != null) {
                CameraSnap.getInstance().getLocalPathCall().takePhoto(photoPaths.get(photoPaths.size() - 1).replace("file://", ""), false);
            }
            photoPaths.remove(photoPaths.size() - 1);
        }
        if (enableGroup) {

            // In group mode the counter and buttons reflect only the current group, while
            // photoPaths still counts every group for the limit of 40.
            int groupPathsSize = groupPaths.get(groupIndex).size();
            if (groupPathsSize > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureView.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(this, thumbnailView, groupPaths.get(groupIndex).get(groupPaths.get(groupIndex).size() - 1),
                        324, 576);
                deleteView.setVisibility(View.VISIBLE);
            } else {
                deleteView.setVisibility(View.INVISIBLE);
                thumbnailView.setVisibility(View.INVISIBLE);
                sureView.setVisibility(View.INVISIBLE);
            }
            countText.setText(getString(R.string.lm_group_count,groupIndex + 1, groupPathsSize));
            hasPhotos = groupPathsSize > 0;
        } else {
            // The singular or plural string is chosen by count, with 0 and 1 both using the
            // singular one.
            if (photoPaths.size() > 1) {
                countText.setText(getString(R.string.lm_photos, photoPaths.size()));
            } else {
                countText.setText(getString(R.string.lm_photo, photoPaths.size()));
            }
            if (photoPaths.size() > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureView.setVisibility(View.VISIBLE);
                deleteView.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(this, thumbnailView, photoPaths.get(photoPaths.size() - 1),
                        324, 576);
            } else {
                thumbnailView.setVisibility(View.INVISIBLE);
                sureView.setVisibility(View.INVISIBLE);
                deleteView.setVisibility(View.INVISIBLE);
            }
            // When the last photo is deleted, hasPhotos turns false and updatePlaneAnchor starts
            // moving the anchor and drawing its cube again.
            hasPhotos = photoPaths.size() > 0;
        }

        // Once any photo exists, the switch to plain mode is hidden; nothing in this class shows
        // it again.
        if (photoPaths.size()>0){
            //隐藏扫描的切换
            switchModeText.setVisibility(View.INVISIBLE);
        }

        // At 40 photos the limit dialog appears and the next-group button is hidden. Below 40,
        // group mode shows the button again, which undoes the hiding after a deletion.
        if (photoPaths.size() >= 40) {
            DialogHelper.showPhotosLimitDialog(this);
            if (enableGroup) {
                groupLayout.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (enableGroup) {
            groupLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 点击完成，返回拍摄结果
     */
    private void submitPhotos() {
        TaskImageBean taskImageBean = new TaskImageBean();
        taskImageBean.setUpdateCount(0);
        taskImageBean.setTotalCount(photoPaths.size());
        taskImageBean.setSceneType(pictureMode);

        List<TaskImageBean.Image> imageList = new ArrayList<>();
        List<String> path = new ArrayList<>();
        for (int i = 0; i < photoPaths.size(); i++) {
            // Image is an inner class, so each instance needs an enclosing TaskImageBean.
            TaskImageBean.Image image = new TaskImageBean().new Image();
            image.setLocalPath(photoPaths.get(i));
            path.add(photoPaths.get(i).replace("file://", ""));
            imageList.add(image);
        }
        taskImageBean.setImages(imageList);
        Intent intent = new Intent();
        extras.putSerializable("taskbean", taskImageBean);
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        if (CameraSnap.getInstance().getLocalPathCall() != null) {
            ImagePathCallback snap = CameraSnap.getInstance().getLocalPathCall();
            snap.setImagepath(path, true);
        }
        closeActivity();

    }

    /**
     * Returns null, adding nothing to the scene, when patchMaterial is not loaded or the
     * renderable cannot be built; the parent is set only after both checks pass.
     */
    private Node createPlaneNode(List<Vector3> originPos, NodeParent parent) {
        Node node = new Node();
        if (patchMaterial == null){
            return null;
        }
        ModelRenderable modelRenderable = buildModelRenderable(originPos, patchMaterial);
        if (modelRenderable == null) {
            Toast.makeText(this, R.string.ar_create_model_faild, Toast.LENGTH_LONG).show();
            return null;
        }
        node.setParent(parent);
        modelRenderable.setShadowCaster(false);
        modelRenderable.setShadowReceiver(false);
        node.setRenderable(modelRenderable);

        return node;
    }

    /**
     * Builds a flat mesh from the given points, each with an upward normal in the parent's local
     * frame. The triangle fan pairs vertex 0 with each neighbouring pair, so four points give
     * indices 0,1,2,0,2,3: two triangles covering the quad. For that reason the points must follow
     * the outline in order. Fewer than three points give no triangles.
     */
    private ModelRenderable buildModelRenderable(List<Vector3> originPos, Material material) {

        Vector3 normal = Vector3.up();
        // Next, create the vertices.
        ArrayList<Vertex> vertices = new ArrayList<>(originPos.size());

        for (int i = 0; i < originPos.size(); i++) {
            Vector3 originVertex = originPos.get(i);
            vertices.add(Vertex.builder().setPosition(originVertex).setNormal(normal).build());
        }
        //  One submesh
        ArrayList<Integer> triangleIndices = new ArrayList<>(6);

        for (int i = 1; i < vertices.size() - 1; i++) {
            triangleIndices.add(0);
            triangleIndices.add(i);
            triangleIndices.add(i + 1);
        }

        KLog.d("ARCameraActivity", join(triangleIndices, ','));

        RenderableDefinition.Submesh submesh = RenderableDefinition.Submesh.builder()
                .setTriangleIndices(triangleIndices)
                .setMaterial(material)
                .build();
        // Finally, the renderable definition
        RenderableDefinition renderableDefinition =
                RenderableDefinition.builder()
                        .setVertices(vertices)
                        .setSubmeshes(Arrays.asList(submesh))
                        .build();
        // Build the renderable.

        ModelRenderable modelRenderable = null;
        // get() blocks the calling thread until the build completes, and takePhoto calls this from
        // the click handler; a failed or interrupted build leaves the result null.
        CompletableFuture<ModelRenderable> future =  ModelRenderable.builder()
                .setSource(renderableDefinition)
                .build();
        try {
            modelRenderable = future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return modelRenderable;
    }

    /**
     * Appends each item's toString plus the separator, then drops the trailing separator. For
     * example, [1.0, 2.5] with ',' gives "1.0,2.5", and an empty list gives an empty string.
     */
    public String join(List list, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i)).append(separator);
        }
        KLog.d("ARCameraActivity", "坐标点：" + sb.toString());
        if (TextUtils.isEmpty(sb.toString())) {
            return "";
        } else {
            return sb.toString().substring(0, sb.toString().length() - 1);
        }
    }

    /******************************平面检测*************************************/

    private Plane findLargestPlane() {
        // Area is extentX times extentZ. The strict comparison keeps the first of equally sized
        // planes and never picks one of zero area, so null means no tracked plane with area.
        Plane maxPlane = null;
        float maxPlaneSize = 0;
        for (Plane plane : getTrackingPlanes()) {
            float planeSize = plane.getExtentX() * plane.getExtentZ();
            if (planeSize > maxPlaneSize) {
                maxPlaneSize = planeSize;
                maxPlane = plane;
            }
        }
        return maxPlane;
    }

    /**
     * Follows the getSubsumedBy chain to the plane that has absorbed this one, so merged planes
     * are treated as a single plane.
     */
    private Plane resolveRootPlane(Plane plane) {
        Plane current = plane;
        while (current.getSubsumedBy() != null) {
            current = current.getSubsumedBy();
        }
        return current;
    }

    /**
     * Lists each tracked plane by its root, adding each root once; contains() removes duplicates
     * when several tracked planes share a root. It reads arSession, which onSessionInitialization
     * sets.
     */
    private List<Plane> getTrackingPlanes() {
        List<Plane> wrappedPlanes = new ArrayList<>();

        Collection<Plane> planes = arSession.getAllTrackables(Plane.class);
        for (Plane plane : planes) {
            if (plane.getTrackingState() == TrackingState.TRACKING) {
                Plane rootPlane = resolveRootPlane(plane);
                if (!wrappedPlanes.contains(rootPlane)) {
                    wrappedPlanes.add(rootPlane);
                }
            }
        }
        return wrappedPlanes;
    }

    /**
     * While photos exist, the anchor stays where it is and only its cube is cleared. Otherwise a
     * new anchor is made at the plane centre, rotated about the plane normal so its local X axis
     * is level in world space. The cube is then resized to the plane outline measured in that
     * rotated frame.
     */
    private void updatePlaneAnchor(Plane plane) {
        if (hasPhotos) {
            anchorNode.setRenderable(null);
            return;
        }
        Frame frame = arFragment.getArSceneView().getArFrame();
        if (frame == null) {
            return;
        }

        float[] cameraXAxis = frame.getCamera().getDisplayOrientedPose().getXAxis();

        Pose planeCenterPose = plane.getCenterPose();
        float[] modelMatrix = new float[16];
        planeCenterPose.toMatrix(modelMatrix, 0);
        // Pose.toMatrix fills a column-major matrix, so indices 1 and 9 are the world-y components
        // of the plane's local X and Z axes.
        float z0 = modelMatrix[1];
        float z1 = modelMatrix[9];
        float[] centerXAxis = planeCenterPose.getXAxis();
        // x is +1 when the plane's X axis and the camera's display-oriented X axis have world-x
        // components of the same sign, otherwise -1; it chooses which way along the level line the
        // anchor's X axis points.
        float x = centerXAxis[0] * cameraXAxis[0] > 0 ? 1f : -1f;

        Quaternion rotation;
        // The target direction (x, 0, -x*z0/z1) has world-y component x*z0 - x*z0/z1*z1 = 0, so
        // rotating local X onto it makes the anchor's X axis horizontal. When z1 is 0, the plane's
        // Z axis is already level, so ±Z is used instead, with the sign taken from the world-y of
        // the plane's X axis.
        if (z1 != 0) {
            rotation = Quaternion.rotationBetweenVectors(new Vector3(1.0f, 0f, 0), new Vector3(x, 0, (z0 / z1) * -(x)));
        } else {
            float z3 = centerXAxis[1] > 0 ? 1f : -1f;
            rotation = Quaternion.rotationBetweenVectors(new Vector3(1.0f, 0f, 0), new Vector3(0f, 0, z3));
        }
        Pose pose = Pose.makeRotation(rotation.x, rotation.y, rotation.z, rotation.w);

        Anchor anchor = plane.createAnchor(planeCenterPose.compose(pose));

        if (anchorNode == null) {
            //初始化anchorNode
            anchorNode = new AnchorNode(anchor);
            anchorNode.setParent(arFragment.getArSceneView().getScene());
            // The collision box reaches 50 m each side of the anchor. Screen-corner and centre
            // rays can then hit anchorNode far beyond the visible cube, which takePhoto and
            // updateAngleHint rely on.
            anchorNode.setCollisionShape(new Box(new Vector3(100.0f, 0.001f, 100.0f)));
        } else {
            //更新锚点信息
            anchorNode.getAnchor().detach();
            // The previous anchor is detached before the swap, so creating a new anchor on every
            // frame does not leave old ones tracked by the session.
            anchorNode.setAnchor(anchor);
        }
        // The inverse rotation expresses the plane polygon in the rotated anchor frame, so the
        // cube's X and Z sizes follow the anchor's axes.
        Pose localPose = pose.inverse();
        float[] floats = computePlaneExtent(plane, localPose);
        // A new cube, 1 mm thick and centred on the anchor, is built on every frame with the
        // background material.
        Renderable planeRenderable = ShapeFactory.makeCube(new Vector3(floats[0], 0.001f, floats[1]), new Vector3(0, 0, 0), backgroundMaterial);
        planeRenderable.setShadowCaster(false);
        planeRenderable.setShadowReceiver(false);
        anchorNode.setRenderable(planeRenderable);

    }

    /**
     * Reads the polygon as x,z pairs with capacity/2 vertices; indexed get leaves the buffer
     * position untouched. Each point, with y set to 0, is transformed, and the width and depth of
     * their bounding box are returned. For example, points (-0.5,-0.3), (0.5,-0.3), (0.5,0.3),
     * (-0.5,0.3) with an identity pose give [1.0, 0.6].
     */
    private float[] computePlaneExtent(Plane plane, Pose pose) {
        List<Float> allVertX = new ArrayList<>();
        List<Float> allVertZ = new ArrayList<>();
        FloatBuffer floatBuffer = plane.getPolygon();
        for (int i = 0; i < floatBuffer.capacity() / 2; i++) {
            float[] modelXZ = new float[3];
            modelXZ[0] = floatBuffer.get(i * 2);
            modelXZ[1] = 0;
            modelXZ[2] = floatBuffer.get(i * 2 + 1);

            //根据锚点的旋转，转换模型的坐标
            float[] worldXZ = pose.transformPoint(modelXZ);
            float x = worldXZ[0];
            float z = worldXZ[2];
            allVertX.add(x);
            allVertZ.add(z);
        }
        float maxVertX = Collections.max(allVertX);
        float maxVertZ = Collections.max(allVertZ);
        float minVertX = Collections.min(allVertX);
        float minVertZ = Collections.min(allVertZ);
        return new float[]{maxVertX - minVertX, maxVertZ - minVertZ};
    }

    /**
     * 更新拍摄角度提示
     */
    private void updateAngleHint(Plane plane) {
        // centerVector starts at zero and serves as the no-hit marker; a real hit exactly at the
        // world origin is therefore skipped as well.
        Vector3 centerVector = new Vector3();
        float hitX;
        float hitY;
        Pose centerPose;
        ArSceneView arSceneView = arFragment.getArSceneView();
        Frame frame = arSceneView.getArFrame();
        if (frame == null) {
            return;
        }
        int frameWidth = container.getWidth();
        int frameHeight = container.getHeight();

        //屏幕中心点坐标
        hitX = frameWidth / 2f;
        hitY = frameHeight / 2f;
        // Before an anchor exists, ARCore's own hit test against the given plane is used, with the
        // plane centre as reference; afterwards, a Sceneform ray against anchorNode's collision
        // box is used, with the anchor pose as reference.
        if (anchorNode == null) {
            List<HitResult> frameHits = frame.hitTest(hitX, hitY);
            for (HitResult hit : frameHits) {
                Trackable trackable = hit.getTrackable();
                if (trackable instanceof Plane && trackable.equals(plane)) {
                    //命中平面的位置
                    float[] t = hit.getHitPose().getTranslation();
                    centerVector = new Vector3(t[0], t[1], t[2]);
                }
            }
            centerPose = plane.getCenterPose();
        } else {
            Ray centerRay = arSceneView.getScene().getCamera().screenPointToRay(hitX, hitY);
            //求射线与场景中模型（平面）的相交点
            ArrayList<HitTestResult> centerHits = arSceneView.getScene().hitTestAll(centerRay);
            for (int i = 0; i < centerHits.size(); i++) {
                HitTestResult result = centerHits.get(i);
                Node node = result.getNode();
                //如果node不为空，判断是否是平面
                if (node != null) {
                    if (node.equals(anchorNode)) {
                        //得到交点
                        centerVector = result.getPoint();
                    }
                }
            }
            centerPose = anchorNode.getAnchor().getPose();
        }
        //未命中平面时不更新
        if (centerVector.x == 0.0f && centerVector.y == 0.0f && centerVector.z == 0.0f) {
            return;
        }

        //求拍摄位置的俯仰角
        float[] cameraPosition = frame.getCamera().getPose().getTranslation();
        // Zeroing the camera's local y drops it onto the plane, so d1 runs from the hit point to
        // the camera and d2 to the point beneath it; their angle is the camera's elevation as seen
        // from the hit point. A camera 0.5 m up and 1 m away gives about 26.6 degrees, so the hint
        // shows; at 1 m up and 1 m away the angle is 45, so the hint hides.
        float[] lxyz = centerPose.inverse().transformPoint(cameraPosition);
        lxyz[1] = 0;
        float[] wxyz = centerPose.transformPoint(lxyz);
        Vector3 d1 = Vector3.subtract(new Vector3(cameraPosition[0], cameraPosition[1], cameraPosition[2]), centerVector);
        Vector3 d2 = Vector3.subtract(new Vector3(wxyz[0], wxyz[1], wxyz[2]), centerVector);

        float angle = Vector3.angleBetweenVectors(d1, d2);
        if (angle < 45f || angle > 135f) {
            angleText.setVisibility(View.VISIBLE);
        } else {
            angleText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reuses one Toast and replaces its text, so quick repeated messages update the toast on
     * screen instead of queueing new ones.
     */
    public void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * With no photos, the screen closes at once through returnPhotoPaths. Otherwise a dialog,
     * built once, asks first, and only its positive button leaves.
     */
    private void confirmExit() {
        if (photoPaths.size() == 0) {
            returnPhotoPaths();
            return;
        }
        if (exitDialog == null) {
            exitDialog = new MaterialDialog(this).setCanceledOnTouchOutside(true);
            exitDialog.setMessage(R.string.dialog_back);
            exitDialog.setPositiveButton(R.string.lm_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    returnPhotoPaths();
                }
            }).setNegativeButton(R.string.lm_cancle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });
        }
        exitDialog.show();
    }

    /**
     * Cancels any showing toast and closes the ARCore session received in onSessionInitialization.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (toast != null) {
            toast.cancel();
        }
        if (arSession != null) {
            arSession.close();
        }
    }
}
