/*
 * Runs CLIP-style image and text encoders through the native rknn4j library, each with its own
 * handle so either side can be loaded or freed alone. On the image side, initModel records the
 * expected input shape and gets a handle, runRawRgb checks raw bytes against that shape before
 * filling a 512-float output, and deinitImage releases the handle. The text side follows the same
 * order with initTextModel, runTextToken and deinitText, keyed on a fixed sequence length. A zero
 * handle means not loaded or already released, and every run method checks for it first.
 */
package com.dortenia.gpadc.demo.clip;

import android.util.Log;

import com.dortenia.gpadc.demo.InferenceResult;

public class ClipInferenceWrapper {
    private static final String TAG = "CLIP_WRAPPER";

    // ======================
    // 分离式句柄：Image 和 Text 独立持有
    // ======================
    private long mImageRknnHandle = 0;
    /**
     * Zero is the "no model" value for both handles; the deinit methods reset them to zero, so a
     * second deinit call does nothing.
     */
    private long mTextRknnHandle = 0;

    private int mInputChannel;
    private int mInputWidth;
    private int mInputHeight;
    private int mTextSeqLen;

    static {
        // Runs once when the class loads, before any native method can be reached; if the library
        // cannot be found, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("rknn4j");
        Log.d(TAG, "load librknn4j success");
    }

    // ======================
    // Image Lifecycle
    // ======================
    public boolean initModel(int inputHeight, int inputWidth, int inputChannel, String clipModelPath) {
        // The shape is stored even when the native init then fails, and runRawRgb later checks its
        // input against these values.
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mInputChannel = inputChannel;

        Log.d(TAG, "initImageModel path=" + clipModelPath);
        // 注意：调用独立的 Image Init（不接受 text 参数）
        mImageRknnHandle = nativeClipInitIndependent(clipModelPath);
        Log.d(TAG, "nativeClipInitIndependent handle = " + mImageRknnHandle);
        return mImageRknnHandle != 0;
    }

    public InferenceResult.OutputBuffer runRawRgb(byte[] rgbData, int width, int height) {
        final InferenceResult.OutputBuffer result = new InferenceResult.OutputBuffer();

        // Each early exit returns the fresh OutputBuffer with floatOutput left unset by this
        // method, never null.
        if (mImageRknnHandle == 0) {
            Log.e(TAG, "runRawRgb fail: image handle is zero");
            return result;
        }
        if (rgbData == null) {
            Log.e(TAG, "runRawRgb fail: rgb byte array is null");
            return result;
        }

        // For example, a 224 by 224 model with 3 channels needs exactly 150528 bytes.
        int expectBytes = mInputWidth * mInputHeight * mInputChannel;
        if (rgbData.length != expectBytes) {
            Log.e(TAG, "runRawRgb fail: byte len mismatch expect=" + expectBytes
                    + " real=" + rgbData.length);
            return result;
        }

        // The length check alone would accept a 448 by 112 buffer of the same size, so the width
        // and height arguments must also match.
        if (width != mInputWidth || height != mInputHeight) {
            Log.e(TAG, "runRawRgb fail: w/h mismatch");
            return result;
        }

        // The output size is fixed at 512 whatever the model; the native call writes into this
        // array.
        float[] floatOutput = new float[512];
        // 调用独立的 Image Run
        int ret = nativeClipRunImageIndependent(mImageRknnHandle, rgbData, floatOutput);
        Log.d(TAG, "nativeClipRunImageIndependent ret=" + ret);
        if (ret == 0) {
            result.floatOutput = floatOutput;
        } else {
            Log.e(TAG, "nativeClipRunImageIndependent failed ret=" + ret);
        }

        return result;
    }

    public void deinitImage() {
        if (mImageRknnHandle != 0) {
            Log.d(TAG, "deinit image handle=" + mImageRknnHandle);
            nativeClipDeinitIndependent(mImageRknnHandle);
            mImageRknnHandle = 0;
        }
    }

    // ======================
    // Text Lifecycle
    // ======================
    public boolean initTextModel(int seqLen, String clipTextPath) {
        // seqLen sets the exact length both arrays must have in runTextToken.
        mTextSeqLen = seqLen;
        Log.d(TAG, "initTextModel seqLen=" + seqLen + " path=" + clipTextPath);
        // 调用独立的 Text Init
        mTextRknnHandle = nativeTextInit(clipTextPath);
        Log.d(TAG, "nativeTextInit handle = " + mTextRknnHandle);
        return mTextRknnHandle != 0;
    }

    public float[] runTextToken(int[] inputIds, int[] attentionMask) {
        if (mTextRknnHandle == 0) {
            Log.e(TAG, "runTextToken fail: text handle is zero");
            return null;
        }
        if (inputIds == null || attentionMask == null) {
            Log.e(TAG, "runTextToken fail: input arrays null");
            return null;
        }
        // With seqLen 77, both arrays need exactly 77 entries, so any padding has to be done by
        // the caller.
        if (inputIds.length != mTextSeqLen || attentionMask.length != mTextSeqLen) {
            Log.e(TAG, "runTextToken fail: length mismatch, expect " + mTextSeqLen);
            return null;
        }

        float[] outputEmbedding = new float[512];
        int ret = nativeTextRun(mTextRknnHandle, inputIds, attentionMask, outputEmbedding);

        // Unlike the image path, failures here return null rather than an empty result.
        if (ret == 0) {
            return outputEmbedding;
        } else {
            Log.e(TAG, "nativeTextRun failed ret=" + ret);
            return null;
        }
    }

    public void deinitText() {
        if (mTextRknnHandle != 0) {
            Log.d(TAG, "deinit text handle=" + mTextRknnHandle);
            nativeTextDeinit(mTextRknnHandle);
            mTextRknnHandle = 0;
        }
    }

    // ======================
    // 独立的 Native 接口声明
    // ======================

    // Image
    private native long nativeClipInitIndependent(String clipModelPath);
    /**
     * Returns a status where 0 means success, as runRawRgb assumes.
     */
    private native int nativeClipRunImageIndependent(long handle, byte[] rgbData, float[] floatOutput);
    private native void nativeClipDeinitIndependent(long handle);

    // Text
    private native long nativeTextInit(String clipTextPath);
    private native int nativeTextRun(long handle, int[] inputIds, int[] attentionMask, float[] outputEmbedding);
    private native void nativeTextDeinit(long handle);
}
