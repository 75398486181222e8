/*
 * Checks BarcodeDecoder against a synthetic EAN-13 NV21 frame. Every decode entry point must read
 * the code, and crops or regions must report the code's box in whole-frame coordinates. A blank
 * frame, or a region too narrow for the code, must give null. Decodes that use ML Kit run on a
 * separate thread through off().
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeDecoderTest {

    private static final String CODE = "6901234567892";
    private static final int W = 320, H = 240;

    private final BarcodeDecoder decoder = new BarcodeDecoder();

    /** Runs a decode off the main thread, as the scan worker does: ML Kit answers on the main looper. */
    private static BarcodeDecoder.DecodeResult off(Callable<BarcodeDecoder.DecodeResult> call) throws Exception {
        FutureTask<BarcodeDecoder.DecodeResult> task = new FutureTask<>(call);
        new Thread(task).start();
        // Fails the test after 20 s instead of blocking forever; once isDone is true, get()
        // returns at once.
        assertTrue(TestSupport.waitFor(task::isDone, 20000));
        return task.get();
    }

    @Test
    public void everyEntryDecodesAFrameHoldingACode() throws Exception {
        byte[] frame = BarcodeScanActivityTest.eanFrame(CODE, W, H);
        // The first W*H = 76800 bytes of an NV21 frame are the Y plane, so this is the grayscale
        // picture.
        byte[] gray = Arrays.copyOf(frame, W * H);

        BarcodeDecoder.DecodeResult full = off(() -> decoder.decodeNv21(frame, W, H, 0));
        assertEquals(CODE, full.text);
        assertEquals(CODE, off(() -> decoder.decodeGray(gray, W, H)).text);
        // The frame's code matrix is 240x120, centred at 40,60. The region at 60,80 of size 200x80
        // lies inside it.
        assertEquals(CODE, decoder.decodeZxingNv21Region(frame, W, H, 60, 80, 200, 80).text);
        assertEquals(CODE, decoder.decodeZBarNv21Region(frame, W, H, 60, 80, 200, 80).text);
        assertEquals(CODE, decoder.decodeZBarGray(gray, W, H).text);

        // A cut-out (a centre crop, a region) reports the code's box in the whole frame's pixels.
        decoder.setCropRatio(0.8f);
        BarcodeDecoder.DecodeResult crop = off(() -> decoder.decodeNv21(frame, W, H, 0));
        BarcodeDecoder.DecodeResult region = off(() -> decoder.decodeNv21Region(frame, W, H, 20, 40, 280, 160, 0));
        for (BarcodeDecoder.DecodeResult r : new BarcodeDecoder.DecodeResult[] {crop, region}) {
            assertEquals(CODE, r.text);
            // Equal boxes prove the crop and region offsets were added back.
            assertEquals(full.boundingBox, r.boundingBox);
            assertEquals(W, r.imageWidth);
        }
    }

    @Test
    public void aFrameWithoutACodeOrATooSmallRegionGivesNothing() throws Exception {
        // W*H*3/2 = 115200 bytes is one NV21 frame. Filling every byte with 200 gives an even
        // picture with no edges.
        byte[] blank = new byte[W * H * 3 / 2];
        Arrays.fill(blank, (byte) 200);
        byte[] frame = BarcodeScanActivityTest.eanFrame(CODE, W, H);

        assertNull(off(() -> decoder.decodeNv21(blank, W, H, 0)));
        assertNull(decoder.decodeZxingNv21Region(blank, W, H, 0, 0, W, H));
        assertNull(decoder.decodeZBarNv21Region(blank, W, H, 0, 0, W, H));
        // A region only 14 pixels wide cannot hold the code.
        assertNull(off(() -> decoder.decodeNv21Region(frame, W, H, 100, 100, 14, 100, 0)));
    }
}
