/*
 * Draws a scan overlay: a dark mask with a rounded window cut out in the centre, and, once a
 * detection is set, its box, corner brackets and label mapped from image pixels to view pixels,
 * plus an optional top-right thumbnail. setDetection and clear store state in fields and
 * invalidate, and onDraw reads those fields. The listener fires on the first non-null box and is
 * re-armed only by clear.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ScanOverlayView extends View {

    /**
     * Runs synchronously inside setDetection, on the caller's thread, for the first box after
     * construction or after clear.
     */
    public interface OnDetectedListener {
        void onFirstDetected();
    }

    private OnDetectedListener listener;

    public void setOnDetectedListener(OnDetectedListener l) {
        this.listener = l;
    }

    public ScanOverlayView(Context context) {
        super(context);
        init();
    }

    public ScanOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private final Paint boxPaint = new Paint();
    private final Paint cornerPaint = new Paint();
    private final Paint textPaint = new Paint();

    private Rect box = null;
    private Point[] corners = null;
    private int imageW = 0;
    private int imageH = 0;
    private String label = null;
    private boolean hasNotified = false;

    private void init() {
        boxPaint.setColor(Color.parseColor("#06D6A0"));
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6f);
        boxPaint.setAntiAlias(true);

        cornerPaint.setColor(Color.parseColor("#FFD166"));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(10f);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setAntiAlias(true);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(42f);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(6f, 0f, 0f, Color.BLACK);
    }

    /**
     * Replaces all detection state at once; a null box leaves the notification latch unchanged,
     * and the image size is what onDraw divides by.
     */
    public void setDetection(Rect boundingBox, Point[] cornerPoints, int imageWidth, int imageHeight, String text) {
        this.box = boundingBox;
        this.corners = cornerPoints;
        this.imageW = imageWidth;
        this.imageH = imageHeight;
        this.label = text;
        // 第一次有有效框时通知
        if (!hasNotified && boundingBox != null) {
            hasNotified = true;
            if (listener != null) {
                listener.onFirstDetected(); // 通知页面一次“识别到框了”
            }
        }
        invalidate();
    }

    /**
     * Re-arms the first-detection callback but leaves the thumbnail and the last image size in
     * place.
     */
    public void clear() {
        this.box = null;
        this.corners = null;
        this.label = null;
        hasNotified = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float vw = getWidth();
        final float vh = getHeight();

        // === 0) 计算扫码框区域（居中，260dp x 160dp） ===
        final float density = getResources().getDisplayMetrics().density;
        // A 1080 px wide view at density 3 gives frameW 780 and sx0 (1080 - 780) / 2 = 150.
        float frameW = 260f * density;
        float frameH = 160f * density;
        float sx0 = (vw - frameW) / 2f;
        float sy0 = (vh - frameH) / 2f;
        float sx1 = sx0 + frameW;
        float sy1 = sy0 + frameH;

        // The offscreen layer lets the CLEAR mode below erase only the mask, so the window shows
        // what lies behind the view.
        int saveCount = canvas.saveLayer(0, 0, vw, vh, null);

        // 画蒙层
        Paint mask = new Paint();
        mask.setColor(0xE6000000);           // 蒙层透明度
        canvas.drawRect(0, 0, vw, vh, mask);

        // 抠出扫码框
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clear.setAntiAlias(true);
        canvas.drawRoundRect(sx0, sy0, sx1, sy1, 16f, 16f, clear);
        canvas.restoreToCount(saveCount);

        // Returning here also skips the thumbnail, which therefore shows only while a detection is
        // set; the size check keeps the division below off zero.
        if (box == null && (corners == null || corners.length == 0)) return;
        if (imageW <= 0 || imageH <= 0) return;

        // X and y scale independently to fill the view; a 640 by 480 image in a 1280 by 960 view
        // gives 2 and 2, so box.left 100 lands at 200.
        float sx = vw / (float) imageW;
        float sy = vh / (float) imageH;

        if (box != null) {
            float l = box.left * sx;
            float t = box.top * sy;
            float r = box.right * sx;
            float b = box.bottom * sy;
            canvas.drawRect(l, t, r, b, boxPaint);
        }

        // Only the first four points are used, as consecutive vertices, so each corner's
        // neighbours wrap around.
        if (corners != null && corners.length >= 4) {
            Point p0 = corners[0];
            Point p1 = corners[1];
            Point p2 = corners[2];
            Point p3 = corners[3];

            drawCorner(canvas, p3, p0, p1, sx, sy);
            drawCorner(canvas, p0, p1, p2, sx, sy);
            drawCorner(canvas, p1, p2, p3, sx, sy);
            drawCorner(canvas, p2, p3, p0, sx, sy);
        }

        if (label != null && box != null) {
            float l = box.left * sx;
            float t = box.top * sy;
            // With t = 30 the baseline is max(42, 10) = 42, keeping the label on screen.
            canvas.drawText(label, l, Math.max(textPaint.getTextSize(), t - 20f), textPaint);
        }

        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) {
            final float dp = getResources().getDisplayMetrics().density;
            float pad = 14f * dp;            // 距离顶部/右侧的内边距
            float maxW = vw * 0.34f;         // 缩略图最大宽度（屏宽34%）
            // Math.max guards a zero width; a 200 by 100 bitmap in a 1000 px view gives w 340 and
            // h 170.
            float ratio = magnifierBitmap.getHeight() / (float) Math.max(1, magnifierBitmap.getWidth());
            float w = maxW;
            float h = maxW * ratio;
            float left = vw - pad - w;
            float top  = pad;
            RectF dst = new RectF(left, top, left + w, top + h);

            // 背板
            canvas.drawRoundRect(dst, 10f, 10f, new Paint() {{
                setColor(0xCC000000);        // 半透明黑
                setStyle(Style.FILL);
            }});

            // 图
            canvas.drawBitmap(magnifierBitmap, null, dst, null);

            // 边线
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(0xFFFFFFFF);
            border.setStrokeWidth(4f);
            canvas.drawRoundRect(dst, 10f, 10f, border);

            // 文字
            Paint cap = new Paint();
            cap.setColor(0xFFFFFFFF);
            cap.setTextSize(26f * dp);
            cap.setShadowLayer(4f, 0, 0, 0xFF000000);
            // Baseline one text size plus 8dp below the thumbnail, so the caption sits under it.
            canvas.drawText("框内预览", left + 8f * dp, top + h + 8f * dp + cap.getTextSize(), cap);
        }
    }


    /**
     * Draws two 40 px strokes toward the neighbouring vertices, forming an L; directions are taken
     * after scaling so they match the screen.
     */
    private void drawCorner(Canvas canvas, Point prev, Point center, Point next, float sx, float sy) {
        float cx = center.x * sx;
        float cy = center.y * sy;
        float len = 40f;

        float[] dir1 = normalize(prev.x * sx - cx, prev.y * sy - cy);
        float[] dir2 = normalize(next.x * sx - cx, next.y * sy - cy);

        canvas.drawLine(cx, cy, cx + dir1[0] * len, cy + dir1[1] * len, cornerPaint);
        canvas.drawLine(cx, cy, cx + dir2[0] * len, cy + dir2[1] * len, cornerPaint);
    }

    private float[] normalize(float x, float y) {
        float len = (float) Math.sqrt(x * x + y * y);
        // Coincident points give a zero vector, so the stroke collapses to a point.
        if (len < 0.001f) return new float[]{0f, 0f};
        return new float[]{x / len, y / len};
    }

    private android.graphics.Bitmap magnifierBitmap = null;

    /**
     * Takes ownership: the previous bitmap is recycled unless it is the same object, so callers
     * must not reuse a bitmap they have replaced.
     */
    public void setMagnifierBitmap(android.graphics.Bitmap bmp) {
        if (magnifierBitmap != null && magnifierBitmap != bmp && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
        }
        magnifierBitmap = bmp;
        invalidate();
    }

    public void clearMagnifier() {
        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
        }
        magnifierBitmap = null;
        invalidate();
    }

}
