/*
 * Main menu screen that gates its features on an activation code saved at login, checked once per
 * activity instance against a server. onCreate sends the user to login when no code is stored;
 * otherwise it wires the menu entries. Product management, real-time recognition and restore go
 * through verifyAndNavigate or verifyAndShowRestore, which call verifyActivationCode, while
 * activation and settings open directly. The flags isVerifying and isVerifiedInSession track a
 * request in flight and a past success, so repeated taps do not send duplicate requests. A local
 * broadcast receiver shows a message when features are updated, and onDestroy unregisters it and
 * releases the RestoreManager.
 */
package com.dortenia.gpadc.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.displaydemo.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dortenia.gpadc.demo.network.ApiClient;

import java.util.UUID;

public class MenuActivity extends BaseActivity {
    private static final String TAG = "MenuActivity";
    
    /**
     * Null until onCreate gets past the activation check, and null again after onDestroy, hence
     * the null checks before each use.
     */
    private RestoreManager mRestoreManager;
    private BroadcastReceiver mRestoreReceiver;

    /**
     * Read or created once in onCreate and sent with every verification request.
     */
    private String mDeviceId;
    
    // 从 SharedPreferences 获取激活码（登录时保存的）
    private String getActivationCode() {
        // device_config also holds device_id and group_id; returns an empty string when no code
        // has been stored.
        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        return prefs.getString("activation_code", "");
    }
    
    // 会话级验证标志位 - 验证通过后本页面不再重复验证
    private boolean isVerifying = false;
    /**
     * Plain fields with no persistence, so a new instance of this activity starts unverified and
     * checks with the server again.
     */
    private boolean isVerifiedInSession = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // 获取设备ID
        mDeviceId = getStoredDeviceId();
        
        // 激活码是从 SharedPreferences 获取的
        String currentActivationCode = getActivationCode();
        // Masks the code in the log, showing only whether one exists.
        Log.d(TAG, "设备ID: " + mDeviceId + ", 激活码: " + (currentActivationCode.isEmpty() ? "" : "***"));
        
        // Without a code nothing else is set up: goToLogin finishes this activity, and the early
        // return means the receiver is never registered.
        if (currentActivationCode.isEmpty()) {
            Log.w(TAG, "⚠️ 没有激活码，跳转到登录页");
            Toast.makeText(this, "请先输入激活码", Toast.LENGTH_SHORT).show();
            goToLogin();
            return;
        }

        // 初始化还原管理器
        mRestoreManager = new RestoreManager(this);
        // The callbacks only report to the user; the restore work itself is done by
        // RestoreManager.
        mRestoreManager.setListener(new RestoreManager.OnRestoreListener() {
            @Override
            public void onRestoreStart(String taskName, String taskId) {
                Toast.makeText(MenuActivity.this, "🔄 开始还原: " + taskName, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRestoreProgress(int progress, String message) {
                Log.d(TAG, "还原进度: " + progress + "% - " + message);
            }

            @Override
            public void onRestoreComplete(String taskName, int modelCount, int categoryCount, int imageCount) {
                String msg = "✅ 还原完成！\n📦 模型: " + modelCount + " 个\n🧠 CLIP: " + categoryCount + " 个\n📷 图片: " + imageCount + " 张";
                Toast.makeText(MenuActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRestoreFailed(String error) {
                Toast.makeText(MenuActivity.this, "❌ 还原失败: " + error, Toast.LENGTH_LONG).show();
            }
        });
        
        // 激活管理
        LinearLayout menuActivation = findViewById(R.id.menu_activation);
        // Activation opens the login screen without verification, so the code can be changed even
        // when the current one fails.
        menuActivation.setOnClickListener(v -> {
            // 跳转到登录页
            startActivity(new Intent(MenuActivity.this, GatewayLoginActivity.class));
        });
        
        // 产品管理
        LinearLayout menuProduct = findViewById(R.id.menu_product);
        menuProduct.setOnClickListener(v -> {
            verifyAndNavigate(ProductManageActivity.class);
        });
        
        // 实时识别 - 启用锁定模式
        LinearLayout menuRealtime = findViewById(R.id.menu_realtime);
        menuRealtime.setOnClickListener(v -> {
            Intent intent = new Intent(MenuActivity.this, RealTimeActivity.class);
            // The extra travels on the same Intent that is started after verification succeeds.
            intent.putExtra("ENABLE_LOCK", true);
            verifyAndNavigate(intent);
        });
        
        // 还原配置
        LinearLayout menuRestore = findViewById(R.id.menu_restore);
        menuRestore.setOnClickListener(v -> {
            verifyAndShowRestore();
        });
        
        // 设置
        Button btnSettings = findViewById(R.id.btn_settings);
        // Settings is reachable without verification.
        btnSettings.setOnClickListener(v -> {
            startActivity(new Intent(MenuActivity.this, SettingsActivity.class));
        });

        // 注册广播接收器
        mRestoreReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                // Only this action is handled, matching the single action added to the filter
                // below.
                if ("CLIP_FEATURES_UPDATED".equals(action)) {
                    // 特征更新通知
                    String taskName = intent.getStringExtra("task_name");
                    Log.d(TAG, "📥 收到还原完成广播: " + taskName);
                    // 显示提示
                    Toast.makeText(MenuActivity.this, "✅ 还原完成: " + taskName + "\n请重新进入识别功能查看效果", Toast.LENGTH_LONG).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLIP_FEATURES_UPDATED");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process; this
        // registration is paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRestoreReceiver, filter);
    }

    /**
     * 验证激活码并显示还原选项
     */
    private void verifyAndShowRestore() {
        // While a request is pending, taps only show a wait message.
        if (isVerifying) {
            Toast.makeText(this, "⏳ 正在验证中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (isVerifiedInSession) {
            // 已验证通过，直接显示还原选项
            if (mRestoreManager != null) {
                mRestoreManager.showRestoreVersionDialog();
            }
            return;
        }
        
        // 首次进入，需要验证激活码
        verifyActivationCode(() -> {
            // 验证成功，显示还原选项
            if (mRestoreManager != null) {
                mRestoreManager.showRestoreVersionDialog();
            }
        });
    }
    
    /**
     * 验证激活码与设备ID是否匹配
     * 会话期间验证通过后不再重复验证
     * @param onSuccess 验证成功后的回调
     */
    private void verifyActivationCode(Runnable onSuccess) {
        // 如果正在验证中，忽略
        if (isVerifying) {
            // A second call during a request is dropped silently, and its onSuccess is never run.
            return;
        }
        
        // 如果本次会话已经验证通过，直接执行回调
        if (isVerifiedInSession) {
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }
        
        // 从 SharedPreferences 获取激活码（登录时保存的）
        String currentActivationCode = getActivationCode();
        
        // 检查激活码是否存在
        if (currentActivationCode.isEmpty()) {
            // Checked here again because verifyAndShowRestore calls in without checking for a code
            // first.
            Toast.makeText(this, "⚠️ 请先输入激活码", Toast.LENGTH_SHORT).show();
            goToLogin();
            return;
        }
        
        // Set before the request and cleared first thing in both callbacks, so any outcome,
        // including a parse error, allows a new attempt.
        isVerifying = true;
        
        // 调用 API 验证激活码
        JsonObject json = new JsonObject();
        json.addProperty("device_id", mDeviceId);
        json.addProperty("activation_code", currentActivationCode);
        json.addProperty("device_type", "label_client");
        
        // The response is read as JSON with an integer code, where 0 means success, plus optional
        // group_id and msg fields.
        ApiClient.postJson("/api/device_verify_code", json, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                isVerifying = false;
                try {
                    Gson gson = new Gson();
                    JsonObject resp = gson.fromJson(response, JsonObject.class);
                    // A missing code field throws here and lands in the catch, which reports a
                    // parse failure rather than a rejection.
                    int code = resp.get("code").getAsInt();
                    
                    if (code == 0) {
                        // 验证通过，获取分组ID
                        String groupId = resp.has("group_id") ? resp.get("group_id").getAsString() : currentActivationCode;
                        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
                        prefs.edit().putString("group_id", groupId).apply();
                        // Only a code of 0 sets this flag, so any failure leaves the next tap to
                        // try again.
                        isVerifiedInSession = true;  // 标记本次会话已验证
                        
                        Toast.makeText(MenuActivity.this, "✅ 验证通过", Toast.LENGTH_SHORT).show();
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                        
                    } else {
                        // 验证失败
                        String msg = resp.has("msg") ? resp.get("msg").getAsString() : "验证失败";
                        Toast.makeText(MenuActivity.this, "❌ " + msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析验证响应失败", e);
                    Toast.makeText(MenuActivity.this, "❌ 验证响应解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String error) {
                // A network failure does not mark the session as verified.
                isVerifying = false;
                Toast.makeText(MenuActivity.this, "❌ 网络请求失败: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 验证激活码后跳转到目标页面
     */
    private void verifyAndNavigate(Class<?> targetActivity) {
        verifyAndNavigate(new Intent(this, targetActivity));
    }
    
    /**
     * Applies the same gating as verifyAndShowRestore but starts the given Intent, keeping any
     * extras the caller set on it.
     */
    private void verifyAndNavigate(Intent intent) {
        if (isVerifying) {
            Toast.makeText(this, "⏳ 正在验证中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (isVerifiedInSession) {
            // 已验证通过，直接跳转
            startActivity(intent);
            return;
        }
        
        // 首次进入，需要验证激活码
        String currentActivationCode = getActivationCode();
        if (currentActivationCode.isEmpty()) {
            Toast.makeText(this, "⚠️ 请先设置激活码", Toast.LENGTH_SHORT).show();
            goToLogin();
            return;
        }
        
        verifyActivationCode(() -> {
            // 验证成功，跳转到目标页面
            startActivity(intent);
        });
    }
    
    /**
     * 跳转到登录页面
     */
    private void goToLogin() {
        Intent intent = new Intent(this, GatewayLoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from login cannot
        // return to this menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    
    private String getStoredDeviceId() {
        SharedPreferences prefs = getSharedPreferences("device_config", MODE_PRIVATE);
        // The id is created once and reused afterwards, so the same install always sends the same
        // id.
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Falls back to a random UUID when ANDROID_ID is null or equals this one fixed value;
            // that random id stays stable only because it is saved below.
            if (androidId == null || androidId.equals("9774d56d682e549c")) {
                androidId = UUID.randomUUID().toString();
            }
            // Stored ids take the form android_ followed by the ANDROID_ID or the UUID.
            deviceId = "android_" + androidId;
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate returned early for login, so unregistering is skipped
        // then.
        if (mRestoreReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRestoreReceiver);
        }
        // Released once and the field cleared, so later code sees null instead of a released
        // manager.
        if (mRestoreManager != null) {
            mRestoreManager.release();
            mRestoreManager = null;
        }
    }
}
