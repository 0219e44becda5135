/*
 * Single-method callback that receives the auto-fill field information result map together with a
 * Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface AutoFillFieldInformationListener extends IDMSDKCallBackListener {
	public void onAutoFillFieldInformationAvailable(Map<String,String> resultMap, Response response);
}
