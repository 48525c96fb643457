package com.ralvalor.SafeKey;

/** SM2 curve parameters p, a, b, n and the base point's x and y, 32 bytes each. */
public class XDJA_SM2_PARAM {
	public byte[] p = new byte[32];
	public byte[] a = new byte[32];
	public byte[] b = new byte[32];
	public byte[] n = new byte[32];
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];
}
