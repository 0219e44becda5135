/*
 * Single-method callback that receives the birth certificate capture result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface BirthCertificateResultListener extends IDMSDKCallBackListener {
	public void onCaptureBirthCertificateResultAvailable(Map<String,String> resultMap, Response response);
}
