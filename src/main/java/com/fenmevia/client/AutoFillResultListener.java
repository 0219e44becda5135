/*
 * Single-method callback that receives the auto-fill result map together with a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface AutoFillResultListener extends IDMSDKCallBackListener {
	public void onAutoFillResultAvailable(Map<String,String> resultMap, Response response);
}
