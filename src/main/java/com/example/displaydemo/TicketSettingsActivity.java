/*
 * Lets the user edit a TicketConfig and see the ticket update live as they change it. onCreate
 * loads the stored config, finds the widgets, copies the config into them, draws the first
 * preview, and only then attaches the change listeners. After that, every text, checkbox or
 * spinner change copies the whole UI back into the one shared mConfig and passes it to the
 * preview. Save is the only path that persists anything. Reset and Back both leave storage
 * untouched. The mLoading flag stops listeners from reading the widgets while they are being
 * filled from the config.
 */
package com.example.displaydemo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * 小票/打印设置页面
 * 管理小票格式配置，包括店铺信息/菜品价格/格式/QR码
 */
public class TicketSettingsActivity extends com.dortenia.gpadc.demo.BaseActivity {

    /**
     * The single working copy: readFromUI changes it in place, Reset replaces it, and only the
     * Save button writes it to storage.
     */
    private TicketConfig mConfig;
    /**
     * May be null if the layout lacks the view, which is why updatePreview checks it.
     */
    private TicketPreviewView mPreview;

    private EditText etShopName, etShopAddress, etShopPhone, etFooter, etFeedLines;
    private CheckBox cbShowOrder, cbShowTime, cbShowCategory, cbShowPrice,
            cbShowWeight, cbShowSubtotal, cbShowTotal, cbShowReceived, cbShowChange,
            cbFontLarge, cbCutPaper, cbShowLineSep, cbShowQr;
    private EditText etQrContent;
    private Spinner spPaperWidth;

    // 正在把config写入控件时，不从控件回读
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_settings);

        // The config has to exist before loadToUI and updatePreview run, because both read it
        // straight away.
        mConfig = TicketConfig.load(this);
        initViews();
        loadToUI();
        updatePreview();
        // Listeners are attached last so the setText and setChecked calls in loadToUI do not
        // trigger read-backs during startup.
        setupRealtimePreview();
    }

    private void initViews() {
        etShopName = findViewById(R.id.et_shop_name);
        etShopAddress = findViewById(R.id.et_shop_address);
        etShopPhone = findViewById(R.id.et_shop_phone);
        etFooter = findViewById(R.id.et_footer);
        etFeedLines = findViewById(R.id.et_feed_lines);

        cbShowOrder = findViewById(R.id.cb_show_order);
        cbShowTime = findViewById(R.id.cb_show_time);
        cbShowCategory = findViewById(R.id.cb_show_category);
        cbShowPrice = findViewById(R.id.cb_show_price);
        cbShowWeight = findViewById(R.id.cb_show_weight);
        cbShowSubtotal = findViewById(R.id.cb_show_subtotal);
        cbShowTotal = findViewById(R.id.cb_show_total);
        cbShowReceived = findViewById(R.id.cb_show_received);
        cbShowChange = findViewById(R.id.cb_show_change);

        spPaperWidth = findViewById(R.id.sp_paper_width);
        cbFontLarge = findViewById(R.id.cb_font_large);
        cbCutPaper = findViewById(R.id.cb_cut_paper);
        cbShowLineSep = findViewById(R.id.cb_show_line_sep);

        cbShowQr = findViewById(R.id.cb_show_qr);
        etQrContent = findViewById(R.id.et_qr_content);

        // 纸张宽度下拉
        ArrayAdapter<String> paperAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"58mm (32字符)", "80mm (48字符)"});
        // Position 0 means paperWidth 32 and position 1 means 48; loadToUI and readFromUI both
        // depend on this order.
        spPaperWidth.setAdapter(paperAdapter);

        // 预览
        mPreview = findViewById(R.id.preview_ticket);

        // 按钮
        Button btnSave = findViewById(R.id.btn_save_ticket);
        Button btnReset = findViewById(R.id.btn_reset_ticket);
        Button btnBack = findViewById(R.id.btn_back_ticket);

        // Reads the widgets once more before saving, so the saved config matches what is on screen
        // even if no listener fired.
        btnSave.setOnClickListener(v -> {
            readFromUI();
            mConfig.save(this);
            Toast.makeText(this, "✅ 小票设置已保存", Toast.LENGTH_SHORT).show();
            finish();
        });

        btnReset.setOnClickListener(v -> {
            // Fills every widget with a fresh default instance; mLoading keeps the listeners from
            // writing the old values back over it. Storage still holds the previous settings until
            // Save is pressed.
            mConfig = new TicketConfig();
            loadToUI();
            updatePreview();
            Toast.makeText(this, "已恢复默认（点保存生效）", Toast.LENGTH_SHORT).show();
        });

        // Closes without calling save, so any edits exist only in memory and are dropped.
        btnBack.setOnClickListener(v -> finish());
    }

    /**
     * 为所有配置控件设置实时预览监听
     */
    private void setupRealtimePreview() {
        // EditText 监听
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                refreshPreviewFromUI();
            }
        };
        etShopName.addTextChangedListener(watcher);
        etShopAddress.addTextChangedListener(watcher);
        etShopPhone.addTextChangedListener(watcher);
        etFooter.addTextChangedListener(watcher);
        etFeedLines.addTextChangedListener(watcher);
        etQrContent.addTextChangedListener(watcher);

        // CheckBox 监听
        CompoundButton.OnCheckedChangeListener cbListener = (v, c) -> refreshPreviewFromUI();
        cbShowOrder.setOnCheckedChangeListener(cbListener);
        cbShowTime.setOnCheckedChangeListener(cbListener);
        cbShowCategory.setOnCheckedChangeListener(cbListener);
        cbShowPrice.setOnCheckedChangeListener(cbListener);
        cbShowWeight.setOnCheckedChangeListener(cbListener);
        cbShowSubtotal.setOnCheckedChangeListener(cbListener);
        cbShowTotal.setOnCheckedChangeListener(cbListener);
        cbShowReceived.setOnCheckedChangeListener(cbListener);
        cbShowChange.setOnCheckedChangeListener(cbListener);
        cbFontLarge.setOnCheckedChangeListener(cbListener);
        cbCutPaper.setOnCheckedChangeListener(cbListener);
        cbShowLineSep.setOnCheckedChangeListener(cbListener);
        cbShowQr.setOnCheckedChangeListener(cbListener);

        // 纸张宽度 Spinner 监听
        spPaperWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshPreviewFromUI();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * 从UI读取值到config，然后更新预览
     */
    private void refreshPreviewFromUI() {
        // Skipped while loadToUI is filling widgets; otherwise the first setText would copy the
        // still-old values of the later widgets into mConfig, and those fields would be lost.
        if (mLoading) return;
        readFromUI();
        updatePreview();
    }

    private void updatePreview() {
        // Passes the same mutable instance every time rather than a snapshot.
        if (mPreview != null) mPreview.setConfig(mConfig);
    }

    private void loadToUI() {
        // The finally block always clears the flag, even if a setter throws, so live preview
        // cannot stay switched off.
        mLoading = true;
        try {
            etShopName.setText(mConfig.shopName);
            etShopAddress.setText(mConfig.shopAddress);
            etShopPhone.setText(mConfig.shopPhone);
            etFooter.setText(mConfig.footerText);
            etFeedLines.setText(String.valueOf(mConfig.feedLines));

            cbShowOrder.setChecked(mConfig.showOrderNo);
            cbShowTime.setChecked(mConfig.showTime);
            cbShowCategory.setChecked(mConfig.showCategory);
            cbShowPrice.setChecked(mConfig.showPrice);
            cbShowWeight.setChecked(mConfig.showWeight);
            cbShowSubtotal.setChecked(mConfig.showSubtotal);
            cbShowTotal.setChecked(mConfig.showTotal);
            cbShowReceived.setChecked(mConfig.showReceived);
            cbShowChange.setChecked(mConfig.showChange);

            cbFontLarge.setChecked(mConfig.fontLarge);
            cbCutPaper.setChecked(mConfig.cutPaper);
            cbShowLineSep.setChecked(mConfig.showLineSep);

            cbShowQr.setChecked(mConfig.showQrCode);
            etQrContent.setText(mConfig.qrCodeContent);

            // Any width other than 32 selects the 80mm entry. For example, 40 shows as position 1,
            // and the next readFromUI stores it as 48.
            spPaperWidth.setSelection(mConfig.paperWidth == 32 ? 0 : 1);
        } finally {
            mLoading = false;
        }
    }

    private void readFromUI() {
        // Text fields are trimmed, so input that is only spaces becomes an empty string.
        mConfig.shopName = etShopName.getText().toString().trim();
        mConfig.shopAddress = etShopAddress.getText().toString().trim();
        mConfig.shopPhone = etShopPhone.getText().toString().trim();
        mConfig.footerText = etFooter.getText().toString().trim();
        try {
            // Empty or non-numeric input falls back to 3: "" or "abc" throws NumberFormatException
            // and gives 3, while " 5 " becomes 5 after trim.
            mConfig.feedLines = Integer.parseInt(etFeedLines.getText().toString().trim());
        } catch (Exception e) {
            mConfig.feedLines = 3;
        }

        mConfig.showOrderNo = cbShowOrder.isChecked();
        mConfig.showTime = cbShowTime.isChecked();
        mConfig.showCategory = cbShowCategory.isChecked();
        mConfig.showPrice = cbShowPrice.isChecked();
        mConfig.showWeight = cbShowWeight.isChecked();
        mConfig.showSubtotal = cbShowSubtotal.isChecked();
        mConfig.showTotal = cbShowTotal.isChecked();
        mConfig.showReceived = cbShowReceived.isChecked();
        mConfig.showChange = cbShowChange.isChecked();

        mConfig.fontLarge = cbFontLarge.isChecked();
        mConfig.cutPaper = cbCutPaper.isChecked();
        mConfig.showLineSep = cbShowLineSep.isChecked();

        mConfig.showQrCode = cbShowQr.isChecked();
        mConfig.qrCodeContent = etQrContent.getText().toString().trim();

        // Anything other than position 0 maps to 48, including AdapterView.INVALID_POSITION (-1)
        // when nothing is selected.
        mConfig.paperWidth = spPaperWidth.getSelectedItemPosition() == 0 ? 32 : 48;
    }
}
