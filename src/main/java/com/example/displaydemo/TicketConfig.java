/*
 * Holds the receipt settings as public fields with defaults and copies them to and from the
 * private SharedPreferences file named by PREF. load builds a fresh instance and overrides a field
 * only when its key is stored, so fields never saved keep their initializers. save writes every
 * field back under the same keys. Callers edit the fields directly between these calls, and
 * lineSeparator derives a dash rule from paperWidth.
 */
package com.example.displaydemo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 小票配置参数类，通过 SharedPreferences 持久化。
 * 管理店铺信息、打印参数、纸张排版、二维码等配置项。
 */
public class TicketConfig {

    /**
     * Shared by load and save; settings stored under another file name are never read here.
     */
    private static final String PREF = "ticket_config";

    // —— 店铺信息 ——
    public String shopName = "AI 智能称重";
    public String shopAddress = "";
    public String shopPhone = "";
    public String footerText = "谢谢惠顾，欢迎再次光临！";

    // —— 打印区域开关 ——
    public boolean showOrderNo = true;
    public boolean showTime = true;
    public boolean showCategory = true;
    public boolean showPrice = true;
    public boolean showWeight = true;
    public boolean showSubtotal = true;
    public boolean showTotal = true;
    public boolean showReceived = true;
    public boolean showChange = true;

    // —— 纸张与排版 ——
    public int paperWidth = 32;       // 每行字符数
    /**
     * TicketPreviewView uses this to pick the large or the bold paint for the shop name, and adds
     * 10 extra pixels below it when large.
     */
    public boolean fontLarge = true;
    public boolean cutPaper = true;
    /**
     * The preview only prints this number as text and adds no blank space for it.
     */
    public int feedLines = 1;         // 结束后走纸行数
    public boolean showLineSep = true;

    // —— 二维码 ——
    public boolean showQrCode = false;
    public String qrCodeContent = "请使用微信扫一扫打印发票";

    // ================================================================

    public static TicketConfig load(Context ctx) {
        // Each getter passes the current field as its default, so a missing key leaves the
        // initializer value in place.
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        TicketConfig c = new TicketConfig();
        c.shopName = sp.getString("shop_name", c.shopName);
        c.shopAddress = sp.getString("shop_address", c.shopAddress);
        c.shopPhone = sp.getString("shop_phone", c.shopPhone);
        c.footerText = sp.getString("footer_text", c.footerText);
        c.showOrderNo = sp.getBoolean("show_order_no", c.showOrderNo);
        c.showTime = sp.getBoolean("show_time", c.showTime);
        c.showCategory = sp.getBoolean("show_category", c.showCategory);
        c.showPrice = sp.getBoolean("show_price", c.showPrice);
        c.showWeight = sp.getBoolean("show_weight", c.showWeight);
        c.showSubtotal = sp.getBoolean("show_subtotal", c.showSubtotal);
        c.showTotal = sp.getBoolean("show_total", c.showTotal);
        c.showReceived = sp.getBoolean("show_received", c.showReceived);
        c.showChange = sp.getBoolean("show_change", c.showChange);
        // Stored with no range check, so a saved zero or negative width comes back unchanged.
        c.paperWidth = sp.getInt("paper_width", c.paperWidth);
        c.fontLarge = sp.getBoolean("font_large", c.fontLarge);
        c.cutPaper = sp.getBoolean("cut_paper", c.cutPaper);
        c.feedLines = sp.getInt("feed_lines", c.feedLines);
        c.showLineSep = sp.getBoolean("show_line_sep", c.showLineSep);
        c.showQrCode = sp.getBoolean("show_qr_code", c.showQrCode);
        c.qrCodeContent = sp.getString("qr_code_content", c.qrCodeContent);
        return c;
    }

    public void save(Context ctx) {
        // Keys must match those read in load one for one; a key renamed on only one side reverts
        // that field to its default on the next load.
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("shop_name", shopName);
        e.putString("shop_address", shopAddress);
        e.putString("shop_phone", shopPhone);
        e.putString("footer_text", footerText);
        e.putBoolean("show_order_no", showOrderNo);
        e.putBoolean("show_time", showTime);
        e.putBoolean("show_category", showCategory);
        e.putBoolean("show_price", showPrice);
        e.putBoolean("show_weight", showWeight);
        e.putBoolean("show_subtotal", showSubtotal);
        e.putBoolean("show_total", showTotal);
        e.putBoolean("show_received", showReceived);
        e.putBoolean("show_change", showChange);
        e.putInt("paper_width", paperWidth);
        e.putBoolean("font_large", fontLarge);
        e.putBoolean("cut_paper", cutPaper);
        e.putInt("feed_lines", feedLines);
        e.putBoolean("show_line_sep", showLineSep);
        e.putBoolean("show_qr_code", showQrCode);
        e.putString("qr_code_content", qrCodeContent);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // load right after save sees the new values.
        e.apply();
    }

    /** 获取当前配置的分隔线 */
    public String lineSeparator() {
        // One dash per character column: the default 32 gives a 32-character rule, and zero or a
        // negative width gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paperWidth; i++) sb.append('-');
        return sb.toString();
    }
}
