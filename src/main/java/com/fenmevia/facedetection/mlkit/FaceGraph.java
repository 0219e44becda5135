/*
 * The graphic of one detected face. Building it records the face's head angles in
 * FaceOutlineRegions, which the activity reads right after adding the graphic:
 * - headAngleX is the yaw (ML Kit's Euler Y) with its sign turned, so that it falls when the
 *   subject turns to their own left; the activity's "turn left" check wants a falling X and shows
 *   the arrow pointing that way on screen (left on the mirrored front preview, right on the back);
 * - headAngleY is the pitch (ML Kit's Euler X), rising when the subject looks up.
 * Both are formatted with two decimals in the default locale.
 * Drawing: with faceContours "All" the face contour is drawn as a closed line with its points, in
 * green while the face is inside the outline and in orange otherwise; with any other setting
 * ("Zero") nothing is drawn.
 */
package com.fenmevia.facedetection.mlkit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.List;

public class FaceGraph extends GraphicOverlay.Graphic {

    private static final int INSIDE_COLOR = Color.parseColor("#6EB24C");
    private static final int OUTSIDE_COLOR = Color.parseColor("#FFAD36");
    private static final float STROKE_WIDTH = 4.0f;
    private static final float POINT_RADIUS = 4.0f;

    private final Face face;
    private final boolean drawContours;
    private final Paint linePaint;
    private final Paint pointPaint;

    public FaceGraph(GraphicOverlay overlay, Face face, boolean isFaceInside, String faceContours) {
        super(overlay);
        this.face = face;
        this.drawContours = "All".equalsIgnoreCase(faceContours);

        FaceOutlineRegions.busy = true;
        FaceOutlineRegions.headAngleX = String.format("%.2f", -face.getHeadEulerAngleY());
        FaceOutlineRegions.headAngleY = String.format("%.2f", face.getHeadEulerAngleX());
        FaceOutlineRegions.busy = false;

        int color = isFaceInside ? INSIDE_COLOR : OUTSIDE_COLOR;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(STROKE_WIDTH);
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(color);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!drawContours) {
            return;
        }
        FaceContour contour = face.getContour(FaceContour.FACE);
        if (contour == null) {
            return;
        }
        List<PointF> points = contour.getPoints();
        if (points == null || points.isEmpty()) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = translateX(points.get(i).x);
            float y = translateY(points.get(i).y);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            canvas.drawCircle(x, y, POINT_RADIUS, pointPaint);
        }
        path.close();
        canvas.drawPath(path, linePaint);
    }
}
