/*
 * Draws an on-screen preview of a printed receipt from a TicketConfig, using fixed sample items, a
 * fixed order discount and a fixed received amount. setConfig stores the config and requests a
 * redraw, onMeasure sizes the height from calcLineCount, and onDraw walks the sections top to
 * bottom. onDraw advances one baseline y and skips each section whose flag is off. Totals are
 * computed during drawing from the sample items, and helpers center text and paint a placeholder
 * QR-style square. calcLineCount and onDraw must stay in step for the measured height to fit the
 * content.
 */
package com.example.displaydemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 小票预览视图：在手机上模拟打印机小票输出效果，带有虚线边框和打印样式。
 */
public class TicketPreviewView extends View {

    /**
     * Set only through setConfig; while null, onMeasure returns the 200-pixel minimum height and
     * onDraw draws nothing.
     */
    private TicketConfig mConfig;
    private final Paint mTextPaint;
    private final Paint mSmallPaint;
    private final Paint mLargePaint;
    private final Paint mBoldPaint;
    private final Paint mBgPaint;
    private final Paint mDashPaint;
    private final Paint mDividerPaint;

    /**
     * Raw pixel sizes with no density scaling; FONT_SIZE_NORMAL also sets the first baseline and
     * how far each divider sits above the next baseline.
     */
    private static final int FONT_SIZE_NORMAL = 22;
    private static final int FONT_SIZE_SMALL = 18;
    private static final int FONT_SIZE_LARGE = 36;
    private static final int LINE_HEIGHT = 30;
    private static final int PADDING = 16;

    // 预览用的示例商品数据（含单品优惠）
    private static class PreviewItem {
        String name;
        float price;
        float weight;
        float amount;
        float discount;

        PreviewItem(String n, float p, float w, float a, float d) {
            name = n; price = p; weight = w; amount = a; discount = d;
        }
    }
    /**
     * Here amount is the pre-discount line total, and discount is subtracted from it for display;
     * these values give an original total of 0.32 and item discounts of 0.02.
     */
    private final PreviewItem[] mItems = {
            new PreviewItem("红色草莓", 4.0f, 0.042f, 0.17f, 0.02f),
            new PreviewItem("绿色草莓", 5.0f, 0.030f, 0.15f, 0.00f)
    };
    /**
     * Applied after the item discounts: 0.32 - 0.02 - 0.05 gives the previewed total of 0.25.
     */
    private float mOrderDiscount = 0.05f;

    public TicketPreviewView(Context c) { this(c, null); }

    public TicketPreviewView(Context c, AttributeSet a) {
        super(c, a);

        mBgPaint = new Paint();
        mBgPaint.setColor(Color.WHITE);
        mBgPaint.setStyle(Paint.Style.FILL);

        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashPaint.setColor(0xFFAAAAAA);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setStrokeWidth(2);
        mDashPaint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));

        mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDividerPaint.setColor(0xFF333333);
        mDividerPaint.setStrokeWidth(2);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(FONT_SIZE_NORMAL);

        mSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallPaint.setColor(Color.BLACK);
        mSmallPaint.setTextSize(FONT_SIZE_SMALL);

        mLargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLargePaint.setColor(Color.BLACK);
        mLargePaint.setTextSize(FONT_SIZE_LARGE);
        mLargePaint.setFakeBoldText(true);

        mBoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoldPaint.setColor(Color.BLACK);
        mBoldPaint.setTextSize(FONT_SIZE_NORMAL);
        mBoldPaint.setFakeBoldText(true);
    }

    public void setConfig(TicketConfig cfg) {
        mConfig = cfg;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = 0;
        if (mConfig != null) {
            // The height is a line count times LINE_HEIGHT plus top and bottom padding; the
            // default settings count 23 lines, so 32 + 23 * 30 = 722 pixels.
            height = PADDING * 2 + calcLineCount(mConfig) * LINE_HEIGHT;
        }
        setMeasuredDimension(width, Math.max(height, 200));
    }

    /**
     * Mirrors the sections of onDraw in whole lines, while onDraw advances by half lines for
     * dividers and extra pixels for large text, so the result is an estimate; add a matching count
     * when adding a section to onDraw.
     */
    private int calcLineCount(TicketConfig cfg) {
        int n = 0;
        if (!cfg.shopName.isEmpty()) n++;
        if (!cfg.shopAddress.isEmpty()) n++;
        if (!cfg.shopPhone.isEmpty()) n++;
        if (cfg.showLineSep) n++;
        if (cfg.showOrderNo) n++;
        if (cfg.showTime) n++;
        if (cfg.showLineSep) n++;
        n++; // 列头
        if (cfg.showLineSep) n++;
        // Reserves two lines per item whether or not the item has a discount sub-row.
        n += mItems.length * 2; // 每条商品 1-2 行
        if (cfg.showLineSep) n++;
        n += 4; // 原价/单品优惠/整单优惠/总计
        if (cfg.showReceived) n++;
        if (cfg.showChange) n++;
        if (cfg.showLineSep) n++;
        // Seven lines roughly cover the caption, the 110-pixel square and the space after it.
        if (cfg.showQrCode) n += 7;
        if (!cfg.footerText.isEmpty()) n += 2;
        n += 2; // 空行 + 切刀
        return n;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mConfig == null) return;

        int w = getWidth();
        int h = getHeight();

        // 白色背景
        canvas.drawRect(0, 0, w, h, mBgPaint);
        // 虚线边框（模拟小票纸张边缘）
        canvas.drawRect(1, 1, w - 1, h - 1, mDashPaint);

        float x = PADDING;
        // y is a text baseline, so starting at PADDING + FONT_SIZE_NORMAL puts the top of the
        // first line near the padding edge.
        float y = PADDING + FONT_SIZE_NORMAL;
        float lineH = LINE_HEIGHT;
        float contentRight = w - PADDING;

        // —— 店铺信息 ——
        if (!mConfig.shopName.isEmpty()) {
            Paint p = mConfig.fontLarge ? mLargePaint : mBoldPaint;
            drawCentered(canvas, mConfig.shopName, p, w, y);
            y += mConfig.fontLarge ? lineH + 10 : lineH;
        }
        if (!mConfig.shopAddress.isEmpty()) {
            drawCentered(canvas, mConfig.shopAddress, mSmallPaint, w, y);
            y += lineH - 4;
        }
        if (!mConfig.shopPhone.isEmpty()) {
            drawCentered(canvas, "电话: " + mConfig.shopPhone, mSmallPaint, w, y);
            y += lineH - 4;
        }

        // 分隔线
        if (mConfig.showLineSep) {
            // Each divider sits FONT_SIZE_NORMAL - 6 = 16 pixels above the current baseline, in
            // the gap below the previous line; the half-line advance after it leaves room before
            // the next text.
            canvas.drawLine(x, y - FONT_SIZE_NORMAL + 6, contentRight, y - FONT_SIZE_NORMAL + 6, mDividerPaint);
            y += lineH / 2f;
        }

        // 订单号 + 时间
        if (mConfig.showOrderNo) {
            canvas.drawText("订单号 NO123456", x, y, mSmallPaint);
            y += lineH;
        }
        if (mConfig.showTime) {
            // Formats the clock at draw time, so the shown time changes on every redraw.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            canvas.drawText("时间 " + sdf.format(new Date()), x, y, mSmallPaint);
            y += lineH;
        }
        if (mConfig.showLineSep) {
            canvas.drawLine(x, y - FONT_SIZE_NORMAL + 6, contentRight, y - FONT_SIZE_NORMAL + 6, mDividerPaint);
            y += lineH / 2f;
        }

        // 商品列头
        float col1 = x;
        // Columns start at fixed fractions of the content width: in a 400-pixel view the content
        // spans 16 to 384, which puts the columns at 16, 200, 273.6 and 336.16.
        float col2 = x + (contentRight - x) * 0.50f;
        float col3 = x + (contentRight - x) * 0.70f;
        float col4 = x + (contentRight - x) * 0.87f;
        canvas.drawText("商品名称", col1, y, mBoldPaint);
        canvas.drawText("单价", col2, y, mBoldPaint);
        canvas.drawText("重量", col3, y, mBoldPaint);
        canvas.drawText("金额", col4, y, mBoldPaint);
        y += lineH;
        if (mConfig.showLineSep) {
            canvas.drawLine(x, y - FONT_SIZE_NORMAL + 6, contentRight, y - FONT_SIZE_NORMAL + 6, mDividerPaint);
            y += lineH / 2f;
        }

        // 商品行（带优惠标注）
        float itemDiscountTotal = 0;
        float originalTotal = 0;
        for (PreviewItem item : mItems) {
            canvas.drawText(item.name, col1, y, mTextPaint);
            canvas.drawText(String.format("%.1f", item.price), col2, y, mTextPaint);
            canvas.drawText(String.format("%.3f", item.weight), col3, y, mTextPaint);
            // Shows the net amount, so 0.17 - 0.02 prints 0.15 for the first item.
            canvas.drawText(String.format("%.2f", item.amount - item.discount), col4, y, mTextPaint);
            y += lineH;
            // Only discounted items get a sub-row, so the second sample item takes a single line.
            if (item.discount > 0) {
                canvas.drawText("  └ 优惠", col1, y, mSmallPaint);
                canvas.drawText(String.format("-%.2f", item.discount), col4, y, mSmallPaint);
                y += lineH - 4;
            }
            originalTotal += item.amount;
            itemDiscountTotal += item.discount;
        }
        if (mConfig.showLineSep) {
            canvas.drawLine(x, y - FONT_SIZE_NORMAL + 6, contentRight, y - FONT_SIZE_NORMAL + 6, mDividerPaint);
            y += lineH / 2f;
        }

        float finalTotal = originalTotal - itemDiscountTotal - mOrderDiscount;
        // Clamped so that discounts larger than the original total never print a negative sum.
        if (finalTotal < 0) finalTotal = 0;

        canvas.drawText("原价:", col1, y, mTextPaint);
        canvas.drawText(String.format("%.2f", originalTotal), col4, y, mTextPaint);
        y += lineH;
        if (itemDiscountTotal > 0) {
            canvas.drawText("单品优惠:", col1, y, mTextPaint);
            canvas.drawText(String.format("-%.2f", itemDiscountTotal), col4, y, mTextPaint);
            y += lineH;
        }
        if (mOrderDiscount > 0) {
            canvas.drawText("整单优惠:", col1, y, mTextPaint);
            canvas.drawText(String.format("-%.2f", mOrderDiscount), col4, y, mTextPaint);
            y += lineH;
        }
        // The 4 extra pixels give room above the total, which uses the 36-pixel large paint.
        y += 4;
        canvas.drawText("总计:", col1, y, mBoldPaint);
        canvas.drawText(String.format("¥%.2f", finalTotal), col4, y, mLargePaint);
        y += lineH + 10;

        if (mConfig.showLineSep) {
            canvas.drawLine(x, y - FONT_SIZE_NORMAL + 6, contentRight, y - FONT_SIZE_NORMAL + 6, mDividerPaint);
            y += lineH / 2f;
        }

        if (mConfig.showReceived) {
            canvas.drawText("实收 0.50", x, y, mTextPaint);
            y += lineH;
        }
        if (mConfig.showChange) {
            // Change is taken from the fixed received amount 0.50: with the sample data, 0.50 -
            // 0.25 prints 0.25.
            canvas.drawText(String.format("找零 %.2f", 0.5f - finalTotal), x, y, mTextPaint);
            y += lineH;
        }
        if (mConfig.showLineSep) {
            canvas.drawLine(x, y - FONT_SIZE_NORMAL + 6, contentRight, y - FONT_SIZE_NORMAL + 6, mDividerPaint);
            y += lineH / 2f;
        }

        // 二维码占位（QR Code 预览）
        if (mConfig.showQrCode) {
            y += lineH / 2f;
            drawCentered(canvas, "请使用微信扫一扫", mSmallPaint, w, y);
            y += lineH;
            int qrSize = 110;
            // Centers the 110-pixel square horizontally and starts it 8 pixels above the current
            // baseline.
            int qrLeft = (w - qrSize) / 2;
            int qrTop = (int) y - 8;
            drawFakeQrCode(canvas, qrLeft, qrTop, qrSize);
            y += qrSize + lineH;
        }

        // 页脚
        if (!mConfig.footerText.isEmpty()) {
            drawCentered(canvas, mConfig.footerText, mSmallPaint, w, y);
            y += lineH;
        }

        // 走纸空行 + 切刀提示
        y += lineH / 2f;
        drawCentered(canvas, "(空 " + mConfig.feedLines + " 行)", mSmallPaint, w, y);
        y += lineH;
        if (mConfig.cutPaper) {
            drawCentered(canvas, "✂ - - - - - - - - - - - -", mSmallPaint, w, y);
        }
    }

    /** 绘制模拟二维码（QR Code 风格：三定位符 + 随机数据区域） */
    private void drawFakeQrCode(Canvas canvas, int left, int top, int size) {
        Paint qrPaint = new Paint();
        qrPaint.setColor(Color.BLACK);
        qrPaint.setStyle(Paint.Style.FILL);

        int cells = 21;
        // A 21-by-21 grid; with size 110 each cell is about 5.24 pixels. Float cell sizes make the
        // grid fill the square exactly.
        float cellSize = (float) size / cells;

        // 三个定位符（大方块 + 中心小方块）
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                if (isQrFinder(i, j)) {
                    canvas.drawRect(left + i * cellSize, top + j * cellSize,
                            left + (i + 1) * cellSize, top + (j + 1) * cellSize, qrPaint);
                    canvas.drawRect(left + (cells - 7 + i) * cellSize, top + j * cellSize,
                            left + (cells - 7 + i + 1) * cellSize, top + (j + 1) * cellSize, qrPaint);
                    canvas.drawRect(left + i * cellSize, top + (cells - 7 + j) * cellSize,
                            left + (i + 1) * cellSize, top + (cells - 7 + j + 1) * cellSize, qrPaint);
                }
            }
        }

        // 随机填充数据区域
        Random random = new Random(12345);
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cells; j++) {
                // The three clauses exclude the finder corners: top-left (i and j below 7),
                // top-right (i above cells - 8 with j below 7) and bottom-left (i below 7 with j
                // above cells - 8). The bottom-right corner gets random cells like the rest of the
                // grid.
                if ((i >= 7 || j >= 7) && (i <= cells - 8 || j >= 7) && (i >= 7 || j <= cells - 8)) {
                    if (random.nextBoolean()) {
                        canvas.drawRect(left + i * cellSize, top + j * cellSize,
                                left + (i + 1) * cellSize, top + (j + 1) * cellSize, qrPaint);
                    }
                }
            }
        }
    }

    private boolean isQrFinder(int i, int j) {
        // Finder cells are the outer ring of the 7-by-7 block plus the solid 3-by-3 center, which
        // leaves a one-cell blank gap between them.
        if (i == 0 || i == 6 || j == 0 || j == 6) return true;
        if (i >= 2 && i <= 4 && j >= 2 && j <= 4) return true;
        return false;
    }

    private void drawCentered(Canvas canvas, String text, Paint paint, int width, float y) {
        float tw = paint.measureText(text);
        // The left edge is half of the leftover width: 100-pixel text in a 400-pixel view starts
        // at 150. Text wider than the view gets a negative x and is clipped on both sides.
        canvas.drawText(text, (width - tw) / 2f, y, paint);
    }
}
