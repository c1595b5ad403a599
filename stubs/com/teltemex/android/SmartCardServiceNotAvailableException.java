/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** The card service is not installed. */
public class SmartCardServiceNotAvailableException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardServiceNotAvailableException(String message) {
		super(message);
	}
}
