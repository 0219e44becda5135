/*
 * Single-method callback that receives the customer verification result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface CustomerVerificationResultListener extends IDMSDKCallBackListener {
	public void onCustomerVerificationResultAvailable(Map<String,String> resultMap, Response response);
}
