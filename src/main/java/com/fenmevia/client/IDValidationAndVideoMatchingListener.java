/*
 * Single-method callback that receives the ID validation and video matching result map and a
 * Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface IDValidationAndVideoMatchingListener extends IDMSDKCallBackListener {
	public void onIDValidationAndVideoMatchingFinished(Map<String,String> resultMap, Response response);
}
