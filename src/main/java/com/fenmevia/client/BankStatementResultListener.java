/*
 * Single-method callback that receives the bank statement capture result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface BankStatementResultListener extends IDMSDKCallBackListener {
	public void onCaptureBankStatementResultAvailable(Map<String,String> resultMap, Response response);
}
