/*
 * Turns a BGR hand image into a finger mask and measures an average finger width, and also stores
 * traced left, right and centre points with a score. preprocess chains the static steps in order,
 * enhanceContrast, segmentHand, applyDistanceMask, then computeAverageWidth, whose result is kept
 * in spacing, releasing each intermediate once the next step has used it. The point lists are
 * filled through addPoint and addCenterPoint, compared by getMeanDifference, and emptied by
 * clearPoints or reset.
 */
package com.fenmevia.fourFingCapture;

import java.util.ArrayList;
import java.util.List;

import com.fenmevia.acquisitionapp.scan.ImageUtils;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

public class FingerAnalysis {
    ArrayList<Point> leftPoints = new ArrayList<>();
    ArrayList<Point> rightPoints = new ArrayList<>();
    ArrayList<Point> centerPoints = new ArrayList<>();

    public Mat mask = new Mat();
    public Mat edges = new Mat();
    public Mat buffer = new Mat();

    public  float score = -1;
    public float spacing = -1;

    public void addPoint(HandSide side, Point p) {
        if (side == HandSide.LEFT)
            leftPoints.add(p);
        else rightPoints.add(p);
    }

    public void addCenterPoint(Point centerP) {
        centerPoints.add(centerP);
    }

    /**
     * Absolute gap between the mean x of leftPoints and of rightPoints, each mean read from
     * channel 0 of a point Mat and truncated to int: means 120.7 and 185.2 give 185 - 120 = 65.
     */
    public int getMeanDifference(){
        MatOfPoint mp = new MatOfPoint();
        mp.fromList(leftPoints);
        Scalar m1 = Core.mean(mp); // left  mean
        mp.release();
        int mL = (int) m1.val[0];
        mp.fromList(rightPoints);
        Scalar m2 = Core.mean(mp);  // right mean

        int diff = m2.val[0] > mL ? (int) m2.val[0] - mL : mL - (int) m2.val[0];
        return diff;
    }

    public void clearPoints(){
        leftPoints.clear();
        rightPoints.clear();
        centerPoints.clear();
    }

    /**
     * Unlike clearPoints, also sets score back to -1 and releases mask, edges and buffer; spacing
     * keeps its value.
     */
    public void reset(){
        leftPoints.clear();
        rightPoints.clear();
        centerPoints.clear();
        score = -1;
        mask.setTo(new Scalar(0));
        mask.release();
        edges.setTo(new Scalar(0));
        edges.release();
        buffer.setTo(new Scalar(0));
        buffer.release();
    }

    protected Mat preprocess(final Mat inputImage, float minDistance) {
        final Mat processed = enhanceContrast(inputImage);

        // Segment.
        Mat handSegmented = segmentHand(processed);
        processed.release();

        // Distance mask.
        final Mat segments = applyDistanceMask(handSegmented, minDistance);
        handSegmented.release();

        this.spacing = computeAverageWidth(segments);

        return segments;
    }

    /**
     * Expects a 3-channel BGR image. CLAHE with clip limit 2 on 8 by 8 tiles evens local contrast,
     * then the result is inverted so dark areas become bright.
     */
    public static Mat enhanceContrast(final Mat src) {
        final Mat dst = new Mat(), gray = new Mat();
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
        CLAHE clahe = Imgproc.createCLAHE(2, new Size(8, 8));
        clahe.apply(gray, dst);
        Core.bitwise_not(dst, dst);
        ImageUtils.releaseMat(gray);
        return dst;
    }

    public static Mat segmentHand(final Mat src) {
        Mat dst = new Mat();

        final int handRatio = 5;
        final double shrinkFactor = 0.8;

        final Mat okay = new Mat();
        final Mat thresh = new Mat();
        final Mat opened = new Mat();
        final Mat bwcr = new Mat();

        // Otsu picks the threshold, then an opening with a 5 by 5 square removes specks smaller
        // than the kernel before contours are searched.
        Imgproc.threshold(src, thresh, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        final int size = handRatio;
        Imgproc.morphologyEx(thresh, opened, Imgproc.MORPH_OPEN,
                new Mat(new Size(size, size), CvType.CV_8UC1, new Scalar(255)));

        Core.bitwise_not(opened, bwcr);

        final List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(bwcr.clone(), contours, new Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        // Take the largest contour and scale it down around its mean.
        double maxArea = 0;
        // Holds the largest-area contour; it stays an empty MatOfPoint if no contour has positive
        // area.
        MatOfPoint smallestHand = new MatOfPoint();
        for (final MatOfPoint c : contours) {
            double area = Imgproc.contourArea(c);
            if (area > maxArea) {
                maxArea = area;
                smallestHand = c;
            }
        }

        // Shrinks the contour toward its mean by 0.8: a point 100 pixels right of the mean ends up
        // 80 pixels right of it.
        Scalar m = Core.mean(smallestHand);
        Core.subtract(smallestHand, m, smallestHand);
        Core.multiply(smallestHand, new Scalar(shrinkFactor, shrinkFactor), smallestHand);
        Core.add(smallestHand, m, smallestHand);

        final Mat handScaledDownMask = new Mat(opened.size(), opened.type());
        handScaledDownMask.setTo(new Scalar(0));
        Imgproc.fillConvexPoly(handScaledDownMask, smallestHand, new Scalar(1));

        final Mat handSegmented = new Mat();
        // Gaussian adaptive threshold over 51-pixel blocks with offset 2 and maximum 1;
        // multiplying by the 0/1 mask keeps only the part inside the shrunk hand.
        Imgproc.adaptiveThreshold(src, handSegmented, 1., Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 51, 2.);

        Core.multiply(handSegmented, handScaledDownMask, dst);

        return dst;
    }

    /**
     * Computes a distance mask for the image `input`. The input image must be binary, with the object
     * of interest set to white.
     *
     * @param input       The input image.
     * @param minDistance The desired minimum distance.
     * @return The inverted binary mask.
     */
    public static Mat applyDistanceMask(final Mat input, float minDistance) {
        final Mat distance = new Mat();
        Imgproc.distanceTransform(input, distance, Imgproc.CV_DIST_L2, Imgproc.CV_DIST_MASK_3);

        Mat mask = morphologicalResidue(input);

        // Guards the division below; since 0 becomes 1, the stamping step is skipped for both 0
        // and 1.
        if (minDistance == 0)
            minDistance = 1;

        // Peak threshold scaled by image height: 1000 rows with minDistance 10 give 1000 / 10 *
        // 0.011 = 1.1.
        double factor = input.rows() / minDistance * 0.011;

        final Mat op = new Mat();
        Core.multiply(distance, mask, op, 1, distance.type());


        // Mask that collects the structuring elements.
        final Mat OP0 = new Mat(op.size(), CvType.CV_8UC1);
        OP0.setTo(new Scalar(0));

        // Extract the peak pixels and stamp a structuring element sized by the distance at each one.
        final Mat peakPixels = new Mat(1, 1, CvType.CV_16UC1);
        final Mat thresh = new Mat();
        final Mat thresh_u8 = new Mat();

        if (minDistance > 1) {
            Imgproc.threshold(op, thresh, factor, 1.0, Imgproc.THRESH_BINARY);
            thresh.convertTo(thresh_u8, CvType.CV_8UC1);
            Core.findNonZero(thresh_u8, peakPixels);
            // findNonZero returns (x, y) pairs, so index 1 is the row. Each peak stamps a square
            // of side 2 * distance + 1 centred on it, clipped at the border: distance 3.4 at
            // column 50, row 40 fills columns 47 to 53, rows 37 to 43.
            for (int i = 0; i < peakPixels.rows(); i++) {
                final int row = (int) peakPixels.get(i, 0)[1];
                final int col = (int) peakPixels.get(i, 0)[0];
                final int width = (int) Math.round(op.get(row, col)[0]);
                final int cardinal = 2 * width + 1;
                final int x0 = Math.max(0, col - width), y0 = Math.max(0, row - width);
                final int x1 = Math.min(OP0.cols(), col - width + cardinal), y1 = Math.min(OP0.rows(), row - width + cardinal);
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(x1 - x0, y1 - y0))
                        .copyTo(OP0.submat(new Rect(x0, y0, x1 - x0, y1 - y0)));
            }
        }

        // Small reconstruction.
        final Mat outputImage = new Mat();

        // Keep the distances outside the stamped areas.
        Imgproc.threshold(OP0, op, 0, 1., Imgproc.THRESH_BINARY_INV);
        // op now holds 1 outside stamped squares and 0 inside, so this keeps distances only
        // outside the squares.
        Core.multiply(op, distance, op, 1, CvType.CV_8UC1);

        // The mask.
        Imgproc.threshold(op, outputImage, 0, 255, Imgproc.THRESH_BINARY);

        final Mat output = new Mat();
        Imgproc.cvtColor(outputImage, output, Imgproc.COLOR_GRAY2BGR);

        // Invert the mask.
        Core.bitwise_not(outputImage, outputImage);
        Imgproc.cvtColor(outputImage, output, Imgproc.COLOR_GRAY2BGR);

        // After the inversion, stamped squares and pixels at zero distance are 255 and everything
        // else is 0.
        return outputImage;
    }


    /**
     * Twice the mean distance-transform value over residue pixels of the inverted mask, since
     * distance is half a width; -1 when there are none. Distances 2, 3 and 4 average 3 and give 6.
     */
    private float computeAverageWidth(final Mat m) {
        // Copy the mask into an 8-bit single-channel image.
        final Mat chls = new Mat(m.size(), CvType.CV_8UC1);
        chls.setTo(new Scalar(0));
        m.copyTo(chls);

        final Mat chl = new Mat();
        final Mat bg = new Mat();
        Imgproc.cvtColor(chls, chl, Imgproc.COLOR_GRAY2BGR);

        // Invert the mask.
        final Mat dst = chls;
        // When m comes from applyDistanceMask, as in preprocess, this undoes its final inversion
        // so the structures are non-zero again.
        Core.bitwise_not(chls, dst);

        // Distance transform.
        final Mat dt = new Mat();
        Imgproc.distanceTransform(dst, dt, Imgproc.CV_DIST_L2, Imgproc.CV_DIST_MASK_3);

        // Detect the fingers by morphological residue.
        final Mat fingers = morphologicalResidue(dst);
        Core.multiply(fingers, new Scalar(0.003921568859368563/*1d / 255*/), fingers);

        // Apply mask.
        final Mat opned = new Mat();
        Core.multiply(dt, fingers, opned, 1, dt.type());

        // Final threshold.
        final Mat thresh = new Mat(opned.size(), CvType.CV_8UC1);
        thresh.setTo(new Scalar(0));
        Imgproc.threshold(opned, thresh, 0, 1., Imgproc.THRESH_BINARY);

        // Compute the average by sum.
        final float sum = (float) Core.sumElems(thresh).val[0];
        if (sum == 0)
            return -1;

        final Mat nnz = new Mat();
        Core.multiply(opned, thresh, nnz, 1, dt.type());

        final float average = 2 * ((float) Core.sumElems(nnz).val[0] / sum);

        return average;
    }

    /**
     * Accumulates the residue of repeated morphological openings until the image is fully eroded.
     *
     * @param grayscale The input image.
     * @return The accumulated residue.
     */
    public static Mat morphologicalResidue(Mat grayscale) {
        final int elemCount = grayscale.rows() * grayscale.cols();

        Mat image = grayscale;
        final Mat residue = new Mat(image.size(), CvType.CV_8UC1);
        residue.setTo(new Scalar(0));

        final Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(3, 3));

        boolean done = false;
        Mat opened = new Mat();
        Mat tmp = new Mat();

        // Each pass ORs the top-hat of the current image (image minus its opening with a 3 by 3
        // cross) into residue, then continues on the eroded image. The loop ends once an erosion
        // leaves no non-zero pixel, when barrier equals elemCount; an all-zero input stops after
        // one pass.
        while (!done) {
            Imgproc.erode(image, opened, kernel);
            Imgproc.dilate(opened, tmp, kernel);

            Core.subtract(image, tmp, tmp);

            Core.bitwise_or(residue, tmp, residue);

            image = opened.clone();
            final int elemCountAfterErosion = Core.countNonZero(image);
            final int barrier = elemCount - elemCountAfterErosion;
            if (barrier == elemCount)
                done = true;
        }

        return residue;
    }
}
