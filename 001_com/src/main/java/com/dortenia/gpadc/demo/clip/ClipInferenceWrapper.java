/*
 * Holds one native image-model handle and turns an RGB888 byte array into a 512-float feature
 * vector. initModel records the expected input size and opens the handle; runRawRgb checks its
 * input against that size before the native call; deinitImage releases the handle and zeroes it.
 * The native library is loaded when the class is initialized.
 */
package com.dortenia.gpadc.demo.clip;

import android.util.Log;

import com.dortenia.gpadc.demo.InferenceResult;

public class ClipInferenceWrapper {
    private static final String TAG = "CLIP_WRAPPER";

    /**
     * Zero means no model is open; runRawRgb and deinitImage check it before calling native code.
     */
    private long mImageRknnHandle = 0;

    private int mInputWidth;       // 图像宽度 W
    private int mInputHeight;      // 图像高度 H
    private int mInputChannel;     // 通道数（一般=3）


    /** 初始化独立 RKNN Image 模型 */
    public boolean initModel(int h, int w, int c, String modelPath) {
        mInputHeight  = h;
        mInputWidth   = w;
        mInputChannel = c;

        Log.d(TAG, "initImageModel path=" + modelPath);

        mImageRknnHandle = nativeClipInitIndependent(modelPath);
        Log.d(TAG, "nativeClipInitIndependent handle = " + mImageRknnHandle);

        return mImageRknnHandle != 0;
    }

    /**
     * 输入：RGB888 byte[]（每像素 R,G,B）
     * 直接把 byte[] 传给 native
     * 返回：InferenceResult.OutputBuffer（floatOutput 可能为 null）
     */
    public InferenceResult.OutputBuffer runRawRgb(byte[] rgbData, int w, int h) {
        // Never returns null: every failure returns an OutputBuffer with floatOutput left as
        // constructed, and only a native return of 0 fills it.
        InferenceResult.OutputBuffer out = new InferenceResult.OutputBuffer();

        if (mImageRknnHandle == 0) {
            Log.e(TAG, "runRawRgb fail: image handle is zero");
            return out;
        }

        if (rgbData == null) {
            Log.e(TAG, "runRawRgb fail: rgb byte array is null");
            return out;
        }

        // 校验长度
        int expectByteLen = mInputWidth * mInputHeight * mInputChannel;
        if (rgbData.length != expectByteLen) {
            Log.e(TAG, "runRawRgb fail: byte len mismatch expect="
                    + expectByteLen + " real=" + rgbData.length);
            return out;
        }

        // Checked separately because swapped dimensions keep the same byte length: a 240 by 320
        // call on a 320 by 240 model passes the length test but fails here.
        if (w != mInputWidth || h != mInputHeight) {
            Log.e(TAG, "runRawRgb fail: w/h mismatch");
            return out;
        }

        // 准备特征向量输出数组
        float[] feat = new float[512];

        // 直接传 byte[]
        int ret = nativeClipRunImageIndependent(mImageRknnHandle, rgbData, feat);
        Log.d(TAG, "nativeClipRunImageIndependent ret=" + ret);

        if (ret == 0) {
            out.floatOutput = feat;
        } else {
            Log.e(TAG, "nativeClipRunImageIndependent failed ret=" + ret);
        }

        return out;
    }

    public void deinitImage() {
        if (mImageRknnHandle != 0) {
            Log.d(TAG, "deinit image handle=" + mImageRknnHandle);
            nativeClipDeinitIndependent(mImageRknnHandle);
            // Zeroing makes repeated calls do nothing and makes runRawRgb refuse until initModel
            // runs again.
            mImageRknnHandle = 0;
        }
    }

    // ------------------ JNI 定义 ------------------

    private native long nativeClipInitIndependent(String modelPath);
    private native void nativeClipDeinitIndependent(long handle);
    /**
     * 运行图像特征提取
     * @param handle RKNN handle
     * @param rgbData 原始 RGB888 byte[]，长度 = W*H*C
     * @param outFeat 预先准备好的 float 数组（512 维）
     * @return 0 成功，否则失败
     */
    private native int nativeClipRunImageIndependent(long handle,byte[] rgbData,float[] outFeat);

    // ------------------ SO 加载 ------------------

    static {
        System.loadLibrary("rknn4j");
        Log.d(TAG, "load librknn4j success");
    }
}
