/*
 * Single-method callback that receives the custom product execution result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface ExecuteCustomProductListener extends IDMSDKCallBackListener {
	public void onExecuteCustomProductCall(Map<String,String> resultMap, Response response);
}
