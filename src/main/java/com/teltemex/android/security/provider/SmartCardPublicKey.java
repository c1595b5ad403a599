package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;

import java.security.PublicKey;

/**
 * Names the public key held in a slot of the card; the card does the RSA work with it.
 */
public class SmartCardPublicKey implements PublicKey {
	private static final long serialVersionUID = 1L;

	private final SmartCard.SlotID mSlotID;

	public SmartCardPublicKey(SmartCard.SlotID slotID) {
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
