package com.fenmevia.client;

import java.util.Map;

public interface SnippetCaptureResultListener extends IDMSDKCallBackListener {

    /**
     * On snippet image capture result available.
     *
     * @param callBackMetaData the call back
     * @param response         the response
     */
    void onSnippetImageCaptureResultAvailable(Map<String, String> callBackMetaData, Response response);
}
