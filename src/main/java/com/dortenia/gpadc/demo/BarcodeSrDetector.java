/*
 * Wraps a native super-resolution model behind a long handle. init loads the model and stores the
 * handle, upscale passes grey frames through it, and deinit releases it and returns the object to
 * the not-ready state. The volatile ready flag gates every call, so upscale returns null before
 * init succeeds or after deinit. The native library is loaded once per class. If loading fails, an
 * error is only logged, and the first native call then throws UnsatisfiedLinkError.
 */
package com.dortenia.gpadc.demo;

import android.util.Log;

/**
 * 条码场景 SR 超分 JNI 封装。输出 388×272 灰度。
 * <p>
 * 模型加载失败 → {@link #init} 返回 false。
 */
public class BarcodeSrDetector {

    private static final String TAG = "BarcodeSr";

    // 输出尺寸需与 C++ 侧一致
    public static final int OUT_W = 388;
    /**
     * Declared only here: upscale does not compare the returned array against OUT_W*OUT_H.
     */
    public static final int OUT_H = 272;

    // 原生句柄（0 = 未初始化）
    private long mHandle = 0;
    // 就绪标志
    private volatile boolean mReady = false;

    static {
        try {
            System.loadLibrary("barcodesr");
            Log.d(TAG, "load librknnrt + libbarcodesr ok");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "load barcodesr failed", e);
        }
    }

    /**
     * 初始化 SR 模型。
     *
     * @param modelPath 模型文件的完整路径
     * @return true 成功
     */
    public boolean init(String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) return false;
        mHandle = nativeInit(modelPath);
        // A zero handle from nativeInit means the model failed to load.
        mReady = (mHandle != 0);
        Log.d(TAG, "init modelPath=" + modelPath + " handle=" + mHandle + " ready=" + mReady);
        return mReady;
    }

    public boolean isReady() { return mReady; }

    /**
     * 对灰度帧做超分。
     *
     * @param gray 灰度缓冲区（单通道字节数组，长度=inW*inH）
     * @param inW  输入宽
     * @param inH  输入高
     * @return 超分后灰度帧，失败返回 null
     */
    public byte[] upscale(byte[] gray, int inW, int inH) {
        if (!mReady || gray == null || inW <= 0 || inH <= 0) return null;
        // The input length is not checked against inW*inH on the Java side.
        return nativeUpscale(mHandle, gray, inW, inH);
    }

    /** 释放 SR 模型 */
    public void deinit() {
        // Guarded by the handle, so any repeated deinit call after the first does nothing.
        if (mHandle != 0) {
            nativeDeinit(mHandle);
            mHandle = 0;
            mReady = false;
        }
    }

    // ── Native 方法声明 ──
    private native long nativeInit(String modelPath);
    private native byte[] nativeUpscale(long handle, byte[] gray, int inW, int inH);
    private native void nativeDeinit(long handle);
}
