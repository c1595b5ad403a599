/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** The card could not do the operation. */
public class SmartCardInternException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardInternException(String message) {
		super(message);
	}
}
