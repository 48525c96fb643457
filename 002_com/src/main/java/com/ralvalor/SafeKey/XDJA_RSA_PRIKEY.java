package com.ralvalor.SafeKey;

/** RSA private key in CRT form: bit length, p, q, dp, dq and the coefficient, 128 bytes each. */
public class XDJA_RSA_PRIKEY {
	public int bits;
	public byte[] p = new byte[128];
	public byte[] q = new byte[128];
	public byte[] dp = new byte[128];
	public byte[] dq = new byte[128];
	public byte[] ce = new byte[128];
}
