/*
 * Stores the licence state in three SharedPreferences files: one for the licence flag, code and
 * expiry, one for the device id and a copy of the code, and one for the latest wall-clock time
 * recorded. Offline, a 24-hex code must match an MD5 of the device id's last five characters plus
 * its start and end day, and today must fall inside that window, with days counted at GMT+8.
 * verifyAndActivate stores a code that passes and then records the clock, and both
 * checkTimeRollback and later verifications compare against that record. Online, activate posts
 * the code to the gateway and syncStatus posts a heartbeat; each changes the stored flag only
 * after the response parses. isActivated and assertActivated only read the stored flag.
 */
package com.dortenia.gpadc.demo.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dortenia.gpadc.demo.network.ApiClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 离线激活校验（Hash + 窗口）
 *
 * - 时区：固定使用 GMT+8（北京时间）解析天数边界
 * - 防回拨：记录最大墙钟 last_max_wall
 * - deviceId：基于 ANDROID_ID 生成 + 本地持久化
 */
public final class LicenseManager {

    private static final String TAG = "LicenseManager";

    // -------- 回调接口 --------
    public interface LicenseCallback {
        void onSuccess(String message);
        void onFailure(String message);
    }

    /**
     * Thrown by assertActivated; its message includes the device id.
     */
    public static class LicenseNotActivatedException extends IllegalStateException {
        public LicenseNotActivatedException(String msg) { super(msg); }
    }

    // -------- SP Keys --------
    private static final String SP_LICENSE = "sdk_license";
    private static final String SP_DEVICE  = "device_config";
    private static final String SP_GUARD   = "rollback_guard";

    /**
     * Once removed, the next getDeviceId builds a new id with a new random suffix, and offline
     * codes made for the old id no longer verify.
     */
    private static final String KEY_DEVICE_ID      = "device_id_v4";
    private static final String KEY_ACTIVE_CODE    = "activation_code";
    /**
     * Set by persistActivated and activate and overwritten by syncStatus; this flag alone is what
     * isActivated and assertActivated read.
     */
    private static final String KEY_ACTIVATED      = "activated";
    private static final String KEY_ACTIVATED_AT   = "activated_at";
    private static final String KEY_EXPIRE_TIME    = "expire_time";

    private static final String KEY_BOARD          = "board_platform";
    /**
     * Holds milliseconds, the largest wall-clock time recordMaxWallIfValid has accepted.
     */
    private static final String KEY_LAST_MAX       = "last_max_wall";

    private static final String BOARD_PLATFORM     = "RK3576-Android";
    /**
     * checkTimeRollback never rejects a stored code that starts with this prefix.
     */
    private static final String UNLOCK_PREFIX      = "UNLOCK-";

    // -------- 可调参数 --------
    /** 墙钟允许的回拨容忍（毫秒） */
    private static final long TOLERANCE_MS = 5 * 60 * 1000L;

    /** 北京时间 GMT+8 的秒偏移（3600*8） */
    private static final long TZ_SEC = 3600L * 8L;
    /** 天的秒数 */
    private static final long DAY_SEC = 86400L;

    private LicenseManager() {}

    // =========================================================
    // SP 辅助
    // =========================================================
    private static SharedPreferences spLicense(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP_LICENSE, Context.MODE_PRIVATE);
    }
    private static SharedPreferences spDevice(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP_DEVICE, Context.MODE_PRIVATE);
    }
    private static SharedPreferences spGuard(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP_GUARD, Context.MODE_PRIVATE);
    }

    // =========================================================
    // device_id 生成 + 持久化
    // 生成形如：android_ + ANDROID_ID（或兜底 UUID）+ 3位随机[0-9A-Z]
    // =========================================================
    public static String getDeviceId(Context ctx) {
        // A cached id is returned as is, so the random suffix is drawn only once and the id stays
        // fixed until resetDevice removes it.
        SharedPreferences spd = spDevice(ctx);
        String cached = spd.getString(KEY_DEVICE_ID, "");
        if (!TextUtils.isEmpty(cached)) return cached;

        String androidId = null;
        try {
            // Any failure of the read leaves androidId null, which leads to the UUID fallback
            // below.
            androidId = Settings.Secure.getString(ctx.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            Log.w(TAG, "读取 ANDROID_ID 失败: " + e.getMessage());
        }
        // After the UUID fallback the id is tied only to the stored value, so resetDevice produces
        // an unrelated id.
        if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
            // 为空或为已知固定值时，回退为随机 UUID
            androidId = UUID.randomUUID().toString();
        }

        // 3位随机 [0-9A-Z]
        String charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rnd = new Random();
        StringBuilder suffix = new StringBuilder();
        // Three independent picks from 36 characters, about 46,656 possible suffixes.
        for (int i = 0; i < 3; i++) suffix.append(charset.charAt(rnd.nextInt(charset.length())));

        // The id is "android_", then the Android ID or UUID, then the three suffix characters,
        // with no separator.
        String id = "android_" + androidId + suffix;
        // apply writes in the background, but the new value is already visible to later reads in
        // this process.
        spd.edit().putString(KEY_DEVICE_ID, id).apply();
        return id;
    }

    // =========================================================
    // 读取激活状态 / 码 / 到期
    // =========================================================
    /** 未激活返回 false */
    public static boolean isActivated(Context ctx) {
        // Reads the stored flag only; no expiry or clock check happens here.
        return spLicense(ctx).getBoolean(KEY_ACTIVATED, false);
    }
    public static String getActivationCode(Context ctx) {
        // Tries the licence file first, then the copy persistActivated keeps in the device file,
        // and returns an empty string when neither has a code.
        String a = spLicense(ctx).getString(KEY_ACTIVE_CODE, "");
        if (TextUtils.isEmpty(a)) a = spDevice(ctx).getString(KEY_ACTIVE_CODE, "");
        return a == null ? "" : a;
    }
    public static String getExpireTime(Context ctx) {
        return spLicense(ctx).getString(KEY_EXPIRE_TIME, "");
    }

    // =========================================================
    // 核心：离线校验（激活码只由码体 + 设备识别码 决定）
    // code(24HEX) = md5(16HEX) + 开始天(4HEX) + 结束天(4HEX)
    //  - 时区固定为 GMT+8
    // =========================================================
    public static boolean verifyOffline(Context ctx, String rawInput, StringBuilder reason) {
        // Every return appends its reason to the caller's builder; on success it holds the
        // remaining-days message.
        if (ctx == null) { reason.append("Context 为空"); return false; }
        // Dashes and whitespace are dropped and letters lowercased, so
        // "0123-4567-89AB-CDEF-4E20-4E3D" becomes 24 lowercase hex digits.
        String raw = rawInput == null ? "" : rawInput.replaceAll("[-\\s]", "").toLowerCase(Locale.ROOT);

        // 只接受 24 位 HEX
        if (raw.length() != 24) { reason.append("激活码长度错误（应为 24 位）"); return false; }
        if (!raw.matches("[0-9a-f]{24}")) { reason.append("激活码格式错误（应为十六进制）"); return false; }

        // 由码体重算
        String devId = getDeviceId(ctx);                  // android_xxx
        String expH  = raw.substring(0, 16);              // 前 16 HEX：md5
        String md5H3 = raw.substring(16, 20);             // 开始天 4 HEX
        String exp4  = raw.substring(20, 24);             // 结束天 4 HEX

        // devKey5：取设备ID去掉 "android_" 后的末尾 5 位
        String tail = devId.replace("android_", "");
        if (tail.length() < 5) { reason.append("设备ID异常"); return false; }
        // Because the id ends in its three random characters, devKey5 is the last two characters
        // of the Android ID or UUID followed by that suffix, so a code matches only the id this
        // device has stored.
        String devKey5 = tail.substring(tail.length() - 5);

        // 校验前 16 HEX：md5(devKey5 + 开始天 + 结束天)
        String payload = devKey5 + md5H3 + exp4;
        // Only the first 16 of the 32 MD5 hex digits are compared, case-insensitively, with the
        // first 16 digits of the code.
        String md5     = md5Hex(payload).substring(0, 16);
        if (!md5.equalsIgnoreCase(expH)) { reason.append("激活码无效（设备不匹配或被篡改）"); return false; }

        // 解析时间（天→北京时间 00:00:00 → 秒），窗口按天闭区间
        long nowSec;
        long wsSec, weSec;
        try {
            // Start day 4e20 is 20000 and gives 20000 * 86400 - 28800 = 1,727,971,200; end day
            // 4e3d is 20029 and gives 1,730,505,600 + 86,399 - 28,800 = 1,730,563,199, so the
            // window covers 30 whole days.
            long wsDays = Long.parseLong(md5H3, 16);  // 开始天
            long weDays = Long.parseLong(exp4, 16);   // 结束天

            // 北京时间当天 00:00:00（GMT+8） 的秒
            // = days*86400 - TZ_SEC
            wsSec = wsDays * DAY_SEC - TZ_SEC;
            // 结束当天 23:59:59（GMT+8）的秒
            weSec = weDays * DAY_SEC + (DAY_SEC - 1) - TZ_SEC; // = 多加 86399
        } catch (NumberFormatException e) {
            reason.append("激活码格式错误");
            return false;
        }

        // The device clock in seconds, compared below with the window edges.
        nowSec = System.currentTimeMillis() / 1000L;

        // 防回拨
        long lastMaxWall = spGuard(ctx).getLong(KEY_LAST_MAX, 0L);
        // The record is stored in milliseconds and converted to seconds to match the window edges.
        long nowMaxSec   = lastMaxWall / 1000L;

        // The checks run in order: the start, the end, then the clock record. The record rejects a
        // code even when the clock is set back into the window, for example a record of
        // 1,730,600,000,000 ms against an end second of 1,730,563,199.
        if (nowSec < wsSec) {
            reason.append("激活窗口未开始（").append(fmtDate(wsSec)).append(" 起可用）");
            return false;
        }
        if (nowSec > weSec) {
            reason.append("当前时间已超过激活截止日期（").append(fmtDate(weSec)).append("）");
            return false;
        }
        if (lastMaxWall > 0 && nowMaxSec > weSec) {
            reason.append("激活码已作废（历史时间 ").append(fmtDate(nowMaxSec)).append(" 已越界）");
            return false;
        }

        // 提示剩余天数
        long leftDays = (weSec - nowSec + (DAY_SEC - 1)) / DAY_SEC;
        // leftDays rounds up: 90,000 seconds left gives (90,000 + 86,399) / 86,400 = 2 days.
        reason.append("激活成功，剩 ").append(leftDays).append(" 天");
        return true;
    }

    // =========================================================
    // 对外入口：先校验，再写本地
    // =========================================================
    public static void verifyAndActivate(Context ctx, String inputCode, LicenseCallback cb) {
        if (ctx == null) { if (cb != null) cb.onFailure("Context 为空"); return; }
        String code = (inputCode == null) ? "" : inputCode.trim();
        if (TextUtils.isEmpty(code)) { if (cb != null) cb.onFailure("激活码不能为空"); return; }

        StringBuilder reason = new StringBuilder();
        // Nothing is written unless the offline check passes.
        boolean ok = verifyOffline(ctx, code, reason);
        if (!ok) { if (cb != null) cb.onFailure(reason.toString()); return; }

        // 写本地
        String expire = decodeExpireTime(code); // 北京时间解析
        // The expiry stored is the end day's last second in GMT+8, formatted so that it ends in
        // 23:59:59.
        persistActivated(ctx, code, expire);

        // 记录最大墙钟
        recordMaxWallIfValid(ctx);

        Log.i(TAG, "✅ 本地激活成功");
        // The success message is verifyOffline's reason, which includes the remaining days.
        if (cb != null) cb.onSuccess(reason.toString());
    }

    /** 激活码 + 过期时间，不做校验，直接落库 */
    public static void activateOffline(Context ctx, String code, String expire, LicenseCallback cb) {
        if (ctx == null) { if (cb != null) cb.onFailure("Context 为空"); return; }
        String c = (code == null) ? "" : code.trim();
        if (TextUtils.isEmpty(c)) { if (cb != null) cb.onFailure("激活码不能为空"); return; }
        // Stores the code as given without any check; a null expire is stored as an empty string.
        persistActivated(ctx, c, expire);
        Log.i(TAG, "✅ 本地激活状态已写入");
        if (cb != null) cb.onSuccess("激活成功");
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

        // The same id that offline codes are bound to is sent to the gateway.
        final String deviceId = getDeviceId(context);
        JsonObject data = new JsonObject();
        data.addProperty("device_id", deviceId);
        data.addProperty("activation_code", code);
        data.addProperty("board_platform", BOARD_PLATFORM);

        Log.i(TAG, "请求激活: device_id=" + deviceId);
        // The method returns before the gateway answers; the result reaches the callback through
        // ApiClient's callbacks.
        ApiClient.postJson("/api/device_verify_code", data.toString(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                    // A response without "code" counts as 1, so only an explicit 0 activates.
                    int rc = json.has("code") ? json.get("code").getAsInt() : 1;
                    String msg = json.has("msg") ? json.get("msg").getAsString() : "";
                    if (rc == 0) {
                        // 激活成功：持久化
                        spLicense(context).edit()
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
                    // A body that is not a JSON object, or a field of the wrong type, ends here
                    // and leaves the stored state as it was.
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
                    // A missing "locked" counts as 0 and a missing "activated" as 1, so a response
                    // without either field keeps the device activated.
                    int locked = d.has("locked") ? d.get("locked").getAsInt() : 0;
                    int activated = d.has("activated") ? d.get("activated").getAsInt() : 1;
                    String tip = d.has("tip") ? d.get("tip").getAsString() : "";
                    String expireTime = d.has("expire_time") ? d.get("expire_time").getAsString() : "";

                    // locked = 1 always gives false; otherwise only activated = 1 gives true.
                    boolean valid = (locked != 1) && (activated == 1);
                    SharedPreferences.Editor ed = spLicense(context).edit()
                            .putBoolean(KEY_ACTIVATED, valid);
                    // The stored expiry is replaced only when the server sends a non-empty one.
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
                    // A parse failure is reported through onSuccess and leaves the stored flag as
                    // it was.
                    if (callback != null) callback.onSuccess("离线，保留本地激活状态");
                }
            }

            @Override
            public void onFailure(String error) {
                // 离线宽容：不清除本地激活状态
                Log.w(TAG, "心跳失败（离线），保留本地激活状态: " + error);
                // A network failure is reported as a failure, but the stored flag is not touched.
                if (callback != null) callback.onFailure("网关不可达: " + error);
            }
        });
    }

    private static void persistActivated(Context ctx, String code, String expire) {
        spLicense(ctx).edit()
                .putBoolean(KEY_ACTIVATED, true)
                .putString(KEY_ACTIVE_CODE, code)
                .putLong(KEY_ACTIVATED_AT, System.currentTimeMillis())
                .putString(KEY_BOARD, BOARD_PLATFORM)
                .putString(KEY_EXPIRE_TIME, expire == null ? "" : expire)
                .apply();
        // The device-file copy is the one the clock-record methods read.
        spDevice(ctx).edit().putString(KEY_ACTIVE_CODE, code).apply();
    }

    // =========================================================
    // 回拨防护
    // =========================================================
    public static boolean checkTimeRollback(Context ctx) {
        // A null context, or no record yet, counts as no rollback.
        if (ctx == null) return true;
        SharedPreferences sp = spGuard(ctx);
        long lastMaxWall = sp.getLong(KEY_LAST_MAX, 0L);
        long nowWall     = System.currentTimeMillis();

        if (lastMaxWall == 0L) return true;
        // Only a clock more than 300,000 ms behind the record counts: with a record of
        // 1,000,000,000, a time of 999,800,000 passes at once and 999,600,000 goes on to the code
        // check.
        if (nowWall < lastMaxWall - TOLERANCE_MS) {
            // 仅当已保存激活码的 Exp < last_max_wall 时才视为越界
            String code = spDevice(ctx).getString(KEY_ACTIVE_CODE, "");
            if (!code.isEmpty() && !code.startsWith(UNLOCK_PREFIX)) {
                long expSec = extractCodeExpireTime(code);
                // A stored code that does not reduce to 24 characters gives 0, so no rollback is
                // reported for it.
                if (expSec > 0) {
                    long lastMaxSec = lastMaxWall / 1000L;
                    // Returns false only when the clock has gone back and the record itself is
                    // already past the stored code's end second.
                    if (lastMaxSec > expSec) return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the record forward only, only while a code is stored in the device file, and not after
     * that code's end second, so the record never passes the end of a code whose end can be read.
     */
    public static void recordMaxWallIfValid(Context ctx) {
        if (ctx == null) return;
        SharedPreferences sp = spGuard(ctx);
        long lastMaxWall = sp.getLong(KEY_LAST_MAX, 0L);
        long nowWall     = System.currentTimeMillis();
        if (nowWall <= lastMaxWall) return;

        String code = spDevice(ctx).getString(KEY_ACTIVE_CODE, "");
        if (code.isEmpty()) return;

        long expSec = extractCodeExpireTime(code);
        // A code with no readable end, such as one that does not reduce to 24 characters, puts no
        // upper limit on the record.
        if (expSec > 0) {
            long nowSec = nowWall / 1000L;
            if (nowSec > expSec) return;
        }
        sp.edit().putLong(KEY_LAST_MAX, nowWall).apply();
    }

    // =========================================================
    // 断言 / 状态清理
    // =========================================================
    public static void assertActivated(Context ctx) {
        // Throws for a null context or a false flag; the device id in the message is "?" when
        // there is no context.
        if (ctx == null || !isActivated(ctx)) {
            String dev = (ctx == null) ? "?" : getDeviceId(ctx);
            throw new LicenseNotActivatedException("SDK 未激活：请先在激活页输入激活码（device_id=" + dev + "）");
        }
    }

    public static void clearActivation(Context ctx) {
        if (ctx == null) return;
        // The device id, the clock record and board_platform are kept, so a new code for the same
        // id can be entered afterwards.
        spLicense(ctx).edit()
                .remove(KEY_ACTIVATED)
                .remove(KEY_ACTIVE_CODE)
                .remove(KEY_ACTIVATED_AT)
                .remove(KEY_EXPIRE_TIME)
                .apply();
        spDevice(ctx).edit().remove(KEY_ACTIVE_CODE).apply();
        Log.i(TAG, "本地激活状态已清除");
    }

    public static void resetDevice(Context ctx) {
        if (ctx == null) return;
        // Beyond clearActivation, this also drops the clock record and the device id, so the next
        // getDeviceId makes a new id.
        spGuard(ctx).edit().remove(KEY_LAST_MAX).apply();
        spDevice(ctx).edit().remove(KEY_ACTIVE_CODE).remove(KEY_DEVICE_ID).apply();
        spLicense(ctx).edit()
                .remove(KEY_ACTIVATED)
                .remove(KEY_ACTIVE_CODE)
                .remove(KEY_ACTIVATED_AT)
                .remove(KEY_EXPIRE_TIME)
                .apply();
        Log.i(TAG, "设备标识与激活记录已重置");
    }

    // =========================================================
    // 工具：Decode / 解析
    // =========================================================
    /** 供 UI 预览（24HEX ⇒ 开始/结束/天数/状态），北京时间解析 */
    public static String decodeActivationSpan(Context ctx, String rawInput) {
        if (rawInput == null) return null;
        String raw = rawInput.replaceAll("[-\\s]", "").toLowerCase(Locale.ROOT);
        // Only the format and the day window are checked, not the MD5 part, so a code made for
        // another device still shows its span.
        if (raw.length() != 24 || !raw.matches("[0-9a-f]{24}")) return null;

        long wsSec, weSec;
        try {
            long wsDays = Long.parseLong(raw.substring(16, 20), 16);
            long weDays = Long.parseLong(raw.substring(20, 24), 16);
            wsSec = wsDays * DAY_SEC - TZ_SEC;
            weSec = weDays * DAY_SEC + (DAY_SEC - 1) - TZ_SEC;
        } catch (NumberFormatException e) {
            return null;
        }

        long nowSec = System.currentTimeMillis() / 1000L;
        long lastMax = (ctx == null) ? 0 : spGuard(ctx).getLong(KEY_LAST_MAX, 0L);
        long nowMax = lastMax / 1000L;
        // Taking the later of the clock and the record keeps a clock set back from showing more
        // days left; verifyOffline counts days from the clock alone.
        long effectiveNow = Math.max(nowSec, nowMax);

        // For the 20000 to 20029 example, (2,592,000 - 1 + 1) / 86,400 = 30 days.
        long spanDays = (weSec - wsSec + 1) / DAY_SEC;
        String state;
        // "Not yet started" is judged on the raw clock, before the record and the expiry are
        // checked.
        if (nowSec < wsSec) {
            state = "未到激活时间，请于 " + fmtDate(wsSec) + " 起激活";
        } else if (lastMax > 0 && nowMax > weSec) {
            state = "历史记录越界，已作废";
        } else if (effectiveNow > weSec) {
            state = "已过期（窗口已结束）";
        } else {
            long leftDays = (weSec - effectiveNow + (DAY_SEC - 1)) / DAY_SEC;
            state = "可激活，剩余 " + leftDays + " 天";
        }
        return "激活开始：" + fmtDateTime(wsSec) + "\n" +
                "激活结束：" + fmtDateTime(weSec) + "\n" +
                "有效天数：" + spanDays + " 天\n" +
                "当前状态：" + state;
    }

    private static String decodeExpireTime(String code) {
        long expSec = extractCodeExpireTime(code);
        // Codes with no readable end give an empty expiry string.
        return expSec > 0 ? fmtDateTime(expSec) : "";
    }

    /** 从码体提取 Exp（截至当天 23:59:59，北京时间） */
    private static long extractCodeExpireTime(String code) {
        try {
            // Returns 0 for anything that is not 24 characters after cleanup or whose last four
            // are not hex; the MD5 part is not checked here.
            String raw = code.replaceAll("[-\\s]", "").toLowerCase(Locale.ROOT);
            if (raw.length() != 24) return 0;
            long weDays = Long.parseLong(raw.substring(20, 24), 16);
            return weDays * DAY_SEC + (DAY_SEC - 1) - TZ_SEC;
        } catch (Exception e) {
            return 0;
        }
    }

    // =========================================================
    // MD5 / 格式化（北京时间）
    // =========================================================
    private static String md5Hex(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(in.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase digits; Formatter adds 256 to negative bytes, so -1
            // prints as ff.
            for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String fmtDate(long sec) {
        // A new formatter is created per call, fixed to GMT+8, so window starts print as the day's
        // date and ends as its last day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(new Date(sec * 1000L));
    }

    private static String fmtDateTime(long sec) {
        // With GMT+8 an end second such as 1,730,563,199 prints with the time 23:59:59, matching
        // the inclusive day window.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(new Date(sec * 1000L));
    }
}
