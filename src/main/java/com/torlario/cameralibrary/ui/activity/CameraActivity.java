/*
 * Runs a camera screen that either saves preview frames as JPEG files (picture_mode 1) or passes
 * them to the PreviewProcessor thread, which hands them to ImageStitcher to track overlap, save
 * captured frames and build a panorama. A shutter tap goes through autofocus and sets
 * captureState, so a following frame becomes a capture (1) or, for panorama deletes, a delete (2);
 * results return as uiHandler messages that update buttons and the panorama. Every added or
 * removed photo arrives as a TakePictureResult on RxBus in handlePictureResult, the only code that
 * changes photoPaths. Finishing returns the paths as a TaskImageBean result and through the
 * CameraSnap callback.
 */
package com.torlario.cameralibrary.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torlario.cameralibrary.CameraSnap;
import com.torlario.cameralibrary.R;
import com.torlario.cameralibrary.base.BaseActivity;
import com.torlario.cameralibrary.helper.BitmapUtils;
import com.torlario.cameralibrary.helper.CameraOrientationListener;
import com.torlario.cameralibrary.helper.CameraUtil;
import com.torlario.cameralibrary.helper.Constants;
import com.torlario.cameralibrary.helper.DensityUtil;
import com.torlario.cameralibrary.helper.DialogHelper;
import com.torlario.cameralibrary.helper.FileUtils;
import com.torlario.cameralibrary.helper.ImageLoader;
import com.torlario.cameralibrary.helper.ImageUtil;
import com.torlario.cameralibrary.helper.RxBus;
import com.torlario.cameralibrary.helper.RxUtil;
import com.torlario.cameralibrary.helper.SensorControler;
import com.torlario.cameralibrary.helper.SharedPreferencesHelper;
import com.torlario.cameralibrary.helper.SystemUtil;
import com.torlario.cameralibrary.helper.ToastUtil;
import com.torlario.cameralibrary.model.TaskImageBean;
import com.torlario.cameralibrary.model.event.TakePictureResult;
import com.torlario.cameralibrary.widget.CameraLine;
import com.torlario.cameralibrary.widget.RectImageView;
import com.torlario.helper.ImageStitcher;
import com.torlario.helper.ShotAngle;
import com.socks.library.KLog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.functions.Consumer;
import me.drakeet.materialdialog.MaterialDialog;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback,
        View.OnClickListener, SensorControler.CameraFocusListener {
    private String lastFilePath = "";
    //最后一张图片的路径
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // 自定义的线程池
    private List<String> photoPaths = new ArrayList<String>();
    /**
     * Paths of the watermarked copies written by drawWatermark. The originals stay in photoPaths,
     * and those originals are what the result bean and the path callbacks report.
     */
    private List<String> watermarkPaths = new ArrayList<>();
    /**
     * Per-group photo lists keyed by groupIndex, created only when grouping is enabled. photoPaths
     * still receives every photo of every group, so the counter without grouping, the result and
     * the 40-photo limit cover all groups together.
     */
    private Map<Integer, List<String>> groupPaths = null;
    private String[] errorHints = null;

    //相机操作
    private Camera camera;
    /**
     * Filled for camera id 0 in configurePreviewSize. That runs inside startPreview before the
     * camera starts delivering frames, so the processor can read its orientation for every frame
     * it handles.
     */
    private Camera.CameraInfo cameraInfo;
    /**
     * Set together with displayRotation by setCameraOrientation and read only by
     * getPictureRotation.
     */
    private int sensorOrientation;
    private int displayRotation;
    /**
     * Rotation passed to ImageStitcher.track. It is recomputed only on capture frames, so preview
     * and delete frames pass the value of the last capture, or 0 before any capture.
     */
    private int pictureRotation = 0;
    /**
     * Enabled in initCamera and onStart, disabled in onStop. Its remembered orientations feed the
     * rotation of saved photos and the orientation passed to the thumbnail preview.
     */
    private CameraOrientationListener orientationListener;
    private SurfaceHolder surfaceHolder;
    private SurfaceView previewView;

    // 整体UI
    private ImageView closeButton;
    private ImageView takePhotoButton;
    private TextView countText;
    // 照片拍摄信息
    private RectImageView guideRect;
    // 引导示意框
    private SimpleDraweeView panoramaPreview;
    // 全景图像
    private TextView tipText;
    // 全景图像生成提示信息文字
    private ImageView sureButton;
    // 全景图像确认按钮
    private ImageView deleteButton;
    // 删除上一张照片按钮
    private SimpleDraweeView thumbnailView;
    // 最后一张照片的缩略图
    private LinearLayout nextGroupLayout;
    // 下一组照片按钮布局
    private SimpleDraweeView contrastView;
    // 参照图像
    private ImageView modeButton;
    // 全景图像模式切换按钮

    private int captureState = 0;
    // 拍照状态  0 普通待拍  1 普通拍照 2 普通删除
    private int hintState = 0;
    // 重叠率偏差提示
    private int stitchState = 1;
    // 接片状态 1 等待生成 0 接片完成
    private int shutterRequest = -1;
    // 重拍指令 -1 重拍无效 0 重拍有效

    private int maxPreviewSide;
    /**
     * Shorter and longer side of the chosen preview size, set together in configurePreviewSize.
     * The processor picks the frame width and height passed to track from them according to the
     * sensor orientation.
     */
    private int minPreviewSide;
    /**
     * Toggled between 0 and 1 by the mode button, which swaps its icon at the same time.
     */
    private int modeIndex = 0;
    // 模式 0 扫描  1 普通
    private int groupIndex = 0;
    // 分组序号
    private boolean nextPagePending = false;
    /**
     * 1 when the stitcher's hint value, the last entry of getoverlaprect, is positive, else 0.
     * Message 6 reads it together with overlapFlag and stitchState to decide whether the shutter
     * is enabled.
     */
    private int hintFlag = 0;
    // 事件标志 用于重叠率偏差提示
    private int overlapFlag = 0;
    // 事件标志 用于记录扫描模拟的重叠率
    private int overlapRatio = 30;

    /**
     * Uptime stamps of the last ten taps on hitsLayout, oldest first. The dialog opens when the
     * oldest stamp lies within 2000 ms of now, which means ten taps inside two seconds.
     */
    private long[] clickTimes = new long[10];

    /**
     * Intent extras kept for the whole session: finishPanorama adds the result bean to this same
     * bundle, and the SDK switch passes it on unchanged to the other camera screen.
     */
    private Bundle extras;
    /**
     * Both dialogs are built on first use and reused for every later request.
     */
    private MaterialDialog deleteDialog;
    private MaterialDialog exitDialog;


    /**
     * 1 selects plain capture straight from preview frames, with no stitching, grouping or angle
     * checks; any other value, 2 by default, runs the stitching path through PreviewProcessor.
     */
    private int pictureMode;
    private CameraLine cameraLine;
    private RelativeLayout panoramaLayout;
    /**
     * Grouping splits photos into pages, each with its own list, counter and panorama session;
     * onCreate forces it off in picture_mode 1.
     */
    private boolean groupEnabled = false;
    // 是否启用分页模式
    private Activity activity;

    /**
     * Set each time the preview is configured. It sizes the NV21-to-JPEG conversion in
     * saveFrameAsJpeg and the height of the preview and overlay views.
     */
    private Camera.Size previewSize;

    /**
     * Render target reused by renderPanorama across frames. It is recycled and reallocated when
     * the photo list empties, and recycled in onDestroy.
     */
    private Bitmap panoramaBitmap;

    /**
     * Also gates delete, next-group and finish. It is cleared while a capture or panorama update
     * is pending and set again by messages 6 and 7, by message 9's payload and by onCaptureReady.
     */
    private boolean captureReady; // 全景图像生成完毕，可以处理拍照

    /**
     * True while PreviewProcessor works on a frame, so onPreviewFrame offers no new frame
     * meanwhile. The processor thread sets it, and uiHandler messages 6, 7, 10 and 11 clear it on
     * the UI thread.
     */
    boolean frameBusy = false;

    /**
     * Tap area: ten quick taps open the SDK switch dialog, while any slower tap only triggers
     * autofocus.
     */
    private RelativeLayout hitsLayout;
    // 开发者快速五连击

    private PreviewProcessor previewProcessor; // 预览视频框线程

    /**
     * Starts this screen for a result with request code 200, so the caller's onActivityResult
     * receives the TaskImageBean set by finishPanorama, and plays the slide_bottom_in enter
     * animation.
     */
    public static void start(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, 200);
        activity.overridePendingTransition(R.anim.slide_bottom_in, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        activity = this;
        // picture_mode and the group and angle flags are read first, because initCamera uses them
        // to show the group controls, hide the panorama strip and set up group lists. picture_mode
        // 1 then switches off angle checks and grouping.
        pictureMode = getIntent().getIntExtra("picture_mode", 2);
        groupEnabled = getIntent().getBooleanExtra("enable_group", false);
        checkShotAngle = getIntent().getExtras().getBoolean("check_shot_angle", false);
        overlapSnapEnabled = getIntent().getExtras().getBoolean("ENABLE_OVERLAP_SNAP", true);
        if (pictureMode == 1) {
            checkShotAngle = false;
            groupEnabled = false;
        }
        watermarkTime = getIntent().getExtras().getString("watermark_time");
        watermarkAddress = getIntent().getExtras().getString("watermark_address");

        // The overlap threshold is clamped to the range 30..50: 25 becomes 30, 60 becomes 50 and
        // 40 stays. updateOverlapHint compares the stitcher's raw overlap value against it.
        overlapRatio = getIntent().getExtras().getInt("overlap_ratio", 30);
        if (overlapRatio < 30) {
            overlapRatio = 30;

        } else if (overlapRatio > 50) {
            overlapRatio = 50;

        }

        extras = getIntent().getExtras();
        // initCamera must run after all flags are read, since it depends on groupEnabled and
        // pictureMode for its set-up.
        initCamera();

    }

    /**
     * Every tappable control routes to onClick, which tells them apart by view id.
     */
    private void bindViews() {
        previewView = findViewById(R.id.my_surfaceView);
        closeButton = findViewById(R.id.btnClose);
        takePhotoButton = findViewById(R.id.btnTakePhoto);
        countText = findViewById(R.id.tvCloumn);
        // Starts the counter at zero photos; initCamera overwrites it with the group counter when
        // grouping is on.
        countText.setText(getString(R.string.lm_photo, 0));
        guideRect = findViewById(R.id.img_guide_rect);
        panoramaPreview = findViewById(R.id.img_panorama_preview);
        sureButton = findViewById(R.id.imgSureCamera);
        thumbnailView = findViewById(R.id.imgThumbnail);
        deleteButton = findViewById(R.id.imgDelete);
        tipText = findViewById(R.id.tv_oanorama_tip);
        contrastView = findViewById(R.id.img_contrast);
        modeButton = findViewById(R.id.imgTakePhotoModel);
        nextGroupLayout = findViewById(R.id.llHeapsNext);
        cameraLine = findViewById(R.id.cameraLine);
        panoramaLayout = findViewById(R.id.rlPanorama);
        nextGroupLayout.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        previewView.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        hitsLayout = findViewById(R.id.rlHits);
        hitsLayout.setOnClickListener(this);
    }

    protected void initCamera() {
        bindViews();
        errorHints = getResources().getStringArray(R.array.camera_error_hint);
        // 保持屏幕亮度，不锁屏到后台
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // CameraUtil is initialised here, before any preview configuration or orientation call
        // uses it.
        CameraUtil.init(this);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering the callback makes surfaceCreated, surfaceChanged and surfaceDestroyed drive
        // preview start, restart and camera release.
        surfaceHolder.addCallback(this);
        orientationListener = new CameraOrientationListener(activity);
        orientationListener.enable();
        if (groupEnabled) {
            nextGroupLayout.setVisibility(View.VISIBLE);
            countText.setText(getString(R.string.lm_group_count, groupIndex + 1, 0));
            // Group 0 gets an empty list up front, because onPreviewFrame, onClick and
            // handlePictureResult read groupPaths.get(groupIndex) and use it without creating it.
            groupPaths = new HashMap<>();
            groupPaths.put(groupIndex, new ArrayList<String>());
        }
        if (pictureMode == 1) {
            // INVISIBLE keeps the panorama strip's space in the layout while plain mode does not
            // use it.
            panoramaLayout.setVisibility(View.INVISIBLE);
        }
        // The processor thread starts now and waits until onPreviewFrame hands it a frame. The
        // notify inside setProcessState happens before start, when nothing waits, so it has no
        // effect.
        previewProcessor = new PreviewProcessor();
        previewProcessor.setProcessState(true);
        previewProcessor.start();
        // Subscribes before any photo can be taken, so every TakePictureResult posted by the
        // processor, the JPEG executor, onActivityResult or the delete dialog reaches
        // handlePictureResult.
        subscribePictureResults();
        // Opens the first stitching session; it is stopped and restarted for each new group and
        // stopped on finish and destroy.
        ImageStitcher.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the focus listener, so onFocus can run until onPause stops
        // the sensor controller.
        SensorControler.getInstance().start(this, this);
        // The camera is null on first resume and after onPause or surfaceDestroyed released it.
        // surfaceCreated also calls startPreview, so the preview starts from whichever of camera
        // and surface becomes ready later.
        if (camera == null) {
            camera = openCamera(0);
            if (surfaceHolder != null) {
                startPreview(camera, surfaceHolder);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
        // A shutter press still waiting for focus dies with the camera: the shutter is idle again.
        if (shutterRequest == 0) {
            shutterRequest = -1;
            onCaptureReady();
        }
        SensorControler.getInstance().stop();
    }

    /**
     * 默认打开后置摄像头，通过传入参数可以打开前置摄像头
     */
    private Camera openCamera(int type) {
        // Returns null if the camera cannot be opened; startPreview then does nothing.
        Camera camera = null;
        // The index goes straight to Camera.open, while the getCameraInfo calls elsewhere always
        // use id 0, so only 0 keeps the orientation data matched to the opened camera.
        try {
            camera = Camera.open(type);
        } catch (Exception e) {

        }
        return camera;
    }

    /**
     * 开始预览相机内容
     */
    private void startPreview(Camera camera, SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // The maximum panorama width is the screen width minus 20dp. renderPanorama allocates
            // its bitmap with the same values.
            int maxWidth = SystemUtil.getScreenWH(activity).widthPixels - DensityUtil.dip2px(activity, 20.0F);
            // The measured height of the panorama view is the height limit, so the stitcher's
            // output fits the strip above the preview.
            int maxHeight = panoramaPreview.getMeasuredHeight();

            KLog.e("DEADBEEF", "set panorama max size " + maxWidth + "x" + maxHeight);

            // The size limit is set before every preview start, including restarts from
            // surfaceChanged.
            ImageStitcher.setMaxPanoramaSize(maxWidth, maxHeight);

            // Configuration must come before startPreview: it sets previewSize, the preview side
            // lengths and cameraInfo, which the frame callback and the processor rely on for every
            // frame.
            configurePreviewSize(camera);

            // The display has to be attached before startPreview. Each preview frame then goes to
            // onPreviewFrame through the callback set here, which releaseCamera removes before
            // stopping the camera.
            camera.setPreviewDisplay(holder);
            // 通过surfaceview显示取景画面
            CameraUtil.getInstance().setCameraDisplayOrientation(this, 0, camera);
            // 设置相机角度
            camera.setPreviewCallback((bytes, camera1) -> {
                onPreviewFrame(bytes, camera1);
            });
            camera.startPreview();
            // 开始预览

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void onPreviewFrame(byte[] bytes, Camera camera1) {

        KLog.d("DEADBEEF", "preview callback() thread " + previewProcessor + " processing preview " + frameBusy);

        if (pictureMode == 1) {
            // captureState 1 is set by startPanoramaCapture after focus; resetting it before
            // saving means exactly one frame is saved per shutter request.
            if (captureState == 1) {
                captureState = 0;
                saveFrameAsJpeg(bytes);
            }

        } else {
            // A next-group request is applied here, on the first frame after the tap, between
            // frames. An empty current group just drops the request, since onClick has already
            // warned the user.
            if (nextPagePending) {
                if (groupPaths.get(groupIndex).size() == 0) {
                    nextPagePending = false;
                } else {
                    // 清除全景图 和 缩略图
                    ImageStitcher.stop();
                    panoramaPreview.setImageBitmap(null);
                    thumbnailView.setVisibility(View.INVISIBLE);
                    // 重置累积分页数、分页照片路径集合
                    groupIndex++;
                    countText.setText(getString(R.string.lm_group_count, groupIndex + 1, 0));
                    groupPaths.put(groupIndex, new ArrayList<String>());
                    stitchState = 1;
                    ImageStitcher.start();
                    nextPagePending = false;
                }
            }

            // Frames arriving while the processor is busy are dropped. captureState is cleared
            // only when a frame is accepted, so a pending capture or delete rides on the next
            // accepted frame instead of being lost.
            if (previewProcessor != null && !frameBusy) {

                previewProcessor.updateImageByte(bytes, captureState);

            }
        }
    }

    /**
     * 释放相机资源
     */
    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame is delivered for a camera that is being
            // stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();   //释放照相机
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnClose) {
            onExitRequested();
            return;
        }
        if (viewId == R.id.btnTakePhoto) {
            // 40 photos in total is the limit; handlePictureResult shows the same dialog when a
            // new photo reaches it.
            if (photoPaths.size() >= 40) {
                DialogHelper.showPhotosLimitDialog(activity);
                return;
            }
            // shutterRequest -1 allows a new request. Setting it to 0 blocks further taps until
            // startPanoramaCapture turns the request into captureState 1 and sets it back to -1.
            if (shutterRequest == -1) {
                shutterRequest = 0;
                tipText.setText(getString(R.string.image_being_taken));
                tipText.setVisibility(View.VISIBLE);
                // The sure and shutter buttons stay disabled until message 6 or 7, or
                // onCaptureReady after a focus failure or a plain-mode save, enables them again.
                captureReady = false;
                sureButton.setEnabled(false);
                sureButton.setImageResource(R.mipmap.unasure_camera);
                takePhotoButton.setEnabled(false);
                takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
                /**
                 * 加快拍照
                 */
                focusCamera(false, null);

            }
        } else if (viewId == R.id.rlHits) {
            KLog.d("testuser", "点击了");
            // 将clickTimes数组向左移动一位，并将最后一位赋值为当前系统开机时间
            System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
            // SystemClock.uptimeMillis is used, so the timing is unaffected by changes to the wall
            // clock.
            clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
            // 数组第一位在两秒之内，说明两秒内点击次数已满
            if (clickTimes[0] >= SystemClock.uptimeMillis() - 2000) {
                // clickTimes[0] holds the tenth-newest tap: with taps every 200 ms starting at
                // uptime 1000, the tenth lands at 2800, which is within 2000 ms of 1000, so the
                // dialog opens.
                KLog.d("testuser", "五连击，弹框显示：是否切换SDK版本");
                // A fresh array means the next dialog needs ten new taps, not just one more tap.
                clickTimes = new long[10];
                // 执行点击动作
                hitsLayout.setClickable(false);
                showSdkSwitchDialog();
                hitsLayout.setClickable(true);
            } else {
                /**
                 * 加快拍照
                 */
                focusCamera(false, null);
            }
        } else if (viewId == R.id.imgDelete) {
            // Deleting waits for captureReady, so a delete is not queued while a capture or
            // panorama update is still being processed.
            if (!captureReady) {
                ToastUtil.shortShow("正在处理图片,请稍等...");
                return;
            }
            confirmDeleteLastImage();

        } else if (viewId == R.id.imgSureCamera) {
            sureButton.setVisibility(View.GONE);
            finishPanorama();

        } else if (viewId == R.id.imgThumbnail) {
            // The preview opens at the last photo of the current group, or of all photos without
            // grouping, with request code 1003 and the remembered original orientation.
            if (groupEnabled) {
                ImagePreviewActivity.start(activity, (ArrayList) groupPaths.get(groupIndex),
                        groupPaths.get(groupIndex).size() - 1, 1003,
                        -1, orientationListener.getRememberedOriginalOrientation(), 1);
            } else {
                ImagePreviewActivity.start(activity, (ArrayList) photoPaths,
                        photoPaths.size() - 1, 1003,
                        -1, orientationListener.getRememberedOriginalOrientation(), 1);

            }

        } else if (viewId == R.id.imgTakePhotoModel) {
            if (modeIndex == 0) {
                modeButton.setImageResource(R.mipmap.camera_normal);
                modeIndex = 1;

            } else {
                modeButton.setImageResource(R.mipmap.camera_scanning);
                modeIndex = 0;

            }

        } else if (viewId == R.id.llHeapsNext) { // 下一组
            // Ignored while a capture or panorama update is pending; otherwise the flag is set
            // once and consumed by the next preview frame in onPreviewFrame.
            if (!captureReady) {
                return;
            }
            if (nextPagePending) {
                KLog.d("DEADBEEF", "already issued next page");

            } else {
                nextPagePending = true;
                if (groupPaths.get(groupIndex).size() == 0) {
                    ToastUtil.shortShow("本页照片不能为空");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            Uri photoUrl = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(photoUrl, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String picturePath = "file://" + cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            KLog.d("CameraActivity", "相册图片路径====" + picturePath);
            cursor.close();
            RxBus.getInstance().post(new TakePictureResult(picturePath, true));
        }
    }

    private void finishPanorama() {
        if (!captureReady) {
            ToastUtil.shortShow("正在生成全景图...");

            return;
        }
        if (camera != null) {
            ImageStitcher.stop();
        }

        synchronized (photoPaths) {

            TaskImageBean taskImageBean = new TaskImageBean();
            taskImageBean.setUpdateCount(0);
            taskImageBean.setTotalCount(photoPaths.size());
            taskImageBean.setSceneType(pictureMode);
            List<TaskImageBean.Image> imageList = new ArrayList<TaskImageBean.Image>();
            List<String> pathList = new ArrayList<>();
            for (int i = 0; i < photoPaths.size(); i++) {
                TaskImageBean.Image image = new TaskImageBean().new Image();
                image.setLocalPath(photoPaths.get(i));
                pathList.add(photoPaths.get(i).replace("file://", ""));
                imageList.add(image);
            }
            taskImageBean.setImages(imageList);
            Intent intent = new Intent();
            // The bean travels in the original extras bundle under taskbean and returns with
            // RESULT_OK to the caller of start.
            extras.putSerializable("taskbean", taskImageBean);
            intent.putExtras(extras);
            setResult(Activity.RESULT_OK, intent);

            if (CameraSnap.getInstance().getLocalPathCall() != null) {
                CameraSnap.getInstance().getLocalPathCall().setImagepath(pathList, true);
            }
            finishActivity();

        }

    }

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    /**
     * Deletes every photo file of the session and reports the stripped paths with false; with no
     * photos the callback still receives an empty list.
     */
    public void discardAndReturn() {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < photoPaths.size(); i++) {
            paths.add(photoPaths.get(i).replace("file://", ""));
            BitmapUtils.deleteImageWithPath(activity, photoPaths.get(i));
        }
        CameraSnap.getInstance().getLocalPathCall().setImagepath(paths, false);
        finishActivity();

    }

    /**
     * Exits through here play slide_bottom_out, matching the slide-in played by start.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(0, R.anim.slide_bottom_out);

    }

    private void configurePreviewSize(Camera camera) {
        setCameraOrientation(camera);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is used when supported; autoFocusCallback switches to auto
        // focus on a failure and back to continuous on a success.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        previewSize = CameraUtil.findBestPreviewResolution(camera);
        KLog.d("CameraActivity", "mPreviewSize,width=" + previewSize.width + "height=" + previewSize.height);
        KLog.d("size", "mPreviewSize,width=" + previewSize.width + "height=" + previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        minPreviewSide = Math.min(previewSize.width, previewSize.height);
        maxPreviewSide = Math.max(previewSize.width, previewSize.height);
        camera.setParameters(parameters);
        int cameraW = CameraUtil.screenWidth;
        // The view height is screenWidth * previewWidth / previewHeight: a 1080 px screen width
        // and a 1920x1080 preview give 1080x1920. The same params go to the line, guide and
        // reference views so all four overlap exactly.
        int cameraH = CameraUtil.screenWidth * previewSize.width / previewSize.height;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cameraW, cameraH);
        previewView.setLayoutParams(params);
        cameraLine.setLayoutParams(params);
        guideRect.setLayoutParams(params);
        contrastView.setLayoutParams(params);
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);

    }

    private void setCameraOrientation(Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // Worked cases: a back camera with orientation 90 at ROTATION_0 gives (90-0+360)%360 = 90;
        // a front camera with orientation 270 gives (270+0)%360 = 270, mirrored to (360-270)%360 =
        // 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // sensorOrientation always uses the back-camera formula, whatever the facing; with
        // orientation 90 and a display rotated 90 degrees it is 0.
        sensorOrientation = (info.orientation - degrees + 360) % 360;
        displayRotation = degrees;
        camera.setDisplayOrientation(result);
        KLog.i("CameraActivity", "displayOrientation:" + result);
    }

    /**
     * Both parameters are ignored: every call starts autofocus with autoFocusCallback. With no
     * camera, autoFocus returns false and no callback arrives, so a pending shutter request stays
     * at 0 until onPause resets it.
     */
    public void focusCamera(boolean isAutoFocus, Point point) {
        autoFocus(autoFocusCallback);
    }

    /**
     * The switch to capture runs as a posted message on the handler's looper, not inside the focus
     * callback. shutterRequest is checked again there because onPause may have dropped the request
     * meanwhile; message 8 with non-empty text then shows the updating tip, allowed because
     * shutterRequest is already back to -1.
     */
    private void startPanoramaCapture() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shutterRequest == 0) {
                    captureState = 1;
                    shutterRequest = -1;
                    uiHandler.sendMessage(uiHandler.obtainMessage(8, "正在生成全景图..."));
                }
            }
        }, 0);
    }

    /**
     * Created with the activity, so messages sent from the processor thread are handled on the UI
     * thread. Codes: 6 preview or capture result, 7 delete result, 8 tip text, 9 ready flag, 10
     * angle warning, 11 debug angle.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            KLog.e("DEADBEEF", "got message " + msg.what);
            switch (msg.what) {
                case 6: {
                    // The payload is {1 for a capture frame else 0, 1 if the capture was taken,
                    // track's return value, panorama status}, where the status is -1, 0 or 1 as
                    // set in PreviewProcessor.run.
                    Integer[] values = (Integer[]) msg.obj;
                    frameBusy = false;
                    int take = values[0];
                    int taken = values[1];
                    int ret = values[2];
                    int panoramaUpdated = values[3];
                    // A taken capture sets stitchState to 0, so later shots must pass the overlap
                    // checks.
                    if (take != 0) {
                        if (taken != 0) {
                            stitchState = 0;
                        }

                        if (hintState != 0) {
                            hintState = 0;
                        }
                    }

                    // shutterRequest 0 means a capture was requested but has not started yet. The
                    // panorama and sure-button updates are skipped so the "being taken" tip stays
                    // visible.
                    if (shutterRequest != 0) {
                        // Redraws when the panorama reports ready, or when no photos remain so the
                        // empty list is reflected. Status 0 shows the updating tip and blocks the
                        // sure button; status -1 leaves both unchanged.
                        if (panoramaUpdated > 0 || photoPaths.size() == 0) {
                            renderPanorama();
                            tipText.setVisibility(View.INVISIBLE);
                            captureReady = true;
                            sureButton.setEnabled(true);
                            sureButton.setImageResource(R.mipmap.sure_camera);

                        } else if (panoramaUpdated == 0) {
                            tipText.setText(getString(R.string.image_being_updated));
                            tipText.setVisibility(View.VISIBLE);
                            captureReady = false;
                            sureButton.setEnabled(false);
                            sureButton.setImageResource(R.mipmap.unasure_camera);

                        }
                    }

                    if (pictureMode == 1) {
                        takePhotoButton.setEnabled(true);
                        takePhotoButton.setImageResource(R.mipmap.take_picture);
                    } else {
                        // Shutter rules, checked in order: no photos or stitchState 1 enables;
                        // overlap at or below overlapRatio disables; then stitchState 0 with
                        // hintFlag 0 disables; a pending shutter request or negative track result
                        // disables; otherwise enables. Example: 3 photos, stitchState 0, overlap
                        // 45 against ratio 30, hintFlag 1 and ret 0 enable it.
                        updateOverlapHint();  // 集合错误信息
                        if (photoPaths.size() == 0 || stitchState == 1) {
                            takePhotoButton.setEnabled(true);
                            takePhotoButton.setImageResource(R.mipmap.take_picture);
                        } else if (overlapFlag == 0) {
                            takePhotoButton.setEnabled(false);
                            takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
                        } else if (stitchState == 0 && (hintFlag == 0 || overlapFlag == 0)) {
                            takePhotoButton.setEnabled(false);
                            takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
                        } else if (shutterRequest == 0 || ret < 0) {
                            takePhotoButton.setEnabled(false);
                            takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
                        } else {
                            takePhotoButton.setEnabled(true);
                            takePhotoButton.setImageResource(R.mipmap.take_picture);
                        }
                    }
                    break;
                }
                case 7: {
                    // Delete result with payload {track result, panorama status}. A positive
                    // result sets stitchState 1 so the next shot skips overlap checks, as after a
                    // new group; zero sets 0 so checks apply; a negative result leaves stitchState
                    // as it was.
                    Integer[] values = (Integer[]) msg.obj;
                    frameBusy = false;
                    int ret = values[0];
                    int panoramaUpdated = values[1];

                    if (ret >= 0) {
                        if (ret > 0) {
                            stitchState = 1;
                        } else {
                            stitchState = 0;
                        }
                        if (hintState != 0) {
                            hintState = 0;
                        }
                    }
                    if (shutterRequest == 0) break;
                    if (panoramaUpdated > 0 || photoPaths.size() == 0) {
                        renderPanorama();
                        tipText.setVisibility(View.INVISIBLE);
                        captureReady = true;
                        sureButton.setImageResource(R.mipmap.sure_camera);
                        takePhotoButton.setEnabled(true);
                        takePhotoButton.setImageResource(R.mipmap.take_picture);
                    } else if (panoramaUpdated == 0) {
                        tipText.setText(getString(R.string.image_being_updated));
                        tipText.setVisibility(View.VISIBLE);
                        captureReady = false;
                        sureButton.setImageResource(R.mipmap.unasure_camera);
                        takePhotoButton.setEnabled(false);
                        takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
                    }
                    break;
                }
                // Sets the ready flag and sure-button icon from a Boolean payload, unless a
                // shutter request is pending.
                case 9: {
                    if (shutterRequest == 0) break;
                    captureReady = (Boolean) msg.obj;
                    sureButton.setImageResource(captureReady ? R.mipmap.sure_camera : R.mipmap.unasure_camera);
                    break;
                }
                case 8: {
                    if (shutterRequest == 0) break;
                    String text = (String) msg.obj;
                    // Empty text hides the tip; any other text shows the fixed image_being_updated
                    // string, not the text that was sent.
                    if (TextUtils.isEmpty(text)) {
                        tipText.setVisibility(View.INVISIBLE);
                    } else {
                        tipText.setText(getString(R.string.image_being_updated));
                        tipText.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Sent by the processor when a taken photo's angle is NaN or at or above
                // shotAngleThreshold; the dialog offers to delete that photo.
                case 10: {
                    frameBusy = false;
                    showAngleShotDialog();
                    break;
                }
                // Sent only when Constants.ISDEBUG is set after an angle check; it just releases
                // frameBusy.
                case 11: {
                    frameBusy = false;
                    break;
                }
            }
        }
    };

    /**
     * Called from messages 6 and 7 on the UI thread, under the photoPaths lock shared with the
     * processor. With no photos the old bitmap is recycled and a new one of the same maximum size
     * is allocated and passed to the stitcher.
     */
    public void renderPanorama() {
        KLog.d("DEADBEEF", "renderPanorama() =====");
        synchronized (photoPaths) {

            if (photoPaths.size() == 0) {
                panoramaPreview.setImageDrawable(null);
                if (panoramaBitmap != null && !panoramaBitmap.isRecycled()) {
                    panoramaBitmap.recycle();
                    panoramaBitmap = null;
                }
                System.gc();
            }
            KLog.d("DEADBEEF", "renderPanorama() +++++");
            if (panoramaBitmap == null) {
                int maxWidth = SystemUtil.getScreenWH(activity).widthPixels - DensityUtil.dip2px(activity, 20.0F);
                int maxHeight = panoramaPreview.getMeasuredHeight();
                panoramaBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

            }
            // A return of 1 hides the tip through an empty message 8; other values leave the tip
            // as it is.
            int ret = ImageStitcher.renderPanorama(panoramaBitmap);
            if (ret == 1) {
                uiHandler.sendMessage(uiHandler.obtainMessage(8, ""));
            }


            panoramaPreview.setImageBitmap(panoramaBitmap);

            KLog.d("DEADBEEF", "renderPanorama() -----");
        }

    }

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            camera.cancelAutoFocus();
            if (success) {
                // A pending shutter request turns into a capture only after a successful focus.
                if (shutterRequest == 0) {
                    startPanoramaCapture();
                }
                Camera.Parameters parameters = camera.getParameters();
                KLog.i("CameraActivity", "focus success");
                if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                        && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    KLog.i("CameraActivity", "switch back to continuous focus mode");
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(parameters);

                }

            } else {
                // On failure the camera switches to auto focus and retries with this same
                // callback. shutterRequest stays 0, so the retry's success still starts the
                // capture, while notifyCaptureDone re-enables the buttons in the meantime.
                KLog.i("CameraActivity", "continuous focus failed, switch to auto focus mode");
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                camera.autoFocus(autoFocusCallback);
                notifyCaptureDone();
            }
        }
    };

    /**
     * Returns false when there is no camera or autoFocus throws; the callers here ignore the
     * result.
     */
    private boolean autoFocus(final Camera.AutoFocusCallback cb) {
        if (camera == null) return false;
        try {
            camera.autoFocus(cb);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /* SurfaceHolder.Callback */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses the stored holder, the one registered in initCamera; a null camera makes
        // startPreview return at once.
        startPreview(camera, surfaceHolder);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        // The preview is stopped and fully reconfigured, so a surface change recalculates the
        // preview size, overlay layouts and panorama size limit.
        camera.stopPreview();
        startPreview(camera, surfaceHolder);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // onResume reopens the camera because it finds camera null after this.
        releaseCamera();

    }

    /**
     * Example: sensor orientation 90 at display rotation 0 and a remembered orientation of 90 give
     * (90+90+0)%360 = 180. Since sensorOrientation already subtracts displayRotation, the sum
     * always equals the camera's orientation plus the remembered orientation, modulo 360.
     */
    public int getPictureRotation() {
        return (sensorOrientation + orientationListener.getRememberedNormalOrientation() + displayRotation) % 360;
    }

    private boolean notifyPhotoTaken(String filePath) {
        lastFilePath = "file://" + new File(filePath);

        RxBus.getInstance().post(new TakePictureResult(lastFilePath, true));

        return true;
    }

    /**
     * The single-thread executor writes frames one at a time in request order, away from the
     * preview callback.
     */
    private void saveFrameAsJpeg(final byte[] frame) {
        executor.execute(new Runnable() { // 将当前帧画面写入图片

            @Override
            public void run() {
                String name = FileUtils.genFileName("-common");
                int w = previewSize.width;
                int h = previewSize.height;
                YuvImage image = new YuvImage(frame, ImageFormat.NV21, w, h, null);
                ByteArrayOutputStream opStream = new ByteArrayOutputStream();
                // The frame is treated as NV21 at preview size, encoded at quality 100, decoded,
                // rotated by getPictureRotation and written again as JPEG at quality 80.
                image.compressToJpeg(new Rect(0, 0, w, h), 100, opStream); // 将NV21格式图片，以质量100压缩成Jpeg，并得到JPEG数据流
                byte[] result = opStream.toByteArray();
                Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
                Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bm, getPictureRotation());
                try (FileOutputStream out = new FileOutputStream(name)) {
                    rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();

                } catch (Exception e) {
                    // A failed write posts no add event but still re-enables the buttons, so the
                    // shutter is not left disabled.
                    e.printStackTrace();
                    notifyCaptureDone();
                    return;
                } finally {
                    if (rotateBitmap != null) {
                        rotateBitmap.recycle();
                    }
                }
                lastFilePath = "file://" + name;
                notifyPhotoTaken(name);
                notifyCaptureDone();

            }
        });
    }

    /**
     * Called from the executor thread and the focus callback; onCaptureReady changes views, so it
     * is posted to the UI thread.
     */
    private void notifyCaptureDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCaptureReady();
            }
        });
    }

    private void onCaptureReady() {
        captureReady = true;
        sureButton.setEnabled(true);
        sureButton.setImageResource(R.mipmap.sure_camera);
        takePhotoButton.setEnabled(captureReady);
        takePhotoButton.setImageResource(R.mipmap.take_picture);
    }

    /**
     * Bound to DESTROY, so no events are delivered once the activity is destroyed;
     * rxSchedulerHelper decides the thread the consumer runs on.
     */
    private void subscribePictureResults() {
        RxBus.getInstance().toFlowable(TakePictureResult.class)
                .compose(this.<TakePictureResult>bindEvent(ActivityEvent.DESTROY))
                .compose(RxUtil.<TakePictureResult>rxSchedulerHelper())
                .subscribe(new Consumer<TakePictureResult>() {

                    @Override
                    public void accept(TakePictureResult event) throws Exception {

                        handlePictureResult(event);

                    }
                });
    }

    private void handlePictureResult(TakePictureResult result) throws Exception {
        List<String> paths;
        // paths is the current group's list, or null without grouping, and it is only used when
        // grouping is on.
        if (groupEnabled) paths = groupPaths.get(groupIndex);
        else paths = null;
        if (result.isAdd) {
            // Adds go to photoPaths first and, with grouping, to the group list too, so both lists
            // end with the same path.
            photoPaths.add(result.mPath);
            CameraSnap.getInstance().getLocalPathCall().takePhoto(result.mPath.replace("file://", ""), true);
            if (addWatermark) {
                drawWatermark(result.mPath);
            }
            if (groupEnabled) {
                paths.add(result.mPath);
                groupPaths.put(groupIndex, paths);
            }
        } else {

            // Removal deletes the file of the newest photo, taken from the group list with
            // grouping and from photoPaths otherwise; both lists end with the same path while the
            // current group has photos. photoPaths loses its last entry in both cases.
            if (groupEnabled) {
                BitmapUtils.deleteImageWithPath(activity, paths.get(paths.size() - 1));
                paths.remove(paths.size() - 1);
                if (paths.size() == 0)
                    contrastView.setVisibility(View.INVISIBLE);
                groupPaths.put(groupIndex, paths);
            } else {
                BitmapUtils.deleteImageWithPath(activity, photoPaths.get(photoPaths.size() - 1));
                // The last photo is still in the list; it is removed below.
                if (photoPaths.size() == 1)
                    contrastView.setVisibility(View.INVISIBLE);
            }

            CameraSnap.getInstance().getLocalPathCall().takePhoto(photoPaths.get(photoPaths.size() - 1).replace("file://", ""), false);
            photoPaths.remove(photoPaths.size() - 1);
            // After a removal, panorama mode recomputes the overlap hint so the reference view and
            // guide box follow the new newest photo.
            if (pictureMode != 1) {
                updateOverlapHint();
            }
        }
        // Both branches show the thumbnail, delete and sure buttons only when there is a photo to
        // show, and always hide the mode button.
        if (groupEnabled) {
            if (groupPaths.get(groupIndex).size() > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(activity, thumbnailView, groupPaths.get(groupIndex).get(groupPaths.get(groupIndex).size() - 1),
                        324, 576);
                deleteButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.INVISIBLE);

            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                thumbnailView.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
                modeButton.setVisibility(View.INVISIBLE);

            }
            countText.setText(getString(R.string.lm_group_count, groupIndex + 1, groupPaths.get(groupIndex).size()));
        } else {
            // lm_photos is used above one photo, lm_photo for zero or one.
            if (photoPaths.size() > 1) {
                countText.setText(getString(R.string.lm_photos, photoPaths.size()));

            } else {
                countText.setText(getString(R.string.lm_photo, photoPaths.size()));

            }

            if (photoPaths.size() > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(activity, thumbnailView, photoPaths.get(photoPaths.size() - 1),
                        324, 576);

                deleteButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.INVISIBLE);

            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                thumbnailView.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
                modeButton.setVisibility(View.INVISIBLE);

            }
        }

        // The limit counts photoPaths, so with grouping it spans all groups; reaching it also
        // hides the next-group button.
        if (photoPaths.size() >= 40) {
            if (groupEnabled) {
                nextGroupLayout.setVisibility(View.INVISIBLE);
            }
            DialogHelper.showPhotosLimitDialog(activity);
        } else if (groupEnabled) {
            nextGroupLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 预览图像处理线程
     */
    public class PreviewProcessor extends Thread {

        /**
         * Kept true from the first capture or delete until getPanoramaStatus reports true, so
         * later preview frames keep polling the status and report progress to the UI.
         */
        boolean  waitingForPano = false;

        boolean isProcess = false;//是否允许处理

        /**
         * Latest accepted frame; the initial empty array makes run skip tracking until
         * onPreviewFrame supplies the first frame.
         */
        byte[] mBytes = new byte[]{}; // 当前帧

        /**
         * Any nonzero value makes updateImageByte refuse new frames until run resets it to 0.
         */
        int mOperation = 0; // 是否是拍照帧 0 普通待拍 1 普通拍照 2 普通删除 3 初始化中

        int processSize = 0; // 已处理实时帧 数量

        byte[] processData = null;


        public PreviewProcessor() {
            this.isProcess = true;
        }

        /**
         * Setting false ends the loop the next time run checks it; the notify wakes a waiting
         * thread so it can see the change.
         */
        public void setProcessState(boolean isProcess) {
            this.isProcess = isProcess;
            this.notifyThread();// 唤醒线程
        }

        public void updateImageByte(byte[] bytes, int operation) {
            KLog.d("DEADBEEF", "operation +++++" + operation + " status == " + mOperation);
            // 上一帧未处理完时不接收新帧
            switch (mOperation) {
                case 0:
                    break;
                case 1:
                    KLog.d("CameraActivity", "正在处理拍摄图片中,请稍后...");
                    return;
                case 2:
                    KLog.d("CameraActivity", "当前正在回退照片中,请稍后...");
                    return;
                case 3:
                    KLog.d("CameraActivity", "正在初始化相机,请稍后..");
                    return;
                default:
                    return;
            }
            // The listener is asked to remember its orientations for each accepted frame, before
            // the frame is handed over; getPictureRotation and the thumbnail preview read these
            // remembered values.
            orientationListener.rememberOriginalOrientation();
            orientationListener.rememberOrientation();

            // Frame and operation are stored before notifyThread, so the woken thread sees the new
            // frame together with its operation.
            this.mBytes = bytes;
            mOperation = operation;
            captureState = 0; // 消费拍摄事件
            notifyThread();
            processSize++;
        }

        /**
         * wait and notify need the thread's monitor, so both methods are synchronized on it. A
         * notify sent while the thread is not waiting has no effect, so the operation flag is read
         * again under the monitor: a capture or delete handed over just before the wait is not
         * missed.
         */
        public synchronized void waitThread() {
            try {

                if (mOperation == 0) wait();

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        public synchronized void notifyThread() {
            try {
                KLog.d("DEADBEEF", "notifyThread() ++++");
                notify();

                KLog.d("DEADBEEF", "notifyThread() ----");

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {

            while (isProcess) {
                KLog.d("DEADBEEF", "run() ======");
                if (mBytes != null && mBytes.length > 0) {// 处理图像帧
                    // frameBusy stays true from here until uiHandler handles the message this
                    // frame sends.
                    frameBusy = true;

                    // 共用数据
                    processData = mBytes;
                    // Width and height are swapped for sensors at 90 or 270: a 1920x1080 preview
                    // then gives 1920 wide and 1080 high; at 0 or 180 it gives 1080 wide and 1920
                    // high.
                    int imageWidth = minPreviewSide;
                    int imageHeight = maxPreviewSide;
                    if (cameraInfo.orientation == 90 || cameraInfo.orientation == 270) {
                        imageWidth = maxPreviewSide;
                        imageHeight = minPreviewSide;
                    }

                    String imgSavePath = "";
                    // Capture frames fix the photo rotation and a new file path before tracking;
                    // both go to track, and the path is reported as the new photo when the capture
                    // is taken.
                    if (mOperation == 1) {
                        pictureRotation = getPictureRotation();
                        imgSavePath = FileUtils.genFileName("-common");
                    }
                    KLog.d("DEADBEEF", "run() ++++");
                    // Width rounded up to a multiple of 16: 1080 gives (1095/16)*16 = 1088, while
                    // 1920 stays 1920.
                    int stride = ((imageWidth + 15) / 16) * 16;
                    // With angle checks on, ShotAngle is enabled before every track call and
                    // disabled in onDestroy.
                    if (checkShotAngle) ShotAngle.enable();
                    // C++ 图像处理 mOperation 0 实时像素 1 拍照像素 2 删除操作
                    int ret = ImageStitcher.track(mBytes, imageWidth, stride, imageHeight, imageHeight, cameraInfo.orientation,
                            1, 0, groupIndex, mOperation, imgSavePath, pictureRotation, 80);

                    // -1 means no capture or delete is waiting for the panorama; otherwise 1 when
                    // getPanoramaStatus is true and 0 while it is not.
                    int panoramaUpdated = -1;

                    if (mOperation > 0) waitingForPano = true;
                    if (waitingForPano) {
                        panoramaUpdated = ImageStitcher.getPanoramaStatus() ? 1 : 0;
                    }

                    if (panoramaUpdated > 0) waitingForPano = false;


                    // This holds the same lock as finishPanorama and renderPanorama, so photo
                    // results are not posted while the list is being read for the result or the
                    // render.
                    synchronized (photoPaths) {
                        if (mOperation == 2) {//图片回退
                            KLog.d("testuser", "run: delete picture: " +
                                    mOperation + " pano status: " + panoramaUpdated + " ret: " + ret);
                            // The remove event is posted only if track accepted the delete (ret >=
                            // 0); message 7 is sent either way, which also clears frameBusy.
                            if (ret >= 0) {
                                RxBus.getInstance().post(new TakePictureResult(null, false));
                            } else {
                                KLog.d("DEADBEEF", "cancel failed");

                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(7,
                                    new Integer[]{ret, panoramaUpdated}));

                            // 重置为普通状态
                            mOperation = 0;

                        } else {//实时图片处理和拍摄图片是同一个线程（同一个线程先处理实时图片再处理拍摄图片）
                            if (mOperation == 1) {//正在拍摄照片
                                KLog.d("CameraActivity", "run: taking picture  pano status: " + panoramaUpdated + " ret: " + ret);
                            } else {//预览（实时图片）
                                KLog.d("CameraActivity", "run: preview  pano status: " + panoramaUpdated + " ret: " + ret);
                            }

                            boolean taken;
                            if (mOperation == 1) {//正在拍摄照片
                                // A capture counts as taken only when track returns a positive
                                // value; preview frames are never taken.
                                taken = ret > 0;
                            } else {//预览（实时图片）
                                taken = false;
                            }
                            // Message 6 goes out for both preview and capture frames; its first
                            // value tells the handler which, so only captures change stitchState.
                            uiHandler.sendMessage(uiHandler.obtainMessage(6,
                                    new Integer[]{mOperation == 1 ? 1 : 0, taken ? 1 : 0, ret, panoramaUpdated}));

                            // 重置用户 拍摄事件 采集图片数据流处理
                            mOperation = 0;

                            if (taken) {
                                if (checkShotAngle) {//检测拍摄角度
                                    float angle = ShotAngle.get();
                                    String angleStr = String.valueOf(angle);
                                    KLog.d("CameraActivity", "-------------angleStr-------" + angleStr);

                                    // NaN never compares as >= to a number, so it is caught by its
                                    // string form: an angle of 25.0 or NaN posts message 10, while
                                    // 12.0 posts nothing.
                                    if (angleStr.equals("NaN") || angle >= shotAngleThreshold) {
                                        uiHandler.sendMessage(uiHandler.obtainMessage(10, ""));
                                    }
                                    if (Constants.ISDEBUG) {
                                        uiHandler.sendMessage(uiHandler.obtainMessage(11, angleStr));
                                    }
                                    KLog.e("testuser", "image angle " + angle);

                                }
                                KLog.e("DEADBEEF", "output size " + mBytes.length + " actual " + ret);

                                // Posted while holding the photoPaths lock; the add event carries
                                // imgSavePath as the new photo.
                                notifyPhotoTaken(imgSavePath);

                            }
                        }
                    }


                }
                // An operation handed in during processing runs at once, without waiting for
                // another notify.
                if (mOperation != 0) continue;
                if (isProcess) {// 制动之前继续循环处理

                    waitThread();
                    KLog.d("DEADBEEF", "waited");

                } else {

                    break;
                }

            }
        }

    }



    @Override
    protected void onStart() {
        super.onStart();
        // Paired with disable in onStop; initCamera has already enabled it once during onCreate.
        orientationListener.enable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        orientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the camera first so no more frames arrive, then the stitching session
        // and executor (shutdown lets queued JPEG writes finish), then pending handler messages
        // are removed so none runs against destroyed views, and last the processor thread is told
        // to stop.
        if (panoramaBitmap != null) {
            panoramaBitmap.recycle();
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        ImageStitcher.stop();
        executor.shutdown();
        if (checkShotAngle) ShotAngle.disable();
        uiHandler.removeCallbacksAndMessages(null);
        if (previewProcessor != null) {
            // The thread leaves its loop after waking; a frame already inside track is finished
            // first.
            previewProcessor.setProcessState(false);
            previewProcessor.notifyThread();
        }
        super.onDestroy();
    }

    @Override
    public void onFocus() {
        focusCamera(false, null);
    }

    private void confirmDeleteLastImage() {
        if (deleteDialog == null) {
            deleteDialog = new MaterialDialog(activity);
            deleteDialog.setMessage(R.string.delete_last_image);

        }
        // Buttons are set on every call, replacing the listeners of the reused dialog.
        deleteDialog.setNegativeButton(R.string.lm_cancle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.setPositiveButton(R.string.lm_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
                // Plain mode removes the photo directly through the bus; panorama mode sets
                // captureState 2 so the next accepted preview frame becomes a delete in the
                // processor, which posts the remove event when track accepts it.
                if (pictureMode == 1) {
                    RxBus.getInstance().post(new TakePictureResult(null, false));

                } else {
                    captureState = 2;
                    // With more than one photo the panorama must be rebuilt, so ready and shutter
                    // stay off until message 7; with one photo the panorama image is simply
                    // cleared.
                    if (photoPaths.size() > 1) {
                        captureReady = false;
                        sureButton.setImageResource(R.mipmap.unasure_camera);
                        uiHandler.sendMessage(uiHandler.obtainMessage(8,
                                activity.getString(R.string.image_being_updated)));
                        takePhotoButton.setEnabled(false);
                        takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
                    } else {
                        panoramaPreview.setImageBitmap(null);

                    }

                }

            }
        });
        deleteDialog.show();

    }

    private MaterialDialog angleShotDialog;

    /**
     * Offers to delete the photo just taken after a failed angle check; confirming starts the same
     * captureState 2 delete as the delete dialog.
     */
    public void showAngleShotDialog() {
        if (angleShotDialog == null) {
            angleShotDialog = new MaterialDialog(activity);
        }
        angleShotDialog.setMessage(R.string.lm_sdk_angle_shot);

        angleShotDialog.setPositiveButton(R.string.lm_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                angleShotDialog.dismiss();
                captureState = 2;
                if (photoPaths.size() > 1) {
                    captureReady = false;
                    sureButton.setImageResource(R.mipmap.unasure_camera);
                    takePhotoButton.setEnabled(false);
                    takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
                    uiHandler.sendMessage(uiHandler.obtainMessage(8,
                            activity.getString(R.string.image_being_updated)));
                } else {
                    panoramaPreview.setImageBitmap(null);
                }
            }

        });
        angleShotDialog.setNegativeButton(R.string.lm_cancle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                angleShotDialog.dismiss();
            }
        });
        angleShotDialog.show();
    }

    private MaterialDialog sdkSwitchDialog;

    /**
     * Created once with fixed listeners and then only shown again.
     */
    private void showSdkSwitchDialog() {
        if (sdkSwitchDialog == null) {
            sdkSwitchDialog = new MaterialDialog(activity);
            sdkSwitchDialog.setMessage("是否切换SDK版本?");
            sdkSwitchDialog.setPositiveButton(R.string.lm_ok, v -> onSdkSwitchConfirm(v));
            sdkSwitchDialog.setNegativeButton(R.string.lm_cancle, v -> onSdkSwitchCancel(v));
        }

        sdkSwitchDialog.show();
    }

    /**
     * Stores false under Constants.ISLMSDK, then opens CameraOptionalActivity with the same extras
     * and finishes directly, without the slide-out of finishActivity.
     */
    private void onSdkSwitchConfirm(View v) {
        SharedPreferencesHelper.commitBoolean(Constants.ISLMSDK, false);
        sdkSwitchDialog.dismiss();
        CameraOptionalActivity.start(activity, extras);
        finish();
    }

    private void onSdkSwitchCancel(View v) {
        sdkSwitchDialog.dismiss();

    }

    /**
     * Back and the close button both come here. With no photos it leaves at once; otherwise it
     * asks first, and confirming deletes every photo through discardAndReturn.
     */
    private void onExitRequested() {
        if (photoPaths.size() == 0) {
            discardAndReturn();
            return;
        }

        if (exitDialog == null) {
            exitDialog = new MaterialDialog(activity);
            exitDialog.setCanceledOnTouchOutside(true);
            exitDialog.setMessage(R.string.dialog_back);
            exitDialog.setPositiveButton(R.string.lm_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitDialog.dismiss();
                            discardAndReturn();
                        }
                    })
                    .setNegativeButton(R.string.lm_cancle, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitDialog.dismiss();
                        }
                    });
        }
        exitDialog.show();
    }

    /**
     * Reads the saved photo, draws the address and time text with ImageUtil (size 14, red text
     * color, offsets 10 and 10) and saves the result as a new -wm file; the lists keep the
     * original photo path.
     */
    private void drawWatermark(String fullPath) {
        String watermarkPath = FileUtils.genFileName("-wm");
        Bitmap bitmap = FileUtils.getDiskBitmap(fullPath.replace("file://", ""));
        Bitmap watermarkBitmap = ImageUtil.drawTextToRightBottom(this, bitmap, watermarkAddress + " " + watermarkTime, 14, ContextCompat.getColor(this, R.color.color_red_text), 10, 10);
        FileUtils.saveImgToDisk(watermarkPath, watermarkBitmap);
        watermarkPaths.add(watermarkPath);

    }

    //================================== 重叠率============================================
    private boolean checkShotAngle = false;

    private boolean addWatermark = false;
    /**
     * Read from the intent as watermark_time and watermark_address and joined with a space by
     * drawWatermark.
     */
    private String watermarkTime = "";
    private String watermarkAddress = "";
    /**
     * ShotAngle.get() values at or above this threshold prompt the delete dialog after a taken
     * photo.
     */
    private float shotAngleThreshold = 20.0F;

    private boolean overlapSnapEnabled = true;

    private void updateOverlapHint() {
        // All entries except the last two form value pairs for the hint box, followed by the
        // overlap value and the hint value. Example: 10 entries give 4 pairs, with overlap at
        // index 8 and hint at index 9.
        float[] overlapData = ImageStitcher.getoverlaprect();

        int points = overlapData.length - 2;
        int num = points / 2;
        if (num > 0) {
            overlapFlag = (int) overlapData[points];
            hintFlag = overlapData[points + 1] > 0.0F ? 1 : 0;
            KLog.i("CameraActivity", overlapFlag, hintFlag);

            // Raw overlap 0 with no hint shows the newest photo of the current list as a reference
            // overlay; with no photo the overlay is hidden.
            if (overlapFlag == 0 && hintFlag == 0) {
                if (!groupEnabled) {
                    if (photoPaths.size() > 0) {
                        contrastView.setVisibility(View.VISIBLE);
                        ImageLoader.onDisplayImage(activity, contrastView, photoPaths.get(photoPaths.size() - 1));
                    } else {
                        contrastView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (groupPaths.get(groupIndex).size() > 0) {
                        contrastView.setVisibility(View.VISIBLE);
                        ImageLoader.onDisplayImage(activity, contrastView, groupPaths.get(groupIndex).get(groupPaths.get(groupIndex).size() - 1));
                    } else {
                        contrastView.setVisibility(View.INVISIBLE);
                    }
                }

            }
            // The raw overlap is then reduced to a flag: 42 with overlapRatio 30 becomes 1 and
            // hides the overlay, while 30 or less becomes 0.
            if (overlapFlag > overlapRatio) {
                overlapFlag = 1;
                contrastView.setVisibility(View.INVISIBLE);
            } else {
                overlapFlag = 0;
            }

        } else {
            // Fewer than two entries before the last two mean no box data, so both flags reset to
            // 0.
            overlapFlag = 0;
            hintFlag = 0;
        }

        KLog.d("DEADBEEF", "getHintBox() overlap " + overlapFlag + " hint " + hintFlag);

        // The guide view gets both flags, the pair count and the whole array to draw the hint box.
        guideRect.setHintBox(hintFlag, overlapFlag, num, overlapData);
    }

}
