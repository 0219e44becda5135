/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package com.fenmevia.client;

public class InitializationException extends Exception{
	
	public InitializationException(String message){
		super(message);
	}
}
