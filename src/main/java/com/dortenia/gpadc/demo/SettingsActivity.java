/*
 * Opens sub-screens from settings cards and cycles a stored camera index, showing it 1-based. The
 * index lives in SharedPreferences under PREFS and KEY_CAMERA_INDEX and is read again on every
 * switch, so the screen keeps no copy of its own.
 */
package com.dortenia.gpadc.demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.displaydemo.PD108PanelActivity;
import com.example.displaydemo.R;
import com.example.displaydemo.ScalePanelActivity;
import com.example.displaydemo.TicketSettingsActivity;

public class SettingsActivity extends BaseActivity {

    private static final String PREFS = "live_prefs";
    private static final String KEY_CAMERA_INDEX = "camera_index";

    private LinearLayout cardCamera;
    private TextView tvCameraSub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // 返回按钮
        findViewById(R.id.btn_back_settings).setOnClickListener(v -> finish());

        findViewById(R.id.card_language).setOnClickListener(
                v -> startActivity(new Intent(this, LanguageActivity.class)));

        // LED 控制 -> PD108PanelActivity
        findViewById(R.id.card_led).setOnClickListener(
                v -> startActivity(new Intent(this, PD108PanelActivity.class)));

        // 电子秤 -> ScalePanelActivity
        findViewById(R.id.card_scale).setOnClickListener(
                v -> startActivity(new Intent(this, ScalePanelActivity.class)));

        // 小票机配置 -> TicketSettingsActivity
        findViewById(R.id.card_ticket).setOnClickListener(
                v -> startActivity(new Intent(this, TicketSettingsActivity.class)));

        // ===== 摄像头切换 =====
        cardCamera = findViewById(R.id.card_camera);
        tvCameraSub = findViewById(R.id.tv_camera_sub);

        // If either view is missing from the layout the card gets no handler, so switchCamera,
        // which writes to tvCameraSub, cannot run.
        if (cardCamera != null && tvCameraSub != null) {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            int idx = sp.getInt(KEY_CAMERA_INDEX, 0);  // 默认 0
            tvCameraSub.setText("当前：摄像头 " + (idx + 1));

            cardCamera.setOnClickListener(v -> switchCamera());
        }
    }

    /** 在可用摄像头之间循环切换，并记录到 SharedPreferences */
    private void switchCamera() {
        int count = Camera.getNumberOfCameras();
        // With zero or one camera the stored index is left untouched.
        if (count < 2) {
            Toast.makeText(this, "只有一个摄像头，无法切换", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        int index = sp.getInt(KEY_CAMERA_INDEX, 0);
        // With three cameras 2 becomes 0, and a stale index still lands in range: 5 with two
        // cameras gives 0.
        index = (index + 1) % count;   // 按摄像头总数循环

        // 写回 SharedPreferences
        sp.edit().putInt(KEY_CAMERA_INDEX, index).apply();

        // 更新界面
        tvCameraSub.setText("当前：摄像头 " + (index + 1));

        // apply has already updated the in-memory preferences, so a later read sees the new index
        // before the disk write finishes.
        Toast.makeText(this, "已切换到摄像头 " + (index + 1), Toast.LENGTH_SHORT).show();
        Log.d("SettingsActivity", "切换摄像头 -> index=" + index + ", 总数=" + count);
    }
}
