package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;

import java.security.Key;

/**
 * An RSA key that stays in a slot of the card: it only names the slot, the card does the work.
 */
public abstract class SmartCardKey implements Key {
	private static final long serialVersionUID = 1L;

	private final SmartCard.SlotID mSlotID;

	protected SmartCardKey(SmartCard.SlotID slotID) {
		mSlotID = slotID;
	}

	public SmartCard.SlotID getSlotID() {
		return mSlotID;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
