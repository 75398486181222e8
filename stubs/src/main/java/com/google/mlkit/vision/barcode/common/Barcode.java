/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: one decoded barcode, as the
 * BarcodeScanner stand-in reports it from ZXing's result.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    public static final int FORMAT_EAN_13 = 32;

    private final String rawValue;
    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() { return rawValue; }

    public Rect getBoundingBox() { return boundingBox; }

    /** The box corners, clockwise from top-left. */
    public Point[] getCornerPoints() {
        Rect b = boundingBox;
        return new Point[] {new Point(b.left, b.top), new Point(b.right, b.top),
                new Point(b.right, b.bottom), new Point(b.left, b.bottom)};
    }
}
