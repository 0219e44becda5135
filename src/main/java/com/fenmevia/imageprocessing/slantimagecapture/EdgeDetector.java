/*
 * Finds, for each side of a polygon given as corner points, the straight edge in a camera image
 * that best matches it. detectEdges downsizes the image by scale, computes Canny edges into the
 * edges field, then calls findBestLine once per side. findBestLine reads edges and writes into
 * mask, so it only works while detectEdges has those fields live. Lines are searched in downsized
 * pixels and returned in original coordinates, and with four sides the corners field is refilled
 * from neighbouring sides.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class EdgeDetector {
    /**
     * Resize factor for the input image, e.g. 0.5 halves both dimensions; found segments are
     * divided by it on the way out.
     */
    public double scale;
    public Mat edges;
    public Mat mask;
    /**
     * Refilled only when exactly four segments were found; the dark-image early return leaves the
     * previous list in place.
     */
    List<Point> corners;

    public EdgeDetector(double scale) {
        this.scale = scale;
    }

    public ArrayList<ScoredSegment> detectEdges(Mat img, List<Point> corners, int width, double threshold) {
        Mat scaled = new Mat();
        Imgproc.resize(img, scaled, new Size(img.cols() * scale, img.rows() * scale));
        Mat grayImage = new Mat();
        Imgproc.cvtColor(scaled, grayImage, Imgproc.COLOR_BGR2GRAY);
        scaled.release();
        // sigma 0.33 with an empty mask centres the Canny thresholds on the median brightness:
        // median 120 gives 80.4 and 159.6.
        edges = ImageUtils.cannyEdges(grayImage, 0.33, new Mat());

        mask = new Mat(edges.size(), edges.type());
        mask.setTo(new Scalar(0));
        ArrayList<ScoredSegment> segments = new ArrayList<>();
        // Check if the image is too dark
        double mean_value = Core.mean(grayImage).val[0];
        grayImage.release();
        // An 8-bit gray mean below 80 counts as too dark: no search runs and the list comes back
        // empty.
        if(mean_value < 80) {
            edges.release();
            mask.release();
            return segments;
        }
        for (int i = 0; i < corners.size(); i++) {
            // The modulo closes the polygon: with four corners the last side runs from corner 3
            // back to corner 0.
            LineSegment segment = new LineSegment(corners.get(i), corners.get((i + 1) % corners.size()), width);
            ScoredSegment bestLine = findBestLine(segment);
            segments.add(bestLine);
        }
        Imgproc.cvtColor(mask, mask, Imgproc.COLOR_GRAY2BGR);
        boolean valid = true;
        for (int i = 0; i < segments.size(); i++) {
            // findBestLine returned original coordinates, so scaling up puts them back on the
            // downsized mask; valid turns false once any score is at or below threshold.
            ScoredSegment segment = segments.get(i).scaleUp(scale);
            valid = valid && (segment.score > threshold);
            Scalar color =segment.score > threshold ? new Scalar(0, 255, 0):new Scalar(255, 0, 0);
            Imgproc.line(mask, segment.start, segment.end, color, 2);
        }
        if(!valid && (segments.size() == 4)) {
            Log.d("SLANT","4 Edge found");
        }

        //Updating a newly created corners list with points found from the edge detection
        this.corners = new ArrayList<>();

        if(segments.size() == 4) {
            for (int i = 0; i < segments.size(); i++) {
                // Corner i is where side i meets side i+1; parallel sides give a point at
                // Double.MAX_VALUE.
                Point corner = ImageUtils.intersection(segments.get(i), segments.get((i + 1) % segments.size()));
                this.corners.add(corner);
            }
            List<MatOfPoint> detected_edges = new ArrayList<>();
            detected_edges.add(new MatOfPoint(this.corners.get(0), this.corners.get(1), this.corners.get(2), this.corners.get(3)));
        }

        // After this the public edges and mask fields refer to released Mats.
        edges.release();
        mask.release();
        return segments;
    }

    /**
     * Looks within a band of the segment's scaled width for the Hough line covering the most edge
     * pixels, scored as covered pixels over segment length, capped at 1. If nothing scores above
     * zero, the result is a zero-length segment at the origin with score 0.
     */
    protected ScoredSegment findBestLine(LineSegment segment) {
        LineSegment scaled = segment.scale(scale);
        ScoredSegment best = new ScoredSegment(new LineSegment(), 0.0);
        // Search for a line segment along the given line using Hough transform.
        Mat line_mask = new Mat(edges.rows(), edges.cols(), CvType.CV_8UC1);
        line_mask.setTo(new Scalar(0));
        Imgproc.line(line_mask, scaled.start, scaled.end, new Scalar(1), scaled.width);
        Mat line_edges = new Mat();
        // Edges are 0 or 255 and the band 0 or 1, so the product keeps exactly the edge pixels
        // inside the band.
        Core.multiply(edges, line_mask, line_edges);
        Core.bitwise_or(mask, line_edges, mask);
        Mat lines = new Mat();
        // A line needs votes from a quarter of the side length, e.g. 50 for a 200-pixel side.
        Imgproc.HoughLines(line_edges, lines, 1, 3.14159 / 180, (int)Math.round(scaled.length() * 0.25));
        for (int i = 0; i < lines.rows(); i++) {
            Mat new_line_mask = new Mat(line_mask.size(), line_mask.type());
            new_line_mask.setTo(new Scalar(0));
            double rho = lines.get(i, 0)[0], theta = lines.get(i, 0)[1];
            double a = Math.cos(theta), b = Math.sin(theta);
            double x0 = a * rho, y0 = b * rho;
            // Hough gives only the normal (rho, theta); moving the foot point 10000 pixels each
            // way along the line makes the drawn line cross the whole image.
            Point pt1 = new Point(x0 + 10000 * (-b), y0 + 10000 * (a));
            Point pt2 = new Point(x0 - 10000 * (-b), y0 - 10000 * (a));
            Imgproc.line(new_line_mask, pt1, pt2, new Scalar(1.0), 2);
            Core.multiply(new_line_mask, line_edges, new_line_mask);
            // E.g. 150 band pixels on the 2-pixel-wide line of a 200-pixel side score 0.75.
            double score = Core.countNonZero(new_line_mask) / scaled.length();
            new_line_mask.release();
            score = (score > 1) ? 1 : score;
            if (score > best.score) {
                best.score = score;
                best.start = pt1;
                best.end = pt2;
            }
        }
        line_mask.release();
        line_edges.release();
        lines.release();
        // Undoes the downsizing, e.g. scale 0.5 doubles coordinates.
        return best.scaleDown(scale);
    }
}
