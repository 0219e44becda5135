/*
 * Callback interface that receives metadata and a Response when an employee update finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface UpdateEmployeeListener extends IDMSDKCallBackListener {

    void onUpdateEmployeeFinished(Map<String,String> callBackMetaData, Response response);
}
