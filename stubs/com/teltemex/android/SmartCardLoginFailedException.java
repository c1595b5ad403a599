/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** Wrong PIN. */
public class SmartCardLoginFailedException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardLoginFailedException(String message) {
		super(message);
	}
}
