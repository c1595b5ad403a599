package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;

import java.security.PublicKey;

/**
 * The public key of a card slot.
 */
public class SmartCardPublicKey extends SmartCardKey implements PublicKey {
	private static final long serialVersionUID = 1L;

	public SmartCardPublicKey(SmartCard.SlotID slotID) {
		super(slotID);
	}
}
