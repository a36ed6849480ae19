package com.zentenia.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in, not app code: Robolectric does not implement YuvImage.compressToJpeg (it returns false and
 * writes nothing). This shadow turns the NV21 rectangle into RGB (full-range BT.601, as a JPEG stores YCbCr)
 * and compresses it with Bitmap.compress. Registered in src/test/resources/robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int[] strides = real.getStrides();
        // NV21 holds the whole Y plane first, so the interleaved VU plane starts after strides[0]
        // * height bytes. For example, stride 640 and height 480 start it at byte 307200.
        int vuStart = strides[0] * real.getHeight();
        int w = rect.width();
        int h = rect.height();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = rect.left + x;
                int py = rect.top + y;
                int lum = yuv[py * strides[0] + px] & 0xff;
                // Each VU pair serves a 2 x 2 block of pixels. py / 2 picks its row, and px & ~1
                // rounds x down to even, so column 5 reads the pair at 4.
                int vu = vuStart + (py / 2) * strides[1] + (px & ~1);
                // NV21 puts V before U.
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                // Alpha is forced opaque. clamp keeps each channel within 0 to 255, so no shift
                // spills into the next channel.
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * For example, lum 255 with v 127 gives about 433, which is stored as 255.
     */
    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
