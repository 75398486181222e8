/*
 * Robolectric tests for TicketSettingsActivity that drive its views and then check two things:
 * what the preview draws and what TicketConfig.load returns. The preview is checked by drawing it
 * into a Canvas that records each text with its baseline. Whole configs are compared field by
 * field through reflection on TicketConfig's public fields. Together the tests cover live preview
 * updates, saving, resetting and leaving by the back button.
 */
package com.example.displaydemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TicketSettingsActivityTest {

    /**
     * These are the screen's thirteen check boxes. saveStoresEveryField clicks each one once, so
     * every flag ends opposite to the value open() showed.
     */
    private static final int[] CHECKS = {R.id.cb_show_order, R.id.cb_show_time, R.id.cb_show_category,
            R.id.cb_show_price, R.id.cb_show_weight, R.id.cb_show_subtotal, R.id.cb_show_total,
            R.id.cb_show_received, R.id.cb_show_change, R.id.cb_font_large, R.id.cb_cut_paper,
            R.id.cb_show_line_sep, R.id.cb_show_qr};

    private TicketSettingsActivity mActivity;

    private void open() {
        // setup() takes the activity through create, start and resume, so its views already hold
        // the stored config when the test starts.
        mActivity = Robolectric.buildActivity(TicketSettingsActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((EditText) mActivity.findViewById(id)).getText().toString();
    }

    /** The texts the preview draws, with their baselines. */
    private static Map<String, Float> drawn(View preview) {
        Map<String, Float> texts = new LinkedHashMap<>();
        // Only drawText(String, float, float, Paint) is overridden, so any other drawing still
        // lands in the bitmap. Keys are texts, so a text drawn twice keeps only its last baseline,
        // while the LinkedHashMap keeps the order in which texts were first drawn.
        preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.put(text, y);
            }
        });
        return texts;
    }

    private static void assertSameFields(TicketConfig expected, TicketConfig actual, boolean same) throws Exception {
        // getFields lists only public fields. With same false, every one of them must differ
        // between the two configs, so a field that save skips, or one the test leaves at its
        // default, fails the test.
        for (Field f : TicketConfig.class.getFields()) {
            if (same) assertEquals(f.getName(), f.get(expected), f.get(actual));
            else assertNotEquals(f.getName(), f.get(expected), f.get(actual));
        }
    }

    @Test
    public void editsUpdateThePreviewAtOnce() {
        open();
        View preview = mActivity.findViewById(R.id.preview_ticket);
        assertTrue(drawn(preview).containsKey("AI 智能称重"));

        type(R.id.et_shop_name, "Fresh Mart");
        ((CheckBox) mActivity.findViewById(R.id.cb_show_qr)).setChecked(true);
        // Runs the work the edits queued on the main looper, so the next drawn call sees the
        // updated content.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Float> texts = drawn(preview);
        assertTrue(texts.containsKey("Fresh Mart"));
        assertTrue(texts.containsKey("请使用微信扫一扫"));
        // The preview grows with its content: the last line still lies inside it.
        assertTrue(texts.get("✂ - - - - - - - - - - - -") < preview.getHeight());
    }

    @Test
    public void saveStoresEveryField() throws Exception {
        open();
        type(R.id.et_shop_name, " Fresh Mart ");
        type(R.id.et_shop_address, "1 Market St");
        type(R.id.et_shop_phone, "555-0100");
        type(R.id.et_footer, "Bye");
        type(R.id.et_feed_lines, "5");
        type(R.id.et_qr_content, "https://example.com");
        for (int id : CHECKS) mActivity.findViewById(id).performClick();
        ((Spinner) mActivity.findViewById(R.id.sp_paper_width)).setSelection(1);
        mActivity.findViewById(R.id.btn_save_ticket).performClick();

        TicketConfig saved = TicketConfig.load(mActivity);
        assertSameFields(new TicketConfig(), saved, false);
        // The name is stored trimmed: " Fresh Mart " is saved as "Fresh Mart".
        assertEquals("Fresh Mart", saved.shopName);
        assertEquals(5, saved.feedLines);
        // Spinner position 1 is stored as a paper width of 48.
        assertEquals(48, saved.paperWidth);
        // Saving also finishes the activity.
        assertTrue(mActivity.isFinishing());

        // An empty line count is stored as 3.
        open();
        type(R.id.et_feed_lines, "");
        mActivity.findViewById(R.id.btn_save_ticket).performClick();
        assertEquals(3, TicketConfig.load(mActivity).feedLines);
    }

    @Test
    public void resetShowsDefaultsAndOnlySaveWrites() throws Exception {
        TicketConfig stored = new TicketConfig();
        stored.shopName = "Stored Shop";
        stored.paperWidth = 48;
        stored.showQrCode = true;
        // The config is saved before open(), so the activity loads it when it is created.
        stored.save(InitApplication.context);
        open();
        assertEquals("Stored Shop", text(R.id.et_shop_name));

        mActivity.findViewById(R.id.btn_reset_ticket).performClick();
        assertEquals("AI 智能称重", text(R.id.et_shop_name));
        assertEquals(0, ((Spinner) mActivity.findViewById(R.id.sp_paper_width)).getSelectedItemPosition());
        assertEquals(false, ((CheckBox) mActivity.findViewById(R.id.cb_show_qr)).isChecked());
        // Reset changes only the views: the stored config still equals the one saved above.
        assertSameFields(stored, TicketConfig.load(mActivity), true);

        type(R.id.et_shop_name, "Not Saved");
        mActivity.findViewById(R.id.btn_back_ticket).performClick();
        assertTrue(mActivity.isFinishing());
        // Back finishes the activity without writing the typed "Not Saved" name.
        assertSameFields(stored, TicketConfig.load(mActivity), true);
    }
}
