/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** The card is locked after too many wrong PINs. */
public class SmartCardLockedException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardLockedException(String message) {
		super(message);
	}
}
