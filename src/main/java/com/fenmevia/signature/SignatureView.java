/*
 * Signature pad: draws the pen strokes of touch events into an off-screen bitmap the size of the
 * view and shows it over the view's background. Each stroke segment is drawn with a width that
 * shrinks as the pen moves faster (speed from TimedPoint), smoothed against the previous segment so
 * the line does not jump in thickness. A tap without movement leaves a dot. The pad counts as empty
 * until something is drawn and again after clear().
 */
package com.fenmevia.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

	/**
	 * Weight of the newest speed against the previous one when smoothing.
	 */
	private static final float VELOCITY_FILTER_WEIGHT = 0.7f;

	private final float minWidth;
	private final float maxWidth;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap strokeBitmap;
	private Canvas strokeCanvas;
	private TimedPoint lastPoint;
	private float lastVelocity;
	private float lastWidth;
	private boolean moved;
	private boolean empty = true;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		minWidth = 1.5f * density;
		maxWidth = 4.5f * density;
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setPenColor(int color) {
		paint.setColor(color);
	}

	public void clear() {
		if (strokeBitmap != null) {
			strokeBitmap.eraseColor(Color.TRANSPARENT);
		}
		lastPoint = null;
		empty = true;
		invalidate();
	}

	public boolean isEmpty() {
		return empty;
	}

	/**
	 * Returns a copy of the strokes, transparent where nothing is drawn, the size of the view and
	 * at least 1x1, so a pad that has not been laid out yet still gives a bitmap.
	 */
	public Bitmap getSignatureBitmap() {
		Bitmap signature = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		if (strokeBitmap != null) {
			new Canvas(signature).drawBitmap(strokeBitmap, 0f, 0f, null);
		}
		return signature;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap resized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resized);
		if (strokeBitmap != null) {
			canvas.drawBitmap(strokeBitmap, 0f, 0f, null);
		}
		strokeBitmap = resized;
		strokeCanvas = canvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (strokeBitmap != null) {
			canvas.drawBitmap(strokeBitmap, 0f, 0f, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastPoint = new TimedPoint(event.getX(), event.getY(), event.getEventTime());
				lastVelocity = 0;
				lastWidth = (minWidth + maxWidth) / 2;
				moved = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getHistorySize(); i++) {
					addPoint(new TimedPoint(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i)));
				}
				addPoint(new TimedPoint(event.getX(), event.getY(), event.getEventTime()));
				return true;
			case MotionEvent.ACTION_UP:
				addPoint(new TimedPoint(event.getX(), event.getY(), event.getEventTime()));
				if (!moved && lastPoint != null && strokeCanvas != null) {
					// A tap leaves a dot of the middle width.
					Paint dot = new Paint(paint);
					dot.setStyle(Paint.Style.FILL);
					strokeCanvas.drawCircle(lastPoint.x, lastPoint.y, lastWidth / 2, dot);
					empty = false;
					invalidate();
				}
				lastPoint = null;
				return true;
			default:
				return false;
		}
	}

	private void addPoint(TimedPoint point) {
		if (lastPoint == null || strokeCanvas == null) {
			return;
		}
		if (point.x == lastPoint.x && point.y == lastPoint.y) {
			return;
		}
		float velocity = point.speedTo(lastPoint);
		// Points with the same time stamp give an infinite speed; the previous speed is kept.
		if (Float.isNaN(velocity) || Float.isInfinite(velocity)) {
			velocity = lastVelocity;
		}
		velocity = VELOCITY_FILTER_WEIGHT * velocity + (1 - VELOCITY_FILTER_WEIGHT) * lastVelocity;
		float width = Math.max(maxWidth / (velocity + 1), minWidth);
		paint.setStrokeWidth((width + lastWidth) / 2);
		strokeCanvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
		lastVelocity = velocity;
		lastWidth = width;
		lastPoint = point;
		moved = true;
		empty = false;
		invalidate();
	}
}
