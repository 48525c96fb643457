/*
 * Checks this package's Sm3Digest against SM3 test vectors written in lowercase hex. It also
 * checks that one instance gives the same digest whether the message arrives in one update, in
 * pieces or byte by byte, and that getDigest starts a new message.
 */
package com.ralvalor.crypto.sm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sm3DigestTest {

	@Test
	public void standardVectors() {
		Sm3Digest sm3 = new Sm3Digest();
		sm3.update("abc".getBytes());
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				HexUtil.toHexString(sm3.getDigest()));
		// 64 bytes: padding spills into a second block
		sm3.update("abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes());
		// The same instance is reused, so this vector matches only if getDigest cleared the
		// earlier "abc".
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
				HexUtil.toHexString(sm3.getDigest()));
	}

	/** The updates before getDigest make one message, in pieces or byte by byte. */
	@Test
	public void messageInPieces() {
		Sm3Digest sm3 = new Sm3Digest();
		sm3.update("a".getBytes());
		sm3.update((byte) 'b');
		// Offset 1 and length 1 take just the "c" from "xcx".
		sm3.update("xcx".getBytes(), 1, 1);
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				HexUtil.toHexString(sm3.getDigest()));
		// The 64 single-byte updates follow a getDigest, so they must form a new message on their
		// own.
		for (byte b : "abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes()) {
			sm3.update(b);
		}
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
				HexUtil.toHexString(sm3.getDigest()));
	}
}
