/*
 * Signs and verifies data as a JCA SignatureSpi by computing a SHA-1 hash locally and handing the
 * card-side RSA step to a slot on a SmartCard. An init method takes a card-specific key, opens the
 * card, looks up the key's slot, checks that it holds the right kind of key, records the key
 * length and closes the card. The engineUpdate calls feed a shared MessageDigest. engineSign and
 * engineVerify then finish the hash, prepend a DigestInfo prefix, reopen the card, authenticate
 * with the PIN and let the slot sign, or recover the signed DigestInfo. The PIN comes from the
 * constructor or from engineSetParameter and is used by every sign or verify.
 */
package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;
import com.teltemex.android.SmartCardConnectionException;
import com.teltemex.android.SmartCardInternException;
import com.teltemex.android.SmartCardLockedException;
import com.teltemex.android.SmartCardLoginFailedException;
import com.teltemex.android.SmartCardPinEncodingException;
import com.teltemex.android.SmartCardPinLengthException;
import com.teltemex.android.SmartCardServiceException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

public class SmartCardSignature extends SignatureSpi{
	
	/**
	 * Card handle that each operation opens and then closes again; no connection is held between
	 * calls.
	 */
	private SmartCard mSmartCard;
	private SmartCardPublicKey mPublicKey;
	private SmartCardPrivateKey mPrivateKey;
	/**
	 * Taken from the key at init time, so sign and verify can look up the slot again after
	 * reopening the card.
	 */
	private SmartCard.SlotID mSlotID;
	/**
	 * Reassigned on every open, because a slot object is fetched fresh within each card session.
	 */
	private SmartCard.Slot mSlot;
	private String mPin;
	/**
	 * Created on the first init and reused by later inits, which reset it.
	 */
	private MessageDigest mDigest;
	/**
	 * Read from the slot during init; engineVerify uses it only to size a buffer that the card's
	 * result replaces.
	 */
	private int mKeyLength;
	
	// DER DigestInfo prefix for a SHA-1 hash
	private static final byte[] OID_SHA1withRSA = { 0x30, 0x1F, 0x30, 0x7, 0x6,
        0x5, 0x2B, 0xE, 0x3, 0x2, 0x1A, 0x4, 0x14 };
	
	/**
	 * Builds the DigestInfo bytes by copying the prefix and then the hash into one array, with no
	 * separator between them. For example, the 13-byte SHA-1 prefix plus a 20-byte SHA-1 digest
	 * gives a 33-byte array with the hash starting at index 13.
	 */
	byte[] concatOidAndHash(byte[] oid, byte[] digest)
	{
		byte[] ret = new byte[oid.length + digest.length];
		
		System.arraycopy(oid, 0, ret, 0, oid.length); 
		System.arraycopy(digest, 0, ret, oid.length, digest.length);
		
		return ret;
	}
	
	/**
	 * Parameters cannot be read back, so the PIN is never exposed through this method.
	 */
	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		return null;
	}

	/**
	 * Accepts only SmartCardPrivateKey. It checks the card at init, so a missing or wrong key
	 * fails here rather than at sign time.
	 */
	@Override
	protected void engineInitSign(PrivateKey pk) throws InvalidKeyException {
		if (pk instanceof SmartCardPrivateKey) {
			mPrivateKey = (SmartCardPrivateKey) pk;
			mSlotID = mPrivateKey.getSlotID();
		
		}
		else {
			throw new InvalidKeyException("not teltemex key");
		}
		
		// Connection and service failures while opening are rethrown as InvalidKeyException, since
		// init may only throw that type.
		try {
			mSmartCard.open();
			mSlot = mSmartCard.getSlot(mSlotID);
		}
		catch (SmartCardConnectionException e) {
			e.printStackTrace();
			throw new InvalidKeyException("Smartcard Connection Exception:" + e.getMessage());
			
		}
		catch (SmartCardServiceException e1) {
			e1.printStackTrace();
			throw new InvalidKeyException("SmartCardServiceException:" + e1.getMessage());
		}
		
		// check whether the slot holds a key
		try {
			// An empty slot and a slot without a private key are both rejected, and the card is
			// closed before each throw.
			if (mSlot.isEmpty())
			{
				mSmartCard.close();
				throw new InvalidKeyException("no key in slot");
			}
			else
			{
				if (!mSlot.getSlotInfo().hasPrivateKey()) {
					mSmartCard.close();
					throw new InvalidKeyException("no key in slot");
				}
			}
			// The key length must be read while the card is still open.
			mKeyLength = mSlot.getKeyLength();
			mSmartCard.close();
		}
		catch (SmartCardInternException e) {
			e.printStackTrace();
			throw new InvalidKeyException("SmartCardInternException:" + e.getMessage());
		}
		catch (SmartCardServiceException e1) {
			e1.printStackTrace();
			throw new InvalidKeyException("SmartCardServiceException:" + e1.getMessage());
		}
		
		// set digest algorithm
		try {
			// Resetting discards any bytes fed in before this init, so a new signature never
			// includes data from an earlier one.
			if (mDigest == null)
				mDigest = MessageDigest.getInstance("SHA1");
			else {
					mDigest.reset();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new InvalidKeyException("NoSuchAlgorithmException: " + e.getMessage());
		}
	}

	/**
	 * Mirrors engineInitSign, except that it requires a SmartCardPublicKey and a slot that reports
	 * a public key.
	 */
	@Override
	protected void engineInitVerify(PublicKey pk) throws InvalidKeyException {
		if (pk instanceof SmartCardPublicKey) {
			mPublicKey = (SmartCardPublicKey) pk;
			mSlotID = mPublicKey.getSlotID();
		
		}
		else {
			throw new InvalidKeyException("not teltemex key");
		}
		
		
		try {
			mSmartCard.open();
			mSlot = mSmartCard.getSlot(mSlotID);
		}
		catch (SmartCardConnectionException e) {
			e.printStackTrace();
			throw new InvalidKeyException("Smartcard Connection Exception:" + e.getMessage());
			
		}
		catch (SmartCardServiceException e1) {
			e1.printStackTrace();
			throw new InvalidKeyException("SmartCardServiceException:" + e1.getMessage());
		}
		
		// check whether the slot holds a key
		try {
			if (mSlot.isEmpty())
			{
				mSmartCard.close();
				throw new InvalidKeyException("no key in slot");
			}
			else
			{
				if (!mSlot.getSlotInfo().hasPublicKey()) {
					mSmartCard.close();
					throw new InvalidKeyException("no key in slot");
				}
			}
			mKeyLength = mSlot.getKeyLength();
			mSmartCard.close();
		}
		catch (SmartCardInternException e) {
			e.printStackTrace();
			throw new InvalidKeyException("SmartCardInternException:" + e.getMessage());
		}
		catch (SmartCardServiceException e1) {
			e1.printStackTrace();
			throw new InvalidKeyException("SmartCardServiceException:" + e1.getMessage());
		}
		
		// set digest algorithm
		try {
			if (mDigest == null)
				mDigest = MessageDigest.getInstance("SHA1");
			else {
					mDigest.reset();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new InvalidKeyException("NoSuchAlgorithmException: " + e.getMessage());
		}
	}

	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		// Only the "SmartCardPIN" name with a String value is accepted; any other name or value
		// type throws. Setting it again replaces the earlier PIN.
		if (param.equals("SmartCardPIN") && value instanceof String)
		{
			mPin = (String) value;
		}
		else {
			throw new InvalidParameterException ("not a Smartcard PIN parameter");
		}
		
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		// digest() also resets the hash, so the next round of updates starts a new message.
		byte[] digest = mDigest.digest();
		byte[] digestInfo = concatOidAndHash(OID_SHA1withRSA, digest);
		
		try {
			mSmartCard.open();
			// The card must accept the PIN before the slot will sign; a wrong, badly encoded or
			// wrongly sized PIN, or a locked card, ends up as a SignatureException.
			mSmartCard.authenticatePin(mPin);
			mSlot = mSmartCard.getSlot(mSlotID);
			return mSlot.sign(digestInfo);
		}
		catch (SmartCardConnectionException e) {
			e.printStackTrace();
			throw new SignatureException("Smartcard Connection Exception:" + e.getMessage());
		}
		catch (SmartCardPinLengthException e1) {
			e1.printStackTrace();
			throw new SignatureException("SmartCardPinLengthException:" + e1.getMessage());
		}
		catch (SmartCardPinEncodingException e2) {
			e2.printStackTrace();
			throw new SignatureException("SmartCardPinEncodingException:" + e2.getMessage());
		}
		catch (SmartCardLockedException e3) {
			e3.printStackTrace();
			throw new SignatureException("SmartCardLockedException:" + e3.getMessage());
		}
		catch (SmartCardLoginFailedException e4) {
			e4.printStackTrace();
			throw new SignatureException("SmartCardLoginFailedException:" + e4.getMessage());
		}
		catch (SmartCardInternException e5) {
			e5.printStackTrace();
			throw new SignatureException("SmartCardInternException:" + e5.getMessage());
		}
		catch (SmartCardServiceException e6) {
			e6.printStackTrace();
			throw new SignatureException("SmartCardServiceException:" + e6.getMessage());
		}
		finally {
			// Runs on success and on every mapped failure, so the card is closed whichever path
			// leaves the method.
			mSmartCard.close();
		}
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		// Data is hashed locally; the card sees only the final DigestInfo.
		mDigest.update(b);
		
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		mDigest.update(b,off,len);
		
	}

	/**
	 * The slot applies the public key to the signature and returns the recovered DigestInfo. This
	 * is compared with one rebuilt from the local hash, so a wrong prefix, hash or length all
	 * yield false instead of an exception.
	 */
	@Override
	protected boolean engineVerify(byte[] extSignature) throws SignatureException {
		byte[] digest = mDigest.digest();
		byte[] referenceDigestInfo = concatOidAndHash(OID_SHA1withRSA, digest);
		byte[] digestInfo = new byte[mKeyLength];
		
		
		try {
			mSmartCard.open();
			// Verification also requires PIN authentication, so a PIN must be set even to check a
			// signature.
			mSmartCard.authenticatePin(mPin);
			mSlot = mSmartCard.getSlot(mSlotID);
			digestInfo = mSlot.verify(extSignature);
		}
		catch (SmartCardConnectionException e) {
			e.printStackTrace();
			throw new SignatureException("Smartcard Connection Exception:" + e.getMessage());
		}
		catch (SmartCardPinLengthException e1) {
			e1.printStackTrace();
			throw new SignatureException("SmartCardPinLengthException:" + e1.getMessage());
		}
		catch (SmartCardPinEncodingException e2) {
			e2.printStackTrace();
			throw new SignatureException("SmartCardPinEncodingException:" + e2.getMessage());
		}
		catch (SmartCardLockedException e3) {
			e3.printStackTrace();
			throw new SignatureException("SmartCardLockedException:" + e3.getMessage());
		}
		catch (SmartCardLoginFailedException e4) {
			e4.printStackTrace();
			throw new SignatureException("SmartCardLoginFailedException:" + e4.getMessage());
		}
		catch (SmartCardInternException e5) {
			e5.printStackTrace();
			throw new SignatureException("SmartCardInternException:" + e5.getMessage());
		}
		catch (SmartCardServiceException e6) {
			e6.printStackTrace();
			throw new SignatureException("SmartCardServiceException:" + e6.getMessage());
		}
		finally {
			mSmartCard.close();
		}
		
		return Arrays.equals(digestInfo, referenceDigestInfo);
	}
	
    /**
     * With no PIN given, engineSetParameter must supply one before sign or verify.
     */
    public SmartCardSignature(SmartCard smartCard)
    {
    	mSmartCard = smartCard;
    }
    
    public SmartCardSignature(SmartCard smartCard, String pin)
    {
    	mSmartCard = smartCard;
    	mPin = pin;
    	
    }

}
