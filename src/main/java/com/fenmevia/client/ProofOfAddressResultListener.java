/*
 * Callback giving the host a proof-of-address capture's information map and response status.
 */
package com.fenmevia.client;

import java.util.Map;

public interface ProofOfAddressResultListener extends IDMSDKCallBackListener {
    void onCaptureProofOfAddressResultAvailable(Map<String,String> informationMap, Response response);
}
