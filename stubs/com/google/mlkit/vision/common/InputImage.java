/*
 * Stand-in for com.google.mlkit.vision.common.InputImage (ML Kit, Google-only). Holds the image a
 * recogniser is given: a Bitmap's ARGB pixels or an NV21 frame's luma plane, both copied when the
 * InputImage is made (the caller may reuse its buffer), plus the clockwise turn that makes the image
 * upright. The stand-in recognisers (text: tesseract, face: OpenCV Haar cascades) read it through
 * uprightGray(), so their boxes are in the upright image, as ML Kit's are.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

import java.nio.ByteBuffer;

import standin.vision.GrayImages;

public class InputImage {

    private final byte[] gray;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] gray, int width, int height, int rotationDegrees) {
        this.gray = gray;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new InputImage(GrayImages.fromArgb(argb), bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    /** format: an ImageFormat whose data starts with the full luma plane (NV21, YV12). */
    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        byte[] luma = new byte[width * height];
        ByteBuffer copy = byteBuffer.duplicate();
        copy.rewind();
        copy.get(luma);
        return new InputImage(luma, width, height, rotationDegrees);
    }

    /** format: an ImageFormat whose data starts with the full luma plane (NV21, YV12). */
    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        return new InputImage(GrayImages.fromNv21(byteArray, width, height), width, height, rotationDegrees);
    }

    /** The stand-in's hand-over to its recognisers: the image as an upright 8-bit gray Mat. */
    public Mat uprightGray() {
        return GrayImages.upright(gray, width, height, rotationDegrees);
    }
}
