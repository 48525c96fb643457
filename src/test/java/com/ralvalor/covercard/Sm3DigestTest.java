/*
 * Checks that the covercard Sm3Digest gives the standard SM3 digest of "abc", written as 32 bytes
 * of uppercase hex.
 */
package com.ralvalor.covercard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sm3DigestTest {

	@Test
	public void digestOfAbcIsTheStandardVector() {
		Sm3Digest sm3 = new Sm3Digest();
		sm3.update("abc".getBytes());
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
				HexUtils.bytesToHex(sm3.getDigest(), 32));
	}
}
