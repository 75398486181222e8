/*
 * Runs CropActivity under Robolectric with native graphics. setUp writes a two-colour JPEG to the
 * app cache and starts the activity with that path, a label and no preset box. Each test then
 * drags on the crop view with synthetic touch events and presses the confirm, reset or cancel
 * button. It checks the button states, the result code and extras, the decoded crop, and that the
 * input file is gone once the activity finishes, whether confirmed or cancelled.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.dortenia.gpadc.demo.view.CropDrawView;
import com.example.displaydemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    private File input;
    private CropActivity activity;

    /** A 200 x 100 photo: red left half, blue right half. */
    @Before
    public void setUp() throws Exception {
        // The left 100 columns end up red and the right 100 blue. A crop drawn inside the left
        // half must therefore come back mostly red. JPEG at quality 95 can shift colours slightly,
        // so the pixel check uses thresholds rather than exact values.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) photo.setPixel(x, y, Color.RED);
        // Kept in a field so both tests can assert that the activity deletes this file when it
        // finishes.
        input = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop_temp_1.jpg");
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra(CropActivity.EXTRA_IMAGE_PATH, input.getPath())
                .putExtra(CropActivity.EXTRA_LABEL, "苹果")
                .putExtra("crop_has_box", false);
        // setup() takes the activity through create, start and resume, so the crop view has been
        // laid out and has a size by the time drag reads it.
        activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
    }

    /** Drags a finger on the crop view from (x0, y0) to (x1, y1), given as fractions of its size. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All three events share one timestamp. Only the coordinates differ, scaled from fractions
        // to pixels by the view's current width and height, so the gesture does not depend on the
        // screen size Robolectric reports.
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1 * w, y1 * h, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }

    @Test
    public void aDraggedRectangleIsCroppedAndReturned() {
        View confirm = activity.findViewById(R.id.btn_crop_confirm);
        // Before any drag there is no rectangle, so confirm starts disabled.
        assertFalse(confirm.isEnabled());

        // Worked numbers, if the photo maps onto the whole view: x from 0.05 to 0.45 of 200 gives
        // 10..90, and y from 0.1 to 0.9 of 100 gives 10..90. That is an 80 x 80 square inside the
        // red half, which is what the size asserts below expect within one pixel.
        drag(activity.findViewById(R.id.cropDrawView), 0.05f, 0.1f, 0.45f, 0.9f);
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the image type and the path of the saved crop as extras.
        assertEquals("yolo_new", result.getStringExtra("image_type"));
        Bitmap crop = BitmapFactory.decodeFile(result.getStringExtra("crop_temp_path"));
        assertEquals(80, crop.getWidth(), 1);
        assertEquals(80, crop.getHeight(), 1);
        // (40, 40) is the centre of the crop, well away from the blue boundary.
        assertTrue(Color.red(crop.getPixel(40, 40)) > 200 && Color.blue(crop.getPixel(40, 40)) < 60);
        assertFalse(input.exists());
    }

    @Test
    public void resetAndATapClearTheRectangleAndCancelReturnsNothing() {
        CropDrawView view = activity.findViewById(R.id.cropDrawView);
        View confirm = activity.findViewById(R.id.btn_crop_confirm);
        TextView hint = activity.findViewById(R.id.tv_crop_hint);
        String dragHint = hint.getText().toString();

        // Reset must undo a real rectangle: the confirm button is disabled again, hasCrop is false
        // and the hint goes back to its initial text.
        drag(view, 0.1f, 0.1f, 0.6f, 0.6f);
        activity.findViewById(R.id.btn_crop_reset).performClick();
        assertFalse(confirm.isEnabled());
        assertFalse(view.hasCrop());
        assertEquals(dragHint, hint.getText().toString());

        // Start and end at the same point make a tap with zero size, and it must not enable
        // confirm.
        drag(view, 0.5f, 0.5f, 0.5f, 0.5f);
        assertFalse(confirm.isEnabled());

        // Cancelling returns RESULT_CANCELED without data and still removes the temporary input
        // file.
        activity.findViewById(R.id.btn_crop_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(input.exists());
    }
}
