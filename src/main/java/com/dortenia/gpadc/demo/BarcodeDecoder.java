/*
 * Turns camera frames or bitmaps into barcode text and location, using ML Kit as the main engine
 * and ZXing and ZBar as fallbacks that callers invoke separately. All ML Kit paths go through
 * processNv21. It blocks the calling thread on a latch until the asynchronous task answers or
 * times out, so callers get a plain return value instead of a callback. The region paths first cut
 * the NV21 buffer down with cropNv21, decode the smaller image, then add the crop offset back so
 * box and corner coordinates refer to the full frame. The ZBar scanner is static and shared by
 * every instance, while each instance owns its own ML Kit client.
 */
package com.dortenia.gpadc.demo;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;
import com.yanzhenjie.zbar.Symbol;
import com.yanzhenjie.zbar.SymbolSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 条码解码器：提供 ML Kit、ZXing、ZBar 三种解码入口。
 *
 * <ol>
 *   <li>decodeNv21 按当前 cropRatio 裁剪后送 ML Kit，只解码中心 ROI</li>
 *   <li>{@link #decodeNv21Region} 对指定区域走 ML Kit</li>
 *   <li>{@link #decodeZxingNv21Region} / {@link #decodeZBarNv21Region} 为后备引擎</li>
 * </ol>
 */
public class BarcodeDecoder {

    private static final String TAG = "BarcodeDecoder";
    private final BarcodeScanner scanner;
    /**
     * Static and created only by the first constructor call. Every later instance reuses the same
     * configured ZBar scanner, so getResults always reflects the most recent scanImage call made
     * through any instance.
     */
    private static ImageScanner zbarScanner = null;

    /** ROI 裁剪比例：0.15~1.0。改值立即生效。默认 1.0=全帧 */
    private volatile float cropRatio = 1.0f;

    /** 设置 ROI 裁剪比例（0.15~1.0）。影响 decodeNv21 。立即生效。 */
    public void setCropRatio(float r) {
        // Clamps rather than rejects: 2.0 becomes 1.0 and 0.05 becomes 0.15, so a crop never
        // shrinks below 15% of each side.
        if (r > 1.0f) r = 1.0f;
        if (r < 0.15f) r = 0.15f;
        this.cropRatio = r;
        Log.d("ZoomDebug", "cropRatio 设为 " + r);
    }

    public float getCropRatio() { return cropRatio; }

    /**
     * Result holder shared by all engines. boundingBox and cornerPoints are in the pixel space of
     * imageWidth by imageHeight, which the region paths reset to the full frame size after
     * shifting the coordinates.
     */
    public static class DecodeResult {
        public String text;              // 条码内容
        public Rect boundingBox;         // 条码在图像中的像素区域
        /**
         * Only the ML Kit paths fill this. The ZXing and ZBar paths leave it null, so readers must
         * check it before use.
         */
        public Point[] cornerPoints;     // 四角点
        public int imageWidth;
        public int imageHeight;
        public String source;            // 解码来源，如 "MLKit-full" / "ZXing" / "ZBar"
    }

    /** Releases this instance's ML Kit scanner client; the shared ZBar scanner stays. */
    public void close() {
        scanner.close();
    }

    /**
     * ML Kit is limited to EAN-13 here, while the ZXing fallback accepts a wider list, so a format
     * such as Code 128 can only come back from ZXing.
     */
    public BarcodeDecoder() {
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_EAN_13)
                .build();
        scanner = BarcodeScanning.getClient(options);

        // ZBar 后备：只启用 EAN-13 与 UPC-A
        if (zbarScanner == null) {
            // Only the first constructed instance runs this configuration; the settings then apply
            // to all instances through the static field.
            zbarScanner = new ImageScanner();
            zbarScanner.setConfig(0, 0, 0);      // 禁用所有符号
            zbarScanner.setConfig(13, 0, 1);     // 启用 EAN-13
            zbarScanner.setConfig(8,  0, 0);     // 禁用 EAN-8
            zbarScanner.setConfig(12, 0, 1);     // 启用 UPC-A
            zbarScanner.setConfig(9,  0, 0);     // 禁用 UPC-E
        }
    }

    /**
     * 从 Bitmap 直接解码。
     */
    public DecodeResult decodeFromBitmap(android.graphics.Bitmap bmp) {
        // A null bitmap returns null at once. Rotation is fixed at 0, and only the first barcode
        // ML Kit reports is kept.
        if (bmp == null) return null;
        try {
            com.google.mlkit.vision.common.InputImage img =
                    com.google.mlkit.vision.common.InputImage.fromBitmap(bmp, 0);
            // The one-element array lets the listener lambda hand its result back, since a lambda
            // can only capture effectively final locals.
            final DecodeResult[] box = new DecodeResult[1];
            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            scanner.process(img)
                .addOnSuccessListener(barcodes -> {
                    if (barcodes != null && !barcodes.isEmpty()) {
                        Barcode bc = barcodes.get(0);
                        DecodeResult r = new DecodeResult();
                        r.text = bc.getRawValue();
                        r.boundingBox = bc.getBoundingBox();
                        r.cornerPoints = bc.getCornerPoints();
                        r.imageWidth = bmp.getWidth();
                        r.imageHeight = bmp.getHeight();
                        r.source = "MLKit-bitmap";
                        box[0] = r;
                    }
                    latch.countDown();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "mlkit bitmap err", e);
                    latch.countDown();
                });
            // Waits at most 300 ms, and the await result is ignored. If ML Kit has not answered by
            // then, the method returns box[0] as it stands, normally null.
            latch.await(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            return box[0];
        } catch (Exception e) {
            // An interrupt while waiting is kept set, as in processNv21.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            Log.e(TAG, "decodeFromBitmap", e);
            return null;
        }
    }

    /**
     * 解码 NV21 帧。
     *
     * <p>按 cropRatio 裁 ROI：</p>
     * <ul>
     *   <li>cropRatio >= 0.999 → 全帧 ML Kit</li>
     *   <li>cropRatio < 0.999  → 中心裁剪 (w*r, h*r)，送 ML Kit，结果坐标 +offset 映射回原帧</li>
     * </ul>
     *
     * @param nv21 原始帧
     * @param width 原始宽
     * @param height 原始高
     * @param rotationDegrees 传给 ML Kit 的旋转角度（0/90/180/270）
     */
    public DecodeResult decodeNv21(byte[] nv21, int width, int height, int rotationDegrees) {
        // The span from t0 to t2 covers both the crop and the inference, and the ScanPerf log
        // reports it.
        long t0 = System.currentTimeMillis();
        // Reads the volatile field once, so a concurrent setCropRatio cannot change the ratio
        // between the size step and the offset step.
        float r = cropRatio;
        byte[] data;
        int w, h;
        int offsetX, offsetY;
        // Only values below 0.999 count as a crop, so a ratio such as 0.9995 still decodes the
        // whole frame without copying it.
        if (r >= 0.999f) {
            data = nv21;
            w = width;
            h = height;
            offsetX = 0;
            offsetY = 0;
        } else {
            // Example: a 640x480 frame at r=0.5 gives w=320, h=240, offsetX=160 and offsetY=120.
            // cropNv21 then returns a 320*240*3/2 = 115200 byte buffer holding the centre quarter
            // of the frame.
            w = (int) (width * r);
            h = (int) (height * r);
            // 强制偶数：NV21 UV 半宽要求对齐
            w &= ~1;
            h &= ~1;
            // Halving before masking keeps the crop centred to within one pixel. An odd offset
            // would start the chroma copy in the middle of a V/U pair.
            offsetX = ((width - w) / 2) & ~1;   // 偶数对齐（NV21 UV 步进=2）
            offsetY = ((height - h) / 2) & ~1;
            data = cropNv21(nv21, width, height, offsetX, offsetY, w, h);
        }
        DecodeResult result = processNv21(data, w, h, rotationDegrees);
        long t2 = System.currentTimeMillis();
        // Full-frame and cropped results both carry the MLKit-full tag, so source does not tell
        // them apart.
        if(result!=null) result.source = "MLKit-full";
        // 坐标映射回原帧
        if (result != null && r < 0.999f) {
            // Example with the crop above: a box (10,20,50,60) in the 320x240 crop becomes
            // (170,140,210,180) in the 640x480 frame.
            if (result.boundingBox != null) {
                Rect b = result.boundingBox;
                result.boundingBox = new Rect(
                    b.left + offsetX, b.top + offsetY,
                    b.right + offsetX, b.bottom + offsetY);
            }
            if (result.cornerPoints != null) {
                // The points are shifted in place, so the array ML Kit returned is itself
                // modified.
                for (Point p : result.cornerPoints) {
                    p.x += offsetX;
                    p.y += offsetY;
                }
            }
            // Reset whenever the frame was cropped, even when both offsets rounded down to 0. For a
            // full frame, processNv21 has already stored the original size.
            result.imageWidth = width;
            result.imageHeight = height;
        }
        Log.d("ScanPerf", "crop=" + r + ", 推理=" + (t2 - t0) + "ms, 结果=" + (result != null ? result.text : "null"));
        return result;
    }

    /**
     * Shared ML Kit step for every NV21 path. The buffer must hold at least w*h*3/2 bytes laid out
     * for exactly w by h. The result stays in this buffer's coordinate space, and source is left
     * unset for the caller to fill.
     */
    private DecodeResult processNv21(byte[] nv21, int w, int h, int rotationDegrees) {
        InputImage image = InputImage.fromByteArray(
                nv21, w, h, rotationDegrees,
                InputImage.IMAGE_FORMAT_NV21);

        final DecodeResult[] box = new DecodeResult[1];
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // The listeners are added without an executor, so the Task library runs them on the main
        // thread. The latch can therefore only be released early when this method runs off the
        // main thread; otherwise it waits out the full timeout.
        Task<List<Barcode>> task = scanner.process(image);
        task.addOnSuccessListener(barcodes -> {
            // Counting down when no barcode is found lets an empty frame return null at once
            // instead of waiting for the timeout.
            if (barcodes == null || barcodes.isEmpty()) {
                latch.countDown();
                return;
            }
            Barcode bc = barcodes.get(0);
            DecodeResult r = new DecodeResult();
            r.text = bc.getRawValue();
            r.boundingBox = bc.getBoundingBox();
            r.cornerPoints = bc.getCornerPoints();
            r.imageWidth = w;
            r.imageHeight = h;
            box[0] = r;
            latch.countDown();
        }).addOnFailureListener(e -> {
            Log.e(TAG, "mlkit err", e);
            latch.countDown();
        });
        try {
            // Waits up to 1000 ms, longer than the 300 ms bitmap path. On timeout or interrupt it
            // returns whatever box[0] holds, and an interrupt is kept set for the caller to see.
            latch.await(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return box[0];
    }

    /**
     * 分区解码专用：只裁 NV21 指定矩形区域喂给 ML Kit。
     *
     * <p>返回的 boundingBox/cornerPoints 已叠加到“原帧坐标”。</p>
     *
     * @param nv21     原 NV21 帧
     * @param origW    原帧宽
     * @param origH    原帧高
     * @param left     裁剪左上 x（方向同 origW）
     * @param top      裁剪左上 y
     * @param w        裁剪宽（偶数）
     * @param h        裁剪高（偶数）
     * @param rotationDegrees  同 decodeNv21
     * @return DecodeResult 或 null；坐标已映射到原帧
     */
    public DecodeResult decodeNv21Region(byte[] nv21, int origW, int origH,
                                         int left, int top, int w, int h,
                                         int rotationDegrees) {
        if (nv21 == null || origW <= 0 || origH <= 0) return null;
        // 边界裁剪
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        // Example with origW=300, left=101, w=200: w becomes 199 here. Alignment then gives
        // left=100 and w=198, which ends at 298 inside the frame.
        if (left + w > origW) w = origW - left;
        if (top + h > origH) h = origH - top;
        // 对齐偶数（NV21 UV 半宽要求）
        left = left & ~1;
        top  = top & ~1;
        w = w & ~1;
        h = h & ~1;
        // Rounding left and w down cannot push the end past the frame, so this second check only
        // repeats the bound after alignment.
        if (left + w > origW) w = origW - left;
        if (top + h > origH) h = origH - top;
        // The 16-pixel minimum also rejects the negative widths produced when left or top lie
        // beyond the frame; for example, left=400 with origW=300 gives w=-100.
        if (w < 16 || h < 16) return null;   // 太小的区域不送检

        // cropNv21 does no bounds checking of its own, so the clamping above is what keeps every
        // read inside nv21.
        byte[] sub = cropNv21(nv21, origW, origH, left, top, w, h);
        DecodeResult r = processNv21(sub, w, h, rotationDegrees);
        if (r == null) return null;
        // 映射回原帧坐标
        if (r.boundingBox != null) {
            r.boundingBox = new Rect(
                    r.boundingBox.left + left, r.boundingBox.top + top,
                    r.boundingBox.right + left, r.boundingBox.bottom + top);
        }
        // Same in-place shift as decodeNv21, so the caller receives full-frame coordinates.
        if (r.cornerPoints != null) {
            for (Point p : r.cornerPoints) {
                p.x += left;
                p.y += top;
            }
        }
        // Overwrites the crop size that processNv21 stored, so consumers scale the box against the
        // full frame.
        r.imageWidth = origW;
        r.imageHeight = origH;
        // source 标记区域命中，便于上层 debug 统计
        r.source = "MLKit-region";
        return r;
    }

    // 辅助：从 (offX, offY) 起裁出 outW x outH 的 NV21 子图
    private static byte[] cropNv21(byte[] src, int w, int h, int offX, int offY, int outW, int outH) {
        // The output holds outW*outH*3/2 bytes: a full-resolution Y plane followed by a
        // half-height plane of interleaved V/U bytes, one pair for each 2x2 block of pixels.
        byte[] out = new byte[outW * outH * 3 / 2];
        // Y 区
        for (int y = 0; y < outH; y++)
            System.arraycopy(src, (offY + y) * w + offX, out, y * outW, outW);
        // UV 区 (交错)，按水平偏移 offX 取
        int srcUvOff = w * h;
        int dstUvOff = outW * outH;
        // Copies outH/2 rows of outW bytes. With offX and outW even, every copy starts on the V
        // byte of a pair, so the colours stay matched; for example, offX=160 starts each source
        // row at byte 160.
        for (int y = 0; y < outH / 2; y++) {
            for (int x = 0; x < outW; x += 2) {
                int si = srcUvOff + (offY / 2 + y) * w + (offX + x);
                int di = dstUvOff + y * outW + x;
                out[di]   = src[si];
                out[di+1] = src[si+1];
            }
        }
        return out;
    }

    /**
     * ZXing 后备解码：对扩展静区后的 ROI 区域解码。
     *
     * @param yuv   原 NV21 帧
     * @param w     原帧宽
     * @param h     原帧高
     * @param left  ROI 左
     * @param top   ROI 上
     * @param rw    ROI 宽（偶数，内部强制偶数）
     * @param rh    ROI 高（偶数，内部强制偶数）
     * @return 解码结果，失败返回 null
     */
    public DecodeResult decodeZxingNv21Region(byte[] yuv, int w, int h, int left, int top, int rw, int rh) {
        // Only a null buffer or a non-positive frame size is rejected here. The ROI values are
        // tidied up by the padding and clamping below.
        if (yuv == null || w <= 0 || h <= 0) return null;

        // 安全边距：扩展 ROI（保留条形码静区 + 上下裁切，防符标被截断）
        int safePadW = 20;  // 左右静区各扩20px（保留条场）
        int safePadH = 5;   // 上下微扩5px（防符标被截断）
        // Example: left=10 and rw=100 in a 640-wide frame give left=0 and rw=140. The window then
        // covers 0..140 instead of 10..110, so padding lost at the left edge shows up as extra
        // width on the right.
        left = Math.max(0, left - safePadW);
        rw = Math.min(w - left, rw + safePadW * 2);
        top = Math.max(0, top - safePadH);
        rh = Math.min(h - top, rh + safePadH * 2);

        // 安全裁剪
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (left + rw > w) rw = w - left;
        if (top + rh > h) rh = h - top;
        // Too-small regions are rejected before the even rounding, so a 17-pixel ROI passes and is
        // decoded as 16 pixels.
        if (rw < 16 || rh < 16) return null;

        // 安全裁剪后仍取偶数
        rw = rw & ~1;
        rh = rh & ~1;

        try {
            // Reads only the luminance part of the NV21 buffer, taking the window straight from
            // yuv without a copy; false means no horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    yuv, w, h, left, top, rw, rh, false);
            BinaryBitmap bitmap = new BinaryBitmap(
                    new HybridBinarizer(source));

            // A new hint map and reader are built on every call, so separate ZXing calls share no
            // state.
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39));

            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            // ZXing throws when nothing decodes, and the catch below turns any such failure into
            // null without logging.
            Result r = reader.decodeWithState(bitmap);

            DecodeResult dr = new DecodeResult();
            dr.text = r.getText();
            dr.imageWidth = w;
            dr.imageHeight = h;
            // ZXing 返回的坐标相对于裁剪后的区域，需要映射回原帧
            ResultPoint[] pts = r.getResultPoints();
            // The box is the bounding rectangle of the result points. For one-dimensional codes
            // these lie on the scanned row, so the box can be flat.
            if (pts != null && pts.length > 0) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
                int maxX = 0, maxY = 0;
                for (ResultPoint pt : pts) {
                    int px = (int)pt.getX() + left;
                    int py = (int)pt.getY() + top;
                    if (px < minX) minX = px;
                    if (py < minY) minY = py;
                    if (px > maxX) maxX = px;
                    if (py > maxY) maxY = py;
                }
                dr.boundingBox = new Rect(minX, minY, maxX, maxY);
            } else {
                // Without result points, the whole padded ROI is reported as the box.
                dr.boundingBox = new Rect(left, top, left + rw, top + rh);
            }
            dr.source = "ZXing";
            Log.d(TAG, "zxing OK: " + r.getText());
            return dr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ZBar 最终后备解码：对扩展静区后的 ROI 区域取 Y 平面解码。
     *
     * @param yuv   原 NV21 帧
     * @param w     原帧宽
     * @param h     原帧高
     * @param left  ROI 左
     * @param top   ROI 上
     * @param rw    ROI 宽（偶数，内部强制偶数）
     * @param rh    ROI 高（偶数，内部强制偶数）
     * @return 解码结果，失败返回 null
     */
    public DecodeResult decodeZBarNv21Region(byte[] yuv, int w, int h, int left, int top, int rw, int rh) {
        if (yuv == null || w <= 0 || h <= 0) return null;
        if (zbarScanner == null) return null;

        // 安全边距：扩展 ROI（保留条形码静区 + 上下裁切，防符标被截断）
        int safePadW = 20;  // 左右静区各扩20px（保留条场）
        int safePadH = 5;   // 上下微扩5px（防符标被截断）
        // The padding, clamping and rounding here match decodeZxingNv21Region, so both fallbacks
        // see the same window for the same ROI.
        left = Math.max(0, left - safePadW);
        rw = Math.min(w - left, rw + safePadW * 2);
        top = Math.max(0, top - safePadH);
        rh = Math.min(h - top, rh + safePadH * 2);

        // 安全裁剪
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (left + rw > w) rw = w - left;
        if (top + rh > h) rh = h - top;
        if (rw < 16 || rh < 16) return null;
        // 安全裁剪后仍取偶数
        rw = rw & ~1;
        rh = rh & ~1;

        // NV21 → 灰度（Y 平面直接取，UV 丢弃）
        byte[] gray = new byte[rw * rh];
        // Copies each ROI row out of the Y plane into a tight rw-wide buffer, since the Y800 image
        // is declared rw pixels wide with one byte per pixel.
        for (int y = 0; y < rh; y++) {
            System.arraycopy(yuv, (top + y) * w + left, gray, y * rw, rw);
        }

        try {
            // ZBar 灰度扫描（注意：ZBar Image 构造顺序是 width, height）
            Image barcode = new Image(rw, rh, "Y800");
            barcode.setData(gray);

            // scanImage returns the number of symbols found; 0 means no code, and the method
            // returns null without logging.
            int result = zbarScanner.scanImage(barcode);
            if (result == 0) return null;

            // 提取第一个非空结果
            SymbolSet symbols = zbarScanner.getResults();
            // Symbols with empty data are skipped and the first non-empty one wins. Its box is the
            // whole padded ROI, because symbol positions are never read.
            for (Symbol sym : symbols) {
                String text = sym.getData();
                if (text != null && !text.isEmpty()) {
                    DecodeResult dr = new DecodeResult();
                    dr.text = text;
                    dr.boundingBox = new Rect(left, top, left + rw, top + rh);
                    dr.imageWidth = w;
                    dr.imageHeight = h;
                    dr.source = "ZBar";
                    Log.d(TAG, "zbar OK: " + text);
                    return dr;
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "zbar err", e);
            return null;
        }
    }

    /**
     * 灰度帧解码：合成 NV21（UV 填中性值）后送 ML Kit。
     *
     * @param gray 灰度缓冲区
     * @param w    帧宽
     * @param h    帧高
     * @return 解码结果，失败返回 null
     */
    public DecodeResult decodeGray(byte[] gray, int w, int h) {
        // gray may be longer than w*h; the extra bytes are ignored.
        if (gray == null || w <= 0 || h <= 0) return null;
        if (gray.length < w * h) return null;
        // 手动合成 NV21（Y=gray + UV 填充 128）
        byte[] nv21 = new byte[w * h * 3 / 2];
        System.arraycopy(gray, 0, nv21, 0, w * h);
        // UV 填充为 128（中性灰）
        for (int i = w * h; i + 1 < nv21.length; i += 2) {
            // 128 is the zero point of each chroma channel, so the synthetic frame carries no
            // colour.
            nv21[i] = (byte) 128;
            nv21[i + 1] = (byte) 128;
        }
        // Rotation is fixed at 0 and no crop is applied, so coordinates refer to the w by h grey
        // image itself.
        DecodeResult result = processNv21(nv21, w, h, 0);
        if (result != null) result.source = "SR";
        return result;
    }

    /**
     * 纯灰度 ZBar 解码。
     *
     * @param gray 灰度缓冲区
     * @param w    帧宽
     * @param h    帧高
     * @return 解码结果，失败返回 null
     */
    public DecodeResult decodeZBarGray(byte[] gray, int w, int h) {
        // Passes the caller's buffer to ZBar directly without copying it, and always reports the
        // full image as the box.
        if (gray == null || w <= 0 || h <= 0 || zbarScanner == null) return null;
        if (gray.length < w * h) return null;
        try {
            Image barcode = new Image(w, h, "Y800");
            barcode.setData(gray);
            int result = zbarScanner.scanImage(barcode);
            if (result == 0) return null;
            SymbolSet symbols = zbarScanner.getResults();
            for (Symbol sym : symbols) {
                String text = sym.getData();
                if (text != null && !text.isEmpty()) {
                    DecodeResult dr = new DecodeResult();
                    dr.text = text;
                    dr.boundingBox = new Rect(0, 0, w, h);
                    dr.imageWidth = w;
                    dr.imageHeight = h;
                    dr.source = "SR-ZBar";
                    Log.d(TAG, "zbar-gray OK: " + text);
                    return dr;
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "zbar gray err", e);
            return null;
        }
    }
}
