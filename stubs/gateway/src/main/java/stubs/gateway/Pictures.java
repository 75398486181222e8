/*
 * Part of the stand-in for the gateway server: the image work it does plainly. A label's
 * "training" is the colour histogram that the NPU image-model stand-in computes, and background
 * removal makes the pixels close to the corners' colour transparent.
 */
package stubs.gateway;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Pictures {

    private Pictures() {
    }

    /**
     * The 512-bin colour histogram of the image scaled to 224 x 224, as ClipHelper feeds the
     * image model: bin = (b>>5)*64 + (g>>5)*8 + (r>>5), counts divided by the pixel count. Fully
     * transparent pixels count as black, as Android reads them. Null when the file is no image.
     */
    static float[] histogram(File file) throws IOException {
        BufferedImage src = ImageIO.read(file);
        if (src == null) return null;
        BufferedImage img = new BufferedImage(224, 224, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, 224, 224, null);
        g.dispose();
        int[] counts = new int[512];
        for (int p : img.getRGB(0, 0, 224, 224, null, 0, 224)) {
            if ((p >>> 24) == 0) p = 0;
            counts[((p & 0xFF) >> 5) * 64 + (((p >> 8) & 0xFF) >> 5) * 8 + (((p >> 16) & 0xFF) >> 5)]++;
        }
        float[] h = new float[512];
        for (int i = 0; i < 512; i++) h[i] = counts[i] / (224f * 224f);
        return h;
    }

    /** The image as PNG with the pixels close to the corners' mean colour made transparent; null when the bytes are no image. */
    static byte[] removeBackground(byte[] bytes) throws IOException {
        BufferedImage src;
        try {
            src = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            src = null;
        }
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        int r = 0, g = 0, b = 0;
        for (int c : new int[] {src.getRGB(0, 0), src.getRGB(w - 1, 0), src.getRGB(0, h - 1), src.getRGB(w - 1, h - 1)}) {
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
        }
        r /= 4;
        g /= 4;
        b /= 4;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = src.getRGB(x, y);
                int d = Math.abs(((p >> 16) & 0xFF) - r) + Math.abs(((p >> 8) & 0xFF) - g) + Math.abs((p & 0xFF) - b);
                out.setRGB(x, y, d < 60 ? 0 : p | 0xFF000000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        return png.toByteArray();
    }
}
