/*
 * Draws debugging marks for ML Kit faces: an optional full-view fill and oval, each bounding box
 * and its centre, the numbered points of the face contour, and eye and cheek landmarks. onDraw
 * acts only once a bitmap and a face array are present. computeScale stores per-axis factors, and
 * drawFaces applies them to every image-space coordinate. While it labels contour points,
 * drawFaces also writes to static strings in ImageUtils, so drawing changes shared state.
 */
package com.fenmevia.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceLandmark;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.helpers.ImageUtils;

/**
 * View which draws an overlay marking the bounds, contour and landmarks of faces detected by ML Kit.
 */
public class MlKitFaceView extends View {
    private Paint    backgroundPaint;
    private Paint    landmarkPaint;
    private Paint    strokePaint;
    /**
     * Per-axis image-to-canvas factors that computeScale writes before drawFaces reads them.
     */
    private double   scaleX;
    private double   scaleY;
    private Bitmap   image;
    private SparseArray<Face>   faces;
    /**
     * Defaults to false, so the full-view fill and the oval are skipped unless this flag is set.
     */
    private boolean showOverlay;

    public MlKitFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image != null) {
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

        // Example: a 1080x1080 canvas over a 640x480 image has viewAR 1.0 <= imageAR 1.333, so
        // scale = 1080 / 640 = 1.6875. scaleY = 1080 / 480 = 2.25 is stored separately, so
        // drawFaces stretches the vertical axis more.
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
     * Draws each face's bounds, the indices of its face contour points and its eye and cheek landmarks.
     * Contour points outside the canvas reset the shared values in {@link ImageUtils} to "0".
     *
     * @param canvas The canvas used for draw operations.
     * @param scale The scale between the source image and the canvas.
     */
    private void drawFaces(Canvas canvas, double scale) {

        if (showOverlay) {
            canvas.drawRect(
                    0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        }

        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);

            // Bounding-box edges are scaled per axis and truncated to int, and threshold is a
            // tenth of the scaled width.
            int left = (int) ((face.getBoundingBox().left) * scaleX);
            int top = (int) ((face.getBoundingBox().top) * scaleY);
            int width = (int) (face.getBoundingBox().width() * scaleX);
            int height = (int) (face.getBoundingBox().height() * scaleY);

            int threshold = width / 10;

            if (showOverlay) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // This is the same padded oval as in FaceView: threshold/2 and threshold on
                    // the sides, plus 100 pixels at top and bottom. Here it is drawn with
                    // landmarkPaint.
                    canvas.drawOval(left - threshold / 2, top - threshold / 2 - 100, left + width + threshold, top + height + threshold + 100, landmarkPaint);
                } else {
                    canvas.drawCircle(
                            left + width / 2,
                            top + height / 2,
                            height / 2,
                            landmarkPaint);
                }
            }

            PointF leftMouth = null, rightMouth = null, bottomMouth = null;

            if (null == face)
                return;
            // The FACE contour is the outline of the face as an ordered list of points.
            FaceContour faceContour = face.getContour(FaceContour.FACE);

            float scaleFactorX = (float)scaleX;
            float scaleFactorY = (float)scaleY;

            // The centre and half extents are scaled in float, so this rectangle is not truncated
            // the way left and top are above. A 200x300 box centred at (320, 240) with both
            // factors 1.5 gives a rectangle from (330, 135) to (630, 585).
            float translateX = (float)scaleFactorX * face.getBoundingBox().centerX();
            float translateY = (float)scaleFactorY * face.getBoundingBox().centerY();
            canvas.drawCircle(translateX,translateY,4,
                    strokePaint);

            float cameraViewWidth = (float)scaleFactorX * (face.getBoundingBox().width()/(float)2);
            float cameraViewHeight = (float)scaleFactorY * (face.getBoundingBox().height() /(float)2);
            canvas.drawRect(
                    translateX - cameraViewWidth,
                    translateY - cameraViewHeight,
                    translateX + cameraViewWidth,
                    translateY + cameraViewHeight,
                    strokePaint
            );

            int idx = 0;
            // Each contour point is labelled with its index, so the numbers on screen show the
            // order of the points.
            for (PointF vertex: faceContour.getPoints()) {
                float translatedX = (float)scaleFactorX * vertex.x;
                float translatedY = (float)scaleFactorY * vertex.y;

                // A point outside the canvas on either axis sets both shared strings; this view
                // never restores them, so one out-of-bounds point leaves "0" in place for later
                // readers.
                if ( (translatedX < 0) || (translatedY < 0) || (translatedX > canvas.getWidth()) || translatedY > canvas.getHeight() )
                {
                    ImageUtils.defaultString = "0";
                    ImageUtils.cachedString = "0";
                }


                // The label is anchored at the scaled point itself, so the text's baseline starts
                // exactly on the contour position.
                canvas.drawText(idx+"",
                        translatedX,
                        translatedY, backgroundPaint);
                idx++;
            }

            // Each landmark is null-checked because ML Kit returns null for a landmark that was
            // not detected or when landmark detection is off.
            FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
            if (leftEye != null && leftEye.getPosition() != null) {
                canvas.drawCircle((float)scaleFactorX * leftEye.getPosition().x, (float)scaleFactorY * leftEye.getPosition().y, 4, strokePaint );
            }

            FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
            if (rightEye != null && rightEye.getPosition() != null) {
                canvas.drawCircle((float)scaleFactorX * rightEye.getPosition().x, (float)scaleFactorY * rightEye.getPosition().y, 4, strokePaint );
            }

            FaceLandmark leftCheek = face.getLandmark(FaceLandmark.LEFT_CHEEK);
            if (leftCheek != null && leftCheek.getPosition() != null) {
                canvas.drawCircle((float)scaleFactorX * leftCheek.getPosition().x, (float)scaleFactorY * leftCheek.getPosition().y, 4, strokePaint );
            }

            FaceLandmark rightCheek = face.getLandmark(FaceLandmark.RIGHT_CHEEK);
            if (rightCheek != null && rightCheek.getPosition() != null) {
                // The right cheek multiplies in double and then casts, while the other landmarks
                // multiply by pre-cast floats; the two results can differ only by float rounding.
                canvas.drawCircle((float)(scaleX * rightCheek.getPosition().x), (float)(scaleY * rightCheek.getPosition().y), 4, strokePaint );
            }

            // The mouth arc uses the same box and angles as in FaceView and is drawn only when all
            // three mouth points are set.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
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
