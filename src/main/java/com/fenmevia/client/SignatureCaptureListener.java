/*
 * Callback interface that receives metadata and a Response when signature capture finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface SignatureCaptureListener extends IDMSDKCallBackListener {
    void onCaptureSignatureFinished(Map<String,String> callBackMetaData, Response response);
}
