/*
 * One method reports the preview size, sensor rotation and crop rectangle; the other delivers
 * detection results, scan duration and two bitmaps.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Size;

import com.fenmevia.docdetect.detection.Detector;

import java.util.List;

public interface BarcodeListener {

    void onPreviewConfigured(Size previewSize, int sensorRotation, RectF cropRect);

    void onDetection(List<Detector.DetectionResult> results, long scanDurationInMillis, Bitmap bitmap, Bitmap fullBitmap);

}
