/*
 * Single-method callback that receives the GPS coordinate result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface GPSCoordinateListener extends IDMSDKCallBackListener {
	public void onGPSCoordinateAvailable(Map<String,String> resultMap, Response response);
}
