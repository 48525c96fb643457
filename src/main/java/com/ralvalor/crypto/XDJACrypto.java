package com.ralvalor.crypto;

import com.ralvalor.crypto.sm.Sm3Digest;

import java.io.ByteArrayOutputStream;

/**
 * Software SM3 in steps: SM3Init, SM3Update for each piece, SM3Final. The pieces are kept and
 * hashed together by com.ralvalor.crypto.sm.Sm3Digest in one update.
 * Each step returns 0.
 */
public class XDJACrypto {
	private ByteArrayOutputStream sm3Data;

	/**
	 * @param path not used by the SM3 steps
	 */
	public XDJACrypto(String path) {
	}

	public int SM3Init() {
		sm3Data = new ByteArrayOutputStream();
		return 0;
	}

	public int SM3Update(byte[] dataIn, int inLen) {
		sm3Data.write(dataIn, 0, inLen);
		return 0;
	}

	/**
	 * Writes the 32-byte digest to dataOut.
	 */
	public int SM3Final(byte[] dataOut) {
		Sm3Digest digest = new Sm3Digest();
		digest.update(sm3Data.toByteArray());
		digest.doFinal(dataOut, 0);
		return 0;
	}
}
