/*
 * Drives BarcodeScanActivity under Robolectric with two shadows: one gives its SurfaceView a valid
 * surface, the other supplies the NV21-to-JPEG encoding. setUp opens the screen with camera 0
 * registered and records the preview size. scan() feeds one synthetic EAN-13 frame through the
 * camera's preview callback, waits for the worker, and then lets posted work run. The tests check
 * that a code beginning with 69 finishes the screen with it as the result, that another code is
 * shown but not taken, and that the thumbnail caption is drawn inside the overlay.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.example.displaydemo.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {BarcodeScanActivityTest.ShadowLiveSurfaceView.class,
        BarcodeScanActivityTest.ShadowJpegYuvImage.class})
public class BarcodeScanActivityTest {

    /** A SurfaceView whose surface is valid, as on a device once its window shows (Robolectric's has none). */
    @Implements(SurfaceView.class)
    public static class ShadowLiveSurfaceView extends ShadowSurfaceView {
        /**
         * Holder handed to the activity; its surface reports valid, so preview setup goes ahead.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(false)) {
                @Override
                public boolean isValid() {
                    return true;
                }
            };

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        /**
         * Every getHolder() call on any SurfaceView returns this shadow's single holder.
         */
        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The platform's NV21 to JPEG encoder, which Robolectric leaves out: BT.601, like the device's. */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream stream) {
            byte[] yuv = real.getYuvData();
            int w = real.getWidth(), h = real.getHeight();
            int[] px = new int[r.width() * r.height()];
            for (int y = 0; y < r.height(); y++) {
                for (int x = 0; x < r.width(); x++) {
                    // Chroma follows the Y plane at offset w*h as interleaved V,U pairs, one pair
                    // per 2x2 block. For w=640, pixel (5,3) reads uv = 307200 + 640 + 4.
                    int sx = r.left + x, sy = r.top + y, uv = w * h + (sy / 2) * w + (sx & ~1);
                    float l = (yuv[sy * w + sx] & 0xff) - 16f;
                    // NV21 stores V before U.
                    float v = (yuv[uv] & 0xff) - 128f, u = (yuv[uv + 1] & 0xff) - 128f;
                    // Limited-range BT.601 maps Y=16 to black and Y=235 to white: 1.164 * 219 ≈
                    // 255. Neutral chroma of 128 adds nothing.
                    px[y * r.width() + x] = Color.rgb(clamp(1.164f * l + 1.596f * v),
                            clamp(1.164f * l - 0.813f * v - 0.391f * u), clamp(1.164f * l + 2.018f * u));
                }
            }
            return Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        /**
         * Rounds to the nearest value and clamps it to 0..255.
         */
        private static int clamp(float c) {
            return Math.max(0, Math.min(255, Math.round(c)));
        }
    }

    /** An NV21 frame: the EAN-13 code drawn black on white in the Y plane, UV = 128. */
    static byte[] eanFrame(String code, int w, int h) throws Exception {
        // The code is asked for at three quarters of the width and half the height, e.g. 480x240
        // in a 640x480 frame, centred at 80,120.
        BitMatrix m = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, w * 3 / 4, h / 2);
        byte[] nv21 = new byte[w * h * 3 / 2];
        // White everywhere first; the chroma half is overwritten below.
        Arrays.fill(nv21, (byte) 255);
        int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) nv21[(oy + y) * w + ox + x] = 0;
        // Chroma 128 makes the picture pure gray, with no colour.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    private ActivityController<BarcodeScanActivity> controller;
    private BarcodeScanActivity activity;
    private ShadowCamera camera;
    private int width, height;

    @Before
    public void setUp() {
        // Without a registered camera the activity would have no camera 0 to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        controller = Robolectric.buildActivity(BarcodeScanActivity.class).setup();
        activity = controller.get();
        // Frames must match the preview size the activity configured, so the size is read from its
        // private camera.
        Camera c = ReflectionHelpers.getField(activity, "mCamera");
        camera = shadowOf(c);
        Camera.Size size = c.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
    }

    @After
    public void tearDown() {
        // Skips the lifecycle when a test has already destroyed the activity.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Feeds one camera frame and runs the screen until its worker is done and shown. */
    private void scan(String code) throws Exception {
        camera.invokePreviewCallback(eanFrame(code, width, height));
        // Polls the private mProcessing flag for up to 20 s. Then 300 ms of main-looper time lets
        // the posted result handling run.
        assertTrue(TestSupport.waitFor(() -> !ReflectionHelpers.<Boolean>getField(activity, "mProcessing"), 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aFrameWithA69CodeReturnsIt() throws Exception {
        // Starts with 69, so the screen accepts it.
        scan("6901234567892");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("6901234567892",
                shadowOf(activity).getResultIntent().getStringExtra(BarcodeScanActivity.EXTRA_RESULT));
    }

    @Test
    public void aCodeOutsideTheRulesIsNotReturnedAndCloseReturnsNothing() throws Exception {
        scan("4006381333931");

        // Read and shown on the overlay, but not taken: it does not start with 69.
        assertEquals("4006381333931",
                ReflectionHelpers.getField(activity.findViewById(R.id.scan_overlay), "label"));
        assertFalse(activity.isFinishing());
        // The result text stays empty because the code was not taken.
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_scan_result)).getText().toString());

        activity.findViewById(R.id.btn_scan_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Closing leaves no result intent.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void theThumbnailCaptionIsDrawnInsideTheOverlay() {
        ScanOverlayView overlay = activity.findViewById(R.id.scan_overlay);
        // A detection plus a thumbnail bitmap makes the overlay draw its magnifier with the
        // caption.
        overlay.setDetection(new Rect(10, 10, 200, 60), null, width, height, "6901234567892");
        overlay.setMagnifierBitmap(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888));
        // Starts as NaN, so NaN >= 0 is false and the assertion fails if the caption is never
        // drawn.
        float[] captionTop = {Float.NaN};
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The ascent is negative, so y + ascent is the top of the caption text. Every
                // other drawText draws nothing.
                if (text.equals("框内预览")) captionTop[0] = y + paint.ascent();
            }
        });
        assertTrue("caption top " + captionTop[0], captionTop[0] >= 0);
    }
}
