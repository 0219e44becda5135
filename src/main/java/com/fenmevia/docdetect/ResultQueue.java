/*
 * Collects detection results with their timestamps in a Vector, appending one QueuedItem per call.
 */
package com.fenmevia.docdetect;

import com.fenmevia.docdetect.detection.Detector;

import java.util.List;
import java.util.Vector;

class ResultQueue {

    Vector<QueuedItem> items = new Vector<QueuedItem>();

    void enqueue(long time, List<Detector.DetectionResult> rects) {
        // Locking the list itself groups this add with any other block that synchronizes on items.
        synchronized (items) {
            items.add(new QueuedItem(time, rects));
        }
    }

    public class QueuedItem {
        long timestamp;
        List<Detector.DetectionResult> regions;

        QueuedItem(long time, List<Detector.DetectionResult> regions) {
            timestamp = time;
            this.regions = regions;
        }

    }
}
