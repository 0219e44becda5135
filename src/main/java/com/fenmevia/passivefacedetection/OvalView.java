/*
 * Draws a translucent white overlay across the whole view with a clear oval hole and a coloured
 * oval border, typically framing a region over content behind it. Callers position and restyle it
 * through the public fields `ovalRect`, `strokeColor`, `overlayPaint` and `shown`, which `onDraw`
 * reads on each pass. Changes appear on the next draw.
 */
package com.fenmevia.passivefacedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OvalView extends View {

    private Paint clearPaint, strokePaint;
    public Paint overlayPaint;
    public int strokeColor = Color.GRAY;
    public RectF ovalRect = new RectF();
    public boolean shown = true;

    public OvalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A software layer gives the view its own bitmap, so the CLEAR paint erases only pixels
        // drawn here rather than leaving an opaque hole.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#FFFFFF"));
        // Alpha 95 of 255 makes the overlay roughly 37% opaque.
        overlayPaint.setAlpha(95);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10f);
    }

    // Called whenever the view needs to draw itself
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When `shown` is false nothing is painted, leaving the view fully transparent.
        if(shown) {
            // Colour is applied at draw time so a new `strokeColor` takes effect on the next draw.
            strokePaint.setColor(strokeColor);
            // Semi-transparent background
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            // Oval to carve out of the overlay
            canvas.drawOval(ovalRect, clearPaint);
            // Border for oval
            canvas.drawOval(ovalRect, strokePaint);
        }
    }

}
