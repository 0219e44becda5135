/*
 * Maps each SDK outcome to a numeric status code and a message read from string resources, and
 * builds Response objects that carry that pair back to callers. Each constant holds its own code,
 * which is independent of its position in the enum. The message texts live in static fields that
 * are loaded through AppContext when the enum class is first initialized, and updateErrorMessage
 * reloads them later. getResponse looks up a constant's code in a switch and copies the code and
 * its message into a fresh Response, so the constants, the switch cases and the message fields
 * have to be kept in step.
 */
package com.fenmevia.client;

import android.content.Context;

import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.imageprocessing.R;

/**
 * Constants are not listed in numeric order and their codes skip values, so a code is not the
 * ordinal. For example, REAL_ID_NOT_DETECTED sits at ordinal 30 but carries code 18, and
 * WRITE_PERMISSION_REQUIRE sits at ordinal 18 with code 21. Compare getStatusCode() values, not
 * ordinal().
 */
public enum ResponseStatusCode {
    SUCCESS(0),
    INITIALIZATION_REQUIRED(1),
    IMAGE_NOT_CAPTURED(2),
    NO_INTERNET_CONNECTIVITY(3),
    NETWORK_TIMEOUT(4),
    LIVE_FACE_NOT_DETECTED(5),
    REQUEST_PARAMETER_NOT_AVAILABLE(6),
    INVALID_REQUEST_PARAMETER(7),
    SOME_ERROR_OCCURRED(8),
    CARD_NOT_DETECTED(9),
    DEVICE_NOT_SUPPORTED(10),
    VOICE_RECORDING_ALREADY_RUNNING(11),
    OPERATION_CANCEL(12),
    ENABLE_GPS(13),
    REQUEST_ALREADY_RUNNING(14),
    CONNECT_FINGERPRINT_DEVICE(15),
    PLAY_SERVICE_EXCEPTION(16),
    PERMISSION_NOT_GRANTED(17),
    WRITE_PERMISSION_REQUIRE(21),
    OPERATION_TIMEOUT(22),
    /**
     * The HTTP constants use the HTTP status number itself as their code, and they are declared as
     * 500 to 504 before 404.
     */
    HTTP_ERROR_500(500),
    HTTP_ERROR_502(502),
    HTTP_ERROR_503(503),
    HTTP_ERROR_504(504),
    HTTP_ERROR_404(404),
    SOCKET_EXCEPTION(100),
    READ_TIMEOUT(101),
    UNHANDLED_EXCEPTION(102),
    EMPTY_RESPONSE(103),
    UNKNOWN_HOST_EXCEPTION(104),
    REAL_ID_NOT_DETECTED(18);

    /**
     * This is the status code reported to callers and matched by the switch in getResponse. It is
     * fixed for each constant at construction.
     */
    private final int value;
    /**
     * This Response belongs to one constant and is assigned only through setResponse. Each
     * constant is a single shared instance, so a value stored here is seen by every holder of that
     * constant.
     */
    private Response response;
    private ResponseStatusCode(int value) {
        this.value = value;
    }

    /**
     * Returns the declared code, not the declaration position. For example, it returns 404 for
     * HTTP_ERROR_404 and 100 for SOCKET_EXCEPTION.
     */
    public int getStatusCode() {
        return value;
    }

    /**
     * Java runs these static initializers after all constants are created, when the enum is first
     * used. Each one calls AppContext.getContext(), so that context must be available before any
     * constant is touched. The fields are non-final so that updateErrorMessage can replace them. A
     * few names drop the _MSG suffix but are used the same way.
     */
    private static String SUCCESS_MSG = AppContext.getContext().getString(R.string.success_msg);
    private static String INITIALIZATION_REQUIRED_MSG = AppContext.getContext().getString(R.string.initialization_required_msg);
    private static String IMAGE_NOT_CAPTURED_MSG = AppContext.getContext().getString(R.string.image_not_captured_msg);
    private static String NO_INTERNET_CONNECTIVITY_MSG = AppContext.getContext().getString(R.string.no_internet_connectivity_msg);
    private static String NETWORK_TIMEOUT_MSG = AppContext.getContext().getString(R.string.network_timeout_msg);
    private static String FACE_NOT_DETECTED = AppContext.getContext().getString(R.string.face_not_detected);
    private static String REQUEST_PARAM_NOT_AVAILABLE = AppContext.getContext().getString(R.string.request_param_not_available);
    private static String INVALID_REQUEST_PARAM = AppContext.getContext().getString(R.string.invalid_request_param);
    private static String SOME_ERROR_OCCURRED_MSG = AppContext.getContext().getString(R.string.some_error_occurred_msg);
    private static String CARD_NOT_DETECTED_MSG = AppContext.getContext().getString(R.string.card_not_detected_msg);
    private static String DEVICE_NOT_SUPPORTED_MSG = AppContext.getContext().getString(R.string.device_not_supported_msg);
    private static String VOICE_RECORDING_ALREADY_RUNNING_MSG = AppContext.getContext().getString(R.string.voice_record_already_running_msg);
    private static String OPERATION_CANCEL_MSG = AppContext.getContext().getString(R.string.operation_cancel_msg);
    private static String ENABLE_GPS_MSG = AppContext.getContext().getString(R.string.enable_gps_msg);
    private static String REQUEST_ALREADY_RUNNING_MSG = AppContext.getContext().getString(R.string.request_already_running);
    private static String PLAY_SERVICE_EXCEPTION_MSG = AppContext.getContext().getString(R.string.play_service_exception);
    private static String PLEASE_CONNECT_FINGERPRINT_DEVICE = AppContext.getContext().getString(R.string.please_connect_fingerprint_device);
    private static String REQUIRE_EXETERNAL_STORAGE_PERMISSION = AppContext.getContext().getString(R.string.require_external_storage_permission);
    private static String OPERATION_TIMEOUT_MSG = AppContext.getContext().getString(R.string.operation_timeout);
    private static String HTTP_ERROR_500_MSG = AppContext.getContext().getString(R.string.http_error_500_msg);
    private static String HTTP_ERROR_502_MSG = AppContext.getContext().getString(R.string.http_error_502_msg);
    private static String HTTP_ERROR_503_MSG = AppContext.getContext().getString(R.string.http_error_503_msg);
    private static String HTTP_ERROR_504_MSG = AppContext.getContext().getString(R.string.http_error_504_msg);
    private static String HTTP_ERROR_404_MSG = AppContext.getContext().getString(R.string.http_error_404_msg);
    private static String SOCKET_EXCEPTION_MSG = AppContext.getContext().getString(R.string.socket_exception_msg);
    private static String READ_TIMEOUT_MSG = AppContext.getContext().getString(R.string.read_timeout_msg);
    private static String UNHANDLED_EXCEPTION_MSG = AppContext.getContext().getString(R.string.unhandled_exception_msg);
    private static String EMPTY_RESPONSE_MSG = AppContext.getContext().getString(R.string.empty_response_msg);
    private static String UNKNOWN_HOST_EXCEPTION_MSG = AppContext.getContext().getString(R.string.unknown_host_exception_msg);
    private static String PERMISSION_NOT_GRANTED_MSG = AppContext.getContext().getString(R.string.permission_not_granted);
    private static String REAL_ID_NOT_DETECTED_MSG = AppContext.getContext().getString(R.string.real_id_not_detected);
    /**
     * Builds a new Response on every call, so callers never share an instance that comes from
     * here. The argument must not be null, because its getStatusCode() is called at once and would
     * throw NullPointerException. Example: getResponse(HTTP_ERROR_404) reads code 404, takes case
     * 404, and returns a Response with status code 404 and the text of HTTP_ERROR_404_MSG.
     */
    public static Response getResponse(ResponseStatusCode responseStatusCode) {
        Response response = new Response();
        // Switches on the numeric code rather than on the constant, so every case label must equal
        // a declared code. Each constant currently has exactly one matching case. The code written
        // into the Response is the same number as the case label.
        switch (responseStatusCode.getStatusCode()) {
            case 0:
                response.setStatusCode(0);
                response.setStatusMessage(SUCCESS_MSG);
                break;
            case 1:
                response.setStatusCode(1);
                response.setStatusMessage(INITIALIZATION_REQUIRED_MSG);
                break;
            case 2:
                response.setStatusCode(2);
                response.setStatusMessage(IMAGE_NOT_CAPTURED_MSG);
                break;
            case 3:
                response.setStatusCode(3);
                response.setStatusMessage(NO_INTERNET_CONNECTIVITY_MSG);
                break;
            case 4:
                response.setStatusCode(4);
                response.setStatusMessage(NETWORK_TIMEOUT_MSG);
                break;
            case 5:
                response.setStatusCode(5);
                response.setStatusMessage(FACE_NOT_DETECTED);
                break;
            case 6:
                response.setStatusCode(6);
                response.setStatusMessage(REQUEST_PARAM_NOT_AVAILABLE);
                break;
            case 7:
                response.setStatusCode(7);
                response.setStatusMessage(INVALID_REQUEST_PARAM);
                break;
            case 8:
                response.setStatusCode(8);
                response.setStatusMessage(SOME_ERROR_OCCURRED_MSG);
                break;
            case 9:
                response.setStatusCode(9);
                response.setStatusMessage(CARD_NOT_DETECTED_MSG);
                break;
            case 10:
                response.setStatusCode(10);
                response.setStatusMessage(DEVICE_NOT_SUPPORTED_MSG);
                break;
            case 11:
                response.setStatusCode(11);
                response.setStatusMessage(VOICE_RECORDING_ALREADY_RUNNING_MSG);
                break;
            case 12:
                response.setStatusCode(12);
                response.setStatusMessage(OPERATION_CANCEL_MSG);
                break;
            case 13:
                response.setStatusCode(13);
                response.setStatusMessage(ENABLE_GPS_MSG);
                break;
            case 14:
                response.setStatusCode(14);
                response.setStatusMessage(REQUEST_ALREADY_RUNNING_MSG);
                break;
            case 15:
                response.setStatusCode(15);
                response.setStatusMessage(PLEASE_CONNECT_FINGERPRINT_DEVICE);
                break;
            case 16:
                response.setStatusCode(16);
                response.setStatusMessage(PLAY_SERVICE_EXCEPTION_MSG);
                break;
            case 17:
                response.setStatusCode(17);
                response.setStatusMessage(PERMISSION_NOT_GRANTED_MSG);
                break;
            case 18:
                response.setStatusCode(18);
                response.setStatusMessage(REAL_ID_NOT_DETECTED_MSG);
                break;
            case 21:
                response.setStatusCode(21);
                response.setStatusMessage(REQUIRE_EXETERNAL_STORAGE_PERMISSION);
                break;
            case 22:
                response.setStatusCode(22);
                response.setStatusMessage(OPERATION_TIMEOUT_MSG);
                break;
            case 100:
                response.setStatusCode(100);
                response.setStatusMessage(SOCKET_EXCEPTION_MSG);
                break;
            case 101:
                response.setStatusCode(101);
                response.setStatusMessage(READ_TIMEOUT_MSG);
                break;
            case 102:
                response.setStatusCode(102);
                // Only this case adds extra text. The current SdkPaths.lastErrorMessage is
                // appended straight after the resource message with no separator. String
                // concatenation turns a null value into the text null.
                response.setStatusMessage(UNHANDLED_EXCEPTION_MSG+ SdkPaths.lastErrorMessage);
                break;
            case 103:
                response.setStatusCode(103);
                response.setStatusMessage(EMPTY_RESPONSE_MSG);
                break;
            case 104:
                response.setStatusCode(104);
                response.setStatusMessage(UNKNOWN_HOST_EXCEPTION_MSG);
                break;
            case 404:
                response.setStatusCode(404);
                response.setStatusMessage(HTTP_ERROR_404_MSG);
                break;
            case 500:
                response.setStatusCode(500);
                response.setStatusMessage(HTTP_ERROR_500_MSG);
                break;
            case 502:
                response.setStatusCode(502);
                response.setStatusMessage(HTTP_ERROR_502_MSG);
                break;
            case 503:
                response.setStatusCode(503);
                response.setStatusMessage(HTTP_ERROR_503_MSG);
                break;
            case 504:
                response.setStatusCode(504);
                response.setStatusMessage(HTTP_ERROR_504_MSG);
                break;
        }
        // There is no default branch. A constant added without its own case comes back in a
        // Response on which neither setter was called.
        return response;
    }

    /**
     * Stores a Response on this constant only. getResponse does not read it and always builds its
     * own.
     */
    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * Reloads every message field from the same resource ids that the static initializers use,
     * reading through AppContext. Only getResponse calls made after this call see the reloaded
     * strings, so call it after the context's resources change. A new message field must be added
     * both to the initializers and here, or it keeps the text it was first given.
     */
    public static void updateErrorMessage() {
        Context context = AppContext.getContext();
        SUCCESS_MSG = context.getString(R.string.success_msg);
        INITIALIZATION_REQUIRED_MSG = context.getString(R.string.initialization_required_msg);
        IMAGE_NOT_CAPTURED_MSG = context.getString(R.string.image_not_captured_msg);
        NO_INTERNET_CONNECTIVITY_MSG = context.getString(R.string.no_internet_connectivity_msg);
        NETWORK_TIMEOUT_MSG = context.getString(R.string.network_timeout_msg);
        FACE_NOT_DETECTED = context.getString(R.string.face_not_detected);
        REQUEST_PARAM_NOT_AVAILABLE = context.getString(R.string.request_param_not_available);
        INVALID_REQUEST_PARAM = context.getString(R.string.invalid_request_param);
        SOME_ERROR_OCCURRED_MSG = context.getString(R.string.some_error_occurred_msg);
        CARD_NOT_DETECTED_MSG = context.getString(R.string.card_not_detected_msg);
        DEVICE_NOT_SUPPORTED_MSG = context.getString(R.string.device_not_supported_msg);
        VOICE_RECORDING_ALREADY_RUNNING_MSG = AppContext.getContext().getString(R.string.voice_record_already_running_msg);
        OPERATION_CANCEL_MSG = AppContext.getContext().getString(R.string.operation_cancel_msg);
        ENABLE_GPS_MSG = AppContext.getContext().getString(R.string.enable_gps_msg);
        REQUEST_ALREADY_RUNNING_MSG = AppContext.getContext().getString(R.string.request_already_running);
        PLAY_SERVICE_EXCEPTION_MSG = AppContext.getContext().getString(R.string.play_service_exception);
        REQUIRE_EXETERNAL_STORAGE_PERMISSION = AppContext.getContext().getString(R.string.require_external_storage_permission);
        OPERATION_TIMEOUT_MSG = AppContext.getContext().getString(R.string.operation_timeout);
        PLEASE_CONNECT_FINGERPRINT_DEVICE = AppContext.getContext().getString(R.string.please_connect_fingerprint_device);
        HTTP_ERROR_500_MSG = context.getString(R.string.http_error_500_msg);
        HTTP_ERROR_502_MSG = context.getString(R.string.http_error_502_msg);
        HTTP_ERROR_503_MSG = context.getString(R.string.http_error_503_msg);
        HTTP_ERROR_504_MSG = context.getString(R.string.http_error_504_msg);
        HTTP_ERROR_404_MSG = context.getString(R.string.http_error_404_msg);
        SOCKET_EXCEPTION_MSG = context.getString(R.string.socket_exception_msg);
        READ_TIMEOUT_MSG = context.getString(R.string.read_timeout_msg);
        UNHANDLED_EXCEPTION_MSG = context.getString(R.string.unhandled_exception_msg);
        EMPTY_RESPONSE_MSG = context.getString(R.string.empty_response_msg);
        UNKNOWN_HOST_EXCEPTION_MSG = context.getString(R.string.unknown_host_exception_msg);
        PERMISSION_NOT_GRANTED_MSG = context.getString(R.string.permission_not_granted);
        REAL_ID_NOT_DETECTED_MSG = context.getString(R.string.real_id_not_detected);

    }
}
