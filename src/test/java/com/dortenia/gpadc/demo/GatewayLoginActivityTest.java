/*
 * Tests GatewayLoginActivity against a gateway set up through TestSupport. Each test sets the
 * gateway URL, then opens the activity. It waits up to 5000 ms for the asynchronous connection
 * check or verification to update the status text, then checks several things: the drawable behind
 * the status dot, button labels and enabled states, the activation code kept in the
 * "device_config" preferences, and the navigation back to MenuActivity. A gateway URL on a local
 * port that refuses connections drives the failure paths.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.displaydemo.InitApplication;
import com.example.displaydemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GatewayLoginActivityTest {

    private GatewayLoginActivity mActivity;

    /**
     * The connection check starts as the activity opens, so callers set the gateway URL before
     * calling this.
     */
    private void open() {
        mActivity = Robolectric.buildActivity(GatewayLoginActivity.class).setup().get();
    }

    private String status() {
        return ((TextView) mActivity.findViewById(R.id.tv_status)).getText().toString();
    }

    private Button button(int id) {
        return mActivity.findViewById(id);
    }

    /**
     * Compares the resource id the dot's background was created from, so the asserts name
     * circle_green or circle_red rather than colours.
     */
    private int dot() {
        return shadowOf(mActivity.findViewById(R.id.view_gateway_status).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns null when no activation code has been saved.
     */
    private static String storedCode() {
        return InitApplication.context.getSharedPreferences("device_config", Context.MODE_PRIVATE)
                .getString("activation_code", null);
    }

    @Test
    public void checksTheGatewayOnOpeningAndGoesBackToTheMenu() throws Exception {
        TestSupport.useGateway();
        open();
        // The status is written asynchronously, so the test waits for the text instead of
        // asserting right after open().
        assertTrue(TestSupport.waitFor(() -> status().equals("✅ 网关已连接，请输入激活码验证"), 5000));
        assertEquals(R.drawable.circle_green, dot());
        assertEquals("已连接", button(R.id.btn_connect_gateway).getText().toString());
        assertTrue(((TextView) mActivity.findViewById(R.id.tv_device_info)).getText().toString().startsWith("设备ID: android_"));

        button(R.id.btn_back_to_menu).performClick();
        Intent menu = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // An exact match: no flags other than CLEAR_TOP and SINGLE_TOP may be set on the menu
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, menu.getFlags());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void gatewayDownShowsRedAndRetryConnects() throws Exception {
        // Nothing listens on this loopback port, so the connection check fails and the connect
        // button turns into an enabled retry button.
        TestSupport.setGatewayUrl("http://127.0.0.1:1");
        open();
        assertTrue(TestSupport.waitFor(() -> status().startsWith("❌ 网关连接失败"), 5000));
        assertEquals(R.drawable.circle_red, dot());
        Button retry = button(R.id.btn_connect_gateway);
        assertEquals("重试", retry.getText().toString());
        assertTrue(retry.isEnabled());

        TestSupport.useGateway();
        // Retry reads the gateway URL again, so the switch made just above is used.
        retry.performClick();
        assertTrue(TestSupport.waitFor(() -> status().startsWith("✅ 网关已连接"), 5000));
        assertEquals(R.drawable.circle_green, dot());
    }

    @Test
    public void editsAreStoredAndVerifyShowsTheRefusal() throws Exception {
        // commit() writes synchronously, so the code is in preferences before the activity fills
        // the field from it.
        InitApplication.context.getSharedPreferences("device_config", Context.MODE_PRIVATE)
                .edit().putString("activation_code", "OLD-CODE").commit();
        TestSupport.useGateway();
        open();
        EditText code = mActivity.findViewById(R.id.et_activation_code);
        assertEquals("OLD-CODE", code.getText().toString());
        assertTrue(TestSupport.waitFor(() -> status().startsWith("✅ 网关已连接"), 5000));

        // An empty code: the button is off, and a tap warns without sending anything.
        code.setText("  ");
        // Every edit is saved at once, trimmed: two spaces are stored as an empty string, not left
        // as the old code.
        assertEquals("", storedCode());
        assertFalse(button(R.id.btn_verify).isEnabled());
        button(R.id.btn_verify).performClick();
        assertEquals("⚠️ 请输入激活码", ShadowToast.getTextOfLatestToast());
        assertEquals("📱 请输入激活码", status());

        code.setText("NEW-CODE");
        assertEquals("NEW-CODE", storedCode());
        assertTrue(button(R.id.btn_verify).isEnabled());
        button(R.id.btn_verify).performClick();
        // The verifying text appears synchronously on click, before any reply arrives.
        assertEquals("⏳ 正在验证激活码...", status());
        // The test gateway refuses this code, and its reason is passed through into the status
        // after the failure mark.
        assertTrue(TestSupport.waitFor(() -> status().startsWith("❌ ") && status().contains("refused"), 5000));
        assertEquals(R.drawable.circle_red, dot());
        // After a refusal the menu button stays locked and says that verification is needed.
        assertFalse(button(R.id.btn_go_to_menu).isEnabled());
        assertEquals("🔒 点击验证", button(R.id.btn_go_to_menu).getText().toString());

        // After an edit the menu button verifies the code, as the status text asks.
        code.setText("NEXT-CODE");
        // Editing the code after a refusal unlocks the menu button, and its press runs the same
        // verification.
        assertTrue(status().contains("「进入菜单」"));
        assertTrue(button(R.id.btn_go_to_menu).isEnabled());
        button(R.id.btn_go_to_menu).performClick();
        assertTrue(TestSupport.waitFor(() -> status().startsWith("❌ ") && status().contains("refused"), 5000));

        // Changed after opening: the verify request reads the URL at click time and reports a
        // network failure rather than a refusal.
        TestSupport.setGatewayUrl("http://127.0.0.1:1");
        button(R.id.btn_verify).performClick();
        assertTrue(TestSupport.waitFor(() -> status().startsWith("❌ 网络请求失败"), 5000));
    }
}
