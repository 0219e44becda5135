/*
 * Single-method callback that receives the customize-user-interface result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface CustomizeUserInterfaceResultListener extends IDMSDKCallBackListener {
	public void onCustomizeUserInterfaceResultAvailable(Map<String,String> resultMap, Response response);
}
