/*
 * A portrait AR screen for measuring a horizontal floor area from points the user marks. Each
 * scene frame it picks the largest tracked horizontal plane, anchors a node at that plane's centre
 * and draws the plane outline, until the first point is recorded. Each shutter press casts a ray
 * through the screen centre onto the anchor node's flat collision box and converts the hit into
 * anchor-local [x, z]. It then draws a small cylinder there and posts a TakePictureResult on
 * RxBus. The RxBus subscription is the only place the point list changes. Confirming with three or
 * more points computes the polygon area, hands it to the CameraSnap local-path callback and
 * returns RESULT_OK.
 */
package com.torlario.cameralibrary.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ar.core.Anchor;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.FatalException;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.NodeParent;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.Ray;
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
import com.torlario.cameralibrary.helper.RxBus;
import com.torlario.cameralibrary.helper.RxUtil;
import com.torlario.cameralibrary.model.TaskImageBean;
import com.torlario.cameralibrary.model.event.TakePictureResult;
import com.torlario.cameralibrary.ui.fragment.LMARFragment;
import com.tencent.bugly.crashreport.CrashReport;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import me.drakeet.materialdialog.MaterialDialog;

public class ARAreaActivity extends BaseActivity implements View.OnClickListener, Scene.OnUpdateListener,
        BaseArFragment.OnSessionInitializationListener, LMARFragment.OnSceneViewCreatedListener {

    private LMARFragment arFragment = null;
    private RelativeLayout container = null;

    private Material pointMaterial;
    private Material bgMaterial;
    private TextView pointCountText;
    private SimpleDraweeView thumbnailView;
    private TextView hintText;
    private ImageView sureView;
    private ImageView deleteView;

    /**
     * Recorded points as two-element [x, z] lists in the anchor's frame, in tap order; changed
     * only by onPictureResult, so it follows the RxBus events rather than the button handlers
     * directly.
     */
    private List<List<Float>> points = new ArrayList<>();
    private Map<Float, String> pointLabels = new TreeMap<>();

    private int pictureMode;
    private Toast toast;

    private Bundle inputExtras;
    private MaterialDialog dialog;

    /**
     * One cylinder node per recorded point, appended and removed in step with points so that
     * deleting the last entry of each removes the same point.
     */
    List<Node> nodes = new ArrayList<>();
    /**
     * Single node reused for the plane-outline mesh; it is re-parented on every outline update and
     * detached once the first point exists.
     */
    private Node modelNode = null;
    /**
     * Null until the first plane is anchored, which makes takePhoto refuse to record; afterwards
     * only its anchor is swapped, never the node.
     */
    private AnchorNode anchorNode;

    /**
     * Set by onSessionInitialization; getTrackedPlanes reads it on every frame, so frames must not
     * be processed before the session is initialised.
     */
    private Session session;

    /**
     * Request code 200; the result for it is set only in submitArea.
     */
    public static void start(Activity activity, Bundle extras) {
        Intent it = new Intent(activity, ARAreaActivity.class).putExtras(extras);
        activity.startActivityForResult(it, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_ararea);

        container = findViewById(R.id.container);
        setupFragment();

        thumbnailView = findViewById(R.id.imgThumbnail);
        pointCountText = findViewById(R.id.tvCloumn);
        hintText = findViewById(R.id.tvHint);
        sureView = findViewById(R.id.imgSureCamera);
        deleteView = findViewById(R.id.imgDelete);

        // Defaults to 2 when absent; it ends up as the scene type of the returned task bean.
        pictureMode = getIntent().getIntExtra("picture_mode", 2);
        // The same Bundle is later extended with "taskbean" and sent back as the result extras.
        inputExtras = getIntent().getExtras();

        findViewById(R.id.btnTakePhoto).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
        sureView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        subscribeResults();

        setupMaterials();
    }

    private void setupFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        arFragment = new LMARFragment();
        arFragment.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL;
        transaction.replace(R.id.rlContainer, arFragment).commit();

        arFragment.setOnSessionInitializationListener(this);
        arFragment.setOnSceneViewCreatedListener(this);
    }

    @Override
    public void onSessionInitialization(Session session) {
        this.session = session;
        CameraConfigFilter filter = new CameraConfigFilter(session);
        List<CameraConfig> cameraConfigList = session.getSupportedCameraConfigs(filter);
        for (int i = 0; i < cameraConfigList.size(); i++) {
            if (cameraConfigList.get(i).getImageSize().getHeight() >= 1080 && cameraConfigList.get(i).getImageSize().getWidth() >= 1080) {
                session.setCameraConfig(cameraConfigList.get(i));
                break;
            }
        }
    }

    @Override
    public void onSceneViewCreated(ArSceneView arSceneView) {
        arSceneView.getScene().addOnUpdateListener(this);
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        if (arFragment.getArSceneView().getArFrame() == null) {
            return;
        }

        Plane plane = findLargestPlane();
        if (plane != null) {
            hintText.setText(getString(R.string.hint_ar_area2));
            placeAnchor(plane);
        }
    }

    private void setupMaterials() {
        // build point material
        MaterialFactory.makeTransparentWithColor(this, new Color(getColor(R.color.color_point)))
                .thenAccept(this::setPointMaterial);
        // build background material
        MaterialFactory.makeTransparentWithColor(this, new Color(getColor(R.color.color_ararea_bg)))
                .thenAccept(this::setBackgroundMaterial);
    }

    private void setPointMaterial(Material material) {
        this.pointMaterial = material.makeCopy();
    }

    private void setBackgroundMaterial(Material material) {
        this.bgMaterial = material.makeCopy();
    }

    @Override
    public void onBackPressed() {
        close();
        CameraSnap.getInstance().setCallback(null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnClose) {
            close();
        } else if (id == R.id.btnTakePhoto) {
            takePhoto();
        } else if (id == R.id.imgSureCamera) {
            sureView.setVisibility(View.GONE);
            submitArea();
        } else if (id != R.id.imgThumbnail && id == R.id.imgDelete && points.size() >= 1) {
            showDeleteDialog();
        }
    }

    private void showDeleteDialog() {
        // The dialog is built once and reused; its button handlers are rebound on every show.
        if (dialog == null) {
            dialog = new MaterialDialog(this);
            dialog.setMessage(R.string.delete_last_point);
        }
        dialog.setNegativeButton(R.string.lm_cancle, this::onDeleteCancel);
        dialog.setPositiveButton(R.string.lm_ok, this::onDeleteConfirm);

        dialog.show();
    }

    private void onDeleteCancel(View v) {
        dialog.dismiss();
    }

    private void onDeleteConfirm(View v) {
        // Removes the last cylinder from the scene at once, then posts a remove event so the
        // subscription drops the matching last entry of points.
        dialog.dismiss();
        nodes.get(nodes.size() - 1).setParent(null);
        nodes.remove(nodes.size() - 1);
        RxBus.getInstance().post(new TakePictureResult(null, null, false));
    }

    public void close() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    private void takePhoto() {
        getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        ArSceneView view = arFragment.getArSceneView();

        if (view.getArFrame() == null) {
            return;
        }

        // The container size locates the screen centre, which serves as the aiming point.
        int width = container.getWidth();
        int height = container.getHeight();

        if (anchorNode == null) {
            showToast("\u5728\u68c0\u6d4b\u5230\u5e73\u9762\u540e\u518d\u5f00\u59cb\u62cd\u6444");
            return;
        }
        // Captured before the hit test so the hit is expressed relative to the anchor that every
        // point shares.
        Pose anchorPose = anchorNode.getAnchor().getPose();
        List<Float> point = new ArrayList<>();
        float tx = 0.f, ty = 0.f, tz = 0.f;
        // 当前点与anchor的偏移 在映射到 anchor坐标系中
            Ray raycast = view.getScene().getCamera().
                    screenPointToRay(width / 2f, height / 2f);
            // Returns every node the ray hits; only a hit on the anchor node's wide, flat box
            // counts, and the first such hit ends the search.
            ArrayList<HitTestResult> hitTest = view.getScene().hitTestAll(raycast);
            for (int i = 0; i < hitTest.size(); i++){
                HitTestResult hitResult = hitTest.get(i);
                Node hitNode = hitResult.getNode();
                if (hitNode == null) {
                    continue;
                }
                if (hitNode.equals(anchorNode)) {
                    Vector3 vec = hitResult.getPoint();
                    float[] worldPoint = {vec.x, vec.y, vec.z};
                    // Inverse of the anchor pose maps the world hit into anchor space. For
                    // example, with an unrotated anchor at world (1, 0, 2), a hit at (1.5, 0, 2.3)
                    // becomes (0.5, 0, 0.3) and is stored as [0.5, 0.3]; y is dropped because the
                    // box is flat.
                    float[] localPoint = anchorPose.inverse().transformPoint(worldPoint);
                    tx = localPoint[0]; ty = localPoint[1]; tz = localPoint[2];
                    point.add(tx);
                    point.add(tz);
                    break;
                }
            }
        // No anchor-box hit means no point; the message differs depending on whether any point has
        // been recorded yet.
        if (point.size() < 2) {
            if (points.size() < 1) {
                showToast("\u8bf7\u4fdd\u8bc1\u5e73\u9762\u68c0\u6d4b\u6210\u529f\u5728\u8fdb\u884c\u62cd\u6444");
            } else {
                showToast("\u8bf7\u4fdd\u8bc1\u62cd\u6444\u89d2\u5ea6\u4e0d\u8981\u4e0e\u7b2c\u4e00\u5f20\u56fe\u7247\u504f\u5dee\u592a\u5927");
            }

            return;
        }
        // 从点中取出点 在模型中应当为偏移值
        Vector3 v = new Vector3(tx, ty, tz);
        // Because the node is parented to the anchor node, the anchor-local offset serves directly
        // as the cylinder centre.
        Node n = createPointNode(v,anchorNode);
        // A null node means the point material has not loaded; then no event is posted, so nothing
        // is recorded.
        if (n == null) {
            return;
        }
        nodes.add(n);
        RxBus.getInstance().post(new TakePictureResult(null, point, true));
    }

    private void subscribeResults() {
        RxBus.getInstance().toFlowable(TakePictureResult.class)
                .compose(bindEvent(ActivityEvent.DESTROY))
                .compose(RxUtil.rxSchedulerHelper())
                .subscribe(this::onPictureResult);
    }

    /**
     * An add event appends its [x, z]; a remove event drops the last entry and assumes the list is
     * non-empty.
     */
    private void onPictureResult(TakePictureResult result) throws Exception {

        if (result.isAdd) {
            points.add(result.mPoint);
        } else {
            points.remove(points.size() - 1);
        }
        pointCountText.setText(points.size() + " \u4e2a\u70b9");

        // Confirm and delete controls are visible only while at least one point exists.
        if (points.size() > 0) {
            sureView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.VISIBLE);
        } else {
            sureView.setVisibility(View.INVISIBLE);
            deleteView.setVisibility(View.INVISIBLE);
        }
    }

    private void submitArea() {
        // With fewer than three points it only warns. The confirm button, already hidden by
        // onClick, stays hidden until the next point event shows it again.
        if (points.size() < 3) {
            showToast("\u9762\u79ef\u8ba1\u7b97\u81f3\u5c11\u9700\u89813\u4e2a\u70b9");
            return;
        }

        TaskImageBean taskBean = new TaskImageBean();
        taskBean.setUpdateCount(0);
        // totalCount is the number of measured points and updateCount starts at 0.
        taskBean.setTotalCount(points.size());
        taskBean.setSceneType(pictureMode);

        float area = computePolygonArea(points);

        Intent data = new Intent();
        // putSerializable requires TaskImageBean to be Serializable; the bean travels inside the
        // returned extras.
        inputExtras.putSerializable("taskbean", taskBean);
        data.putExtras(inputExtras);
        setResult(Activity.RESULT_OK, data);
        // The area reaches the caller only through this callback; the result intent is set whether
        // or not a callback exists.
        if (CameraSnap.getInstance().getLocalPathCall() != null) {
            CameraSnap.getInstance().getLocalPathCall().setArea(area);
        }

        finishActivity();
    }

    /**
     * Shoelace sum over consecutive [x, z] pairs, with j trailing i and starting at the last point
     * so the polygon closes. For the square (0,0), (1,0), (1,1), (0,1) the terms are 0, 0, -2, 0,
     * and |-2/2| = 1. ARCore distances are in metres, so the area is in square metres.
     */
    private float computePolygonArea(List<List<Float>> points) {
        float result = 0;

        int j = points.size() - 1;
        for (int i = 0; i< points.size(); i++) {
            result += ((points.get(j).get(0) + points.get(i).get(0)) * (points.get(j).get(1) - points.get(i).get(1)));
            j = i;
        }
        return Math.abs(result/2);
    }

    private Node createPointNode(Vector3 position,NodeParent parent) {
        // The node is created before the material check, but it is attached to the parent only
        // when a material exists.
        Node point = new Node();
        if (pointMaterial == null)
            return null;
        // Radius 0.02 and height 0.01, centred at the given local position.
        ModelRenderable model = ShapeFactory.makeCylinder(0.02f, 0.01f, position, pointMaterial);
        point.setParent(parent);
        model.setShadowCaster(false);
        model.setShadowReceiver(false);
        point.setRenderable(model);
        return point;
    }

    /**
     *  多点模型
     * @param localPoint 点集合
     * @param parent 父节点
     */
    private void updateAreaModel(List<Vector3> localPoint, NodeParent parent) {
        if (bgMaterial == null) {
            return;
        }
        ModelRenderable model = buildAreaRenderable(localPoint, bgMaterial);
        if (model == null) {
            Toast.makeText(this, "\u521b\u5efamodel\u5931\u8d25", Toast.LENGTH_LONG).show();
            return;
        }
        model.setShadowCaster(false);
        model.setShadowReceiver(false);
        if (modelNode == null) {
            modelNode = new Node();
        }
        modelNode.setParent(parent);
        modelNode.setRenderable(model);
    }

    private ModelRenderable buildAreaRenderable(List<Vector3> pointsInPlaneSpace, Material material) {
        // Every vertex shares an upward normal, matching a horizontal plane.
        Vector3 normal = Vector3.up();
        List<Vertex> vertices = new ArrayList<>(pointsInPlaneSpace.size());
        for (int i = 0; i < pointsInPlaneSpace.size(); i++) {
            Vector3 p = pointsInPlaneSpace.get(i);
            vertices.add(
                    Vertex.builder().setPosition(p).setNormal(normal).build());
        }
        List<Integer> indices = new ArrayList<>(6);
        // Triangle fan from vertex 0: n vertices give n-2 triangles. For example, 5 vertices give
        // (0,1,2), (0,2,3) and (0,3,4); the fan covers the outline exactly when it is convex.
        for (int i = 1; i < vertices.size() - 1; ++i) {
            indices.add(0);
            indices.add(i);
            indices.add(i + 1);
        }
        RenderableDefinition.Submesh submesh = RenderableDefinition.Submesh.builder()
                .setTriangleIndices(indices)
                .setMaterial(material)
                .build();
        RenderableDefinition renderableDefinition = RenderableDefinition.builder()
                .setVertices(vertices)
                .setSubmeshes(Arrays.asList(submesh))
                .build();
        CompletableFuture<ModelRenderable> result =
                ModelRenderable.builder().setSource(renderableDefinition).build();
        ModelRenderable model = null;
        try {
            // get() blocks until the renderable is built; on failure the model stays null and the
            // caller shows a toast.
            model = result.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Area is approximated as the product of the plane's X and Z extents. A strict comparison
     * keeps the first plane on ties and returns null when no plane has a positive extent.
     */
    private Plane findLargestPlane() {
        float maxArea = 0;
        Plane maxPlane = null;
        for (Plane plane : getTrackedPlanes()) {
            float area = plane.getExtentX() * plane.getExtentZ();
            if (area > maxArea) {
                maxPlane = plane;
                maxArea = area;
            }
        }
        return maxPlane;
    }

    private Plane getRootPlane(Plane plane) {
        // Walks the subsumedBy chain to the plane that absorbed this one, so merged planes are
        // counted once.
        while (plane.getSubsumedBy() != null) {
            plane = plane.getSubsumedBy();
        }
        return plane;
    }

    private List<Plane> getTrackedPlanes() {
        List<Plane> trackedPlanes = new ArrayList<>();
        // Only planes currently in the TRACKING state count, each reduced to its root and added
        // once.
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            if (plane.getTrackingState() == TrackingState.TRACKING) {
                Plane rootPlane = getRootPlane(plane);
                if (!trackedPlanes.contains(rootPlane)) {
                    trackedPlanes.add(rootPlane);
                }
            }
        }
        return trackedPlanes;
    }

    private void placeAnchor(Plane plane) {
        Anchor anchor = null;
        // Once a point is recorded, the outline is hidden and the anchor is no longer moved, so
        // every point stays in one coordinate frame.
        if (points.size() > 0) {
            if (modelNode != null) {
                modelNode.setParent(null);
            }
            return;
        }
        // Create the Anchor.
        Pose planePose = plane.getCenterPose();
        try {
            anchor = plane.createAnchor(planePose);
        } catch (FatalException e) {
            e.printStackTrace();
            // An anchor-creation failure is logged and reported to the crash reporter, and that
            // frame is skipped.
            CrashReport.postCatchedException(e);
        }
        if (anchor == null) {
            return;
        }
        if (anchorNode == null) {
            // The first anchor creates the node; later frames detach the previous anchor and swap
            // in the new one.
            anchorNode = new AnchorNode(anchor);
            anchorNode.setParent(arFragment.getArSceneView().getScene());
            // The box is 100 m by 1 mm by 100 m, so centre-screen rays strike it anywhere on the
            // plane and hits lie at local y near 0.
            anchorNode.setCollisionShape(new Box(new Vector3(100, 0.001f, 100)));
        } else {
            anchorNode.getAnchor().detach();
            anchorNode.setAnchor(anchor);
        }

        updatePolygon(plane);
    }

    private void updatePolygon(Plane plane) {
        List<Vector3> points = new ArrayList<>();

        FloatBuffer polygons = plane.getPolygon();
        // The polygon buffer holds plane-local (x, z) pairs, so capacity/2 is the vertex count.
        // Each vertex gets y = 0 and is moved into world space by the plane's centre pose.
        for (int i = 0; i < polygons.capacity() / 2; i++) {
            float[] localPosition = { polygons.get(2 * i), 0, polygons.get(2 * i + 1) };
            float[] worldPosition = plane.getCenterPose().transformPoint(localPosition);
            points.add(new Vector3(worldPosition[0], worldPosition[1], worldPosition[2]));
        }
        // The outline is parented to the scene because its vertices are already in world
        // coordinates.
        updateAreaModel(points, arFragment.getArSceneView().getScene());
    }


    /**
     * A single Toast is reused so that a new message replaces the visible one instead of queueing
     * behind it.
     */
    public void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (toast != null) {
            toast.cancel();
        }
        // The session stored at initialisation is closed when the activity is destroyed.
        if (session != null)
        session.close();
    }
}
