/*
 * Draws a capture overlay: a filled background with a transparent window sized by templateRect and
 * centered in viewRect. On that window it adds a shade, an outline with two horizontal guide
 * lines, detected rectangles, template fields fitted into a single detected rectangle, and red
 * marks on quadrants flagged for glare. The caller drives the view through public fields and
 * setTemplate, then invalidates it. onSizeChanged reports the canvas size through the listener so
 * the caller can set those sizes. Each onDraw also records where the window sits as percentages of
 * the view.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.acquisitionapp.templates.TemplateItem;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.slantimagecapture.Candidate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class FastFillView extends View {

    /**
     * Each rectangle is stroked with the boxPaints entry at its own index; the first one also
     * anchors the template fields.
     */
    public Vector<Rect> detectedRects = new Vector<>();


    /**
     * Holds four stroke paints added in initPaints; index 0 is shared by the first detection and
     * all template fields.
     */
    private Vector<Paint> boxPaints = new Vector<>();
    public Paint shadePaint, greenStrokePaint, activeStrokePaint, errorPaint, backgroundPaint, clearPaint, glarePaint, textPaint;

    /**
     * viewRect is the area the window is centered in; templateRect supplies only the window size,
     * and its position is computed in onDraw.
     */
    public RectF viewRect, templateRect;
    /**
     * Converts detected-rectangle coordinates to view pixels when the template fields are placed.
     */
    public float scale;
    /**
     * Copied into the outline paints on every draw, so a change takes effect at the next
     * invalidate.
     */
    public float strokeWidth;

    private float halfStrokeWidth = strokeWidth / 2.0f;
    private boolean sidesOn = false;
    private float leftPercentage = 0, topPercentage = 0;
public boolean mirrored=true;
    public int topLeftGlare,topRightGlare,bottomLeftGlare,bottomRightGlare ;

    public boolean drawFieldsEnabled = true;
    public boolean drawDetectedRects = true;
    public boolean drawShade = true, showTopLeft, showTopRight, showBottomLeft, showBottomRight;

    public Paint fillPaint;

    public List<TemplateItem> templateFields = new ArrayList<>();
    public List<Candidate> detectedSlants = new ArrayList<>();
    public RectF templateSize;

    public float designWidth, designHeight;

    /**
     * Positions of the two guide lines, as percentages of the window height.
     */
    public float upperLinePercent,lowerLinePercent;
    public List<Point> cornerPoints = new ArrayList<>();
    private OnCanvasSizeFoundListener canvasSizeListener;
    public int topLeftFocus,topRightFocus,bottomLeftFocus,bottomRightFocus;
    private RectF topLeftRect,topRightRect,bottomLeftRect,bottomRightRect;

    public OnCanvasSizeFoundListener getOnCanvasSizeFound() {
        return this.canvasSizeListener;
    }

    public void setOnCanvasSizeFound(OnCanvasSizeFoundListener onCanvasSize) {
        this.canvasSizeListener = onCanvasSize;
    }

    public FastFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        // A software layer makes the CLEAR paint erase this view's pixels to transparent instead
        // of painting over them.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(canvasSizeListener != null)
            canvasSizeListener.onCanvasSizeChanged(w, h);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float scaleWidth = (canvas.getWidth()) / designWidth;
        float scaleHeight = (canvas.getHeight()) / designHeight;
        // Centers the window: a 1080-wide viewRect and a 900-wide templateRect give templateX 90.
        float templateX = (viewRect.width() - this.templateRect.width()) / 2.0f;
        float templateY = (viewRect.height() - this.templateRect.height()) / 2.0f;

        // Overwrites any value given through the setters on every draw; templateX 90 in a
        // 1080-pixel view gives about 8.33.
        leftPercentage = (templateX * 100) / ((float)getWidth());
        topPercentage = (templateY * 100) / ((float)getHeight());

        // draw background
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // clear the template area
        RectF templateRect = new RectF(templateX, templateY, templateX + this.templateRect.width(), templateY + this.templateRect.height());
        // Clearing after the background punches the window through it; drawing the background
        // later would cover the window again.
        canvas.drawRect(templateRect, clearPaint);

        if (drawShade) {
            // The shade must come after the clear, or the clear would erase it.
            canvas.drawRect(templateRect, shadePaint);
        }

        // quadrants of the template, used to mark glare
        float qWidth=this.templateRect.width()/2;
        float qHeight = this.templateRect.height()/2;
        // Each quadrant is half the window in both directions, so a 900x600 window gives 450x300
        // quadrants.
        topLeftRect = new RectF( templateX, templateY, templateX+qWidth, templateY+qHeight);
        topRightRect = new RectF(templateX+qWidth, templateY, templateX+ qWidth+qWidth, templateY+qHeight);
        bottomLeftRect = new RectF( templateX, templateY+qHeight, templateX+ qWidth, templateY+qHeight+qHeight);
        bottomRightRect = new RectF( templateX+ qWidth, templateY+qHeight, templateX+qWidth+qWidth, templateY+qHeight+qHeight);

        // The width is set here and not only in initPaints, because strokeWidth is still 0 when
        // initPaints runs.
        greenStrokePaint.setStrokeWidth(this.strokeWidth);
        activeStrokePaint.setStrokeWidth(this.strokeWidth);
        // draw template rect

        if (sidesOn) {
            canvas.drawRect(templateRect, activeStrokePaint);
            // Guide line y equals top plus height times percent over 100; with height 600 and
            // upperLinePercent 25, the line sits 150 below the top.
            canvas.drawLine(templateRect.left, templateRect.top + (templateRect.height() * (this.upperLinePercent / 100f)), templateRect.left + templateRect.width(), templateRect.top + (templateRect.height() * (this.upperLinePercent / 100f)), activeStrokePaint);
            canvas.drawLine(templateRect.left, templateRect.top + (templateRect.height() * (this.lowerLinePercent / 100f)), templateRect.left + templateRect.width(), templateRect.top + (templateRect.height() * (this.lowerLinePercent / 100f)), activeStrokePaint);
        } else {
            canvas.drawRect(templateRect, greenStrokePaint);
            canvas.drawLine(templateRect.left, templateRect.top + (templateRect.height() * (this.upperLinePercent / 100f)), templateRect.left + templateRect.width(), templateRect.top + (templateRect.height() * (this.upperLinePercent / 100f)), greenStrokePaint);
            canvas.drawLine(templateRect.left, templateRect.top + (templateRect.height() * (this.lowerLinePercent / 100f)), templateRect.left + templateRect.width(), templateRect.top + (templateRect.height() * (this.lowerLinePercent / 100f)), greenStrokePaint);
        }

        // draw detected rects
        if (this.drawDetectedRects) {
            // The index picks the paint, and boxPaints holds only four, so a fifth rectangle
            // raises IndexOutOfBoundsException; null entries are skipped but keep their index.
            for (int i = 0; i < this.detectedRects.size(); i++) {
                Rect r = this.detectedRects.get(i);
                if (r != null) {
                    if (mirrored) {
                        // Rectangles are drawn in their raw coordinates, without scale or window
                        // offset, unlike the field mapping below.
                        canvas.drawRect(r.x, r.y,  (r.x + r.width), r.y + r.height, boxPaints.get(i));
                    } else {
                        canvas.drawRect(r.x, r.y, r.x + r.width, r.y + r.height, boxPaints.get(i));
                    }
                }
            }
        }

        // draw template
        if (drawFieldsEnabled) {
            // Fields are placed only when there is exactly one detection. templateSize, set by
            // setTemplate, must exist by then, because it is read outside the per-field try.
            if (this.detectedRects.size() == 1 && templateFields != null) {
                    // draw matching rect
                    Rect rawRect = this.detectedRects.get(0);
                    // Maps into view space, e.g. templateX 90, rawRect.x 20 and scale 1.5 give
                    // 120.
                    float detectedX0 = (templateX + (float)rawRect.x * scale);
                    float detectedY0 = (templateY + (float)rawRect.y * scale);
                    float detectedX1 = (float) (templateX + rawRect.br().x * scale);
                    float detectedY1 = (float) (templateY + rawRect.br().y * scale);

                    RectF mappedRect = new RectF(detectedX0, detectedY0, detectedX1, detectedY1);
                    // Fits template coordinates to the mapped box: a mapped width of 600 over a
                    // templateSize width of 300 gives 2, so a field left of 10 lands 20 right of
                    // mappedRect.left.
                    float templateScaleX = mappedRect.width() / templateSize.width();
                    float templateScaleY = mappedRect.height() / templateSize.height();
                    for (TemplateItem item : templateFields) {
                        try {
                            canvas.drawRect((float) (mappedRect.left + item.box.left * templateScaleX),
                                    (float) (mappedRect.top + item.box.top * templateScaleY),
                                    (float) (mappedRect.left + item.box.right * templateScaleX),
                                    (float) (mappedRect.top + item.box.bottom * templateScaleY),
                                    boxPaints.get(0));
                        } catch (Throwable exc) {
                            // A failing field is logged and skipped, so the remaining fields still
                            // draw.
                            exc.printStackTrace();
                        }
                    }
            }
        }

        if(mirrored){

        // Mirrored: each flag marks its own quadrant.
        if(showTopLeft)   {
            canvas.drawRect(topLeftRect, glarePaint);

            // Debug text is drawn only when debugging is enabled, at the quadrant's left edge and
            // vertical center.
            if(ImageProcessingSDK.isEnableDebug())
            canvas.drawText("Glare : "+topLeftGlare+"\n Focus : "+topLeftFocus  , topLeftRect.left, topLeftRect.centerY(), textPaint);
        }
        if(showTopRight)   {
            canvas.drawRect(topRightRect, glarePaint);
            if(ImageProcessingSDK.isEnableDebug())

                canvas.drawText("Glare : "+topRightGlare+"\n Focus : "+topRightFocus  , topRightRect.left, topRightRect.centerY(), textPaint);
        }
        if(showBottomLeft)   {
            canvas.drawRect(bottomLeftRect, glarePaint);

            if(ImageProcessingSDK.isEnableDebug())

            canvas.drawText("Glare : "+bottomLeftGlare+"\n Focus : "+bottomLeftFocus  , bottomLeftRect.left, bottomLeftRect.centerY(), textPaint);
        }
        if(showBottomRight)   {
            canvas.drawRect(bottomRightRect, glarePaint);
            if(ImageProcessingSDK.isEnableDebug())
            canvas.drawText("Glare : "+bottomRightGlare+"\n Focus : "+bottomRightFocus  , bottomRightRect.left, bottomRightRect.centerY(), textPaint);
        }
        }
        else{
            //Non mirrored
            if(showTopLeft)   {
                // Not mirrored: the flags shift a quarter turn clockwise. Top-left marks the
                // top-right quadrant, top-right marks bottom-right, bottom-right marks
                // bottom-left, and bottom-left marks top-left; the debug text follows the drawn
                // rectangle.
                canvas.drawRect(topRightRect, glarePaint);

                if(ImageProcessingSDK.isEnableDebug())
                    canvas.drawText("Glare : "+topLeftGlare+"\n Focus : "+topLeftFocus  , topRightRect.left, topRightRect.centerY(), textPaint);
            }
            if(showTopRight)   {
                canvas.drawRect(bottomRightRect, glarePaint);
                if(ImageProcessingSDK.isEnableDebug())

                    canvas.drawText("Glare : "+topRightGlare+"\n Focus : "+topRightFocus  , bottomRightRect.left, bottomRightRect.centerY(), textPaint);
            }
            if(showBottomLeft)   {
                canvas.drawRect(topLeftRect, glarePaint);

                if(ImageProcessingSDK.isEnableDebug())

                    canvas.drawText("Glare : "+bottomLeftGlare+"\n Focus : "+bottomLeftFocus  , topLeftRect.left, topLeftRect.centerY(), textPaint);
            }
            if(showBottomRight)   {
                canvas.drawRect(bottomLeftRect, glarePaint);
                if(ImageProcessingSDK.isEnableDebug())
                    canvas.drawText("Glare : "+bottomRightGlare+"\n Focus : "+bottomRightFocus  , bottomLeftRect.left, bottomLeftRect.centerY(), textPaint);
            }



        }
    }

    public interface OnCanvasSizeFoundListener {
        void onCanvasSizeChanged(int w, int h);
    }

    protected void initPaints() {
        // Both are created empty so onDraw can run before the caller sizes them; with zero size
        // the window has no area.
        this.templateRect = new RectF();
        this.viewRect = new RectF();

        shadePaint = new Paint();
        shadePaint.setColor(Color.parseColor("#70000000"));
        shadePaint.setStyle(Paint.Style.FILL);

        this.greenStrokePaint = new Paint();
        this.greenStrokePaint.setColor(Color.parseColor("#ff00ff00"));
        this.greenStrokePaint.setStrokeWidth(this.strokeWidth);
        this.greenStrokePaint.setStyle(Paint.Style.STROKE);

        this.activeStrokePaint = new Paint();
        this.activeStrokePaint.setColor(Color.parseColor("#ff00ff00"));
        this.activeStrokePaint.setStrokeWidth(this.strokeWidth);
        this.activeStrokePaint.setStyle(Paint.Style.STROKE);


        glarePaint = new Paint();
        glarePaint.setColor(Color.parseColor("#ff0000"));
        glarePaint.setStrokeWidth(10);
        glarePaint.setStyle(Paint.Style.STROKE);


        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#ff0000"));
        textPaint.setStyle(Paint.Style.FILL);
        // text size in pixels

        textPaint.setTextSize(15f * getResources().getDisplayMetrics().density);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(Color.parseColor("#487D95"));

        // Order matters: index 0 strokes the first detection and every template field.
        boxPaints.add(createStrokePaint("#ff00ff00"));
        boxPaints.add(createStrokePaint("#ffffff00"));
        boxPaints.add(createStrokePaint("#ff0000ff"));
        boxPaints.add(createStrokePaint("#ff000000"));

        this.errorPaint = new Paint();
        this.errorPaint.setColor(Color.parseColor("#ffff0000"));
        this.errorPaint.setStrokeWidth(10);
        this.errorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        // CLEAR erases whatever lies under the shape, and anti-aliasing softens the window edges.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setColor(Color.YELLOW);
        fillPaint.setStyle(Paint.Style.FILL);


    }

    /**
     * Width is fixed at 2 and does not follow strokeWidth.
     */
    public Paint createStrokePaint(String color) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(color));
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public void setSidesOn(boolean set) {
        sidesOn = set;
    }

    /**
     * Replaces the fields with state.frames and sets templateSize to matchCount by totalCount;
     * onDraw uses this as the coordinate space for field bounds.
     */
    public void setTemplate(SessionState state) {
        try {
            templateFields.clear();
        } catch (Exception exc) {
            Log.d("SDK", "Overlay::: setTemplate exc " + exc);
        }
        // The raw cast skips element checks, so a non-TemplateItem element fails only when onDraw
        // iterates, outside the per-field try.
        templateFields.addAll((Collection<? extends TemplateItem>) (Collection) state.frames);
        templateSize = new RectF(0, 0, state.matchCount, state.totalCount);
    }

    public float getLeftPercentage() {
        // Holds the value from the last onDraw, unless a setter was called after it.
        return leftPercentage;
    }

    public void setLeftPercentage(float percentage) {
        leftPercentage = percentage;
    }

    public float getTopPercentage() {
        return topPercentage;
    }

    public void setTopPercentage(float percentage) {
        topPercentage = percentage;
    }
}
