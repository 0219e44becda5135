/*
 * Capture screen used when portrait scanning is selected; inherits CaptureActivity unchanged.
 */
package com.fenmevia.scanbarcode;

import com.journeyapps.barcodescanner.CaptureActivity;

public class BarcodeScannerViewPortrait extends CaptureActivity {
}
