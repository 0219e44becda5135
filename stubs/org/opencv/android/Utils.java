// Stand-in for org.opencv.android.Utils (the Android-only part of OpenCV): converts between
// Bitmaps and Mats through Bitmap.getPixels/setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills {@code mat} with the bitmap as an 8-bit RGBA image (CV_8UC4) of the bitmap's size. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes an 8-bit gray (CV_8UC1), RGB (CV_8UC3) or RGBA (CV_8UC4) mat of the bitmap's size into
     * the bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (mat.cols() != w || mat.rows() != h) {
            throw new CvException("matToBitmap: mat " + mat.cols() + "x" + mat.rows() + " does not match bitmap " + w + "x" + h);
        }
        int type = mat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new CvException("matToBitmap: unsupported mat type " + CvType.typeToString(type));
        }
        int channels = mat.channels();
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[w * h * channels];
        source.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            int r = data[o] & 0xff;
            int g = channels == 1 ? r : data[o + 1] & 0xff;
            int b = channels == 1 ? r : data[o + 2] & 0xff;
            int a = channels == 4 ? data[o + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        if (source != mat) source.release();
    }
}
