/*
 * Callback that receives a bitmap paired with a result string.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;

public interface BarcodeResultListener {

    void onResult(Bitmap bitmap, String result);

}
