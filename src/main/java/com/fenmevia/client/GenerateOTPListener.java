/*
 * Single-method callback that receives the OTP generation result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface GenerateOTPListener extends IDMSDKCallBackListener {
	public void onGenerateOTPFinished(Map<String,String> resultMap, Response response);	
}
