/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (its detector is Google's
 * Android-only native code). Decodes with ZXing, for the formats the options ask for, and answers
 * through a real play-services Task, whose listeners run on the main looper.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes only through ZXing and, unlike ML Kit's scanner, which reports every barcode it finds in
 * the image, reports at most one.
 */
public class BarcodeScanner {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Only EAN-13 is mapped, so any other requested ML Kit format bit is dropped and such
        // barcodes are never found here.
        if ((options.formats & Barcode.FORMAT_EAN_13) != 0) formats.add(BarcodeFormat.EAN_13);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        try {
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image.luminance, image.width, image.height,
                            0, 0, image.width, image.height, false))));
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
            for (ResultPoint p : r.getResultPoints()) {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
            }
            Rect box = new Rect((int) minX, (int) minY, (int) maxX, (int) maxY);
            source.setResult(Collections.singletonList(new Barcode(r.getText(), box)));
        } catch (ReaderException e) {
            source.setResult(Collections.emptyList());
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** The ZXing reader holds nothing to release. */
    public void close() {
    }
}
