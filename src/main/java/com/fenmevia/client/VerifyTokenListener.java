/*
 * Callback interface that receives metadata and a Response when token verification finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VerifyTokenListener extends IDMSDKCallBackListener {



    void onVerifyTokenFinished(Map<String,String> callBackMetaData, Response response);
}
