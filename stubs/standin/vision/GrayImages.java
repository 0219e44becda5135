/*
 * Own helper of the vision stand-ins in stubs/ (ML Kit and Mobile Vision); it stands in for no library
 * class. Loads the OpenCV natives (the real org.openpnp:opencv build) and turns the images those
 * stand-ins are handed (ARGB pixels, NV21 frames) into upright 8-bit gray OpenCV Mats, which is what
 * their engines (Haar cascades, tesseract) read.
 */
package standin.vision;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class GrayImages {

    private static boolean loaded;

    private GrayImages() {
    }

    public static synchronized void loadOpenCv() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
    }

    /** Luma (0.299 R + 0.587 G + 0.114 B) of each ARGB pixel. */
    public static byte[] fromArgb(int[] argb) {
        byte[] gray = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            gray[i] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
        }
        return gray;
    }

    /** The full-size luma plane an NV21 frame starts with. */
    public static byte[] fromNv21(byte[] nv21, int width, int height) {
        byte[] gray = new byte[width * height];
        System.arraycopy(nv21, 0, gray, 0, gray.length);
        return gray;
    }

    /**
     * A gray Mat of the given pixels, turned clockwise by rotationDegrees (0, 90, 180 or 270), the
     * turn that makes a camera image upright.
     */
    public static Mat upright(byte[] gray, int width, int height, int rotationDegrees) {
        loadOpenCv();
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, gray);
        switch (((rotationDegrees % 360) + 360) % 360) {
            case 90:
                Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE);
                break;
            case 180:
                Core.rotate(mat, mat, Core.ROTATE_180);
                break;
            case 270:
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE);
                break;
            default:
                break;
        }
        return mat;
    }
}
