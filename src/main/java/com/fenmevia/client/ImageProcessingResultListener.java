/*
 * Single-method callback that receives the image processing result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface ImageProcessingResultListener extends IDMSDKCallBackListener {
	public void onImageProcessingResultAvailable(Map<String,String> resultMap, Response response);
}
