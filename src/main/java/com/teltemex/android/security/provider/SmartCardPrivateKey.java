package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;

import java.security.PrivateKey;

/**
 * Names the private key held in a slot of the card; the key itself never leaves the card.
 */
public class SmartCardPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private final SmartCard.SlotID mSlotID;

	public SmartCardPrivateKey(SmartCard.SlotID slotID) {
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
