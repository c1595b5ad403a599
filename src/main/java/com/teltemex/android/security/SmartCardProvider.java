/*
 * Registers four smart card backed services under one JCA provider: a SecureRandom, an RSA cipher,
 * a SHA1withRSA signature and a keystore. The constructor opens the SmartCard first and then
 * registers the services. Each service gets the same card and PIN, so every object built from this
 * provider shares one card connection and PIN.
 */
package com.teltemex.android.security;

import android.content.Context;

import com.teltemex.android.SmartCard;
import com.teltemex.android.SmartCardServiceNotAvailableException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.ProviderException;

public final class SmartCardProvider extends Provider {
    private static final long serialVersionUID = 510141433479098164L;
    
    private static final String PROVIDER_NAME = "TELTEMEX";
    private static final double PROVIDER_VERSION = 0.1d;
    private static final String PROVIDER_INFO = "teltemex micro SmartCard security Provider";
    private SmartCard mSmartCard;
    private String mPin;
    
    /**
     * An unavailable card service is rethrown as ProviderException, so the constructor fails and
     * no services are registered.
     */
    public SmartCardProvider(Context context, String pin) throws ProviderException {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);
        
        try {
            mSmartCard = new SmartCard(context);
        } catch (SmartCardServiceNotAvailableException e) {
            e.printStackTrace();
            throw new ProviderException(e);
        }
        
        // The PIN is stored before setup runs, because every service copies mPin when it is
        // created.
        mPin = pin;
        // The services are registered inside a privileged block.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                setup();
                return null;
            }
        });
    }

    /**
     * Each service stores only a class name; SmartCardService loads that class by name when an
     * instance is requested. Aliases and attributes are passed as null.
     */
    private void setup() {
        putService(new SmartCardService(this, mSmartCard, mPin, "SecureRandom", "SHA1PRNG",
                "com.teltemex.android.security.provider.SmartCardSecureRandom", null, null));

        putService(new SmartCardService(this, mSmartCard, mPin, "Cipher", "RSA/ECB/PKCS1Padding",
                "com.teltemex.android.security.provider.SmartCardCipher", null, null));

        putService(new SmartCardService(this, mSmartCard, mPin, "Signature", "SHA1withRSA",
                "com.teltemex.android.security.provider.SmartCardSignature", null, null));

        putService(new SmartCardService(this, mSmartCard, mPin, "KeyStore", "RSA",
                "com.teltemex.android.security.provider.SmartCardKeyStore", null, null));
    }

}
