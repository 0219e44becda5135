/*
 * Single-method callback that receives the face matching result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FaceMatchingResultListener extends IDMSDKCallBackListener {
	public void onFaceMatchingResultAvailable(Map<String,String> resultMap, Response response);
}
