/*
 * Stand-in for ZBar's com.yanzhenjie.zbar.ImageScanner (ZBar's JNI code is Android-only native
 * code). Decodes the Y800 luminance with ZXing, for the symbologies enabled through setConfig with
 * ZBar's numbering: 0 = all, 8 = EAN-8, 9 = UPC-E, 12 = UPC-A, 13 = EAN-13; config 0 = enable.
 */
package com.yanzhenjie.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Knows four symbologies only, where ZBar also reads others such as QR codes and Code 128, and
 * reports at most one symbol per scan.
 */
public class ImageScanner {

    private static final Set<BarcodeFormat> ALL = EnumSet.of(
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_E, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13);

    private final Set<BarcodeFormat> enabled = EnumSet.copyOf(ALL);
    private SymbolSet results = new SymbolSet(Collections.emptyList());

    public void setConfig(int symbology, int config, int value) {
        if (config != 0) return;
        // Any other symbology number, including ones ZBar defines, selects nothing here, so the
        // call changes no setting.
        Set<BarcodeFormat> formats = symbology == 0 ? ALL
                : symbology == 8 ? EnumSet.of(BarcodeFormat.EAN_8)
                : symbology == 9 ? EnumSet.of(BarcodeFormat.UPC_E)
                : symbology == 12 ? EnumSet.of(BarcodeFormat.UPC_A)
                : symbology == 13 ? EnumSet.of(BarcodeFormat.EAN_13)
                : EnumSet.noneOf(BarcodeFormat.class);
        if (value != 0) enabled.addAll(formats); else enabled.removeAll(formats);
    }

    /** Returns the number of symbols found, 0 or 1. */
    public int scanImage(Image image) {
        results = new SymbolSet(Collections.emptyList());
        if (enabled.isEmpty()) return 0;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(enabled));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                            0, 0, image.width, image.height, false)))).getText();
            results = new SymbolSet(Collections.singletonList(new Symbol(text)));
            return 1;
        } catch (ReaderException e) {
            return 0;
        }
    }

    public SymbolSet getResults() {
        return results;
    }
}
