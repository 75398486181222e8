/*
 * Models one cart line priced either per kilogram or per piece, with unit deciding whether weight
 * or count feeds the subtotal. The constructor and the byWeight and byPcs factories zero the
 * unused quantity, and subtotal, the count steppers and finalAmount all branch on isByPcs.
 */
package com.example.displaydemo;

/**
 * 购物车条目 — 同时承载「按重量」和「按数量」两种计价。
 *
 *   byWeight: price = 元/公斤, weight = 公斤, count 无意义(=0)
 *   byPcs:    price = 元/件,   count  = 件数,   weight 无意义(=0)
 *
 * 用 {@link #unit} 区分(值为 {@link #UNIT_PCS} 或 {@link #UNIT_KG})。
 */
public class CartItem {

    /** kg 称重(默认)。 */
    public static final String UNIT_KG  = "kg";
    /** pcs 论件。 */
    public static final String UNIT_PCS = "pcs";

    public String name;
    /** 单价: 元/公斤(byWeight) 或 元/件(byPcs)。 */
    public float  price;
    /** 公斤 — 仅 byWeight 模式有意义，byPcs 模式为 0。 */
    public float  weight = 0f;
    /** 数量 — 仅 byPcs 模式有意义，byWeight 模式为 0。 */
    public int    count  = 0;
    /** 单位: "pcs" / "kg"，新建实例默认按重量。 */
    public String unit   = UNIT_KG;
    /**
     * Subtracted from the subtotal in finalAmount; a discount larger than the subtotal gives 0,
     * not a negative amount.
     */
    public float  discount = 0f;
    public int    discountType = 0;
    public float  discountValue = 0f;

    /** 无参构造: 默认按重量。 */
    public CartItem() {}

    /** 三参构造(name, price/kg, weight)。默认按重量。 */
    public CartItem(String name, float price, float weight) {
        this.name = name;
        this.price = price;
        this.weight = weight;
        this.count = 0;
        this.unit = UNIT_KG;
    }

    /** 用 byPcs 模式新建一条购物车项。 */
    public static CartItem byPcs(String name, float pricePerPcs, int count) {
        CartItem c = new CartItem();
        c.name   = name;
        c.price  = pricePerPcs;
        c.count  = count;
        c.weight = 0f;
        c.unit   = UNIT_PCS;
        return c;
    }

    /** 用 byWeight 模式新建。*/
    public static CartItem byWeight(String name, float pricePerKg, float weightKg) {
        CartItem c = new CartItem();
        c.name   = name;
        c.price  = pricePerKg;
        c.weight = weightKg;
        c.count  = 0;
        c.unit   = UNIT_KG;
        return c;
    }

    /**
     * Only the exact string "pcs" selects piece mode; null or any other unit counts as weight
     * mode.
     */
    public boolean isByPcs() { return UNIT_PCS.equals(unit); }

    /** 当前项的小计 (折扣前)。 */
    public float subtotal() {
        // Example: 12.5 per kg at 0.4 kg gives 5.0; 3.0 per piece at 4 pieces gives 12.0.
        return isByPcs() ? price * count : price * weight;
    }

    /** pcs 模式: count + 1; 重量模式无操作。 */
    public void incCount() {
        if (isByPcs()) count++;
    }

    /** pcs 模式: count - 1。返回 true 表示该项应当被删除(count <= 0)。
     *  重量模式下永远返回 false。 */
    public boolean decCount() {
        if (!isByPcs()) return false;
        count--;
        // Example: count 1 becomes 0 and returns true, so the caller should drop the line; count
        // is not clamped at zero.
        return count <= 0;
    }

    /** 减去折扣之后的最终金额（不低于 0）。 */
    public float finalAmount() {
        float t = subtotal() - discount;
        return Math.max(0f, t);
    }
}
