/*
 * Performs RSA encryption and decryption on a smart card through the JCE cipher interface; the
 * card holds the keys and does the arithmetic. Init pairs a card public key with encrypt mode or a
 * card private key with decrypt mode, remembers the key's slot and reads the key length from the
 * card. Each update or final call then opens the card, authenticates with the stored PIN, fetches
 * the slot again, runs the whole operation in one step and closes the card. Block and output sizes
 * come from the key length, and calls made before a successful init return zero or null.
 */
package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;
import com.teltemex.android.SmartCardConnectionException;
import com.teltemex.android.SmartCardIllegalBlockSizeException;
import com.teltemex.android.SmartCardInternException;
import com.teltemex.android.SmartCardLockedException;
import com.teltemex.android.SmartCardLoginFailedException;
import com.teltemex.android.SmartCardPinEncodingException;
import com.teltemex.android.SmartCardPinLengthException;
import com.teltemex.android.SmartCardServiceException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class SmartCardCipher extends CipherSpi {


	
	private SmartCard				 mSmartCard;
	private SmartCard.Slot 			 mSlot;
	/**
	 * Slot identifier kept from init; the slot object itself is fetched again before every card
	 * operation.
	 */
	private SmartCard.SlotID		 mSlotID;
	private SmartCardPublicKey 		 mPublicKey;
	private SmartCardPrivateKey      mPrivateKey;

	private AlgorithmParameterSpec 	 mAlgorithmParameterSpec;
	private AlgorithmParameters		 mAlgorithmParameters;
	private int						 mOpmode;
	/**
	 * Set true only at the end of a successful init; every init variant clears it first, so a
	 * failed init leaves the cipher unusable until it is initialised again.
	 */
	private boolean					 mInitialized = false;
	/**
	 * Read from the slot at init and used as a byte count: with a 256-byte key, encryption accepts
	 * at most 256 - 11 = 245 input bytes and yields 256, while decryption takes exactly 256.
	 */
	private int						 mKeyLength;
	private int						 outPutSize;
	/**
	 * Passed to authenticatePin before each card operation; null when the one-argument constructor
	 * is used.
	 */
	private String                   mPin;
	
	public SmartCardCipher(SmartCard smartCard)
	{
		mSmartCard = smartCard;
	}
	
	
	public SmartCardCipher(SmartCard smartCard, String pin)
	{
		mSmartCard = smartCard;
		mPin       = pin;
	}
	
	
	/**
	 * The 11 subtracted in encrypt mode is the minimum PKCS#1 v1.5 padding overhead, and
	 * decryption needs one full key-sized block.
	 */
	private void checkInputBlockSize(int blocksize) throws  IllegalBlockSizeException
	{

		if (mOpmode == Cipher.ENCRYPT_MODE)
		{
			if (blocksize > (mKeyLength - 11))
			{
				throw new IllegalBlockSizeException("input length bigger than allowed");
			}
		}
		else if (mOpmode== Cipher.DECRYPT_MODE) 
			{
				if (blocksize != mKeyLength )
				{
					throw new IllegalBlockSizeException("Decrpt Block Size must equals key size" );
				}
			}
		else {
			throw new IllegalBlockSizeException("Unknown Mode");			

		}
		
	}

	private void checkOutputBuffer(byte[] output, int outputOffset) throws ShortBufferException
	{
		// The required size depends only on mode and key length, so passing 0 gives the same
		// answer as the real input length.
		if (output.length - outputOffset < engineGetOutputSize(0))
		{
			throw new ShortBufferException();
		}
		
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {	
		int outsize = 0;
		// An uninitialised cipher writes nothing and reports zero bytes.
		if (!mInitialized)
		{
			return 0;
		}
		
		// For decryption this only rejects inputs longer than the key, so a short decrypt input
		// passes here and reaches the card.
		if (inputLen > engineGetBlockSize())
		{
			throw new IllegalBlockSizeException("input length bigger than allowed");

		}
		
		if (output.length - outputOffset < engineGetOutputSize(inputLen))
		{
			throw new ShortBufferException("too small output szie");
		}
		
		// The whole RSA operation runs in the update call; no data is buffered between calls.
		outsize = engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		return outsize;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,
			BadPaddingException {
		byte[] output = null;
		if (!mInitialized) {
			return null;
		}
		
		// Unlike the buffer variant, this enforces both the encrypt maximum and the exact decrypt
		// length.
		checkInputBlockSize(inputLen);
		output = engineUpdate(input, inputOffset, inputLen);
		
		return output;
	}


	@Override
	protected int engineGetBlockSize() 
	{		
		int blocksize = 0;
		// Returns 0 while no mode has been set by init.
		if (mOpmode == Cipher.ENCRYPT_MODE)
		{
			blocksize = mKeyLength - 11;
		} else
			if (mOpmode == Cipher.DECRYPT_MODE)
			{
				blocksize = mKeyLength;
			}

		return blocksize;
	}

	@Override
	protected byte[] engineGetIV() {	
		return null;
				 
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		int outputSize = 0;
		if (! mInitialized)
		{
			return 0;
		}
		
		if (mOpmode == Cipher.ENCRYPT_MODE)
		{
			// Encryption yields one key-sized block; decrypt output is bounded by the key length
			// minus the padding overhead.
			outputSize = mKeyLength;
		} else
			if (mOpmode == Cipher.DECRYPT_MODE)
			{
				outputSize = mKeyLength - 11;
			}

		return outputSize;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {		
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		
		mAlgorithmParameters = params;
		
		mInitialized = false;
		
		// Parameters, if given, must report the algorithm name RSA; the key type is checked here
		// as well before delegating.
		if (params != null && !"RSA".equals(params.getAlgorithm()))
		{
			throw new InvalidAlgorithmParameterException("only supprt RSA");
		}
		
		if (!(key instanceof SmartCardPublicKey) && !(key instanceof SmartCardPrivateKey))
		{
			throw new InvalidKeyException("only teltemex keys are supported");
		}
		
		engineInit(opmode, key, random);
		mInitialized = true;
		
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		mInitialized = false;
		

		// Public keys are accepted only for encryption and private keys only for decryption; any
		// other pairing falls to the final else.
		if (   (key instanceof SmartCardPublicKey) && (opmode == Cipher.ENCRYPT_MODE))
		{
			mPublicKey = (SmartCardPublicKey) key; 
			mOpmode = opmode;
			
			mSlotID = mPublicKey.getSlotID(); // remember slot ID
			
			try {
				// The card is opened only to confirm that the slot still holds a public key and to
				// read its length; it is closed before the no-key exception is thrown.
				mSmartCard.open();

				mSlot   = mSmartCard.getSlot(mSlotID);// re-get, for fresh
							
				if (   mSlot.isEmpty()
					|| ! mSlot.getSlotInfo().hasPublicKey())
				{
					mSmartCard.close();
					throw new InvalidKeyException("no key in slot");
				} 
				mKeyLength = mSlot.getKeyLength();
				mSmartCard.close();
			} catch (SmartCardConnectionException e) {	
				e.printStackTrace();				
				throw new InvalidKeyException("Smartcard Connection Exception:" + e.getMessage());
			} catch (SmartCardInternException e1) {	
				e1.printStackTrace();				
				throw new InvalidKeyException("SmartCardInternException:" + e1.getMessage());
			} catch (SmartCardServiceException e2) {				
				e2.printStackTrace();				
				throw new InvalidKeyException("SmartCardServiceException:" + e2.getMessage());
			}

		} else
		
		if (   (key instanceof SmartCardPrivateKey) && (opmode == Cipher.DECRYPT_MODE))
		{	
			mPrivateKey= (SmartCardPrivateKey) key; 
			mOpmode = opmode;
			
			mSlotID = mPrivateKey.getSlotID(); // remember slot ID
			
			try {
				// Same probe as the encrypt branch, but the slot must hold a private key.
				mSmartCard.open();
				mSlot   = mSmartCard.getSlot(mSlotID);// re-get, for fresh

				if (   mSlot.isEmpty()
					|| ! mSlot.getSlotInfo().hasPrivateKey())
				{
					mSmartCard.close();
					throw new InvalidKeyException("no key in slot");
				}

				mKeyLength = mSlot.getKeyLength();
				
				mSmartCard.close();
				
			} catch (SmartCardConnectionException e) {
				e.printStackTrace();				
				throw new InvalidKeyException("Smartcard Connection Exception:" + e.getMessage());
			} catch (SmartCardInternException e1) {
				e1.printStackTrace();				
				throw new InvalidKeyException("SmartCardInternException:" + e1.getMessage());
			} catch (SmartCardServiceException e2) {
	
				e2.printStackTrace();				
				throw new InvalidKeyException("SmartCardServiceException:" + e2.getMessage());
			}
		}
		else 
		{
			throw new InvalidKeyException("not teltemex key or opmode not match");
		}
		// Reached only when one branch finished without throwing.
		mInitialized = true;			
		
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {	
		// The spec is stored but not inspected; only the key type is checked before delegating.
		mAlgorithmParameterSpec = params;
		
		mInitialized = false;
		
		if (!(key instanceof SmartCardPublicKey) && !(key instanceof SmartCardPrivateKey))
		{
			throw new InvalidKeyException("only teltemex keys are supported");
		}		
		engineInit(opmode, key, random);
		mInitialized = true;
		
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Mode and padding names are compared exactly, so case matters and any other value is
		// rejected.
		if ("ECB".equals(mode))
		{
			return;
		}
		throw new NoSuchAlgorithmException    ( "only ECB mode is supported");
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if ("PKCS1Padding".equals(padding))
		{
			return;
		}
		throw new NoSuchPaddingException    ( "only support PCKS1Padding");
		
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		byte[] data;
		int outputLen  = 0;
		
		if (mInitialized) 
		{	
			// Space for a full output block is checked before the card is contacted.
			checkOutputBuffer(output, outputOffset);		
			
			if (mOpmode == Cipher.ENCRYPT_MODE)
			{			
				// Both modes copy the result the same way; the mode only decides which card call
				// runs inside the array-returning update.
				data = engineUpdate(input, inputOffset, inputLen);
				System.arraycopy(data, 0,  output, outputOffset, data.length);
				outputLen = data.length;
			}		
			
			if (mOpmode == Cipher.DECRYPT_MODE)
			{				
				data = engineUpdate(input, inputOffset, inputLen);
				System.arraycopy(data, 0,  output, outputOffset, data.length);
				outputLen = data.length;
			}									
		}
		
		return outputLen;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		
		if (!mInitialized)
		{
			return null;
		}

		byte[] output=null;
		byte[] data;
		if (mOpmode == Cipher.ENCRYPT_MODE)
		{
			try {
				// The input slice is copied into its own array, so offset and length are applied
				// before the card sees the data.
				data = new byte[inputLen];
				System.arraycopy(input, inputOffset,  data, 0, inputLen);
				mSmartCard.open();

				// The PIN is checked on every call, and the slot is fetched after it so it
				// reflects the card's current state.
				mSmartCard.authenticatePin(mPin);
				mSlot   = mSmartCard.getSlot(mSlotID);// re-get, for fresh

				output = mSlot.encrypt(data);
			} catch (SmartCardConnectionException e) {					
                // Every card failure, including PIN and lock errors, surfaces as an unchecked
                // ProviderException because this method declares no checked exceptions.
                throw new ProviderException(e);
			}catch (SmartCardInternException e1) {
				throw new ProviderException(e1);
			} catch (SmartCardServiceException e2) {			
				throw new ProviderException(e2);
			} catch (SmartCardPinLengthException e3) {		
				
				throw new ProviderException(e3);
			} catch (SmartCardPinEncodingException e4) {	
				throw new ProviderException(e4);
			} catch (SmartCardLockedException e5) {	
				throw new ProviderException(e5);
			} catch (SmartCardLoginFailedException e6) {		
				throw new ProviderException(e6);
			} catch (SmartCardIllegalBlockSizeException e7) {	
				throw new ProviderException(e7);
			} finally {
				// The card is closed on success and on every failure.
				mSmartCard.close();
			}
		}
		
		if (mOpmode == Cipher.DECRYPT_MODE)
		{
			try {
				data = new byte[inputLen];
				System.arraycopy(input, inputOffset,  data, 0, inputLen);
				mSmartCard.open();
				mSmartCard.authenticatePin(mPin);
				mSlot   = mSmartCard.getSlot(mSlotID);// re-get, for fresh
				output = mSlot.decrypt(data);
			} catch (SmartCardConnectionException e) {					
                throw new ProviderException(e);
			}catch (SmartCardInternException e1) {
				throw new ProviderException(e1);
			} catch (SmartCardServiceException e2) {			
				throw new ProviderException(e2);
			} catch (SmartCardPinLengthException e3) {		
				
				throw new ProviderException(e3);
			} catch (SmartCardPinEncodingException e4) {	
				throw new ProviderException(e4);
			} catch (SmartCardLockedException e5) {	
				throw new ProviderException(e5);
			} catch (SmartCardLoginFailedException e6) {		
				throw new ProviderException(e6);
			} finally {
				mSmartCard.close();
			}
		}

		
		// Null if the mode is neither encrypt nor decrypt.
		return output;
	}

}
