/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** The PIN has a wrong length. */
public class SmartCardPinLengthException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardPinLengthException(String message) {
		super(message);
	}
}
