/*
 * Wraps javax.crypto's DESede with a key built from two DesKey values and offers CBC, single-block
 * ECB, and byte-wise OFB and CFB. Every call goes through crypt, which builds a new Cipher each
 * time, so the object keeps no state beyond its key. OFB and CFB keep their state in the caller's
 * ivec and num arrays, which must be passed back unchanged on the next call to continue a stream.
 * Any JCE failure is logged and rethrown as IllegalArgumentException.
 */
package com.melvavio.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-key triple DES (EDE with K1, K2, K1) on javax.crypto's DESede
 */
public class TripleDes implements DesCrypt
{
    private SecretKeySpec key;

    public TripleDes(DesKey key1, DesKey key2)
    {
        byte[] k = new byte[24];
        // getKey returns a copy, so this array owns its 24 bytes, and changing a DesKey later does
        // not change this key.
        System.arraycopy(key1.getKey(), 0, k, 0, 8);
        System.arraycopy(key2.getKey(), 0, k, 8, 8);
        System.arraycopy(key1.getKey(), 0, k, 16, 8);
        key = new SecretKeySpec(k, "DESede");
    }

    private byte[] crypt(String transformation, int mode, byte[] ivec, byte[] in, int index, int length)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(transformation);
            // With an IV, only ivec[0..7] is used, and an ivec shorter than 8 fails in the
            // IvParameterSpec constructor inside the try.
            if( ivec == null )
                cipher.init(mode, key);
            else
                cipher.init(mode, key, new IvParameterSpec(ivec, 0, 8));
            return cipher.doFinal(in, index, length);
        }
        catch( Exception e )
        {
            Common.writeLog("TripleDes." + transformation + " => error: " + e.getMessage());
            throw new IllegalArgumentException(e);
        }
    }

    /*
     * encrypts with PKCS#5 padding, writing (length/8+1)*8 bytes; decrypts the bytes as they are
     */
    public void cbc_encrypt(byte[] in, int index, int length, byte[] out, int outindex, byte[] ivec, boolean forEncryption)
    {
        // Encryption output is one block longer than the whole blocks in the input: 10 bytes give
        // (10/8+1)*8 = 16, and 8 bytes give 16. Decryption keeps the padding bytes, so length must
        // be a multiple of 8. out needs that much room from outindex, or arraycopy throws.
        byte[] result = forEncryption ? crypt("DESede/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, ivec, in, index, length)
                : crypt("DESede/CBC/NoPadding", Cipher.DECRYPT_MODE, ivec, in, index, length);
        System.arraycopy(result, 0, out, outindex, result.length);
    }

    /*
     * returns the clear bytes with the PKCS#5 padding removed
     */
    public byte[] cbc_decrypt(byte[] in, int index, int length, byte[] ivec)
    {
        // A wrong key or damaged last block makes the padding check fail, which comes out as
        // IllegalArgumentException.
        return crypt("DESede/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, ivec, in, index, length);
    }

    public void ecb_encrypt(byte[] in, int index, byte[] out, int outindex, boolean forEncryption)
    {
        // doFinal returns a new array before the copy, so in and out may be the same array; ofb64
        // and cfb64 rely on this to encrypt ivec in place.
        byte[] result = crypt("DESede/ECB/NoPadding", forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                null, in, index, 8);
        System.arraycopy(result, 0, out, outindex, 8);
    }

    /*
     * num[0] is the position in the current block; ivec carries the state from call to call
     */
    public void ofb64_encrypt(byte[] in, int index, int length, byte[] out, int outindex, byte[] ivec, int[] num)
    {
        for( int i = 0; i < length; i++ )
        {
            // OFB example: with num[0]=5 and length 5, bytes 5, 6 and 7 of the current ivec are
            // used, then ivec is encrypted and bytes 0 and 1 are used, leaving num[0]=2.
            // Decrypting is the same call, since it is only XOR.
            if( num[0] == 0 )
                ecb_encrypt(ivec, 0, ivec, 0, true);
            out[outindex + i] = (byte)(in[index + i] ^ ivec[num[0]]);
            num[0] = (num[0] + 1) & 7;
        }
    }

    public void cfb64_encrypt(byte[] in, int index, int length, byte[] out, int outindex, byte[] ivec, int[] num, boolean encrypt)
    {
        for( int i = 0; i < length; i++ )
        {
            if( num[0] == 0 )
                ecb_encrypt(ivec, 0, ivec, 0, true);
            byte c = in[index + i];
            out[outindex + i] = (byte)(c ^ ivec[num[0]]);
            ivec[num[0]] = encrypt ? out[outindex + i] : c;
            num[0] = (num[0] + 1) & 7;
        }
    }
}
