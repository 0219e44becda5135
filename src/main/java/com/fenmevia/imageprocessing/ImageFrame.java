/*
 * Pairs an OpenCV frame and its preview with a quality score, id and threshold. The creation time
 * drives FrameBuffer's 1500 ms staleness check. release frees both Mats.
 */
package com.fenmevia.imageprocessing;

import com.fenmevia.acquisitionapp.scan.ImageUtils;

import org.opencv.core.Mat;

public class ImageFrame {
	public Mat frame;
	public Mat preview;
	public int quality;
	public int id;
	public double threshold;
	public long createdAt;
	public ImageFrame(Mat frame, Mat preview, int quality, int id, double threshold) {
		this.frame = frame;
		this.preview = preview;
		this.quality = quality;
		this.id = id;
		this.threshold = threshold;
		this.createdAt = System.currentTimeMillis();
	}
	public void release() {
		ImageUtils.releaseMat(preview);
		ImageUtils.releaseMat(frame);
	}
}
