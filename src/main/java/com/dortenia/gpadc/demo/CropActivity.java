/*
 * Lets the user pick a rectangular region of a saved image and returns it cropped to the calling
 * activity. onCreate reads the image path and an optional detection box given in bitmap pixels,
 * then decodes the image. If a valid box arrived, it is scaled into CropDrawView coordinates once
 * the view has a size. Either that box or a rectangle dragged by the user, reported through the
 * CropDrawView listener, becomes mCurrentCropRect. Confirm maps that rectangle back to bitmap
 * pixels, writes the crop as a JPEG in the cache directory, and returns its path with an image
 * type that says whether the box came from the user. The input image file is treated as temporary
 * and deleted on cancel, on confirm and in onDestroy.
 */
package com.dortenia.gpadc.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.displaydemo.R;
import com.dortenia.gpadc.demo.view.CropDrawView;

import java.io.File;

public class CropActivity extends Activity {
    private static final String TAG = "CropActivity";
    
    public static final String EXTRA_IMAGE_PATH = "crop_image_path";
    public static final String EXTRA_LABEL = "crop_label";
    public static final String RESULT_CROPPED = "cropped_image";
    
    private ImageView mImageView;
    private CropDrawView mCropDrawView;
    private TextView mTvHint;
    private Button mBtnReset;
    private Button mBtnCancel;
    private Button mBtnConfirm;
    
    private Bitmap mOriginalBitmap;
    /**
     * Held in CropDrawView coordinates, not bitmap pixels; cropImage converts it only when Confirm
     * is pressed.
     */
    private RectF mCurrentCropRect = null;
    /**
     * Confirm crops only when this flag is true and mCurrentCropRect is non-null; otherwise it
     * shows a toast asking the user to drag a box.
     */
    private boolean mHasCrop = false;
    private String mImagePath;
    private String mLabel;

    /**
     * Becomes true only in onCropComplete, so it is true only after the user has finished a drag;
     * Reset clears it, and it is returned as has_manual_box.
     */
    private boolean hasManualBox = false;
    private Rect mInitialBoxRect = null;    // 传入的检测框（原图坐标）
    private boolean mHasInitialBox = false; // 是否有检测框
    /**
     * Chooses the returned image_type. It starts true whenever no valid detection box was
     * received, so a confirm without any box drawn by detection reports yolo_new.
     */
    private boolean mIsManuallyAdjusted = false;
    
    // 记录是否已经显示过初始框
    private boolean mInitialBoxShown = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        Log.d(TAG, "========== CropActivity onCreate ==========");
        
        mImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        mLabel = getIntent().getStringExtra(EXTRA_LABEL);
        if (mLabel == null) mLabel = "产品";
        
        // 获取检测框信息
        mHasInitialBox = getIntent().getBooleanExtra("crop_has_box", false);
        Log.d(TAG, "crop_has_box: " + mHasInitialBox);
        
        if (mHasInitialBox) {
            int left = getIntent().getIntExtra("crop_left", 0);
            int top = getIntent().getIntExtra("crop_top", 0);
            int right = getIntent().getIntExtra("crop_right", 0);
            int bottom = getIntent().getIntExtra("crop_bottom", 0);
            
            Log.d(TAG, "接收坐标: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
            
            // Rejects empty or inverted boxes; for example, missing coordinate extras all default
            // to 0 and fail this test, which drops the activity into manual-drag mode.
            if (right > left && bottom > top) {
                mInitialBoxRect = new Rect(left, top, right, bottom);
                Log.d(TAG, "✅ 接收到有效检测框");
                mIsManuallyAdjusted = false;
            } else {
                mHasInitialBox = false;
                mIsManuallyAdjusted = true;
                Log.w(TAG, "⚠️ 检测框无效");
            }
        } else {
            mIsManuallyAdjusted = true;
        }
        
        Log.d(TAG, "图片路径: " + mImagePath);
        
        if (mImagePath != null && !mImagePath.isEmpty()) {
            File imgFile = new File(mImagePath);
            if (imgFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel and has no alpha channel; the crop is written
                // as JPEG anyway, which also has no alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                mOriginalBitmap = BitmapFactory.decodeFile(mImagePath, options);
                Log.d(TAG, "加载截图: " + mImagePath + ", 大小: " + 
                    (mOriginalBitmap != null ? mOriginalBitmap.getWidth() + "x" + mOriginalBitmap.getHeight() : "null"));
            } else {
                Log.e(TAG, "图片文件不存在: " + mImagePath);
            }
        }
        
        // Covers a missing path, a missing file and a decode failure alike. The return keeps
        // initViews from running with a null bitmap after finish.
        if (mOriginalBitmap == null || mOriginalBitmap.isRecycled()) {
            Toast.makeText(this, "图片无效，请重试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        initViews();
        setupCropView();
        
        // Posting defers the work until after the first layout pass, and the extra 200 ms delay
        // gives CropDrawView time to be measured. showInitialBox still retries on its own if the
        // view has no size yet.
        mImageView.post(() -> {
            if (mHasInitialBox && mInitialBoxRect != null) {
                // 有检测框：显示初始框
                mCropDrawView.postDelayed(() -> {
                    Log.d(TAG, "🔄 准备显示初始框");
                    showInitialBox();
                }, 200);
            } else {
                // 无检测框：允许手动拉框（不显示初始框）
                Log.d(TAG, "⚠️ 无检测框，进入手动拉框模式");
            }
        });
    }
    
    private void initViews() {
        mImageView = findViewById(R.id.crop_image_view);
        mCropDrawView = findViewById(R.id.cropDrawView);
        mTvHint = findViewById(R.id.tv_crop_hint);
        mBtnReset = findViewById(R.id.btn_crop_reset);
        mBtnCancel = findViewById(R.id.btn_crop_cancel);
        mBtnConfirm = findViewById(R.id.btn_crop_confirm);
        
        mImageView.setImageBitmap(mOriginalBitmap);
        
        if (mHasInitialBox && mInitialBoxRect != null) {
            mTvHint.setText("✅ 已检测到目标框，可直接确认或拖动调整");
            mTvHint.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            mTvHint.setText("📌 在图片上拖拽拉框选中目标区域");
            mTvHint.setTextColor(Color.WHITE);
        }
        
        if (mCropDrawView != null) {
            mCropDrawView.setVisibility(View.VISIBLE);
            mCropDrawView.bringToFront();
        }
        
        // Reset clears mIsManuallyAdjusted, but Confirm stays disabled until a new drag completes,
        // and that drag sets it back to true.
        mBtnReset.setOnClickListener(v -> {
            if (mCropDrawView != null) mCropDrawView.clearRect();
            mCurrentCropRect = null;
            mHasCrop = false;
            mIsManuallyAdjusted = false;
            hasManualBox = false;
            // Clearing the flag only re-arms showInitialBox; Reset itself does not redraw the
            // detection box.
            mInitialBoxShown = false;  //  重置标志
            mTvHint.setText("📌 在图片上拖拽拉框选中目标区域");
            mTvHint.setTextColor(Color.WHITE);
            mBtnConfirm.setEnabled(false);
            Toast.makeText(this, "已重置，请重新拉框", Toast.LENGTH_SHORT).show();
        });
        
        mBtnCancel.setOnClickListener(v -> {
            // Cancel deletes the input image as well as closing, so the caller cannot reuse that
            // file afterwards.
            cleanupTempFile();
            setResult(RESULT_CANCELED);
            finish();
        });
        
        mBtnConfirm.setOnClickListener(v -> {
            Log.d(TAG, "点击确认, mHasCrop=" + mHasCrop + ", rect=" + mCurrentCropRect + ", manual=" + mIsManuallyAdjusted);
            
            if (mHasCrop && mCurrentCropRect != null) {
                Bitmap croppedBitmap = cropImage(mCurrentCropRect);
                Log.d(TAG, "裁剪结果: " + (croppedBitmap != null ? croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight() : "null"));
                
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    // The input file can be deleted here because the crop is taken from the
                    // already decoded mOriginalBitmap.
                    cleanupTempFile();
                    
                    Intent resultIntent = new Intent();
                    
                    String tempCropPath = null;
                    java.io.File tempDir = getCacheDir();
                    // The millisecond timestamp gives each confirm its own file name in the cache
                    // directory.
                    java.io.File tempFile = new java.io.File(tempDir, "crop_temp_" + System.currentTimeMillis() + ".jpg");
                    java.io.FileOutputStream fos = null;
                    try {
                        fos = new java.io.FileOutputStream(tempFile);
                        // JPEG at quality 90; the boolean returned by compress is not checked.
                        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                        tempCropPath = tempFile.getAbsolutePath();
                    } catch (java.io.IOException e) {
                        Log.e(TAG, "写入裁剪临时文件失败", e);
                    } finally {
                        if (fos != null) {
                            try { fos.close(); } catch (java.io.IOException e) {}
                        }
                    }
                    // tempCropPath stays null if opening or writing the file threw; the screen then
                    // stays open with the decoded image, so the user can confirm again.
                    if (tempCropPath == null) {
                        Toast.makeText(this, "裁剪失败，请重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    resultIntent.putExtra("crop_temp_path", tempCropPath);
                    
                    String imageType;
                    // yolo_new when the user dragged a box or no valid detection box was received;
                    // clip_only when the detection box was accepted without any drag.
                    if (mIsManuallyAdjusted) {
                        imageType = "yolo_new";
                        Log.d(TAG, "✋ 手动拉框模式: yolo_new");
                    } else {
                        imageType = "clip_only";
                        Log.d(TAG, "📸 自动框模式: clip_only");
                    }
                    
                    resultIntent.putExtra("image_type", imageType);
                    resultIntent.putExtra("has_manual_box", hasManualBox);
                    
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    Toast.makeText(this, "裁剪失败，请重试", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "⚠️ 请先拖拽拉框选择目标区域", Toast.LENGTH_SHORT).show();
            }
        });
        
        // With a valid box, Confirm is enabled before showInitialBox has run. A press in that
        // window shows the toast, because mHasCrop is still false.
        if (mHasInitialBox && mInitialBoxRect != null) {
            mBtnConfirm.setEnabled(true);
        } else {
            mBtnConfirm.setEnabled(false);
        }
    }
    
    /**
     * 显示初始框，只显示一次
     */
    private void showInitialBox() {
        // 已经显示过就不再显示
        if (mInitialBoxShown) {
            Log.d(TAG, "⚠️ 初始框已显示，跳过");
            return;
        }
        
        if (mCropDrawView == null || mOriginalBitmap == null || mInitialBoxRect == null) {
            Log.w(TAG, "showInitialBox: 条件不满足");
            return;
        }
        
        int viewWidth = mCropDrawView.getWidth();
        int viewHeight = mCropDrawView.getHeight();
        
        Log.d(TAG, "CropDrawView 尺寸: " + viewWidth + "x" + viewHeight);
        
        // Before layout the view reports a size of 0, so the method posts itself again every 100
        // ms until it is measured.
        if (viewWidth <= 0 || viewHeight <= 0) {
            Log.w(TAG, "CropDrawView 尺寸无效，延迟重试");
            mCropDrawView.postDelayed(this::showInitialBox, 100);
            return;
        }
        
        int imgWidth = mOriginalBitmap.getWidth();
        int imgHeight = mOriginalBitmap.getHeight();
        Log.d(TAG, "图片尺寸: " + imgWidth + "x" + imgHeight);
        
        // X and Y are scaled separately, which assumes the bitmap is stretched over the whole
        // view. For example, a 1280x720 image in a 640x360 view gives 0.5 on both axes, so a box
        // left edge of 200 becomes 100.
        float scaleX = (float) viewWidth / imgWidth;
        float scaleY = (float) viewHeight / imgHeight;
        
        float left = mInitialBoxRect.left * scaleX;
        float top = mInitialBoxRect.top * scaleY;
        float right = mInitialBoxRect.right * scaleX;
        float bottom = mInitialBoxRect.bottom * scaleY;
        
        // Clamping keeps a box that extends past the image inside the view bounds.
        left = Math.max(0, Math.min(left, viewWidth));
        top = Math.max(0, Math.min(top, viewHeight));
        right = Math.max(0, Math.min(right, viewWidth));
        bottom = Math.max(0, Math.min(bottom, viewHeight));
        
        RectF initialRect = new RectF(left, top, right, bottom);
        Log.d(TAG, "✅ 最终 View 坐标框: " + initialRect);
        
        // 只设置一次，不重复
        mCropDrawView.setInitialRect(initialRect);
        mCurrentCropRect = initialRect;
        mHasCrop = true;
        // Placing the detection box counts as not manual, so a confirm without dragging reports
        // clip_only.
        mIsManuallyAdjusted = false;
        mInitialBoxShown = true;  //  标记已显示
        
        mTvHint.setText("✅ 已检测到目标框，可直接确认或拖动调整");
        mTvHint.setTextColor(Color.parseColor("#4CAF50"));
        
        mBtnConfirm.setEnabled(true);
        mCropDrawView.invalidate();
        Log.d(TAG, "✅ showInitialBox 完成");
    }
    
    private void setupCropView() {
        if (mCropDrawView == null) {
            Log.e(TAG, "CropDrawView 为 null");
            return;
        }
        
        mCropDrawView.setOnCropCompleteListener(new CropDrawView.OnCropCompleteListener() {
            @Override
            public void onCropComplete(RectF rect) {
                Log.d(TAG, "✅ onCropComplete (View坐标): " + rect);
                // Replaces any detection box with the rectangle the user drew; the value is in
                // view coordinates.
                mCurrentCropRect = rect;
                mHasCrop = true;
                mIsManuallyAdjusted = true;
                hasManualBox = true;
                mTvHint.setText("✅ 已拉框，点击「确认裁剪」保存");
                mTvHint.setTextColor(Color.parseColor("#4CAF50"));
                mBtnConfirm.setEnabled(true);
            }
            
            @Override
            public void onCropCancel() {
                Log.d(TAG, "⚠️ onCropCancel");
                // Only the current rectangle is dropped; mIsManuallyAdjusted and hasManualBox keep
                // their earlier values.
                mCurrentCropRect = null;
                mHasCrop = false;
                mTvHint.setText("📌 在图片上拖拽拉框选中目标区域");
                mTvHint.setTextColor(Color.WHITE);
                mBtnConfirm.setEnabled(false);
            }
        });
    }
    
    private Bitmap cropImage(RectF viewRect) {
        if (mOriginalBitmap == null || mOriginalBitmap.isRecycled()) {
            Log.e(TAG, "原图无效");
            return null;
        }
        
        if (viewRect == null) {
            Log.e(TAG, "裁剪区域为 null");
            return null;
        }
        
        int imgWidth = mOriginalBitmap.getWidth();
        int imgHeight = mOriginalBitmap.getHeight();
        
        int viewWidth = mCropDrawView.getWidth();
        int viewHeight = mCropDrawView.getHeight();
        
        if (viewWidth <= 0 || viewHeight <= 0) {
            Log.w(TAG, "CropDrawView 尺寸无效");
            return null;
        }
        
        // This is the inverse of the scaling in showInitialBox. For example, a 1280-pixel-wide
        // image in a 640-pixel-wide view gives 2.0, so a view left edge of 100 maps to pixel 200.
        float scaleX = (float) imgWidth / viewWidth;
        float scaleY = (float) imgHeight / viewHeight;
        
        // The casts truncate toward zero, so edges can shift inward by up to one source pixel.
        int left = (int) (viewRect.left * scaleX);
        int top = (int) (viewRect.top * scaleY);
        int right = (int) (viewRect.right * scaleX);
        int bottom = (int) (viewRect.bottom * scaleY);
        
        // Clamping to the bitmap bounds keeps createBitmap from reading outside the image.
        left = Math.max(0, Math.min(left, imgWidth));
        top = Math.max(0, Math.min(top, imgHeight));
        right = Math.max(0, Math.min(right, imgWidth));
        bottom = Math.max(0, Math.min(bottom, imgHeight));
        
        Log.d(TAG, "裁剪坐标(图片): left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
        
        // A rectangle that collapses after clamping, such as one lying wholly outside the image,
        // yields null, and Confirm then shows the failure toast.
        if (right <= left || bottom <= top) {
            Log.e(TAG, "裁剪区域无效");
            return null;
        }
        
        try {
            // Exceptions from createBitmap, such as an out-of-bounds region or an out-of-memory
            // error surfacing as an exception, are logged and reported as null.
            return Bitmap.createBitmap(mOriginalBitmap, left, top, right - left, bottom - top);
        } catch (Exception e) {
            Log.e(TAG, "裁剪异常", e);
            return null;
        }
    }
    
    /**
     * Deletes the input image at mImagePath. The exists check makes repeated calls from Cancel,
     * Confirm and onDestroy harmless.
     */
    private void cleanupTempFile() {
        if (mImagePath != null && !mImagePath.isEmpty()) {
            File file = new File(mImagePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                Log.d(TAG, "清理临时文件: " + mImagePath + (deleted ? " ✅" : " ❌"));
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the decoded pixels right away instead of waiting for garbage collection;
        // the null assignment keeps later code from touching a recycled bitmap.
        if (mOriginalBitmap != null && !mOriginalBitmap.isRecycled()) {
            mOriginalBitmap.recycle();
            mOriginalBitmap = null;
        }
        cleanupTempFile();
    }
}
