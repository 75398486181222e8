/*
 * Robolectric tests of the capture screen for one label. A preview frame is fed to the shadow
 * camera, 拍照 starts a crop request, and the crop result comes back. A rembg call on the gateway
 * then decides, through a choice dialog, whether the cut-out, the crop or nothing is kept as a
 * thumbnail. The helpers are called in the order open, capture, returnCrop, choose, save, and each
 * depends on the activity field that open set. Native graphics mode makes the pixels of saved
 * bitmaps real, so the tests can check transparency and colour.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.displaydemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Every test here runs with the live surface shadow declared in BarcodeScanActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BarcodeScanActivityTest.ShadowLiveSurfaceView.class)
public class SmartCaptureActivityTest {

    /**
     * Sent as "target_label"; the twenty-photo test also uses it as the folder name and file
     * prefix under the image directory.
     */
    private static final String LABEL = "苹果";
    private ActivityController<SmartCaptureActivity> controller;
    private SmartCaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        // ClipHelper is reset before and after each test, so its shared instance carries nothing
        // from one test into another.
        ClipHelper.resetInstance();
        // Registers camera 0 so the screen has a camera to open; open() later reads that camera
        // back from the mCamera field.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Starts the shared gateway server if needed and points gateway_url at it; tests that want
        // a failing service overwrite the URL afterwards.
        TestSupport.useGateway();
        // The device id the product screen stores before it opens this one.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_config", Context.MODE_PRIVATE)
                .edit().putString("device_id", "test-device").commit();
    }

    @After
    public void tearDown() {
        ClipHelper.resetInstance();
    }

    /** Opens the screen for LABEL, lets its camera start and sends one preview frame: a red square on grey. */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartCaptureActivity.class)
                .putExtra("target_label", LABEL);
        controller = Robolectric.buildActivity(SmartCaptureActivity.class, intent).setup();
        activity = controller.get();
        // Advances the main looper clock by 1.5 s so that delayed work posted during setup runs;
        // mCamera must be set before the frame below is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        int w = 640, h = 480;
        // An NV21 frame is w*h luma bytes followed by w*h/2 interleaved chroma bytes: 640*480*3/2
        // = 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The square covers x 240 to 399 and y 160 to 319, a 160×160 block in the middle
                // of the 640×480 frame.
                boolean red = x >= 240 && x < 400 && y >= 160 && y < 320;
                nv21[y * w + x] = (byte) (red ? 81 : 128);
                // Chroma is subsampled 2×2: row y/2 of the chroma plane, and x & ~1 rounds x down
                // to even, so both pixels of a pair write the same V,U bytes; for example x=241,
                // y=161 gives index w*h + 80*640 + 240.
                int uv = w * h + (y / 2) * w + (x & ~1);
                // NV21 stores V before U; Y 81 with high V and low U gives the red, and 128 in all
                // three planes gives mid grey.
                nv21[uv] = (byte) (red ? 240 : 128);
                nv21[uv + 1] = (byte) (red ? 90 : 128);
            }
        }
        // The camera is taken from the activity by reflection, and its shadow hands the buffer to
        // the registered preview callback as a camera frame.
        shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera")).invokePreviewCallback(nv21);
    }

    /** Taps 拍照 and returns the crop request it starts. */
    private Intent capture() {
        activity.findViewById(R.id.btn_capture).performClick();
        // getNextStartedActivityForResult returns null when nothing was started, and reading
        // .intent would then throw, so capture() is used only where a request is expected.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Returns CropActivity's answer for the request: the given crop, as CropActivity writes it. */
    private void returnCrop(Intent request, Bitmap crop) throws Exception {
        // The nanoTime suffix gives each returned crop its own file, so several crops in one test
        // do not overwrite each other.
        File file = new File(activity.getCacheDir(), "crop_temp_" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries the file path and the image type "yolo_new", which the saved result
        // and the .type file are later checked against.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("crop_temp_path", file.getPath()).putExtra("image_type", "yolo_new"));
    }

    /** Waits for the rembg answer and taps one of the choice dialog's buttons. */
    private void choose(int button) {
        // Polls until the latest dialog is showing and contains the wanted button; the 20 s bound
        // leaves time for the rembg request to answer.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(button) != null, 20000));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private ViewGroup thumbs() {
        return activity.findViewById(R.id.thumb_container);
    }

    /** The image and the delete button of the i-th thumbnail. */
    private View thumbPart(int i, int part) {
        // Each thumbnail is a group whose first child holds the image at index 0 and the delete
        // button at index 1.
        return ((ViewGroup) ((ViewGroup) thumbs().getChildAt(i)).getChildAt(0)).getChildAt(part);
    }

    private Intent save() {
        activity.findViewById(R.id.btn_save_back).performClick();
        // Every caller gets these checks: the screen is finishing and has set RESULT_OK before the
        // result intent is read.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void aCapturedCroppedAndCutOutPhotoIsSavedWithItsType() throws Exception {
        open();
        Intent request = capture();
        assertEquals(CropActivity.class.getName(), request.getComponent().getClassName());

        // The request is run in a real CropActivity. The drag spans 30% to 70% of the view's width
        // and 25% to 75% of its height, and CropActivity's own result code and intent are passed
        // back.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, request).setup().get();
        CropActivityTest.drag(crop.findViewById(R.id.cropDrawView), 0.3f, 0.25f, 0.7f, 0.75f);
        crop.findViewById(R.id.btn_crop_confirm).performClick();
        shadowOf(activity).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        choose(R.id.btn_choose_rembg);

        assertEquals(1, thumbs().getChildCount());
        Intent result = save();
        assertEquals(LABEL, result.getStringExtra("label"));
        List<String> paths = result.getStringArrayListExtra("saved_paths");
        assertEquals(1, paths.size());
        assertEquals(List.of("yolo_new"), result.getStringArrayListExtra("saved_types"));
        // Each saved image has a sidecar file named path + ".type" whose text is the image type.
        assertEquals("yolo_new", new String(Files.readAllBytes(new File(paths.get(0) + ".type").toPath())));
        // The cut-out was kept: the grey around the red square is transparent.
        Bitmap saved = BitmapFactory.decodeFile(paths.get(0));
        // Pixel (2,2) lies in the grey border, which the cut-out made transparent; the centre lies
        // in the red square and must be opaque, with red above 200 and green below 60.
        assertEquals(0, Color.alpha(saved.getPixel(2, 2)));
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertTrue(Color.alpha(centre) == 255 && Color.red(centre) > 200 && Color.green(centre) < 60);
    }

    @Test
    public void theChoiceDecidesWhatIsKeptAndWithoutTheServiceTheCropIsKept() throws Exception {
        open();
        Bitmap grey = TestSupport.solid(Color.GRAY);

        // Choosing cancel keeps nothing, so the save button stays disabled; choosing origin then
        // keeps the first grey crop.
        returnCrop(capture(), grey);
        choose(R.id.btn_choose_cancel);
        assertFalse(activity.findViewById(R.id.btn_save_back).isEnabled());

        returnCrop(capture(), grey);
        choose(R.id.btn_choose_origin);

        // Nothing is expected to listen on port 9, so the rembg request fails; the crop is kept
        // anyway and the count reaches 2, with the failure shown in an alert.
        TestSupport.setGatewayUrl("http://127.0.0.1:9");
        returnCrop(capture(), grey);
        TextView saveButton = activity.findViewById(R.id.btn_save_back);
        assertTrue(TestSupport.waitFor(() -> "保存 (2)".equals(saveButton.getText().toString()), 20000));
        assertEquals("网络请求失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A service that answers but cuts nothing out (a nonzero code) also leaves the crop.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server answers HTTP 200 with code 1, and the screen keeps the crop, which brings
        // the count to 3.
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"code\":1,\"msg\":\"busy\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            TestSupport.setGatewayUrl("http://127.0.0.1:" + refusing.getAddress().getPort());
            returnCrop(capture(), grey);
            assertTrue(TestSupport.waitFor(() -> "保存 (3)".equals(saveButton.getText().toString()), 20000));
        } finally {
            // The server is stopped in finally, so its port is released even when the wait fails.
            refusing.stop(0);
        }

        // All three kept images are uncut grey crops, so the corner pixel stays opaque in each.
        for (String path : save().getStringArrayListExtra("saved_paths")) {
            assertEquals(255, Color.alpha(BitmapFactory.decodeFile(path).getPixel(2, 2)));
        }
    }

    @Test
    public void aPauseAndResumeThatKeepTheSurfaceReopenTheCamera() {
        open();
        // The pause and resume keep the same surface, and the camera must be open and previewing
        // again afterwards.
        controller.pause().resume();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aThumbnailOpensAZoomableViewAndItsDeleteRemovesIt() throws Exception {
        // With the request failing, the crop is kept without a choice dialog, which gives one
        // thumbnail.
        TestSupport.setGatewayUrl("http://127.0.0.1:9");
        open();
        Bitmap grey = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        returnCrop(capture(), grey);
        assertTrue(TestSupport.waitFor(() -> thumbs().getChildCount() == 1
                && thumbs().getChildAt(0) instanceof ViewGroup, 20000));

        thumbPart(0, 0).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        ImageView image = big.findViewById(R.id.iv_big_image);
        // Idles so the dialog can lay out and fit the image before the fit scale is read.
        shadowOf(Looper.getMainLooper()).idle();
        float fit = scale(image);
        big.findViewById(R.id.btn_zoom_plus).performClick();
        // One plus tap raises the scale by 0.25 over the fit value, and reset returns it to the
        // fit value.
        assertEquals(fit + 0.25f, scale(image), 0.001f);
        big.findViewById(R.id.btn_zoom_reset).performClick();
        assertEquals(fit, scale(image), 0.001f);

        thumbPart(0, 1).performClick();
        assertFalse(activity.findViewById(R.id.btn_save_back).isEnabled());
        assertFalse(thumbs().getChildAt(0) instanceof ViewGroup);
    }

    /**
     * Reads the horizontal scale entry of the image's 3×3 matrix, which with uniform scaling is
     * the current zoom.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void twentyPhotosStopTheCaptureUntilOneIsDeletedWithItsType() throws Exception {
        // Fills the label's folder with twenty 8×8 PNGs named LABEL_i.png, each with a .type file,
        // before the screen opens, so the screen starts at its limit.
        File dir = new File(new LocalImageManager(RuntimeEnvironment.getApplication()).getImageDir(), LABEL);
        dir.mkdirs();
        Bitmap small = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, LABEL + "_" + i + ".png"))) {
                small.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Files.write(new File(dir, LABEL + "_" + i + ".png.type").toPath(), "yolo_new".getBytes());
        }
        open();
        // Thumbnails load after setup, so the test waits for all twenty.
        assertTrue(TestSupport.waitFor(() -> thumbs().getChildCount() == 20, 20000));

        activity.findViewById(R.id.btn_capture).performClick();
        assertEquals("⚠️ 已达到最大 20 张图片", ShadowToast.getTextOfLatestToast());
        // Checked directly for null, because capture() would throw when nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        thumbPart(0, 1).performClick();
        // Deleting the first thumbnail removes both its PNG and its .type file, leaving 19 of
        // each, and capturing is allowed again.
        assertEquals(19, dir.list((d, name) -> name.endsWith(".png")).length);
        assertEquals(19, dir.list((d, name) -> name.endsWith(".type")).length);
        assertNotNull(capture());
    }
}
