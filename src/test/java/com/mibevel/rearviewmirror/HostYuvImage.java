/*
 * Converts an NV21 frame to a JPEG with plain Java. It reads the luma plane and the interleaved
 * chroma plane from the real YuvImage, applies the BT.601 YUV-to-RGB formulas per pixel into a
 * BufferedImage the size of the rectangle, and has ImageIO write it.
 */
package com.mibevel.rearviewmirror;

import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The host's part: a phone's YuvImage writes an NV21 frame as a JPEG, which Robolectric's doesn't (it returns false). */
@Implements(YuvImage.class)
public class HostYuvImage {
    @RealObject YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] d = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // NV21 keeps w*h luma bytes, then one V,U pair per 2x2 block, so both y/2 and an
                // even x locate the pair; for w=640, pixel (5,3) reads its pair at 640*h + 640 +
                // 4.
                int lum = d[y * w + x] & 0xff, uv = w * h + (y / 2) * w + (x & ~1);
                int v = (d[uv] & 0xff) - 128, u = (d[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402 * v), g = clamp(lum - 0.344 * u - 0.714 * v), b = clamp(lum + 1.772 * u);
                image.setRGB(x - rect.left, y - rect.top, r << 16 | g << 8 | b);
            }
        }
        try {
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps a channel in 0..255 so the shift into the RGB int cannot spill into its neighbour;
     * luma 250 with v=100 gives 390.2 and becomes 255.
     */
    static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
