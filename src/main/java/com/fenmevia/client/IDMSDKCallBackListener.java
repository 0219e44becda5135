/*
 * Empty marker interface that every callback listener here extends, which gives them all one
 * common type.
 */
package com.fenmevia.client;

public interface IDMSDKCallBackListener {

}
