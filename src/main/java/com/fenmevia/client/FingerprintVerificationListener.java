/*
 * Single-method callback that receives the fingerprint verification result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FingerprintVerificationListener extends IDMSDKCallBackListener {
	public void onFingerprintVerificationFinished(Map<String,String> resultMap, Response response);
}
