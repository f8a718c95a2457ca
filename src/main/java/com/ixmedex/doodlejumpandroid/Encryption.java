package com.ixmedex.doodlejumpandroid;

/**
 * Holds the key, salt and initialisation vector it was made from. AndroidSupportManager only
 * creates one.
 */
public class Encryption
{
    private final String mKey;
    private final String mSalt;
    private final byte[] mIv;

    private Encryption(String key, String salt, byte[] iv)
    {
        mKey = key;
        mSalt = salt;
        mIv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv)
    {
        return new Encryption(key, salt, iv);
    }
}
