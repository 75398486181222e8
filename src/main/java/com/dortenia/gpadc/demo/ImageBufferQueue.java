/*
 * A fixed pool of image buffers of one size for the NPU. Creating a pool marks the NPU available.
 */
package com.dortenia.gpadc.demo;

import java.util.ArrayDeque;

public class ImageBufferQueue {

    /**
     * Static, so it is shared by all pools: every constructor sets it true, and nothing in this
     * class sets it back to false, release() included.
     */
    private static volatile boolean sNpuAvailable = false;

    private final ArrayDeque<ImageBuffer> mFree = new ArrayDeque<>();

    public static class ImageBuffer {
        public final int width;
        public final int height;
        public final byte[] data;

        ImageBuffer(int width, int height) {
            this.width = width;
            this.height = height;
            // Three bytes per pixel, so a 640 x 480 buffer holds 921,600 bytes.
            this.data = new byte[width * height * 3];
        }
    }

    public ImageBufferQueue(int count, int width, int height) {
        for (int i = 0; i < count; i++) mFree.add(new ImageBuffer(width, height));
        sNpuAvailable = true;
    }

    public static boolean isNPUAvailable() {
        return sNpuAvailable;
    }

    /**
     * Hands buffers out in the order they were added or returned, and returns null once every
     * buffer is out or after release().
     */
    public synchronized ImageBuffer getFreeBuffer() {
        return mFree.poll();
    }

    /**
     * A null buffer is ignored; any other buffer joins the tail of the free list.
     */
    public synchronized void releaseBuffer(ImageBuffer buffer) {
        if (buffer != null) mFree.add(buffer);
    }

    public synchronized void release() {
        mFree.clear();
    }
}
