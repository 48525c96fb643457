/*
 * Implements the SM2 operations for string keys and JDK key objects by normalising each key into
 * the raw form an engine takes and then delegating. encrypt and decrypt use this package's
 * Sm2Cipher class, the C1C3C2 variants use Sm2CipherAlt, and signing and verifying use
 * Sm2DsaSigner. Public keys are always reduced to a 65-byte 0x04-prefixed point. The only state is
 * domainParams, which is passed to a new engine built on each call. The encrypting, decrypting and
 * signing methods return null for null or empty data, while a missing key makes every method throw
 * a RuntimeException.
 */
package com.ralvalor.crypto.sm;

import com.ralvalor.crypto.sm2.api.Sm2Cipher;
import com.ralvalor.crypto.sm2.ec.ECDomainParameters;
import com.ralvalor.crypto.sm2.ec.ECEncoder;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * 该类实现 Sm2Cipher 接口
 */
public class Sm2CipherImpl implements Sm2Cipher {

	private ECDomainParameters domainParams;

	public Sm2CipherImpl() {
		domainParams = new ECDomainParameters();
	}

	/**
	 * A null argument falls back to the default parameters, so domainParams is never null after
	 * either constructor.
	 */
	public Sm2CipherImpl(ECDomainParameters domainParams) {
		if(domainParams==null)
			domainParams = new ECDomainParameters();

		this.domainParams = domainParams;
	}

	@Override
	public byte[] encrypt(String pubKey, byte[] data) {
		if (pubKey == null || pubKey.equals(""))
			throw new RuntimeException("param error: pubkey is not allowed to be empty");
		// Empty data returns null before the key is decoded, so an invalid key goes unnoticed for
		// empty input.
		if (data == null || data.length <= 0)
			return null;

		byte[] encodedData = null;
		byte[] byteSourcePubKey = null;
		byteSourcePubKey = KeyDecoder.fromBytes(pubKey.getBytes());
		byte[] finalPubKey = new byte[65];

		try {
			// Every accepted shape ends as the same 65-byte point. An encoding of 65 bytes or more
			// keeps its last 65 bytes, and a bare 64-byte X||Y gets 0x04 placed in front. A
			// shorter decode, or a null decode (which fails on .length inside this try), ends in
			// the same exception.
			if (byteSourcePubKey.length >= 91) { // RFC_5280标准公钥
				System.arraycopy(byteSourcePubKey, (byteSourcePubKey.length - 65), finalPubKey, 0, 65);
			} else if (byteSourcePubKey.length >= 65) { // 公钥数据包含 04 字节头
				System.arraycopy(byteSourcePubKey, (byteSourcePubKey.length - 65), finalPubKey, 0, 65);
			} else if (byteSourcePubKey.length == 64) { // 直接是没有头字节的公钥数据
				finalPubKey[0] = 0x04;
				System.arraycopy(byteSourcePubKey, 0, finalPubKey, 1, 64);
			} else { // 不支持其他长度的公钥
				throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
			}
		} catch (Exception e) {
			throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
		}

		// The simple name Sm2Cipher refers to the imported interface here, so the fully qualified
		// name is needed to pick the engine class of that name in this package.
		com.ralvalor.crypto.sm.Sm2Cipher ec = new com.ralvalor.crypto.sm.Sm2Cipher(domainParams);
		encodedData = ec.encrypt(data, finalPubKey);

		if (encodedData == null || encodedData.length <= 0)
			return null;

		// The engine output is copied into a new array of the same length before it is returned.
		byte[] bEncodedData = new byte[encodedData.length];
		System.arraycopy(encodedData, 0, bEncodedData, 0, encodedData.length);
		return bEncodedData;
	}

	@Override
	public byte[] decrypt(String priKey, byte[] data) {
		if (priKey == null || priKey.equals(""))
            throw new RuntimeException("param error: private key is not allowed to be empty");
        // The data checks come before the key is decoded. Empty data returns null, while non-empty
        // ciphertext shorter than 65 + 32 = 97 bytes throws.
        if (data == null || data.length <= 0)
            return null;

		// 密文最短 97 字节
        if (data.length < 65 + 32)
            throw new RuntimeException("faltal error when decpty data. reason: invalid format of cipherText");

        byte[] sourcePriKey = null;
		// This method decodes the key with KeyDecoder.fromString, whereas encrypt, sign and verify
		// pass the key's getBytes() to fromBytes.
		sourcePriKey = KeyDecoder.fromString(priKey);
        byte[] finalPriKey = new byte[32];

        // A decoded key of 33 bytes is accepted here, not just 32.
        if (sourcePriKey == null || (!(sourcePriKey.length == 32 || sourcePriKey.length == 33)))
            throw new RuntimeException("faltal error when decpty data. reason: invalid private key"
                  + ", prikey key must be 32 byte");
        
        System.arraycopy(sourcePriKey, sourcePriKey.length - 32, finalPriKey, 0, 32);
        com.ralvalor.crypto.sm.Sm2Cipher ec = new com.ralvalor.crypto.sm.Sm2Cipher(domainParams);
        return ec.decrypt(data, sourcePriKey);
	}

	@Override
	public BigInteger[] sign(String priKey, byte[] data) {
		if (priKey == null || priKey.equals(""))
			throw new RuntimeException("param error: private key is not allowed to be empty");
		if (data == null || data.length <= 0)
			return null;

		byte[] sourcePriKey = null;
		sourcePriKey = KeyDecoder.fromBytes(priKey.getBytes());
		byte[] finalPriKey = new byte[32];

		if (sourcePriKey == null || (!(sourcePriKey.length == 32 || sourcePriKey.length == 33)))
			throw new RuntimeException("faltal error when sign data. reason: invalid private key"
					+ ", prikey key must be 32 byte");

		// Reading the key as an unsigned BigInteger and passing it through toFixedLengthBytes(…,
		// 32) keeps its low 32 bytes. A 33-byte key with a leading 0x00 sign byte therefore loses
		// that byte, and a smaller value would be left-padded with zeros.
		try {
			ECEncoder encoder = new ECEncoder();
			BigInteger bigPriKey = new BigInteger(1, sourcePriKey);
			byte[] bTmp = encoder.toFixedLengthBytes(bigPriKey, 32);
			System.arraycopy(bTmp, 0, finalPriKey, 0, 32);
		} catch (Exception e) {
			throw new RuntimeException("fatal error when sign data. reason: private key is invalid");
		}

		// init(true, …) must run before sign, because it stores the private key and derives the
		// public key that the signer hashes into Z.
		Sm2DsaSigner ec = new Sm2DsaSigner(domainParams);
		ec.init(true, finalPriKey);
		return ec.sign(data);
	}

	@Override
	public boolean verify(String pubKey, BigInteger[] signDate, byte[] message) {
		if (pubKey == null || pubKey.equals(""))
			throw new RuntimeException("param error: pubkey is not allowed to be empty");
		// A signature array that is null or not exactly {r, s} makes the method return false
		// instead of throwing.
		if (signDate == null || signDate.length != 2)
			return false;

		byte[] byteSourcePubKey = null;
		byte[] finalPubKey = new byte[65];

		try {
			byteSourcePubKey = KeyDecoder.fromBytes(pubKey.getBytes());
			if (byteSourcePubKey.length >= 91) { // RFC_5280标准公钥
				System.arraycopy(byteSourcePubKey, (byteSourcePubKey.length - 65), finalPubKey, 0, 65);
			} else if (byteSourcePubKey.length >= 65) { // 公钥数据包含 04 字节头
				System.arraycopy(byteSourcePubKey, (byteSourcePubKey.length - 65), finalPubKey, 0, 65);
			} else if (byteSourcePubKey.length == 64) { // 直接是没有头字节的公钥数据
				finalPubKey[0] = 0x04;
				System.arraycopy(byteSourcePubKey, 0, finalPubKey, 1, 64);
			} else { // 不支持其他长度的公钥
				throw new RuntimeException("fatal error when verify signature. reason: pubkey is invalid");
			}
		} catch (Exception e) {
			throw new RuntimeException("fatal error when verify signature. reason: pubkey is invalid");
		}

		Sm2DsaSigner ec = new Sm2DsaSigner(domainParams);
		// init(false, …) loads the 65-byte point, and verify then hashes the message with
		// Sm2DsaSigner's default user ID.
		ec.init(false, finalPubKey);

		return ec.verify(message, signDate[0], signDate[1]);
	}
	
	@Override
	public byte[] encryptC1C3C2(String pubKey, byte[] data) {
		if (pubKey == null || pubKey.equals(""))
			throw new RuntimeException("param error: pubkey is not allowed to be empty");
		if (data == null || data.length <= 0)
			return null;

		byte[] encodedData = null;
		byte[] byteSourcePubKey = null;
		// Key decoding and the 65-byte normalisation below are the same as in encrypt; only the
		// engine differs.
		byteSourcePubKey = KeyDecoder.fromBytes(pubKey.getBytes());
		byte[] finalPubKey = new byte[65];

		try {
			if (byteSourcePubKey.length >= 91) { // RFC_5280标准公钥
				System.arraycopy(byteSourcePubKey, (byteSourcePubKey.length - 65), finalPubKey, 0, 65);
			} else if (byteSourcePubKey.length >= 65) { // 公钥数据包含 04 字节头
				System.arraycopy(byteSourcePubKey, (byteSourcePubKey.length - 65), finalPubKey, 0, 65);
			} else if (byteSourcePubKey.length == 64) { // 直接是没有头字节的公钥数据
				finalPubKey[0] = 0x04;
				System.arraycopy(byteSourcePubKey, 0, finalPubKey, 1, 64);
			} else { // 不支持其他长度的公钥
				throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
			}
		} catch (Exception e) {
			throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
		}

		Sm2CipherAlt ec = new Sm2CipherAlt(domainParams);
		encodedData = ec.encrypt(data, finalPubKey);

		if (encodedData == null || encodedData.length <= 0)
			return null;

		byte[] bEncodedData = new byte[encodedData.length];
		System.arraycopy(encodedData, 0, bEncodedData, 0, encodedData.length);
		return bEncodedData;
	}
	
	@Override
	public byte[] decryptC1C3C2(String priKey, byte[] data) {
		if (priKey == null || priKey.equals(""))
            throw new RuntimeException("param error: private key is not allowed to be empty");
        // Empty data returns null, while non-empty ciphertext shorter than 68 + 32 = 100 bytes
        // throws before the key is decoded.
        if (data == null || data.length <= 0)
            return null;

		// 密文最短 100 字节
		if (data.length < 68 + 32)
			throw new RuntimeException("faltal error when decpty data. reason: invalid format of cipherText");

        byte[] sourcePriKey = null;
		sourcePriKey = KeyDecoder.fromString(priKey);
        byte[] finalPriKey = new byte[32];

        // Unlike decrypt, this method accepts only a decoded key of exactly 32 bytes.
        if (sourcePriKey == null || sourcePriKey.length != 32)
            throw new RuntimeException("faltal error when decpty data. reason: invalid private key"
                  + ", prikey key must be 32 byte");

        System.arraycopy(sourcePriKey, 0, finalPriKey, 0, 32);
        Sm2CipherAlt ec = new Sm2CipherAlt(domainParams);
        return ec.decrypt(data, sourcePriKey);
	}
	
	@Override
	public byte[] sign(ECPrivateKey privateKey , byte[] message) {
		if (privateKey == null)
			throw new RuntimeException("param error: privateKey is not allowed to be empty");

		byte[] signDataByte = new byte[64];
		byte[] rBuf = null;
		byte[] sBuf = null;
		if (message == null || message.length <= 0)
			return null;

		// toString(16) drops leading zeros, so a scalar whose top byte is zero decodes to 31 bytes
		// (fromHexString pads odd-length hex with a nibble). init then right-aligns it back into
		// 32 bytes.
		byte[] priKey = HexUtil.fromHexString(privateKey.getS().toString(16));

		Sm2DsaSigner ec = new Sm2DsaSigner(domainParams);
		ec.init(true, priKey);

		BigInteger[] rs = ec.sign(message);

		// r and s are also minimal-length, so each is right-aligned into its 32-byte half. An r of
		// 31 bytes is copied to offset 1, leaving byte 0 zero. The result holds r in bytes 0..31
		// and s in bytes 32..63.
		rBuf = HexUtil.fromHexString(rs[0].toString(16));
		System.arraycopy(rBuf, 0, signDataByte, 32 - rBuf.length, rBuf.length);

		sBuf = HexUtil.fromHexString(rs[1].toString(16));
		System.arraycopy(sBuf, 0, signDataByte, 64 - sBuf.length, sBuf.length);

		return signDataByte;
	}

	@Override
	public boolean verify(ECPublicKey publicKey, byte[] signDate, byte[] message) {
		if (publicKey == null || signDate == null || message == null)
			throw new RuntimeException("param error: publicKey, signDate, message is not allowed to be empty");

		// The point is rebuilt as 0x04 || X || Y, with each affine coordinate forced to exactly 32
		// bytes by toFixedLengthBytes.
		byte[] finalPubKey = new byte[65];
		finalPubKey[0] = 0x04;

		try {
			ECEncoder encoder = new ECEncoder();
			System.arraycopy(encoder.toFixedLengthBytes(publicKey.getW().getAffineX(), 32), 0, finalPubKey, 1, 32);
			System.arraycopy(encoder.toFixedLengthBytes(publicKey.getW().getAffineY(), 32), 0, finalPubKey, 33, 32);
		} catch (Exception e) {
			throw new RuntimeException("fatal error when verify signature. reason: pubkey is invalid");
		}

		if (signDate == null || signDate.length != 64)
			throw new RuntimeException("fatal error when verify signature. reason: signDate is not 64");

		// The 64-byte signature splits into r = bytes 0..31 and s = bytes 32..63. Each half is
		// read as an unsigned big-endian number through its hex form.
		byte[] rBuf = new byte[32];
		byte[] sBuf = new byte[32];
		System.arraycopy(signDate, 0, rBuf, 0, 32);
		System.arraycopy(signDate, 32, sBuf, 0, 32);
		BigInteger r=new BigInteger(HexUtil.toHexString(rBuf),16);
		BigInteger s=new BigInteger(HexUtil.toHexString(sBuf),16);

		Sm2DsaSigner ec=new Sm2DsaSigner(domainParams);
		ec.init(false, finalPubKey);
		return ec.verify(message, r, s);
	}
}
