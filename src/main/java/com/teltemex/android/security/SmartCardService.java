/*
 * Extends Provider.Service so that each new instance gets a SmartCard and PIN instead of the usual
 * optional parameter. newInstance loads the class named at registration and calls its constructor
 * with the stored card and PIN.
 */
package com.teltemex.android.security;

import com.teltemex.android.SmartCard;

import java.lang.reflect.Constructor;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.Map;

public class SmartCardService extends Provider.Service {
    /**
     * Every implementation class needs a public constructor that takes exactly (SmartCard,
     * String).
     */
    private static final Class[] paramTypes = new Class[] { SmartCard.class, String.class };

    private SmartCard mSmartCard;
    private String mPin;
    
    public SmartCardService(Provider provider, SmartCard smartCard, String pin, String type,
            String algorithm, String className, List<String> aliases,
            Map<String, String> attributes) {
        
        super(provider, type, algorithm, className, aliases, attributes);
        mSmartCard = smartCard;
        mPin = pin;
    }

    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
        try {
            // If the provider class has no class loader, Class.forName is used instead.
            ClassLoader cl = getProvider().getClass().getClassLoader();
            Class clazz = cl == null ? Class.forName(getClassName())
                    : cl.loadClass(getClassName());

            Constructor constructor = clazz.getConstructor(paramTypes);

            // constructorParameter is ignored; each call builds a new object from the stored card
            // and PIN.
            return constructor.newInstance(mSmartCard, mPin);
        } catch (Exception e) {
            // Any failure is reported as NoSuchAlgorithmException with the cause attached,
            // including a missing class, a missing constructor or an exception from the
            // constructor.
            throw new NoSuchAlgorithmException("Could not instantiate service", e);
        }
    }

}
