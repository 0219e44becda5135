/*
 * Single-method callback that receives the card detection result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface CardCaptureListener extends IDMSDKCallBackListener {
	public void onCardDetectionResultAvailable(Map<String,String> resultMap, Response response);
}
