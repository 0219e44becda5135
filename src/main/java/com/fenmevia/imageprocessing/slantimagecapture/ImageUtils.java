/*
 * Static OpenCV helpers: histogram-based Canny thresholds, point distance and line intersection,
 * rotation matrices and a point transform for projecting a tilted rectangle through a pinhole
 * camera, and conversion of NV21 camera frames to RGBA Mats. cannyEdges builds on
 * percentileThreshold, and projectRectangle chains rotationMatrix3d, rotationMatrix2d and
 * transformPoints before calling Calib3d.projectPoints.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import android.util.Log;

import io.fotoapparat.preview.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {

    /**
     * Returns the first gray level at which the cumulative 256-bin histogram reaches a target
     * count: half the pixels, which gives the median, or the nonzero mask pixel count when the
     * mask has any. The histogram always covers the whole image; the mask only sets the count.
     * Returns -1 if the target is never reached. A 5x5 image targets 12 pixels, as integer
     * division drops the half.
     */
    public static double percentileThreshold(Mat img, Mat mask) {
        Mat hist = new Mat();
        double percent = (double) (img.rows() * img.cols() / 2);
        if (Core.countNonZero(mask) > 0) {
            percent = (double) (Core.countNonZero(mask));
        }

        MatOfFloat ranges = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);
        Imgproc.calcHist(Arrays.asList(img), new MatOfInt(0), new Mat(), hist, histSize, ranges);

        double threshold = -1;
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += hist.get(i, 0)[0];
            if (sum >= percent) {
                threshold = (double) i;
                break;
            }
        }
        return threshold;
    }

    public static double distance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2.0) + Math.pow(p1.y - p2.y, 2.0));
    }


    /**
     * Intersects the infinite lines through each segment's endpoints by Cramer's rule on Ax + By =
     * C. E.g. (0,0)-(2,2) and (0,2)-(2,0) give delta -8 and the point (1,1).
     */
    public static Point intersection(LineSegment lineSegment1, LineSegment lineSegment2) {
        Point p1 = lineSegment1.start;
        Point p2 = lineSegment1.end;
        Point p3 = lineSegment2.start;
        Point p4 = lineSegment2.end;

        //Get A,B,C of first line - points : p1 to p2
        double A1 = p2.y-p1.y;
        double B1 = p1.x-p2.x;
        double C1 = A1*p1.x+B1*p1.y;

        //Get A,B,C of second line - points : p3 to p4
        double A2 = p4.y-p3.y;
        double B2 = p3.x-p4.x;
        double C2 = A2*p3.x+B2*p3.y;

        //Get delta and check if the lines are parallel
        double delta = A1*B2 - A2*B1;
        // Parallel or coincident lines, or a zero-length segment, make delta zero;
        // Double.MAX_VALUE in both coordinates marks that.
        if(delta == 0) {
            return new Point(Double.MAX_VALUE, Double.MAX_VALUE);
        }

        //now return the intersection point
        return new Point((B2*C1 - B1*C2)/delta, (A1*C2 - A2*C1)/delta);
    }

    /**
     * Lower threshold is (1-|sigma|) times the percentile value, floored at 0; upper is (1+sigma)
     * times it, capped at 255, when sigma is positive, otherwise twice the lower.
     */
    public static Mat cannyEdges(Mat img, double sigma, Mat mask) {
        Mat edges = new Mat();
        double median = percentileThreshold(img, mask);
        double dl = (1 - Math.abs(sigma)) * median;
        double l, u;
        if (dl > 0) {
            l = dl;
        } else {
            l = 0;
        }
        u = 2 * l;
        if (sigma > 0) {
            double du = (1 + sigma) * median;
            if (du < 255) {
                u = du;
            } else {
                u = 255;
            }
        }
        Imgproc.Canny(img, edges, l, u);
        return edges;
    }

    /**
     * Takes degrees and builds the counter-clockwise rotation [[cos, -sin], [sin, cos]] as 32-bit
     * floats.
     */
    public static Mat rotationMatrix2d(double theta) {
        theta = 3.141592653589 * theta / 180.0;
        Mat Rz = new Mat(2, 2, CvType.CV_32FC1);
        Rz.setTo(new Scalar(0));
        Rz.put(0, 0, new double[]{Math.cos(theta)});
        Rz.put(0, 1, new double[]{-1 * Math.sin(theta)});
        Rz.put(1, 0, new double[]{Math.sin(theta)});
        Rz.put(1, 1, new double[]{Math.cos(theta)});

        return Rz;
    }

    /**
     * Places the 2D rotation in the lower-right block under a leading 1, giving a rotation about
     * the x axis.
     */
    public static Mat rotationMatrix3d(double theta) {
        Mat Rz = new Mat(3, 3, CvType.CV_32FC1);
        Rz.setTo(new Scalar(0));
        Rz.put(0, 0, new double[]{1.0});
        rotationMatrix2d(theta).copyTo(Rz.submat(new Rect(1, 1, 2, 2)));
        return Rz;
    }

    /**
     * Multiplies each 3-channel point as a row vector by the matrix, value_j = sum over k of p_k
     * times T[k][j], which applies the transpose of transform relative to column-vector use. The
     * temporary point is 3x1, so transform must be 3x3.
     */
    public static MatOfPoint3f transformPoints(MatOfPoint3f points, Mat transform) {
        // The clone only supplies a container of the right shape; it is zeroed and then replaced
        // through fromList.
        MatOfPoint3f transformed = new MatOfPoint3f(points.clone());
        transformed.setTo(new Scalar(0));
        List<Point3> transformedPoints = new ArrayList<>();
        assert points.channels() == 3;
        for (int i = 0; i < points.rows(); i++) {
            Mat point = Mat.zeros(3, 1, CvType.CV_32FC1);
            for (int j = 0; j < transform.cols(); j++) {
                double value = 0.0;
                for (int k = 0; k < transform.rows(); k++) {
                    value += points.get(i, 0)[k] * transform.get(k, j)[0];
                }
                point.put(j, 0, new double[]{value});
            }
            transformedPoints.add(new Point3(point.get(0, 0)[0], point.get(1, 0)[0], point.get(2, 0)[0]));
        }
        transformed.fromList(transformedPoints);
        return transformed;
    }

    /**
     * Centres the rectangle at the origin in the z=0 plane, tilts it by theta degrees about the x
     * axis and projects it with focal length 1000 from 1000 units away, principal point at the
     * centre of quadSize. E.g. theta 0, rect 200x100 and quad 640x480 map (-100,-50) to (220,190),
     * the upright rectangle centred in the quad.
     */
    public static MatOfPoint2f projectRectangle(Size rectSize, Size quadSize, double theta) {
        // Half sizes are truncated to int, so a width of 201 gives corners at plus and minus 100.
        int width = (int) rectSize.width / 2;
        int height = (int) rectSize.height / 2;

        MatOfPoint3f rect = new MatOfPoint3f(
                new Point3(-width, -height, 0.0),
                new Point3(width, -height, 0.0),
                new Point3(width, height, 0.0),
                new Point3(-width, height, 0.0)
        );
        rect = transformPoints(rect, rotationMatrix3d(theta));
        MatOfPoint2f projectedPoints = new MatOfPoint2f();
        double f = 1e3;
        Mat rvec = Mat.zeros(3, 1, CvType.CV_64F);
        Mat tvec = Mat.zeros(3, 1, CvType.CV_64F);
        tvec.put(2, 0, new double[]{f});
        Mat cameraMatrix = Mat.zeros(3, 3, CvType.CV_64F);

        cameraMatrix.put(0, 0, new double[]{f, 0.0, quadSize.width / 2.0, 0.0, f, quadSize.height / 2.0, 0.0, 0.0, 1.0});
        Mat distortionCoeffs = Mat.zeros(4, 1, CvType.CV_64F);

        Calib3d.projectPoints(rect, rvec, tvec, cameraMatrix, new MatOfDouble(distortionCoeffs), projectedPoints);
        return projectedPoints;

    }
    /**
     * NV21 holds a full-size Y plane followed by half-height interleaved chroma, hence height plus
     * height/2 rows of width bytes, converted to 4-channel RGBA. Any exception is logged and the
     * Mat is returned as it stands, empty if the conversion had not run.
     */
    public static Mat yuvFrameToMat(Frame frame){

        Mat colorMat=new Mat();


        try {
            Mat yuvMat = new Mat(frame.getSize().height + frame.getSize().height / 2, frame.getSize().width, CvType.CV_8UC1);
            yuvMat.put(0, 0, frame.getImage());
            Imgproc.cvtColor(yuvMat, colorMat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            releaseMat(yuvMat);
        }
        catch (Exception e) {
            Log.d("SDK","ImageUtils convertYuvByteArrayToBitmap exc:"+e);
        }
        return colorMat;

    }
    /**
     * Skips null and logs rather than rethrows if release fails.
     */
    public static void releaseMat(Mat matObject){
        try {
            if(null!=matObject){
                matObject.release();
            }
        }catch (Exception e){
            Log.d("SDK","Releasing mat ::: "+e);
        }
    }

}
