/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** No open connection to the card. */
public class SmartCardConnectionException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardConnectionException(String message) {
		super(message);
	}
}
