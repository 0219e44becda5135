/*
 * Callback interface that receives metadata and a Response when address verification finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VerifyAddressListener extends IDMSDKCallBackListener {

    void onVerifyAddressFinished(Map<String,String> callBackMetaData, Response response);
}
