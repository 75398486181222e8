/*
 * Checks ScalePanelActivity against a SerialPty at /dev/ttyS4 that acts as a scale sending framed
 * weight readings. The helper frame builds a frame with a correct or a corrupted BCC. The tests
 * then check what the weight and status views show for stable, unstable and fault frames, for
 * corrupted frames, and for frames split across writes. They also cover disconnect and reconnect
 * through the button, and a port that does not exist.
 */
package com.example.displaydemo;

import static com.dortenia.gpadc.demo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScalePanelActivityTest {

    private SerialPty mScale;
    private ActivityController<ScalePanelActivity> mController;

    @After
    public void tearDown() throws Exception {
        if (mController != null) mController.pause().stop().destroy();
        if (mScale != null) mScale.close();
    }

    /** 01 02 | status | weight | XOR of status and weight | 03 04 */
    static byte[] frame(char status, String weight, boolean goodBcc) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(1);
        f.write(2);
        f.write(status);
        // The BCC covers the status character and every weight byte. For frame('S', "+1.234",
        // true) that is 'S' XOR '+' XOR '1' XOR '.' XOR '2' XOR '3' XOR '4', and the whole frame
        // is 12 bytes long.
        int bcc = status;
        for (byte b : weight.getBytes()) {
            f.write(b);
            bcc ^= b;
        }
        // XOR with 0x55 always changes the value, so a frame marked bad never passes the check.
        f.write(goodBcc ? bcc : bcc ^ 0x55);
        f.write(3);
        f.write(4);
        return f.toByteArray();
    }

    private ScalePanelActivity open() throws Exception {
        mScale = new SerialPty("/dev/ttyS4");
        mController = Robolectric.buildActivity(ScalePanelActivity.class).setup();
        ScalePanelActivity a = mController.get();
        // Opening counts as done only when the status shows the connected port at 9600 baud.
        assertTrue(waitFor(() -> status(a).equals("已连接 /dev/ttyS4 @9600"), 5000));
        return a;
    }

    private static String status(ScalePanelActivity a) {
        return ((TextView) a.findViewById(R.id.tv_scale_status)).getText().toString();
    }

    private static String weight(ScalePanelActivity a) {
        return ((TextView) a.findViewById(R.id.tv_scale_weight)).getText().toString();
    }

    @Test
    public void showsWeightAndStabilityFromTheScaleAndDisconnects() throws Exception {
        ScalePanelActivity a = open();
        Button connect = a.findViewById(R.id.btn_scale_connect);
        assertEquals("断开秤", connect.getText().toString());
        // After connecting, the activity writes something to the port that contains "ACLAS".
        assertTrue(mScale.readUntil("ACLAS").contains("ACLAS"));

        mScale.write(frame('S', "+1.234", true));
        // The positive weight is shown without its plus sign, and status 'S' is shown as stable.
        assertTrue(waitFor(() -> weight(a).equals("1.234") && status(a).equals("状态: 稳定"), 3000));

        connect.performClick();
        assertTrue(waitFor(() -> status(a).equals("已断开"), 3000));
        assertEquals("连接秤", connect.getText().toString());
        // A frame after the disconnect changes nothing shown.
        mScale.write(frame('S', "+5.555", true));
        // waitFor returning false means neither view changed within a second, so the frame sent
        // after the disconnect was not shown.
        assertFalse(waitFor(() -> !weight(a).equals("1.234") || !status(a).equals("已断开"), 1000));

        connect.performClick();
        assertTrue(waitFor(() -> status(a).startsWith("已连接"), 5000));
        // Attached after the reconnect, so it records only changes from here on.
        List<String> shown = watchWeight(a);
        mScale.write(frame('U', "-0.500", true));
        assertTrue(waitFor(() -> weight(a).equals("-0.500") && status(a).equals("状态: 不稳定"), 3000));
        // Exactly one change, "-0.500", with the minus sign kept; no other text appeared in
        // between.
        assertFalse(waitFor(() -> shown.size() > 1, 500));
        assertEquals(Arrays.asList("-0.500"), shown);
    }

    private static List<String> watchWeight(ScalePanelActivity a) {
        List<String> shown = new ArrayList<>();
        ((TextView) a.findViewById(R.id.tv_scale_weight)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int st, int before, int c) {}
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        return shown;
    }

    @Test
    public void rejectsWrongBccAndJoinsFramesSplitAcrossReads() throws Exception {
        ScalePanelActivity a = open();
        List<String> shown = watchWeight(a);

        // A frame with a wrong BCC, then a fault frame, in one read.
        byte[] bad = frame('S', "+9.999", false);
        byte[] fault = frame('F', "+2.000", true);
        // The bad frame and the fault frame are joined so that they arrive in a single write.
        byte[] both = Arrays.copyOf(bad, bad.length + fault.length);
        System.arraycopy(fault, 0, both, bad.length, fault.length);
        mScale.write(both);
        // Status 'F' is shown as a fault. The shown list checked below never contains 9.999, so
        // the frame with the wrong BCC was dropped.
        assertTrue(waitFor(() -> status(a).equals("状态: 故障"), 3000));

        byte[] split = frame('S', "+0.750", true);
        // The first five bytes are 01 02 'S' '+' '0'; the 100 ms pause lets them be read on their
        // own before the rest follows.
        mScale.write(Arrays.copyOf(split, 5));
        Thread.sleep(100);
        mScale.write(Arrays.copyOfRange(split, 5, split.length));
        assertTrue(waitFor(() -> weight(a).equals("0.750"), 3000));
        // The frame split in two is shown once and complete, after the fault frame's weight.
        assertEquals(Arrays.asList("2.000", "0.750"), shown);
    }

    @Test
    public void reportsAMissingPort() {
        // The test needs /dev/ttyS4 to be absent; with NOFOLLOW_LINKS, even a dangling link at
        // that path counts as present.
        assertFalse("/dev/ttyS4 exists on this machine", Files.exists(Paths.get("/dev/ttyS4"), LinkOption.NOFOLLOW_LINKS));
        mController = Robolectric.buildActivity(ScalePanelActivity.class).setup();
        ScalePanelActivity a = mController.get();
        assertTrue(waitFor(() -> status(a).startsWith("串口不存在 /dev/ttyS4"), 3000));
        // With the port missing, the button keeps its connect label.
        assertEquals("连接秤", ((Button) a.findViewById(R.id.btn_scale_connect)).getText().toString());
    }
}
