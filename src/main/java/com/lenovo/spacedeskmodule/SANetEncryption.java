/*
 * Mutable holder for a connection's encryption settings: the encryption type, the client identity
 * and the pre-shared key string, which SANetClient passes to its connect tasks.
 */
package com.lenovo.spacedeskmodule;

public class SANetEncryption
{

    /**
     * No value is checked or defaulted here, so a null passed in stays null.
     */
    private CONST.EncryptionType mEncryptionType;
    private String mClientIdentity;
    private String mPskKey;

    /**
     * Package-private, so instances are built inside this package; each field can be replaced
     * later through its setter.
     */
    SANetEncryption( CONST.EncryptionType encryptionType, String clientIdentity, String pskKey )
    {
        this.mEncryptionType = encryptionType;
        this.mClientIdentity = clientIdentity;
        this.mPskKey = pskKey;
    }

    public CONST.EncryptionType getEncryptionType()
    {
        return mEncryptionType;
    }

    public String getClientIdentity()
    {
        return mClientIdentity;
    }

    public String getPskKey()
    {
        return mPskKey;
    }

    public void setEncryptionType( CONST.EncryptionType encryptionType )
    {
        this.mEncryptionType = encryptionType;
    }

    public void setClientIdentity( String clientIdentity )
    {
        this.mClientIdentity = clientIdentity;
    }

    public void setPskKey( String pskKey )
    {
        this.mPskKey = pskKey;
    }

    @Override
    public String toString()
    {
        return "SANetEncryption{" +
                "mEncryptionType=" + mEncryptionType +
                ", mClientIdentity='" + mClientIdentity + '\'' +
                ", mPskKey='" + mPskKey + '\'' +
                '}';
    }

}
