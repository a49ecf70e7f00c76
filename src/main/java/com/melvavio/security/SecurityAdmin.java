/*
 * Encrypts and decrypts strings with a TripleDes cipher in CBC mode and carries the ciphertext as
 * uppercase hex text. encrypt converts the message bytes to ciphertext and then to hex. decrypt
 * parses the hex back to bytes and runs the same cipher with forEncryption false and the same IV
 * bytes. Asc2Hex and Hex2Asc are the hex conversions both directions rely on.
 */
package com.melvavio.security;

import java.math.BigInteger;

public class SecurityAdmin {
    /**
     * Built once in the constructor and shared by every encrypt and decrypt call on this instance.
     */
    private TripleDes console_des3 = null;
    private TripleDes dbmm_des3 = null;

    /*============================================================
     * Default constructor
     *
     *===========================================================*/
    public SecurityAdmin() {
        byte[] keyBytes = "12345678".getBytes();
        byte[] keyBytes1 = "12345678".getBytes();
        DesKey deskey1 = new DesKey(keyBytes, false);
        DesKey deskey2 = new DesKey(keyBytes1, false);
        console_des3 = new TripleDes(deskey1, deskey2);
    }
    /**
     * Reads two characters per byte, ignoring case, so "1f" gives 31. Returns null for odd length
     * or any non-hex character.
     */
    public static byte[] Asc2Hex(String str) {
		int len = str.length();
		if (len % 2 == 1)
			return null;
		byte[] b = new byte[len / 2];
		String s = str.toLowerCase();

		for (int i = 0; i < len / 2; i++) {
			int r = 0;
			char ch1 = s.charAt(i * 2);
			char ch2 = s.charAt(i * 2 + 1);
			if ((ch1 >= 'a') & (ch1 <= 'f')) {
				r = (((ch1 - 'a') + 10) * 16);
			}
			if ((ch1 >= '0') & (ch1 <= '9')) {
				r = ((ch1 - '0') * 16);
			}
			if ((ch2 >= 'a') & (ch2 <= 'f')) {
				r += ((ch2 - 'a') + 10);
			}
			if ((ch2 >= '0') & (ch2 <= '9')) {
				r += (ch2 - '0');
			}
			if (!(((ch2 >= 'a') & (ch2 <= 'f')) || ((ch2 >= '0') & (ch2 <= '9')))) {
				return null;
			}
			if (!(((ch1 >= 'a') & (ch1 <= 'f')) || ((ch1 >= '0') & (ch1 <= '9')))) {
				return null;
			}
			b[i] = (byte) r;
		}
		return b;

	}

	public static String Hex2Asc(byte[] block) {
		return Hex2Asc(block, 0, block.length);
	}

	public static String Hex2Asc(byte[] block, int off, int len) {
		String hexits = "0123456789ABCDEF";

		StringBuffer buf = new StringBuffer();
		for (int i = off; i < off + len; i++) {
			// Masking after >>> keeps only the high nibble even for negative bytes, so (byte)0xFF
			// gives "FF".
			buf.append(hexits.charAt((block[i] >>> 4) & 0x0F));
			buf.append(hexits.charAt(block[i] & 0x0F));
		}
		return buf.toString();
	}
    /*============================================================
     * Decrypt
     *
     *===========================================================*/
    public String decrypt(String msg) {
        // msg must be even-length hex. Otherwise Asc2Hex returns null and the next line throws
        // NullPointerException.
        byte[] encrybyte = Asc2Hex(msg);
        byte[] decrybyte = new byte[encrybyte.length ];
        System.out.println(String.valueOf(encrybyte.length));
        byte[] iv = "12345678".getBytes();
        System.out.println(new String(iv));
        console_des3.cbc_encrypt(encrybyte, 0, encrybyte.length  ,decrybyte,0,iv,false);
        System.out.println(String.valueOf(decrybyte.length));

        // The whole output buffer becomes the String, so no bytes are trimmed after decryption.
        return new String(decrybyte);
    }
    public String decrypt(byte[] encrybyte) {

        byte[] decrybyte = new byte[encrybyte.length ];
        System.out.println(String.valueOf(encrybyte.length));
        byte[] iv = "12345678".getBytes();
        console_des3.cbc_encrypt(encrybyte, 0, encrybyte.length  ,decrybyte,0,iv,false);
        return new String(decrybyte);
    }

      /*============================================================
     * Encrypt
     *
     *===========================================================*/
    public String encrypt(String msg) {
        byte[] msgbyte = msg.getBytes();
        byte[] iv       = "12345678".getBytes();
        // Rounds up past the length to a multiple of 8, always adding at least one byte. For
        // example, 3 bytes give 8 and 8 bytes give 16.
        int len = ((msgbyte.length + 8) / 8 ) * 8;
        byte[] encrybyte = new byte[len];
        console_des3.cbc_encrypt(msgbyte, 0, msgbyte.length, encrybyte,0,iv,true);
        return Hex2Asc(encrybyte);
    }

	 /**
	  * Round trip: "123" fills an 8-byte buffer, which prints as 16 hex characters and is then
	  * decrypted.
	  */
	 public static void main(String[] args){

	 	String sPlaintext ="123";
         SecurityAdmin s = new SecurityAdmin();
         String sOutput = s.encrypt(sPlaintext);
         System.out.println(sOutput);
         System.out.println(s.decrypt(sOutput));



	 }
}
