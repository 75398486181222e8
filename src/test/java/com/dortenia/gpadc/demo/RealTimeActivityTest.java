/*
 * Robolectric tests that drive RealTimeActivity end to end. A pseudo-terminal at /dev/ttyS4 feeds
 * framed weight readings, a grey NV21 frame goes to the camera, and buttons are clicked to scan,
 * check out, manage local models and load recognition files. Each test first seeds shared state
 * (ClipHelper categories, the price preferences, the barcode store or model files) and then calls
 * open. open must come before greyFrame, weigh, scan and text, because they all read the activity
 * field it sets. setUp and tearDown reset the ClipHelper singleton, and UI changes that happen
 * later are polled with waitFor and a timeout.
 */
package com.dortenia.gpadc.demo;

import static com.dortenia.gpadc.demo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenia.gpadc.demo.license.LicenseManager;
import com.example.displaydemo.InitApplication;
import com.example.displaydemo.R;
import com.example.displaydemo.SerialPty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The real-time screen driven through its scale (a pty at /dev/ttyS4), camera and buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealTimeActivityTest {

    /**
     * The application context the activity also uses, so preferences and stores written through it
     * are what the activity reads.
     */
    private final Context ctx = InitApplication.context;
    private ActivityController<RealTimeActivity> controller;
    private RealTimeActivity a;
    /**
     * Set only by open(true); tearDown closes it when it is non-null.
     */
    private SerialPty scale;

    @Before
    public void setUp() {
        // Clears the singleton so categories added by an earlier test cannot match frames in this
        // one.
        ClipHelper.resetInstance();
        // Recognition models load only with the licence flag set; one test clears the activation
        // later to reach the not-ready path.
        TestSupport.setLicenceFlag();
        // Registers a camera with id 0 so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity down in lifecycle order before the pty it reads from is closed.
        if (controller != null) controller.pause().stop().destroy();
        if (scale != null) scale.close();
        ClipHelper.resetInstance();
    }

    /** A category whose text feature is the colour histogram of a grey picture, as the stand-in model makes it. */
    private void greyCategory(String label, boolean exclude) {
        // The grey bitmap's own image feature is stored as the label's text feature, so a later
        // grey camera frame matches this label; addTextCategory must report true.
        ClipHelper h = ClipHelper.getInstance(ctx);
        Bitmap grey = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(130, 130, 130));
        assertTrue(h.addTextCategory(label, exclude, h.extractImageFeature(grey)));
    }

    private void price(String label, float perKg) {
        // commit writes synchronously, so the price keyed by the label is in place before the
        // screen opens.
        ctx.getSharedPreferences("product_prices", Context.MODE_PRIVATE).edit().putFloat(label, perKg).commit();
    }

    /** Starts the screen as MenuActivity does; with a scale, socat stands at the port first. */
    private void open(boolean withScale) throws Exception {
        // The pty is created before the activity so the port already exists when the screen
        // connects to it.
        if (withScale) scale = new SerialPty("/dev/ttyS4");
        // ENABLE_LOCK true is what the first test checks through isLockTask.
        controller = Robolectric.buildActivity(RealTimeActivity.class,
                new Intent(ctx, RealTimeActivity.class).putExtra("ENABLE_LOCK", true)).setup();
        a = controller.get();
        SurfaceView view = a.findViewById(R.id.sv_rt_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Fires surfaceCreated on every callback the activity registered on its surface, as a
        // surface appearing would, so the preview camera is started.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        // Waits up to 5000 ms for the status line to report the scale connected.
        if (withScale) assertTrue(waitFor(() -> text(R.id.tv_rt_scale_status).startsWith("秤: 已连接"), 5000));
    }

    /** One grey NV21 preview frame (Y = U = V = 128, grey 130 once decoded). */
    private void greyFrame() {
        // Reads the activity's private camera by reflection to learn the preview size and reach
        // its preview callback.
        Camera camera = ReflectionHelpers.getField(a, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width*height luma bytes plus half as many chroma bytes; at 640x480 that is
        // 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Two stable scale frames (01 02 'S' weight BCC 03 04), which the detector takes as stable. */
    private void weigh(String weight) throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(new byte[] {1, 2, 'S'});
        f.write(weight.getBytes());
        // BCC starts from 'S' and XORs in every weight byte; for "+0.500" it runs 0x53, 0x78,
        // 0x48, 0x66, 0x53, 0x63 and ends at 0x53.
        int bcc = 'S';
        for (byte b : weight.getBytes()) bcc ^= b;
        f.write(new byte[] {(byte) bcc, 3, 4});
        for (int i = 0; i < 2; i++) scale.write(f.toByteArray());
        // The display shows the parsed weight to three decimals, so "+0.500" must appear as "0.500
        // kg".
        String kg = String.format("%.3f kg", Float.parseFloat(weight));
        assertTrue(waitFor(() -> text(R.id.tv_rt_weight).equals(kg), 3000));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int cartLines() {
        return ((ListView) a.findViewById(R.id.lv_rt_cart)).getAdapter().getCount();
    }

    private void scan(String code) {
        a.findViewById(R.id.btn_rt_scan).performClick();
        // The scan button starts BarcodeScanActivity for a result; the test checks the target and
        // returns RESULT_OK with the code under "barcode_result".
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("barcode_result", code));
    }

    @Test
    public void stableWeightWithRecognisedFrameAddsPricedLine() throws Exception {
        // 12.5 per kg at 0.500 kg gives the 6.25 line and total checked below.
        greyCategory("苹果", false);
        price("苹果", 12.5f);
        open(true);
        // The ENABLE_LOCK extra put the screen into lock task mode.
        assertTrue(shadowOf(a).isLockTask());

        greyFrame();
        weigh("+0.500");
        assertTrue(waitFor(() -> cartLines() == 1, 3000));
        assertEquals("苹果  0.500 kg  6.25", ((ListView) a.findViewById(R.id.lv_rt_cart)).getAdapter().getItem(0));
        assertEquals("合计: 6.25", text(R.id.tv_rt_total));
    }

    @Test
    public void labelWithoutPriceIsShownAndNotAdded() throws Exception {
        // No price is stored for the label, so it is recognised but cannot be priced.
        greyCategory("苹果", false);
        open(true);
        greyFrame();
        weigh("+0.500");
        assertTrue(waitFor(() -> text(R.id.tv_rt_result).contains("苹果: 未设置单价"), 3000));
        assertEquals(0, cartLines());
    }

    @Test
    public void excludedOrUnavailableRecognitionAddsNothing() throws Exception {
        // Marked as excluded, so even with a price the match shows "未识别" and adds no line.
        greyCategory("袋子", true);
        price("袋子", 1f);
        open(true);
        greyFrame();
        weigh("+0.500");
        assertTrue(waitFor(() -> text(R.id.tv_rt_result).contains("未识别"), 3000));

        // Without the licence the model is not ready: the screen says so and the scale still works.
        LicenseManager.clearActivation(ctx);
        // With the activation cleared, reloading the models reports false.
        assertFalse(ClipHelper.getInstance(ctx).reloadModels());
        // A different weight makes weigh wait for a fresh reading that is handled after the reload
        // failed.
        weigh("+0.800");
        assertTrue(waitFor(() -> text(R.id.tv_rt_result).contains("识别模型未就绪"), 3000));
        assertEquals(0, cartLines());
    }

    @Test
    public void unknownBarcodeIsReported() throws Exception {
        open(false);
        // The barcode store holds no product under this code.
        scan("6900000000000");
        assertEquals("❓ 未知条码: 6900000000000", text(R.id.tv_rt_result));
        assertEquals(0, cartLines());
    }

    @Test
    public void checkoutFailsWithoutPrinterAndPrintsOnceOneIsGranted() throws Exception {
        // A per-piece product, so one scan adds one line at 3.00.
        new BarcodeProductStore(ctx).save("6901234567892", "可乐", 3f, BarcodeProductStore.UNIT_PCS);
        open(false);
        scan("6901234567892");
        assertEquals("合计: 3.00", text(R.id.tv_rt_total));

        // No USB device is known yet, so checkout fails and leaves the cart and total as they
        // were.
        a.findViewById(R.id.btn_rt_checkout).performClick();
        assertEquals("❌ 打印失败: 未找到打印机", text(R.id.tv_rt_result));
        assertEquals(1, cartLines());
        assertEquals("合计: 3.00", text(R.id.tv_rt_total));

        // A printer the app may not use yet: it asks, and the system's grant connects and prints.
        UsbInterface port = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // A single bulk endpoint with address 0x01, an OUT endpoint, and 64-byte packets, on an
        // interface of class 7, the USB printer class.
        port.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 0);
        config.setInterfaces(new Parcelable[] {port});
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 19267, 13624, 7, 1, 2, "maker", "printer",
                "1.0", new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Added without permission, so the next checkout must ask the system for it.
        shadowOf(ctx.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, false);
        a.findViewById(R.id.btn_rt_checkout).performClick();
        // The broadcast action and package must match the permission request, so FLAG_NO_CREATE
        // finds the PendingIntent the activity made.
        Intent ask = new Intent("com.example.displaydemo.USB_PERMISSION").setPackage(ctx.getPackageName());
        PendingIntent asked = PendingIntent.getBroadcast(ctx, 0, ask, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // A second lookup with FLAG_IMMUTABLE covers the request having been made immutable.
        if (asked == null) asked = PendingIntent.getBroadcast(ctx, 0, ask, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Delivers the grant as the system would, with EXTRA_PERMISSION_GRANTED true in the
        // fill-in intent.
        asked.send(ctx, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // A successful print empties the cart and resets the total to 0.00.
        assertTrue(waitFor(() -> cartLines() == 0, 3000));
        assertEquals("合计: 0.00", text(R.id.tv_rt_total));
    }

    @Test
    public void localModelsAndRecognitionFilesFromTheScreenButtons() throws Exception {
        TestSupport.useGateway();
        // Trains a task on the gateway so the recognition-file download has one category to offer.
        TestSupport.trainTask(TestSupport.newAndroidDevice("rt"), "绿", Color.GREEN);
        // Two model files and one .txt file go in the model folder; the list is expected to show
        // the two models and not the notes.
        File dir = new File("/storage/emulated/0/rknn_model/yolo");
        File first = new File(dir, "rt_a.rknn"), second = new File(dir, "rt_b.pt"), notes = new File(dir, "rt_notes.txt");
        dir.mkdirs();
        for (File f : List.of(first, second, notes)) Files.write(f.toPath(), new byte[] {1});
        try {
            open(false);
            a.findViewById(R.id.btn_rt_local_models).performClick();
            ViewGroup content = a.findViewById(android.R.id.content);
            // The models panel is the last view added to the content root; its child 1 is the list
            // and child 2 closes it.
            ViewGroup panel = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            ListView list = (ListView) panel.getChildAt(1);
            assertEquals(List.of("rt_a.rknn", "rt_b.pt"), models(list));

            // Tapping a row makes that model current.
            shadowOf(list).performItemClick(row(list, "rt_b.pt"));
            assertEquals(List.of("rt_a.rknn", "rt_b.pt current"), models(list));
            // A long press on the current model is refused with a toast, and the file stays.
            list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "rt_b.pt"), 0);
            assertTrue(waitFor(() -> "⚠️ 不能删除当前使用的模型".equals(ShadowToast.getTextOfLatestToast()), 3000));
            assertTrue(second.exists());
            // A long press on a model that is not current deletes the file and its row at once.
            list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "rt_a.rknn"), 0);
            assertFalse(first.exists());
            assertEquals(List.of("rt_b.pt current"), models(list));
            panel.getChildAt(2).performClick();
            assertEquals(android.view.View.GONE, panel.getVisibility());

            a.findViewById(R.id.btn_rt_clip_download).performClick();
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
            // Picks the first file offered; loading it reports one category.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertTrue(waitFor(() -> text(R.id.tv_rt_result).equals("✅ 识别文件已加载 1 个类别"), 5000));
        } finally {
            // Removes the files even when an assertion fails, since the folder is shared with
            // other tests.
            for (File f : List.of(first, second, notes)) f.delete();
        }
    }

    /** The test's rows of the local-models list, sorted, the current one marked. */
    private static List<String> models(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ModelDownloadManager.LocalModelInfo info = (ModelDownloadManager.LocalModelInfo) adapter.getItem(i);
            // Only rows named with this test's rt_ prefix count, so other files in the shared
            // folder do not change the result.
            if (info.fileName.startsWith("rt_")) names.add(info.fileName + (info.isCurrent ? " current" : ""));
        }
        Collections.sort(names);
        return names;
    }

    private static int row(ListView list, String fileName) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ModelDownloadManager.LocalModelInfo) adapter.getItem(i)).fileName.equals(fileName)) return i;
        }
        // Fails the test naming the missing file instead of returning a bad index.
        throw new AssertionError(fileName + " is not listed");
    }
}
