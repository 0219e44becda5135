/*
 * The buffer owns and releases every frame it discards. poll hands the best frame to the caller
 * without releasing it. offer first drops frames older than 1500 ms, then sorts.
 */
package com.fenmevia.imageprocessing;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Keeps up to three recent frames, preferring those with the highest quality.
 */
public class FrameBuffer {
	/**
	 * With qualities [90,70,50], offering 60 releases the 50 and keeps 60; offering 50 or less
	 * releases the new frame instead.
	 */
	public synchronized void offer(ImageFrame frame) {
		removeStale();
		sortByQuality();
		if (frames.size() < 3) {
			frames.add(frame);
		} else {
			if (frames.get(frames.size() - 1).quality < frame.quality) {
				frames.remove(frames.size() - 1).release();
				frames.add(frame);
			} else {
				frame.release();
			}
		}
	}
	public synchronized ImageFrame poll() {
		if (frames.isEmpty()) {
			return null;
		}
		sortByQuality();
		return frames.remove(0);
	}
	public synchronized void clear() {
		while(!frames.isEmpty()) {
			frames.remove(0).release();
		}
	}
	/**
	 * Iterates backwards so that removals don't shift the indices still to be checked.
	 */
	void removeStale() {
		long now = System.currentTimeMillis();
		for(int i = frames.size() - 1; i >= 0; i--) {
			if (now - frames.get(i).createdAt > 1500) {
				frames.remove(i).release();
				Log.d("STALEIMAGE", "Removed @ index " + i);
			}
		}
	}
	void sortByQuality() {
		// Returns 1 when d1 has lower quality, which sorts the highest quality first.
		Collections.sort(frames, new Comparator() {
			public int compareFrames(ImageFrame d1, ImageFrame d2) {
				return d1.quality < d2.quality ? 1 : (d1.quality == d2.quality ? 0 : -1);
			}
			@Override
			public int compare(Object obj, Object obj1) {
				return compareFrames((ImageFrame) obj, (ImageFrame) obj1);
			}
		});
	}
	Vector<ImageFrame> frames = new Vector<ImageFrame>();
}
