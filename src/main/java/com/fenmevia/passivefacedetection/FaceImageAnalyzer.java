/*
 * Measures frame brightness, face darkness and head pose for face capture, and leaves each result
 * in public fields for the caller to read. computeImageMetrics works on the whole frame,
 * checkFacePose on the largest detected face, and analyzeFaceCrop on that face's region of the
 * rotated bitmap; the last two both pick the face through largestFace. Fields a call does not
 * reach keep values from an earlier call, such as headEulerY when no face is found.
 */
package com.fenmevia.passivefacedetection;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.List;

public class FaceImageAnalyzer {

    public float aboveThresholdRatio = 0;
    public float darkRatio = 0;
    public float meanBrightness = 0;
    public float brightPercent = 0;
    public float darkPercent = 0;
    public float exposureScore = 0;
    public boolean isOverThreshold;
    public boolean isDark;
    /**
     * Reused scratch array. It is reallocated only when null or too small, so a smaller later
     * frame uses only its leading part.
     */
    private int[]pixels = null;
    public float headEulerY;
    public float faceVerticalPercent;
    public boolean isFaceAbove;
    public boolean isFaceBelow;


    /**
     * Computes the mean gray level and the share of pixels at or above grayColorThreshold, then
     * sets isOverThreshold when exposureScore exceeds brightPercent. Example: overThreshold 10 and
     * mean 80 give exposureScore 10 + (80 - 50) / 10 = 13, so a frame with 12% bright pixels is
     * over threshold and one with 15% is not.
     */
    public void computeImageMetrics(Bitmap src, int grayColorThreshold, int overThreshold){
        if (pixels == null || pixels.length < src.getWidth() * src.getHeight()){
            pixels = new int[src.getWidth() * src.getHeight()];
        }
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        aboveThresholdRatio = 0;
        meanBrightness = 0;
        int pixelsOffset = 0;
        for(int i = 0; i < src.getWidth(); ++i){
            for(int j = 0; j < src.getHeight(); ++j){
                int p = pixels[pixelsOffset++];
                // Gray is the plain average of the blue, green and red bytes, and alpha is
                // ignored; white 0xFFFFFFFF gives 255.
                int grayValue = ((p &0xff) + ((p >> 8)&0xff) + ((p >> 16)&0xff))/3;

                aboveThresholdRatio += grayValue >= grayColorThreshold ? 1 : 0;
                meanBrightness += (float) grayValue;

            }
        }
        meanBrightness = meanBrightness / (float)(src.getWidth() * src.getHeight());
        aboveThresholdRatio = aboveThresholdRatio / (float)(src.getWidth() * src.getHeight());
        brightPercent = 100.0f * (float) aboveThresholdRatio;
        exposureScore = overThreshold + (meanBrightness -50.0f)/10.0f;
        isOverThreshold = exposureScore > brightPercent;

        Log.d("MainActivity", "ImageMetrics Mean: " + meanBrightness);
        Log.d("MainActivity", "ImageMetrics Above Threshold:" + aboveThresholdRatio);
    }

    /**
     * Accepts the pose only when yaw is within plus or minus 10 degrees and the nose base sits
     * between 48% and 62% of the face box height from its top, both ends inclusive. Example: box
     * top 100, height 200 and nose y 210 give 55%, which is accepted; nose y 190 gives 45%, which
     * sets isFaceAbove. The method returns false with both flags cleared when there is no face or
     * no nose-base landmark.
     */
    boolean checkFacePose(List<Face> faces){

        isFaceAbove = false;
        isFaceBelow = false;
        Face face = largestFace(faces);

        if (face == null) {
            return false;
        } else {
            headEulerY = face.getHeadEulerAngleY();
            Rect rect = face.getBoundingBox();
            FaceLandmark allLandmarks = face.getLandmark(FaceLandmark.NOSE_BASE);
            if (null != allLandmarks) {
                faceVerticalPercent = 100.0F * (allLandmarks.getPosition().y - rect.top) / rect.height();
            } else {
                return false;
            }
            if (headEulerY > 10f || headEulerY < -10f) {
                Log.d("EULER", "EULER Y: " + headEulerY  + " res: " + false);
                return false;
            } else {
                Log.d("EULER", "EULER Y: " + headEulerY  + " res: " + true);
            }

            if (faceVerticalPercent < 48f) {
                isFaceAbove = true;
            } else if (faceVerticalPercent > 62f) {
                isFaceBelow = true;
            }
            return !isFaceAbove && !isFaceBelow;
        }
    }

    /**
     * Picks the face whose bounding box has the largest area. On a tie the earlier face wins,
     * because only a strictly larger area replaces it. Returns null for a null or empty list.
     */
    protected Face largestFace(List<Face> faceList) {
        if (faceList != null && faceList.size() > 0) {
            Face largest = faceList.get(0);
            for (Face f : faceList) {
                if (f.getBoundingBox().width() * f.getBoundingBox().height() > largest.getBoundingBox().width() * largest.getBoundingBox().height()) {
                    largest = f;
                }
            }
            return largest;
        }
        return null;
    }

      /**
       * Sets isDark when more than 70% of the largest face's pixels have gray 50 or less. A box
       * whose left or top is 0 or negative is not cropped, so darkPercent stays 0 and the result
       * is false, while darkRatio keeps its previous value.
       */
      boolean analyzeFaceCrop(InputImage image, List<Face> faces, Bitmap rotatedBitmap){

        darkPercent = 0;
        if (faces != null && faces.size() > 0) {
            Rect boundingBox = largestFace(faces).getBoundingBox();
            int originX = boundingBox.left;
            int originY = boundingBox.top;

                if (boundingBox.left > 0 && boundingBox.top > 0) {
                    // The crop is clipped to the bitmap's right and bottom edges. Example: bitmap
                    // width 480 and a box at left 400 with width 120 give a crop width of 480 -
                    // 400 = 80.
                    Bitmap cropFace = Bitmap.createBitmap(rotatedBitmap,originX,originY,
                            originX + boundingBox.width() > rotatedBitmap.getWidth() ? rotatedBitmap.getWidth() - Math.max(boundingBox.left, 0) : boundingBox.width(),
                            boundingBox.top + boundingBox.height() > rotatedBitmap.getHeight() ? rotatedBitmap.getHeight() - Math.max(boundingBox.top, 0) : boundingBox.height());
                    int[] facePixels = new int[cropFace.getWidth() * cropFace.getHeight()];
                    cropFace.getPixels(facePixels, 0, cropFace.getWidth(), 0, 0, cropFace.getWidth(), cropFace.getHeight());
                    darkRatio = 0;
                    int pixelsOffset = 0;
                    for(int i = 0; i < cropFace.getWidth(); ++i){
                        for(int j = 0; j < cropFace.getHeight(); ++j){
                            int p = facePixels[pixelsOffset++];
                            int grayValue = ((p &0xff) + ((p >> 8)&0xff) + ((p >> 16)&0xff))/3;

                            darkRatio += grayValue <= 50 ? 1 : 0;

                        }
                    }
                    darkRatio = darkRatio / (float)(cropFace.getWidth() * cropFace.getHeight());
                    darkPercent = 100.0f * (float) darkRatio;

                }
        }

        isDark = darkPercent > 70.0f;
        return isDark;
    }
}
