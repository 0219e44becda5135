/*
 * Capture screen used when landscape scanning is selected; inherits CaptureActivity unchanged.
 */
package com.fenmevia.scanbarcode;

import com.journeyapps.barcodescanner.CaptureActivity;

public class BarcodeScannerViewLandscape extends CaptureActivity {
}
