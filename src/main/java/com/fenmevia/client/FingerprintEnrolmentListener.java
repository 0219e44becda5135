/*
 * Single-method callback that receives the fingerprint enrolment result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FingerprintEnrolmentListener extends IDMSDKCallBackListener {
	public void onFingerprintEnrolmentFinished(Map<String,String> resultMap, Response response);
}
