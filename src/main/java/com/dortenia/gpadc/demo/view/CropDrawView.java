/*
 * Lets the user drag a rectangle across the view, dims everything outside it and outlines it in
 * red. Touch down anchors one corner, and each move stretches the rectangle to the finger with its
 * corners normalised. Lifting the finger either accepts the rectangle through
 * OnCropCompleteListener or discards it when a side is 5 px or less. OnRectChangeListener receives
 * live updates during the drag. The rectangle can also be set or cleared from code, which notifies
 * the complete listener the same way, and all coordinates are view-local pixels.
 */
package com.dortenia.gpadc.demo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CropDrawView extends View {
    private static final String TAG = "CropDrawView";
    
    private Paint mBorderPaint;      // 拉框线（红色）
    private Paint mOverlayPaint;     // 周围遮罩

    /**
     * Empty means no crop; shared by touch handling, drawing and the getters.
     */
    private RectF mCropRect = new RectF();
    
    private boolean mIsDrawing = false;
    /**
     * Anchor recorded on ACTION_DOWN; each move spans the rectangle between this point and the
     * finger.
     */
    private float mStartX, mStartY;
    private OnRectChangeListener mListener;
    private OnCropCompleteListener mCompleteListener;
    /**
     * Used in two places: a release cancels when a side is at most this, and hasCrop requires both
     * sides to be larger.
     */
    private static final float MIN_CROP_SIZE = 5f;  // 最小拉框尺寸
    
    /**
     * Receives mCropRect itself rather than a copy, so a listener that keeps the reference sees
     * later changes.
     */
    public interface OnRectChangeListener {
        void onRectUpdate(RectF rect);
    }

    public interface OnCropCompleteListener {
        void onCropComplete(RectF rect);
        void onCropCancel();
    }
    
    public void setOnRectChangeListener(OnRectChangeListener listener) {
        mListener = listener;
    }
    
    public void setOnCropCompleteListener(OnCropCompleteListener listener) {
        mCompleteListener = listener;
    }
    
    public CropDrawView(Context context) {
        super(context);
        init();
    }
    
    public CropDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        // 红色拉框线
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.RED);
        mBorderPaint.setStrokeWidth(4f);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);

        // 周围遮罩（半透明黑色）
        mOverlayPaint = new Paint();
        mOverlayPaint.setColor(Color.parseColor("#88000000"));
        mOverlayPaint.setStyle(Paint.Style.FILL);
        mOverlayPaint.setAntiAlias(true);

        // ✅ 设置可获取焦点和触摸
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        Log.d(TAG, "CropDrawView init");
    }
    
    // 返回当前拉框的副本
    public RectF getCurrentCropRect() {
        return new RectF(mCropRect);
    }
    
    public void clearRect() {
        // Always fires onCropCancel, even when no rectangle existed.
        mCropRect.setEmpty();
        invalidate();
        Log.d(TAG, "clearRect");
        if (mCompleteListener != null) {
            mCompleteListener.onCropCancel();
        }
    }
    
    // ✅ 设置初始拉框（预览模式加载已保存的裁剪框）
    public void setInitialRect(RectF rect) {
        if (rect == null) {
            clearRect();
            return;
        }
        // No minimum-size check here, unlike a release: any non-empty rectangle fires
        // onCropComplete, even one for which hasCrop returns false.
        mCropRect.set(rect);
        invalidate();
        Log.d(TAG, "setInitialRect: " + mCropRect);
        // An empty rectangle, e.g. zero width, is stored but fires no callback.
        if (mCompleteListener != null && !mCropRect.isEmpty()) {
            mCompleteListener.onCropComplete(new RectF(mCropRect));
        }
    }
    
    public boolean hasCrop() {
        // E.g. a 5 x 100 rectangle gives false and a 6 x 6 one gives true.
        return !mCropRect.isEmpty() && mCropRect.width() > MIN_CROP_SIZE && mCropRect.height() > MIN_CROP_SIZE;
    }
    
    public RectF getCropRect() {
        return new RectF(mCropRect);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN: 开始拉框
                Log.d(TAG, "ACTION_DOWN: 开始拉框");
                mStartX = x;
                mStartY = y;
                mIsDrawing = true;
                // ✅ DOWN 时立即初始化一个最小矩形
                mCropRect.set(mStartX, mStartY, mStartX + 1, mStartY + 1);
                invalidate();
                return true;
                
            case MotionEvent.ACTION_MOVE:
                // MOVE: 拉框中；未在拉框时交给父类处理
                if (!mIsDrawing) {
                    break;
                }
                // Corners are normalised so dragging up-left still gives a valid rectangle: anchor
                // (100,100) with finger (40,60) becomes (40,60,100,100).
                float left = Math.min(mStartX, x);
                float top = Math.min(mStartY, y);
                float right = Math.max(mStartX, x);
                float bottom = Math.max(mStartY, y);
                
                mCropRect.set(left, top, right, bottom);
                
                if (mListener != null) {
                    mListener.onRectUpdate(mCropRect);
                }
                
                invalidate();
                return true;
                
            case MotionEvent.ACTION_UP:
                // UP: 拉框结束，验证尺寸
                Log.d(TAG, "ACTION_UP: 拉框结束");
                if (mIsDrawing) {
                    // A tap without movement leaves the 1 x 1 rectangle; 1 <= 5, so it is
                    // cancelled.
                    float rectW = mCropRect.right - mCropRect.left;
                    float rectH = mCropRect.bottom - mCropRect.top;
                    
                    // 小于最小尺寸则取消
                    if (rectW <= MIN_CROP_SIZE || rectH <= MIN_CROP_SIZE) {
                        Log.d(TAG, "拉框太小，取消");
                        if (mCompleteListener != null) {
                            mCompleteListener.onCropCancel();
                        }
                        mCropRect.setEmpty();
                        invalidate();
                    } else {
                        // 拉框完成
                        if (mCompleteListener != null) {
                            mCompleteListener.onCropComplete(new RectF(mCropRect));
                        }
                    }
                }
                // Reset on every release, whether or not a drag was in progress.
                mIsDrawing = false;
                return true;
                
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "ACTION_CANCEL");
                // Always notifies cancel and clears, whatever the drawing state.
                mIsDrawing = false;
                if (mCompleteListener != null) {
                    mCompleteListener.onCropCancel();
                }
                mCropRect.setEmpty();
                invalidate();
                return true;
        }
        
        // Reached by moves outside a drag and by any other action code, such as secondary-pointer
        // events.
        return super.onTouchEvent(event);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        
        // 只有拉框时（isNotEmpty）才绘制，空矩形什么都不画
        if (mCropRect.isEmpty() || mCropRect.width() <= 0 || mCropRect.height() <= 0) {
            return;
        }
        
        // 四个方向的半透明遮罩（上下左右）
        // 上方遮罩
        canvas.drawRect(0, 0, width, mCropRect.top, mOverlayPaint);
        // 下方遮罩
        canvas.drawRect(0, mCropRect.bottom, width, height, mOverlayPaint);
        // 左侧遮罩
        canvas.drawRect(0, mCropRect.top, mCropRect.left, mCropRect.bottom, mOverlayPaint);
        // 右侧遮罩
        canvas.drawRect(mCropRect.right, mCropRect.top, width, mCropRect.bottom, mOverlayPaint);
        
        // 拉框线框（仅外边框）
        canvas.drawRect(mCropRect, mBorderPaint);
    }
}
