/*
 * Stand-in for the teltemex smart card SDK (a device that is not here); see README.
 * One card per app (keyed by its files folder) with 8 slots and a user PIN, first "1234".
 * The card's service counts as installed when a service answers ACTION_SMARTCARD_SERVICE.
 * RSA is done with the JDK on the slot's keys.
 */
package com.teltemex.android;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class SmartCard {

	public static final String ACTION_SMARTCARD_SERVICE = "com.teltemex.android.SMARTCARD_SERVICE";
	private static final int PIN_TRIES = 3;
	private static final Map<String, Card> CARDS = new HashMap<String, Card>();

	public enum SlotID {
		SLOT_0, SLOT_1, SLOT_2, SLOT_3, SLOT_4, SLOT_5, SLOT_6, SLOT_7
	}

	/** What the card holds. */
	private static class Card {
		String pin = "1234";
		int triesLeft = PIN_TRIES;
		final int serial = new SecureRandom().nextInt(1000000);
		final SlotData[] slots = new SlotData[SlotID.values().length];
	}

	private static class SlotData {
		byte[] privateKey;
		byte[] publicKey;
		byte[] certificate;
	}

	private final Card mCard;
	private boolean mOpen;
	private boolean mAuthenticated;

	public SmartCard(Context context) throws SmartCardServiceNotAvailableException {
		if (context.getPackageManager().resolveService(new Intent(ACTION_SMARTCARD_SERVICE), 0) == null) {
			throw new SmartCardServiceNotAvailableException("No smart card service");
		}
		synchronized (CARDS) {
			String key = context.getFilesDir().getAbsolutePath();
			Card card = CARDS.get(key);
			if (card == null) {
				card = new Card();
				for (int i = 0; i < card.slots.length; i++) {
					card.slots[i] = new SlotData();
				}
				CARDS.put(key, card);
			}
			mCard = card;
		}
	}

	public void open() throws SmartCardConnectionException, SmartCardServiceException {
		mOpen = true;
		mAuthenticated = false;
	}

	public void close() {
		mOpen = false;
		mAuthenticated = false;
	}

	private void checkOpen() throws SmartCardConnectionException {
		if (!mOpen) {
			throw new SmartCardConnectionException("Card not open");
		}
	}

	public int getSerial() throws SmartCardConnectionException {
		checkOpen();
		return mCard.serial;
	}

	public Slot getSlot(SlotID id) throws SmartCardConnectionException, SmartCardServiceException {
		checkOpen();
		return new Slot(mCard.slots[id.ordinal()]);
	}

	public Slot[] getSlots() throws SmartCardConnectionException, SmartCardServiceException {
		Slot[] slots = new Slot[SlotID.values().length];
		for (SlotID id : SlotID.values()) {
			slots[id.ordinal()] = getSlot(id);
		}
		return slots;
	}

	public void authenticatePin(String pin) throws SmartCardConnectionException, SmartCardServiceException,
			SmartCardPinLengthException, SmartCardPinEncodingException, SmartCardLockedException,
			SmartCardLoginFailedException {
		checkOpen();
		checkPinFormat(pin);
		synchronized (mCard) {
			if (mCard.triesLeft == 0) {
				throw new SmartCardLockedException("Card locked");
			}
			if (!mCard.pin.equals(pin)) {
				mCard.triesLeft--;
				throw new SmartCardLoginFailedException("Wrong PIN, " + mCard.triesLeft + " tries left");
			}
			mCard.triesLeft = PIN_TRIES;
		}
		mAuthenticated = true;
	}

	/** Sets a new user PIN after checking the old one. */
	public void changePin(String oldPin, String newPin) throws SmartCardConnectionException,
			SmartCardServiceException, SmartCardPinLengthException, SmartCardPinEncodingException,
			SmartCardLockedException, SmartCardLoginFailedException {
		authenticatePin(oldPin);
		checkPinFormat(newPin);
		synchronized (mCard) {
			mCard.pin = newPin;
		}
	}

	private static void checkPinFormat(String pin) throws SmartCardPinLengthException, SmartCardPinEncodingException {
		if (pin == null || pin.length() < 4 || pin.length() > 16) {
			throw new SmartCardPinLengthException("PIN must have 4 to 16 characters");
		}
		for (char c : pin.toCharArray()) {
			if (c < 0x20 || c > 0x7e) {
				throw new SmartCardPinEncodingException("PIN must be printable ASCII");
			}
		}
	}

	public void fillRandom(byte[] bytes) throws SmartCardConnectionException, SmartCardInternException {
		checkOpen();
		new SecureRandom().nextBytes(bytes);
	}

	/** One key container of the card. */
	public class Slot {
		private final SlotData mData;

		private Slot(SlotData data) {
			mData = data;
		}

		/** What a slot held when it was read. */
		public class SlotInfo {
			private final boolean mPrivateKey, mPublicKey, mCertificate;

			private SlotInfo() {
				mPrivateKey = mData.privateKey != null;
				mPublicKey = mData.publicKey != null;
				mCertificate = mData.certificate != null;
			}

			public boolean isEmpty() {
				return !mPrivateKey && !mPublicKey && !mCertificate;
			}

			public boolean hasPrivateKey() {
				return mPrivateKey;
			}

			public boolean hasPublicKey() {
				return mPublicKey;
			}

			public boolean hasCertificate() {
				return mCertificate;
			}

			/** This card keeps no names for its slots. */
			public boolean hasName() {
				return false;
			}
		}

		private void checkSession(boolean needsPin) throws SmartCardServiceException {
			if (!mOpen || (needsPin && !mAuthenticated)) {
				throw new SmartCardServiceException(mOpen ? "PIN not verified" : "Card not open");
			}
		}

		public SlotInfo getSlotInfo() throws SmartCardInternException, SmartCardServiceException {
			checkSession(false);
			return new SlotInfo();
		}

		public boolean isEmpty() throws SmartCardInternException, SmartCardServiceException {
			return getSlotInfo().isEmpty();
		}

		public String getName() throws SmartCardInternException, SmartCardServiceException {
			checkSession(false);
			return null;
		}

		/** The modulus length of the slot's key in bytes. */
		public int getKeyLength() throws SmartCardInternException, SmartCardServiceException {
			try {
				return (getPublicKey().getModulus().bitLength() + 7) / 8;
			} catch (GeneralSecurityException e) {
				throw new SmartCardInternException(e.getMessage());
			}
		}

		public X509Certificate getCertificate() throws CertificateException, SmartCardInternException,
				SmartCardServiceException {
			checkSession(false);
			if (mData.certificate == null) {
				throw new SmartCardInternException("No certificate in slot");
			}
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(mData.certificate));
		}

		public RSAPublicKey getPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException,
				SmartCardInternException, SmartCardServiceException {
			checkSession(false);
			if (mData.publicKey == null) {
				throw new SmartCardInternException("No public key in slot");
			}
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(mData.publicKey));
		}

		public void setPrivateKey(RSAPrivateCrtKey key) throws SmartCardInternException, SmartCardServiceException {
			checkSession(true);
			mData.privateKey = key.getEncoded();
		}

		public void setPublicKey(RSAPublicKey key) throws SmartCardInternException, SmartCardServiceException {
			checkSession(true);
			mData.publicKey = key.getEncoded();
		}

		public void setCertificate(X509Certificate certificate) throws CertificateEncodingException,
				SmartCardInternException, SmartCardServiceException {
			checkSession(true);
			mData.certificate = certificate.getEncoded();
		}

		public void clear() throws SmartCardInternException, SmartCardServiceException {
			checkSession(true);
			mData.privateKey = null;
			mData.publicKey = null;
			mData.certificate = null;
		}

		/** RSA/ECB/PKCS1Padding with the slot's public key. */
		public byte[] encrypt(byte[] data) throws SmartCardIllegalBlockSizeException, SmartCardInternException,
				SmartCardServiceException {
			if (data.length > getKeyLength() - 11) {
				throw new SmartCardIllegalBlockSizeException("Data longer than " + (getKeyLength() - 11) + " bytes");
			}
			return rsa(Cipher.ENCRYPT_MODE, false, data);
		}

		/** RSA/ECB/PKCS1Padding with the slot's private key. */
		public byte[] decrypt(byte[] data) throws SmartCardInternException, SmartCardServiceException {
			return rsa(Cipher.DECRYPT_MODE, true, data);
		}

		/** The PKCS#1 v1.5 private-key operation on a DigestInfo. */
		public byte[] sign(byte[] digestInfo) throws SmartCardInternException, SmartCardServiceException {
			return rsa(Cipher.ENCRYPT_MODE, true, digestInfo);
		}

		/** The reverse of sign: the DigestInfo recovered with the public key. */
		public byte[] verify(byte[] signature) throws SmartCardInternException, SmartCardServiceException {
			return rsa(Cipher.DECRYPT_MODE, false, signature);
		}

		private byte[] rsa(int mode, boolean privateKey, byte[] data) throws SmartCardInternException,
				SmartCardServiceException {
			checkSession(privateKey);
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				if (privateKey) {
					if (mData.privateKey == null) {
						throw new SmartCardInternException("No private key in slot");
					}
					cipher.init(mode, keyFactory.generatePrivate(new PKCS8EncodedKeySpec(mData.privateKey)));
				} else {
					cipher.init(mode, getPublicKey());
				}
				return cipher.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw new SmartCardInternException(e.getMessage());
			}
		}
	}
}
