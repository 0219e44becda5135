/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package com.fenmevia.client;

public class DeviceNotSupportedException  extends Exception{
	
	public DeviceNotSupportedException(String message){
		super(message);
	}
}
