/*
 * Callback interface that receives metadata and a Response when employee verification finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VerifyEmployeeListener extends IDMSDKCallBackListener {



    void onVerifyEmployeeFinished(Map<String,String> callBackMetaData, Response response);
}
