/*
 * Receives each processed MRZ frame: its bitmap, parsed fields or null, the measured text angle,
 * and the face analyzer result passed through.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;

import com.fenmevia.passivefacedetection.FaceImageAnalyzer;

import java.util.Map;

public interface MrzFrameListener {

    void onMrzFrameProcessed(Bitmap bitmap, Map<String, String> parsedData, double angle, FaceImageAnalyzer faceResult);

}
