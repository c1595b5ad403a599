package com.teltemex.android.security.provider;

import at.brirono.android.x509tools.FullX509Certificate;

import com.teltemex.android.SmartCard;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * The certificate of a card slot: it answers as the certificate it wraps, but its public key is
 * the slot's key, so the provider's services use the card.
 */
public class SmartCardCertificate extends FullX509Certificate {
	private static final long serialVersionUID = 1L;

	private final SmartCard.SlotID mSlotID;

	public SmartCardCertificate(X509Certificate certificate, SmartCard.SlotID slotID) {
		super(certificate);
		mSlotID = slotID;
	}

	@Override
	public PublicKey getPublicKey() {
		return new SmartCardPublicKey(mSlotID);
	}
}
