package com.lanbemex.model;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex and the DES work of the secure messaging, on javax.crypto: two-key 3DES in ECB, and a
 * cipher in CBC with an IV. Keys, data and results are hex strings; the data length must be a
 * multiple of 8 bytes.
 */
public class CryptoUtil {

	public static String bytesToHex(byte[] bytes) {
		return Logger.bytesToHex(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		return Logger.hexToBytes(hex);
	}

	/** Two-key 3DES (K1 K2 K1) in ECB without padding. */
	public static String encrypt(String key, String data) throws GeneralSecurityException {
		byte[] k = hexToBytes(key);
		byte[] k3 = new byte[24];
		System.arraycopy(k, 0, k3, 0, 16);
		System.arraycopy(k, 0, k3, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
		return bytesToHex(cipher.doFinal(hexToBytes(data)));
	}

	/** Encrypts with the given CBC transformation, such as "DES/CBC/NoPadding". */
	public static String encryptWithIv(String key, String data, String iv, String transformation)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(key), transformation.split("/")[0]),
				new IvParameterSpec(hexToBytes(iv)));
		return bytesToHex(cipher.doFinal(hexToBytes(data)));
	}
}
