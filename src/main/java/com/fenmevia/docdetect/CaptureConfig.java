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
    /** Text-only capture: none of the MRZ or barcode modes, the layout's fields are read as text. */
    public boolean scanText;
    /** Height over width of the image the screen captures. */
    public float aspectRatio;
    /** Colours of the guide's outline, of the outline once the document is aligned, and of the hint text. */
    public int idOutlineColor;
    public int detectedOutlineColor;
    public int textLabelColor;
    /** Colour around the guide, "#RRGGBB" or "#AARRGGBB". */
    public String backgroundColor;
    public boolean showGuideRect = true;
    /** When false, the detected document's box is drawn too. */
    public boolean disableRectDrawing;
    /** A label key (getLabelForKey, then a string resource of that name) or the text itself. */
    public String hintText;
    /** Set once only the barcode is still read: barcodeRect (fractions of the preview) is drawn then. */
    public boolean barcodeOnlyMode;
    public RectF barcodeRect;
    /** Set on the UI thread while the document lies well in the guide. */
    public boolean documentAligned;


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
