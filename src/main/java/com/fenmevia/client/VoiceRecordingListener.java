/*
 * Callback interface that receives metadata and a Response when voice recording finishes.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VoiceRecordingListener extends IDMSDKCallBackListener {
    void onVoiceRecordingFinished(Map<String, String> callBackMetaData, Response response);
}
