/*
 * Receives a bitmap with a map of named extracted text values.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;

import java.util.Map;

public interface MrzDataListener {

    void onParsed(Bitmap bitmap, Map<String, String> parsedData);

}
