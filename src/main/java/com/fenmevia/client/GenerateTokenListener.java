/*
 * Single-method callback that receives the token generation result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface GenerateTokenListener extends IDMSDKCallBackListener {
		
	public void onGenerateTokenFinished(Map<String,String> resultMap, Response response);
}
