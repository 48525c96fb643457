package com.ralvalor.SafeKey;

/** SM2 private key d, 32 bytes. */
public class XDJA_SM2_PRIKEY {
	public byte[] d = new byte[32];
}
