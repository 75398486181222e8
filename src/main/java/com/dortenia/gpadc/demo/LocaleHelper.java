/*
 * Stores the user's chosen UI language as a short code in its own preferences file and applies it
 * to Android resource configurations. wrap builds a new Context from a base context, while
 * applyNow changes an existing context's resources in place. Both read the stored code and map it
 * to a Locale through toLocale. An empty code means follow the system, and then neither method
 * changes the configuration.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.example.displaydemo.R;

import java.util.Locale;

/**
 * 应用内语言切换工具：保存到 SharedPreferences，并按所选语言生成或更新配置
 */
public class LocaleHelper {
    /**
     * A separate preferences file that holds this single key.
     */
    private static final String PREF = "app_locale";
    private static final String KEY = "locale";

    // 语言代码
    public static final String LANG_SYSTEM = ""; // 跟随系统
    public static final String LANG_ZH = "zh";   // 简体中文
    public static final String LANG_ZH_HK = "zh-HK"; // 繁体中文（繁體）
    public static final String LANG_EN = "en";   // 英文
    public static final String LANG_JA = "ja";   // 日文
    public static final String LANG_KO = "ko";   // 韩文

    private LocaleHelper() {}

    /**
     * Returns the empty code when nothing has been saved.
     */
    public static String getLanguage(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getString(KEY, LANG_SYSTEM);
    }

    public static void setLanguage(Context ctx, String langCode) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // null is stored as the empty code, so the value read back is never null; apply writes
        // asynchronously.
        sp.edit().putString(KEY, langCode == null ? LANG_SYSTEM : langCode).apply();
    }

    /**
     * 返回应用了所选语言配置的 Context
     */
    public static Context wrap(Context context) {
        String lang = getLanguage(context);
        if (lang == null || lang.isEmpty()) return context; // 跟随系统

        Locale locale = toLocale(lang);
        // Also changes the process-wide default locale, which affects locale-dependent formatting
        // anywhere in the app, such as the String.format calls in LocalImageManager.
        Locale.setDefault(locale);

        // Copies the current configuration, so only the locale changes and the source object is
        // left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // API 24 and later take a LocaleList; older versions take a single Locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.setLocale(locale);
        }
        return context.createConfigurationContext(config);
    }

    /**
     * 直接更新当前 Context 的资源配置
     */
    public static void applyNow(Context context) {
        String lang = getLanguage(context);
        if (lang == null || lang.isEmpty()) {
            // 跟随系统
            Locale sys = Resources.getSystem().getConfiguration().getLocales().get(0);
            Locale.setDefault(sys);
            return;
        }
        Locale locale = toLocale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.setLocale(locale);
        }
        // Changes this context's resources in place, so strings loaded afterwards use the new
        // locale.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    private static Locale toLocale(String lang) {
        if ("zh-HK".equals(lang)) {
            return new Locale("zh", "HK");
        } else if ("zh".equals(lang)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if ("en".equals(lang)) {
            return Locale.ENGLISH;
        } else if ("ja".equals(lang)) {
            return Locale.JAPANESE;
        } else if ("ko".equals(lang)) {
            return Locale.KOREAN;
        }
        // Unknown codes fall back to the current default locale, which may already be one set by
        // an earlier wrap or applyNow.
        return Locale.getDefault();
    }

    public static String displayName(Context ctx, String langCode) {
        // A switch on a null String throws NullPointerException; unknown codes are returned as the
        // raw code itself.
        switch (langCode) {
            case LANG_SYSTEM: return ctx.getString(R.string.lang_system);
            case LANG_ZH: return ctx.getString(R.string.lang_zh);
            case LANG_ZH_HK: return ctx.getString(R.string.lang_zh_tw); // 繁體（香港）
            case LANG_EN: return ctx.getString(R.string.lang_en);
            case LANG_JA: return ctx.getString(R.string.lang_ja);
            case LANG_KO: return ctx.getString(R.string.lang_ko);
            default: return langCode;
        }
    }
}
