/*
 * Callback interface that receives metadata and a Response when video conferencing finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VideoConferencingListener extends IDMSDKCallBackListener {
    void onVideoConferencingFinished(Map<String,String> callBackMetaData, Response response);
}
