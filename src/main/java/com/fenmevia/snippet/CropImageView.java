/*
 * Shows a bitmap with a crop window over it that the user moves and resizes by touch: a touch near
 * a corner drags that corner, a touch inside the window moves it, a touch outside starts a new
 * window from that point. The window covers the middle half of the image when a bitmap is set.
 * getCroppedRect gives the window in bitmap pixels (through the view's image matrix, so any scale
 * type works) and getCroppedImage the bitmap cut to it.
 */
package com.fenmevia.snippet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class CropImageView extends ImageView {

    /** A crop window in bitmap pixels. */
    public static class CropRect {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public CropRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_CORNER = 2;

    private Bitmap bitmap;
    /** The window in bitmap pixels, always inside the bitmap with left < right and top < bottom. */
    private final RectF window = new RectF();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private int mode = MODE_NONE;
    /** The corner fixed while another is dragged, in bitmap pixels. */
    private float anchorX, anchorY;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(Color.argb(120, 0, 0, 0));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) {
            window.set(bm.getWidth() / 4f, bm.getHeight() / 4f, bm.getWidth() * 3 / 4f, bm.getHeight() * 3 / 4f);
        }
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public CropRect getCroppedRect() {
        return new CropRect(Math.round(window.left), Math.round(window.top), Math.round(window.right), Math.round(window.bottom));
    }

    public Bitmap getCroppedImage() {
        CropRect r = getCroppedRect();
        return Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.right - r.left), Math.max(1, r.bottom - r.top));
    }

    /** The window on screen. */
    private RectF windowOnView() {
        RectF onView = new RectF(window);
        getImageMatrix().mapRect(onView);
        onView.offset(getPaddingLeft(), getPaddingTop());
        return onView;
    }

    /** A point of the view in bitmap pixels, clamped to the bitmap. */
    private float[] toBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] point = {x - getPaddingLeft(), y - getPaddingTop()};
        inverse.mapPoints(point);
        point[0] = Math.max(0, Math.min(bitmap.getWidth(), point[0]));
        point[1] = Math.max(0, Math.min(bitmap.getHeight(), point[1]));
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF frame = windowOnView();
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] p = toBitmap(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                RectF frame = windowOnView();
                float reach = 24 * getResources().getDisplayMetrics().density;
                float x = event.getX(), y = event.getY();
                boolean nearLeft = Math.abs(x - frame.left) < reach, nearRight = Math.abs(x - frame.right) < reach;
                boolean nearTop = Math.abs(y - frame.top) < reach, nearBottom = Math.abs(y - frame.bottom) < reach;
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    // The opposite corner stays where it is.
                    mode = MODE_CORNER;
                    anchorX = nearLeft ? window.right : window.left;
                    anchorY = nearTop ? window.bottom : window.top;
                } else if (frame.contains(x, y)) {
                    mode = MODE_MOVE;
                } else {
                    mode = MODE_CORNER;
                    anchorX = p[0];
                    anchorY = p[1];
                }
                lastX = p[0];
                lastY = p[1];
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == MODE_CORNER) {
                    if (Math.abs(p[0] - anchorX) >= 1 && Math.abs(p[1] - anchorY) >= 1) {
                        window.set(Math.min(anchorX, p[0]), Math.min(anchorY, p[1]), Math.max(anchorX, p[0]), Math.max(anchorY, p[1]));
                    }
                } else if (mode == MODE_MOVE) {
                    float dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, p[0] - lastX));
                    float dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, p[1] - lastY));
                    window.offset(dx, dy);
                }
                lastX = p[0];
                lastY = p[1];
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
