package com.dortenia.gpadc.demo.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dortenia.gpadc.demo.network.ApiClient;

import java.util.UUID;

/**
 * 授权（激活）管理器。
 *
 * 设计要点：
 *  1. device_id 在首次获取时基于 ANDROID_ID 生成并持久化到 SharedPreferences，
 *     之后直接复用已保存的值。
 *  2. 首次使用必须先输入激活码完成激活（调用服务端
 *     /api/device_verify_code），未激活则 {@link #assertActivated(Context)}
 *     抛 {@link LicenseNotActivatedException}。
 *  3. 激活成功后，本地持久化激活标记，并可调用
 *     /device_heart 同步最新状态与过期时间（被锁定/未激活则本地标记为未激活）。
 */
public final class LicenseManager {

    private static final String TAG = "LicenseManager";

    /** SharedPreferences 名称。 */
    private static final String SP_NAME = "sdk_license";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_ACTIVE_CODE = "activation_code";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_ACTIVATED_AT = "activated_at";
    private static final String KEY_EXPIRE_TIME = "expire_time";
    private static final String KEY_BOARD = "board_platform";

    /** 开发板平台标识。 */
    private static final String BOARD_PLATFORM = "RK3576-Android";

    private LicenseManager() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取（或生成）设备唯一标识 device_id。
     * 优先复用已持久化的 device_id；否则基于 ANDROID_ID 生成。
     */
    public static String getDeviceId(Context context) {
        SharedPreferences p = sp(context);
        String id = p.getString(KEY_DEVICE_ID, "");
        if (!TextUtils.isEmpty(id)) return id;

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            Log.w(TAG, "读取 ANDROID_ID 失败: " + t.getMessage());
        }
        if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
            // 部分设备 ANDROID_ID 为空或为固定值，改用随机标识避免重复
            androidId = "dev-" + UUID.randomUUID().toString();
        }
        p.edit().putString(KEY_DEVICE_ID, androidId).apply();
        return androidId;
    }

    /** 是否已完成（本地持久化）的激活。 */
    public static boolean isActivated(Context context) {
        return sp(context).getBoolean(KEY_ACTIVATED, false);
    }

    /** 获取已保存的激活码（可能为空）。 */
    public static String getActivationCode(Context context) {
        return sp(context).getString(KEY_ACTIVE_CODE, "");
    }

    /** 获取授权过期时间（服务端返回，可能为空）。 */
    public static String getExpireTime(Context context) {
        return sp(context).getString(KEY_EXPIRE_TIME, "");
    }

    /**
     * 校验激活状态回调。
     */
    public interface LicenseCallback {
        /** 校验/激活成功，允许使用。 */
        void onSuccess(String msg);

        /** 校验/激活失败，阻止使用。 */
        void onFailure(String reason);
    }

    /**
     * 联网校验激活码（调用 /api/device_verify_code）。
     * 成功后在本地持久化激活状态；失败则不影响既有本地状态。
     */
    public static void activate(final Context context,
                                final String activationCode,
                                final LicenseCallback callback) {
        if (context == null) {
            if (callback != null) callback.onFailure("Context 为空");
            return;
        }
        final String code = activationCode == null ? "" : activationCode.trim();
        if (TextUtils.isEmpty(code)) {
            if (callback != null) callback.onFailure("激活码不能为空");
            return;
        }

        final String deviceId = getDeviceId(context);
        JsonObject data = new JsonObject();
        data.addProperty("device_id", deviceId);
        data.addProperty("activation_code", code);
        data.addProperty("board_platform", BOARD_PLATFORM);

        Log.i(TAG, "请求激活: device_id=" + deviceId);
        ApiClient.postJson("/api/device_verify_code", data.toString(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                    int rc = json.has("code") ? json.get("code").getAsInt() : 1;
                    String msg = json.has("msg") ? json.get("msg").getAsString() : "";
                    if (rc == 0) {
                        // 激活成功：持久化
                        sp(context).edit()
                                .putBoolean(KEY_ACTIVATED, true)
                                .putString(KEY_ACTIVE_CODE, code)
                                .putLong(KEY_ACTIVATED_AT, System.currentTimeMillis())
                                .putString(KEY_BOARD, BOARD_PLATFORM)
                                .apply();
                        Log.i(TAG, "✅ 激活成功");
                        if (callback != null) callback.onSuccess(TextUtils.isEmpty(msg) ? "激活成功" : msg);
                    } else {
                        Log.w(TAG, "❌ 激活被拒: " + msg);
                        if (callback != null) callback.onFailure(TextUtils.isEmpty(msg) ? "激活失败" : msg);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析激活响应失败", e);
                    if (callback != null) callback.onFailure("响应解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "激活请求失败: " + error);
                // 网络失败不清除本地激活状态，仅上报错误
                if (callback != null) callback.onFailure("无法连接网关: " + error);
            }
        });
    }

    /**
     * 心跳同步授权状态。
     * 服务端返回未被锁定且已激活 → 保持激活；被锁定或未激活 →
     * 本地标记为未激活。解析失败或网络失败不动本地状态。
     */
    public static void syncStatus(final Context context, final LicenseCallback callback) {
        if (context == null) {
            if (callback != null) callback.onFailure("Context 为空");
            return;
        }
        String deviceId = getDeviceId(context);
        JsonObject data = new JsonObject();
        data.addProperty("device_id", deviceId);
        data.addProperty("device_type", "label_client");

        ApiClient.postJson("/device_heart", data.toString(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject d = JsonParser.parseString(response).getAsJsonObject();
                    int locked = d.has("locked") ? d.get("locked").getAsInt() : 0;
                    int activated = d.has("activated") ? d.get("activated").getAsInt() : 1;
                    String tip = d.has("tip") ? d.get("tip").getAsString() : "";
                    String expireTime = d.has("expire_time") ? d.get("expire_time").getAsString() : "";

                    boolean valid = (locked != 1) && (activated == 1);
                    SharedPreferences.Editor ed = sp(context).edit()
                            .putBoolean(KEY_ACTIVATED, valid);
                    if (!TextUtils.isEmpty(expireTime)) ed.putString(KEY_EXPIRE_TIME, expireTime);
                    ed.apply();

                    if (valid) {
                        if (callback != null) callback.onSuccess(TextUtils.isEmpty(tip) ? "授权有效" : tip);
                    } else {
                        String reason = (locked == 1) ? "设备已被锁定" : "设备未激活或已过期";
                        Log.w(TAG, "授权失效: " + reason + " / " + tip);
                        if (callback != null) callback.onFailure(reason);
                    }
                } catch (Exception e) {
                    // 解析失败不动本地状态
                    Log.w(TAG, "心跳解析失败，保留本地状态: " + e.getMessage());
                    if (callback != null) callback.onSuccess("离线，保留本地激活状态");
                }
            }

            @Override
            public void onFailure(String error) {
                // 离线宽容：不清除本地激活状态
                Log.w(TAG, "心跳失败（离线），保留本地激活状态: " + error);
                if (callback != null) callback.onFailure("网关不可达: " + error);
            }
        });
    }

    /**
     * 阻断入口：显式校验激活，未激活则抛错。
     */
    public static void assertActivated(Context context) {
        if (context == null || !isActivated(context)) {
            throw new LicenseNotActivatedException(
                    "SDK 未激活：请先在设置页输入激活码联网激活（device_id="
                            + (context == null ? "?" : getDeviceId(context)) + "）");
        }
    }

    /** 清除本地激活状态（注销）。 */
    public static void clearActivation(Context context) {
        if (context == null) return;
        sp(context).edit()
                .remove(KEY_ACTIVATED)
                .remove(KEY_ACTIVE_CODE)
                .remove(KEY_ACTIVATED_AT)
                .remove(KEY_EXPIRE_TIME)
                .apply();
        Log.i(TAG, "本地激活状态已清除");
    }

    /** 未激活异常：语义化，便于上层识别并引导输入激活码。 */
    public static class LicenseNotActivatedException extends IllegalStateException {
        public LicenseNotActivatedException(String msg) { super(msg); }
    }
}
