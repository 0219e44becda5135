/*
 * Own helper of the fingerprint-reader stand-ins in stubs/ (Morpho, Futronic, IBScan); it stands in for no
 * library class. Turns the finger image a run or test lays on a reader into the reader's 8-bit gray sensor
 * image, and rates such an image the way the Futronic and IBScan stand-ins report their quality.
 */
package standin.finger;

import android.graphics.Bitmap;

public final class SensorImages {

    private static final int BLOCK = 16;

    private SensorImages() {
    }

    /** The image's 8-bit gray rows (luma 0.299 R + 0.587 G + 0.114 B). */
    public static byte[] gray(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            gray[i] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
        }
        return gray;
    }

    /** Gray rows of width x height scaled (nearest pixel) to the sensor's sensorWidth x sensorHeight. */
    public static byte[] scale(byte[] gray, int width, int height, int sensorWidth, int sensorHeight) {
        byte[] scaled = new byte[sensorWidth * sensorHeight];
        for (int y = 0; y < sensorHeight; y++) {
            int sy = y * height / sensorHeight;
            for (int x = 0; x < sensorWidth; x++) {
                scaled[y * sensorWidth + x] = gray[sy * width + x * width / sensorWidth];
            }
        }
        return scaled;
    }

    /**
     * The reader's quality score, 1 (best) to 5, from how much of the sensor the finger covers (16x16 blocks
     * whose gray deviation is 12 or more) and how sharp its ridges are (mean gradient in those blocks);
     * 0 when no finger (under 5 % of the blocks).
     */
    public static int qualityScore(byte[] image, int width, int height, int pitch) {
        int blocks = 0;
        int fingerBlocks = 0;
        long gradientSum = 0;
        long gradientCount = 0;
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                blocks++;
                long sum = 0;
                long sumSq = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int v = image[y * pitch + x] & 0xFF;
                        sum += v;
                        sumSq += v * v;
                    }
                }
                double mean = sum / (double) (BLOCK * BLOCK);
                double deviation = Math.sqrt(Math.max(0, sumSq / (double) (BLOCK * BLOCK) - mean * mean));
                if (deviation < 12) {
                    continue;
                }
                fingerBlocks++;
                for (int y = by; y < by + BLOCK - 1; y++) {
                    for (int x = bx; x < bx + BLOCK - 1; x++) {
                        int v = image[y * pitch + x] & 0xFF;
                        gradientSum += Math.abs(v - (image[y * pitch + x + 1] & 0xFF))
                                + Math.abs(v - (image[(y + 1) * pitch + x] & 0xFF));
                        gradientCount++;
                    }
                }
            }
        }
        if (blocks == 0 || fingerBlocks * 20 < blocks) {
            return 0;
        }
        double cover = fingerBlocks / (double) blocks;
        double contrast = gradientSum / (double) gradientCount;
        if (cover >= 0.5 && contrast >= 30) return 1;
        if (cover >= 0.35 && contrast >= 20) return 2;
        if (cover >= 0.2 && contrast >= 12) return 3;
        if (contrast >= 6) return 4;
        return 5;
    }
}
