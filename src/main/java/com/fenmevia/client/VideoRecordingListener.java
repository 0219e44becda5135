/*
 * Callback interface that receives metadata and a Response when video recording finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VideoRecordingListener extends IDMSDKCallBackListener {

    void onVideoRecordingFinished(Map<String,String> callBackMetaData, Response response);
}
