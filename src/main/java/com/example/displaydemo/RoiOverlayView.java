/*
 * Shows a polygon region of interest over the view: everything outside the polygon is shaded, and
 * the user can drag one vertex, drag the whole shape, long-press a vertex to delete it, or
 * long-press an edge to insert its midpoint. The list of vertices in view pixels is the only
 * geometry state. Touch handling reads it through three hit tests, which are tried in a fixed
 * priority order. A delayed runnable on a handler performs the long-press edits. Every change
 * redraws the view and notifies the optional listener, and callers read the result in pixels, in
 * coordinates normalized to [0,1], or as a bounding box.
 */
package com.example.displaydemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * ROI 叠加视图（可拖动多边形顶点）。
 * - 四边形 4 个顶点可拖动
 * - 长按顶点删除该顶点（至少保留 3 个）
 * - 长按边添加新顶点
 * - 长按 1.2 秒触发
 */
public class RoiOverlayView extends View {

    /**
     * Fired after deleting or inserting a vertex, on every move event while dragging, and from
     * setPoints and resetToRect; pressing and releasing alone never fire it.
     */
    public interface OnRoiChangedListener {
        void onRoiChanged();
    }

    private OnRoiChangedListener mListener;

    public void setOnRoiChangedListener(OnRoiChangedListener listener) {
        mListener = listener;
    }

    /**
     * Vertex hits compare squared distances against this radius squared (1600), so a touch up to
     * 40 px from a vertex grabs it even though handles are drawn with radius 20.
     */
    private static final float HANDLE_RADIUS = 40f;
    private static final float EDGE_TOUCH_DIST = 30f; // 触摸边的容差（像素）
    private static final long LONG_PRESS_MS = 1200; // 长按1.2秒

    /**
     * Vertices in view pixels; list order defines the edges, including the closing edge from the
     * last vertex back to the first.
     */
    private final List<PointF> mPoints = new ArrayList<>();

    private final Paint mBorderPaint;
    private final Paint mMaskPaint;
    private final Paint mHandlePaint;
    private final Paint mHandleActivePaint;
    private final Paint mEdgeHighlightPaint;

    private int mDraggingIndex = -1; // -1=无顶点被拖动
    private boolean mMovingAll = false; // 是否正在移动整个多边形
    private float mDownX, mDownY; // 按下时的触摸点
    /**
     * Snapshot taken when a whole-polygon drag starts, so each move applies the total offset from
     * the press and small per-event errors cannot add up.
     */
    private final List<PointF> mDownPoints = new ArrayList<>(); // 按下时顶点的副本

    // 长按检测
    private int mLongPressIndex = -1; // 长按命中的顶点索引；-1=无
    private int mLongPressEdge = -1; // 长按命中的边索引；-1=无
    /**
     * Once a long-press edit has run, further moves in the same gesture are ignored until release
     * so the edited shape is not dragged.
     */
    private boolean mLongPressHandled = false; // 长按删除/添加已执行，跳过拖动

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * long-press runnable runs on the same thread as the touch events.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runs 1200 ms after a press unless the press moves or is released first; a vertex press
     * deletes that vertex only while more than 3 remain, and an edge press inserts a midpoint.
     */
    private final Runnable mLongPressRunnable = () -> {
        if (mLongPressIndex >= 0) {
            // 长按顶点 → 删除该顶点（至少保留 3 个）
            if (mPoints.size() > 3) {
                mPoints.remove(mLongPressIndex);
                mLongPressHandled = true;
                Toast.makeText(getContext(), "已删除顶点", Toast.LENGTH_SHORT).show();
                invalidate();
                if (mListener != null) mListener.onRoiChanged();
            } else {
                Toast.makeText(getContext(), "至少保留 3 个顶点", Toast.LENGTH_SHORT).show();
            }
        } else if (mLongPressEdge >= 0) {
            // 长按边 → 在该边中点插入新顶点
            int startIdx = mLongPressEdge;
            int endIdx = (mLongPressEdge + 1) % mPoints.size();
            PointF pa = mPoints.get(startIdx);
            PointF pb = mPoints.get(endIdx);
            PointF mid = new PointF((pa.x + pb.x) / 2f, (pa.y + pb.y) / 2f);
            // Inserting after startIdx places the midpoint between the two ends; with 4 points and
            // edge 3, endIdx wraps to 0 and the new point lands at index 4, on the closing edge.
            mPoints.add(startIdx + 1, mid);
            mLongPressHandled = true;
            Toast.makeText(getContext(), "已添加顶点", Toast.LENGTH_SHORT).show();
            invalidate();
            if (mListener != null) mListener.onRoiChanged();
        }
    };

    public RoiOverlayView(Context context) {
        this(context, null);
    }

    public RoiOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(6f);
        mBorderPaint.setColor(0xFFFFFF00); // 黄色

        // 半透明黑色遮罩
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(0x66000000);
        mMaskPaint.setStyle(Paint.Style.FILL);

        mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandlePaint.setColor(0xFFFF0000);

        mHandleActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandleActivePaint.setColor(0xFF00FF00);

        mEdgeHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEdgeHighlightPaint.setStyle(Paint.Style.STROKE);
        mEdgeHighlightPaint.setStrokeWidth(10f);
        mEdgeHighlightPaint.setColor(0xFF00FFFF); // 青色高亮

        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Seeds the default rectangle only while empty, so later size changes keep the user's
        // pixels; for 1000x500 it gives (200,100), (800,100), (800,400), (200,400).
        if (mPoints.isEmpty() && w > 0 && h > 0) {
            mPoints.clear();
            mPoints.add(new PointF(w * 0.2f, h * 0.2f));
            mPoints.add(new PointF(w * 0.8f, h * 0.2f));
            mPoints.add(new PointF(w * 0.8f, h * 0.8f));
            mPoints.add(new PointF(w * 0.2f, h * 0.8f));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing past the base drawing, not even the hint text, is drawn while fewer than 3
        // vertices exist.
        if (mPoints.size() < 3)
            return;

        // 构建多边形路径
        Path path = new Path();
        path.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        for (int i = 1; i < mPoints.size(); i++) {
            path.lineTo(mPoints.get(i).x, mPoints.get(i).y);
        }
        path.close();

        // 遮罩：整个 View 减去多边形内部
        canvas.save();
        Path maskPath = new Path();
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // Subtracting the polygon from a full-view rectangle leaves only the outside area to be
        // shaded.
        maskPath.op(path, Path.Op.DIFFERENCE);
        canvas.drawPath(maskPath, mMaskPaint);
        canvas.restore();

        // 高亮显示长按的边
        if (mLongPressEdge >= 0 && mLongPressEdge < mPoints.size()) {
            int startIdx = mLongPressEdge;
            int endIdx = (mLongPressEdge + 1) % mPoints.size();
            canvas.drawLine(mPoints.get(startIdx).x, mPoints.get(startIdx).y,
                    mPoints.get(endIdx).x, mPoints.get(endIdx).y, mEdgeHighlightPaint);
        }

        // 多边形边框
        canvas.drawPath(path, mBorderPaint);

        // 绘制顶点编号和把手
        for (int i = 0; i < mPoints.size(); i++) {
            PointF p = mPoints.get(i);
            // The handle of the vertex being dragged is drawn in the active colour; after a
            // release the index is -1, so every handle is drawn normally.
            Paint hp = (i == mDraggingIndex) ? mHandleActivePaint : mHandlePaint;
            canvas.drawCircle(p.x, p.y, 20f, hp);

            // 顶点编号
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFFFFFFFF);
            tp.setTextSize(28f);
            tp.setFakeBoldText(true);
            // The label is the vertex's list index, so labels renumber after a deletion or
            // insertion.
            canvas.drawText(String.valueOf(i), p.x + 12f, p.y - 12f, tp);
        }

        // 操作提示
        Paint hint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hint.setColor(0xCCFFFFFF);
        hint.setTextSize(24f);
        canvas.drawText("拖动顶点移动 / 长按顶点删除 / 长按边添加", 20f, getHeight() - 20, hint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // A press checks vertices first, then edges, then the interior; a press that hits none
        // returns false, so the view does not take the rest of that gesture.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            mLongPressHandled = false;

            // 优先检查顶点命中
            mDraggingIndex = findNearestPoint(x, y);
            if (mDraggingIndex >= 0) {
                mDownX = x;
                mDownY = y;
                mLongPressIndex = mDraggingIndex;
                mLongPressEdge = -1;
                // The same runnable serves vertex and edge presses; the two long-press indices,
                // one always -1, decide which edit it makes.
                mHandler.postDelayed(mLongPressRunnable, LONG_PRESS_MS);
                invalidate();
                return true;
            }
            // 检查边命中
            int edge = findNearestEdge(x, y);
            if (edge >= 0) {
                mLongPressIndex = -1;
                mLongPressEdge = edge;
                mDownX = x;
                mDownY = y;
                mHandler.postDelayed(mLongPressRunnable, LONG_PRESS_MS);
                invalidate();
                return true;
            }
            // 检查多边形区域内部 → 移动整个多边形
            if (isInsidePolygon(x, y)) {
                mMovingAll = true;
                mDownX = x;
                mDownY = y;
                mDownPoints.clear();
                for (PointF p : mPoints) {
                    mDownPoints.add(new PointF(p.x, p.y));
                }
                return true;
            }
            return false;
        }

        case MotionEvent.ACTION_MOVE:
            // 长按已删除/添加操作后，忽略后续移动
            if (mLongPressHandled) {
                return true;
            }
            // A vertex drag cancels the pending deletion once the finger moves more than 20 px on
            // either axis, and it clamps the vertex to the view, so a move to x=-15 stores x=0.
            if (mDraggingIndex >= 0) {
                // 拖动距离过大 → 取消长按删除
                if (Math.abs(x - mDownX) > 20 || Math.abs(y - mDownY) > 20) {
                    mHandler.removeCallbacks(mLongPressRunnable);
                }
                // 拖动顶点
                mPoints.get(mDraggingIndex).set(
                        Math.max(0, Math.min(getWidth(), x)),
                        Math.max(0, Math.min(getHeight(), y)));
                invalidate();
                if (mListener != null)
                    mListener.onRoiChanged();
                return true;
            }
            if (mMovingAll) {
                // 移动整个多边形（相对偏移）
                float dx = x - mDownX;
                float dy = y - mDownY;
                for (int i = 0; i < mPoints.size(); i++) {
                    mPoints.get(i).set(
                            mDownPoints.get(i).x + dx,
                            mDownPoints.get(i).y + dy);
                }
                invalidate();
                if (mListener != null)
                    mListener.onRoiChanged();
                return true;
            }
            // 移动距离过大 → 取消长按
            if (Math.abs(x - mDownX) > 20 || Math.abs(y - mDownY) > 20) {
                mHandler.removeCallbacks(mLongPressRunnable);
            }
            return true;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Removing the callback here guarantees that no edit fires after the finger lifts, and
            // all gesture state returns to idle.
            mHandler.removeCallbacks(mLongPressRunnable);
            mDraggingIndex = -1;
            mMovingAll = false;
            mLongPressIndex = -1;
            mLongPressEdge = -1;
            mLongPressHandled = false;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the closest vertex strictly inside the radius; a touch at dx=30, dy=0 gives 900 <
     * 1600 and hits, while one exactly 40 px away misses.
     */
    private int findNearestPoint(float x, float y) {
        int best = -1;
        float bestDist = HANDLE_RADIUS * HANDLE_RADIUS;
        for (int i = 0; i < mPoints.size(); i++) {
            float dx = x - mPoints.get(i).x;
            float dy = y - mPoints.get(i).y;
            float d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Picks the edge with the smallest distance under 30 px; edge i runs from vertex i to vertex
     * i+1, wrapping to 0.
     */
    private int findNearestEdge(float x, float y) {
        int n = mPoints.size();
        if (n < 3)
            return -1;
        int best = -1;
        float bestDist = EDGE_TOUCH_DIST;
        for (int i = 0; i < n; i++) {
            PointF a = mPoints.get(i);
            PointF b = mPoints.get((i + 1) % n);
            float d = pointToSegmentDist(x, y, a.x, a.y, b.x, b.y);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Projects the point onto the segment, clamping to its ends; for segment (0,0)-(10,0) and
     * point (15,3), t=1.5 is clamped to 1, giving distance hypot(5,3)≈5.83. A near-zero-length
     * segment is treated as a single point.
     */
    private float pointToSegmentDist(float px, float py, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        float len2 = dx * dx + dy * dy;
        if (len2 < 1e-6f)
            return (float) Math.hypot(px - x1, py - y1);
        float t = ((px - x1) * dx + (py - y1) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        float projX = x1 + t * dx, projY = y1 + t * dy;
        return (float) Math.hypot(px - projX, py - projY);
    }

    /**
     * Even-odd ray casting: each edge crossed to the right of the point flips the result. The
     * small term keeps the division away from zero.
     */
    private boolean isInsidePolygon(float x, float y) {
        int n = mPoints.size();
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = mPoints.get(i).x, yi = mPoints.get(i).y;
            float xj = mPoints.get(j).x, yj = mPoints.get(j).y;
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi + 1e-5f) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** 获取归一化坐标 [0,1] 的顶点列表（x/width, y/height） */
    public List<PointF> getNormalizedPoints() {
        // Divides by the current size, so (200,100) in a 1000x500 view becomes (0.2,0.2); the list
        // is empty before layout gives a positive size.
        List<PointF> result = new ArrayList<>();
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0)
            return result;
        for (PointF p : mPoints) {
            result.add(new PointF(p.x / w, p.y / h));
        }
        return result;
    }

    /** 获取原始像素坐标（View坐标系） */
    public List<PointF> getPoints() {
        // The list is new, but it holds the same PointF objects, so changing them moves the view's
        // vertices without a redraw or callback.
        return new ArrayList<>(mPoints);
    }

    /** 获取外接矩形（像素坐标） */
    public RectF getRoi() {
        // Axis-aligned bounds of all vertices; an empty list gives an all-zero rectangle.
        if (mPoints.isEmpty())
            return new RectF();
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (PointF p : mPoints) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        return new RectF(left, top, right, bottom);
    }

    /** 设置顶点（View坐标系） */
    public void setPoints(List<PointF> pts) {
        // Stores the given PointF objects themselves. A null or empty list clears the shape, and
        // fewer than 3 points leaves nothing drawn and no touch hits.
        mPoints.clear();
        if (pts != null)
            mPoints.addAll(pts);
        invalidate();
        if (mListener != null)
            mListener.onRoiChanged();
    }

    /** 重置为矩形区域 */
    public void resetToRect() {
        // Uses the current size, so before layout all four vertices collapse to (0,0).
        int w = getWidth(), h = getHeight();
        mPoints.clear();
        mPoints.add(new PointF(w * 0.2f, h * 0.2f));
        mPoints.add(new PointF(w * 0.8f, h * 0.2f));
        mPoints.add(new PointF(w * 0.8f, h * 0.8f));
        mPoints.add(new PointF(w * 0.2f, h * 0.8f));
        invalidate();
        if (mListener != null)
            mListener.onRoiChanged();
    }
}
