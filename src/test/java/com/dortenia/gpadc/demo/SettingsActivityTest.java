/*
 * Robolectric tests of the settings screen. Each card click is checked through the activity the
 * shadow records as started next, and the back button through the activity finishing. The camera
 * card is checked through the index it writes to the "live_prefs" preferences and the subtitle it
 * shows. Cameras are registered on ShadowCamera before the activity is built, so the screen finds
 * them during setup.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.widget.TextView;

import com.example.displaydemo.InitApplication;
import com.example.displaydemo.PD108PanelActivity;
import com.example.displaydemo.R;
import com.example.displaydemo.ScalePanelActivity;
import com.example.displaydemo.TicketSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Reads the stored camera index with -1 as the default, so -1 means the screen has never
     * written one; the single-camera test relies on that.
     */
    private static int storedCamera() {
        return InitApplication.context.getSharedPreferences("live_prefs", Context.MODE_PRIVATE).getInt("camera_index", -1);
    }

    /**
     * Registers a camera with the shadow: id 0 faces back and any other id faces front, so
     * addCamera(0) and addCamera(1) give one of each.
     */
    private static void addCamera(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void eachCardOpensItsScreen() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] cards = {R.id.card_language, R.id.card_led, R.id.card_scale, R.id.card_ticket};
        Class<?>[] screens = {LanguageActivity.class, PD108PanelActivity.class, ScalePanelActivity.class, TicketSettingsActivity.class};
        // The two arrays are paired by index, so card i must open screens[i];
        // getNextStartedActivity takes each recorded intent off the list, so each check sees only
        // the click just made.
        for (int i = 0; i < cards.length; i++) {
            a.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.btn_back_settings).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cameraCardCyclesOverTheCameras() {
        addCamera(0);
        addCamera(1);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView sub = a.findViewById(R.id.tv_camera_sub);
        // With cameras 0 and 1, the first click stores index 1, shown one-based as "摄像头 2", and
        // the second click wraps back to index 0, shown as "摄像头 1".
        a.findViewById(R.id.card_camera).performClick();
        assertEquals(1, storedCamera());
        assertEquals("当前：摄像头 2", sub.getText().toString());
        a.findViewById(R.id.card_camera).performClick();
        assertEquals(0, storedCamera());
        assertEquals("当前：摄像头 1", sub.getText().toString());
    }

    @Test
    public void withOneCameraTheCardCannotSwitch() {
        addCamera(0);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With a single camera the click only shows the toast, and the preference keeps its -1
        // default, which shows nothing was written.
        a.findViewById(R.id.card_camera).performClick();
        assertEquals("只有一个摄像头，无法切换", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, storedCamera());
    }
}
