/*
 * A view laid over the camera preview that draws a set of graphics. The frame processor clears it
 * and adds the graphics of each processed frame, then asks for a redraw.
 * setCameraInfo gives the size of the upright camera image and the camera facing, so graphics can
 * map image coordinates onto the view: scaled to the view's size and, for the front camera,
 * mirrored, as the front preview is shown.
 */
package com.fenmevia.facedetection.mlkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    private int facing = 0;

    /** One item drawn on the overlay. */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** The overlay this graphic belongs to. */
        public GraphicOverlay getOverlay() {
            return overlay;
        }

        /** A horizontal distance in image pixels, in view pixels. */
        public float scaleX(float x) {
            return overlay.imageWidth > 0 ? x * overlay.getWidth() / overlay.imageWidth : x;
        }

        /** A vertical distance in image pixels, in view pixels. */
        public float scaleY(float y) {
            return overlay.imageHeight > 0 ? y * overlay.getHeight() / overlay.imageHeight : y;
        }

        /** An image x coordinate as a view x coordinate (mirrored for the front camera). */
        public float translateX(float x) {
            if (overlay.facing == 1) {
                return overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        /** An image y coordinate as a view y coordinate. */
        public float translateY(float y) {
            return scaleY(y);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Removes all graphics. */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    /** Size of the upright camera image and facing (0 back, 1 front). */
    public void setCameraInfo(int imageWidth, int imageHeight, int facing) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
