package com.melvavio.security;

/**
 * One 8-byte DES key, as TripleDes takes it
 */
public class DesKey
{
    private byte[] key = new byte[8];

    /*
     * Key     the 8 key bytes
     * parity  true to set the odd parity bit of each byte
     */
    public DesKey(byte[] Key, boolean parity)
    {
        System.arraycopy(Key, 0, key, 0, 8);
        if( parity )
            for( int i = 0; i < 8; i++ )
                key[i] = (byte)((key[i] & 0xFE) | ((Integer.bitCount(key[i] & 0xFE) + 1) & 1));
    }

    public byte[] getKey()
    {
        return key.clone();
    }
}
