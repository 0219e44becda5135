/*
 * Single-method callback that receives the generic document capture result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface GenericDocumentResultListener extends IDMSDKCallBackListener {
	public void onCaptureGenericDocumentResultAvailable(Map<String,String> resultMap, Response response);
}
