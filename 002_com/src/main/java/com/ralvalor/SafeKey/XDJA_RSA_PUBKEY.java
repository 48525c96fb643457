package com.ralvalor.SafeKey;

/** RSA public key: bit length, modulus (up to 2048 bits) and public exponent. */
public class XDJA_RSA_PUBKEY {
	public int bits;
	public byte[] m = new byte[256];
	public int e;
}
