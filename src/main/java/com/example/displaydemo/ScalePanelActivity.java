/*
 * Screen that connects to the scale on a fixed port and baud as soon as it is created. It shows
 * weight to three decimals and the stability or status text, and toggles the connection with one
 * button. Closing the screen disconnects the scale.
 */
package com.example.displaydemo;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

/**
 * 独立电子秤页面：断开/连接、重量、稳定状态。
 * 固定 /dev/ttyS4, 9600。
 */
public class ScalePanelActivity extends com.dortenia.gpadc.demo.BaseActivity {

	private static final String TAG = "ScalePanel";
	private static final String SCALE_PORT = "/dev/ttyS4";
	private static final int SCALE_BAUD = 9600;

	private ScaleManager mScale;
	private Button btnConnect;
	private TextView tvWeight, tvStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scale_panel);
		btnConnect = findViewById(R.id.btn_scale_connect);
		tvWeight = findViewById(R.id.tv_scale_weight);
		tvStatus = findViewById(R.id.tv_scale_status);

		Button btnBack = findViewById(R.id.btn_scale_back);
		if (btnBack != null) {
			btnBack.setOnClickListener(v -> finish());
		}

		mScale = new ScaleManager(new ScaleManager.ScaleListener() {
			@Override public void onWeight(float w, int s) {
				String st = s == 1 ? "稳定" : (s == 0 ? "不稳定" : "故障");
				runOnUiThread(() -> { tvWeight.setText(String.format("%.3f", w)); tvStatus.setText("状态: " + st); });
			}
			@Override public void onFrame(String h, String d) { }
			@Override public void onStatusChanged(String s) {
				// The button label follows the status text: "已连接" also matches the
				// already-connecting notice, while messages containing neither keyword leave the
				// label unchanged.
				runOnUiThread(() -> { tvStatus.setText(s); if (s.contains("已连接")) btnConnect.setText("断开秤"); else if (s.contains("断开")||s.contains("失败")) btnConnect.setText("连接秤"); });
			}
		});

		mScale.connect(SCALE_PORT, SCALE_BAUD);
		// The label is set at once from the click; connect reports success later, and a status
		// message may change the label again.
		btnConnect.setOnClickListener(v -> {
			if (mScale.isConnected()) { mScale.disconnect(); btnConnect.setText("连接秤"); }
			else { mScale.connect(SCALE_PORT, SCALE_BAUD); btnConnect.setText("断开秤"); }
		});
	}

	/**
	 * Disconnecting here closes the port and stops the read loop when the screen goes away.
	 */
	@Override
	protected void onDestroy() { super.onDestroy(); if (mScale != null) mScale.disconnect(); }
}
