/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.fenmevia.client;

public class PlayServiceException extends Exception {

    public PlayServiceException(String message) {
        super(message);
    }
}
