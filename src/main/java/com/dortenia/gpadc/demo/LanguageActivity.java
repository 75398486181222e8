/*
 * Shows the language choices: system default, Chinese, traditional Chinese and English. A check
 * mark appears beside the one LocaleHelper reports as current. Tapping a card stores the chosen
 * tag, applies it and recreates the activity. attachBaseContext then wraps the new context, so the
 * rebuilt screen reads the stored language again.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.displaydemo.R;

public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        findViewById(R.id.btn_back_language).setOnClickListener(v -> finish());

        TextView checkSys = findViewById(R.id.check_lang_system);
        TextView checkZh = findViewById(R.id.check_lang_zh);
        TextView checkZhTw = findViewById(R.id.check_lang_zh_tw);
        TextView checkEn = findViewById(R.id.check_lang_en);

        // Only the exact tags "en", "zh-HK" and "zh" mark a specific row. Any other stored value,
        // including the one the system card stores, shows the system-default check.
        String cur = LocaleHelper.getLanguage(this);
        if ("en".equals(cur)) {
            checkSys.setVisibility(View.GONE);
            checkZh.setVisibility(View.GONE);
            checkZhTw.setVisibility(View.GONE);
            checkEn.setVisibility(View.VISIBLE);
        } else if ("zh-HK".equals(cur)) {
            checkSys.setVisibility(View.GONE);
            checkZh.setVisibility(View.GONE);
            checkZhTw.setVisibility(View.VISIBLE);
            checkEn.setVisibility(View.GONE);
        } else if ("zh".equals(cur)) {
            checkSys.setVisibility(View.GONE);
            checkZh.setVisibility(View.VISIBLE);
            checkZhTw.setVisibility(View.GONE);
            checkEn.setVisibility(View.GONE);
        } else {
            checkSys.setVisibility(View.VISIBLE);
            checkZh.setVisibility(View.GONE);
            checkZhTw.setVisibility(View.GONE);
            checkEn.setVisibility(View.GONE);
        }

        findViewById(R.id.card_lang_system).setOnClickListener(v -> { LocaleHelper.setLanguage(this, ""); applyAndRestart(); });
        findViewById(R.id.card_lang_zh).setOnClickListener(v -> { LocaleHelper.setLanguage(this, "zh"); applyAndRestart(); });
        findViewById(R.id.card_lang_en).setOnClickListener(v -> { LocaleHelper.setLanguage(this, "en"); applyAndRestart(); });
        // The traditional Chinese card stores "zh-HK", the same tag the check-mark logic above
        // tests for.
        findViewById(R.id.card_lang_zh_tw).setOnClickListener(v -> { LocaleHelper.setLanguage(this, "zh-HK"); applyAndRestart(); });
    }

    /**
     * recreate() tears down and rebuilds this activity, so onCreate and attachBaseContext run
     * again and the check marks move to the new choice.
     */
    private void applyAndRestart() {
        LocaleHelper.applyNow(this);
        recreate();
    }

    /**
     * Wrapping the base context here means the layout inflated in onCreate is built with the
     * context LocaleHelper.wrap returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
}
