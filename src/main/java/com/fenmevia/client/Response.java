package com.fenmevia.client;

/**
 * The status the SDK hands to the host's listeners with each result: a code of
 * ResponseStatusCode and its message.
 */
public class Response {

    private int statusCode;
    private String statusMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
