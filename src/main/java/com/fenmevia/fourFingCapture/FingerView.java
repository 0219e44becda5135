/*
 * Draws a set of rectangles and an optional search rectangle as outlines in one stroke paint.
 * setRectangles replaces the set on the main thread and redraws; the search rectangle is
 * recomputed from the three percent fields on each draw.
 */
package com.fenmevia.fourFingCapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class FingerView extends View {

    private Paint paint;
    private final List<Rect> rectangles = new ArrayList<>();

    /**
     * Read on each draw, but setting them does not redraw; any of them at 0 disables the search
     * rectangle.
     */
    public int topPercent = 0;
    public int bottomPercent = 0;
    public int sidePercent = 0;

    public FingerView(Context context) {
        super(context);
        initPaint(context, null);
    }

    public FingerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    public FingerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context, attrs);
    }

    private void initPaint(final Context context, final AttributeSet attrs) {
        paint = new Paint();
        paint.setColor(Color.rgb(0x40, 0xe0, 0xd0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    /**
     * Throws IllegalThreadStateException off the main thread. The Rect references are copied into
     * this view's own list, so later changes to the caller's list do not affect it.
     */
    public void setRectangles(@NonNull final List<Rect> rectanglesList) {
        this.checkMainThread();
        this.rectangles.clear();
        for (final Rect r : rectanglesList) {
            this.rectangles.add(r);
        }
        this.invalidate();
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        for (final Rect r : this.rectangles) {
            canvas.drawRect(r, this.paint);
        }
        final Rect searchRect = this.getSearchRectangle();
        if (null != searchRect) {
            canvas.drawRect(searchRect, this.paint);
        }
    }

    private void checkMainThread() {
        if(Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalThreadStateException("This method must be called from the main thread");
        }
    }

    /**
     * topPercent and bottomPercent are insets from the top and bottom edges, sidePercent from both
     * sides, in integer arithmetic: a 1000 by 2000 view with 10, 20 and 5 gives Rect(50, 200, 950,
     * 1600).
     */
    public Rect getSearchRectangle() {
        int width = this.getWidth();
        int height = this.getHeight();
        if(this.topPercent != 0 && this.bottomPercent != 0 && this.sidePercent != 0) {
            int topY = height * this.topPercent / 100;
            int bottomY = height * this.bottomPercent / 100;
            int x = width * this.sidePercent / 100;
            return new Rect(x, topY, width - x, height - bottomY);
        } else {
            return null;
        }
    }

    public int getViewWidth() {
        return this.getWidth();
    }

    public int getViewHeight() {
        return this.getHeight();
    }
}
