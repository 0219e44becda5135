/*
 * Holds capture settings as public mutable fields, such as the MRZ band percentages that
 * MrzExtractTask reads.
 */
package com.fenmevia.docdetect;

import android.graphics.RectF;

public class CaptureConfig {

    public float threshold;
    public int rotation;
    public boolean debug;
    public boolean autoCapture;
    public boolean scanPassport;
    public boolean scanNid;
    public boolean scanBarcode;
    public boolean scanMrzBarcode;
    public boolean saveFrames;
    public int cropWidth;
    public int cropHeight;
    public String label;
    /**
     * Both are percentages of image height, with 0 <= mrzTop < mrzBottom <= 100 needed for the
     * crop.
     */
    public float mrzTop;
    public float mrzBottom;
    public RectF cropRect;
    public RectF guideRect;
    public String lastText = "";
    public boolean useFlash;
    public boolean useFrontCamera;


    /**
     * Flags are checked in fixed priority, so with scanPassport and scanBarcode both set the
     * result is MRZ_PASSPORT; with none set it is an empty string.
     */
    public String getDocumentType() {
        if (scanPassport) {
            return "MRZ_PASSPORT";
        }
        if (scanNid) {
            return "MRZ_NID";
        }
        if (scanBarcode) {
            return "BARCODE";
        }
        if (scanMrzBarcode) {
            return "MRZ_BARCODE";
        }
        return "";
    }
}
