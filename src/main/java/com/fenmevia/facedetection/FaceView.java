/*
 * Covers the whole view in white, clears an oval hole around each face's scaled bounds, then marks
 * eyes and mouth with a green stroke. onDraw does nothing until both a source bitmap and a face
 * array are present. computeScale then stores per-axis factors, and drawFaces uses them to map
 * image coordinates onto the canvas. The software layer lets the CLEAR-mode eraser work on this
 * view's own drawing. Version checks choose float-bounds ovals and arcs, which need Lollipop, and
 * fall back to circles on older releases.
 */
package com.fenmevia.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.face.Landmark;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.core.SdkPaths;

/**
 * View which draws an overlay that cuts out the detected faces and marks their facial landmarks.
 */
public class FaceView extends View {
    private Paint    backgroundPaint;
    private Paint    eraserPaint;
    private Paint    strokePaint;
    /**
     * Per-axis image-to-canvas factors, written by computeScale on every draw and read by
     * drawFaces for all positions.
     */
    private double   scaleX;
    private double   scaleY;
    private Bitmap   image;
    private SparseArray<FaceData>   faces;
    /**
     * When false, neither the white fill nor the cleared holes are drawn, only the green marks.
     */
    private boolean showOverlay = true;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        strokePaint = new Paint();
        strokePaint.setColor(Color.GREEN);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5.0f);

        // Software rendering makes the CLEAR xfermode of eraserPaint erase pixels within this
        // view's layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image != null) {
            // The uniform scale is passed along, but drawFaces maps every point with scaleX and
            // scaleY instead.
            double scale = computeScale(canvas);

            if (faces != null) {
                drawFaces(canvas, scale);
            }
        }
    }

    /**
     * Determines the scale between the source image and the provided canvas and stores the
     * horizontal and vertical scale factors.
     *
     * @param canvas The canvas used for draw operations.
     *
     * @return The smaller of the horizontal and vertical scale factors.
     */
    private double computeScale(Canvas canvas) {
        double viewAR  = (double)(canvas.getWidth()) / (double)(canvas.getHeight());
        double imageAR = (double)(image.getWidth()) / (double)(image.getHeight());

        double scale;

        // Example: a 1080x1920 canvas over a 720x1280 image gives equal ratios of 0.5625, so scale
        // = 1080 / 720 = 1.5, and scaleX and scaleY are also 1.5. A zero height yields an infinite
        // or NaN ratio rather than an exception, because the division is done in double.
        if (viewAR <= imageAR) {
            scale = canvas.getWidth() / (double)(image.getWidth());
        } else {
            scale = canvas.getHeight() / (double)(image.getHeight());
        }

        scaleX = canvas.getWidth() / (double)(image.getWidth());
        scaleY = canvas.getHeight() / (double)(image.getHeight());
        return scale;
    }

    /**
     * Clears the area of each detected face from the overlay and marks its eyes and mouth.
     *
     * @param canvas The canvas used for draw operations.
     * @param scale The scale between the source image and the canvas.
     */
    private void drawFaces(Canvas canvas, double scale) {

        if (showOverlay) {
            canvas.drawRect(
                    0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        }

        // Face bounds are mapped per axis and truncated to int. For example, positionX 100 with
        // scaleX 1.5 gives left 150, and a width of 200 gives 300, so threshold is 30.
        for (int i = 0; i < faces.size(); i++) {
            FaceData face = faces.valueAt(i);

            int left = (int) ((face.getPosition().positionX) * scaleX);
            int top = (int) ((face.getPosition().positionY) * scaleY);
            int width = (int) (face.getWidth() * scaleX);
            int height = (int) (face.getHeight() * scaleY);

            // A tenth of the scaled width; it pads the cleared oval and sets the size of the eye
            // marks.
            int threshold = width/10;

            if (showOverlay) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The oval reaches threshold/2 left and above, a full threshold right and
                    // below, plus 100 pixels more at top and bottom. With left 150, top 200, width
                    // 300, height 400 and threshold 30, the bounds are 135, 85, 480, 730.
                    canvas.drawOval(left - threshold/2, top - threshold/2 - 100, left + width + threshold , top + height + threshold + 100 , eraserPaint);
                } else {
                    // Before Lollipop the float-bounds drawOval overload is unavailable, so a
                    // circle with half the scaled height as its radius is cleared at the box
                    // centre instead.
                    canvas.drawCircle(
                            left + width / 2,
                            top + height / 2,
                            height / 2,
                            eraserPaint);
                }
            }

            // Mouth points are collected only on Lollipop and later, and are joined into a single
            // arc after the landmark loop.
            PointF leftMouth = null, rightMouth = null, bottomMouth = null;

            if (face.getLandmarks() != null) {
                for (Landmark landmark : face.getLandmarks()) {
                    // Landmark positions are in source-image coordinates and get the same per-axis
                    // scaling as the bounds.
                    int cx = (int) (landmark.getPosition().x * scaleX );
                    int cy = (int) (landmark.getPosition().y * scaleY );
                    // In debug mode every landmark also gets a radius-10 circle, on top of the
                    // type-specific marks below.
                    if (ImageProcessingSDK.isEnableDebug()) {
                        canvas.drawCircle(cx, cy, 10, strokePaint);
                    }

                    if (landmark.getType() == Landmark.RIGHT_EYE) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            canvas.drawCircle(
                                    cx,
                                    cy,
                                    threshold,
                                    strokePaint);
                        } else {
                            // The arc's box spans threshold on each side of the eye and threshold
                            // below it. Android measures angles clockwise from 3 o'clock, so
                            // sweeping 120 degrees from 30 traces the lower curve under the eye.
                            canvas.drawArc(
                                    cx - threshold,
                                    cy,
                                    cx + threshold,
                                    cy + threshold,       // bounds of oval
                                    30,              // start angle
                                    120,              // sweep angle
                                    false,           // useCenter
                                    strokePaint);
                        }
                    }

                    // The left-eye mark is shifted 50 pixels right in both branches. This fixed
                    // canvas offset does not scale with the face size.
                    if (landmark.getType() == Landmark.LEFT_EYE) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                canvas.drawCircle(
                                        cx + 50,
                                        cy,
                                        threshold,
                                        strokePaint);
                        } else {
                            canvas.drawArc(
                                    cx + 50 - threshold,
                                    cy,
                                    cx + 50 + threshold,
                                    cy + threshold,       // bounds of oval
                                    30,              // start angle
                                    120,              // sweep angle
                                    false,           // useCenter
                                    strokePaint);
                        }
                    }

                    // Before Lollipop each mouth landmark gets its own small circle, and no arc
                    // joins them.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (landmark.getType() == Landmark.LEFT_MOUTH || landmark.getType() == Landmark.RIGHT_MOUTH || landmark.getType() == Landmark.BOTTOM_MOUTH ) {
                            canvas.drawCircle(cx, cy, 10, strokePaint);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (landmark.getType() == Landmark.LEFT_MOUTH) {
                            leftMouth = new PointF(cx, cy);
                        }

                        if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                            rightMouth = new PointF(cx, cy);
                        }

                        if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                            bottomMouth = new PointF(cx, cy);
                        }
                    }
                }
            }

            // The mouth arc needs all three mouth points. Its box runs from the right-mouth point
            // to 20 pixels past the left-mouth x, and down to the bottom-mouth y.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ( leftMouth != null &&  rightMouth != null && bottomMouth != null)
                {


                    canvas.drawArc(
                            rightMouth.x,
                            rightMouth.y,
                            leftMouth.x + 20,
                            bottomMouth.y, // bounds of oval
                            30,            // start angle
                            120,          // sweep angle
                            false,         // useCenter
                            strokePaint);

                }
            }

            if (SdkPaths.initialized) {
            }
        }
    }
}
