/*
 * Own helper of the camera stand-ins in stubs/ (Fotoapparat and OpenCV's JavaCameraView); it stands in for no
 * library class. Reads the frame source a run or test sets (a list of bitmaps, or a folder of images taken in
 * file-name order) and turns a frame's pixels into the NV21 bytes a camera delivers.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FrameSource {

    private FrameSource() {
    }

    /** The source's images of at least 2 x 2 pixels: the list when one is set, else the folder's images. */
    public static List<Bitmap> read(List<Bitmap> frames, File folder) {
        List<Bitmap> images = new ArrayList<>();
        if (frames != null) {
            for (Bitmap b : frames) {
                if (b != null && b.getWidth() >= 2 && b.getHeight() >= 2) images.add(b);
            }
        } else if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    Bitmap b = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
                    if (b != null && b.getWidth() >= 2 && b.getHeight() >= 2) images.add(b);
                }
            }
        }
        return images;
    }

    /** ARGB pixels (even width and height) to NV21: BT.601 luma, then V/U of each 2x2 block. */
    public static byte[] toNv21(int[] argb, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            out[i] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
        }
        int uv = width * height;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int p = argb[(y + k / 2) * width + x + k % 2];
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                out[uv++] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                out[uv++] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
            }
        }
        return out;
    }
}
