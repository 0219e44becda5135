/*
 * Locates fingers in a hand image and turns each finger's outline into point traces, held in one
 * FingerAnalysis per finger. measureFingerSpanScaled is the entry point: it downscales the frame
 * and builds a binary finger mask, either from colour thresholds (buildFingerMask) or, when
 * alternateMode is set, from MSER regions (segmentFingers). It then judges from where the mask
 * mass sits which way the fingers point, and hands the mask to fitFingerEdges or trackFingerEdges.
 * Those scan each row for one rising and one falling edge per finger, store the edges through
 * addPoint, and rebuild each finger either as fitted straight edges with a rounded tip or as a
 * watershed region. The traces, minY, maxY, direction, size and lastMask are instance state
 * carried between calls; reset clears the traces, extent and direction but keeps lastMask and
 * size.
 */
package com.fenmevia.fourFingCapture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.features2d.MSER;
import org.opencv.imgproc.Imgproc;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.helpers.SdkXmlUtils;

public class FingerSegmenter {

	/**
	 * Which way the hand is captured. The first constructor derives direction from it,
	 * buildFingerMask and fitFingerEdges use it to pick the image end to look at, and
	 * measureFingerSpanScaled compares it with the side detected from the mask.
	 */
	enum Side {
	    Left,
	    Right
	}
	
	Side side;
	
	/**
	 * One trace per configured finger, indexed in fingerNames order with absent fingers skipped;
	 * the edge finders clear and refill them on each call.
	 */
	ArrayList<FingerAnalysis> fingerTraces;
	/**
	 * Defaults used by the Size constructor; the width/offset constructor replaces names, widths
	 * and offsets with lists holding only fingers whose width is positive.
	 */
	List<String> fingerNames = Arrays.asList("index", "middle", "ring", "pinky");
	List<Integer> fingerWidths = Arrays.asList(50, 50, 50, 25);
	List<Integer> fingerOffsets = Arrays.asList(50, 50, 50, 25);
	List<Boolean> fingerFlags = Arrays.asList(true, true, true, true);
	List<Boolean> fingerMasks = Arrays.asList(true, true, true, true);
	/**
	 * Each accepted mask row must show exactly this many edge pairs; 4 unless the first
	 * constructor registers fewer fingers.
	 */
	int fingerCount = 4;
	/**
	 * Smallest and largest y seen by addPoint across all fingers; the sentinels let the first
	 * point set both, and reset restores them.
	 */
	int minY = 10000000;
	int maxY = -1;
	/**
	 * -1 for Left and 1 for Right from the first constructor; 0 after reset or with the Size
	 * constructor, in which case isFinished compares margins instead.
	 */
	int direction = 0;
	/**
	 * Size of the last mask the edge finders or measureFingerSpanScaled worked on; isFinished
	 * reads its height.
	 */
	Size size;
	/**
	 * Copy of the mask from the last edge pass, which that pass then scales to 0/255 for Canny, or
	 * the raw 0/1 mask stored when the detected side did not match.
	 */
	Mat lastMask = new Mat();
	/**
	 * Selects segmentFingers plus trackFingerEdges instead of buildMask plus fitFingerEdges.
	 */
	boolean alternateMode = false;
	
	/**
	 * Registers only fingers with a positive width, in index, middle, ring, pinky order. Widths
	 * (40, 40, 0, 20) give fingerCount 3, names index, middle, pinky and three traces; the offset
	 * of a skipped finger is dropped.
	 */
	public FingerSegmenter(int indexWidth, int middleWidth, int ringWidth, 
			int pinkyWidth, int indexOffset, int middleOffset, int ringOffset, 
			int pinkyOffset, Side side) {
		this.side = side;
		this.direction = this.side == Side.Left ? -1 : 1;
		this.fingerCount = 0;
		this.fingerNames = new ArrayList<String>();
		this.fingerWidths = new ArrayList<Integer>();
		this.fingerOffsets = new ArrayList<Integer>();
		if (indexWidth > 0) {
			this.fingerCount++;
			this.fingerNames.add("index");
			this.fingerWidths.add(indexWidth);
			this.fingerOffsets.add(indexOffset);
		}
		if (middleWidth > 0) {
			this.fingerCount++;
			this.fingerNames.add("middle");
			this.fingerWidths.add(middleWidth);
			this.fingerOffsets.add(middleOffset);
		}
		if (ringWidth > 0) {
			this.fingerCount++;
			this.fingerNames.add("ring");
			this.fingerWidths.add(ringWidth);
			this.fingerOffsets.add(ringOffset);
		}
		if (pinkyWidth > 0) {
			this.fingerCount++;
			this.fingerNames.add("pinky");
			this.fingerWidths.add(pinkyWidth);
			this.fingerOffsets.add(pinkyOffset);
		}
		this.fingerTraces = new ArrayList<FingerAnalysis>();
		for (int i = 0; i < this.fingerCount; i++) {
			this.fingerTraces.add(new FingerAnalysis());
		}
		this.size = new Size(0,0);
	}
	
	/**
	 * Sets the four switches in fixed index, middle, ring, pinky order, whichever fingers the
	 * constructor kept.
	 */
	public void setFingerFlags(boolean index, boolean middle, boolean ring, boolean pinky) {
		this.fingerFlags = Arrays.asList(index, middle, ring, pinky);
	}

	public void setFingerMasks(boolean index, boolean middle, boolean ring, boolean pinky) {
		this.fingerMasks = Arrays.asList(index, middle, ring, pinky);
	}
	
	/**
	 * Keeps the default four fingers and names, leaves side unset and direction at 0, and takes
	 * the frame size that isFinished reads.
	 */
	public FingerSegmenter(Size size) {
		this.fingerTraces = new ArrayList<FingerAnalysis>();
		for (int i = 0; i < this.fingerCount; i++) {
			this.fingerTraces.add(new FingerAnalysis());
		}
		this.size = size;
	}
	
	/**
	 * finger must index an existing trace; y is truncated to int for the extent only, the stored
	 * point keeps its full value.
	 */
	public void addPoint(int finger, HandSide side, Point point) {
		this.maxY = point.y > this.maxY ? (int) point.y : this.maxY;
		this.minY = point.y < this.minY ? (int) point.y : this.minY;		
		this.fingerTraces.get(finger).addPoint(side, point);
	}
	
	/**
	 * With direction 0 it is finished once the gap below maxY is no larger than the gap above
	 * minY: height 400, minY 50, maxY 300 gives 100 > 50, so not yet. Otherwise a Left hand always
	 * counts as finished and a Right hand never does.
	 */
	public boolean isFinished() {
		if (this.direction == 0) {
			if (size.height - maxY > minY) { 
				return false;
			} else {
				return true;
			}
		} else {
			return (this.direction < 0);
		}
	}
	
	/**
	 * After this isFinished uses the margin test, because direction is 0 again.
	 */
	public void reset() {
		for (int i = 0; i < this.fingerTraces.size(); i++) {
			this.fingerTraces.get(i).reset();
		}
		this.minY = 10000000;
		this.maxY = -1;
		this.direction = 0;
	}
	
	/**
	 * Builds a 0/1 CV_8UC1 mask of finger-shaped regions from MSER regions found separately in the
	 * hue, saturation and value planes of an RGB image. yDirection 1 rejects regions reaching the
	 * bottom margin, -1 those reaching the top, and 0 lets margin-touching regions vote on the
	 * direction in yBalance. The caller owns the returned Mat.
	 */
	protected Mat segmentFingers(Mat in,int hueTol, int yDirection) {
		int margin = 10;
		
		Mat hsvMat = new Mat();
		Mat areas = new Mat(in.rows(), in.cols(), CvType.CV_8UC1);
		Mat delta = new Mat();
		Mat fingers = new Mat(areas.size(), areas.type());
		
		fingers.setTo(new Scalar(0));
		
		Imgproc.cvtColor(in, hsvMat, Imgproc.COLOR_RGB2HSV);
	
		List<Mat> channels = new ArrayList<Mat>(3);
		Core.split(hsvMat, channels);

		Mat hue = channels.get(0);
		// Rotates hue by hueTol and wraps it back into OpenCV's 0..179 hue range: delta is 1 where
		// the shifted hue exceeds 179 and only those pixels lose 180, so 170 + 40 = 210 becomes
		// 30.
		Core.add(hue, new Scalar(hueTol), hue);
		Imgproc.threshold(hue, delta, 180 - 1, 1, Imgproc.THRESH_BINARY);
		Core.subtract(hue, new Scalar(180), hue, delta);
		channels.set(0, hue);

		// For a 240x180 input: minSize 20, minArea 400 and maxArea 21600.
		int minSize = in.cols()/12;
		double minArea = minSize*minSize;
		double maxArea = in.rows()*in.cols()/2;
		// vertical direction voted by regions touching the top or bottom margin
		int yBalance = 0;
		int delta_ = 5;
		double minDiv = 0.25;
		double maxDiv = 0.2;
		int maxV = 200;
		double maxVar = 1.01;
		double minDiversity = 0.003;
		int deackPass = 5;

		// Parameters are positional: delta, min and max area, then the remaining MSER thresholds;
		// delta is set to 1 for every channel in the loop.
		MSER mser = MSER.create(
			delta_, (int)minArea, (int)maxArea, minDiv, maxDiv, 
			maxV, maxVar, minDiversity, deackPass
		);

		Mat output = new Mat(in.size(), in.type());
		output.setTo(new Scalar(0));
		List<Mat> masks = new ArrayList<Mat>();
		for (int i = 0; i < channels.size(); i++) {
			mser.setDelta(1);
			if (i == 0) {
				mser.setDelta(1);
			}
			
			MatOfRect bboxes = new MatOfRect();
			MatOfRect filtered = new MatOfRect();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			List<MatOfPoint> filteredcontours = new ArrayList<MatOfPoint>();
			List<Integer> idxs = new ArrayList<Integer>();
			// Only regions kept by selectNonOverlappingContours with tolerance 0.4 go on; their
			// boxes are copied into bboxes in the same order, so index k still pairs a box with
			// its contour.
			mser.detectRegions(channels.get(i), filteredcontours, filtered);
			Rect[] bboxes_ = filtered.toArray();
			idxs = SdkXmlUtils.selectNonOverlappingContours(filteredcontours, channels.get(i).size(), 0.4f);
			bboxes.alloc(idxs.size());
			for (int j = 0; j < idxs.size(); j++) {
				int k = idxs.get(j);
				contours.add((MatOfPoint) filteredcontours.get(k));
				bboxes.put(j, 0, filtered.get(k, 0));
			}
			Rect[] bboxes2 = bboxes.toArray();

			List<Rect> filtered90 = new ArrayList<Rect>();
			List<List<Point>> contoursarea = new ArrayList<List<Point>>();
			for (int k = 0; k < bboxes2.length; k++) {
				// inTopMargin is true only for a box reaching into both the top and the bottom
				// margin; such boxes, and any touching the left or right margin, are skipped.
				boolean inTopMargin = bboxes2[k].y < margin && bboxes2[k].br().y > in.rows()-margin;
				if (bboxes2[k].x >= margin && bboxes2[k].br().x <= in.cols()-margin && !inTopMargin) {
					MatOfPoint2f matofpoint2f = new MatOfPoint2f();
					contours.get(k).convertTo(matofpoint2f, CvType.CV_32F);
					RotatedRect rrect = Imgproc.minAreaRect(matofpoint2f);
					// Width and height are swapped for angles below -45 so the aspect test
					// compares the same axes for every box.
					if (rrect.angle < -45) {
						rrect.size = new Size(rrect.size.height, rrect.size.width);
					}
					// Rejects boxes more than 1.5 times wider than tall, narrower than minSize, or
					// touching the margin that yDirection forbids.
					if (rrect.size.width/rrect.size.height > 1.5 || rrect.size.width < minSize ||
							(yDirection > 0 && bboxes2[k].br().y > in.rows()-margin) || 
							(yDirection < 0 && bboxes2[k].y < margin)) {
						continue;
					}
					
					// With no known direction, each kept region touching the top margin adds its
					// point count to yBalance and each touching the bottom subtracts it; the sum
					// runs over all three channels.
					if (yDirection == 0) {
						if (bboxes2[k].y < margin) {
							yBalance += contours.get(k).rows();
						} 
						if (bboxes2[k].br().y > in.rows()-margin) {
							yBalance -= contours.get(k).rows();
						}
					}
					filtered90.add(bboxes2[k]);
					contoursarea.add(contours.get(k).toList());
				}
			}
			Point pt;
			byte[] pt_;

			// areas becomes a per-channel label image: every point of the k-th kept region gets
			// value k+1, later regions overwriting earlier ones where they share pixels.
			areas.setTo(new Scalar(0));
			for (int k = 0; k < contoursarea.size(); k++) {
				pt_ = new byte[(int) (areas.rows() * areas.cols())];
				areas.get(0, 0, pt_);
				List<Point> pt2 = contoursarea.get(k);
				for (int j = 0; j < pt2.size(); j++) {
					pt = pt2.get(j);
					int index = (((int)pt.y) * areas.cols() + ((int)pt.x));
					pt_[index] = (byte)(k+1);
				}
				areas.put(0, 0, pt_);
			}
			// masks ends with one label image per channel in H, S, V order; index 2 is the value
			// plane used below.
			masks.add(areas.clone());
		}
		
		// A known direction replaces the vote, so only the sign of yBalance matters from here on.
		if (yDirection != 0) {
			yBalance = yDirection;
		}
		

		// The brightness floor is the 10th percentile of V inside the value-plane regions minus
		// their standard deviation, never below 50; percentile 140 and deviation 30 give 110.
		double fingersAverage = SdkXmlUtils.histogramPercentile(channels.get(2), 0.1, masks.get(2));
		Core.MinMaxLocResult mmr = Core.minMaxLoc(channels.get(2), masks.get(2));
		MatOfDouble meanMat = new MatOfDouble();
		MatOfDouble stdDevMat = new MatOfDouble();
		Core.meanStdDev(channels.get(2), meanMat, stdDevMat, masks.get(2));
		double fingersAverageThreshold = fingersAverage - stdDevMat.get(0,0)[0];
		if (fingersAverageThreshold < 50) {
			fingersAverageThreshold = 50;
		}

		fingers.setTo(new Scalar(0));
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5,5));
		
		for (int k = 0; k < masks.size(); k++) {
			Core.MinMaxLocResult mmrr = Core.minMaxLoc(masks.get(k));
			// Label 0 is background; every other label is isolated and eroded with a 5x5 rectangle
			// before its external contours are taken.
			for (int i = 0; i <= (int)mmrr.maxVal; i++) {
				if (i == 0) { 
					continue;
				}
				
				areas.setTo(new Scalar(0));
				Mat newMask = new Mat();
				Core.inRange(masks.get(k), new Scalar(i), new Scalar(i), newMask);
				if (Core.countNonZero(newMask) == 0) {
					continue;
				}
	
				Imgproc.morphologyEx(newMask, areas, Imgproc.MORPH_ERODE, element);
				
				List<MatOfPoint> contours2 = new ArrayList<MatOfPoint>();
				Mat hiearch = new Mat();
				Imgproc.findContours(
					areas.clone(), contours2, hiearch, 
					Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE
				);
				
				for (int j = 0; j < contours2.size(); j++) {
					MatOfPoint matofpoint = contours2.get(j);
					RotatedRect rrect;
					MatOfPoint2f matofpoint2f = new MatOfPoint2f();
					matofpoint.convertTo(matofpoint2f, CvType.CV_32F);
					rrect = Imgproc.minAreaRect(matofpoint2f);
					if (rrect.angle < -45) {
						rrect.size = new Size(rrect.size.height, rrect.size.width);
					}
					// Contours centred in the bottom 20% of rows are dropped when yBalance is
					// positive, otherwise those centred in the top 20%.
					if (yBalance > 0) {
						if (rrect.center.y > areas.rows() * 0.8) {
							continue;
						}
					} else {
						if (rrect.center.y < areas.rows() * 0.2) {
							continue;
						}
					}
					
					// The contour is filled alone so its mean V can be compared with the floor;
					// survivors are dilated back by the same rectangle and clipped to the label's
					// own pixels by the multiply before being set in fingers.
					areas.setTo(new Scalar(0));
					Imgproc.drawContours(areas, contours2, j, new Scalar(1), Core.FILLED);
					if (Core.mean(channels.get(2), areas).val[0] < fingersAverageThreshold) {
						continue;
					}

					Imgproc.morphologyEx(areas, areas, Imgproc.MORPH_DILATE, element);
					Core.multiply(areas, newMask, delta);
					fingers.setTo(new Scalar(1), delta);
				}
			}
		}

		// Gaps are closed with a square a fifth of minSize, rounded up: minSize 20 gives 4x4.
		float canSizex2 = (float)Math.ceil(0.2*minSize);
		float canSizey2 = (float)Math.ceil(0.2*minSize);
		element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size((int)canSizex2, (int)canSizey2));
		Imgproc.morphologyEx(fingers, fingers, Imgproc.MORPH_CLOSE, element);

		// release the frame's resources
		ImageUtils.releaseMat(hsvMat);
		ImageUtils.releaseMat(areas);
		ImageUtils.releaseMat(delta);
		ImageUtils.releaseMat(hue);
		ImageUtils.releaseMat(output);

		for (int i = 0; i < channels.size(); i++) {
			ImageUtils.releaseMat(channels.get(i));
		}

		for (int i = 0; i < masks.size(); i++) {
			ImageUtils.releaseMat(masks.get(i));
		}

		mser.clear();

		System.gc();
		
		return fingers;
	}
	
	/**
	 * Colour-threshold mask that keeps every qualifying contour, not only the largest.
	 */
	protected Mat buildMask(Mat in, int hueTol) {
		return buildFingerMask(in, hueTol, false);
 	}

	/**
	 * Returns a 0/1 mask of regions reaching the image end that side selects, combining Otsu
	 * thresholds on the hue-wrapped HSV planes with a Lab box learned from the pixels that pass.
	 * With largestOnly only the biggest such contour is drawn, even below the minimum area.
	 */
	protected Mat buildFingerMask(Mat in, int hueTol, boolean largestOnly) {

		Mat hsvMat = new Mat();
		Mat areas = new Mat();

		Mat delta;

		Imgproc.cvtColor(in, hsvMat, Imgproc.COLOR_RGB2HSV);
		List<Mat> channels = new ArrayList<Mat>(3);
		Core.split(hsvMat, channels);
		Mat hue = channels.get(0);
		Core.add(hue, new Scalar(hueTol), hue);
		
		delta = new Mat();

		Imgproc.threshold(hue, delta, 180.0 - 1, 1.0, Imgproc.THRESH_BINARY);
		Core.subtract(hue, new Scalar(180), hue, delta);
		channels.set(0, hue);
		List<Mat> bwChn = new ArrayList<Mat>();
		for (int i = 0; i < 3; i++) {
			Mat chn = channels.get(i);
			Mat tmp = new Mat();
			// Otsu gives each plane its own 0/255 split, so the following sums count how many
			// plane conditions a pixel meets.
			Imgproc.threshold(chn, tmp, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
			bwChn.add(tmp);
		}
				
		Mat mask = new Mat();
		Mat tmp = new Mat();
		// Each condition adds 1: hue at or below its Otsu level, saturation above, value above;
		// areas keeps pixels meeting all three.
		Imgproc.threshold(bwChn.get(0), mask, 0, 1, Imgproc.THRESH_BINARY_INV);
		Imgproc.threshold(bwChn.get(1), tmp, 0, 1, Imgproc.THRESH_BINARY);
		Core.add(mask, tmp, mask);
		Imgproc.threshold(bwChn.get(2), tmp, 0, 1, Imgproc.THRESH_BINARY);
		Core.add(mask,tmp,mask);
		Imgproc.threshold(mask, areas, 2, 1, Imgproc.THRESH_BINARY);
		// If fewer than a tenth of the pixels pass, a second rule with low instead of high
		// saturation is tried and kept only if it covers more pixels; mask follows whichever rule
		// won.
		if (Core.countNonZero(areas) < areas.rows()*areas.cols()/10) {
			Mat mask2 = new Mat();
			Imgproc.threshold(bwChn.get(0), mask2, 0, 1, Imgproc.THRESH_BINARY_INV);
			Imgproc.threshold(bwChn.get(1), tmp, 0, 1, Imgproc.THRESH_BINARY_INV);
			Core.add(mask2, tmp, mask2);
			Imgproc.threshold(bwChn.get(2), tmp, 0, 1, Imgproc.THRESH_BINARY);
			Core.add(mask2, tmp, mask2);
			Imgproc.threshold(mask2, tmp, 2, 1, Imgproc.THRESH_BINARY);
			if (Core.countNonZero(tmp) > Core.countNonZero(areas)) {
				mask = (Mat) mask2.clone();
				areas = (Mat) tmp.clone();
			}
		}
		
		Mat hslMat = new Mat();
		// split reuses channels, so from here its entries are the L, a and b planes.
		Imgproc.cvtColor(in, hslMat, Imgproc.COLOR_BGR2Lab);
		Core.split(hslMat, channels);
		
		// The a and b ranges of the accepted pixels, with L at least 50, form the Lab box.
		Core.MinMaxLocResult mmr1 = Core.minMaxLoc(channels.get(1), areas);
		Core.MinMaxLocResult mmr2 = Core.minMaxLoc(channels.get(2), areas);
		Scalar lower_bound = new Scalar(50, mmr1.minVal, mmr2.minVal);
		Scalar upper_bound = new Scalar(255, mmr1.maxVal, mmr2.maxVal);

		// delta marks pixels meeting at least two of the three Otsu conditions; the candidates are
		// those also inside the Lab box.
		Imgproc.threshold(mask, delta, 1 ,1, Imgproc.THRESH_BINARY);
		Core.multiply(mask, new Scalar(70), mask);
		
		Core.inRange(hslMat, lower_bound, upper_bound, tmp);
		Core.multiply(delta, tmp, areas);
	
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hiearch = new Mat();

		Imgproc.findContours(
			areas.clone(), contours, hiearch, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE
		);

		RotatedRect rrect;
		MatOfPoint2f matofpoint2f;
		// Integer division comes first: 160 columns give 13, so minArea is 169.
		double minArea = areas.cols()/12;
		minArea *= minArea;
		List<MatOfPoint> updated = new ArrayList<MatOfPoint>();
		MatOfPoint matofpoint = new MatOfPoint();
		double maxArea = 0;
		for (int i = 0; i < contours.size(); i++) {
			matofpoint2f = new MatOfPoint2f();
			
			// Converting the matofpoint to matofpoint2f 
			contours.get(i).convertTo(matofpoint2f, CvType.CV_32F);
			rrect = Imgproc.minAreaRect(matofpoint2f);
			if (rrect.angle < -45) {
				rrect.size = new Size(rrect.size.height, rrect.size.width);
			}
					
			// Right keeps contours whose top edge lies in the upper 20% of rows, Left those whose
			// bottom edge lies in the lower 20%; with 100 rows, top above 20 or bottom below 80.
			if (side == Side.Right) {
				if (rrect.center.y-(rrect.size.height/2)>0.2*areas.rows()) {
					continue;
				}
			} else {
				if (rrect.center.y+(rrect.size.height/2)<0.8*areas.rows()) {
					continue;
				}
			}		
			
			// The largest contour that passed the side test is tracked regardless of minArea, so
			// largestOnly can draw it even when updated would not hold it.
			double area = Imgproc.contourArea(contours.get(i));
			if (area > maxArea) {
				maxArea = area;
				matofpoint = contours.get(i);
			}
			if (area>minArea) {
				updated.add(contours.get(i));
			}
		}
		// delta is cleared and reused as the result; the caller owns it.
		delta.setTo(new Scalar(0));
		if (largestOnly) {
			updated.clear();
			updated.add(matofpoint);
		}
		Imgproc.drawContours(delta, updated, -1, new Scalar(1), Core.FILLED);
		
		ImageUtils.releaseMat(hsvMat);
		ImageUtils.releaseMat(areas);
		ImageUtils.releaseMat(hue);
		ImageUtils.releaseMat(tmp);
		ImageUtils.releaseMat(hslMat);
		
		for (int i = 0; i < bwChn.size(); i++) {
			ImageUtils.releaseMat(bwChn.get(i));
		}
		for (int i = 0; i < channels.size(); i++) {
			ImageUtils.releaseMat(channels.get(i));
		}
		
		return delta;
	}
	
	/**
	 * Quarter-scale measurement with the direction treated as known, so the Otsu fallback never
	 * runs.
	 */
	protected float measureFingerSpan(Mat in, Rect area) {
		return measureFingerSpanScaled(in, 0.25, true, area);
	}

	
	/**
	 * Traces the fingers inside area, a rectangle given in percent of the frame, and returns the
	 * edge finder's count divided by the region height in scaled pixels. The count is 0 when the
	 * detected finger direction does not match side and no fallback applies.
	 */
	protected float measureFingerSpanScaled(
		Mat in, double scale, boolean yDirectionKnown, Rect area
	) {
		Size scaledSize = new Size(
			in.cols()*scale, in.rows()*scale
		);
		Mat img = new Mat();
		Imgproc.resize(in, img, scaledSize);
		int minSize = img.cols()/12;
		int maxSize = img.cols()/5;
		int hueTolerance = 40;
		// (10, 20, 80, 60) on a 320x240 scaled frame becomes x 32, y 48, width 256, height 144.
		Rect processingRegion = new Rect(
			(int)(area.x * scaledSize.width/100), 
			(int)(area.y * scaledSize.height/100), 
			(int)(area.width * scaledSize.width/100), 
			(int)(area.height * scaledSize.height/100)
		);
		Mat outImg = new Mat(in.rows(), in.cols(), CvType.CV_8UC1);

		int yDirection = 0;
		// In alternate mode the expected direction follows isFinished: -1 once finished, 1 before.
		if (alternateMode) {
			yDirection = isFinished() ? -1 : 1;
		}
		Mat fingers = (alternateMode) ? segmentFingers(img.submat(processingRegion), hueTolerance, yDirection) : buildMask(img.submat(processingRegion), hueTolerance);

		Mat sums = new Mat();
		// sums holds one total per row; the first and last 20% of non-empty rows are summed
		// separately, e.g. 10 rows at each end when 50 rows are non-empty.
		Core.reduce(fingers, sums, 1, Core.REDUCE_SUM, CvType.CV_32FC1);

		int cnt = Core.countNonZero(sums);

		float topSum=0;
		float botSum=0;
		int topCount=0;
		int botCount=0;
		for (int i=0; i < sums.rows(); i++) {
			if (sums.get(i,0)[0] != 0) {
				if (topCount < 0.2*cnt) {
					topSum += sums.get(i,0)[0];
					topCount++;
				} else {
					break;
				}
			}
		}
		for (int i=0; i < sums.rows(); i++) {
			if (sums.get(sums.rows()-i-1,0)[0] != 0) {
				if (botCount < 0.2*cnt) {
					botSum += sums.get(sums.rows()-i-1,0)[0];
					botCount++;
				} else {
					break;
				}
			}
		}
		// More mask at the top means Right, more at the bottom means Left; a tie counts as Right.
		Side ySide = Side.Right;
		if (botSum > topSum) {
			ySide = Side.Left;
		}

		outImg = new Mat(scaledSize, CvType.CV_8UC1);
		outImg.setTo(new Scalar(0));
		fingers.copyTo(outImg.submat(processingRegion));
		// mask holds the grayscale frame that the edge finders multiply with the finger mask;
		// grayImg is a three-channel copy because watershed needs 8-bit colour input.
		Mat mask = new Mat(img.rows(), img.cols(), CvType.CV_8UC1);
		Imgproc.cvtColor(img, mask, Imgproc.COLOR_RGB2GRAY);
		Mat grayImg = new Mat();
		Imgproc.cvtColor(img, grayImg, Imgproc.COLOR_RGB2BGR);
		float measuredSpan=0;
		if (alternateMode) {
			measuredSpan = trackFingerEdges(outImg, mask, grayImg);
		} else { 
			// On a side mismatch no edges are fitted; the mask is stored in lastMask and size and
			// the span stays 0.
			if (ySide == this.side) {
				measuredSpan = fitFingerEdges(outImg, mask);
			} else {
				lastMask = fingers.clone();
				size = fingers.size();
			}
		}
		
		// With an unknown direction and nothing measured, an Otsu threshold of the whole grayscale
		// frame serves as the mask for a second fitFingerEdges pass.
		if (!yDirectionKnown && measuredSpan == 0) {
			Imgproc.threshold(mask, outImg, 0, 1, Imgproc.THRESH_OTSU | Imgproc.THRESH_BINARY);
			measuredSpan = fitFingerEdges(outImg, mask);
		}
		
		ImageUtils.releaseMat(img);
		ImageUtils.releaseMat(outImg);
		ImageUtils.releaseMat(fingers);
		ImageUtils.releaseMat(mask);
		ImageUtils.releaseMat(grayImg);
		ImageUtils.releaseMat(sums);
		// 72 traced rows over a 144-row region give 0.5; this is float division, so a zero height
		// gives infinity or NaN rather than an exception.
		return measuredSpan/processingRegion.height;
	}
	
	/**
	 * Keeps only points lying on near-vertical lines found by a Hough transform over a raster of
	 * the points. The raster is as large as the biggest x and y, so coordinates must be
	 * non-negative; the result holds the same Point objects, grouped by line rather than in input
	 * order.
	 */
	protected ArrayList<Point> filterCollinearPoints(ArrayList<Point> points, int tolerance) {
		int maxX = 0;
		int maxY = 0;
		for (int i = 0; i < points.size(); i++) {
			maxX = points.get(i).x > maxX ? (int) points.get(i).x : maxX;
			maxY = points.get(i).y > maxY ? (int) points.get(i).y : maxY;
		}
		Mat mask = new Mat(maxY + 1, maxX + 1, CvType.CV_8UC1);
		mask.setTo(new Scalar(0));
		Set<Integer> indices = new HashSet<Integer>();
		for (int i = 0; i < points.size(); i++) {
			mask.put((int)points.get(i).y, (int)points.get(i).x, new double[]{1});
			indices.add(i);
		}
		
		Mat lines = new Mat();
		// Rho step 1 px and angle step about one degree; a line needs votes from at least 10% of
		// the points, e.g. 6 of 60.
		Imgproc.HoughLines(mask, lines, 1, 0.017453277777777776, (int) (0.1 * points.size()));
		ArrayList<Integer> linePointCount = new ArrayList<Integer>();
		double pointCount = 0;
		ArrayList<Set<Integer>> linePoints = new ArrayList<Set<Integer>>();
		for (int i = 0; i < lines.rows(); i++) {
			double data[] = lines.get(i, 0);
            double rho = data[0];
            double theta = data[1];
            double a = Math.cos(theta);
            double b = Math.sin(theta);
            double x0 = a * rho;
            double y0 = b * rho;
            double length = 10000;
            // Two points 10000 px either side of the line's foot give its direction; since atan
            // takes dx over dy, orientation is the angle from vertical.
            Point pt1 = new Point(x0 + length * (-b), y0 + length * a);
            Point pt2 = new Point(x0 - length * (-b), y0 - length * a);
            double orientation = Math.atan((pt1.x-pt2.x)/(pt1.y-pt2.y));
            // Each near-vertical line claims every still unclaimed point within 2 px, so a point
            // counts only for the first qualifying line in HoughLines' order.
            if (Math.abs(orientation) < Math.toRadians(tolerance)) {
	            Iterator<Integer> index = indices.iterator();
	            int count = 0;
	            Set<Integer> pointIndices = new HashSet<Integer>();
	            Set<Integer> newIndices = new HashSet<Integer>();
	            while (index.hasNext()) {
	            	int ii = index.next();
	            	double pointDist = SdkXmlUtils.pointToLineDistance(points.get(ii), pt1, pt2);
	            	if (pointDist < 2) {
	            		count++;
	            		pointIndices.add(ii);
	            	} else {
	            		newIndices.add(ii);
	            	}
	            }
	            indices = newIndices;
	            linePointCount.add(count);
	            pointCount += count;
	            linePoints.add(pointIndices);
            }
		}
		ArrayList<Point> distinctiveLinePnts = new ArrayList<Point>();
		for (int i = 0; i < linePointCount.size(); i++) {
			// pointCount is a double, so this is a real ratio: lines holding over 10% of all
			// claimed points keep theirs, and with no such line the result is empty.
			if (linePointCount.get(i)/pointCount > 0.1) {
				Iterator<Integer> index = linePoints.get(i).iterator();
				while (index.hasNext()) {
					distinctiveLinePnts.add(points.get(index.next()));
				}
			}
		}
		ImageUtils.releaseMat(mask);
		ImageUtils.releaseMat(lines);
		return distinctiveLinePnts;
	}
	
	/* Finds the edges of each finger row by row, clusters them per finger and separates the fingers with a watershed */
		
	protected float trackFingerEdges(Mat fingers, Mat gray, Mat grayImg) {
		int minSize = fingers.cols()/12;
		int maxSize = fingers.cols()/4;
		
		Mat areas = new Mat(fingers.rows(), fingers.cols(), CvType.CV_8UC1);
		size = areas.size();
		
		// Kernel side is a fifth of minSize, truncated, plus 1 when odd, so always even: 240
		// columns give minSize 20 and a 4x4 opening.
		float canSizex = 0.2f*minSize;
		int canSizex2 = (int)canSizex;
		if (canSizex2 % 2 == 0) {
			canSizex2 = canSizex2;
		} else {
			canSizex2 = canSizex2+1;
		}
		float canSizey = 0.2f*minSize;
		int canSizey2 = (int)canSizey;
		if (canSizey2 % 2 == 0) {
			canSizey2 = canSizey2;
		} else {
			canSizey2 = canSizey2+1;
		}
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(canSizex2,canSizey2));
		Imgproc.morphologyEx(fingers, areas, Imgproc.MORPH_OPEN, element);
		
		Mat diffs = new Mat();
		// diffs is the gray level inside the mask; eroding it with a 1 x 2*minSize row of ones
		// gives each pixel the minimum over that horizontal window.
		Core.multiply(areas, gray, diffs);
		int startX = 2*minSize;
		Mat mask = new Mat(1, startX, CvType.CV_32FC1);
		mask.setTo(new Scalar(1));
		Mat diffs2 = new Mat();
	
		Imgproc.erode(diffs, diffs2, mask);
		Mat idxs = new Mat(1, 1, CvType.CV_16UC1);
		int min = 0;
		int max = 0;
		
		// In each row's mask span, trimmed at both ends by a quarter of startX (10 px for startX
		// 40), pixels equal to their window minimum become 0 and the others 1, cutting the locally
		// darkest pixels out of areas.
		for (int i = 0; i < diffs2.rows(); i++) {
			Core.findNonZero(diffs.row(i), idxs);
			if (idxs.rows()>=2) {
				min = (int) idxs.get(0,0)[0] + (int)(0.25*startX);
				max = (int) idxs.get(idxs.rows()-1,0)[0] - (int)(0.25*startX);

				if (max-min > 0) {
					Rect rect = new Rect(min, i, max-min, 1);
				
					Core.absdiff(diffs2.submat(rect), diffs.submat(rect), diffs.submat(rect));
					Imgproc.threshold(diffs.submat(rect), areas.submat(rect), 0, 1, Imgproc.THRESH_BINARY);
				}
			}
		}
				
		lastMask = areas.clone();
		
		// lastMaskCopy is the same Mat as lastMask, so lastMask itself is scaled to 0/255 for
		// Canny.
		Mat lastMaskCopy = lastMask;
		Core.multiply(lastMaskCopy, new Scalar(255), lastMaskCopy);
		Mat cannyEdge = new Mat();
		Imgproc.Canny(lastMaskCopy,cannyEdge, 100,200);
		
		// areas becomes 1/2; with the [-1, 1] kernel anchored at its first tap, diffsX at x is
		// areas(x+1) - areas(x), so +1 marks the pixel before a rising edge and -1 the last mask
		// pixel before a falling one.
		Core.add(areas, new Scalar(1), areas);
		
		Mat mask_ = new Mat(1, 2, CvType.CV_32FC1);
		mask_.setTo(new Scalar(1));
		mask_.put(0, 0, new double[]{-1.0});
		Mat diffsX = new Mat();
		Core.minMaxLoc(areas);
		Imgproc.filter2D(areas, diffsX, CvType.CV_32FC1, mask_, new Point(0, 0), 0, Core.BORDER_REPLICATE);
		
		for (int k = 0; k < fingerTraces.size(); k++) {
			fingerTraces.get(k).clearPoints();
		}
		
		Mat row_ = new Mat(1, diffsX.cols(), CvType.CV_8UC1);
		Mat row2 = new Mat(1, diffsX.cols(), CvType.CV_8UC1);
		Mat pos = new Mat();
		Mat neg = new Mat();
		// pos marks rising edges and neg (values at or below -1) falling ones; countVec columns 0
		// and 1 hold how many of each a row has.
		Imgproc.threshold(diffsX, pos, 0, 1, Imgproc.THRESH_BINARY);
		Imgproc.threshold(diffsX, neg, -1, 1, Imgproc.THRESH_BINARY_INV);
		Mat countVec = new Mat(pos.rows(), 2, CvType.CV_32FC1);
		Core.reduce(pos, countVec.submat(new Rect(0, 0, 1, pos.rows())), 1, Core.REDUCE_SUM, CvType.CV_32FC1);
		Core.reduce(neg, countVec.submat(new Rect(1, 0, 1, pos.rows())), 1, Core.REDUCE_SUM, CvType.CV_32FC1);
		Mat nonZeroIdxs = new Mat(1, 1, CvType.CV_16UC1);
		Mat posRow = new Mat(row_.rows(), row_.cols(), CvType.CV_8UC1);
		Mat nonZeroIdxs2 = new Mat(1,1,CvType.CV_16UC1);
		Mat negRow = new Mat(row2.rows(), row2.cols(), CvType.CV_8UC1);
		List<Double> leftPointsX = new ArrayList<Double>();
		List<Double> leftPointsY = new ArrayList<Double>();
		List<Double> rightPointsX = new ArrayList<Double>();
		List<Double> rightPointsY = new ArrayList<Double>();

		int lowestY = areas.rows();
		int topY = 0;
		
		for (int i = 0; i < countVec.rows(); i++) {
			List<Double> leftPoints = new ArrayList<Double>();
			List<Double> rightPoints = new ArrayList<Double>();
			// Only rows with exactly fingerCount rising and fingerCount falling edges are read;
			// the j-th rising edge pairs with the j-th falling one, and the first pair narrower
			// than minSize or wider than maxSize ends the row.
			if (countVec.get(i, 0)[0] == fingerCount && countVec.get(i, 1)[0] == fingerCount) {
				Mat row = pos.row(i);
				Mat row2_ = neg.row(i);
				row.convertTo(posRow, CvType.CV_8UC1);
				Core.findNonZero(posRow, nonZeroIdxs);
				row2_.convertTo(negRow, CvType.CV_8UC1);
				Core.findNonZero(negRow, nonZeroIdxs2);
				for (int j = 0; j < nonZeroIdxs.rows(); j++) {
					double[] indexLeft = nonZeroIdxs.get(j,0);
					double[] indexRight = nonZeroIdxs2.get(j,0);
					if (indexRight[0]-indexLeft[0] >= minSize && indexRight[0]-indexLeft[0] <= maxSize) {
						leftPoints.add(indexLeft[0]);
						rightPoints.add(indexRight[0]);
					}
					else {
						break;
					}
				}
				// A row is kept only if all pairs passed, e.g. with 240 columns every width lies
				// in 20..60; lowestY and topY end as the first and last kept rows.
				if (leftPoints.size() == fingerCount && rightPoints.size() == fingerCount) {
					for (int j = 0; j < leftPoints.size(); j++) {
						leftPointsX.add(leftPoints.get(j));
						leftPointsY.add((double)i);
						rightPointsX.add(rightPoints.get(j));
						rightPointsY.add((double)i);
					}
					lowestY = i < lowestY ? i : lowestY;
					topY =  i > topY ? i : topY;
				}
			}
		}
		
		Mat labels = new Mat();
		TermCriteria criteria = new TermCriteria(TermCriteria.MAX_ITER | TermCriteria.EPS, 100, 0.1);
		Mat points = new Mat(leftPointsX.size(), 1, CvType.CV_32FC1);
		points.setTo(new Scalar(0));
		for (int i = 0; i < leftPointsX.size(); i++) {
			points.put(i, 0, new double[]{leftPointsX.get(i)});
		}
		Mat centers = new Mat(); 
		// Left x values are split into fingerCount clusters; the centre map is sorted by value and
		// its values overwritten with 0, 1, ... in that order, turning each kmeans label into a
		// finger index counted from the left.
		Core.kmeans(points, fingerCount, labels, criteria, 10, Core.KMEANS_RANDOM_CENTERS, centers);

		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int i = 0; i < centers.rows(); i++) {
			map.put(i, (int)centers.get(i,0)[0]);
		}
		HashMap<Integer, Integer> sortedmap = SdkXmlUtils.sortByValueAscending(map);
		int j = 0;
		for (Map.Entry<Integer, Integer> entry : sortedmap.entrySet()) {
    		entry.setValue(j);
    		j++;
		}

		for (int k = 0; k < labels.rows(); k++) {
			addPoint(
				sortedmap.get((int)labels.get(k, 0)[0]), HandSide.LEFT, 
				new Point(leftPointsX.get(k), leftPointsY.get(k))
			);
		}
		points.release();
		
		// Right edges are clustered separately, so a row's left and right points can land in
		// different traces.
		points = new Mat(rightPointsX.size(), 1, CvType.CV_32FC1);
		points.setTo(new Scalar(0));
		for (int i = 0; i < rightPointsX.size(); i++) {
			points.put(i, 0, new double[]{rightPointsX.get(i)});
		}
		Core.kmeans(points, fingerCount, labels, criteria, 10, Core.KMEANS_RANDOM_CENTERS, centers);
		map.clear();
		for (int i = 0; i < centers.rows(); i++) {
			map.put(i, (int)centers.get(i,0)[0]);
		}
		sortedmap = SdkXmlUtils.sortByValueAscending(map);
		j = 0;
		for (Map.Entry<Integer, Integer> entry : sortedmap.entrySet()) {
    		entry.setValue(j);
    		j++;
		}
		for (int k = 0; k < labels.rows(); k++) {
			addPoint(
				sortedmap.get((int)labels.get(k, 0)[0]), HandSide.RIGHT, 
				new Point(rightPointsX.get(k), rightPointsY.get(k))
			);
			
		}

		// Stray edge points are dropped, keeping only those on lines within 25 degrees of
		// vertical.
		for (int k = 0; k < fingerTraces.size(); k++) {
			fingerTraces.get(k).leftPoints = filterCollinearPoints(fingerTraces.get(k).leftPoints, 25);
			fingerTraces.get(k).rightPoints = filterCollinearPoints(fingerTraces.get(k).rightPoints, 25);
		}
		// True when the space below the last kept row is smaller than the space above the first:
		// 200 rows with kept rows 120..190 give 10 < 120.
		boolean flowStopped = areas.rows() - topY < lowestY;
		Mat fingerImg = new Mat(areas.size(), areas.type());
		fingerImg.setTo(new Scalar(0));
		int allfingerWidth = 0;
		for (int k = 0; k < fingerTraces.size(); k++) {
			Mat fingerImgX;
			fingerImgX = new Mat(fingerImg.size(), fingerImg.type());
			fingerImgX.setTo(new Scalar(0));
			MatOfPoint points_ = new MatOfPoint();
			points_.fromList(fingerTraces.get(k).leftPoints);
			Rect leftRect = Imgproc.boundingRect(points_);
			points_.release();
			points_.fromList(fingerTraces.get(k).rightPoints);
			Rect rightRect = Imgproc.boundingRect(points_);
			
			// Only rows inside both edges' bounding boxes are used; each point moves inward by a
			// third of getMeanDifference, changing the trace's own Point objects.
			int leftBound = leftRect.y > rightRect.y ? leftRect.y : rightRect.y;
			int rightBound = leftRect.br().y < rightRect.br().y ? (int)leftRect.br().y : (int)rightRect.br().y;
			List<Point> regionPoints = new ArrayList<Point>();
			
			int offset = fingerTraces.get(k).getMeanDifference()/3;
			allfingerWidth += 3*offset;
			for (int i = 0; i < fingerTraces.get(k).leftPoints.size(); i++) {
				Point p = fingerTraces.get(k).leftPoints.get(i);
				if (p.y >= leftBound && p.y <= rightBound) {
					p.x = p.x + offset;
					regionPoints.add(p);
				}
			}
			for (int i = 0; i < fingerTraces.get(k).rightPoints.size(); i++) {
				Point p = fingerTraces.get(k).rightPoints.get(i);
				if (p.y >= leftBound && p.y <= rightBound) {
					p.x = p.x - offset;
					regionPoints.add(p);
				}
			}
			points_.release();
			points_.fromList(regionPoints);
			MatOfPoint hull = SdkXmlUtils.convexHull(points_);
			List<MatOfPoint> hullList = new ArrayList<MatOfPoint>();
			hullList.add(hull);
			// The filled hull becomes marker k+2, leaving 1 for background and 0 for pixels the
			// watershed must decide.
			Imgproc.drawContours(fingerImgX, hullList, -1, new Scalar(1), -1);
			
			if (Imgproc.contourArea(hull) > (4*element.rows()*element.cols())) { // contour area must exceed four times the element's area
				Imgproc.morphologyEx(fingerImgX, fingerImgX, Imgproc.MORPH_ERODE, element);
			}
			fingerImg.setTo(new Scalar(k+2), fingerImgX);
		}

		// Mean over traces of three times each offset, used as the typical finger width.
		allfingerWidth /= fingerTraces.size();
		
		// Getting seed point of finger
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		// Closing lastMask with a minSize square merges it into blobs; lastMask must yield at
		// least one, since contours.get(0) is read unconditionally.
		element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(minSize, minSize));
		Imgproc.morphologyEx(lastMask, areas, Imgproc.MORPH_CLOSE, element);
		
		Imgproc.findContours(
			areas.clone(), contours, new Mat(), 
			Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		MatOfPoint matofpoint = contours.get(0);
		int k = 0;
		for (int i = 0; i < contours.size(); i++) {
			if (Imgproc.contourArea(contours.get(i)) > Imgproc.contourArea(matofpoint)) {
				k = i;
				matofpoint = contours.get(i);
			}
		}
		List<MatOfPoint> convexHullContours = new ArrayList<MatOfPoint>();
		MatOfPoint convexHull = SdkXmlUtils.convexHull(matofpoint);
		convexHullContours.add(convexHull);
		// A second hull, of the next largest blob, is added when there are several blobs and
		// traces unless both middle and ring are configured.
		if (contours.size() > 1 && fingerTraces.size() > 1) {
			boolean twoFingers = true;
			if (fingerNames.contains("middle") && fingerNames.contains("ring")) {
				twoFingers = false;
			}
			if (twoFingers) {
				contours.remove(k);
				k = 0;
				matofpoint = contours.get(k);
				for (int i = 0; i < contours.size(); i++) {
					if (Imgproc.contourArea(contours.get(i)) > Imgproc.contourArea(matofpoint)) {
						k = i;
						matofpoint = contours.get(i);
					}
				}
				convexHull =  SdkXmlUtils.convexHull(matofpoint);
				convexHullContours.add(convexHull);
			}
		}
		areas.setTo(new Scalar(0));
		Imgproc.drawContours(areas, convexHullContours, -1, new Scalar(1), -1);
		Imgproc.morphologyEx(areas, areas, Imgproc.MORPH_DILATE, element);
		// Everything outside the dilated hulls is labelled 1, the background marker.
		Imgproc.threshold(areas, areas, 0, 1, Imgproc.THRESH_BINARY_INV);
		fingerImg.setTo(new Scalar(1), areas);
		Mat fingerImg2 = new Mat();
		fingerImg.convertTo(fingerImg2, CvType.CV_32SC1);

		Imgproc.threshold(fingerImg, areas, 0, 1, Imgproc.THRESH_BINARY);
		Mat maskedGray = new Mat();
		Core.multiply(gray, areas, maskedGray);
		// watershed fills the 0 pixels from the markers in place and writes -1 on boundaries.
		Imgproc.watershed(grayImg, fingerImg2);
		
		fingerImg2.convertTo(fingerImg, CvType.CV_8UC1);
		for (k = 0; k < fingerTraces.size(); k++) {
			Mat regionImg = new Mat();
			Core.inRange(fingerImg2, new Scalar(k+2), new Scalar(k+2), regionImg);
			contours.clear();
			Mat hierarchy = new Mat();
			Imgproc.findContours(regionImg.clone(), contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			Rect tipRect = Imgproc.boundingRect(contours.get(0));
			int sroff=0;
			// Width 30 and a box from row 50 to 200 clear rows 0..154, keeping 155..199; with
			// flowStopped rows from 95 down are cleared instead.
			int endoff=(int)tipRect.br().y-(int)(allfingerWidth*1.5);

			if (flowStopped) {
				sroff = (int)tipRect.y + (int)(allfingerWidth*1.5);
				endoff = regionImg.rows();
			}
			regionImg.submat(new Rect(0, sroff, regionImg.cols(), endoff-sroff)).setTo(new Scalar(0));
			contours.clear();
			hierarchy = new Mat();
			Imgproc.findContours(regionImg.clone(), contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			// The trace's points are replaced by the outline of the remaining piece, stored as
			// center points.
			fingerTraces.get(k).reset();
			for (int l=0;l<contours.get(0).rows();l++) {		
				fingerTraces.get(k).addCenterPoint(new Point(
					contours.get(0).get(l,0)[0],contours.get(0).get(l,0)[1])
				);
			}
			
		}

		ImageUtils.releaseMat(areas);
		ImageUtils.releaseMat(diffs);
		ImageUtils.releaseMat(diffs2);
		ImageUtils.releaseMat(maskedGray);
		ImageUtils.releaseMat(grayImg);
		ImageUtils.releaseMat(fingerImg);
		ImageUtils.releaseMat(fingerImg2);
		ImageUtils.releaseMat(cannyEdge);
		return fingerTraces.size();
	}
	
	/* Fits lines to the left and right edges of each finger and adds a rounded tip */
	
	protected float fitFingerEdges(Mat fingers, Mat gray) {
		int minSize = fingers.cols()/12;
		int maxSize = fingers.cols()/4;
		
		Mat areas = new Mat(fingers.rows(), fingers.cols(), CvType.CV_8UC1);
		size = areas.size();
		
		float canSizex = 0.2f*minSize;
		int canSizex2 = (int)canSizex;
		if (canSizex2 % 2 == 0) {
			canSizex2 = canSizex2;
		} else {
			canSizex2 = canSizex2+1;
		}
		float canSizey = 0.2f*minSize;
		int canSizey2 = (int)canSizey;
		if (canSizey2 % 2 == 0) {
			canSizey2 = canSizey2;
		} else {
			canSizey2 = canSizey2+1;
		}
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(canSizex2,canSizey2));
		Imgproc.morphologyEx(fingers, areas, Imgproc.MORPH_OPEN, element);
		
		Mat diffs = new Mat();
		Core.multiply(areas, gray, diffs);
		int startX = 2*minSize;
		Mat mask = new Mat(1, startX, CvType.CV_32FC1);
		mask.setTo(new Scalar(1));
		Mat diffs2 = new Mat();
		Imgproc.erode(diffs, diffs2, mask);
		Mat idxs = new Mat(1, 1, CvType.CV_16UC1);
		int min = 0;
		int max = 0;
		
		for (int i = 0; i < diffs2.rows(); i++) {
			Core.findNonZero(diffs.row(i), idxs);
			if (idxs.rows()>=2) {
				min = (int) idxs.get(0,0)[0] + (int)(0.25*startX);
				max = (int) idxs.get(idxs.rows()-1,0)[0] - (int)(0.25*startX);

				if (max-min > 0) {
					Rect rect = new Rect(min, i, max-min, 1);
				
					Core.absdiff(diffs2.submat(rect), diffs.submat(rect), diffs.submat(rect));
					Imgproc.threshold(diffs.submat(rect), areas.submat(rect), 0, 1, Imgproc.THRESH_BINARY);
				}
			}
		}
				
		lastMask = areas.clone();
		
		
		Mat lastMaskCopy = lastMask;
		Core.multiply(lastMaskCopy, new Scalar(255), lastMaskCopy);
		Mat cannyEdge = new Mat();
		Imgproc.Canny(lastMaskCopy,cannyEdge, 100,200);
		
		Core.add(areas, new Scalar(1), areas);
		
		Mat mask_ = new Mat(1, 2, CvType.CV_32FC1);
		mask_.setTo(new Scalar(1));
		mask_.put(0, 0, new double[]{-1.0});
		Mat diffsX = new Mat();
		Core.minMaxLoc(areas);
		Imgproc.filter2D(areas, diffsX, CvType.CV_32FC1, mask_, new Point(0, 0), 0, Core.BORDER_REPLICATE);
		
		for (int k = 0; k < fingerTraces.size(); k++) {
			fingerTraces.get(k).clearPoints();
		}
		
		Mat row_ = new Mat(1, diffsX.cols(), CvType.CV_8UC1);
		Mat row2 = new Mat(1, diffsX.cols(), CvType.CV_8UC1);
		Mat pos = new Mat();
		Mat neg = new Mat();
		Imgproc.threshold(diffsX, pos, 0, 1, Imgproc.THRESH_BINARY);
		Imgproc.threshold(diffsX, neg, -1, 1, Imgproc.THRESH_BINARY_INV);
		Mat countVec = new Mat(pos.rows(), 2, CvType.CV_32FC1);
		Core.reduce(pos, countVec.submat(new Rect(0, 0, 1, pos.rows())), 1, Core.REDUCE_SUM, CvType.CV_32FC1);
		Core.reduce(neg, countVec.submat(new Rect(1, 0, 1, pos.rows())), 1, Core.REDUCE_SUM, CvType.CV_32FC1);
		Mat nonZeroIdxs = new Mat(1, 1, CvType.CV_16UC1);
		Mat posRow = new Mat(row_.rows(), row_.cols(), CvType.CV_8UC1);
		Mat nonZeroIdxs2 = new Mat(1,1,CvType.CV_16UC1);
		Mat negRow = new Mat(row2.rows(), row2.cols(), CvType.CV_8UC1);
		for (int i = 0; i < countVec.rows(); i++) {
			List<Double> leftPoints = new ArrayList<Double>();
			List<Double> rightPoints = new ArrayList<Double>();
			if ((countVec.get(i, 0)[0] == fingerCount) && (countVec.get(i, 1)[0] == fingerCount)) {
				Mat row = pos.row(i);
				Mat row2_ = neg.row(i);
				row.convertTo(posRow, CvType.CV_8UC1);
				Core.findNonZero(posRow, nonZeroIdxs);
				row2_.convertTo(negRow, CvType.CV_8UC1);
				Core.findNonZero(negRow, nonZeroIdxs2);
				for (int j = 0; j < nonZeroIdxs.rows(); j++) {
					double[] indexLeft = nonZeroIdxs.get(j,0);
					double[] indexRight = nonZeroIdxs2.get(j,0);
					if (indexRight[0]-indexLeft[0] >= minSize && indexRight[0]-indexLeft[0] <= maxSize) {
						leftPoints.add(indexLeft[0]);
						rightPoints.add(indexRight[0]);
					} else {
						break;
					}
				}
				
				if (leftPoints.size() == fingerCount && rightPoints.size() == fingerCount) {	
					for (int j = 0; j < leftPoints.size(); j++) {
						Point lpt = new Point(leftPoints.get(j), i);
						Point rpt = new Point(rightPoints.get(j), i);
						// The first two rows per finger are taken as found; later an edge moving
						// more than a tenth of the previous width is rebuilt from the other edge.
						// Previous 100..140 (width 40, limit 4) and new 110..141: left moved 10,
						// so it becomes 141 - 40 = 101; if both moved the row is skipped.
						if (fingerTraces.get(j).leftPoints.size() < 2 || fingerTraces.get(j).rightPoints.size() < 2) {
							addPoint(j, HandSide.LEFT, lpt);
							addPoint(j, HandSide.RIGHT, rpt);
							continue;
						}
						Point prevLpt = fingerTraces.get(j).leftPoints.get(fingerTraces.get(j).leftPoints.size()-1);
						Point prevRpt = fingerTraces.get(j).rightPoints.get(fingerTraces.get(j).rightPoints.size()-1);
						double diff = Math.abs(prevRpt.x-prevLpt.x);
						boolean leftError = SdkXmlUtils.distance(prevLpt, lpt) > 0.1*diff;
						boolean rightError = SdkXmlUtils.distance(prevRpt, rpt) > 0.1*diff;
						if (leftError && !rightError) {
							lpt = rpt.clone();
							lpt.x = lpt.x - diff;
						} else if (rightError && !leftError) {
							rpt = lpt.clone();
							rpt.x = rpt.x + diff;
						} else if (rightError && leftError) {
							continue;
						}
						addPoint(j, HandSide.LEFT, lpt);
						addPoint(j, HandSide.RIGHT, rpt);
					}
				}
			}
		}
		
		nonZeroIdxs = new Mat(1, 1, CvType.CV_16UC1);
		Mat col_ = new Mat(row_.rows(), row_.cols(), CvType.CV_8UC1);
		Mat mask2 = new Mat(2, 1, CvType.CV_32FC1);
		mask2.setTo(new Scalar(1));
		mask2.put(0, 0, new double[]{-1.0});
		Mat vdiffsY = new Mat();
		// vdiffsY at y is areas(y+1) - areas(y): +1 just above where the mask starts going down,
		// -1 at its last row.
		Imgproc.filter2D(areas, vdiffsY, CvType.CV_32FC1, mask2, new Point(0, 0), 0, Core.BORDER_REPLICATE);
		for (int k = 0; k < fingerTraces.size(); k++) {
			
			if (fingerTraces.get(k).leftPoints.size() == 0 || fingerTraces.get(k).rightPoints.size() == 0) {
				continue;
			}
			
			// Fit a line to each edge of the finger and compare their directions
			
			Mat tmpMask = new Mat();
			MatOfPoint matofpoint = new MatOfPoint();
			matofpoint.fromList(fingerTraces.get(k).leftPoints);
			// fitLine yields (vx, vy, x0, y0); the dot product of both unit directions is the
			// cosine of the angle between the edges, tested against about 10 degrees.
			Imgproc.fitLine(matofpoint, tmpMask, Imgproc.CV_DIST_L2, 0, 0.01, 0.01);
			Mat tmpMask2 = new Mat();
			matofpoint.release();
			matofpoint.fromList(fingerTraces.get(k).rightPoints);
			Imgproc.fitLine(matofpoint, tmpMask2, Imgproc.CV_DIST_L2, 0, 0.01, 0.01);
			double cosTheta = tmpMask.get(0, 0)[0]*tmpMask2.get(0, 0)[0]+tmpMask.get(1, 0)[0]*tmpMask2.get(1, 0)[0];
			boolean validRegion = cosTheta > Math.cos(0.17453277777777776);
			
			validRegion = true;
			if (!validRegion) {
				continue;
			}
			
			// The tip search spans the columns between the edges: for Left, rows 0 to the first
			// traced row, matching vdiffsY above 0; for Right, the last traced row to the bottom,
			// where THRESH_BINARY_INV at -1 matches vdiffsY at or below -1.
			int startRow = 0;
			int endRow = (int)fingerTraces.get(k).leftPoints.get(0).y;
			int startCol = (int)fingerTraces.get(k).leftPoints.get(0).x;
			int endCol = (int)fingerTraces.get(k).rightPoints.get(0).x;
			double searchValue = 0;
			int searchDirection = 0;
			if (side == Side.Right) {
				int len = fingerTraces.get(k).leftPoints.size()-1;
				startRow = (int)fingerTraces.get(k).leftPoints.get(len).y;
				endRow = fingers.rows()-1;
				startCol = (int)fingerTraces.get(k).leftPoints.get(len).x;
				endCol = (int)fingerTraces.get(k).rightPoints.get(len).x;
				searchValue = -1;
				searchDirection = 1;
			}

			Rect rect = new Rect(0, startRow, 1, endRow - startRow + 1);
			mask = new Mat(rect.height, 1, CvType.CV_8UC1);
			double maxRow = 0;
			double minRow = 1000000000;

			for (int i = startCol; i <= endCol; i++) {
				rect.x = i;
				Imgproc.threshold(vdiffsY.submat(rect), mask, searchValue, 1, searchDirection);
				if (Core.sumElems(mask).val[0] > 0) {
					mask.convertTo(col_, CvType.CV_8UC1);
					Core.findNonZero(col_, nonZeroIdxs);
					// findNonZero returns (x, y) points, so [1] is the row of the last match in
					// this column; minRow and maxRow keep the extremes over all columns.
					Point pt = new Point(i, rect.y + nonZeroIdxs.get(nonZeroIdxs.rows()-1, 0)[1]);
					if (pt.y > maxRow) {
						maxRow = pt.y;
					}
					if (pt.y < minRow) {
						minRow = pt.y;
					}
				}
			}
			
			if (side == Side.Left) {
				// dist, half the gap between the fitted lines at minRow, is the tip radius;
				// ctrlRadius, a tenth of it, bounds how far snapToNearestEdgeX may move a point.
				double dist = Math.abs(SdkXmlUtils.computeXIntercept(tmpMask2, minRow) - SdkXmlUtils.computeXIntercept(tmpMask, minRow))/2;
				double ctrlRadius = 0.1*dist;
				// A semicircle centred on row minRow+dist: this loop runs from the left edge
				// towards the apex and the next from the apex at minRow to the right edge, e.g.
				// dist 20 starts at (C-20, minRow+20).
				for (int i = 0; i < dist; i++) {
					double angle = Math.asin(i / dist);	        	
		        	double x_ = dist*Math.cos(angle);
		        	double C = 0.5*(SdkXmlUtils.computeXIntercept(tmpMask2, minRow) +SdkXmlUtils.computeXIntercept(tmpMask, minRow));
		        	Point p = new Point(C-x_, minRow+dist-i);
		        	p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
		            fingerTraces.get(k).addCenterPoint(p);
		        }
		        
		        for (int i = (int)dist; i >= 0; i--) {
		        	double angle = Math.asin(i / dist);
		        	double x_ = dist*Math.cos(angle);
		        	double C = 0.5*(SdkXmlUtils.computeXIntercept(tmpMask2, minRow) +SdkXmlUtils.computeXIntercept(tmpMask, minRow));
		        	Point p = new Point(C+x_, minRow+dist-i);
		        	p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
		        	fingerTraces.get(k).addCenterPoint(p); 
		        }
		        
		        // Straight edges run from the circle's centre row to the lower end of the traced
		        // edges, at most 8 radii below minRow (160 rows for dist 20); the traced points
		        // are discarded and regenerated from the fitted lines.
		        maxRow = fingerTraces.get(k).leftPoints.get(fingerTraces.get(k).leftPoints.size()-1).y > fingerTraces.get(k).rightPoints.get(fingerTraces.get(k).rightPoints.size()-1).y ? fingerTraces.get(k).leftPoints.get(fingerTraces.get(k).leftPoints.size()-1).y : fingerTraces.get(k).rightPoints.get(fingerTraces.get(k).rightPoints.size()-1).y;
		        maxRow = (minRow+8*dist) < maxRow ? (minRow+8*dist) : maxRow;
		        
		        fingerTraces.get(k).leftPoints.clear();
		        fingerTraces.get(k).rightPoints.clear();
	        
		        for (int i = (int)(minRow+dist); i < (int)maxRow; i++) {
		        	Point p = new Point(SdkXmlUtils.computeXIntercept(tmpMask, i), i);
		        	p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
		        	fingerTraces.get(k).addPoint(HandSide.LEFT, p);
					p = new Point(SdkXmlUtils.computeXIntercept(tmpMask2, i), i);
					p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
					fingerTraces.get(k).addPoint(HandSide.RIGHT, p);
				}
			} else {
				// Right mirrors this at the bottom: edges start at the earlier first traced row
				// but no more than 8 radii above maxRow, stop at the centre row maxRow-dist, and
				// the semicircle runs from the left edge down to the apex at maxRow and up to the
				// right edge.
				double dist = Math.abs(SdkXmlUtils.computeXIntercept(tmpMask2, maxRow) - SdkXmlUtils.computeXIntercept(tmpMask, maxRow))/2;
				double ctrlRadius = 0.1*dist;
				double min_ = fingerTraces.get(k).leftPoints.get(0).y < fingerTraces.get(k).rightPoints.get(0).y ? fingerTraces.get(k).leftPoints.get(0).y : fingerTraces.get(k).rightPoints.get(0).y;
				min_ = (maxRow-8*dist) > min_ ? (maxRow-8*dist) : min_;
				
				fingerTraces.get(k).leftPoints.clear();
				fingerTraces.get(k).rightPoints.clear();
		        for (int i = (int)min_; i < (int)(maxRow-dist); i++) {
					Point p = new Point(SdkXmlUtils.computeXIntercept(tmpMask, i), i);
					p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
					fingerTraces.get(k).addPoint(HandSide.LEFT, p);
					p = new Point(SdkXmlUtils.computeXIntercept(tmpMask2, i), i);
					p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
					fingerTraces.get(k).addPoint(HandSide.RIGHT, p);
		        }
		        for (int i = 0; i < dist; i++) {
					double angle = Math.asin(i / dist);	        	
		        	double x_ = dist*Math.cos(angle);
		        	double C = 0.5*(SdkXmlUtils.computeXIntercept(tmpMask2, maxRow) +SdkXmlUtils.computeXIntercept(tmpMask, maxRow));
					Point p = new Point(C-x_, maxRow-dist+i);
					p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
					fingerTraces.get(k).addCenterPoint(p);
				}
		        for (int i = (int)dist; i >= 0; i--) {
		        	double angle = Math.asin(i / dist);
		        	double x_ = dist*Math.cos(angle);
					double C = 0.5*(SdkXmlUtils.computeXIntercept(tmpMask2, maxRow) +SdkXmlUtils.computeXIntercept(tmpMask, maxRow));
					Point p = new Point(C+x_, maxRow-dist+i);
					p = SdkXmlUtils.snapToNearestEdgeX(cannyEdge, p, ctrlRadius);
					fingerTraces.get(k).addCenterPoint(p);
				}
			}
		}
		
		ImageUtils.releaseMat(areas);
		ImageUtils.releaseMat(diffs);
		ImageUtils.releaseMat(diffs2);
		ImageUtils.releaseMat(cannyEdge);
		// Only the first trace is counted: regenerated rows minRow+20 up to minRow+160 give 140.
		return fingerTraces.get(0).leftPoints.size();
	}
	
}
