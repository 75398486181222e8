package com.dortenia.gpadc.demo.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortenia.gpadc.demo.TestSupport;
import com.example.displaydemo.InitApplication;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    /**
     * The application context set up by InitApplication, used for every LicenseManager call and
     * preference lookup.
     */
    private final Context ctx = InitApplication.context;

    /** Records what a LicenseCallback was told: "ok:" or "fail:" and the message. */
    private static class Result implements LicenseManager.LicenseCallback {
        /**
         * Stays null until a callback fires, so tests can poll it; a later callback overwrites it.
         */
        String text;

        @Override
        public void onSuccess(String message) {
            text = "ok:" + message;
        }

        @Override
        public void onFailure(String message) {
            text = "fail:" + message;
        }
    }

    private SharedPreferences prefs(String name) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void refusesEmptyShortNonHexAndForeignCodes() {
        // Each row holds the code, the message verifyAndActivate reports, and the reason
        // verifyOffline writes when it differs; null means both give the same text. Only the empty
        // code gets a different offline reason, namely the length message.
        String[][] cases = {
                {"", "激活码不能为空", "激活码长度错误（应为 24 位）"},
                {"12ab", "激活码长度错误（应为 24 位）", null},
                {"0123456789abcdef0123456g", "激活码格式错误（应为十六进制）", null},
                {"0123-4567-89ab-cdef-4e20-4e21", "激活码无效（设备不匹配或被篡改）", null},
        };
        for (String[] c : cases) {
            Result r = new Result();
            LicenseManager.verifyAndActivate(ctx, c[0], r);
            assertEquals("fail:" + c[1], r.text);
            StringBuilder reason = new StringBuilder();
            // verifyOffline reports its reason by appending to the builder instead of through a
            // callback.
            assertFalse(LicenseManager.verifyOffline(ctx, c[0], reason));
            assertEquals(c[2] == null ? c[1] : c[2], reason.toString());
        }
        // None of the refused codes left an activation behind, and with no activation
        // getActivationCode gives an empty string.
        assertFalse(LicenseManager.isActivated(ctx));
        assertEquals("", LicenseManager.getActivationCode(ctx));
    }

    @Test
    public void activateOfflineRecordsAndClearActivationRemovesIt() {
        Result r = new Result();
        // A single space counts as empty, so the code is trimmed before the check.
        LicenseManager.activateOffline(ctx, " ", null, r);
        assertEquals("fail:激活码不能为空", r.text);
        assertThrows(LicenseManager.LicenseNotActivatedException.class, () -> LicenseManager.assertActivated(ctx));

        // The surrounding spaces are trimmed and the code is stored without validation, along with
        // the expiry text exactly as passed.
        LicenseManager.activateOffline(ctx, " ANY-CODE ", "2099-12-31 23:59:59", r);
        assertEquals("ok:激活成功", r.text);
        assertTrue(LicenseManager.isActivated(ctx));
        assertEquals("ANY-CODE", LicenseManager.getActivationCode(ctx));
        assertEquals("2099-12-31 23:59:59", LicenseManager.getExpireTime(ctx));
        LicenseManager.assertActivated(ctx);

        LicenseManager.clearActivation(ctx);
        assertFalse(LicenseManager.isActivated(ctx));
        assertEquals("", LicenseManager.getActivationCode(ctx));
        assertEquals("", LicenseManager.getExpireTime(ctx));
        assertThrows(LicenseManager.LicenseNotActivatedException.class, () -> LicenseManager.assertActivated(ctx));
    }

    @Test
    public void deviceIdIsKeptUntilResetDevice() {
        // The id starts with "android_", stays the same on a second call, and is kept under
        // device_id_v4 in the device_config preferences.
        String id = LicenseManager.getDeviceId(ctx);
        assertTrue(id.startsWith("android_"));
        assertEquals(id, LicenseManager.getDeviceId(ctx));
        assertEquals(id, prefs("device_config").getString("device_id_v4", null));

        // Storing an activation and a max-wall time first gives resetDevice something to remove
        // from each store.
        LicenseManager.activateOffline(ctx, "ANY-CODE", "", new Result());
        LicenseManager.recordMaxWallIfValid(ctx);
        LicenseManager.resetDevice(ctx);
        assertFalse(prefs("device_config").contains("device_id_v4"));
        assertFalse(prefs("rollback_guard").contains("last_max_wall"));
        assertFalse(LicenseManager.isActivated(ctx));
        assertEquals("", LicenseManager.getActivationCode(ctx));
    }

    @Test
    public void maxWallIsRecordedOnlyForUnexpiredCodesAndGuardsRollback() {
        // Codes here are arbitrary strings recorded without a check; only their end-day field counts.
        String endsIn1970 = "ffffffffffffffff00000000";
        String endsIn2149 = "ffffffffffffffff0000ffff";
        // With no activation nothing is recorded, and checkTimeRollback returns true when no
        // latest time is stored.
        LicenseManager.recordMaxWallIfValid(ctx);
        assertFalse(prefs("rollback_guard").contains("last_max_wall"));
        assertTrue(LicenseManager.checkTimeRollback(ctx));

        // A code whose end day is already past records no max-wall time.
        LicenseManager.activateOffline(ctx, endsIn1970, "", new Result());
        LicenseManager.recordMaxWallIfValid(ctx);
        assertFalse(prefs("rollback_guard").contains("last_max_wall"));

        // Taken before recording, so the stored time is at least this value when recording
        // happens.
        long before = System.currentTimeMillis();
        LicenseManager.activateOffline(ctx, endsIn2149, "", new Result());
        LicenseManager.recordMaxWallIfValid(ctx);
        assertTrue(prefs("rollback_guard").getLong("last_max_wall", 0) >= before);

        // The clock now stands a day behind the latest time seen.
        prefs("rollback_guard").edit().putLong("last_max_wall", before + 86_400_000L).commit();
        // Even with the clock a day behind, the check still returns true while the 2149 code is
        // active, but returns false once the 1970 code replaces it.
        assertTrue(LicenseManager.checkTimeRollback(ctx));
        LicenseManager.activateOffline(ctx, endsIn1970, "", new Result());
        assertFalse(LicenseManager.checkTimeRollback(ctx));
    }

    @Test
    public void decodeActivationSpanReadsWellFormedCodesOnly() {
        // A code of the wrong length or with a non-hex character gives null instead of a
        // description.
        assertNull(LicenseManager.decodeActivationSpan(ctx, "12ab"));
        assertNull(LicenseManager.decodeActivationSpan(ctx, "0123456789abcdef0123456g"));
        // Days 0x4e20 and 0x4e21 since 1970: 2024-10-04 and 2024-10-05, Beijing time.
        assertEquals("激活开始：2024-10-04 00:00:00\n激活结束：2024-10-05 23:59:59\n"
                        + "有效天数：2 天\n当前状态：已过期（窗口已结束）",
                LicenseManager.decodeActivationSpan(ctx, "0123-4567-89ab-cdef-4e20-4e21"));
    }

    @Test
    public void onlineActivateAndSyncStatusFollowTheGateway() throws Exception {
        TestSupport.useGateway();
        Result activate = new Result();
        LicenseManager.activate(ctx, "ANY-CODE", activate);
        assertTrue(TestSupport.waitFor(() -> activate.text != null, 10_000));
        // The failure text is passed as the assertion message so a different refusal shows what
        // came back.
        assertTrue(activate.text, activate.text.startsWith("fail:activation refused"));
        assertFalse(LicenseManager.isActivated(ctx));

        TestSupport.setLicenceFlag();
        Result sync = new Result();
        LicenseManager.syncStatus(ctx, sync);
        assertTrue(TestSupport.waitFor(() -> sync.text != null, 10_000));
        assertEquals("fail:设备未激活或已过期", sync.text);
        // Once the gateway has answered the sync, the device is still not activated.
        assertFalse(LicenseManager.isActivated(ctx));

        // Binding to port 0 gets a free loopback port, and closing the socket leaves nothing
        // listening there, so the connection is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        TestSupport.setGatewayUrl("http://127.0.0.1:" + closedPort);
        TestSupport.setLicenceFlag();
        Result offline = new Result();
        LicenseManager.syncStatus(ctx, offline);
        assertTrue(TestSupport.waitFor(() -> offline.text != null, 10_000));
        assertTrue(offline.text, offline.text.startsWith("fail:网关不可达"));
        // When the gateway cannot be reached, the sync reports a failure, yet isActivated stays
        // true, unlike after the answered sync above.
        assertTrue(LicenseManager.isActivated(ctx));
    }
}
