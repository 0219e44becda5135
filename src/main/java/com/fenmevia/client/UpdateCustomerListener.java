/*
 * Callback interface that receives metadata and a Response when a customer update finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface UpdateCustomerListener extends IDMSDKCallBackListener {
     void onUpdateCustomerFinished(Map<String,String> callBackMetaData, Response response);
}
