/*
 * Draws a camera capture overlay: a solid background with a transparent window the size of
 * innerRect, centred within outerRect, plus an optional dim mask. On top of that it draws corner
 * brackets or full sides, guide lines, detected rectangles, template item boxes, per-quadrant
 * glare boxes and detected edge lines and points. Callers fill the public fields and lists, and
 * every onDraw pass reads them fresh and recomputes the window position and the left and top
 * percentages. Detected rects are drawn in raw canvas pixels, template boxes are mapped through
 * scale and the window offset, and lines and points are scaled from the source image size to the
 * canvas.
 */
package com.fenmevia.acquisitionapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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

/**
 * Custom View that draws an overlay with a transparent capture area and detection feedback.
 */
public class OverlayView extends View {

    /**
     * Callback that receives the view's new pixel size whenever onSizeChanged fires.
     */
    public interface OnCanvasSizeListener {
        public void onSizeFound(int width,int height);
    }

    public OnCanvasSizeListener getOnCanvasSizeFound() {
        return canvasSizeListener;
    }

    public void setOnCanvasSizeFound(OnCanvasSizeListener canvasSizeListener) {
        this.canvasSizeListener = canvasSizeListener;
    }

    private OnCanvasSizeListener canvasSizeListener;

    /**
     * Paints are created before the software layer is set, so every paint already exists when the
     * first draw happens.
     */
    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Reports every size change, including the first layout, to the listener if one is set; a
     * listener set after layout only hears later changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(canvasSizeListener != null) {
            canvasSizeListener.onSizeFound(w,h);
        }
    }

    /**
     * Only the widths and heights of innerRect and outerRect are read; onDraw computes the
     * window's position itself from their size difference.
     */
    public RectF innerRect, outerRect;
    public Paint cornerPaint, cornerPaintAlt, accentPaint, clearPaint, maskPaint, backgroundPaint, glareBoxPaint, textPaint,pointPaint;
    /**
     * Multiplier applied to a detected rect before it is offset into the window, when template
     * items are mapped onto it.
     */
    public float scale;
    public List<TemplateItem> templateItems = new ArrayList<>();
    public RectF templateBounds;
    public Vector<Rect> rects = new Vector<>();

    public boolean drawTemplateItems = true;

    public boolean drawRects = true;
    public boolean drawDimMask = true;
    public float strokeWidth;
    private float halfStrokeWidth = strokeWidth/2;


    private float leftPercentage=0;

    private float topPercentage=0;

    /**
     * Reflects the value computed on the last draw, since onDraw overwrites it on every pass.
     */
    public float getLeftPercentage() {
        return leftPercentage;
    }

    /**
     * A value set here lasts only until the next onDraw, which recomputes it from the rect sizes.
     */
    public void setLeftPercentage(float leftPercentage) {
        this.leftPercentage = leftPercentage;
    }

    public float getTopPercentage() {
        return topPercentage;
    }

    public void setTopPercentage(float topPercentage) {
        this.topPercentage = topPercentage;
    }

    /**
     * When true each glare flag lights its own quadrant; when false the quadrants are shifted one
     * step clockwise, as the else branch of onDraw shows.
     */
    public boolean swapGlareBoxes = true;
    public boolean showTopLeft, showTopRight, showBottomLeft, showBottomRight;
    public int topLeftFocus, topRightFocus, bottomLeftFocus, bottomRightFocus;
    public int topLeftGlare, topRightGlare, bottomLeftGlare, bottomRightGlare;
    /**
     * Holds exactly four paints, added in initPaints; the rect at index i is drawn with paint i.
     */
    private Vector<Paint> rectPaints = new Vector<>();
    private RectF topLeftBox, topRightBox, bottomLeftBox, bottomRightBox;

    public boolean hideCorners;
    public boolean showGuideLines;
    public List<Candidate> lines = new ArrayList<Candidate>();
    public List<Point> points = new ArrayList<Point>();

    public float sourceWidth, sourceHeight;

    public float guideTopPercent,guideBottomPercent;

    @Override
    protected void onDraw(Canvas canvas) {
	
	super.onDraw(canvas); 
	// sx and sy map source-image coordinates to canvas pixels, e.g. a 1080 px canvas over a 1920
	// px source gives sx = 0.5625; they are used only for lines and points.
	float sx = canvas.getWidth()/sourceWidth;
	float sy = canvas.getHeight()/sourceHeight;


        // Centring offsets: outer width 1000 and inner width 800 give offsetX = 100, so the window
        // spans 100 to 900.
        float offsetX = (outerRect.width() - innerRect.width()) / 2f;
        float offsetY = (outerRect.height() - innerRect.height()) / 2f;

        // Expresses the offset as a percent of the view size: offset 100 on a 1000 px wide view
        // gives leftPercentage = 10.
        leftPercentage=(offsetX*100)/getWidth();
        topPercentage=(offsetY*100)/getHeight();


        //Draw solid background
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        //Inner capture rect, centred in the outer rect
        RectF innerRect = new RectF(offsetX, offsetY, offsetX + this.innerRect.width(), offsetY + this.innerRect.height());


        //Draw inner rect as transparent
        canvas.drawRect(innerRect, clearPaint);

        // The mask is drawn after the clear, so the window shows through darkened rather than
        // fully open.
        if (drawDimMask) {
            canvas.drawRect(innerRect, maskPaint);
        }

        //Split the inner rect into four quadrant boxes
        float mi = innerRect.width() / 2f;
        // Half-width and half-height split the window into four equal quadrant boxes, which the
        // glare drawing reuses below.
        float me = innerRect.height() / 2f;
        topLeftBox = new RectF(offsetX, offsetY, offsetX + mi, offsetY + me);
        topRightBox = new RectF(offsetX + mi, offsetY, offsetX + mi + mi, offsetY + me);
        bottomLeftBox = new RectF(offsetX, offsetY + me, offsetX + mi, offsetY + me + me);
        bottomRightBox = new RectF(offsetX + mi, offsetY + me, offsetX + mi + mi, offsetY + me + me);

        // Stroke width is applied on each draw because strokeWidth is still zero when initPaints
        // runs in the constructor.
        cornerPaint.setStrokeWidth(strokeWidth);
        cornerPaintAlt.setStrokeWidth(strokeWidth);


        if (!hideCorners) {
            Path path = new Path();

            // Each bracket arm is 15% of the window width, for vertical arms too; an 800 px wide
            // window gives 120 px arms. With sidesOn, one arm of each path runs the whole side, so
            // the four paths together outline the full window.
            path.moveTo(offsetX, offsetY + innerRect.width() * 0.15f);
            path.lineTo(offsetX, offsetY);
            path.lineTo(sidesOn ? innerRect.right : innerRect.left + innerRect.width() * 0.15f, innerRect.top);

            if (sidesOn) {
                canvas.drawPath(path, cornerPaintAlt);
            } else {
                canvas.drawPath(path, cornerPaint);
            }

            path.reset();

            // Top-right corner: the top arm first, then the right side, which runs to the bottom
            // when sidesOn.
            path.moveTo(innerRect.right - innerRect.width() * 0.15f, innerRect.top);
            path.lineTo(innerRect.right, innerRect.top);
            path.lineTo(innerRect.right, sidesOn ? innerRect.bottom : innerRect.top + innerRect.width() * 0.15f);
            if (sidesOn) {
                canvas.drawPath(path, cornerPaintAlt);
            } else {
                canvas.drawPath(path, cornerPaint);
            }

            path.reset();

            // Bottom-right corner: with sidesOn the bottom arm spans the whole bottom edge to the
            // left corner.
            path.moveTo(innerRect.right, innerRect.bottom - innerRect.width() * 0.15f);
            path.lineTo(innerRect.right, innerRect.bottom);
            path.lineTo(sidesOn ? innerRect.left : innerRect.right - innerRect.width() * 0.15f, innerRect.bottom);
            if (sidesOn) {
                canvas.drawPath(path, cornerPaintAlt);
            } else {
                canvas.drawPath(path, cornerPaint);
            }

            path.reset();

            // Bottom-left corner: with sidesOn the left side starts at the top. The bottom arm
            // stays short because the previous path already covered the bottom edge.
            path.moveTo(innerRect.left, sidesOn ? innerRect.top : innerRect.bottom - innerRect.width() * 0.15f);
            path.lineTo(innerRect.left, innerRect.bottom);
            path.lineTo(innerRect.left + innerRect.width() * 0.15f, innerRect.bottom);
            if (sidesOn) {
                canvas.drawPath(path, cornerPaintAlt);
            } else {
                canvas.drawPath(path, cornerPaint);
            }
        }

        if(showGuideLines){
            if(sidesOn){
                canvas.drawRect(innerRect,cornerPaintAlt);
                canvas.drawLine(innerRect.left,innerRect.top+(innerRect.height()*(guideTopPercent/100)),innerRect.left+innerRect.width(),innerRect.top+(innerRect.height()*(guideTopPercent/100)),cornerPaintAlt);
                canvas.drawLine(innerRect.left,innerRect.top+(innerRect.height()*(guideBottomPercent/100)),innerRect.left+innerRect.width(),innerRect.top+(innerRect.height()*(guideBottomPercent/100)),cornerPaintAlt);
            }else {
                canvas.drawRect(innerRect,cornerPaint);
                canvas.drawLine(innerRect.left,innerRect.top+(innerRect.height()*(guideTopPercent/100)),innerRect.left+innerRect.width(),innerRect.top+(innerRect.height()*(guideTopPercent/100)),cornerPaint);
                canvas.drawLine(innerRect.left,innerRect.top+(innerRect.height()*(guideBottomPercent/100)),innerRect.left+innerRect.width(),innerRect.top+(innerRect.height()*(guideBottomPercent/100)),cornerPaint);
            }
        }


        //draw the detected rectangles
        if (drawRects) {

            // Rect coordinates are used as canvas pixels with no scaling or offset. Since only
            // four paints exist, rects may hold at most four entries, and null entries are
            // skipped.
            for (int i = 0; i < rects.size(); i++) {
                Rect rect = rects.get(i);
                if (rect != null) {

                    if (swapGlareBoxes) {
                        canvas.drawRect((float) rect.x, (float) rect.y, rect.x + (float) rect.width, (float) rect.y + rect.height, rectPaints.get(i));
                    } else {
                        canvas.drawRect((float) rect.x, (float) rect.y, rect.x + (float) rect.width, (float) rect.y + rect.height, rectPaints.get(i));
                    }

                }
            }

        }

        //Show template mapped to detection and frames
        if (drawTemplateItems && rects.size() == 1 && templateItems != null) {

            // The single detected rect is scaled by scale and shifted by the window offset, so
            // template boxes line up with the window.
            Rect rect = rects.get(0);

            RectF rectF = new RectF(offsetX + (float) rect.x * scale, offsetY + (float) rect.y * scale, (float) (offsetX + rect.br().x * scale), (float) (offsetY + scale * rect.br().y));

            // Template units are stretched to the mapped rect: rectF width 400 over templateBounds
            // width 200 gives dx = 2, so an item with box.left 50 starts 100 px right of
            // rectF.left. templateBounds comes from setTemplate, which must run before this branch
            // is reached.
            float dx = rectF.width() / templateBounds.width();
            float dy = rectF.height() / templateBounds.height();

            // Failures while drawing a single item are caught and printed, so one bad item does
            // not stop the rest or the remaining overlay.
            for (TemplateItem item : templateItems) {
                try {
                    canvas.drawRect((float) (rectF.left + item.box.left * dx), (float) (rectF.top + item.box.top * dy), (float) (rectF.left + item.box.right * dx), (float) (rectF.top + item.box.bottom * dy), rectPaints.get(0));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

//Draw all the red boxes
        if (swapGlareBoxes) {
            // Each glare flag fills its own quadrant. The glare and focus values are written at
            // the quadrant's left edge and vertical centre, but only when SDK debug is enabled.
            if (showTopLeft) {
                canvas.drawRect(topLeftBox, glareBoxPaint);  //draw the red box
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + topLeftGlare + "\n Focus : " + topLeftFocus, topLeftBox.left, topLeftBox.centerY(), textPaint); //draw the glare level
                }
            }
            if (showTopRight) {
                canvas.drawRect(topRightBox, glareBoxPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + topRightGlare + "\n Focus : " + topRightFocus, topRightBox.left, topRightBox.centerY(), textPaint);
                }
            }
            if (showBottomLeft) {
                canvas.drawRect(bottomLeftBox, glareBoxPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + bottomLeftGlare + "\n Focus : " + bottomLeftFocus, bottomLeftBox.left, bottomLeftBox.centerY(), textPaint);
                }
            }
            if (showBottomRight) {
                canvas.drawRect(bottomRightBox, glareBoxPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + bottomRightGlare + "\n Focus : " + bottomRightFocus, bottomRightBox.left, bottomRightBox.centerY(), textPaint);
                }
            }
        } else {
            // Shifted mapping: top-left flag goes to the top-right box, top-right to bottom-right,
            // bottom-left to top-left, and bottom-right to bottom-left. The text keeps the flag's
            // own glare and focus values.
            if (showTopLeft) {
                canvas.drawRect(topRightBox, glareBoxPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + topLeftGlare + "\n Focus : " + topLeftFocus, topRightBox.left, topRightBox.centerY(), textPaint);
                }
            }
            if (showTopRight) {
                canvas.drawRect(bottomRightBox, glareBoxPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + topRightGlare + "\n Focus : " + topRightFocus, bottomRightBox.left, bottomRightBox.centerY(), textPaint);
                }
            }
            if (showBottomLeft) {
                canvas.drawRect(topLeftBox, glareBoxPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + bottomLeftGlare + "\n Focus : " + bottomLeftFocus, topLeftBox.left, topLeftBox.centerY(), textPaint);
                }
            }
            if (showBottomRight) {
                canvas.drawRect(bottomLeftBox, glareBoxPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + bottomRightGlare + "\n Focus : " + bottomRightFocus, bottomLeftBox.left, bottomLeftBox.centerY(), textPaint);
                }
            }
        }


        // Exactly four candidates are read, in the order top, right, bottom, left. Any other count
        // draws nothing and leaves the list untouched.
        if (lines.size() == 4) {
            Candidate lineTop = lines.get(0);
            Candidate lineRight = lines.get(1);
            Candidate lineBottom = lines.get(2);
            Candidate lineLeft = lines.get(3);

            Paint paint = sidesOn ? cornerPaintAlt : cornerPaint;
            // Each line is scaled to the canvas and pushed 50 px outward, away from the window
            // centre, and its ends are lengthened by the same amount. For example, the top line
            // moves up 50 px and extends 50 px at each end.
            int off = 50;
            canvas.drawLine((float) lineTop.first.x * sx - off, (float)lineTop.first.y*sy-off, (float)lineTop.second.x*sx + off, (float)lineTop.second.y*sy-off, paint);
            canvas.drawLine((float)lineRight.first.x*sx + off, (float)lineRight.first.y*sy-off, (float)lineRight.second.x*sx + off, (float)lineRight.second.y*sy + off, paint);
            canvas.drawLine((float)lineBottom.first.x*sx+ off, (float) lineBottom.first.y*sy + off, (float)lineBottom.second.x*sx - off, (float)lineBottom.second.y*sy + off, paint);
            canvas.drawLine((float)lineLeft.first.x*sx - off, (float)lineLeft.first.y*sy + off, (float)lineLeft.second.x*sx - off, (float)lineLeft.second.y*sy - off, paint);

            // Clearing after drawing means the four edges appear for one frame only; the caller
            // must supply them again for the next pass.
            lines.clear();
        }


        //Draw the detected edge points
        for (int i = 0; i < (int)points.size(); i++) {
            Point point = points.get(i);
            canvas.drawCircle((float) point.x * sx, (float) point.y*sy, 10.0F, pointPaint);
        }
        if (points.size() == 4) {
            Point p0 = points.get(0);
            Point p1 = points.get(1);
            Point p2 = points.get(2);
            Point p3 = points.get(3);

            // An x of Double.MAX_VALUE marks a point as absent; the closed quadrilateral
            // p0→p1→p2→p3→p0 is drawn only when all four are present.
            if (p0.x!= Double.MAX_VALUE && p1.x!=Double.MAX_VALUE && p2.x!=Double.MAX_VALUE && p3.x!=Double.MAX_VALUE) {
                canvas.drawLine((float)p0.x*sx, (float)p0.y*sy, (float)p1.x*sx, (float)p1.y*sy, pointPaint);
                canvas.drawLine((float) p1.x * sx, (float) p1.y * sy, (float)p2.x * sx, (float)p2.y * sy, pointPaint);
                canvas.drawLine((float)p2.x * sx, (float)p2.y*sy, (float) p3.x * sx, (float)p3.y*sy, pointPaint);
                canvas.drawLine((float)p3.x * sx, (float)p3.y*sy, (float)p0.x*sx, (float) p0.y*sy, pointPaint);
            }
        }

    }

    protected void initPaints() {
        //Create rectangles and paints
        innerRect = new RectF();
        outerRect = new RectF();
        maskPaint = new Paint();
        // The mask colour carries alpha, so the window shows through darkened rather than blacked
        // out.
        maskPaint.setColor(Color.parseColor("#70000000"));
        maskPaint.setStyle(Paint.Style.FILL);

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.parseColor("#ff00ff00"));
        cornerPaint.setStrokeWidth(strokeWidth);
        cornerPaint.setStyle(Paint.Style.STROKE);

        cornerPaintAlt = new Paint();
        cornerPaintAlt.setColor(Color.parseColor("#ff00ff00"));
        cornerPaintAlt.setStrokeWidth(strokeWidth);
        cornerPaintAlt.setStyle(Paint.Style.STROKE);

        glareBoxPaint = new Paint();
        glareBoxPaint.setColor(Color.parseColor("#ff0000"));
        glareBoxPaint.setStrokeWidth(10f);
        glareBoxPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#ff0000"));
        textPaint.setStyle(Paint.Style.FILL);
        // Text size is 15 scaled by screen density, so it stays the same physical size across
        // displays.
        textPaint.setTextSize(15* getResources().getDisplayMetrics().density);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#487D95"));

        // The list order fixes which colour each detected rect index and the template boxes (index
        // 0) receive.
        rectPaints.add(createPaint("#ff00ff00"));
        rectPaints.add(createPaint("#ffffff00"));
        rectPaints.add(createPaint("#ff0000ff"));
        rectPaints.add(createPaint("#ff000000"));

        accentPaint = new Paint();
        accentPaint.setColor(Color.parseColor("#ffff0000"));
        accentPaint.setStrokeWidth(10f);
        accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        // CLEAR makes pixels transparent rather than painting a colour, which is what turns the
        // window area into a see-through cut-out.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        pointPaint =  new Paint();
        pointPaint.setColor(Color.YELLOW);
        pointPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Builds a 2 px outline paint from a colour string in a format Color.parseColor accepts.
     */
    public Paint createPaint(String color) {


        Paint paint = new Paint();
        paint.setColor(Color.parseColor(color));
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    /**
     * Switches corners, guides and edge lines to cornerPaintAlt and makes the corner brackets
     * trace full sides.
     */
    private boolean sidesOn = false;

    public void setSidesOn(boolean on) {
        sidesOn = on;
    }


    /**
     * Replaces the template items with the session's frames and sets the template coordinate space
     * used in onDraw: width = matchCount, height = totalCount.
     */
    public void setTemplate(SessionState sessionState) {
        try {
            templateItems.clear();
        } catch (Exception e) {
            Log.d("SDK","Overlay::: setTemplate exc "+e);
        }
        // The raw double cast compiles for any element type, so frames must actually contain
        // TemplateItem objects or the loop in onDraw fails when it reads them.
        templateItems.addAll((Collection<? extends TemplateItem>) (Collection) sessionState.frames);
        templateBounds = new RectF(0, 0, sessionState.matchCount, sessionState.totalCount);
    }
}
