/*
 * Single-method callback that receives the initialization result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface InitializationResultListener extends IDMSDKCallBackListener {
	public void onInitializationResultAvailable(Map<String,String> resultMap, Response response);
}
