/*
 * Turns a stream of scale readings into stable-weight events. Each onWeight call is one frame; a
 * frame the scale marks unstable breaks the run, and readings that stay within 0.001 kg of the
 * previous frame for consecutive frames count as stable. Once stable, the listener fires when the
 * weight differs from the last reported value, or repeats the same value after at least one
 * second, but near zero it fires only on a change. reset clears all state, so the next stable
 * weight is reported as changed.
 */
package com.example.displaydemo;

/**
 * WeightStableDetector —— 重量稳定检测器
 * <p>
 * 原理：
 *   用「连续 N 帧差值小于阈值」判定为稳定，而不是固定延时。
 *   本类只接收「重量 + 稳定状态」这种已经解析好的数据。
 */
public class WeightStableDetector {

    /**
     * 连续多少帧差值都在阈值内，才算稳定
     */
    private static final int STABLE_FRAMES = 2;

    /**
     * 重量与上次触发相同时，距上次触发超过这个时间才再次触发
     */
    private static final long STABLE_TIMEOUT_MS = 1000;

    /**
     * 相邻两帧差值小于此值（kg）视为"未变化"
     */
    private static final float CHANGE_THRESHOLD_KG = 0.001f;

    /**
     * 稳定后重量低于此值（kg）视为"无商品"（空秤）
     */
    private static final float ZERO_THRESHOLD_KG = 0.003f;

    private final OnStableWeightListener mListener;

    private int mStableCount = 0;
    /**
     * NaN means the current run has no previous frame to compare with.
     */
    private float mLastStableWeight = Float.NaN;
    private float mLastTriggeredWeight = Float.NaN;
    private long mLastTriggerTime = 0L;

    /**
     * 稳定回调：稳定后触发，外部可从回调中拿到稳定重量。
     * changed 为 true 表示与上一次触发时的重量不同。
     */
    public interface OnStableWeightListener {
        void onStableWeight(float stableWeightKg, boolean changed);
    }

    public WeightStableDetector(OnStableWeightListener listener) {
        this.mListener = listener;
    }

    /**
     * 由外部每收到一帧电子秤数据后调用。
     *
     * @param weightKg     统一为 kg 的重量
     * @param stableStatus 电子秤报告的稳定状态：1 表示稳定，其它值视为不稳定
     */
    public void onWeight(float weightKg, int stableStatus) {
        // 电子秤自带的动态标志为不稳定时直接判"还没稳"，不再加差值法
        if (stableStatus != 1) {
            mStableCount = 0;
            mLastStableWeight = Float.NaN;
            return;
        }

        // For example, 1.2340 followed by 1.2345 differs by 0.0005, so the count goes from 1 to 2.
        // The first stable frame only starts the count at 1.
        boolean stableByDiff = !Float.isNaN(mLastStableWeight)
            && !(Math.abs(weightKg - mLastStableWeight) > CHANGE_THRESHOLD_KG);

        if (stableByDiff) {
            mStableCount++;
            mLastStableWeight = weightKg;
        } else {
            // 重量还在变化：重置计数，记录当前重量
            mStableCount = 1;
            mLastStableWeight = weightKg;
            return;
        }

        // With STABLE_FRAMES at 2, the earliest event comes on the second consecutive matching
        // frame, and later matching frames can fire again.
        if (mStableCount < STABLE_FRAMES) {
            return;
        }

        long now = System.currentTimeMillis();

        // 与上一次触发相比重量有变化 → 新稳定状态
        // 与上一次相同 → 需要超过超时时间才再触发一次
        boolean isChanged = Float.isNaN(mLastTriggeredWeight)
            || Math.abs(weightKg - mLastTriggeredWeight) > CHANGE_THRESHOLD_KG;
        // mLastTriggerTime starts at 0, so the first stable frame always passes this check.
        boolean timeoutReached = now - mLastTriggerTime >= STABLE_TIMEOUT_MS;

        // 空秤（重量太小）只在重量变化时回调一次
        if (Math.abs(weightKg) < ZERO_THRESHOLD_KG) {
            if (isChanged) {
                mLastTriggeredWeight = weightKg;
                mLastTriggerTime = now;
                if (mListener != null) mListener.onStableWeight(weightKg, true);
            }
            return;
        }

        // A repeat of the same weight after the timeout is reported with changed=false.
        if (isChanged || timeoutReached) {
            mLastTriggeredWeight = weightKg;
            mLastTriggerTime = now;
            if (mListener != null) mListener.onStableWeight(weightKg, isChanged);
        }
    }

    /**
     * 重置内部状态
     */
    public void reset() {
        mStableCount = 0;
        mLastStableWeight = Float.NaN;
        mLastTriggeredWeight = Float.NaN;
        // Setting the trigger time back to 0 makes the next stable frame pass the timeout check at
        // once.
        mLastTriggerTime = 0L;
    }
}
