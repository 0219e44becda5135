/*
 * Single-method callback that receives the create-employee result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface CreateEmployeeListener extends IDMSDKCallBackListener {
	public void onCreateEmployeeFinished(Map<String,String> resultMap, Response response);
}
