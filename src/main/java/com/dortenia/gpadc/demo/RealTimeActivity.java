/*
 * Real-time checkout screen. The camera preview keeps the latest NV21 frame, and a RoiOverlayView
 * over it marks the region to recognise. The scale on the fixed port feeds a WeightStableDetector;
 * when the goods on the pan settle at a new weight, the frame is cut to the region, classified by
 * ClipHelper and, when the label has a per-kg price in "product_prices", added to the cart by
 * weight. A scanned barcode adds its BarcodeProductStore product by piece or by weight. Checkout
 * prints the cart on the USB printer and clears it. ModelDownloadManager downloads models and
 * recognition files from the gateway and manages the local models; its news shows in the result
 * line. Started with ENABLE_LOCK, the screen pins itself until its back button.
 */
package com.dortenia.gpadc.demo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dortenia.gpadc.demo.license.LicenseManager;
import com.example.displaydemo.CartItem;
import com.example.displaydemo.R;
import com.example.displaydemo.RoiOverlayView;
import com.example.displaydemo.ScaleManager;
import com.example.displaydemo.UsbPrinterManager;
import com.example.displaydemo.WeightStableDetector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the newest frame through onPreviewFrame and shows download news through the listener
 * methods. Every cart change goes into mCart and then refreshCart, which rebuilds the adapter's
 * lines and the total.
 */
public class RealTimeActivity extends BaseActivity implements Camera.PreviewCallback,
        ModelDownloadManager.OnDownloadListener {
    private static final String TAG = "RealTime";
    private static final String PREFS = "live_prefs";
    private static final String KEY_CAMERA_INDEX = "camera_index";
    /**
     * Passed to ScaleManager.connect on each onResume, since onPause drops the connection.
     */
    private static final String SCALE_PORT = "/dev/ttyS4";
    private static final int SCALE_BAUD = 9600;
    /** WeightStableDetector reports an empty pan below this weight (kg). */
    private static final float EMPTY_PAN_KG = 0.003f;

    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /** Latest NV21 preview frame, mPreviewW x mPreviewH; null until the first frame. */
    private volatile byte[] mFrame;
    private int mPreviewW, mPreviewH;

    private RoiOverlayView mRoiView;
    private TextView mTvWeight, mTvScaleStatus, mTvResult, mTvTotal;
    /**
     * mCartLines backs the ListView adapter and is rebuilt from mCart only by refreshCart, so a
     * change to mCart shows only after that call.
     */
    private final List<CartItem> mCart = new ArrayList<>();
    private final List<String> mCartLines = new ArrayList<>();
    private ArrayAdapter<String> mCartAdapter;

    private ScaleManager mScale;
    private WeightStableDetector mDetector;
    /** Last stable weight (kg), used for barcode products sold by kg. */
    private float mStableKg = 0f;
    private ClipHelper mClipHelper;
    private BarcodeProductStore mBarcodeStore;
    private UsbPrinterManager mPrinter;
    private ModelDownloadManager mModelDownloader;
    /**
     * True when started with ENABLE_LOCK; the back button then calls stopLockTask before finish,
     * since the screen stays pinned otherwise.
     */
    private boolean mLock;

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> mScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra(BarcodeScanActivity.EXTRA_RESULT);
                    // A cancelled scan, a missing result or an empty code adds nothing; any other
                    // code goes through BarcodeProductStore.normalize before the lookup.
                    if (code != null && !code.isEmpty()) addBarcodeProduct(BarcodeProductStore.normalize(code));
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time);

        mLock = getIntent().getBooleanExtra("ENABLE_LOCK", false);
        if (mLock) startLockTask();

        mClipHelper = ClipHelper.getInstance(this);
        mBarcodeStore = new BarcodeProductStore(this);

        mRoiView = findViewById(R.id.roi_rt);
        mTvWeight = findViewById(R.id.tv_rt_weight);
        mTvScaleStatus = findViewById(R.id.tv_rt_scale_status);
        mTvResult = findViewById(R.id.tv_rt_result);
        mTvTotal = findViewById(R.id.tv_rt_total);
        mCartAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mCartLines);
        ((ListView) findViewById(R.id.lv_rt_cart)).setAdapter(mCartAdapter);
        // Only an early hint; onStableWeight checks readiness again on every new weight.
        if (!mClipHelper.isReady()) mTvResult.setText("⚠️ 识别模型未就绪（SDK 未激活？）");

        findViewById(R.id.btn_rt_back).setOnClickListener(v -> {
            if (mLock) stopLockTask();
            finish();
        });
        findViewById(R.id.btn_rt_scan).setOnClickListener(v ->
                mScanLauncher.launch(new Intent(this, BarcodeScanActivity.class)));
        // Empties the cart without printing; refreshCart then shows an empty list and a total of
        // 0.00.
        findViewById(R.id.btn_rt_clear).setOnClickListener(v -> {
            mCart.clear();
            refreshCart();
        });
        findViewById(R.id.btn_rt_checkout).setOnClickListener(v -> checkout());

        // The downloader reports back through the four listener methods of this activity.
        mModelDownloader = new ModelDownloadManager(this);
        mModelDownloader.setListener(this);
        findViewById(R.id.btn_rt_model_download).setOnClickListener(v -> mModelDownloader.showModelDownloadDialog());
        findViewById(R.id.btn_rt_clip_download).setOnClickListener(v -> mModelDownloader.showClipDownloadDialog());
        findViewById(R.id.btn_rt_local_models).setOnClickListener(v -> mModelDownloader.showModelSelectDialog());

        mSurfaceHolder = ((SurfaceView) findViewById(R.id.sv_rt_camera)).getHolder();
        // The camera follows the surface: it opens when the surface is created and is released
        // when the surface is destroyed, and also in onPause.
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) { startCamera(); }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { stopCamera(); }
        });

        // The detector receives every scale reading from onWeight below and calls onStableWeight
        // with the settled weight and whether it changed.
        mDetector = new WeightStableDetector(this::onStableWeight);
        mScale = new ScaleManager(new ScaleManager.ScaleListener() {
            @Override public void onWeight(float kg, int status) {
                mTvWeight.setText(String.format(Locale.US, "%.3f kg", kg));
                mDetector.onWeight(kg, status);
            }
            @Override public void onFrame(String hex, String detail) {}
            @Override public void onStatusChanged(String msg) { mTvScaleStatus.setText("秤: " + msg); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disconnects the scale, so every return to the screen connects it again.
        mScale.connect(SCALE_PORT, SCALE_BAUD);
    }

    /** Recognises only a new weight of goods on the pan; the empty-pan callback only resets it. */
    private void onStableWeight(float kg, boolean changed) {
        // Stored before any check, so a by-weight barcode item uses the latest stable weight,
        // including an empty-pan value near 0.
        mStableKg = kg;
        // A settle at 0.002 kg is below EMPTY_PAN_KG and returns after updating mStableKg; a
        // repeat of the same weight (changed false) returns too.
        if (!changed || Math.abs(kg) < EMPTY_PAN_KG) return;
        if (!mClipHelper.isReady()) {
            mTvResult.setText("⚠️ 识别模型未就绪（SDK 未激活？）");
            return;
        }
        // The volatile field is read once, so a frame arriving from the camera cannot replace it
        // between the null check and decoding.
        byte[] frame = mFrame;
        if (frame == null) {
            mTvResult.setText("⚠️ 无摄像头画面");
            return;
        }
        // The overlay covers the preview, so view pixels scale to frame pixels by the size ratio.
        RectF roi = mRoiView.getRoi();
        // With a 1280 x 720 preview under a 640 x 360 overlay, sx = sy = 2, and an ROI of (100,
        // 50, 300, 250) becomes Rect(200, 100, 600, 500).
        float sx = (float) mPreviewW / mRoiView.getWidth(), sy = (float) mPreviewH / mRoiView.getHeight();
        Rect r = new Rect((int) (roi.left * sx), (int) (roi.top * sy), (int) (roi.right * sx), (int) (roi.bottom * sy));
        // intersect clips the rectangle to the frame and returns false when the ROI lies wholly
        // outside it, leaving a non-empty rectangle for the crop below.
        if (!r.intersect(0, 0, mPreviewW, mPreviewH)) {
            mTvResult.setText("⚠️ 识别区域无效");
            return;
        }
        // The whole frame is converted to ARGB, and the crop then reads it with the frame width as
        // stride; for r.left 200, r.top 100 and width 1280 the offset is 100 * 1280 + 200 =
        // 128,200.
        int[] pixels = new int[mPreviewW * mPreviewH];
        SmartCaptureActivity.decodeYUV420SP(pixels, frame, mPreviewW, mPreviewH);
        Bitmap crop = Bitmap.createBitmap(pixels, r.top * mPreviewW + r.left, mPreviewW,
                r.width(), r.height(), Bitmap.Config.ARGB_8888);
        ClipHelper.Result res = mClipHelper.clipClassify(crop, new RectF(r), -1);
        // The crop is not used after classification, so its pixel memory is freed at once.
        crop.recycle();

        // A null result is reported the same way as a model that is not ready.
        if (res == null) {
            mTvResult.setText("⚠️ 识别模型未就绪（SDK 未激活？）");
        } else if (res.isNegative || res.clsName == null) {
            mTvResult.setText("❓ 未识别" + (res.clsName != null ? ": " + res.clsName : ""));
        } else {
            // Prices are keyed by class name; the default 0 means no price is set, and the item is
            // not added.
            float price = getSharedPreferences("product_prices", MODE_PRIVATE).getFloat(res.clsName, 0f);
            if (price <= 0) {
                mTvResult.setText("💰 " + res.clsName + ": 未设置单价");
                return;
            }
            // The cart line uses the weight of this settle, not the one a barcode would use later.
            mCart.add(CartItem.byWeight(res.clsName, price, kg));
            mTvResult.setText(String.format(Locale.US, "✅ %s %.2f/kg × %.3f kg", res.clsName, price, kg));
            refreshCart();
        }
    }

    @Override
    public void onModelDownloadSuccess(String modelName, String modelPath) {
        mTvResult.setText("✅ 模型已下载: " + modelName);
    }

    @Override
    public void onClipDownloadSuccess(int categoryCount) {
        mTvResult.setText("✅ 识别文件已加载 " + categoryCount + " 个类别");
    }

    @Override
    public void onDownloadFailed(String error) {
        mTvResult.setText(error);
    }

    @Override
    public void onProgressUpdate(int progress, String message) {
        mTvResult.setText("⏳ " + message + " " + progress + "%");
    }

    private void addBarcodeProduct(String code) {
        BarcodeProductStore.Item item = mBarcodeStore.get(code);
        if (item == null) {
            mTvResult.setText("❓ 未知条码: " + code);
            return;
        }
        // A piece item adds one piece; a weight item takes mStableKg, which is about 0 when the
        // pan was last seen empty.
        mCart.add(item.isByPcs() ? CartItem.byPcs(item.name, item.price, 1)
                : CartItem.byWeight(item.name, item.price, mStableKg));
        mTvResult.setText("✅ " + item.name);
        refreshCart();
    }

    /**
     * Rebuilds all lines and the total from the cart; items of 12.50 and 3.20 show a total of
     * 15.70.
     */
    private void refreshCart() {
        mCartLines.clear();
        float total = 0f;
        for (CartItem c : mCart) {
            String qty = c.isByPcs() ? c.count + " 件" : String.format(Locale.US, "%.3f kg", c.weight);
            mCartLines.add(String.format(Locale.US, "%s  %s  %.2f", c.name, qty, c.finalAmount()));
            total += c.finalAmount();
        }
        mCartAdapter.notifyDataSetChanged();
        mTvTotal.setText(String.format(Locale.US, "合计: %.2f", total));
    }

    private void checkout() {
        // Each checkout drops any earlier printer connection and makes a new manager, so only one
        // connection is held at a time.
        if (mPrinter != null) mPrinter.disconnect();
        mPrinter = new UsbPrinterManager(this);
        mPrinter.connect(new UsbPrinterManager.OnConnectListener() {
            @Override
            public void onConnected() {
                // The sums are taken when the printer connects, so the receipt shows the cart at
                // that moment rather than at the tap.
                float original = 0f, discount = 0f, total = 0f;
                for (CartItem c : mCart) {
                    original += c.subtotal();
                    discount += c.discount;
                    total += c.finalAmount();
                }
                // Local time down to the second gives a 14-digit order number.
                String orderNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                mPrinter.printCartReceipt(orderNo, LicenseManager.getDeviceId(RealTimeActivity.this), mCart,
                        discount, 0f, original, total, total, 0f);
                // The cart is cleared only on the connected path; onFailed keeps it so checkout
                // can be tried again.
                mCart.clear();
                refreshCart();
            }

            @Override
            public void onFailed(String msg) { mTvResult.setText("❌ 打印失败: " + msg); }
        });
    }

    private void startCamera() {
        // Returns when a camera is already open, so a second surfaceCreated does not open it
        // twice.
        if (mCamera != null) return;
        try {
            int index = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_CAMERA_INDEX, 0);
            // A stored index outside the device's cameras falls back to 0; index 2 on a two-camera
            // device opens camera 0.
            if (index < 0 || index >= Camera.getNumberOfCameras()) index = 0;
            mCamera = Camera.open(index);
            // mPreviewW and mPreviewH must match the frames delivered, since onStableWeight
            // decodes and crops with them.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewW = size.width;
            mPreviewH = size.height;
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "❌ 相机启动失败", e);
            // Releases whatever was opened before the failure; when Camera.open itself threw,
            // mCamera is still null and this returns at once.
            stopCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Without callback buffers each frame arrives in its own array, so it is kept as it is.
        if (data != null) mFrame = data;
    }

    private void stopCamera() {
        if (mCamera == null) return;
        try {
            // The callback is removed first, so no frame arrives while the preview stops and the
            // camera is released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            Log.e(TAG, "释放相机失败", e);
        }
        // Cleared even when release throws, so a later startCamera can open the camera again.
        mCamera = null;
    }

    /**
     * Shared by onPause and onDestroy; the second call of stopCamera returns at once because
     * mCamera is already null.
     */
    private void releaseDevices() {
        stopCamera();
        mScale.disconnect();
        if (mPrinter != null) mPrinter.disconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseDevices();
        // The downloader lives as long as the activity, so it is released only here and not in
        // onPause.
        mModelDownloader.release();
    }
}
