/*
 * Runs a camera capture screen that collects sample images for one target label, which comes from
 * the "target_label" extra. The live preview keeps a copy of the latest NV21 frame. The capture
 * button turns that frame into a bitmap, writes it to the cache directory and hands the path to
 * CropActivity. The cropped result is sent to the /api/rembg_crop endpoint, so the user can pick
 * either the background-removed image or the plain crop. Picked images stay in memory in two
 * parallel lists, bitmap and type, next to the stored history for the label, and the thumbnail
 * strip is rebuilt from both after every change. Saving writes each bitmap through
 * LocalImageManager with a ".type" sidecar file and finishes with the saved paths and types as the
 * result.
 */
package com.dortenia.gpadc.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.displaydemo.R;
import com.dortenia.gpadc.demo.network.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives preview frames as the camera callback; startCamera supplies the frame buffers and
 * onPreviewFrame hands each one back after copying it.
 */
public class SmartCaptureActivity extends Activity implements Camera.PreviewCallback {
    private static final String TAG = "SmartCapture";
    /**
     * Request code that links the startActivityForResult call for CropActivity to the branch that
     * handles it in onActivityResult.
     */
    private static final int REQUEST_CROP = 1001;
    /**
     * Preferences file read only for the camera index; a stored index outside 0..count-1 falls
     * back to camera 0.
     */
    private static final String PREFS = "live_prefs";
    private static final String KEY_CAMERA_INDEX = "camera_index";

    // 摄像头相关
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * Guards startCamera so the two delayed start attempts in onCreate open the camera at most
     * once; stopCamera clears it.
     */
    private boolean mIsCameraOpened = false;
    private int mCameraId = -1;
    /**
     * Copy of the most recent NV21 preview frame, mPreviewW*mPreviewH*3/2 bytes, and null until
     * the first frame arrives; volatile so the reference read by createScreenshotBitmap is the
     * latest one published by onPreviewFrame.
     */
    private volatile byte[] mLastPreviewFrame;
    /**
     * Default preview size; startCamera replaces it with the supported size closest to 640x480,
     * and createScreenshotBitmap decodes the frame with these dimensions, so they must match the
     * buffer layout.
     */
    private int mPreviewW = 640;
    private int mPreviewH = 480;

    // 目标信息
    private String mTargetLabel = "产品";

    // UI
    private Button mBtnCapture, mBtnSaveBack;
    private TextView mTvCurrentLabel, mTvTotalCount, mTipThumbCount, mTvModeHint;
    private LinearLayout mThumbContainer;

    // 存储
    private static final int MAX_IMAGES_PER_CATEGORY = 20;
    private LocalImageManager mLocalManager;
    /**
     * Replaced as a whole by the list loaded on a background thread in loadHistoryImages; history
     * thumbnails refer into it by position.
     */
    private List<LocalImageManager.LocalImageItem> mHistoryImages = new ArrayList<>();
    /**
     * Parallel to mNewImageTypes: entry i of both lists describes the same unsaved capture, so
     * every add or remove must touch both at the same index.
     */
    private List<Bitmap> mNewCapturedBitmaps = new ArrayList<>();
    private List<String> mNewImageTypes = new ArrayList<>();
    /**
     * Number of unsaved captures, kept equal to mNewCapturedBitmaps.size() and used for the limit
     * check, the save button and the result.
     */
    private int mNewCaptureCount = 0;

    // ClipHelper
    private ClipHelper mClipHelper;
    /**
     * Main-thread handler for the delayed camera starts; onDestroy removes its pending callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_capture);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.d(TAG, "========== SmartCaptureActivity onCreate ==========");

        // A missing extra falls back to the default label.
        mTargetLabel = getIntent().getStringExtra("target_label");
        if (mTargetLabel == null) mTargetLabel = "产品";

        mClipHelper = ClipHelper.getInstance(this);
        mLocalManager = new LocalImageManager(this);

        // initViews must run before loadHistoryImages because the loader's refresh needs the
        // thumbnail container; the refresh inside initViews shows the empty state until the
        // history arrives.
        initViews();
        loadHistoryImages();

        // SurfaceHolder 回调
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "surfaceCreated");
                // Opening the camera waits 300 ms after the surface exists; the mIsCameraOpened
                // check skips the open when the fallback has already done it.
                mHandler.postDelayed(() -> {
                    if (!mIsCameraOpened) startCamera();
                }, 300);
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "surfaceDestroyed");
                // Releases the camera when the surface goes away; a later surfaceCreated opens it
                // again through the delayed start.
                stopCamera();
            }
        });

        // 备用启动
        mHandler.postDelayed(() -> {
            if (!mIsCameraOpened) startCamera();
        }, 1500);
    }

    private void initViews() {
        mSurfaceView = findViewById(R.id.surfaceViewCamera1);
        mTvCurrentLabel = findViewById(R.id.tv_current_label);

        // Labels that ClipHelper reports as excluded get an orange "CLIP only" banner, and their
        // captures are later forced to the "clip_only" type.
        boolean isExclude = mClipHelper != null && mClipHelper.isExclude(mTargetLabel);
        if (isExclude) {
            mTvCurrentLabel.setText("🚫 排除项: " + mTargetLabel + " (仅CLIP)");
            mTvCurrentLabel.setTextColor(Color.parseColor("#FF9800"));
        } else {
            mTvCurrentLabel.setText("📷 正在采集: " + mTargetLabel);
            mTvCurrentLabel.setTextColor(Color.WHITE);
        }
        mTvCurrentLabel.setVisibility(View.VISIBLE);

        mTvTotalCount = findViewById(R.id.tv_total_count);
        mTvTotalCount.setVisibility(View.VISIBLE);

        mTipThumbCount = findViewById(R.id.tip_thumb_count);

        mTvModeHint = findViewById(R.id.tv_mode_hint);
        mTvModeHint.setText("📸 点击「拍照」→ 手动拉框裁剪");
        mTvModeHint.setTextColor(Color.parseColor("#4CAF50"));

        // 返回按钮
        Button btnBack = findViewById(R.id.btn_back_smart);
        // Back never writes captures to storage. When there are unsaved ones it still returns
        // RESULT_OK with the label and their count; otherwise no result is set before finishing.
        btnBack.setOnClickListener(v -> {
            if (mNewCaptureCount > 0) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("image_count", mNewCaptureCount);
                resultIntent.putExtra("label", mTargetLabel);
                setResult(RESULT_OK, resultIntent);
            }
            finish();
        });

        // 拍照按钮
        mBtnCapture = findViewById(R.id.btn_capture);
        mBtnCapture.setOnClickListener(v -> takeScreenshotAndOpenCrop());

        // 保存按钮
        mBtnSaveBack = findViewById(R.id.btn_save_back);
        mBtnSaveBack.setText("保存 (0)");
        // Save stays disabled until refreshAllThumbnails sees at least one new capture.
        mBtnSaveBack.setEnabled(false);
        mBtnSaveBack.setOnClickListener(v -> {
            if (mNewCaptureCount == 0) {
                Toast.makeText(this, "⚠️ 还没有新拍照", Toast.LENGTH_SHORT).show();
                return;
            }
            saveAllAndReturn();
        });

        mThumbContainer = findViewById(R.id.thumb_container);
        refreshAllThumbnails();
    }

    // ========== 拍照 → 打开 CropActivity ==========
    private void takeScreenshotAndOpenCrop() {
        // Stops at the cap counting both stored and unsaved images; for example, 18 history plus 2
        // new makes 20 and blocks another capture.
        if (mHistoryImages.size() + mNewCaptureCount >= MAX_IMAGES_PER_CATEGORY) {
            Toast.makeText(this, "⚠️ 已达到最大 " + MAX_IMAGES_PER_CATEGORY + " 张图片", Toast.LENGTH_SHORT).show();
            return;
        }

        Bitmap screenshot = createScreenshotBitmap();
        if (screenshot == null) {
            Toast.makeText(this, "截屏失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the file path travels to CropActivity, so the in-memory screenshot is recycled
        // right after it is written.
        String imagePath = saveBitmapToCache(screenshot);
        screenshot.recycle();

        if (imagePath == null) {
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // 打开 CropActivity（原始图）
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("crop_image_path", imagePath);
        intent.putExtra("crop_label", mTargetLabel);
        // Tells CropActivity that no box is preset, so the user draws the crop region by hand.
        intent.putExtra("crop_has_box", false);
        startActivityForResult(intent, REQUEST_CROP);
    }

    private String saveBitmapToCache(Bitmap bitmap) {
        try {
            File cacheDir = getCacheDir();
            // Timestamped name so successive captures do not overwrite each other; the method
            // returns the absolute path, or null when creating, compressing or closing the file
            // throws.
            String fileName = "crop_temp_" + System.currentTimeMillis() + ".jpg";
            File file = new File(cacheDir, fileName);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
            Log.d(TAG, "✅ 截图已保存: " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "❌ 保存截图失败", e);
            return null;
        }
    }

    // ========== CropActivity 返回结果 ==========
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
            // CropActivity returns the cropped image as a temp file path plus an optional type
            // string.
            String tempPath = data.getStringExtra("crop_temp_path");
            String imageType = data.getStringExtra("image_type");

            if (tempPath == null) {
                Toast.makeText(this, "裁剪临时文件路径为空", Toast.LENGTH_SHORT).show();
                return;
            }

            File tempFile = new File(tempPath);
            if (!tempFile.exists()) {
                Toast.makeText(this, "裁剪临时文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }

            // 读取裁剪后的图片
            Bitmap croppedRaw = BitmapFactory.decodeFile(tempPath);
            if (croppedRaw == null || croppedRaw.isRecycled()) {
                Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show();
                tempFile.delete();
                return;
            }

            // 删除临时文件
            tempFile.delete();

            // A missing or empty type defaults to "clip_only", the same default that
            // addCaptureImage and saveAllAndReturn use.
            if (imageType == null || imageType.isEmpty()) {
                imageType = "clip_only";
            }

            // 调用抠图 API
            callRembgApi(croppedRaw, imageType);
        } else if (requestCode == REQUEST_CROP && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 调用抠图 API，展示原图+结果图对比，用户选择保存哪张图
     */
    private void callRembgApi(Bitmap originBitmap, String srcImageType) {
        // Needs a device id from the "device_config" preferences; without one the crop is kept as
        // it is and no request is sent.
        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null || deviceId.isEmpty()) {
            runOnUiThread(() -> Toast.makeText(SmartCaptureActivity.this,
                    "获取设备ID失败", Toast.LENGTH_LONG).show());
            addCaptureImage(originBitmap, srcImageType);
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在服务端抠图，请稍候...");
        // Non-cancelable progress dialog, dismissed at the start of both API callbacks and in the
        // JSON construction error branch.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // 转 Base64
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The request body is {"device_id", "image_b64"}, where the image is JPEG at quality 92
        // encoded as Base64 with NO_WRAP, so the string has no line breaks inside the JSON.
        originBitmap.compress(Bitmap.CompressFormat.JPEG, 92, bos);
        byte[] bytes = bos.toByteArray();
        String base64Img = Base64.encodeToString(bytes, Base64.NO_WRAP);

        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("device_id", deviceId);
            reqJson.put("image_b64", base64Img);
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(SmartCaptureActivity.this, "构造请求异常", Toast.LENGTH_SHORT).show();
            addCaptureImage(originBitmap, srcImageType);
            return;
        }

        ApiClient.postJson("/api/rembg_crop", reqJson.toString(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject resp = new JSONObject(response);
                    // Goes on only when "code" is 0 and "png_b64" is present; optInt yields -1
                    // when the code is missing. Otherwise the cropped original is kept.
                    int code = resp.optInt("code", -1);
                    String pngB64 = resp.optString("png_b64", null);

                    if (code != 0 || pngB64 == null) {
                        runOnUiThread(() -> Toast.makeText(SmartCaptureActivity.this,
                                "抠图失败，将直接使用裁剪原图", Toast.LENGTH_SHORT).show());
                        addCaptureImage(originBitmap, srcImageType);
                        return;
                    }

                    byte[] pngRaw = Base64.decode(pngB64, Base64.NO_WRAP);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // ARGB_8888 keeps the alpha channel of the returned PNG, so removed background
                    // stays transparent.
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap rembgBitmap = BitmapFactory.decodeByteArray(pngRaw, 0, pngRaw.length, opts);

                    runOnUiThread(() -> {
                        View selectView = LayoutInflater.from(SmartCaptureActivity.this)
                                .inflate(R.layout.dialog_choose_rembg_result, null);
                        ImageView ivRembg = selectView.findViewById(R.id.iv_rembg_result);
                        ImageView ivOrigin = selectView.findViewById(R.id.iv_origin_crop);
                        Button btnCancel = selectView.findViewById(R.id.btn_choose_cancel);
                        Button btnRembg = selectView.findViewById(R.id.btn_choose_rembg);
                        Button btnOrigin = selectView.findViewById(R.id.btn_choose_origin);

                        ivRembg.setImageBitmap(rembgBitmap);
                        ivOrigin.setImageBitmap(originBitmap);

                        // Non-cancelable dialog that shows both images; the buttons decide which
                        // bitmap goes to addCaptureImage, and cancel adds neither.
                        AlertDialog dlg = new AlertDialog.Builder(SmartCaptureActivity.this)
                                .setView(selectView)
                                .setCancelable(false)
                                .create();
                        dlg.show();

                        btnCancel.setOnClickListener(v -> dlg.dismiss());
                        btnRembg.setOnClickListener(v -> {
                            addCaptureImage(rembgBitmap, srcImageType);
                            dlg.dismiss();
                        });
                        btnOrigin.setOnClickListener(v -> {
                            addCaptureImage(originBitmap, srcImageType);
                            dlg.dismiss();
                        });
                    });

                } catch (JSONException e) {
                    // A malformed response body falls back to keeping the cropped original.
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(SmartCaptureActivity.this,
                            "解析响应失败", Toast.LENGTH_SHORT).show());
                    addCaptureImage(originBitmap, srcImageType);
                }
            }

            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    new AlertDialog.Builder(SmartCaptureActivity.this)
                            .setTitle("网络请求失败")
                            .setMessage("无法连接抠图服务，将直接使用裁剪原图\n错误：" + error)
                            .setPositiveButton("确定", null)
                            .show();
                });
                // A failed request also keeps the cropped original, after a dialog that shows the
                // error text.
                addCaptureImage(originBitmap, srcImageType);
            }
        });
    }

    // ========== 加载历史图片 ==========
    private void loadHistoryImages() {
        // Reads the stored images for the label off the main thread, then rebuilds the thumbnails
        // on the UI thread.
        new Thread(() -> {
            try {
                mHistoryImages = mLocalManager.getImagesByLabel(mTargetLabel);
                Log.d(TAG, "✅ 加载历史图片: " + mHistoryImages.size() + " 张");
                runOnUiThread(this::refreshAllThumbnails);
            } catch (Exception e) {
                Log.e(TAG, "加载历史图片失败", e);
            }
        }).start();
    }

    // ========== 相机管理 ==========
    private boolean startCamera() {
        // Returns true at once when the camera is already open, and false when the surface is
        // missing or not yet valid, so a later attempt can retry.
        if (mIsCameraOpened) return true;
        if (mSurfaceHolder == null || mSurfaceHolder.getSurface() == null
                || !mSurfaceHolder.getSurface().isValid()) {
            Log.e(TAG, "Surface 无效");
            return false;
        }
        try {
            int num = Camera.getNumberOfCameras();
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // The camera index comes from KEY_CAMERA_INDEX in PREFS; for example, a stored 2 with
            // only two cameras (valid 0..1) is reset to 0.
            int index = sp.getInt(KEY_CAMERA_INDEX, 0);
            if (index < 0 || index >= num) index = 0;
            mCameraId = index;

            mCamera = Camera.open(mCameraId);
            if (mCamera == null) return false;

            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null && !sizes.isEmpty()) {
                // Picks the supported size with the smallest |w-640|+|h-480|. Among 1280x720
                // (880), 640x480 (0) and 320x240 (480) it picks 640x480. minDiff starts at 9999,
                // so if no size gets below that, the first size is used.
                int best = 0, minDiff = 9999;
                for (int i = 0; i < sizes.size(); i++) {
                    Camera.Size size = sizes.get(i);
                    if (size == null) continue;
                    int diff = Math.abs(size.width - 640) + Math.abs(size.height - 480);
                    if (diff < minDiff) {
                        minDiff = diff;
                        best = i;
                    }
                }
                Camera.Size selectedSize = sizes.get(best);
                if (selectedSize != null) {
                    mPreviewW = selectedSize.width;
                    mPreviewH = selectedSize.height;
                }
            } else {
                mPreviewW = 640;
                mPreviewH = 480;
            }

            params.setPreviewSize(mPreviewW, mPreviewH);
            mCamera.setParameters(params);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setDisplayOrientation(0);

            // NV21 needs w*h luma bytes plus w*h/2 interleaved chroma bytes; 640x480 gives 460800.
            // Three buffers let the camera fill one while the others stay queued.
            int bufSize = mPreviewW * mPreviewH * 3 / 2;
            byte[][] buffers = new byte[3][bufSize];
            for (byte[] b : buffers) {
                mCamera.addCallbackBuffer(b);
            }
            // In with-buffer mode each frame arrives in one of the queued buffers, which must be
            // handed back through addCallbackBuffer, or frames stop once the queue runs dry.
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
            mIsCameraOpened = true;
            Log.d(TAG, "✅ 相机启动成功 " + mPreviewW + "x" + mPreviewH);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "❌ 相机启动失败", e);
            // Releases a camera opened before the failure so a later start can open it again.
            if (mCamera != null) {
                try { mCamera.release(); } catch (Exception ex) {}
                mCamera = null;
            }
            return false;
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            try {
                // Clears the preview callback before stopping, so no more frames reach
                // onPreviewFrame.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                Log.e(TAG, "释放相机失败", e);
            }
            mCamera = null;
        }
        // Cleared even when no camera was held, so the next startCamera can proceed.
        mIsCameraOpened = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) return;
        // Clones the frame before returning the buffer, because the camera overwrites the returned
        // array with a later frame.
        mLastPreviewFrame = data.clone();
        if (mCamera != null) {
            mCamera.addCallbackBuffer(data);
        }
    }

    // ========== 缩略图管理 ==========
    private void refreshAllThumbnails() {
        // There is nothing to draw before initViews has bound the container.
        if (mThumbContainer == null) return;

        // Rebuilds the whole strip each time, so every thumbnail's delete button carries the
        // current list index.
        mThumbContainer.removeAllViews();

        int historyCount = mHistoryImages.size();
        int newCount = mNewCaptureCount;
        int totalCount = historyCount + newCount;

        boolean isExclude = mClipHelper != null && mClipHelper.isExclude(mTargetLabel);

        // Counter text; for example, 3 history and 2 new show new 2/20 and history 3, with a total
        // of 5/20.
        String tipText = "📸 新增 " + newCount + "/" + MAX_IMAGES_PER_CATEGORY
                + "  历史 " + historyCount + " 张";
        if (isExclude) tipText += " 🚫 仅CLIP";
        if (mTipThumbCount != null) mTipThumbCount.setText(tipText);
        if (mTvTotalCount != null) {
            mTvTotalCount.setText("📊 共 " + totalCount + "/" + MAX_IMAGES_PER_CATEGORY + " 张"
                    + (isExclude ? " 🚫" : ""));
        }

        // Save is enabled only while there is at least one unsaved capture.
        if (mBtnSaveBack != null) {
            if (newCount > 0) {
                mBtnSaveBack.setText("保存 (" + newCount + ")" + (isExclude ? " 🚫" : ""));
                mBtnSaveBack.setEnabled(true);
            } else {
                mBtnSaveBack.setText("保存 (0)");
                mBtnSaveBack.setEnabled(false);
            }
        }

        for (int i = 0; i < mHistoryImages.size(); i++) {
            View thumbView = createHistoryThumbView(mHistoryImages.get(i), i);
            mThumbContainer.addView(thumbView);
        }

        // Recycled bitmaps are skipped, but the index passed on is still the list position, so
        // deletes reach the right entry.
        for (int i = 0; i < mNewCapturedBitmaps.size(); i++) {
            final int index = i;
            Bitmap bmp = mNewCapturedBitmaps.get(index);
            if (bmp != null && !bmp.isRecycled()) {
                View thumbView = createNewThumbView(bmp, index);
                mThumbContainer.addView(thumbView);
            }
        }

        // Placeholder shown when there are neither stored nor new images.
        if (historyCount == 0 && newCount == 0) {
            TextView emptyTv = new TextView(this);
            emptyTv.setText("📭 暂无图片，点击「拍照」截屏裁剪" + (isExclude ? " (仅CLIP)" : ""));
            emptyTv.setTextColor(0x88FFFFFF);
            emptyTv.setTextSize(13);
            emptyTv.setPadding(16, 0, 16, 0);
            emptyTv.setGravity(Gravity.CENTER_VERTICAL);
            mThumbContainer.addView(emptyTv);
        }
    }

    private View createHistoryThumbView(LocalImageManager.LocalImageItem item, int position) {
        RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(8, 8, 8, 8);

        FrameLayout imageContainer = new FrameLayout(this);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(120, 120);
        imageContainer.setLayoutParams(imgParams);

        ImageView thumbIv = new ImageView(this);
        thumbIv.setLayoutParams(new FrameLayout.LayoutParams(120, 120));
        thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail comes from LocalImageManager by file path; tapping opens the full file
        // through showBigImageFromPath.
        Bitmap thumb = mLocalManager.getThumbnail(item.filePath);
        if (thumb != null) thumbIv.setImageBitmap(thumb);
        else thumbIv.setImageResource(android.R.drawable.ic_menu_camera);
        String path = item.filePath;
        thumbIv.setOnClickListener(v -> showBigImageFromPath(path));
        imageContainer.addView(thumbIv);

        Button deleteBtn = new Button(this);
        deleteBtn.setText("X");
        deleteBtn.setTextSize(10);
        deleteBtn.setTextColor(Color.WHITE);
        deleteBtn.setBackgroundColor(Color.parseColor("#CCFF0000"));
        deleteBtn.setPadding(4, 0, 4, 0);
        deleteBtn.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(36, 36);
        deleteParams.gravity = Gravity.TOP | Gravity.END;
        deleteBtn.setLayoutParams(deleteParams);
        imageContainer.addView(deleteBtn);
        container.addView(imageContainer);

        // The position is the index in mHistoryImages as of the last rebuild.
        deleteBtn.setOnClickListener(v -> deleteSingleImage(position, true));
        return container;
    }

    private View createNewThumbView(Bitmap bmp, int index) {
        RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(8, 8, 8, 8);

        FrameLayout imageContainer = new FrameLayout(this);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(120, 120);
        imageContainer.setLayoutParams(imgParams);

        ImageView thumbIv = new ImageView(this);
        thumbIv.setLayoutParams(new FrameLayout.LayoutParams(120, 120));
        thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Scales a separate 120x120 copy for the strip; tapping shows the full-size capture
        // bitmap.
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, 120, 120, true);
        thumbIv.setImageBitmap(thumb);
        thumbIv.setOnClickListener(v -> showBigImageDialog(bmp));
        imageContainer.addView(thumbIv);

        boolean isExclude = mClipHelper != null && mClipHelper.isExclude(mTargetLabel);

        TextView tagTv = new TextView(this);
        if (isExclude) {
            tagTv.setText("🚫");
            tagTv.setTextColor(Color.parseColor("#FF9800"));
        } else {
            tagTv.setText("🆕");
            tagTv.setTextColor(Color.parseColor("#4CAF50"));
        }
        tagTv.setTextSize(12);
        tagTv.setGravity(Gravity.CENTER);
        tagTv.setPadding(0, 4, 0, 0);

        Button deleteBtn = new Button(this);
        deleteBtn.setText("X");
        deleteBtn.setTextSize(10);
        deleteBtn.setTextColor(Color.WHITE);
        deleteBtn.setBackgroundColor(Color.parseColor("#CCFF0000"));
        deleteBtn.setPadding(4, 0, 4, 0);
        deleteBtn.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(38, 38);
        deleteParams.gravity = Gravity.TOP | Gravity.END;
        deleteBtn.setLayoutParams(deleteParams);
        imageContainer.addView(deleteBtn);
        container.addView(imageContainer);

        // Removes this entry from the unsaved lists by the index it had at the last rebuild.
        deleteBtn.setOnClickListener(v -> deleteSingleImage(index, false));
        return container;
    }

    /**
     * Removes either a stored image (the file, its ".type" sidecar, the LocalImageManager record
     * and the list entry) or an unsaved capture, then rebuilds the strip so the remaining
     * thumbnails get shifted indices. An out-of-range index changes nothing but still refreshes
     * the strip and shows the toast.
     */
    private void deleteSingleImage(int index, boolean isHistory) {
        if (isHistory) {
            if (index < mHistoryImages.size()) {
                LocalImageManager.LocalImageItem item = mHistoryImages.get(index);
                new File(item.filePath).delete();
                deleteImageTypeFile(item.filePath);
                mLocalManager.deleteImage(item.filePath);
                mHistoryImages.remove(index);
            }
        } else {
            if (index < mNewCapturedBitmaps.size()) {
                Bitmap bmp = mNewCapturedBitmaps.get(index);
                // The bitmap is recycled because the list was its only holder here.
                if (bmp != null && !bmp.isRecycled()) bmp.recycle();
                mNewCapturedBitmaps.remove(index);
                // Removes the type at the same index to keep the two lists parallel.
                if (index < mNewImageTypes.size()) mNewImageTypes.remove(index);
                mNewCaptureCount = mNewCapturedBitmaps.size();
            }
        }
        refreshAllThumbnails();
        Toast.makeText(this, "✅ 已删除", Toast.LENGTH_SHORT).show();
    }

    private void deleteImageTypeFile(String imagePath) {
        if (imagePath == null) return;
        try {
            // The sidecar holding the image type lives beside the image as "<path>.type"; errors
            // are ignored.
            File typeFile = new File(imagePath + ".type");
            if (typeFile.exists()) typeFile.delete();
        } catch (Exception e) {}
    }

    /**
     * Appends one capture to the unsaved lists. It is called from the dialog buttons and from the
     * API fallback paths, so the UI update goes through runOnUiThread.
     */
    private void addCaptureImage(Bitmap bitmap, String imageType) {
        if (imageType == null) imageType = "clip_only";

        // Excluded labels always store "clip_only", whatever type CropActivity returned.
        if (mClipHelper != null && mClipHelper.isExclude(mTargetLabel)) {
            imageType = "clip_only";
        }

        mNewCapturedBitmaps.add(bitmap);
        mNewImageTypes.add(imageType);
        mNewCaptureCount++;

        runOnUiThread(() -> {
            refreshAllThumbnails();
            Toast.makeText(this, "✅ 已拍照 " + mNewCaptureCount + "/" + MAX_IMAGES_PER_CATEGORY,
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Writes every unsaved capture through LocalImageManager and writes its type sidecar. It then
     * finishes with the label, the number actually saved, and the parallel lists of paths and
     * types.
     */
    private void saveAllAndReturn() {
        if (mNewCapturedBitmaps.isEmpty()) {
            Toast.makeText(this, "⚠️ 没有新增图片可保存", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isExclude = mClipHelper != null && mClipHelper.isExclude(mTargetLabel);
        Toast.makeText(this, "⏳ 正在保存 " + mNewCaptureCount + " 张图片..."
                + (isExclude ? " (仅CLIP)" : ""), Toast.LENGTH_SHORT).show();

        List<String> savedPaths = new ArrayList<>();
        List<String> savedTypes = new ArrayList<>();
        int savedCount = 0;

        for (int i = 0; i < mNewCapturedBitmaps.size(); i++) {
            Bitmap bmp = mNewCapturedBitmaps.get(i);
            // Falls back to "clip_only" when the types list is shorter than the bitmaps list;
            // excluded labels override any type.
            String type = i < mNewImageTypes.size() ? mNewImageTypes.get(i) : "clip_only";
            if (isExclude) type = "clip_only";
            if (bmp != null && !bmp.isRecycled()) {
                String path = mLocalManager.saveImage(bmp, mTargetLabel);
                // A null path means that save failed; the image is left out of the result and out
                // of savedCount.
                if (path != null) {
                    savedPaths.add(path);
                    savedTypes.add(type);
                    saveImageType(path, type);
                    savedCount++;
                }
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("label", mTargetLabel);
        resultIntent.putExtra("image_count", savedCount);
        // Copies into ArrayList because putStringArrayListExtra takes that type.
        resultIntent.putStringArrayListExtra("saved_paths", new ArrayList<>(savedPaths));
        resultIntent.putStringArrayListExtra("saved_types", new ArrayList<>(savedTypes));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Writes the type string as the sidecar's whole content, using the platform default charset;
     * failures are only logged.
     */
    private void saveImageType(String imagePath, String type) {
        try {
            File typeFile = new File(imagePath + ".type");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(typeFile);
            fos.write(type.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "保存图片类型失败", e);
        }
    }

    private void showBigImageFromPath(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and height, so a 1280x960 file becomes 640x480,
            // a quarter of the pixels; decoding runs off the main thread.
            opts.inSampleSize = 2;
            Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
            runOnUiThread(() -> showBigImageDialog(bm));
        }).start();
    }

    /**
     * Shows the bitmap full screen in a dialog whose zoom buttons drive one shared Matrix; a null
     * or recycled bitmap only shows a toast.
     */
    private void showBigImageDialog(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Toast.makeText(this, "图片无效", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_big_image, null);
        ImageView ivBig = dialogView.findViewById(R.id.iv_big_image);
        Button btnZoomMinus = dialogView.findViewById(R.id.btn_zoom_minus);
        Button btnZoomReset = dialogView.findViewById(R.id.btn_zoom_reset);
        Button btnZoomPlus = dialogView.findViewById(R.id.btn_zoom_plus);

        ivBig.setImageBitmap(bitmap);
        Matrix matrix = new Matrix();
        ivBig.setImageMatrix(matrix);

        AlertDialog dialog = builder.setView(dialogView).create();
        dialog.setCanceledOnTouchOutside(true);
        ivBig.setOnClickListener(v -> dialog.dismiss());

        // Zoom moves in steps of 0.25, kept within 0.3 to 4.0.
        final float zoomStep = 0.25f;
        final float minScale = 0.3f;
        final float maxScale = 4.0f;

        btnZoomPlus.setOnClickListener(v -> {
            float[] values = new float[9]; matrix.getValues(values);
            // The current scale is read from the matrix, and the post-scale factor is the ratio
            // new/current, centred on the view. Going from 1.0 to 1.25 applies 1.25; going from
            // 3.9 to the 4.0 cap applies about 1.026.
            float cs = values[Matrix.MSCALE_X];
            float ns = Math.min(cs + zoomStep, maxScale);
            matrix.postScale(ns/cs, ns/cs, ivBig.getWidth()/2f, ivBig.getHeight()/2f);
            ivBig.setImageMatrix(matrix);
        });
        btnZoomMinus.setOnClickListener(v -> {
            float[] values = new float[9]; matrix.getValues(values);
            float cs = values[Matrix.MSCALE_X];
            float ns = Math.max(cs - zoomStep, minScale);
            matrix.postScale(ns/cs, ns/cs, ivBig.getWidth()/2f, ivBig.getHeight()/2f);
            ivBig.setImageMatrix(matrix);
        });
        btnZoomReset.setOnClickListener(v -> {
            // Reset refits the image instead of leaving the identity matrix.
            matrix.reset(); fitImageToView(ivBig, bitmap, matrix); ivBig.setImageMatrix(matrix);
        });

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Removes the dialog's frame padding and stretches the window over the screen with a
            // black background.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.FILL;
            window.setAttributes(lp);
        }
        // Fitting is posted so it runs after layout, when the ImageView has a nonzero size;
        // fitImageToView does nothing while its width or height is zero.
        ivBig.post(() -> {
            fitImageToView(ivBig, bitmap, matrix);
            ivBig.setImageMatrix(matrix);
        });
    }

    /**
     * Builds a fit-centre matrix: the smaller of the two axis ratios keeps the whole image
     * visible, and the leftover space is split evenly. For a 1080x1920 view and a 640x480 bitmap
     * the ratios are 1.6875 and 4.0, so the scale is 1.6875, the image is 1080x810, dx is 0 and dy
     * is 555.
     */
    private void fitImageToView(ImageView iv, Bitmap bm, Matrix mat) {
        mat.reset();
        int ivW = iv.getWidth(), ivH = iv.getHeight(), bmW = bm.getWidth(), bmH = bm.getHeight();
        if (ivW <= 0 || ivH <= 0) return;
        float scale = Math.min(ivW / (float) bmW, ivH / (float) bmH);
        mat.postScale(scale, scale);
        float dx = (ivW - bmW * scale) / 2f, dy = (ivH - bmH * scale) / 2f;
        mat.postTranslate(dx, dy);
    }

    /**
     * The preferred source is the last preview frame, decoded from NV21 to ARGB. PixelCopy of the
     * SurfaceView is tried only when no frame exists or decoding threw, and only on API 26 and
     * above. The method returns null when both sources fail.
     */
    private Bitmap createScreenshotBitmap() {
        Bitmap result = null;
        int width = mPreviewW > 0 ? mPreviewW : 640;
        int height = mPreviewH > 0 ? mPreviewH : 480;

        if (mLastPreviewFrame != null && mPreviewW > 0 && mPreviewH > 0) {
            try {
                int[] pixels = new int[mPreviewW * mPreviewH];
                decodeYUV420SP(pixels, mLastPreviewFrame, mPreviewW, mPreviewH);
                result = Bitmap.createBitmap(pixels, mPreviewW, mPreviewH, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                Log.e(TAG, "YUV 解码失败", e);
            }
        }

        if (result == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mSurfaceView != null) {
            try {
                Bitmap pixelBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                CountDownLatch latch = new CountDownLatch(1);
                boolean[] success = {false};
                // The callback runs on its own thread, because this one blocks on the latch below.
                HandlerThread copyThread = new HandlerThread("PixelCopy");
                copyThread.start();
                PixelCopy.request(mSurfaceView, pixelBitmap, copyResult -> {
                    success[0] = (copyResult == PixelCopy.SUCCESS);
                    latch.countDown();
                }, new Handler(copyThread.getLooper()));
                // Waits at most 500 ms for the copy callback; the bitmap is kept only when the
                // callback reported SUCCESS, otherwise it is recycled.
                latch.await(500, TimeUnit.MILLISECONDS);
                copyThread.quitSafely();
                if (success[0]) result = pixelBitmap;
                else pixelBitmap.recycle();
            } catch (Exception e) {
                Log.e(TAG, "PixelCopy 异常", e);
            }
        }
        return result;
    }

    // NV21 预览帧 → ARGB 像素
    static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                // Luma is offset by 16 and clamped at 0, as in the limited-range BT.601
                // conversion.
                int y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) y = 0;
                if ((i & 1) == 0) { v = (0xff & yuv420sp[uvp++]) - 128; u = (0xff & yuv420sp[uvp++]) - 128; }
                // Fixed-point arithmetic scaled by 1024 (1192 is about 1.164*1024); the results
                // are clamped to 0..262143, which is 18 bits.
                int y1192 = 1192 * y;
                int r = y1192 + 1634 * v; int g = y1192 - 833 * v - 400 * u; int b = y1192 + 2066 * u;
                r = Math.max(0, Math.min(262143, r));
                g = Math.max(0, Math.min(262143, g));
                b = Math.max(0, Math.min(262143, b));
                // Moves the top 8 of each channel's 18 bits into its ARGB byte, with full alpha.
                // For example, y=235 and u=v=0 give 219*1192=261048 for every channel, and
                // 261048>>10 is 254.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera onPause released when the surface outlived the pause; while the
        // surface is not valid startCamera returns false and surfaceCreated schedules the open.
        if (!mIsCameraOpened) startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; onResume or
        // surfaceCreated reopens it.
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed camera start so it cannot run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        // Recycles the in-memory captures; after this the activity holds no unsaved images.
        for (Bitmap bmp : mNewCapturedBitmaps) {
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        }
        mNewCapturedBitmaps.clear();
        mNewImageTypes.clear();
        stopCamera();
        System.gc();
        Log.d(TAG, "SmartCaptureActivity onDestroy 完成");
    }
}
