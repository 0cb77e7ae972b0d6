/*
 * Runs a portrait back-camera screen that collects a series of photos and hands them back to the
 * caller. A shutter press only starts autofocus. The focus callback then arms a one-shot flag, and
 * the next preview frame is turned into a rotated JPEG on a single background thread. Each saved
 * path, and each gallery pick, is posted as a TakePictureResult on RxBus. The subscriber on this
 * screen appends it to photoPaths, plus the current face list in picture mode 3, and redraws the
 * counters, thumbnail and overlap previews. Confirming returns the extras bundle with a
 * TaskImageBean through setResult. Closing or going back deletes every captured and watermarked
 * file.
 */
package com.torlario.cameralibrary.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.torlario.cameralibrary.helper.FileUtils;
import com.torlario.cameralibrary.helper.ImageLoader;
import com.torlario.cameralibrary.helper.ImageUtil;
import com.torlario.cameralibrary.helper.RxBus;
import com.torlario.cameralibrary.helper.RxUtil;
import com.torlario.cameralibrary.helper.SensorControler;
import com.torlario.cameralibrary.helper.ToastUtil;
import com.torlario.cameralibrary.model.TaskImageBean;
import com.torlario.cameralibrary.model.event.TakePictureResult;
import com.torlario.cameralibrary.widget.CameraLine;
import com.socks.library.KLog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.drakeet.materialdialog.MaterialDialog;

public class CameraOptionalActivity extends BaseActivity implements
        SurfaceHolder.Callback,
        View.OnClickListener,
        SensorControler.CameraFocusListener {
    private SurfaceView previewView;
    private ImageView closeButton;
    private ImageView takePhotoButton;
    private TextView countText;//顶部显示的拍照张数
    private CameraLine cameraLine;
    private ImageView sureButton;
    private SimpleDraweeView thumbnailView;//右下角显示的缩略图
    private ImageView deleteButton;
    private LinearLayout nextGroupLayout;//拍照下一面的按钮
    private SimpleDraweeView mosaicLeftView;//左边显示重叠图片
    private SimpleDraweeView mosaicTopView;//上边现实重叠图片
    private RadioGroup modeGroup;
    private RadioButton oneSheetButton;
    private RadioButton twoSheetButton;
    private RadioButton threeSheetButton;
    private Activity hostActivity;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private Bundle extras;
    private String lastFilePath = "";
    private List<String> photoPaths = new ArrayList<>();
    private List<String> watermarkPaths = new ArrayList<>();
    /**
     * Created only in picture mode 3 by setupView, with an empty list under key 0. Each later face
     * gets its own empty list before it is used, so the lookup by groupIndex finds a list once the
     * map exists.
     */
    private Map<Integer, List<String>> groupPaths = null;//record the group picture of paths
    private boolean captureReady;
    private CameraOrientationListener orientationListener;
    private int sensorOrientation;
    private int displayRotation;
    /**
     * Set to 1 by resetCaptureState from the focus callback. onPreviewFrame clears it on the next
     * frame, so one shutter press captures exactly one frame.
     */
    private int pendingCapture = 0;
    /**
     * onClick starts a capture only when this is -1, so repeated presses while focus is running
     * are ignored.
     */
    private int captureState = -1;//CAPTURE_TRYING = 0;CAPTURE_IDEL = -1;
    private int layoutMode = 0;
    private int groupIndex = 0;
    /**
     * Set by onModeChanged from the radio group. refreshUi uses it to split the photo count into
     * columns and to pick which overlap view to show.
     */
    private int columnCount = 1;//拍照的列数
    private MaterialDialog deleteDialog;
    /**
     * Holds the uptime of the last three taps on the preview, oldest first. onClick reads it to
     * detect a triple tap.
     */
    private long[] tapTimes = new long[3];
    /**
     * Holds one thread, so captured frames are encoded and written one at a time in the order they
     * were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    boolean checkShotAngle = false;//是否需要拍正
    private int pictureMode;//拍照模式, 3:多面多列
    private boolean watermarkEnabled = false;//打印水印
    private String watermarkTime = "";
    private String watermarkAddress = "";
    /**
     * Written in configurePreview on the main thread and read by the encode task on the executor
     * thread to size the NV21 buffer.
     */
    private Camera.Size previewSize;//预览分辨率
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Keeps configurePreview from resizing the preview and overlay views again when the preview
     * restarts.
     */
    private boolean previewLayoutSet = false;//是否设置了preview

    /**
     * Uses request code 200 and passes the caller's bundle through; confirmResult returns the same
     * bundle with the task bean added.
     */
    public static void start(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, CameraOptionalActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, 200);
        activity.overridePendingTransition(R.anim.slide_bottom_in, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_optional_camera);
        hostActivity = this;
        // getExtras() is dereferenced directly, so this screen expects to be started with an
        // extras bundle, as start does.
        checkShotAngle = getIntent().getExtras().getBoolean("check_shot_angle");//是否拍正
        pictureMode = getIntent().getIntExtra("picture_mode", -1);//拍照模式, 3:多面多列
        watermarkEnabled = getIntent().getExtras().getBoolean("enable_watermark", false);
        watermarkTime = getIntent().getExtras().getString("watermark_time");
        watermarkAddress = getIntent().getExtras().getString("watermark_address");
        extras = getIntent().getExtras();
        setupView();
    }

    private void bindViews() {
        previewView = findViewById(R.id.my_surfaceView);
        closeButton = findViewById(R.id.btnClose);
        takePhotoButton = findViewById(R.id.btnTakePhoto);
        countText = findViewById(R.id.tvCloumn);//顶部显示的拍照张数
        cameraLine = findViewById(R.id.cameraLine);
        sureButton = findViewById(R.id.imgSureCamera);
        thumbnailView = findViewById(R.id.imgThumbnail);//右下角显示的缩略图
        deleteButton = findViewById(R.id.imgDelete);
        nextGroupLayout = findViewById(R.id.llHeapsNext);//拍照下一面的按钮
        mosaicLeftView = findViewById(R.id.mosiacViewLeft);//左边显示重叠图片
        mosaicTopView = findViewById(R.id.mosiacViewTop);//上边现实重叠图片
        modeGroup = findViewById(R.id.rgChoiceSheet);
        oneSheetButton = findViewById(R.id.rbOnesheet);
        twoSheetButton = findViewById(R.id.rbTwosheet);
        threeSheetButton = findViewById(R.id.rbThreesheet);

        // Checked before the listener is set at the end of this method, so onModeChanged does not
        // run for the default and columnCount keeps its initial value of 1.
        oneSheetButton.setChecked(true);
        nextGroupLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        previewView.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        modeGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onModeChanged(radioGroup, checkedId));
    }

    /**
     * Only maps the checked button to a column count and resets the label to zero photos. It does
     * not touch the lists; refreshUi shows the radio group only while the current list is empty.
     */
    private void onModeChanged(RadioGroup radioGroup, int checkedId) {
        if (oneSheetButton.isChecked()) {
            columnCount = 1;
        } else if (twoSheetButton.isChecked()) {
            columnCount = 2;
        } else if (threeSheetButton.isChecked()) {
            columnCount = 3;
        }
        if (columnCount > 1) {
            if (pictureMode == 3) {
                countText.setText("第 1 面 第 1 列 0 张");
            } else {
                countText.setText("第 1 列 0 张");
            }
        } else {
            if (pictureMode == 3) {
                countText.setText("第 1 面 0 张");
            } else {
                countText.setText(0 + " 张");
            }
        }
    }

    protected void setupView() {
        bindViews();
        // CameraUtil.init runs here, before onResume or surfaceCreated can start a preview that
        // reads CameraUtil.screenWidth in configurePreview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initialize CameraUtil instance
        CameraUtil.init(this);

        // initialize preview related view properties
        surfaceHolder = previewView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
        orientationListener = new CameraOrientationListener(hostActivity);
        orientationListener.enable();
        //如果是四面的多面多列,给一些额外初始化
        if (pictureMode == 3) {
            nextGroupLayout.setVisibility(View.VISIBLE);
            countText.setText("第" + (groupIndex + 1) + "面0张");
            groupPaths = new HashMap<>();
            List<String> currentGroupList = new ArrayList<>();
            groupPaths.put(groupIndex, currentGroupList);
        }
        // Subscribes before any capture or gallery pick can post a result.
        subscribeResults();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the focus listener; the sensor calls onFocus, which starts
        // autofocus.
        SensorControler.getInstance().start(this, this);
        // The camera is null on first resume and after onPause or surfaceDestroyed released it.
        // The preview is started here only if a holder exists; otherwise surfaceCreated starts it.
        if (camera == null) {
            camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (surfaceHolder != null) {
                startPreview(camera, surfaceHolder);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera for other apps while paused; onResume opens it again.
        releaseCamera();
        // A shutter press still waiting for focus dies with the camera: the shutter is idle again.
        if (captureState == 0) {
            captureState = -1;
            enableCapture();
        }
        SensorControler.getInstance().stop();
    }

    /**
     * Returns null when the camera can't be opened; startPreview then does nothing.
     */
    private Camera openCamera(int facing) {
        Camera opened = null;
        try {
            // Any failure, for example the camera already being in use, is swallowed and leaves
            // the result null.
            opened = Camera.open(facing);
        } catch (Exception e) {
        }
        return opened;
    }

    /**
     * Order matters: parameters and preview size are set first, then the display surface and
     * orientation, then the frame callback, and only then is the preview started. Only IOException
     * from setPreviewDisplay is caught.
     */
    private void startPreview(Camera camera, SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            configurePreview(camera);
            camera.setPreviewDisplay(holder);
            CameraUtil.getInstance().setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
            camera.setPreviewCallback((data, camera1) -> onPreviewFrame(data, camera1));
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理预览数据
     *
     * @param data
     * @param cam
     */
    private void onPreviewFrame(byte[] data, Camera cam) {
        if (pendingCapture == 1) {
            pendingCapture = 0;
            // Orientation is fixed at the moment of capture. getPictureRotation later reads the
            // remembered value, so turning the phone while the frame is encoded does not change
            // the rotation.
            orientationListener.rememberOriginalOrientation();
            orientationListener.rememberOrientation();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String filePath = FileUtils.genFileName("-common");
                    // The preview size is the one configurePreview set on the camera. For a 1920x1080
                    // preview the NV21 buffer is turned into a 1920x1080 JPEG at quality 100, then
                    // decoded, rotated and saved again at quality 80.
                    int width = previewSize.width;
                    int height = previewSize.height;
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // YUV数据转换为jpg
                    image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
                    byte[] outByte = stream.toByteArray();
                    //获取得到的图片，这时的图片的角度不正确
                    Bitmap rawBitmap = BitmapFactory.decodeByteArray(outByte, 0, outByte.length);
                    //旋转角度使拍出来的正向
                    Bitmap bitmap = rotateBitmap(rawBitmap);

                    // On a write failure the shutter is re-enabled and nothing is posted. The
                    // finally block recycles the rotated bitmap whether or not the write worked.
                    try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                        outputStream.flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                        enableCaptureOnUi();
                        return;
                    } finally {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    lastFilePath = "file://" + filePath;
                    // The result goes through RxBus, so adding to the lists and updating the UI
                    // happen in the subscriber and not on this worker thread.
                    RxBus.getInstance().post(new TakePictureResult(lastFilePath, true));
                    // The shutter is re-enabled only after the file is written and posted, so
                    // captureReady stays false while a capture is still being saved.
                    enableCaptureOnUi();
                }
            });
        }
    }

    /**
     * 翻转图片
     *
     * @param bitmap 要翻转的bitmap
     * @return 返回翻转bitmap
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        int angle = getPictureRotation();
        KLog.d("CameraActivity", "角度====" + angle);
        matrix.setRotate(angle, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void releaseCamera() {
        if (camera != null) {
            // The frame callback is cleared before stopping, so no frame reaches onPreviewFrame
            // for a released camera. Setting the field to null lets onResume open the camera
            // again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnClose) {
            discardAndReturn();
        } else if (id == R.id.btnTakePhoto) {
            // Marks the press as waiting for focus and disables the shutter. The capture itself is
            // queued from autoFocusCallback once focus finishes.
            if (captureState == -1) {
                captureState = 0;//尝试拍照状态
                disableCaptureOnUi();
                focusCamera(false, null);
            }
        } else if (id == R.id.my_surfaceView) {
            if (Constants.ISDEBUG) {
                //调试模式下三击预览区打开图库
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();

                if (tapTimes[0] >= (SystemClock.uptimeMillis() - 500)) {
                    KLog.d("CameraActivity", "我被三击了");
                    // The window is cleared so the next triple tap has to start over.
                    tapTimes = new long[3];
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1000);
                } else {
                    //不是三击
                    focusCamera(false, null);
                }
            } else {
                focusCamera(false, null);
            }
        } else if (id == R.id.imgDelete) {
            showDeleteDialog();
        } else if (id == R.id.imgSureCamera) {
            sureButton.setVisibility(View.GONE);
            confirmResult();
        } else if (id == R.id.imgThumbnail) {
            if (pictureMode == 3) {
                // Opens the preview screen on the last photo of the current face, or of all photos
                // in other modes, with request code 1003.
                ImagePreviewActivity.start(hostActivity, (ArrayList<String>) groupPaths.get(groupIndex), groupPaths.get(groupIndex).size() - 1, 1003, -1, orientationListener.getRememberedOriginalOrientation(), 1);
            } else {
                ImagePreviewActivity.start(hostActivity, (ArrayList<String>) photoPaths, photoPaths.size() - 1, 1003, -1, orientationListener.getRememberedOriginalOrientation(), 1);
            }
        } else if (id == R.id.llHeapsNext) {//下一个面
            KLog.d("devuser", "groupid" + groupIndex);
            // A face cannot be closed while it has no photos.
            if (groupPaths.get(groupIndex).size() == 0) {
                ToastUtil.shortShow("本页照片为空");
                return;
            }
            thumbnailView.setVisibility(View.INVISIBLE);//图库和横线暂时隐藏
            deleteButton.setVisibility(View.INVISIBLE);
            mosaicTopView.setVisibility(View.INVISIBLE);
            mosaicLeftView.setVisibility(View.INVISIBLE);
            // Faces are numbered from 0. Reaching index 3 hides the next-face button, so the user
            // can fill at most four faces.
            groupIndex += 1;
            //保存当前面数据，并新开一个面
            if (pictureMode == 3 && layoutMode == 1) {
                countText.setText("第 " + groupIndex + " 面 第 1 列 0 张");
            } else {
                countText.setText("第" + (groupIndex + 1) + "面0张");
            }
            if (groupIndex == 3) {
                nextGroupLayout.setVisibility(View.INVISIBLE);
            }
            // The new face starts with an empty list, which keeps the rule that groupPaths holds a
            // list for the current groupIndex.
            List<String> currentGroupList = new ArrayList<>();
            groupPaths.put(groupIndex, currentGroupList);
        }
    }

    /** handle gallery action
     * @params requestCode for determine gallery action
     * @params resultCode result code
     * @params image's intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the debug gallery pick with request code 1000. The file path comes from the
        // MediaStore DATA column and is posted as an added picture, so it enters the lists exactly
        // like a captured frame.
        if (1000 == requestCode && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, projection, null,
                    null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);

            String imgPath = "file://" + cursor.getString(columnIndex);
            KLog.d("CameraActivity", "相册图片路径====" + imgPath);
            cursor.close();
            RxBus.getInstance().post(new TakePictureResult(imgPath, true));

        }
    }

    /**
     * The encode task calls this from the executor thread, so the view updates are posted to the
     * UI thread.
     */
    private void enableCaptureOnUi() {
        runOnUiThread(() -> enableCapture());
    }

    private void enableCapture() {
        // captureReady is the flag confirmResult checks before it builds the result.
        captureReady = true;
        sureButton.setImageResource(R.mipmap.sure_camera);
        takePhotoButton.setEnabled(captureReady);
        takePhotoButton.setImageResource(R.mipmap.take_picture);
    }

    private void disableCaptureOnUi() {
        runOnUiThread(() -> disableCapture());
    }

    private void disableCapture() {
        captureReady = false;
        sureButton.setImageResource(R.mipmap.unasure_camera);
        takePhotoButton.setEnabled(captureReady);
        takePhotoButton.setImageResource(R.mipmap.take_picture_disabled);
    }

    /**
     * Refuses to finish while a capture is still being saved. It then builds one image entry per
     * path in capture order and returns the caller's extras bundle with the bean under "taskbean".
     */
    private void confirmResult() {
        if (!captureReady) {
            ToastUtil.shortShow("正在生图片，请稍等");
            return;
        }
        TaskImageBean taskbean = new TaskImageBean();
        List<TaskImageBean.Image> taskImages = new ArrayList<>();
        taskbean.setUpdateCount(0);
        taskbean.setTotalCount(photoPaths.size());
        taskbean.setSceneType(pictureMode);
        // In multi-face mode the face number is written into each file's EXIF image description as
        // "group_id:<face>". An IO or index failure stops only the loop for that face; the other
        // faces are still tagged.
        if (pictureMode == 3) {
            for (Map.Entry<Integer, List<String>> entry : groupPaths.entrySet()) {
                int key = entry.getKey();
                List<String> value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    ExifInterface exif;
                    try {
                        Uri uri = Uri.parse(value.get(i));
                        exif = new ExifInterface(uri.getPath());
                        KLog.d("devuser", "group_id" + key, value.get(i));
                        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "group_id:" + key);
                        exif.saveAttributes();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }

        List<String> localImagePaths = new ArrayList<>();
        for (int i = 0; i < photoPaths.size(); i++) {
            TaskImageBean taskImageBean = new TaskImageBean();
            TaskImageBean.Image taskImage = taskImageBean.new Image();
            taskImage.setLocalPath(photoPaths.get(i));
            localImagePaths.add(photoPaths.get(i).replace("file://", ""));
            taskImages.add(taskImage);
        }
        taskbean.setImages(taskImages);
        Intent intent = new Intent();
        extras.putSerializable("taskbean", taskbean);
        intent.putExtras(extras);
        setResult(Activity.RESULT_OK, intent);
        if (CameraSnap.getInstance().getLocalPathCall() != null) {
            CameraSnap.getInstance().getLocalPathCall().setImagepath(localImagePaths, true);
        }
        finishActivity();
    }

    @Override
    public void onBackPressed() {
        discardAndReturn();
        // Clears the CameraSnap callback after discarding, so no local-path callback stays
        // registered from this session.
        CameraSnap.getInstance().setCallback(null);
    }

    public void discardAndReturn() {

        // Every captured file and its watermark copy is deleted before closing, so a cancelled
        // session leaves none of its photos behind.
        for (int i = 0; i < photoPaths.size(); i++) {
            BitmapUtils.deleteImageWithPath(hostActivity, photoPaths.get(i));
        }
        for (String watermarkPath : watermarkPaths) {
            BitmapUtils.deleteImageWithPath(hostActivity, watermarkPath);
        }
        finishActivity();
    }

    private void finishActivity() {
        finish();
        // The slide-out exit animation pairs with the slide-in animation that start uses.
        overridePendingTransition(0, R.anim.slide_bottom_out);
    }

    private void configurePreview(Camera camera) {
        // Sets the display orientation first, which also stores the rotation values that
        // getPictureRotation reads.
        setDisplayOrientation(camera);

        Camera.Parameters parameters = camera.getParameters();

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is used only if the camera lists it; otherwise the camera's
        // default focus mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        previewSize = CameraUtil.findBestPreviewResolution(camera);
        KLog.d("CameraActivity", "mPreviewSize,width=" + previewSize.width + "height=" + previewSize.height);
        KLog.d("size", "mPreviewSize,width=" + previewSize.width + "height=" + previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // parameters编辑完成，做最后的设置
        camera.setParameters(parameters);
        if (!previewLayoutSet) {
            // Sensor sizes are landscape, so width and height are swapped for the portrait layout.
            // For example, a screen width of 1080 and a 1920x1080 preview give 1080 * 1920 / 1080
            // = 1920, a 1080x1920 preview. The left overlay is then 360x1920 and the top overlay
            // is 1080x640.
            int cutHeight = CameraUtil.screenWidth * previewSize.width / previewSize.height;
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(CameraUtil.screenWidth, cutHeight);
            previewView.setLayoutParams(newParams);
            cameraLine.setLayoutParams(newParams);
            RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(CameraUtil.screenWidth / 3, cutHeight);
            mosaicLeftView.setLayoutParams(leftParams);
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(CameraUtil.screenWidth, cutHeight / 3);
            mosaicTopView.setLayoutParams(topParams);
            previewLayoutSet = true;
        }
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);
    }

    /**
     * Turns the display rotation into degrees and sets the preview rotation. For the back camera
     * this is (sensor - display + 360) % 360; for example, a sensor mounted at 90 with ROTATION_0
     * gives 90. The front-camera branch mirrors the result.
     */
    private void setDisplayOrientation(Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int activityRotation = getWindowManager().getDefaultDisplay().getRotation();
        int displayOrientation = 0;
        switch (activityRotation) {
            case Surface.ROTATION_0:
                displayOrientation = 0;
                break;
            case Surface.ROTATION_90:
                displayOrientation = 90;
                break;
            case Surface.ROTATION_180:
                displayOrientation = 180;
                break;
            case Surface.ROTATION_270:
                displayOrientation = 270;
                break;
            default:
                break;
        }

        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + displayOrientation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - displayOrientation + 360) % 360;
        }
        // Always uses the back-camera formula and is stored together with displayRotation for
        // getPictureRotation.
        sensorOrientation = (info.orientation - displayOrientation + 360) % 360;
        displayRotation = displayOrientation;

        camera.setDisplayOrientation(result);
        KLog.i("CameraActivity", "displayOrientation:" + result);
    }

    /**
     * Both arguments are ignored; every call starts a one-shot autofocus with the shared callback.
     * If the camera is null or autoFocus throws, no callback arrives, so no capture is armed.
     */
    public void focusCamera(boolean continuous, Point focusPos) {
        autoFocus(autoFocusCallback);
    }

    /**
     * Turns a shutter press that is waiting for focus into a pending frame capture. It does
     * nothing when the shutter is idle, for example when focus was started by the sensor or a tap.
     */
    private void resetCaptureState() {
        if (captureState == 0) {
            pendingCapture = 1;
            captureState = -1;
        }
    }

    /**
     * Returns true only when the focus request was handed to the camera.
     */
    private boolean autoFocus(Camera.AutoFocusCallback cb) {
        if (camera == null) {
            return false;
        }
        try {
            camera.autoFocus(cb);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * focus
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            // Autofocus is cancelled before the focus mode is changed. On success, a pending
            // shutter press becomes a capture. On failure the pending press still becomes a
            // capture, and the camera switches to FOCUS_MODE_AUTO and focuses again from this
            // same callback.
            cam.cancelAutoFocus();

            if (success) {
                if (captureState == 0) {
                    resetCaptureState();
                }

                // After a success, the mode is switched back to continuous picture focus, if
                // supported, so the preview keeps refocusing on its own.
                Camera.Parameters parameters = cam.getParameters();
                String newMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                if (parameters.getFocusMode() != newMode && parameters.getSupportedFocusModes().contains(newMode)) {
                    parameters.setFocusMode(newMode);
                    cam.setParameters(parameters);
                }
                KLog.i("CameraActivity", "focus success");
            } else {
                KLog.i("CameraActivity", "continuous focus failed, switch to auto focus mode");
                resetCaptureState();

                Camera.Parameters parameters = cam.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                cam.setParameters(parameters);
                // Every failure starts another autofocus with this same callback, so focusing
                // repeats until it succeeds.
                cam.autoFocus(autoFocusCallback);
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses the field, which is the same holder as previewView.getHolder(). This does nothing
        // when the camera is not open yet; onResume then starts the preview.
        startPreview(camera, surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        // A size or format change restarts the preview. configurePreview runs again, but the view
        // layout is kept because previewLayoutSet is already true.
        camera.stopPreview();
        startPreview(camera, surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released with the surface, which leaves the field null so onResume opens
        // it again.
        releaseCamera();
    }

    public int getPictureRotation() {
        // Sums the sensor angle, the orientation remembered at capture time and the display
        // rotation, modulo 360. For example, 90 + 0 + 0 = 90; if the listener reports 270, the sum
        // 360 wraps to 0.
        return (sensorOrientation + orientationListener.getRememberedNormalOrientation() + displayRotation) % 360;
    }

    private void subscribeResults() {
        // The subscription is bound to DESTROY, so results posted after the activity is destroyed
        // are not delivered to it.
        RxBus.getInstance()
                .toFlowable(TakePictureResult.class)
                .compose(this.<TakePictureResult>bindEvent(ActivityEvent.DESTROY))
                .compose(RxUtil.<TakePictureResult>rxSchedulerHelper())
                .subscribe(result -> handlePictureResult(result));
    }

    /**
     * An added result appends to photoPaths, makes a watermark copy and, in mode 3, appends to the
     * current face. A remove result deletes the newest file. In mode 3 that is the newest photo of
     * the current face, which is also the last entry of photoPaths, because photos are only added
     * to the current face. The watermark path is removed with it, so the two lists stay parallel.
     */
    private void handlePictureResult(TakePictureResult result) throws Exception {
        List<String> currentGroupList = null;
        if (pictureMode == 3) {
            currentGroupList = groupPaths.get(groupIndex);
        }
        if (result.isAdd) {
            photoPaths.add(result.mPath);

            if (watermarkEnabled) {
                addWatermark(result.mPath);
            }
            if (pictureMode == 3) {
                currentGroupList.add(result.mPath);
                groupPaths.put(groupIndex, currentGroupList);
            }
        } else {
            if (pictureMode == 3) {
                BitmapUtils.deleteImageWithPath(hostActivity, currentGroupList.get(currentGroupList.size() - 1));
                currentGroupList.remove(currentGroupList.size() - 1);
                groupPaths.put(groupIndex, currentGroupList);
            } else {
                BitmapUtils.deleteImageWithPath(hostActivity, photoPaths.get(photoPaths.size() - 1));
            }
            photoPaths.remove(photoPaths.size() - 1);
            if (watermarkEnabled) {
                BitmapUtils.deleteImageWithPath(hostActivity, watermarkPaths.remove(watermarkPaths.size() - 1));
            }
        }
        refreshUi();
    }

    /**
     * Redraws the counter, thumbnail and overlap hint from the current list: all photos, or the
     * current face in mode 3. With several columns, for example 3 columns and 7 photos, the column
     * index is 7 / 3 + 1 = 3 and that column has 7 - 2 * 3 = 1 photo.
     */
    private void refreshUi() {
        if (photoPaths == null) {
            return;
        }
        if (pictureMode == 3) {
            if (groupPaths == null) {
                return;
            }
            if (groupPaths.get(groupIndex).size() > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(hostActivity, thumbnailView, groupPaths.get(groupIndex).get(groupPaths.get(groupIndex).size() - 1), 324, 576);
                deleteButton.setVisibility(View.VISIBLE);
                modeGroup.setVisibility(View.INVISIBLE);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                thumbnailView.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
                modeGroup.setVisibility(View.VISIBLE);
            }

            if (columnCount == 1) {
                countText.setText("第 " + (groupIndex + 1) + " 面 " + groupPaths.get(groupIndex).size() + " 张");
                if (groupPaths.get(groupIndex).size() > 0) {
                    mosaicLeftView.setVisibility(View.VISIBLE);
                    ImageLoader.getCutedWidthPic(mosaicLeftView, groupPaths.get(groupIndex).get(groupPaths.get(groupIndex).size() - 1), 0.3f);
                } else {
                    mosaicLeftView.setVisibility(View.INVISIBLE);
                }
            } else {
                int columnIndex = groupPaths.get(groupIndex).size() / columnCount + 1;
                if (columnIndex == 1) {
                    countText.setText("第 " + (groupIndex + 1) + " 面 " + "第 " + columnIndex + " 列 " + groupPaths.get(groupIndex).size() + " 张");
                } else {
                    countText.setText("第 " + (groupIndex + 1) + " 面 " + "第 " + columnIndex + " 列 " + (groupPaths.get(groupIndex).size() - (columnIndex - 1) * columnCount) + " 张");
                }
                if (groupPaths.get(groupIndex).size() > 0) {
                    //mod 等于0，可以放左边了
                    if (groupPaths.get(groupIndex).size() % columnCount == 0) {
                        mosaicTopView.setVisibility(View.INVISIBLE);
                        mosaicLeftView.setVisibility(View.VISIBLE);
                        ImageLoader.getCutedWidthPic(mosaicLeftView, groupPaths.get(groupIndex).get(groupPaths.get(groupIndex).size() - columnCount), 0.3f);
                    } else {
                        mosaicTopView.setVisibility(View.VISIBLE);
                        mosaicLeftView.setVisibility(View.INVISIBLE);
                        ImageLoader.getCutedHeightPic(mosaicTopView, groupPaths.get(groupIndex).get(groupPaths.get(groupIndex).size() - 1), 0.3f);
                    }
                } else {
                    mosaicTopView.setVisibility(View.INVISIBLE);
                    mosaicLeftView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (columnCount == 1) {
                countText.setText(photoPaths.size() + " 张");
                if (photoPaths.size() > 0) {
                    mosaicLeftView.setVisibility(View.VISIBLE);
                    ImageLoader.getCutedWidthPic(mosaicLeftView, photoPaths.get(photoPaths.size() - 1), 0.3f);
                } else {
                    mosaicLeftView.setVisibility(View.INVISIBLE);
                }
            } else {
                int columnIndex = photoPaths.size() / columnCount + 1;
                if (columnIndex == 1) {
                    countText.setText("第 " + columnIndex + " 列 " + photoPaths.size() + " 张");
                } else {
                    countText.setText("第 " + columnIndex + " 列 " + (photoPaths.size() - (columnIndex - 1) * columnCount) + " 张");
                }
                if (photoPaths.size() > 0) {
                    //mod 等于0，可以放左边了
                    if (photoPaths.size() % columnCount == 0) {
                        mosaicTopView.setVisibility(View.INVISIBLE);
                        mosaicLeftView.setVisibility(View.VISIBLE);
                        ImageLoader.getCutedWidthPic(mosaicLeftView, photoPaths.get(photoPaths.size() - columnCount), 0.3f);
                    } else {
                        mosaicTopView.setVisibility(View.VISIBLE);
                        mosaicLeftView.setVisibility(View.INVISIBLE);
                        ImageLoader.getCutedHeightPic(mosaicTopView, photoPaths.get(photoPaths.size() - 1), 0.3f);
                    }
                } else {
                    mosaicTopView.setVisibility(View.INVISIBLE);
                    mosaicLeftView.setVisibility(View.INVISIBLE);
                }
            }
            // The radio group is shown only while there are no photos, so the column count can be
            // changed only before shooting.
            if (photoPaths.size() > 0) {
                thumbnailView.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                ImageLoader.onDisplayImage(hostActivity, thumbnailView, photoPaths.get(photoPaths.size() - 1), 324, 576);
                deleteButton.setVisibility(View.VISIBLE);
                modeGroup.setVisibility(View.INVISIBLE);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                thumbnailView.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
                modeGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setupView already enables the listener before the first onStart; this enables it again
        // after each onStop.
        orientationListener.enable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        orientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        // Releases the camera as releaseCamera does. shutdown accepts no new work, but an encode
        // task already queued still runs and writes its file.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onFocus() {
        // Called by SensorControler. If the shutter is waiting, the resulting focus callback also
        // arms the capture.
        focusCamera(false, null);
    }

    private void showDeleteDialog() {
        // The dialog is built once and reused. Its buttons are set again on each show.
        if (deleteDialog == null) {
            deleteDialog = new MaterialDialog(hostActivity);
            deleteDialog.setMessage(R.string.delete_last_image);
        }
        deleteDialog.setNegativeButton(R.string.lm_cancle, view -> onDeleteCancel(view));
        deleteDialog.setPositiveButton(R.string.lm_ok, view -> onDeleteConfirm(view));
        deleteDialog.show();
    }

    private void onDeleteCancel(View view) {
        deleteDialog.dismiss();
    }

    private void onDeleteConfirm(View view) {
        deleteDialog.dismiss();
        // Deletion is posted as a remove event, so adding and removing both change the lists only
        // inside handlePictureResult.
        RxBus.getInstance().post(new TakePictureResult(null, false));
    }

    private void addWatermark(String originPath) {
        String watermarkPath = FileUtils.genFileName("-wm");
        Bitmap bitmap = FileUtils.getDiskBitmap(originPath.replace("file://", ""));
        Bitmap watermarkBitmap = ImageUtil.drawTextToRightBottom(this, bitmap, watermarkAddress + " " + watermarkTime, 14, ContextCompat.getColor(this, R.color.color_red_text), 10, 10);
        FileUtils.saveImgToDisk(watermarkPath, watermarkBitmap);
        watermarkPaths.add(watermarkPath);
    }
}
