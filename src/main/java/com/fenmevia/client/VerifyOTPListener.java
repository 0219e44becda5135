/*
 * Callback interface that receives metadata and a Response when OTP verification finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VerifyOTPListener extends IDMSDKCallBackListener {


    void onVerifyOTPFinished(Map<String,String> callBackMetaData, Response response);
}
