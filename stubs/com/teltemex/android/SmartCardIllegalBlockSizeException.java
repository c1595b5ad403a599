/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 */
package com.teltemex.android;

/** The data does not fit the key. */
public class SmartCardIllegalBlockSizeException extends SmartCardException {
	private static final long serialVersionUID = 1L;

	public SmartCardIllegalBlockSizeException(String message) {
		super(message);
	}
}
