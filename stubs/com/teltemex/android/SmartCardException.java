/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** Base of the card's errors. */
public class SmartCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public SmartCardException(String message) {
		super(message);
	}
}
