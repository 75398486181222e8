/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit's detector is Android-only
 * native code). Keeps the image as a luminance plane, turned upright by the given rotation, for the
 * BarcodeScanner stand-in to hand to ZXing.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    public static final int IMAGE_FORMAT_NV21 = 17;

    public final byte[] luminance;
    public final int width;
    public final int height;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        // Rotates clockwise by quarter turns, as ML Kit does before detecting.
        for (int r = 0; r < rotationDegrees; r += 90) {
            byte[] out = new byte[luminance.length];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    out[x * height + (height - 1 - y)] = luminance[y * width + x];
            luminance = out;
            int t = width; width = height; height = t;
        }
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] lum = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            lum[i] = (byte) ((((p >> 16) & 0xFF) + 2 * ((p >> 8) & 0xFF) + (p & 0xFF)) / 4);
        }
        return new InputImage(lum, w, h, rotationDegrees);
    }

    /** Only NV21 is taken; its first width*height bytes are the luminance plane. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        return new InputImage(java.util.Arrays.copyOf(data, width * height), width, height, rotationDegrees);
    }
}
