/*
 * Host-activity callback that RequestResponseFragment calls once its view first becomes visible.
 */
package com.fenmevia.client;

public interface RequestResponseInterface {
    void cancelPogressBar();
}
