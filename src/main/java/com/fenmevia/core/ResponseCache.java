package com.fenmevia.core;

/**
 * Values kept from a server response for the next request; the SDK clears them when it
 * starts a new session.
 */
public class ResponseCache {
    public static String primaryValue = "";
    public static String secondaryValue = "";
}
