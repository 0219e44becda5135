/*
 * Single-method callback that receives the fingerprint capture result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FingerprintCaptureListener extends IDMSDKCallBackListener {
	public void onFingerprintCaptureFinished(Map<String,String> resultMap, Response response);
}
