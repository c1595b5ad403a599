/*
 * Presents the slots of a smart card as a JCA key store, with each occupied slot appearing under
 * one alias. The constructor reads every slot into an in-memory alias map, and lookups of keys,
 * certificates and aliases are answered from that map without touching the card. Writes update the
 * map first, taking an empty slot from the card when the alias is new, then open the card,
 * authenticate with the stored PIN, write the slot and close the card. The PIN comes from the
 * constructor, may be replaced by the password passed to load, and is changed on the card by
 * store.
 */
package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;
import com.teltemex.android.SmartCardConnectionException;
import com.teltemex.android.SmartCardException;
import com.teltemex.android.SmartCardInternException;
import com.teltemex.android.SmartCardLockedException;
import com.teltemex.android.SmartCardLoginFailedException;
import com.teltemex.android.SmartCardPinEncodingException;
import com.teltemex.android.SmartCardPinLengthException;
import com.teltemex.android.SmartCardServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SmartCardKeyStore extends KeyStoreSpi{
	/**
	 * Upper bound used both when searching for an empty slot and when deciding whether a new alias
	 * fits.
	 */
	static final int MAX_SLOT_NUM = 8;

	/**
	 * Card serial read during sync, used to build aliases for unnamed slots.
	 */
	private int mSerial;
	private String mPin;
	private SmartCard mSmartCard;
	/**
	 * Filled from the card only by the constructor; after that it is kept in step only by this
	 * class's own writes and deletes.
	 */
	private Map<String,SlotEntry> mAliases;

	/**
	 * the contents of a slot: slot id, private key and certificate
	 */
	private static class SlotEntry {
		public SmartCard.SlotID slotID;
		/**
		 * Null when the slot holds no private key; the key object is built from the slot id alone.
		 */
		public SmartCardPrivateKey key;
		public X509Certificate certificate = null;
	}

	public SmartCardKeyStore(SmartCard smartCard,String pin)

	{
		mSmartCard= smartCard;
		mPin = pin;
		// the hash map of aliases
		mAliases = new HashMap<String,SlotEntry>();

		// read real smart card (hw) status
		syncAliases();
	}

	// first empty slot on the card, throws if the card is full
	private SmartCard.SlotID getNextEmptySlot() throws KeyStoreException
	{
		try {
			mSmartCard.open();
			SmartCard.Slot[] slots = mSmartCard.getSlots();
			// Slot index i becomes an id through the enum's declaration order, so the i-th slot
			// from getSlots must match the i-th SlotID.
			for (int i=0; i<MAX_SLOT_NUM; i++)
				if (slots[i].isEmpty())
				{
					SmartCard.SlotID id = SmartCard.SlotID.values()[i];
					mSmartCard.close();
					return id;

				}
			mSmartCard.close();
		} catch (SmartCardException e) {
			throw new KeyStoreException(e);
		}
		// Reached when all MAX_SLOT_NUM slots are occupied.
		throw new KeyStoreException("KeyStore Full");
	}

	// sync alias map with real status of smart card
	private void syncAliases() {	
		// Cleared first so the map holds only what the card reports now.
		mAliases.clear();

		try {
			mSmartCard.open();
			SmartCard.Slot[] slots = mSmartCard.getSlots();
			mSerial = mSmartCard.getSerial();

			for (int i=0; i<slots.length; i++) 
			{     		
				SmartCard.Slot.SlotInfo slotInfo = slots[i].getSlotInfo();
				// Empty slots get no alias.
				if (slotInfo.isEmpty())     
					continue;

				SlotEntry slotEntry = new SlotEntry();
				slotEntry.slotID = SmartCard.SlotID.values()[i];

				// a stored certificate takes precedence over a bare public key

				if (slotInfo.hasCertificate()) {
					try {
						SmartCardCertificate cert = new SmartCardCertificate
								(slots[i].getCertificate(),SmartCard.SlotID.values()[i]);

						slotEntry.certificate = cert;
					} catch (CertificateException e) {	                	
						// An unparsable certificate leaves the entry's certificate null, but the
						// entry is still added.
						e.printStackTrace();
					}
				} else

					/* a public key without certificate is wrapped into a certificate */
					if (slotInfo.hasPublicKey()) {
						try {
							
							SmartCardCertificate cert = new SmartCardCertificate
									(new PublicKeyCertificate(slots[i].getPublicKey())
									, SmartCard.SlotID.values()[i]);

							slotEntry.certificate = cert;

						} catch (InvalidKeySpecException e) {
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
					}

				if (slotInfo.hasPrivateKey())

				{ 
					slotEntry.key = new SmartCardPrivateKey(SmartCard.SlotID.values()[i]);

				}

				
				

				String alias ;
			    if (slotInfo.hasName())
			    {
			    	alias = slots[i].getName();
			    } else
			    {
			    	// The trailing 1 is appended as text: serial 1234 and index 2 give the alias
			    	// 1234:Container:21.
			    	alias =  mSerial + ":Container:" + i + "1";
			    	
			    }			    
				// Two slots with the same name share one alias, and the later slot replaces the
				// earlier one in the map.
				mAliases.put(alias, slotEntry);
			}  
			mSmartCard.close();
		} catch (SmartCardConnectionException e1) {
			// A card failure leaves the map holding only the slots read before it, possibly none.
			e1.printStackTrace();
		} catch (SmartCardInternException e1) {
			e1.printStackTrace();
		} catch (SmartCardServiceException e1) {
			e1.printStackTrace();
		}   		   		

	}

	@Override
	public Enumeration<String> engineAliases() {		
		// Copied into a Hashtable to obtain an Enumeration; later changes to the map do not affect
		// it.
		return new Hashtable<String,SlotEntry>(mAliases).keys();
	}

	@Override
	public boolean engineContainsAlias(String alias) {		//public keys are included
		return mAliases.containsKey(alias);
		
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		// Unknown aliases are ignored without error.
		if (mAliases.containsKey(alias))
		{
			try {
				mSmartCard.open();
				mSmartCard.authenticatePin(mPin);
				// The card slot is cleared before the alias is dropped, so a card failure keeps
				// the alias in the map.
				mSmartCard.getSlot(mAliases.get(alias).slotID).clear();
				mAliases.remove(alias);

			} catch (SmartCardConnectionException e1) {
				e1.printStackTrace();
				throw new KeyStoreException(e1.getMessage());
			} catch (SmartCardInternException e) {

				e.printStackTrace();
				throw new KeyStoreException(e.getMessage());
			} catch (SmartCardServiceException e) {

				e.printStackTrace();
				throw new KeyStoreException(e.getMessage());
			} catch (SmartCardPinLengthException e) {

				e.printStackTrace();
				throw new KeyStoreException(e.getMessage());
			} catch (SmartCardPinEncodingException e) {

				e.printStackTrace();
				throw new KeyStoreException(e.getMessage());
			} catch (SmartCardLockedException e) {

				e.printStackTrace();
				throw new KeyStoreException(e.getMessage());
			} catch (SmartCardLoginFailedException e) {

				e.printStackTrace();
				throw new KeyStoreException(e.getMessage());
			} finally {
				mSmartCard.close();
			}
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {		
		
		// null for an alias that the card does not hold
		return mAliases.containsKey(alias) ? mAliases.get(alias).certificate : null;
		
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		Iterator<Entry<String,SlotEntry>> it;

		String certAlias = null;
		it = mAliases.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, SlotEntry> pi = it.next();
			if (pi.getValue() != null)
			{
				X509Certificate certificate = pi.getValue().certificate;
				// Returns the first alias whose certificate equals the argument; map iteration
				// order decides which one when several match.
				if (certificate != null && certificate.equals(cert))
				{
					certAlias = pi.getKey();
					break;
				}
			}
		} 
		return certAlias;
		
	}

	@Override	
	public Certificate[] engineGetCertificateChain(String alias) {		
		
		return null;
		
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		
		return null;
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,			UnrecoverableKeyException {		
		// Keys are returned only when no password is given; any password, even an empty one,
		// yields null.
		if (password != null) {
			return null;
		}
		else if (mAliases.containsKey(alias))
		{
			return mAliases.get(alias).key;
		}

		return null;

	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {	
		return mAliases.containsKey(alias) ? (mAliases.get(alias).certificate != null) : false;
		
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return mAliases.containsKey(alias) ? (mAliases.get(alias).key != null) : false;

	}
	@Override
	public void engineLoad(InputStream in, char[] password) throws IOException,NoSuchAlgorithmException, CertificateException {
		// Any input stream is rejected; the card is the only source of entries.
		if (in != null)
			/* our keystore does not need this */
		throw new NoSuchAlgorithmException("InputStream should be null");
		// without a password the PIN given to the provider stays
		if (password != null)
			mPin = new String(password);		
	}


	@Override
	public void engineSetCertificateEntry(String alias, Certificate certificate)throws KeyStoreException {//would set a existed one
		if (mAliases.containsKey(alias))
		{
			// Certificates that are not X.509 fail this cast with a ClassCastException.
			mAliases.get(alias).certificate = (X509Certificate) certificate;
		}
		else
		{
			// The size test runs first; getNextEmptySlot then asks the card and can still throw
			// KeyStore Full.
			if (mAliases.size() < MAX_SLOT_NUM)
			{
				SlotEntry slotentry = new SlotEntry();
				slotentry.slotID = getNextEmptySlot();
				slotentry.certificate = (X509Certificate) certificate;
				// The entry is in the map before the card is written, and a failure below does not
				// remove it.
				mAliases.put(alias, slotentry);
			}
			else
				throw new KeyStoreException("KeyStore Full");
		}

		try {
			mSmartCard.open();
			mSmartCard.authenticatePin(mPin);
			SmartCard.Slot slot = mSmartCard.getSlot(mAliases.get(alias).slotID);
			slot.setCertificate(mAliases.get(alias).certificate);
		} catch (SmartCardException e) {
			throw new KeyStoreException(e);
		} catch (CertificateEncodingException e) {
			throw new KeyStoreException(e);
		} finally {
			mSmartCard.close();
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] cert) throws KeyStoreException {
		if (password != null) 
		{
			throw new KeyStoreException("no key password are supported");
		}		    
		
		// Only RSA private keys that also carry CRT values pass, since the slot import takes an
		// RSAPrivateCrtKey.
		if (!(key instanceof  RSAPrivateKey) || !(key instanceof RSAPrivateCrtKey))
		{
			throw new KeyStoreException("not a support key type, RSA only");
		}

		// The first chain element supplies both the stored certificate and the public key written
		// to the slot; later elements are ignored, and an empty chain fails here with an index
		// exception.
		if (!(cert[0] instanceof X509Certificate))
		{
			throw new KeyStoreException("not a valid certificate");
		}
		RSAPublicKey pubkey = (RSAPublicKey) cert[0].getPublicKey();
		
		/**
		 * reuse the slot of an existing alias or take the next empty one,
		 * then import key and cert
		 */

        if (mAliases.containsKey(alias))
        {
         	mAliases.get(alias).certificate = (X509Certificate) cert[0];
        	// An existing alias keeps its slot, and that slot's previous contents are overwritten
        	// on the card below.
        	mAliases.get(alias).key = new SmartCardPrivateKey(mAliases.get(alias).slotID);
        }
        else
        {
        	if (mAliases.size() < MAX_SLOT_NUM)
        	{
        		SlotEntry slotentry = new SlotEntry();
        		slotentry.slotID = getNextEmptySlot();
        		slotentry.certificate = (X509Certificate) cert[0];
        		mAliases.put(alias, slotentry);
        		mAliases.get(alias).key = new SmartCardPrivateKey(mAliases.get(alias).slotID);
        	}        	
        	else
        		throw new KeyStoreException("KeyStore Full");
        }
        
        try {
			mSmartCard.open();
			mSmartCard.authenticatePin(mPin);
			SmartCard.Slot slot = mSmartCard.getSlot(mAliases.get(alias).slotID);
			// Private key, public key and certificate are written in that order within one
			// authenticated session.
			slot.setPrivateKey((RSAPrivateCrtKey)key);
			slot.setPublicKey(pubkey);
			slot.setCertificate((X509Certificate)cert[0]);
		} catch (SmartCardException e) {
			throw new KeyStoreException(e);
		} catch (CertificateEncodingException e) {			
			throw new KeyStoreException(e);
		} finally {
			mSmartCard.close();
		}

	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {	
		throw new KeyStoreException("key format not supported");		
	}

	@Override
	public int engineSize() {
		
		// Counts map aliases, which can be fewer than occupied slots when slot names repeat.
		return mAliases.size();
	}

	@Override
	public void engineStore(OutputStream os, char[] password) throws IOException,NoSuchAlgorithmException, CertificateException {
		// the card keeps its entries itself; storing sets the password as the new PIN
		try {
			mSmartCard.open();
			// The current PIN authorises the change, and mPin is replaced only after the card
			// accepts it; the output stream is not used.
			mSmartCard.changePin(mPin, new String(password));
			mPin = new String(password);
		} catch (SmartCardException e) {
			throw new IOException(e);
		} finally {
			mSmartCard.close();
		}
	}


}
