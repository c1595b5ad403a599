package org2.bouncycastle.bcpg;

public interface BCPGKey
{
    /**
     * Returns the standard PGP encoding of the key.
     */
    public byte[] getEncoded();
    
    public String getFormat();
}
