/*
 * Holds five 128-byte arrays, p, q, dp, dq and ce, with a bit length. The array constructor copies
 * exactly 128 bytes from each source whatever bitLength is, so each source needs at least 128
 * bytes. HALF_LENGTH is 64.
 */
package com.ralvalor.covercard;

public class RsaKeyParts {
	public byte[] p;
	public byte[] q;
	public byte[] dp;
	public byte[] dq;
	public byte[] ce;
	public int bitLength;
	public static final int PART_LENGTH = 128;
	public static final int HALF_LENGTH = PART_LENGTH/2;
	public RsaKeyParts(){
		p = new byte[PART_LENGTH];
		q = new byte[PART_LENGTH];
		dp = new byte[PART_LENGTH];
		dq = new byte[PART_LENGTH];
		ce = new byte[PART_LENGTH];
	}
	
	public RsaKeyParts(int bitLength, byte[] p,byte[] q,byte[] dp,
			byte[] dq,byte[] ce){		
		this.bitLength = bitLength;
		this.p = new byte[PART_LENGTH];
		this.q = new byte[PART_LENGTH];
		this.dp = new byte[PART_LENGTH];
		this.dq = new byte[PART_LENGTH];
		this.ce = new byte[PART_LENGTH];
		
		System.arraycopy(p, 0, this.p, 0, PART_LENGTH);
		System.arraycopy(q, 0, this.q, 0, PART_LENGTH);
		System.arraycopy(dp, 0, this.dp, 0, PART_LENGTH);
		System.arraycopy(dq, 0, this.dq, 0, PART_LENGTH);
		System.arraycopy(ce, 0, this.ce, 0, PART_LENGTH);
		
	}
}
