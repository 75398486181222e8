/*
 * Exercises ClipHelper as a singleton, reset around each test. The tests check that the vision
 * model is refused until the licence flag is set. Categories are edited, toggled between positive
 * and excluded, saved, and restored by each of four loaders. Classification is checked with colour
 * pictures whose features are colour histograms: naming, exclusion, ignoring, threshold clamping,
 * per-track stabilisation and release.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.example.displaydemo.InitApplication;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipHelperTest {

    private final Context ctx = InitApplication.context;

    @Before
    @After
    public void reset() {
        ClipHelper.resetInstance();
    }

    /** A 224x224 picture of one colour whose first redRows rows are red. */
    private static Bitmap picture(int color, int redRows) {
        Bitmap b = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // For redRows 0 the array is empty and the picture stays one colour.
        int[] red = new int[224 * redRows];
        Arrays.fill(red, Color.RED);
        b.setPixels(red, 0, 224, 0, 0, 224, redRows);
        return b;
    }

    @Test
    public void visionModelIsRefusedUntilTheSdkIsActivated() {
        ClipHelper h = ClipHelper.getInstance(ctx);
        assertFalse(h.isReady());
        // Before the licence flag is set, the model cannot load and classification returns null.
        assertFalse(h.initVisionModel());
        assertNull(h.clipClassify(picture(Color.RED, 0)));

        TestSupport.setLicenceFlag();
        assertTrue(h.reloadModels());
        assertTrue(h.isReady());
    }

    @Test
    public void categoriesAreEditedSavedAndLoadedBack() {
        ClipHelper h = ClipHelper.getInstance(ctx);
        float[] apple = new float[512];
        apple[3] = 2f;
        assertTrue(h.addTextCategory("苹果", false, apple));
        // A duplicate name is refused even with a different exclude flag.
        assertFalse(h.addTextCategory("苹果", true, null));
        assertTrue(h.addTextCategory("袋子", true, new float[] {1f, 2f}));
        assertArrayEquals(h.generatePlaceholderFeature("袋子"), h.getFeature("袋子"), 0f);
        assertTrue(h.addTextCategory("梨", false, null));

        // Toggling returns true for known names and false for unknown ones. 袋子 toggled twice is
        // positive again.
        assertTrue(h.toggleExcludeStatus("梨"));
        assertEquals(List.of("袋子", "梨"), h.getExcludeList());
        assertTrue(h.toggleExcludeStatus("袋子"));
        assertFalse(h.toggleExcludeStatus("香蕉"));
        assertEquals(List.of("梨"), h.getExcludeList());
        assertEquals(Map.of("苹果", false, "袋子", false), h.getPositiveCategories());
        assertTrue(h.removeCategory("袋子"));
        assertFalse(h.removeCategory("袋子"));
        assertTrue(h.saveFeaturesToFile());

        // Each loader must rebuild the same state from the saved files after resetInstance empties
        // the helper.
        List<Consumer<ClipHelper>> loaders = List.of(ClipHelper::loadCategoriesFromFiles,
                ClipHelper::refreshCategoriesFromFiles, ClipHelper::forceReloadFeatures, ClipHelper::reloadFeatures);
        for (Consumer<ClipHelper> loader : loaders) {
            ClipHelper.resetInstance();
            h = ClipHelper.getInstance(ctx);
            assertEquals(0, h.getCategoryCount());
            loader.accept(h);
            assertEquals(Map.of("苹果", false, "梨", true), h.getAllCategories());
            assertEquals(List.of("梨"), h.getExcludeList());
            // Saved with a single component of 2, the feature comes back as 1: it is normalised to
            // unit length.
            assertEquals(1f, h.getFeature("苹果")[3], 1e-6f);
        }

        h.removeCategory("苹果");
        h.removeCategory("梨");
        assertFalse(h.loadCategoriesFromFiles());
    }

    @Test
    public void clipClassifyNamesIgnoresExcludesAndStabilisesTracks() {
        TestSupport.setLicenceFlag();
        ClipHelper h = ClipHelper.getInstance(ctx);
        // The image model takes red, green, blue: pure red is bin (b>>5)*64 + (g>>5)*8 + (r>>5) = 7.
        // A picture already 224x224 and immutable is the scaled one itself and stays usable.
        Bitmap still = picture(Color.RED, 0).copy(Bitmap.Config.ARGB_8888, false);
        // A one-colour picture puts all its weight in one bin.
        assertEquals(1f, h.extractImageFeature(still)[7], 1e-6f);
        assertFalse(still.isRecycled());
        // Every row is overwritten red, so this picture is pure red despite the green base.
        Bitmap red = picture(Color.GREEN, 224);
        h.addTextCategory("红苹果", false, h.extractImageFeature(red));
        h.addTextCategory("蓝袋子", true, h.extractImageFeature(picture(Color.BLUE, 0)));

        ClipHelper.Result r = h.clipClassify(red);
        assertEquals("红苹果", r.clsName);
        assertFalse(r.isNegative);
        // Blue best matches the excluded category: no name, and marked negative.
        r = h.clipClassify(picture(Color.BLUE, 0));
        assertNull(r.clsName);
        assertTrue(r.isNegative);
        // Green matches no category and gets the ignore label.
        r = h.clipClassify(picture(Color.GREEN, 0));
        assertEquals("忽略", r.clsName);
        assertTrue(r.isNegative);

        // 45 of 224 rows red: similarity 0.24 to 红苹果; 168 rows: 0.95.
        h.setThreshold(0.1f);
        // Thresholds are clamped to 0.3..0.9: 0.1 becomes 0.3 and 0.99 becomes 0.9. At 0.3, a
        // similarity of 0.24 is ignored; at 0.9, 0.95 passes.
        assertEquals(0.3f, h.getThreshold(), 0f);
        assertEquals("忽略", h.clipClassify(picture(Color.GREEN, 45)).clsName);
        h.setThreshold(0.99f);
        assertEquals(0.9f, h.getThreshold(), 0f);
        assertEquals("红苹果", h.clipClassify(picture(Color.GREEN, 168)).clsName);

        // A track is reported stable (a temperature-scaled score) from its third agreeing result.
        float[] scores = new float[7];
        for (int i = 0; i < scores.length; i++) {
            if (i == 3) h.clearStableCache(7);
            if (i == 6) h.clearAllStableCache();
            r = h.clipClassify(red, null, 7);
            assertEquals("红苹果", r.clsName);
            scores[i] = r.score;
        }
        for (int i : new int[] {0, 1, 3, 4, 6}) assertEquals(1f, scores[i], 1e-4f);
        for (int i : new int[] {2, 5}) assertTrue(scores[i] > 1e6f);

        // After release the helper is not ready and classification returns null. A fresh instance
        // after resetInstance classifies again.
        h.release();
        assertFalse(h.isReady());
        assertNull(h.clipClassify(red));
        ClipHelper.resetInstance();
        ClipHelper again = ClipHelper.getInstance(ctx);
        assertNotSame(h, again);
        assertEquals("红苹果", again.clipClassify(red).clsName);
    }
}
