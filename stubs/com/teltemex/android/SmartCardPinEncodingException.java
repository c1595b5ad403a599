/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** The PIN holds characters the card cannot take. */
public class SmartCardPinEncodingException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardPinEncodingException(String message) {
		super(message);
	}
}
