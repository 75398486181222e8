/*
 * Drives PD108PanelActivity against a SerialPty opened at /dev/ttyPD108 and checks the text
 * commands the panel writes for each button and spinner. The controls stay disabled until a port
 * is connected, and they are disabled again by a failed USB connect or a USB-disconnected
 * broadcast. Each click or selection is followed by idling the main looper, so handlers finish
 * before the device side is read.
 */
package com.example.displaydemo;

import static com.dortenia.gpadc.demo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PD108PanelActivityTest {

    /**
     * The port name under which the SerialPty is created and which the port spinner must list.
     */
    private static final String PORT = "/dev/ttyPD108";
    /**
     * Every command control whose enabled state follows the connection state.
     */
    private static final int[] CONTROLS = {R.id.btn_display, R.id.btn_clearline, R.id.btn_clearscreen,
            R.id.btn_init, R.id.spinner_baudrate_set, R.id.spinner_movecursor, R.id.spinner_setstatus,
            R.id.tbtn_setCursorState, R.id.tbtn_keeptesting};

    private SerialPty mLed;
    private ActivityController<PD108PanelActivity> mController;
    private PD108PanelActivity mActivity;

    @After
    public void tearDown() throws Exception {
        // The activity is torn down before the pty is closed.
        if (mController != null) mController.pause().stop().destroy();
        if (mLed != null) mLed.close();
    }

    private void open() throws Exception {
        mLed = new SerialPty(PORT);
        mController = Robolectric.buildActivity(PD108PanelActivity.class).setup();
        mActivity = mController.get();
    }

    /**
     * Selects the spinner entry equal to the port name, presses connect and waits up to three
     * seconds for the expected toast.
     */
    private void connect(String port, String toast) {
        Spinner ports = mActivity.findViewById(R.id.spinner_port);
        for (int i = 0; i < ports.getCount(); i++) {
            if (ports.getItemAtPosition(i).equals(port)) ports.setSelection(i);
        }
        click(R.id.btn_connect);
        assertTrue(waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Runs the tasks posted to the main looper, so the click's effects complete before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int spinner, int position) {
        ((Spinner) mActivity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertControlsEnabled(boolean enabled) {
        for (int id : CONTROLS) assertEquals(enabled, mActivity.findViewById(id).isEnabled());
    }

    @Test
    public void connectsOverTheChosenPortAndSendsEveryCommand() throws Exception {
        open();
        Spinner ports = mActivity.findViewById(R.id.spinner_port);
        // The first port entry is USB, and every command control stays disabled before any
        // connect.
        assertEquals("USB", ports.getItemAtPosition(0));
        assertControlsEnabled(false);

        connect(PORT, PORT + " Connect successful");
        assertControlsEnabled(true);

        ((EditText) mActivity.findViewById(R.id.edt_text)).setText(" 12.50 ");
        click(R.id.btn_display);
        click(R.id.btn_clearline);
        click(R.id.btn_clearscreen);
        click(R.id.btn_init);
        click(R.id.tbtn_setCursorState);
        // The baud rate and status light are sent as the chosen positions, 2 and 1, while
        // move-cursor position 3 goes out as 4.
        select(R.id.spinner_baudrate_set, 2);
        select(R.id.spinner_movecursor, 3);
        select(R.id.spinner_setstatus, 1);
        // A later layout pass may report a spinner's selection again: compare the distinct lines.
        assertEquals(Arrays.asList("LED_Display 12.50", "LED_ClearLine", "LED_ClearScreen", "LED_Init",
                        "LED_SetCursorFlag 1", "LED_SetBaudRate 2", "LED_MoveCursor 4", "LED_SetStatusLight 1"),
                Arrays.stream(mLed.readUntil("LED_SetStatusLight 1\n").split("\n")).distinct().collect(Collectors.toList()));
        // Each line sent is also logged as hex bytes under the PD108Panel tag; this checks the
        // init line's entry.
        assertTrue(ShadowLog.getLogsForTag("PD108Panel").stream()
                .anyMatch(l -> l.msg.equals("客显串口TX: 4C 45 44 5F 49 6E 69 74 0A")));

        // The repeating test: status light and digits now, then every second, until switched off.
        click(R.id.tbtn_keeptesting);
        // Reads up to the two-digit display that follows status light 4; the full eight-digit
        // display has to appear earlier in the same read.
        String sent = mLed.readUntil("LED_Display 8.8.\n");
        assertTrue(sent, sent.contains("LED_Display 8.8.8.8.8.8.8.8.\n")
                && sent.contains("LED_SetStatusLight 4\nLED_Display 8.8.\n"));
        click(R.id.tbtn_keeptesting);
        // After the test is switched off, nothing is displayed for 1.1 s, which is longer than the
        // one-second repeat.
        assertFalse(mLed.read(null, 1100).contains("LED_Display"));
    }

    @Test
    public void usbFailsAndUsbDisconnectDisablesTheControls() throws Exception {
        open();
        // Choosing USB leads to a failure toast and leaves the controls disabled.
        connect("USB", "USB Connect failed");
        assertControlsEnabled(false);

        connect(PORT, PORT + " Connect successful");
        // The USB-disconnected broadcast disables the controls even when the panel is connected
        // through the serial port.
        mActivity.sendBroadcast(new Intent("com.usbservice.USB_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USB disconnected", ShadowToast.getTextOfLatestToast());
        assertControlsEnabled(false);
    }
}
