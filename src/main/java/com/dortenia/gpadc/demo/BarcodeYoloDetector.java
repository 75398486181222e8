/*
 * Wraps a native barcode detection model behind a long handle. init loads it, detect runs NV21
 * frames through it, and deinit frees it and clears readiness. detect and deinit hold the object's
 * lock, so a deinit on one thread waits for a detect running on another, and a later detect sees the
 * cleared flag instead of a freed handle. The native library is loaded once per class;
 * if loading fails, only an error is logged, and native calls then throw UnsatisfiedLinkError.
 */
package com.dortenia.gpadc.demo;

import android.util.Log;

/**
 * 条码 YOLO 检测器 JNI 封装。
 * <p>
 * 模型加载失败 → {@link #init} 返回 false。
 */
public class BarcodeYoloDetector {

    private static final String TAG = "BarcodeYolo";

    // 原生句柄（0 = 未初始化）
    private long mHandle = 0;
    // 就绪标志
    private volatile boolean mReady = false;

    static {
        try {
            System.loadLibrary("barcodeyolo");
            Log.d(TAG, "load librknnrt + libbarcodeyolo ok");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "load barcodeyolo failed", e);
        }
    }

    /**
     * 初始化 YOLO 模型。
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
     * 对 NV21 帧做检测。
     *
     * @param nv21 NV21 帧数据
     * @param w    帧宽
     * @param h    帧高
     * @return 原生层返回的检测结果；未就绪或参数无效时返回空数组（长度 0）。
     */
    public synchronized float[] detect(byte[] nv21, int w, int h) {
        // Not ready or invalid input yields an empty array rather than null, so on this path
        // callers can test the length alone. The meaning of the floats is set by the native side.
        if (mReady && nv21 != null && w > 0 && h > 0) {
            return nativeDetect(mHandle, nv21, w, h);
        }
        return new float[0];
    }

    /** 释放 YOLO 模型 */
    public synchronized void deinit() {
        // Guarded by the handle, so any repeated deinit call after the first does nothing.
        if (mHandle != 0) {
            nativeDeinit(mHandle);
            mHandle = 0;
            mReady = false;
        }
    }

    // ── Native 方法声明 ──
    private native long nativeInit(String modelPath);
    private native float[] nativeDetect(long handle, byte[] nv21, int w, int h);
    private native void nativeDeinit(long handle);
}
