/*
 * Draws the capture overlay: a translucent fill across the view with a transparent hand window cut
 * out by a CLEAR paint, shaped as a rectangle with one rounded end whose side follows leftHand,
 * plus a rating label beside each traced finger. onDraw rebuilds everything from fields on each
 * pass. handRect, read as percentages of the canvas, places the window, and the model supplied
 * through setHand or updateHand provides the finger traces and scores. With showDebug set it also
 * draws the traces as polylines, and it outlines any entries in regions.
 */
package com.fenmevia.fourFingCapture;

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

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

public class CustomView extends View {

    private Paint        strokePaint;
    public Paint            maskPaint;
    public Paint yellowPaint;
    public Paint grayPaint;
    public Paint clearPaint;
    public Paint textPaint;


    private Path         path;
    private ArrayList<Point> points;
    private FingerSegmenter fingerModel;
    /**
     * Read by onDraw as percentages, not pixels: x and y give the left and top edges, width and
     * height give the right and bottom edges, each as a percent of canvas width or height.
     */
    private Rect handRect;
    private boolean leftHand;

    /**
     * Bounds are fractions of the view size; onDraw multiplies them by getWidth() and getHeight().
     */
    public List<FingerMarker> regions = new Vector<>();
    private Paint            labelPaint;
    private int fairColor = Color.parseColor("#ff7f00");
    private boolean showDebug;
    /**
     * Percent of canvas width removed from the straight end of the window: added to the left edge
     * for a left hand, taken off the right edge for a right hand.
     */
    private double bottomMaskPercentage;
    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        path         = new Path();
        points       = new ArrayList<Point>();
        fingerModel = new FingerSegmenter(new Size(0,0));
        strokePaint  = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(5.f);
        handRect = new Rect(0,0,100,100);
        showDebug = false;

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(5.f);
        textPaint.setTextSize((float) (18 * getResources().getDisplayMetrics().density));

        yellowPaint  = new Paint();
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStrokeWidth(5.f);

        grayPaint  = new Paint();
        grayPaint.setStyle(Paint.Style.STROKE);
        grayPaint.setColor(Color.LTGRAY);
        grayPaint.setStrokeWidth(10.f);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.parseColor("#80487D95"));

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR erases to transparent instead of painting, which is how the window is cut out of
        // the mask fill.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeWidth(5.f);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setTextSize(50.f);

        // Draws into a software layer so the CLEAR paint erases this view's own pixels down to
        // transparency, letting whatever lies beneath the view show through the window.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Model space is rotated onto the canvas: model height maps to canvas width and model
        // width to canvas height. A 640 by 480 model on a 1080 by 1440 canvas gives 2.25 for both.
        float scaleX = ((float) canvas.getWidth()) / ((float) fingerModel.size.height);
        float scaleY = ((float) canvas.getHeight()) / ((float) fingerModel.size.width);
        path.reset();

        float maskRatio = 50;
        // The whole view is filled first; the clear drawing below then removes the window from it,
        // so this order matters.
        canvas.drawRect(0, 0,
                canvas.getWidth(), canvas.getHeight(),
                maskPaint);

        if(leftHand){
            textPaint.setTextAlign(Paint.Align.LEFT);
            // maskRatio of 50 gives masked = 50, so the rounded end's bounding box starts at half
            // of the right edge's x coordinate.
            float masked = 100 - (maskRatio);
            // Example: handRect (10, 20, 90, 80) with bottomMaskPercentage 0 on a 1000 by 2000
            // canvas gives left 100, top 400, right 900, bottom 1600.
            float left = (float) (canvas.getWidth() * ((handRect.x+bottomMaskPercentage) / 100));
            float top = (float) (canvas.getHeight() * (handRect.y / 100.0));
            float right = (float) (canvas.getWidth() * (handRect.width / 100.0));
            float bottom = (float) (canvas.getHeight() * (handRect.height / 100.0));
            RectF fullRect = new RectF(left, top, right, bottom);
            // Continuing the example, rightRect spans x 450 to 900 and leftRect ends at its
            // centre, 675, so the straight part and the half-oval meet without a gap.
            RectF rightRect = new RectF( ( (float)(right*(masked/100)) ), top, right, bottom);
            RectF leftRect = new RectF(left, top,  (rightRect.left+rightRect.width()/2) , bottom);
            // Starting at 270 degrees (top) and sweeping 180 clockwise draws the right half of the
            // oval; with useCenter false the fill closes along the vertical chord, giving the
            // rounded right end.
            canvas.drawArc(rightRect, 270, 180, false, clearPaint);
            canvas.drawRect(leftRect, clearPaint);

            float fingerHeight = fullRect.height()/fingerModel.fingerTraces.size();
            float width = (float) canvas.getWidth();

            RectF fingerRect = null;

            for (int i = 0; i < fingerModel.fingerTraces.size(); i++) {
                if(fingerModel.fingerTraces.get(i).leftPoints.size() > 0) {
                    // Slots stack downward from the window top and are taken only by traces with
                    // left points, so skipped traces leave no gap: with 4 traces in 1200 pixels
                    // and trace 1 empty, traces 0, 2 and 3 take 0-300, 300-600 and 600-900 below
                    // the top. Each label area runs from the window's right edge to the canvas
                    // edge.
                    if(fingerRect == null)
                        fingerRect = new RectF(right, top, width, top + fingerHeight);
                    else
                        fingerRect = new RectF(right, fingerRect.bottom, width, fingerRect.bottom + fingerHeight);

                    // The slot is taken before this block, so an exception here, for instance from
                    // reading fingerWidths or fingerOffsets at index i, is logged and leaves that
                    // slot unlabelled.
                    try {
                        // sending color to specific finger
                        float scoreColor = (float) fingerModel.fingerTraces.get(i).score;
                        int scoringIndex = (fingerModel.fingerWidths.get(i) + fingerModel.fingerOffsets.get(i)) / 2;

                        // Bands: above 60 excellent, above 50 up to 60 good, above 30 up to 50
                        // fair, 30 or less poor; a default score of -1 shows poor and a NaN score
                        // matches no branch. yellowPaint takes the same colour as the label.
                        if (scoreColor > 60) {
                            // assign green color
                            textPaint.setColor(Color.GREEN);
                            drawLabel(getContext().getString(R.string.excellent), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(Color.GREEN);
                        } else if (scoreColor > 50 && scoreColor <= 60) {
                            textPaint.setColor(Color.GREEN);
                            drawLabel(getContext().getString(R.string.good), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(Color.GREEN);
                        } else if (scoreColor > 30 && scoreColor <= 50) {
                            textPaint.setColor(fairColor);
                            drawLabel(getContext().getString(R.string.fair), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(fairColor);
                        } else if (scoreColor <= 30) {
                            textPaint.setColor(Color.RED);
                            drawLabel(getContext().getString(R.string.poor), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(Color.RED);
                        }
                    }catch (Exception e){
                    Log.d("CustomView 4F", "" + e);
                    }

                }
            }
        } else { // right hand
            // Mirror of the left-hand case: the rounded end is on the left (a -180 sweep from the
            // top runs counterclockwise), and labels are right-aligned so they end at the window's
            // left edge.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            float masked = 100 - (maskRatio);
            float left = (float) (canvas.getWidth() * (handRect.x / 100.0));
            float top = (float) (canvas.getHeight() * (handRect.y / 100.0));
            float right = (float) (canvas.getWidth() * (handRect.width / 100.0));
            float bottom = (float) (canvas.getHeight() * (handRect.height / 100.0));
            RectF fullRect = new RectF(left, top, right, bottom);

            RectF leftRect = new RectF(left, top, (float) ((right * masked) / 100), bottom);
            // rightRect starts at leftRect's horizontal centre and its right edge is pulled in by
            // bottomMaskPercentage of the canvas width, truncated to whole pixels.
            RectF rightRect = new RectF((left+leftRect.width()/2), top, right-((int) (canvas.getWidth() * bottomMaskPercentage / 100)),bottom);
            canvas.drawArc(leftRect, 270, -180, false, clearPaint);

            canvas.drawRect(rightRect, clearPaint);
            float fingerHeight = fullRect.height() / fingerModel.fingerTraces.size();

            RectF fingerRect = null;

            for (int i = 0; i < fingerModel.fingerTraces.size(); i++) {
                if(fingerModel.fingerTraces.get(i).leftPoints.size() > 0 ) {
                    // Zero-width rectangle at the window's left edge; drawLabel only uses its x
                    // and vertical middle.
                    if(fingerRect == null)
                        fingerRect = new RectF(left, top, left, top + fingerHeight);
                    else
                        fingerRect = new RectF(left, fingerRect.bottom, left, fingerRect.bottom + fingerHeight);

                    // sending color to specific finger
                    try {
                        float scoreColor = (float) fingerModel.fingerTraces.get(i).score;
                        int scoringIndex = (fingerModel.fingerWidths.get(i) + fingerModel.fingerOffsets.get(i)) / 2;

                        if (scoreColor > 60) {
                            // assign green color
                            textPaint.setColor(Color.GREEN);
                            drawLabel(getContext().getString(R.string.excellent), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(Color.GREEN);
                        } else if (scoreColor > 50 && scoreColor <= 60) {
                            textPaint.setColor(Color.GREEN);
                            drawLabel(getContext().getString(R.string.good), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(Color.GREEN);
                        } else if (scoreColor > 30 && scoreColor <= 50) {
                            textPaint.setColor(fairColor);
                            drawLabel(getContext().getString(R.string.fair), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(fairColor);
                        } else if (scoreColor <= 30) {
                            textPaint.setColor(Color.RED);
                            drawLabel(getContext().getString(R.string.poor), fingerRect, canvas, fingerModel.isFinished(), textPaint);
                            yellowPaint.setColor(Color.RED);
                        }

                    }catch (Exception e){
                        Log.d("CustomView 4F", "" + e);
                    }
                }
            }
        }
        // Each trace's left, centre and right points become red, yellow and green polylines, each
        // point mapped as x = canvas width - p.y * scaleX, y = p.x * scaleY; with the factors
        // above, (100, 200) lands at (630, 225).
        if(showDebug){

            for (int i = 0, mShift = 0; i < fingerModel.fingerTraces.size(); i++, mShift += 0) {
                float pointx = 0f;

                points  = fingerModel.fingerTraces.get(i).leftPoints;

                if (points.size() > 0) {
                    path.reset();
                    strokePaint.setColor(Color.RED);
                    float x = canvas.getWidth() - ((float)  points.get(0).y * scaleX);
                    float y = (float) points.get(0).x * scaleY;
                    path.moveTo(x, y);


                    for(int j = 1; j < points.size(); j++) {
                        float xx = canvas.getWidth() - ((float)  points.get(j).y * scaleX) ;
                        float yy = (float) points.get(j).x * scaleY;
                        path.lineTo(xx, yy);
                    }
                    canvas.drawPath(path, strokePaint);
                }
                try {
                    // points still refers to leftPoints here, so centre points are drawn only for
                    // traces with left points; an empty centre list throws on get(0) and is
                    // caught, skipping just the centre path.
                    if (points.size() > 0) {
                        path.reset();
                        strokePaint.setColor(Color.YELLOW);
                        points = fingerModel.fingerTraces.get(i).centerPoints;

                        float x = canvas.getWidth() - ((float) points.get(0).y * scaleX);
                        float y = (float) points.get(0).x * scaleY;
                        path.moveTo(x, y);

                        float cy = -1;
                        float cx = -1;

                        for (int j = 1; j < points.size(); j++) {
                            float xx = canvas.getWidth() - ((float) points.get(j).y * scaleX);
                            float yy = (float) points.get(j).x * scaleY;

                            path.lineTo(xx, yy);

                            if (j == 1) {
                                cy = yy;
                            }

                            if (j == (points.size() - 1)) {
                                cy = yy;
                            }
                        }
                        canvas.drawPath(path, strokePaint);
                    }
                }catch (Exception e){
                    Log.d("CustomView 4F", "" + e);
                }
                points  = fingerModel.fingerTraces.get(i).rightPoints;
                if (points.size() > 0) {
                    path.reset();
                    strokePaint.setColor(Color.GREEN);
                    float x = canvas.getWidth() - ((float) points.get(0).y * scaleX);
                    float y = (float) points.get(0).x * scaleY;
                    path.moveTo(x, y);

                    for (int j = 1; j < points.size(); j++) {
                        float xx = canvas.getWidth() - ((float) points.get(j).y * scaleX);
                        float yy = (float) points.get(j).x * scaleY;
                        path.lineTo(xx, yy);
                    }
                    canvas.drawPath(path, strokePaint);
                }
            }
        }

        if(regions.size() > 0){
            for(FingerRegion region : regions){
                RectF bounds = region.bounds;
                RectF target = new RectF(bounds.left* getWidth(), bounds.top* getHeight(), bounds.right* getWidth(), bounds.bottom* getHeight());
                canvas.drawRect(target, labelPaint);
                if(ImageProcessingSDK.isEnableDebug()) {
                    // Label text appears only when the SDK debug flag is on, placed 5 pixels right
                    // of and 55 pixels below the box's top-left corner.
                    canvas.drawText(region.label, bounds.left * getWidth() + 5, bounds.top * getHeight() + 55, labelPaint);
                }
            }
        }
    }


    public void setHand(Rect handRect){
        this.handRect = handRect;
        invalidate();
    }

    public void setHand(FingerSegmenter fingerModel){
        this.fingerModel = fingerModel;
        invalidate();
    }

    public void updateHand(FingerSegmenter fingerModel, Rect handRect, boolean leftHand){
        this.fingerModel = fingerModel;
        this.handRect = handRect;
        invalidate();
    }
    /**
     * Stores the trim without invalidating; it shows at the next redraw.
     */
    public void setBottomMaskPercentage(double maskPercentage){
        bottomMaskPercentage=maskPercentage;

    }

    /**
     * Draws the text with its baseline at the vertical middle of labelRect and anchored at
     * labelRect.left; whether it extends right or left of that x depends on the paint alignment
     * set by onDraw.
     */
    private void drawLabel(String text, RectF labelRect, Canvas canvas, boolean isFinished, Paint paint){
        canvas.save();
        if(isFinished){
            canvas.drawText(text, labelRect.left, labelRect.top + labelRect.height()/2, paint);
        } else {
            canvas.drawText(text, labelRect.left, labelRect.top + labelRect.height()/2, paint);
        }
        canvas.restore();

    }

    /**
     * Does not invalidate; the new side appears at the next redraw.
     */
    public void setLeftHand(boolean leftHand){
        this.leftHand = leftHand;
    }
}
