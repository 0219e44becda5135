/*
 * Single-method callback that receives the combined image processing and face matching result map
 * and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface ImageProcessingAndFaceMatchingResultListener extends IDMSDKCallBackListener {
	public void onImageProcessingAndFaceMatchingResultAvailable(Map<String,String> resultMap, Response response);
}
