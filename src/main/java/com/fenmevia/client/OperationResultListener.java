/*
 * Single-method callback that receives a general operation's result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface OperationResultListener extends IDMSDKCallBackListener {
	public void onOperationResultAvailable(Map<String,String> resultMap, Response response);
}
