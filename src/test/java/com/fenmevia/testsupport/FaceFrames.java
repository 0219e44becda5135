package com.fenmevia.testsupport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Camera frames made from a face photo for the face-capture job tests: the test resource
 * messi5.jpg (OpenCV's sample photo, from Debian's opencv-doc), whose face (about 34 px, centred
 * near 246,112) OpenCV's frontal-face and eye cascades find once it is enlarged. Needs Robolectric's
 * NATIVE graphics mode.
 */
public final class FaceFrames {

    /** Centre of the face in the photo. */
    public static final int FACE_X = 246, FACE_Y = 112;

    private FaceFrames() {
    }

    public static Bitmap photo() {
        try (InputStream in = FaceFrames.class.getResourceAsStream("/messi5.jpg")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The w x h part of the photo whose centre is dx, dy from the face centre, scaled (smoothly) to
     * outW x outH: an upright picture of the face.
     */
    public static Bitmap face(int w, int h, int dx, int dy, int outW, int outH) {
        Rect src = new Rect(FACE_X + dx - w / 2, FACE_Y + dy - h / 2, FACE_X + dx - w / 2 + w, FACE_Y + dy - h / 2 + h);
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(photo(), src, new Rect(0, 0, outW, outH), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** The picture in warm tones: every pixel's red lies 64 above its blue (a strongly coloured image). */
    public static Bitmap tinted(Bitmap b) {
        Bitmap out = b.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                int p = out.getPixel(x, y);
                int v = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000 * 3 / 4;
                out.setPixel(x, y, Color.rgb(v + 64, v + 16, v));
            }
        }
        return out;
    }

    /** The picture turned clockwise by degrees: an upright picture turned so a camera's turn makes it upright again. */
    public static Bitmap turned(Bitmap b, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }
}
