/*
 * Checks that DocumentCaptureThread.evaluateQuad judges each quadrant of a card image on its own.
 * A clean card passes with no quadrant flagged. After one quadrant is painted over and a bright
 * spot is added to another, the card fails and exactly those two are flagged. The callback ignores
 * every event except the per-quadrant pass/fail and focus reports, which it copies into arrays for
 * the assertions.
 */
package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenmevia.testsupport.IdCards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentCaptureThreadTest {

    /**
     * Written by onGlareResult in the callback's argument order: top left, top right, bottom left,
     * bottom right.
     */
    private final boolean[] failed = new boolean[4];
    /**
     * Per-quadrant focus scores from onFocusValues, in the same corner order as failed.
     */
    private final int[] focus = new int[4];

    private final DocumentCaptureThread.FrameCallback callback = new DocumentCaptureThread.FrameCallback() {
        public void onCapture(Mat frame, ImageFrame result, boolean completed) { }
        public void onDocumentFound(boolean found) { }
        public void onFrame(Mat frame, ImageFrame result) { }
        public void onGlareResult(boolean tl, boolean tr, boolean bl, boolean br) {
            failed[0] = tl; failed[1] = tr; failed[2] = bl; failed[3] = br;
        }
        public void onFocusValues(int tl, int tr, int bl, int br) {
            focus[0] = tl; focus[1] = tr; focus[2] = bl; focus[3] = br;
        }
        public void onGlareValues(int tl, int tr, int bl, int br) { }
        public void onQualityResult(boolean failGlare, boolean failFocus) { }
    };

    /** Each quadrant of the document must be sharp and free of glare; a failing one is reported in its own place. */
    @Test
    public void evaluateQuad_glareAndBlurAreReportedForTheirQuadrants() {
        // OpenCV's native code must be loaded before any Mat is created or converted.
        OpenCVLoader.initDebug();
        // corner focus minimum 10, glare threshold 2 (the glare share is weighed by 7 / focus)
        DocumentCaptureThread thread = new DocumentCaptureThread(new FrameBuffer(), callback, null, 10, 20, 2,
                false, null, 0, false, false, 0, false, false);
        Bitmap card = IdCards.card(null, null);
        Mat document = new Mat();
        Utils.bitmapToMat(card, document);
        assertTrue(thread.evaluateQuad(document, 60, 0, 100));
        // A fresh boolean[4] is all false, so this asserts that no quadrant was flagged.
        assertArrayEquals(new boolean[4], failed);

        // a glare spot on the top right, nothing printed on the bottom left
        Canvas c = new Canvas(card);
        Paint p = new Paint();
        p.setColor(Color.rgb(232, 228, 216));
        // A flat fill in a card-like colour wipes out every edge in that area, so its focus score
        // falls.
        c.drawRect(0, 280, 440, 560, p);
        p.setColor(Color.WHITE);
        c.drawCircle(660, 140, 120, p);
        Utils.bitmapToMat(card, document);
        assertFalse(thread.evaluateQuad(document, 60, 0, 100));
        // The blurred bottom-left quadrant is flagged through onGlareResult as well, in its own
        // slot, next to the glare on the top right.
        assertArrayEquals(new boolean[]{false, true, true, false}, failed);
        // Bottom left must sit at or below the minimum of 10; the top right is left out because
        // the white spot decides its result.
        assertTrue(focus[2] <= 10 && focus[0] > 10 && focus[3] > 10);
    }
}
