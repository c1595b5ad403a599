package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;

import java.security.PrivateKey;

/**
 * The private key of a card slot.
 */
public class SmartCardPrivateKey extends SmartCardKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	public SmartCardPrivateKey(SmartCard.SlotID slotID) {
		super(slotID);
	}
}
