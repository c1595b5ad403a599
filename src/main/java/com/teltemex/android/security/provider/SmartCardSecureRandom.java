/*
 * Supplies random bytes from the smart card: each nextBytes call opens the card, fills the
 * caller's array from it and closes the card, while seeding is ignored and seed generation returns
 * null.
 */
package com.teltemex.android.security.provider;

import com.teltemex.android.SmartCard;
import com.teltemex.android.SmartCardConnectionException;
import com.teltemex.android.SmartCardInternException;
import com.teltemex.android.SmartCardServiceException;

import java.security.ProviderException;
import java.security.SecureRandomSpi;

public final class SmartCardSecureRandom extends SecureRandomSpi
{
    private static final long serialVersionUID = -3977774949588752315L;  
    private SmartCard mSmartCard;
    
    public SmartCardSecureRandom(final SmartCard smartCard)
    {
    	mSmartCard = smartCard; 	
    }
    
    /**
     * The PIN argument is not stored; random generation here runs without authentication.
     */
    public SmartCardSecureRandom(final SmartCard smartCard, final String pin)
    {
    	mSmartCard = smartCard;
    }

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		return null;
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		try {
			mSmartCard.open();			
			mSmartCard.fillRandom(bytes);
		} catch (SmartCardConnectionException e1) {
			e1.printStackTrace();
			// Card failures become unchecked ProviderException, since this method may not throw
			// checked exceptions.
			throw new ProviderException(e1);
		} catch (SmartCardServiceException e) {			
			e.printStackTrace();
			throw new ProviderException(e);
		} catch (SmartCardInternException e2) {		
			e2.printStackTrace();
			throw new ProviderException(e2);
		} finally {
			mSmartCard.close();
		}
	}
	
	@Override
	protected void engineSetSeed(byte[] seed)
	{
		
	}

}
