/*
 * Declares the DES-family cipher operations: CBC over a byte span with a chaining vector and
 * direction flag, 64-bit OFB and CFB with an int[] position counter, and single-block ECB.
 */
package com.melvavio.security;

public interface DesCrypt {
	/* methods */
	/**
	 * Triple DES encryption and decryption interface
	 */
	public void	cbc_encrypt(byte[] in, int index, int length, byte[] out, int outindex, byte[] ivec, boolean forEncryption) ;
	
	public void	ofb64_encrypt(byte[] in, int index, int length,byte[] out, int outindex, byte[] ivec, int[] num) ;
	
	public void	cfb64_encrypt(byte[] in, int index, int length,byte[] out, int outindex, byte[] ivec, int[] num, boolean encrypt) ;
	
	public void	ecb_encrypt(byte[] in, int index, byte[] out, int outindex, boolean forEncryption) ;
    
	
}
