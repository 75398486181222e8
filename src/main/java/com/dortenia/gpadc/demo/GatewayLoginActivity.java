/*
 * Runs the device activation screen: it checks that the gateway answers, then sends the typed
 * activation code with this device's identity to the server and shows whether it was accepted.
 * onCreate loads the cached code and device ID, wires the listeners, resets the UI and starts the
 * gateway check at once. Four flags are shared by the network callbacks and the UI:
 * isGatewayConnected gates verification, isVerifying stops a second request while one is pending,
 * and isActivated drives the button labels and status dot. Any edit to the code field clears
 * activation and saves the new text to SharedPreferences.
 */
package com.dortenia.gpadc.demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.displaydemo.R;
import com.dortenia.gpadc.demo.network.ApiClient;
import com.dortenia.gpadc.demo.license.LicenseManager;

import java.util.UUID;

public class GatewayLoginActivity extends BaseActivity {

    private static final String TAG = "GatewayLogin";

    private EditText etCode;
    private Button btnConnect;
    private Button btnVerify;
    private Button btnGoToMenu;
    private TextView tvStatus;
    private TextView tvDeviceInfo;
    private View viewStatus;
    private Button btnBackToMenu;

    /**
     * isGatewayConnected is written from the network callbacks. isVerifying is cleared on every
     * path that ends a request, and also when the text changes. isActivated becomes true only in
     * showActivatedState.
     */
    private boolean isGatewayConnected = false;
    private boolean isVerifying = false;
    private boolean isActivated = false;
    private String mCurrentCode = "";
    private boolean isFirstLoad = true;

    /**
     * Reads ro.board.platform through reflection on the hidden SystemProperties.get(String). Any
     * reflection or invocation error is logged, and "unknown" is sent to the server instead.
     */
    private static String getBoardPlatform() {
        String platform = "unknown";
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = spClass.getMethod("get", String.class);
            platform = (String) getMethod.invoke(null, "ro.board.platform");
        } catch (Exception e) {
            Log.e(TAG, "读取 ro.board.platform 失败", e);
        }
        return platform;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_login);

        etCode = findViewById(R.id.et_activation_code);
        btnConnect = findViewById(R.id.btn_connect_gateway);
        btnVerify = findViewById(R.id.btn_verify);
        btnGoToMenu = findViewById(R.id.btn_go_to_menu);
        tvStatus = findViewById(R.id.tv_status);
        tvDeviceInfo = findViewById(R.id.tv_device_info);
        viewStatus = findViewById(R.id.view_gateway_status);
        btnBackToMenu = findViewById(R.id.btn_back_to_menu);
        // CLEAR_TOP with SINGLE_TOP reuses a MenuActivity already in the back stack and removes
        // the activities above it, rather than stacking a new copy.
        btnBackToMenu.setOnClickListener(v -> {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent); finish();
        });

        String deviceId = getStoredDeviceId();
        tvDeviceInfo.setText("设备ID: " + deviceId);
        Log.d(TAG, "设备ID: " + deviceId);

        // device_config is the same preferences file that getStoredDeviceId and saveActivationCode use.
        // The cached code is restored into the field before setupListeners runs, so the watcher
        // does not fire and mark the code as changed.
        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        mCurrentCode = prefs.getString("activation_code", "");
        Log.d(TAG, "📌 读取缓存激活码: " + mCurrentCode);
        if (!mCurrentCode.isEmpty()) {
            etCode.setText(mCurrentCode);
        }

        setupListeners();
        showUI();
        // The gateway check starts as soon as the screen opens. The connect button is only needed
        // for a retry after a failure.
        connectGateway();
    }

    private void setupListeners() {
        btnConnect.setOnClickListener(v -> {
            Log.d(TAG, "点击连接网关按钮");
            connectGateway();
        });

        // Verify trims the input and refuses an empty code. Its enabled state is also tied to the
        // gateway being connected, in the watcher, in showUI and in the connect success path.
        btnVerify.setOnClickListener(v -> {
            String code = etCode.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(this, "⚠️ 请输入激活码", Toast.LENGTH_SHORT).show();
                return;
            }
            verifyCode(code, true);
        });

        // Once activated this button opens the menu as the back button does. Before that, with a
        // connected gateway it verifies the code, and otherwise it starts another gateway
        // connection attempt.
        btnGoToMenu.setOnClickListener(v -> {
            if (isActivated) {
                btnBackToMenu.callOnClick();
                return;
            }
            String code = etCode.getText().toString().trim();

            if (code.isEmpty()) {
                Toast.makeText(this, "⚠️ 请输入激活码", Toast.LENGTH_SHORT).show();
                return;
            }

            if (isGatewayConnected) {
                Log.d(TAG, "🔐 进入菜单前验证激活码: " + code);
                verifyCode(code, true);
            } else {
                Toast.makeText(this, "⚠️ 请先连接网关", Toast.LENGTH_SHORT).show();
                connectGateway();
            }
        });

        // previousText holds the untrimmed text from before the edit, and afterTextChanged
        // compares it with the trimmed new text. For example, typing a trailing space after "abc"
        // gives "abc" both times, so nothing is reset.
        etCode.addTextChangedListener(new TextWatcher() {
            private String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String currentText = s.toString().trim();

                // A real change saves the code, drops activation and any pending-verify flag, and
                // sets the dot to red. A new code therefore always has to be verified again.
                if (!currentText.equals(previousText)) {
                    saveActivationCode(currentText);
                    mCurrentCode = currentText;
                    isActivated = false;
                    isVerifying = false;
                    updateUI();
                    viewStatus.setBackgroundResource(R.drawable.circle_red);

                    if (!currentText.isEmpty()) {
                        setStatus("📱 激活码已保存，点击「进入菜单」验证", Color.parseColor("#FFC107"));
                    } else {
                        setStatus("📱 请输入激活码", Color.parseColor("#88ffffff"));
                    }
                }

                // This runs on every edit, even when nothing changed after trimming, so the verify
                // button follows both the field contents and the gateway state.
                btnVerify.setEnabled(!currentText.isEmpty() && isGatewayConnected);
            }
        });
    }

    /**
     * A null code is stored as "" so the key always holds a string. apply() writes the change
     * asynchronously.
     */
    private void saveActivationCode(String code) {
        if (code == null) code = "";
        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        prefs.edit().putString("activation_code", code).apply();
        Log.d(TAG, "💾 已保存激活码到缓存: " + code);
    }

    /**
     * Posting through runOnUiThread lets network callbacks call this from any thread. On the main
     * thread the change runs immediately.
     */
    private void setStatus(String msg, int color) {
        runOnUiThread(() -> {
            tvStatus.setText(msg);
            tvStatus.setTextColor(color);
            tvStatus.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Redraws the menu button, dot and verify label from isActivated and mCurrentCode alone. It
     * does not touch the status text. The menu button stays enabled, since before activation it
     * verifies the code as the status text asks.
     */
    private void updateUI() {
        runOnUiThread(() -> {
            btnGoToMenu.setEnabled(true);
            btnGoToMenu.setText(isActivated ? "✅ 进入菜单" : "🔒 点击验证");
            viewStatus.setBackgroundResource(isActivated ? R.drawable.circle_green : R.drawable.circle_red);
            btnVerify.setText(isActivated ? "🔄 重新验证" : "验证激活码");

            Log.d(TAG, "🔄 UI更新: isActivated=" + isActivated + ", code=" + mCurrentCode);
        });
    }

    /**
     * Always begins in the not-activated state, even with a cached code. The code has to be
     * verified on the server in every session.
     */
    private void showUI() {
        runOnUiThread(() -> {
            if (!mCurrentCode.isEmpty()) {
                etCode.setText(mCurrentCode);
            }
            etCode.setEnabled(true);
            etCode.setAlpha(1.0f);
            isActivated = false;
            updateUI();
            btnVerify.setEnabled(isGatewayConnected && !etCode.getText().toString().trim().isEmpty());
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText("📱 请输入激活码，点击「进入菜单」验证");
            tvStatus.setTextColor(Color.parseColor("#88ffffff"));
        });
    }

    /**
     * The success path: it clears isVerifying, sets isActivated and locks the connect button as
     * connected. The group ID shown here falls back to the code when the response has none.
     */
    private void showActivatedState(String code, String groupId) {
        runOnUiThread(() -> {
            isVerifying = false;
            isActivated = true;

            tvStatus.setText("✅ 验证通过！组: " + groupId);
            tvStatus.setTextColor(Color.parseColor("#4CAF50"));
            tvStatus.setVisibility(View.VISIBLE);
            viewStatus.setBackgroundResource(R.drawable.circle_green);

            // This setText goes through the watcher. That resets the state only if the trimmed
            // code differs from the field's previous raw text.
            etCode.setText(code);
            etCode.setEnabled(true);
            etCode.setAlpha(1.0f);
            etCode.setSelection(code.length());

            btnVerify.setEnabled(true);
            btnVerify.setText("🔄 重新验证");
            btnGoToMenu.setEnabled(true);
            btnGoToMenu.setText("✅ 进入菜单");
            btnConnect.setEnabled(false);
            btnConnect.setText("已连接");

            tvDeviceInfo.setText("设备ID: " + getStoredDeviceId());

            Log.d(TAG, "✅ 验证通过: " + code + ", groupId: " + groupId);
            Toast.makeText(this, "✅ 验证通过！", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The failure path: it clears both flags, turns the verify button back on and locks the menu
     * button until a later verification succeeds.
     */
    private void showVerifyFailed(String code, String msg) {
        runOnUiThread(() -> {
            isVerifying = false;
            isActivated = false;
            tvStatus.setText("❌ " + msg);
            tvStatus.setTextColor(Color.parseColor("#F44336"));
            tvStatus.setVisibility(View.VISIBLE);
            viewStatus.setBackgroundResource(R.drawable.circle_red);
            btnVerify.setEnabled(true);
            btnVerify.setText("验证激活码");
            btnGoToMenu.setEnabled(false);
            btnGoToMenu.setText("🔒 点击验证");
            Log.d(TAG, "❌ 验证失败: " + code + " - " + msg);
        });
    }

    /**
     * This is a no-op once connected, so repeated clicks and calls from the menu button send no
     * extra status requests.
     */
    private void connectGateway() {
        if (isGatewayConnected) return;

        btnConnect.setEnabled(false);
        btnConnect.setText("连接中...");
        setStatus("⏳ 正在连接网关...", Color.parseColor("#FFC107"));

        // Any successful reply from /api/server_status counts as connected; the body is not read.
        ApiClient.get("/api/server_status", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "网关连接成功");
                isGatewayConnected = true;

                runOnUiThread(() -> {
                    viewStatus.setBackgroundResource(R.drawable.circle_green);
                    tvStatus.setText("✅ 网关已连接，请输入激活码验证");
                    tvStatus.setTextColor(Color.parseColor("#4CAF50"));
                    btnConnect.setText("已连接");
                    btnConnect.setEnabled(false);
                    // The verify button is enabled here only when the field already has text,
                    // which matches the rule in the watcher.
                    btnVerify.setEnabled(!etCode.getText().toString().trim().isEmpty());
                });
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "网关连接失败: " + error);
                isGatewayConnected = false;

                runOnUiThread(() -> {
                    viewStatus.setBackgroundResource(R.drawable.circle_red);
                    tvStatus.setText("❌ 网关连接失败: " + error);
                    tvStatus.setTextColor(Color.parseColor("#F44336"));
                    btnConnect.setText("重试");
                    btnConnect.setEnabled(true);
                    // Clearing isVerifying here means a verify request still in flight no longer
                    // blocks a new attempt after the gateway fails.
                    isVerifying = false;
                    Toast.makeText(GatewayLoginActivity.this, "❌ 网关连接失败: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Sends device_id, the code, a fixed device_type and the board platform as JSON. showLoading
     * only decides whether the button and status show progress before the request.
     */
    private void verifyCode(String code, boolean showLoading) {
        // This reentrancy guard drops a call while a request is pending. Only showActivatedState,
        // showVerifyFailed, a gateway failure or a text edit clear it.
        if (isVerifying) return;

        isVerifying = true;
        Log.d(TAG, "========== verifyCode 开始 ==========");
        Log.d(TAG, "验证激活码: " + code);

        if (showLoading) {
            btnVerify.setEnabled(false);
            btnVerify.setText("验证中...");
            setStatus("⏳ 正在验证激活码...", Color.parseColor("#FFC107"));
        }

        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("device_id", getStoredDeviceId());
        json.addProperty("activation_code", code);
        json.addProperty("device_type", "label_client");
        json.addProperty("board_platform", getBoardPlatform());

        Log.d(TAG, "请求参数: " + json.toString());

        ApiClient.postJson("/api/device_verify_code", json, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "验证响应: " + response);

                try {
                    // A reply with code 0 means accepted; any other value goes to showVerifyFailed
                    // with the server's msg. A body that is not JSON or lacks an integer code
                    // throws and is reported as a parse failure.
                    org.json.JSONObject resp = new org.json.JSONObject(response);
                    int respCode = resp.getInt("code");
                    String msg = resp.optString("msg", "");

                    if (respCode == 0) {
                        String groupId = resp.optString("group_id", code);
                        Log.d(TAG, "✅ 验证成功，组ID: " + groupId);
                        LicenseManager.activateOffline(GatewayLoginActivity.this, code, resp.optString("expire_time", ""), null);
                        showActivatedState(code, groupId);
                    } else {
                        Log.w(TAG, "验证失败: " + msg);
                        showVerifyFailed(code, msg);
                        Toast.makeText(GatewayLoginActivity.this, "❌ " + msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析响应失败", e);
                    showVerifyFailed(code, "解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "验证请求失败: " + error);
                showVerifyFailed(code, "网络请求失败: " + error);
                Toast.makeText(GatewayLoginActivity.this, "❌ 网络请求失败: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The ID is made once and cached, so later calls return the same "android_"-prefixed value.
     * When ANDROID_ID is null, or equals the one specific value checked below, a random UUID is
     * used instead, and that too is kept for the life of the stored preferences.
     */
    private String getStoredDeviceId() {
        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            String androidId = android.provider.Settings.Secure.getString(
                    getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.equals("9774d56d682e549c")) {
                androidId = UUID.randomUUID().toString();
            }
            id = "android_" + androidId;
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
