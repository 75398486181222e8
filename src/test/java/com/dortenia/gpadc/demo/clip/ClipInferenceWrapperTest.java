/*
 * Checks that ClipInferenceWrapper loads an image or text model from a file path, accepts only
 * input matching the size the model was loaded with, and returns nothing once the model is
 * released. Each test loads a model, probes mismatched input that must yield null, runs one
 * matching input, then releases and probes again.
 */
package com.dortenia.gpadc.demo.clip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipInferenceWrapperTest {

    /**
     * Gives each test a fresh directory, so the model files created below start empty and are
     * removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imageModelRunsOnlyInputOfItsSizeUntilReleased() throws Exception {
        ClipInferenceWrapper w = new ClipInferenceWrapper();
        // A path to a file that does not exist is refused, while an empty file that exists is
        // accepted.
        assertFalse(w.initModel(4, 4, 3, new File(tmp.getRoot(), "missing.rknn").getPath()));
        assertTrue(w.initModel(4, 4, 3, tmp.newFile("clip.rknn").getPath()));

        // 4 × 4 pixels × 3 bytes makes 48 bytes, and every third byte is set to 255, so each pixel
        // is pure red.
        byte[] red = new byte[4 * 4 * 3];
        for (int i = 0; i < red.length; i += 3) red[i] = (byte) 255; // R, G, B per pixel
        // Both probes fail: 10 bytes is not 48, and 8 × 2 has the same pixel count as 4 × 4 but
        // not the loaded width and height.
        assertNull(w.runRawRgb(new byte[10], 4, 4).floatOutput);
        assertNull(w.runRawRgb(red, 8, 2).floatOutput);
        float[] out = w.runRawRgb(red, 4, 4).floatOutput;
        assertEquals(512, out.length);
        assertEquals(1f, out[7], 1e-6f);

        w.deinitImage();
        assertNull(w.runRawRgb(red, 4, 4).floatOutput);
    }

    @Test
    public void textModelRunsOnlyTokensOfItsLengthUntilReleased() throws Exception {
        // The text model is loaded for a token length of 3, so both the token array and the mask
        // array must hold exactly three entries.
        ClipInferenceWrapper w = new ClipInferenceWrapper();
        assertTrue(w.initTextModel(3, tmp.newFile("text.rknn").getPath()));

        assertNull(w.runTextToken(new int[] {1, 2}, new int[] {1, 1, 1}));
        assertNull(w.runTextToken(new int[] {1, 2, 3}, new int[] {1, 1}));
        float[] emb = w.runTextToken(new int[] {5, 5, 9}, new int[] {1, 1, 0});
        assertEquals(512, emb.length);
        // The mask 1, 1, 0 keeps token 5 and drops token 9, and the expected entries follow that:
        // index 5 is 1 and index 9 is 0.
        assertArrayEquals(new float[] {1f, 0f}, new float[] {emb[5], emb[9]}, 1e-6f);

        w.deinitText();
        assertNull(w.runTextToken(new int[] {5, 5, 9}, new int[] {1, 1, 0}));
    }
}
