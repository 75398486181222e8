/*
 * Tests MenuActivity's gate on its entries. Without a stored activation code it toasts, starts
 * GatewayLoginActivity and finishes. With a code and the licence flag set, the product, realtime
 * and restore entries ask the gateway first and, on a refusal or network failure, open neither an
 * activity nor a dialog. Activation and settings open straight away. Verification results arrive
 * asynchronously, so the tests wait up to 5000 ms for the latest toast.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.example.displaydemo.InitApplication;
import com.example.displaydemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * The order matters: the gateway, the code and the licence flag must all be in place before
     * the activity is built, because without a code it leaves for the login screen while starting.
     */
    private static MenuActivity openWithCode() throws Exception {
        TestSupport.useGateway();
        InitApplication.context.getSharedPreferences("device_config", Context.MODE_PRIVATE)
                .edit().putString("activation_code", "CODE-1").commit();
        TestSupport.setLicenceFlag();
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /**
     * Reads the next started intent from the shadow and returns its class name, or null when
     * nothing has been started.
     */
    private static String started(MenuActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void withoutACodeSendsTheUserToLogin() {
        MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("请先输入激活码", ShadowToast.getTextOfLatestToast());
        assertEquals(GatewayLoginActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void gatedEntriesShowTheGatewaysRefusalAndOpenNothing() throws Exception {
        MenuActivity a = openWithCode();
        for (int entry : new int[] {R.id.menu_product, R.id.menu_realtime, R.id.menu_restore}) {
            // Clearing toasts each round makes the wait below see only this entry's result.
            ShadowToast.reset();
            a.findViewById(entry).performClick();
            // A second tap while the check runs only asks to wait.
            a.findViewById(R.id.menu_product).performClick();
            assertEquals("⏳ 正在验证中，请稍候...", ShadowToast.getTextOfLatestToast());
            // String.valueOf turns a missing toast into "null", so the startsWith call cannot
            // throw while waiting.
            assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("❌ "), 5000));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
            assertNull(started(a));
            // A refused check must not fall through to any dialog either.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void gatewayDownShowsTheNetworkFailure() throws Exception {
        MenuActivity a = openWithCode();
        // Set after the activity opened: the entry's check reads the gateway URL at tap time.
        TestSupport.setGatewayUrl("http://127.0.0.1:1");
        a.findViewById(R.id.menu_product).performClick();
        assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("❌ 网络请求失败"), 5000));
        assertNull(started(a));
    }

    @Test
    public void activationAndSettingsOpenWithoutVerification() throws Exception {
        MenuActivity a = openWithCode();
        a.findViewById(R.id.menu_activation).performClick();
        assertEquals(GatewayLoginActivity.class.getName(), started(a));
        a.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(a));
    }
}
