/*
 * Keeps a barcode-to-product table in one private SharedPreferences file, with one string entry
 * per barcode holding name, price and unit joined by "|". save writes the joined string
 * asynchronously through apply, and get and getAll split it back. Both drop entries that do not
 * yield three parts or a parseable price. normalize is a static helper that builds keys from raw
 * scanned text. The store does not apply it itself, so save and get use barcodes exactly as
 * passed.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/*
 * 条码 → (名称, 单价, 计重方式) 映射，持久化在 SharedPreferences
 *
 * 计重方式 unit:
 *   "pcs" — 按件
 *   "kg"  — 按重量
 *
 * 数据结构：
 *   key = 条码 (String)
 *   value = "名称|单价|unit"
 */
public class BarcodeProductStore {
    private static final String PREF = "barcode_products";
    private static final String SEP = "|";

    /** 计重方式常量 */
    public static final String UNIT_PCS = "pcs";
    public static final String UNIT_KG = "kg";

    private final SharedPreferences prefs;

    public static class Item {
        public String barcode;
        public String name;
        public float  price;
        public String unit;     // "pcs" 或 "kg"

        public Item(String barcode, String name, float price, String unit) {
            this.barcode = barcode;
            this.name = name;
            this.price = price;
            this.unit = unit;
        }

        /**
         * Returns false for anything other than exactly "pcs", including "kg" and null.
         */
        public boolean isByPcs() { return UNIT_PCS.equals(unit); }
    }

    public BarcodeProductStore(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 保存/更新一条映射（unit=pcs/kg，空时按件） */
    public void save(String barcode, String name, float price, String unit) {
        if (barcode == null || barcode.isEmpty()) return;
        if (unit == null || unit.isEmpty()) unit = UNIT_PCS;
        // The price is written with Float's default text form, so 3.5f gives "name|3.5|kg", and
        // parseFloat in get reads it back exactly.
        prefs.edit().putString(barcode, name + SEP + price + SEP + unit).apply();
    }

    /** 查条码，未命中返回 null */
    public Item get(String barcode) {
        if (barcode == null) return null;
        String v = prefs.getString(barcode, null);
        if (v == null) return null;
        // The separator is escaped because split takes a regex, and a bare | would split between
        // every character.
        String[] parts = v.split("\\" + SEP);
        // An entry with fewer than three parts or an unparseable price gives null, the same as an
        // unknown barcode.
        if (parts.length < 3) return null;
        try {
            return new Item(barcode, parts[0], Float.parseFloat(parts[1]), parts[2]);
        } catch (Exception e) { return null; }
    }

    /** 是否存在 */
    public boolean exists(String barcode) {
        // Checks only the key, so an entry that get rejects as malformed still reports true here.
        return barcode != null && prefs.contains(barcode);
    }

    /** 删除 */
    public void remove(String barcode) {
        if (barcode == null) return;
        prefs.edit().remove(barcode).apply();
    }

    /** 取全部 */
    public Map<String, Item> getAll() {
        Map<String, Item> map = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String barcode = e.getKey();
            // String.valueOf accepts non-string values in the file. Such values fail the checks
            // below and are skipped instead of throwing.
            String v = String.valueOf(e.getValue());
            String[] parts = v.split("\\" + SEP);
            if (parts.length < 3) continue;
            try {
                map.put(barcode, new Item(barcode, parts[0], Float.parseFloat(parts[1]), parts[2]));
            } catch (Exception ignored) {}
        }
        return map;
    }

    /**
     * 格式化条码字符串：
     * - 去除首尾空白、内部非数字/非字母字符
     * - 12 位 UPC-A 补 0 成 EAN-13
     */
    public static String normalize(String code) {
        if (code == null) return "";
        // Example: " 0-12345 678905 " becomes "012345678905", which has twelve digits and so
        // becomes "0012345678905". A null input returns an empty string rather than null.
        code = code.trim().replaceAll("[^0-9A-Za-z]", "");
        // UPC-A 12 位补 0 当 EAN-13（首位 0）
        if (code.matches("\\d{12}")) code = "0" + code;
        return code;
    }
}
