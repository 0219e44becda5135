package com.fenmevia.location;

import com.fenmevia.client.Response;
import com.google.android.gms.common.api.Status;

import java.util.Map;

public class CallbackContract {

    /**
     * Answers of the location settings check and of the SDK's server screens. Only the GPS answer
     * must be given; the request answers are empty unless the implementer needs them.
     */
    public interface CompletionListener {
        void onGPSConnectionResponse(Status status);

        default void onFaceMatchingRequestComplete(Map<String, String> results, Response response) {
        }

        default void onImageProcessingAndFaceMatchingRequestComplete(Map<String, String> results, Response response) {
        }

        default void onImageProcessingAndVideoMatchingRequestComplete(Map<String, String> results, Response response) {
        }

        default void onCustomerVerificationRequestComplete(Map<String, String> results, Response response) {
        }

        default void onCompleteOperationRequestComplete(Map<String, String> results, Response response) {
        }

        default void onExecuteCustomProductRequestComplete(Map<String, String> results, Response response) {
        }
    }
}
