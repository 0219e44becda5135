/*
 * Draws the processed camera frame (upright, mirrored for the front camera as the activity builds
 * it) over the whole overlay.
 */
package com.fenmevia.facedetection.mlkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class OverlayImageGraphic extends GraphicOverlay.Graphic {

    private final Bitmap bitmap;

    public OverlayImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
