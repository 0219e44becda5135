/*
 * Callback interface that receives metadata and a Response when barcode scanning finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface ScanBarcodeListener extends IDMSDKCallBackListener {

     void onScanBarcodeFinished(Map<String,String> callBackMetaData, Response response);
}
