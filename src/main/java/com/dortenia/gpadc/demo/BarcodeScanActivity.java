/*
 * Runs a live barcode scanner and returns the first accepted code to the caller. The camera
 * delivers NV21 frames to onPreviewFrame. That callback throttles them and hands a copy to a
 * short-lived worker thread. The worker asks the YOLO detector for a box, crops that region into a
 * Bitmap, enlarges and sharpens it, and passes it to BarcodeDecoder. It then posts overlay, hint
 * and result handling to the UI thread. The camera callback and the worker share mProcessing and
 * the preview size. The camera opens after the surface exists and closes on pause. onDestroy waits
 * briefly for the worker before releasing the native models.
 */
package com.dortenia.gpadc.demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.example.displaydemo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Implementing Camera.PreviewCallback lets this activity receive frames through
 * setPreviewCallbackWithBuffer in openCamera.
 */
public class BarcodeScanActivity extends BaseActivity implements Camera.PreviewCallback {
    private static final String TAG = "BarcodeScanActivity";

    /**
     * Key under which the accepted 13-digit code is put into the result Intent sent with
     * RESULT_OK.
     */
    public static final String EXTRA_RESULT = "barcode_result";
    /**
     * Preferences file and key read by getCameraIndex; an out-of-range stored index falls back to
     * camera 0.
     */
    private static final String PREFS = "live_prefs";
    private static final String KEY_CAMERA_INDEX = "camera_index";

    // ===== 扫码频率(ms) =====
    private static final long SCAN_INTERVAL_MS = 100;

    // ===== 去重窗口(ms) =====
    private static final long DEDUP_MS = 0;

    // ===== 多帧确认次数 =====
    private static final int CONFIRM_FRAMES = 1;

    // ===== EAN13过滤 =====
    private static final boolean STRICT_EAN13_ONLY = true;
    private static final String EAN13_PREFIX = "69";

    // ===== 放大档位（裁剪比例）=====
    private static final float[] ZOOM_STEPS = new float[]{1.00f, 0.70f, 0.50f, 0.35f};
    // 0=中心全帧, 1=70%, 2=50%, 3=35%

    /**
     * 触发提示：距离/尺寸门限（基于“条码边框宽度/画面宽度”）。
     * - 过小 → “条码太小”
     * - 过大 → “条码太近”
     */
    private static final float BARCODE_MIN_WIDTH_RATIO = 0.18f;
    /**
     * updateHint compares these bounds with boundingBox width divided by imageWidth; a ratio
     * between them leaves the current hint text unchanged.
     */
    private static final float BARCODE_MAX_WIDTH_RATIO = 0.75f;

    /**
     * 无条码时判断模糊的阈值（中心区域灰度方差）。
     */
    private static final int BLUR_VARIANCE_THRESHOLD = 60;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private Camera mCamera;
    /**
     * Index of the opened camera, compared in onResume with the stored preference to decide
     * whether to reopen.
     */
    private int mCameraId = 0;

    // ★ 必须 volatile：摄像头线程和工作线程都会读
    private volatile int mPreviewW = 1600;
    /**
     * Defaults only until openCamera writes the chosen and then the actual size. onPreviewFrame
     * copies both into finals, so one worker always uses a single consistent pair.
     */
    private volatile int mPreviewH = 896;

    /**
     * Set to null in onDestroy; onPreviewFrame checks it and captures a local copy, so a running
     * worker keeps its own reference.
     */
    private BarcodeDecoder mDecoder;

    /**
     * May be null when the layout lacks the view, so every use is guarded.
     */
    private ScanOverlayView mOverlay;

    private volatile boolean mScanEnabled = true;
    /**
     * Time of the last frame handed to a worker; frames arriving within SCAN_INTERVAL_MS of it are
     * dropped.
     */
    private volatile long mLastScanMs = 0;

    // 处理中标志：摄像头线程置位、工作线程清除；上一帧还没处理完时跳过新帧。
    private volatile boolean mProcessing = false;

    // YOLO 模型：assets 名 + 落地后的绝对路径（真正传给 native）
    private static final String MODEL_ASSET = "barcode_det.rknn";
    /**
     * Stays assigned even when init returns false, because that case is only logged.
     */
    private BarcodeYoloDetector mYolo;
    private String mYoloModelPath;   // 模型实际落地路径（File 对象在 initYolo() 里）

    // SR 模型：2 倍超分模型
    private static final String SR_MODEL_ASSET = "fsrcnn_2x_gray_fp16.rknn";
    /**
     * Loaded by initSr and released in onDestroy.
     */
    private BarcodeSrDetector mSr;
    private String mSrModelPath;

    // 放大档位索引 0~3
    private int mZoomLevel = 0;

    /**
     * Last text written to tvHint, so the view is touched only when the hint changes; onResume
     * resets it.
     */
    private String mLastHint = "";
    /**
     * Set on the UI thread once a code is accepted; from then on handleResult emits nothing more
     * and updateHint returns early so the "returning" message stays visible.
     */
    private boolean mResultConfirmed = false;

    /**
     * Remains null if construction fails, which turns beep into a no-op.
     */
    private ToneGenerator mTone;

    private TextView tvHint;
    private TextView tvResult;
    private Button btnClose;
    private android.widget.Button btnZoomToggle;

    // 多帧确认
    private final java.util.Map<String, Integer> mSameCountMap = new java.util.HashMap<>();

    // 去重
    private String mConfirmedCode = "";
    /**
     * Last emitted code and its time, used for the DEDUP_MS window in handleResult.
     */
    private long mConfirmedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);

        tvHint = findViewById(R.id.tv_scan_hint);
        tvResult = findViewById(R.id.tv_scan_result);
        btnClose = findViewById(R.id.btn_scan_close);
        mSurfaceView = findViewById(R.id.sv_camera);
        mOverlay = findViewById(R.id.scan_overlay);

        // The decoder and both models are set up before the surface callback is registered, so the
        // first frames find them ready.
        mDecoder = new BarcodeDecoder();
        // 按当前放大档位设置解码裁剪比例
        mDecoder.setCropRatio(ZOOM_STEPS[mZoomLevel]);

        // 初始化 YOLO 提供框；条码内容由 MLKit 解码。
        initYolo();
        // 初始化超分模型（失败不影响主流程）
        initSr();

        try {
            // Volume 90 on the notification stream; any failure is swallowed and leaves mTone
            // null.
            mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
        } catch (Exception ignored) {
        }

        btnClose.setOnClickListener(v -> finish());

        // 检测到条码时提示一次
        if (mOverlay != null) {
            // Short beep and 20 ms vibration whenever the overlay reports a detection, distinct
            // from the longer ACK tone and 60 ms vibration on confirmation.
            mOverlay.setOnDetectedListener(() -> {
                beep(ToneGenerator.TONE_PROP_BEEP, 40);
                vibrate(20);
            });
        }

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // The camera opens 200 ms later on the main looper. The null check avoids a second
                // open if onResume already opened it in the meantime.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mCamera == null) openCamera();
                }, 200);
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Releasing the camera here keeps the preview from staying bound to a surface that
                // no longer exists.
                closeCamera();
            }
        });
    }

    /**
     * Returns the stored index only when it lies in [0, count). For example, a stored 2 with two
     * cameras, or a negative value, gives 0. Zero cameras also gives 0; openCamera handles that
     * case separately.
     */
    private int getCameraIndex() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        int index = sp.getInt(KEY_CAMERA_INDEX, 0);
        int count = Camera.getNumberOfCameras();
        if (count <= 0) return 0;
        if (index < 0 || index >= count) return 0;
        return index;
    }

    /** assets/barcode_det.rknn → 内部目录 → 绝对路径，传给 RKNN 加载 */
    private void initYolo() {
        try {
            File outFile = new File(getFilesDir(), MODEL_ASSET);
            if (!outFile.exists()) {
                // Copied under a temporary name and renamed only when complete, so an interrupted
                // copy never leaves a partial model under the name the check above trusts.
                File tmpFile = new File(getFilesDir(), MODEL_ASSET + ".tmp");
                try (InputStream is = getAssets().open(MODEL_ASSET);
                     OutputStream os = new FileOutputStream(tmpFile)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                }
                tmpFile.renameTo(outFile);
            }
            mYoloModelPath = outFile.getAbsolutePath();
            mYolo = new BarcodeYoloDetector();
            if (!mYolo.init(mYoloModelPath)) {
                Log.e(TAG, "YOLO 初始化失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "initYolo", e);
        }
    }

    /** assets/fsrcnn_2x_gray_fp16.rknn → 内部目录 → 绝对路径，传给 RKNN 加载 */
    private void initSr() {
        try {
            File outFile = new File(getFilesDir(), SR_MODEL_ASSET);
            if (!outFile.exists()) {
                File tmpFile = new File(getFilesDir(), SR_MODEL_ASSET + ".tmp");
                try (InputStream is = getAssets().open(SR_MODEL_ASSET);
                     OutputStream os = new FileOutputStream(tmpFile)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                }
                tmpFile.renameTo(outFile);
            }
            mSrModelPath = outFile.getAbsolutePath();
            mSr = new BarcodeSrDetector();
            if (!mSr.init(mSrModelPath)) {
                Log.e(TAG, "SR 初始化失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "initSr", e);
        }
    }

    /** 从 NV21 的 Y 平面裁出框内灰度图，框过小返回 null */
    private static byte[] cropGray(byte[] nv21, int w, int h, Rect box) {
        if (nv21 == null || box == null) return null;
        int l = Math.max(0, box.left);
        int t = Math.max(0, box.top);
        int r = Math.min(w, box.right);
        int b = Math.min(h, box.bottom);
        int bw = r - l, bh = b - t;
        if (bw < 2 || bh < 2) return null;
        byte[] gray = new byte[bw * bh];
        for (int y = 0; y < bh; y++) {
            System.arraycopy(nv21, (t + y) * w + l, gray, y * bw, bw);
        }
        return gray;
    }

    /** 灰度数组转 ARGB Bitmap */
    private static Bitmap grayToBitmap(byte[] gray, int w, int h) {
        if (gray == null || w <= 0 || h <= 0 || gray.length < w * h) return null;
        int[] pix = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int v = gray[i] & 0xff;
            pix[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
    }

    /** 灰度线性拉伸到 0~255；动态范围过小时原样返回 */
    private static byte[] stretchGray(byte[] gray, int w, int h) {
        if (gray == null || w <= 0 || h <= 0 || gray.length < w * h) return gray;
        int min = 255, max = 0;
        for (int i = 0; i < w * h; i++) {
            int v = gray[i] & 0xff;
            if (v < min) min = v;
            if (v > max) max = v;
        }
        if (max - min < 16) return gray;
        float scale = 255f / (max - min);
        byte[] out = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            int v = gray[i] & 0xff;
            out[i] = (byte) (int) ((v - min) * scale + 0.5f);
        }
        return out;
    }

    /**
     * 把框钳到当前预览帧内，并保证宽高至少为 1。
     */
    private static Rect clampToFrame(Rect r, int w, int h) {
        int l = Math.max(0, r.left);
        int t = Math.max(0, r.top);
        int rr = Math.min(w, r.right);
        int b = Math.min(h, r.bottom);

        if (rr - l < 1) rr = l + 1;
        if (b - t < 1) b = t + 1;
        return new Rect(l, t, rr, b);
    }

    // 放大镜 bitmap 的节流时间戳（~150ms 取一次）
    private long mLastMagMs = 0;

    /**
     * 把 NV21 帧裁切出 ROI 并压成 Bitmap，供 ML Kit 解码用。
     * left/top 先对齐到偶数（NV21 的 UV 平面是半分辨率）。
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int w, int h,
                                       int left, int top, int rw, int rh) {
        if (nv21 == null || w <= 0 || h <= 0) return null;
        // ROI 对齐到偶数
        left = left & ~1; top = top & ~1;
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (left + rw > w) rw = w - left;
        if (top + rh > h) rh = h - top;
        rw = rw & ~1; rh = rh & ~1;
        if (rw < 2 || rh < 2) return null;

        // 裁出 ROI 的 NV21 块：Y 平面和 UV 平面分别逐行拷
        byte[] crop = new byte[rw * rh * 3 / 2];
        for (int y = 0; y < rh; y++) {
            System.arraycopy(nv21, (top + y) * w + left, crop, y * rw, rw);
        }
        int srcUv = w * h;
        int dstUv = rw * rh;
        for (int y = 0; y < rh / 2; y++) {
            // One chroma row covers two luma rows, hence top/2. Copying rw bytes from an even left
            // covers exactly rw/2 V/U pairs.
            System.arraycopy(nv21, srcUv + (top / 2 + y) * w + left,
                    crop, dstUv + y * rw, rw);
        }
        try {
            android.graphics.YuvImage yuv =
                    new android.graphics.YuvImage(crop, ImageFormat.NV21,
                            rw, rh, null);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // A quality-80 JPEG round trip is how the YUV crop becomes a decodable ARGB Bitmap;
            // the result is slightly lossy.
            yuv.compressToJpeg(new Rect(0, 0, rw, rh), 80, bos);
            byte[] jpg = bos.toByteArray();
            return BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        } catch (Exception e) {
            Log.e(TAG, "nv21ToBitmap", e);
            return null;
        }
    }

    /**
     * 识别用增强图：2 倍放大 + 对比度增强 + 轻锐化。
     * 供 decodeFromBitmap 使用，同时作为放大镜预览图。
     */
    private static Bitmap enhanceForPreview(Bitmap src) {
        if (src == null) return null;
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            // 2 倍放大（双线性过滤）给 ML Kit 更多像素
            Bitmap bigger = Bitmap.createScaledBitmap(src, w * 2, h * 2, true);
            Bitmap out = Bitmap.createBitmap(w * 2, h * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);

            Paint paint = new Paint();
            // 对比度增强（围绕 128）
            float contrast = 1.35f;
            float translate = 128f * (1 - contrast);
            ColorMatrix cm = new ColorMatrix(new float[]{
                    contrast, 0, 0, 0, translate,
                    0, contrast, 0, 0, translate,
                    0, 0, contrast, 0, translate,
                    0, 0, 0, 1, 0
            });
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas.drawBitmap(bigger, 0, 0, paint);
            // Only out is returned, so the scaled intermediate is freed right after being drawn.
            bigger.recycle();

            // 轻锐化（面积过大时跳过）
            int area = w * 2 * h * 2;
            // The limit applies to output pixels. Example: a 400x150 region becomes 800x300 =
            // 240000 and is sharpened; 600x300 becomes 720000 and is not.
            if (area <= 630000) sharpen(out);
            Log.d("MagEnhance", "enhance " + w + "x" + h
                    + " -> " + (w * 2) + "x" + (h * 2) + " area=" + area);
            return out;
        } catch (Exception e) {
            Log.e(TAG, "enhanceForPreview", e);
            return src;
        }
    }

    /** 3x3 锐化核，原位处理（黑白条边缘更清晰） */
    private static void sharpen(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        if (w < 3 || h < 3) return;
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        bmp.getPixels(src, 0, w, 0, 0, w, h);
        int[] k = {0, -1, 0, -1, 5, -1, 0, -1, 0};
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int a = (src[y * w + x] >> 24) & 0xff, r = 0, g = 0, b = 0;
                int ki = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int rowSrc = (y + dy) * w + x;
                    for (int dx = -1; dx <= 1; dx++) {
                        int kv = k[ki++];
                        int p = src[rowSrc + dx];
                        r += kv * ((p >> 16) & 0xff);
                        g += kv * ((p >> 8) & 0xff);
                        b += kv * (p & 0xff);
                    }
                }
                dst[y * w + x] = (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        bmp.setPixels(dst, 0, w, 0, 0, w, h);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Bitmap 转灰度数组（RGB 加权）。 */
    private static byte[] bitmapToGray(Bitmap bmp, int w, int h) {
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            gray[i] = (byte) ((r * 77 + g * 151 + b * 28) >> 8); // 灰度加权
        }
        return gray;
    }

    private void openCamera() {
        if (mCamera != null) return;
        try {
            // No camera at all ends the activity with no result set.
            int num = Camera.getNumberOfCameras();
            if (num == 0) {
                Toast.makeText(this, "无摄像头", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            mCameraId = getCameraIndex();
            mCamera = Camera.open(mCameraId);
            if (mCamera == null) {
                Toast.makeText(this, "打开失败", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            Camera.Parameters params = mCamera.getParameters();

            // 优先 2560×1440，没有就 1920×1080，再没有取第一个。
            Camera.Size chosen = null;
            // Sizes are matched exactly; if neither preferred size exists, the driver's first
            // listed size is used.
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            for (Camera.Size s : sizes) {
                if (s.width == 2560 && s.height == 1440) {
                    chosen = s;
                    break;
                }
            }
            if (chosen == null) {
                for (Camera.Size s : sizes) {
                    if (s.width == 1920 && s.height == 1080) {
                        chosen = s;
                        break;
                    }
                }
            }
            if (chosen == null) chosen = sizes.get(0);

            mPreviewW = chosen.width;
            mPreviewH = chosen.height;

            // 设置目标预览尺寸和 NV21 预览格式。
            params.setPreviewSize(mPreviewW, mPreviewH);
            params.setPreviewFormat(ImageFormat.NV21);

            // 优先连续对焦，其次微距/自动对焦。
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            mCamera.setParameters(params);

            // 设置参数后重新读取实际预览尺寸。
            Camera.Size actual = mCamera.getParameters().getPreviewSize();
            if (actual != null && actual.width > 0 && actual.height > 0) {
                mPreviewW = actual.width;
                mPreviewH = actual.height;
            }

            mCamera.setDisplayOrientation(0);
            mCamera.setPreviewDisplay(mSurfaceHolder);

            // 回调缓冲按候选里最大的 NV21 帧尺寸计算。
            int bufSize = mPreviewW * mPreviewH * 3 / 2;
            for (Camera.Size s : sizes) {
                bufSize = Math.max(bufSize, s.width * s.height * 3 / 2);
            }

            // Two buffers let the camera fill one while the other is in use. Each is handed back
            // at the end of onPreviewFrame; without that, delivery stops.
            mCamera.addCallbackBuffer(new byte[bufSize]);
            mCamera.addCallbackBuffer(new byte[bufSize]);
            mCamera.setPreviewCallbackWithBuffer(this);

            mCamera.startPreview();

            tvHint.setText(String.format("将条码对准取景框 (%dx%d)", mPreviewW, mPreviewH));
            Log.d(TAG, "✅ 摄像头打开 index=" + mCameraId + ", " + mPreviewW + "x" + mPreviewH);

        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
            // Any failure while opening finishes the activity without a result.
            finish();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            try {
                // The callback is cleared before stopping. Exceptions are ignored so that mCamera
                // is always nulled and openCamera can run again.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception ignored) {
            }
            mCamera = null;
        }
    }

    /**
     * 预览回调只负责节流和拷贝 NV21，耗时识别丢给新线程。
     * 流程：YOLO 找框 -> 框内 NV21 裁切转 Bitmap -> 增强 -> MLKit 解码。
     * 条码内容以 MLKit 为准，YOLO 只负责把候选位置框出来。
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null && mScanEnabled && mDecoder != null
                && !mProcessing) {   // ★ 上一帧还没处理完就跳过
            long now = System.currentTimeMillis();
            // The gap must strictly exceed SCAN_INTERVAL_MS. mProcessing is raised before the
            // thread starts, so the next frame is skipped even if it arrives at once.
            if (now - mLastScanMs > SCAN_INTERVAL_MS) {
                mLastScanMs = now;
                mProcessing = true;

                // 拷贝整帧 NV21，原缓冲随后归还给摄像头
                byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);
                final int w = mPreviewW;
                final int h = mPreviewH;
                // Captured locals keep this worker working after onDestroy nulls the fields.
                final BarcodeDecoder dec = mDecoder;
                final BarcodeYoloDetector yolo = mYolo;
                final BarcodeSrDetector sr = mSr;

                new Thread(() -> {
                    try {
                        // 1. YOLO 只负责找全帧候选框
                        Rect yoloBox = null;
                        float[] det = (yolo != null) ? yolo.detect(copy, w, h) : null;
                        // A positive det[0] counts as a hit, and det[1]..det[4] are read as left,
                        // top, right and bottom in frame pixels.
                        if (det != null && det.length >= 1 && det[0] > 0) {
                            // 检测框钳回当前预览帧内
                            yoloBox = new Rect((int) det[1], (int) det[2], (int) det[3], (int) det[4]);
                            yoloBox = clampToFrame(yoloBox, w, h);
                            // 适当扩大框确保条码不裁剪
                            int expandX = 10, expandY = 5;
                            yoloBox.left   = Math.max(0, yoloBox.left - expandX);
                            yoloBox.top    = Math.max(0, yoloBox.top - expandY);
                            yoloBox.right  = Math.min(w, yoloBox.right + expandX);
                            yoloBox.bottom = Math.min(h, yoloBox.bottom + expandY);
                            yoloBox = clampToFrame(yoloBox, w, h);
                        }

                        // 2. 有框时裁出框内区域转 Bitmap 并增强，再交给 MLKit 单次解码。
                        BarcodeDecoder.DecodeResult r = null;
                        final Rect finalYolo = yoloBox;
                        final int fw = w, fh = h;
                        Bitmap decodeBmp = null; // 参与解码的图，和放大镜预览是同一张
                        if (yoloBox != null) {
                            Bitmap rgb = nv21ToBitmap(copy, fw, fh, yoloBox.left, yoloBox.top,
                                    yoloBox.width(), yoloBox.height());
                            if (rgb != null) {
                                decodeBmp = enhanceForPreview(rgb);   // 放大+对比度+锐化
                                // enhanceForPreview returns rgb itself on failure, so recycling is
                                // skipped in that case.
                                if (decodeBmp != rgb) rgb.recycle();
                            }
                        }
                        if (decodeBmp != null) {
                            r = dec.decodeFromBitmap(decodeBmp);
                            Log.d("DecodeDebug", "MLKit: " + (r != null ? r.text : "null"));
                        }

                        // ===== 放大镜：显示参与解码的那张增强图 =====
                        Bitmap magBmp = null;
                        if (decodeBmp != null) {
                            // 节流到 ~150ms 更新一次
                            long nowMs = System.currentTimeMillis();
                            // Only images at least 150 ms apart reach the magnifier; the others
                            // are simply dropped.
                            if (nowMs - mLastMagMs > 150) {
                                mLastMagMs = nowMs;
                                magBmp = decodeBmp;
                            }
                            // decodeBmp 不回收：magBmp 可能就是它自己。
                        }

                        // 模糊：解码结果带边框时不算模糊，否则看中心区域方差
                        final boolean blurry = (r == null || r.boundingBox == null)
                                && isBlurry(copy, w, h);
                        final BarcodeDecoder.DecodeResult finalR = r;
                        final Bitmap fMag = magBmp;
                        // All view updates and handleResult run on the UI thread, so mSameCountMap
                        // and the hint state are never touched by workers.
                        runOnUiThread(() -> {
                            if (finalYolo != null) {
                                // 3. 有 YOLO 框：更新放大镜和检测框，有结果则处理
                                if (fMag != null && mOverlay != null) {
                                    mOverlay.setMagnifierBitmap(fMag);
                                }
                                if (mOverlay != null) {
                                    mOverlay.setDetection(finalYolo, null, fw, fh,
                                            finalR != null ? finalR.text : null);
                                }
                                if (finalR != null && finalR.text != null
                                        && !finalR.text.isEmpty()) {
                                    handleResult(finalR.text, finalR.source);
                                }
                                updateHint(finalR, blurry);
                            } else {
                                // 4. 无 YOLO：两个都不显示
                                if (mOverlay != null) {
                                    mOverlay.clear();
                                    mOverlay.clearMagnifier();
                                }
                                updateHint(null, blurry);
                            }
                        });
                    } finally {
                        // The flag clears even if detection or decoding throws. The UI runnable
                        // above is only posted, so it may run after the next frame has started.
                        mProcessing = false; // ★ 无论成功失败都归零，放行下一帧
                    }
                }).start();
            }
        }
        // The buffer is returned on every call, including dropped frames, so both buffers keep
        // cycling.
        if (camera != null) camera.addCallbackBuffer(data);
    }

    /**
     * A box whose width ratio is within bounds yields a null hint, leaving the text as is. With no
     * box, the text depends on blurry.
     */
    private void updateHint(BarcodeDecoder.DecodeResult r, boolean blurry) {
        if (mResultConfirmed) return;

        String hint = null;

        if (r != null && r.boundingBox != null) {
            // Math.max avoids dividing by zero. Example: a 150 px box in a 1000 px image gives
            // 0.15, below 0.18, so the "too small" hint is shown.
            float ratio = (float) r.boundingBox.width() / Math.max(1, r.imageWidth);
            if (ratio < BARCODE_MIN_WIDTH_RATIO) {
                hint = "条码太小，请靠近一点";
            } else if (ratio > BARCODE_MAX_WIDTH_RATIO) {
                hint = "条码太近，请拿远一点";
            }

        } else {
            hint = blurry ? "画面模糊，请保持稳定并调整距离"
                    : "未对准条码，请将条码放入取景框";
        }

        if (hint != null && !hint.equals(mLastHint)) {
            mLastHint = hint;
            tvHint.setText(hint);
        }
    }

    /** 画面中心区域灰度方差，低于阈值判定为模糊（不绑定条码种类）。 */
    private boolean isBlurry(byte[] nv21, int w, int h) {
        try {
            int cx = w / 2, cy = h / 2;
            int rw = w / 4, rh = h / 4;
            long sum = 0, sq = 0;
            int n = 0;
            for (int y = cy - rh / 2; y < cy + rh / 2 && y < h; y += 4) {
                for (int x = cx - rw / 2; x < cx + rw / 2 && x < w; x += 4) {
                    int v = nv21[y * w + x] & 0xFF;
                    sum += v; sq += v * v; n++;
                }
            }
            if (n == 0) return false;
            double mean = (double) sum / n;
            double var = (double) sq / n - mean * mean;
            Log.d("ScanBlur", "center variance=" + var);
            return var < BLUR_VARIANCE_THRESHOLD;
        } catch (Exception e) {
            return false;
        }
    }

    private void handleResult(String code, String src) {
        if (code == null || code.isEmpty()) return;
        // Length, prefix and check digit are all tested on the normalized value, not the raw
        // decoder text.
        code = BarcodeProductStore.normalize(code);
        Log.d("ScanFlow", "进入: " + code + " [" + src + "]");

        // 长度检查
        if (code.length() != 13) { Log.d("ScanFlow", "❌ 非13位: " + code); return; }

        // 69开头
        if (!code.startsWith(EAN13_PREFIX)) { Log.d("ScanFlow", "❌ 非69开头: " + code); return; }

        // 校验位
        if (!isValidEan(code)) { Log.d("ScanFlow", "❌ 校验位失败: " + code); return; }

        {
            // 多帧确认
            int count = mSameCountMap.getOrDefault(code, 0) + 1;
            mSameCountMap.put(code, count);
            Log.d("Scan", "多帧确认中 (" + count + "/" + CONFIRM_FRAMES + ") [" + src + "]: " + code);
            // With CONFIRM_FRAMES at 1, the first valid read passes.
            if (count < CONFIRM_FRAMES) return;

            // 去重
            long now = System.currentTimeMillis();
            // Once a code is confirmed no later read is emitted until onResume starts a fresh
            // scan. The same code within DEDUP_MS of its last confirmation is ignored; any other
            // code replaces the stored one.
            if (mResultConfirmed) return;
            if (code.equals(mConfirmedCode) && now - mConfirmedTime < DEDUP_MS) return;
            mConfirmedCode = code;
            mConfirmedTime = now;

            Log.d("Scan", "✅ 确认条码 [" + src + "]: " + code);

            beep(ToneGenerator.TONE_PROP_ACK, 150);
            vibrate(60);

            final String fCode = code;
            final String fSrc = src;
            runOnUiThread(() -> {
                mResultConfirmed = true;
                tvResult.setText("✅ [" + fSrc + "] " + fCode);
                tvHint.setText("已识别，即将返回");
            });
            // The 250 ms delay shows the result text briefly before the code is returned with
            // RESULT_OK.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT, fCode);
                setResult(RESULT_OK, data);
                finish();
            }, 250);
        }
    }

    /**
     * Weights run from the right: the digit beside the check digit gets 3, then they alternate 1
     * and 3. Example: for 6900000000007, 6x1 + 9x3 = 33, and (10 - 3) % 10 = 7 matches the last
     * digit. Lengths 8 and 12 also pass the pattern.
     */
    private static boolean isValidEan(String code) {
        if (code == null) return false;
        if (!code.matches("\\d{8}|\\d{12}|\\d{13}")) return false;

        int len = code.length();
        int sum = 0;

        for (int i = len - 2; i >= 0; i--) {
            int d = code.charAt(i) - '0';
            int weight = ((len - 1 - i) % 2 == 1) ? 3 : 1;
            sum += d * weight;
        }

        int check = (10 - (sum % 10)) % 10;
        return check == (code.charAt(len - 1) - '0');
    }

    /**
     * Failures are swallowed so feedback never interrupts scanning.
     */
    private void beep(int tone, int durationMs) {
        try {
            if (mTone != null) mTone.startTone(tone, durationMs);
        } catch (Exception ignored) {
        }
    }

    private void vibrate(long ms) {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) return;

            // VibrationEffect exists from API 26; older versions use the duration-only call.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(ms,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears every result and confirmation state so that returning to the activity starts a
        // fresh scan.
        mScanEnabled = true;
        mResultConfirmed = false;
        mLastHint = "";
        mSameCountMap.clear();
        mConfirmedCode = "";
        mConfirmedTime = 0;

        int newIndex = getCameraIndex();
        if (mCamera != null && newIndex != mCameraId) {
            Log.d(TAG, "onResume 检测到索引变化: " + mCameraId + " -> " + newIndex);
            closeCamera();
        }

        // On first launch the surface is not valid yet, so the delayed open in surfaceCreated
        // handles it.
        if (mCamera == null && mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is disabled before the camera closes, so any late frame is ignored.
        mScanEnabled = false;
        closeCamera();
        if (mOverlay != null) {
            mOverlay.clear();
            mOverlay.clearMagnifier();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCamera();

        // Polls in 5 ms steps for up to 500 ms for the worker to finish before the native models
        // are released; after that it proceeds anyway.
        long deadline = System.currentTimeMillis() + 500;
        while (mProcessing && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(5); } catch (InterruptedException ignored) {}
        }
        if (mDecoder != null) mDecoder.close();
        mDecoder = null;
        if (mYolo != null) { mYolo.deinit(); mYolo = null; }
        if (mSr != null) { mSr.deinit(); mSr = null; }
        if (mTone != null) {
            try { mTone.release(); } catch (Exception ignored) {}
            mTone = null;
        }
    }
}
