/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** The card service refused the request. */
public class SmartCardServiceException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardServiceException(String message) {
		super(message);
	}
}
