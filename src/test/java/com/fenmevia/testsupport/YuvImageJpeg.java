package com.fenmevia.testsupport;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * JPEG encoding of camera frames for job tests: Robolectric's YuvImage.compressToJpeg writes nothing
 * (its native encoder is missing), so this shadow turns the NV21 frame (inside the rectangle) into
 * ARGB pixels and compresses them as a JPEG Bitmap, as the device encoder would. Needs native
 * graphics. Use with {@code @Config(shadows = YuvImageJpeg.class)}.
 */
@Implements(YuvImage.class)
public class YuvImageJpeg {

    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = image.getYuvData();
        int stride = image.getStrides()[0], uvStride = image.getStrides()[1], uvStart = stride * image.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int lum = (yuv[y * stride + x] & 0xff) - 16;
                int uv = uvStart + (y >> 1) * uvStride + (x & ~1);
                int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                int c = 1192 * Math.max(lum, 0);
                argb[i++] = 0xff000000 | clip(c + 1634 * v) << 16 | clip(c - 833 * v - 400 * u) << 8 | clip(c + 2066 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clip(int value) {
        return Math.min(255, Math.max(0, value >> 10));
    }
}
