/*
 * Single-method callback that receives the XSLT download result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface DownloadXsltResultListener extends IDMSDKCallBackListener {
	
	public void onDownloadXsltResultAvailable(Map<String,String> resultMap, Response response);

}
