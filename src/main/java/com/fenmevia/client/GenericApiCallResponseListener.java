/*
 * Single-method callback that receives a generic API call's result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface GenericApiCallResponseListener extends IDMSDKCallBackListener {
	public void genericApiCallResponse(Map<String,String> resultMap, Response response);
}
