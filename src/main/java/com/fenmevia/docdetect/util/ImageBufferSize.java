/*
 * Sizes of camera preview buffers and the conversion of their YUV 4:2:0 data to ARGB pixels
 * (BT.601 with luma 16..235, the camera's preview encoding).
 */
package com.fenmevia.docdetect.util;

public final class ImageBufferSize {

  // Largest value of a channel before the final shift: 2^18 - 1.
  private static final int MAX_CHANNEL_VALUE = 262143;

  private ImageBufferSize() {
  }

  /**
   * Bytes of an NV21 / YUV 4:2:0 frame: one luma byte a pixel and one V and one U byte for each
   * 2x2 block (odd sides round up).
   */
  public static int computeBufferSize(final int height, final int width) {
    final int ySize = width * height;
    final int uvSize = ((width + 1) / 2) * ((height + 1) / 2) * 2;
    return ySize + uvSize;
  }

  /** NV21 (the luma plane, then V and U interleaved at half resolution) to ARGB pixels. */
  public static void convertYuv420SpToArgb(
      final byte[] input, final int width, final int height, final int[] output) {
    final int frameSize = width * height;
    for (int j = 0, yp = 0; j < height; j++) {
      int uvp = frameSize + (j >> 1) * width;
      int u = 0;
      int v = 0;
      for (int i = 0; i < width; i++, yp++) {
        final int y = 0xff & input[yp];
        if ((i & 1) == 0) {
          v = 0xff & input[uvp++];
          u = 0xff & input[uvp++];
        }
        output[yp] = yuvToArgb(y, u, v);
      }
    }
  }

  /** The three planes of a YUV_420_888 image, with their row and pixel strides, to ARGB pixels. */
  public static void convertYuv420ToArgb(
      final byte[] yData, final byte[] uData, final byte[] vData,
      final int width, final int height,
      final int yRowStride, final int uvRowStride, final int uvPixelStride,
      final int[] out) {
    int yp = 0;
    for (int j = 0; j < height; j++) {
      final int pY = yRowStride * j;
      final int pUV = uvRowStride * (j >> 1);
      for (int i = 0; i < width; i++) {
        final int uvOffset = pUV + (i >> 1) * uvPixelStride;
        out[yp++] = yuvToArgb(0xff & yData[pY + i], 0xff & uData[uvOffset], 0xff & vData[uvOffset]);
      }
    }
  }

  private static int yuvToArgb(int y, int u, int v) {
    y = Math.max(y - 16, 0);
    u -= 128;
    v -= 128;

    // Fixed point with 10 fractional bits: 1.164 * 1024 = 1192 and so on.
    final int y1192 = 1192 * y;
    int r = y1192 + 1634 * v;
    int g = y1192 - 833 * v - 400 * u;
    int b = y1192 + 2066 * u;

    r = Math.min(MAX_CHANNEL_VALUE, Math.max(0, r));
    g = Math.min(MAX_CHANNEL_VALUE, Math.max(0, g));
    b = Math.min(MAX_CHANNEL_VALUE, Math.max(0, b));

    return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
  }
}
