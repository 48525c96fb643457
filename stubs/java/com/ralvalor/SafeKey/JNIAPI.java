/*
 * Stand-in for com.ralvalor.SafeKey.JNIAPI, the vendor's driver (a native library) of the TF card
 * and the onboard security chip, a device that no registry serves. Only the members that the
 * project calls and that CCJniApi overrides. Its base methods are plain in-memory chips: one
 * onboard chip (device type 1) and one TF card (device type 2), each with a card id, PINs for the
 * roles 1, 4 and 17 (all DEFAULT_PIN; a wrong PIN costs a try and gives the tries left), files
 * and certificates, random, RSA and SM2 key pairs kept in key files; RSA and SM2 sign/verify,
 * encrypt/decrypt and raw RSA with them (BouncyCastle and java.security do the arithmetic), the SM2
 * id and curve of each chip, SM4, SM3, activation, SPI settings and GET CHALLENGE. No package does
 * SM1: this chip's "SM1" is SM4 under the key's bytes in reverse order. Other operations answer
 * NOT_SUPPORT. setPresent puts a device in or takes it out, as a user does with the TF card.
 */
package com.ralvalor.SafeKey;

import android.os.Bundle;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JNIAPI {
	public static final int OK = 0;
	public static final int FAIL = 1;
	public static final int IO_FAILED = -2;
	public static final int NO_ROLE = -6;
	public static final int PARAMETER = -12;
	public static final int KEY_LOCKED = -16;
	public static final int FILE_NOT_EXIST = -20;
	public static final int FILE_EXIST = -23;
	public static final int KEY_NOT_EXIST = -32;
	public static final int NO_DATA = -42;
	public static final int NOT_SUPPORT = -98;
	/** Every PIN of a new chip. The admin PIN (role 17) also unlocks and reloads the other roles. */
	public static final String DEFAULT_PIN = "111111";
	public static final int CARD_TYPE = 535;
	private static final int ROLE_ADMIN = 17;

	private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
	private static final byte[] DEFAULT_SM2_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Chip[] CHIPS = {new Chip(1, "0B0A0D00000000000000000000000001"),
			new Chip(2, "0F0C0A0D000000000000000000000002")};
	private static final Map<Long, Chip> OPENED = new ConcurrentHashMap<>();
	private static final AtomicLong LAST_HANDLE = new AtomicLong(0x1000);

	/** The devices that the last EnumDev found; OpenDev picks one by index. */
	private final List<Chip> found = new ArrayList<>();

	private static final class Ef {
		final XDJA_FILE attr = new XDJA_FILE();
		byte[] data;
	}

	private static final class Chip {
		final int type;
		final String cardId;
		volatile boolean present = true;
		final Map<Integer, byte[]> pins = new HashMap<>();
		final Map<Integer, Integer> tries = new HashMap<>();
		final Map<Integer, Ef> files = new HashMap<>();
		byte[] sm2Id = DEFAULT_SM2_ID;
		ECDomainParameters sm2 = SM2;
		boolean activated;
		Bundle spiConfig;

		Chip(int type, String cardId) {
			this.type = type;
			this.cardId = cardId;
			for (int role : new int[] {1, 4, ROLE_ADMIN}) {
				pins.put(role, DEFAULT_PIN.getBytes(StandardCharsets.US_ASCII));
				tries.put(role, maxTries(role));
			}
			Ef info = new Ef(); // the container info file, 5 bytes per container
			info.attr.id = new byte[] {0x00, 0x03};
			info.data = new byte[0x80];
			files.put(3, info);
		}

		static int maxTries(int role) {
			return role == 1 ? 5 : 10;
		}

		int verify(int role, byte[] pin, int len) {
			Integer left = tries.get(role);
			if (left == null) {
				return NO_ROLE;
			}
			if (pin == null || len < 0 || len > pin.length) {
				return PARAMETER;
			}
			if (left == 0) {
				return KEY_LOCKED;
			}
			if (Arrays.equals(pins.get(role), Arrays.copyOf(pin, len))) {
				tries.put(role, maxTries(role));
				return OK;
			}
			tries.put(role, --left);
			return left > 0 ? left : KEY_LOCKED;
		}
	}

	/** Puts the device of that type in, or takes it out, which closes its handles. */
	public static void setPresent(int devType, boolean present) {
		for (Chip c : CHIPS) {
			if (c.type == devType) {
				c.present = present;
				if (!present) {
					OPENED.values().removeIf(o -> o == c);
				}
			}
		}
	}

	private static Chip chip(long handle) {
		Chip c = OPENED.get(handle);
		return c != null && c.present ? c : null;
	}

	private static Ef file(Chip c, byte[] name) {
		return name == null || name.length < 2 ? null : c.files.get((name[0] & 0xFF) << 8 | (name[1] & 0xFF));
	}

	/** Writes the parts one after the other from the start of an existing file. */
	private static int store(long handle, byte[] name, byte[]... parts) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		Ef ef = file(c, name);
		if (ef == null) {
			return FILE_NOT_EXIST;
		}
		ByteBuffer buf = ByteBuffer.wrap(ef.data);
		for (byte[] part : parts) {
			if (part == null || part.length > buf.remaining()) {
				return PARAMETER;
			}
			buf.put(part);
		}
		return OK;
	}

	private static byte[] load(long handle, byte[] name) {
		Chip c = chip(handle);
		Ef ef = c == null ? null : file(c, name);
		return ef == null ? null : ef.data;
	}

	/** The error for a key or file that isn't there: no such handle, or no such file. */
	private static int absent(long handle) {
		return chip(handle) == null ? IO_FAILED : FILE_NOT_EXIST;
	}

	private static byte[] fixed(BigInteger v, int len) {
		return BigIntegers.asUnsignedByteArray(len, v);
	}

	private static byte[] bytes(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	public synchronized int EnumDev(int devType, int[] devNum) {
		found.clear();
		for (Chip c : CHIPS) {
			if (c.type == devType && c.present) {
				found.add(c);
			}
		}
		devNum[0] = found.size();
		return OK;
	}

	public synchronized int OpenDev(int index, long[] hHandle) {
		if (index < 0 || index >= found.size() || !found.get(index).present) {
			return IO_FAILED;
		}
		long handle = LAST_HANDLE.incrementAndGet();
		OPENED.put(handle, found.get(index));
		hHandle[0] = handle;
		return OK;
	}

	public int CloseDev(long handle) {
		return OPENED.remove(handle) == null ? IO_FAILED : OK;
	}

	public int GetDevInfo(long handle, XDJA_DEVINFO devInfo) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		byte[] id = c.cardId.getBytes(StandardCharsets.US_ASCII);
		byte[] cos = "JNIAPI stand-in".getBytes(StandardCharsets.US_ASCII);
		Arrays.fill(devInfo.cardid, (byte) 0);
		Arrays.fill(devInfo.cosver, (byte) 0);
		System.arraycopy(id, 0, devInfo.cardid, 0, id.length);
		System.arraycopy(cos, 0, devInfo.cosver, 0, cos.length);
		devInfo.cardtype = CARD_TYPE;
		return OK;
	}

	public synchronized int VerifyPIN(long handle, int pinRole, byte[] pin, int pinLen) {
		Chip c = chip(handle);
		return c == null ? IO_FAILED : c.verify(pinRole, pin, pinLen);
	}

	public synchronized int GetPinTryCount(long handle, int pinRole) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		Integer left = c.tries.get(pinRole);
		return left == null ? NO_ROLE : left;
	}

	public synchronized int ChangePIN(long handle, int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		if (newPin == null || newLen < 0 || newLen > newPin.length) {
			return PARAMETER;
		}
		int ret = c.verify(pinRole, oldPin, oldLen);
		if (ret == OK) {
			c.pins.put(pinRole, Arrays.copyOf(newPin, newLen));
		}
		return ret;
	}

	/** Sets a role's PIN, and gives it back its tries, with the admin PIN as the key. */
	public synchronized int ReloadPIN(long handle, int pinRole, byte[] key, int keyLen, byte[] newPin, int newPinLen) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		if (!c.tries.containsKey(pinRole)) {
			return NO_ROLE;
		}
		if (newPin == null || newPinLen < 0 || newPinLen > newPin.length) {
			return PARAMETER;
		}
		int ret = c.verify(ROLE_ADMIN, key, keyLen);
		if (ret == OK) {
			c.pins.put(pinRole, Arrays.copyOf(newPin, newPinLen));
			c.tries.put(pinRole, Chip.maxTries(pinRole));
		}
		return ret;
	}

	public int UnlockPIN(long handle, int pinRole, byte[] key, int keyLen, byte[] newPin, int newPinLen) {
		return ReloadPIN(handle, pinRole, key, keyLen, newPin, newPinLen);
	}

	public synchronized int CreateFile(long handle, XDJA_FILE cfile) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		if (cfile == null || (cfile.room & 0xFFFF) == 0 || cfile.id == null || cfile.id.length < 2) {
			return PARAMETER;
		}
		if (file(c, cfile.id) != null) {
			return FILE_EXIST;
		}
		Ef ef = new Ef();
		ef.attr.id = Arrays.copyOf(cfile.id, 2);
		ef.attr.type = cfile.type;
		ef.attr.room = cfile.room;
		ef.attr.read_Acl = cfile.read_Acl;
		ef.attr.write_Acl = cfile.write_Acl;
		ef.attr.use_Acl = cfile.use_Acl;
		ef.data = new byte[cfile.room & 0xFFFF];
		c.files.put((cfile.id[0] & 0xFF) << 8 | (cfile.id[1] & 0xFF), ef);
		return OK;
	}

	public synchronized int GetFileInfo(long handle, byte[] fileName, XDJA_FILE cfile) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		Ef ef = file(c, fileName);
		if (ef == null) {
			return FILE_NOT_EXIST;
		}
		cfile.id = Arrays.copyOf(ef.attr.id, 2);
		cfile.type = ef.attr.type;
		cfile.room = ef.attr.room;
		cfile.read_Acl = ef.attr.read_Acl;
		cfile.write_Acl = ef.attr.write_Acl;
		cfile.use_Acl = ef.attr.use_Acl;
		return OK;
	}

	public synchronized int SelectFile(long handle, byte[] dirName) {
		Chip c = chip(handle);
		return c == null ? IO_FAILED : file(c, dirName) == null ? FILE_NOT_EXIST : OK;
	}

	public synchronized int DeleteFile(long handle, byte[] fileName) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		Ef ef = file(c, fileName);
		return ef != null && c.files.values().remove(ef) ? OK : FILE_NOT_EXIST;
	}

	public synchronized int ReadFile(long handle, byte[] fileName, int pos, int len, byte[] dataBuf) {
		byte[] data = load(handle, fileName);
		if (data == null) {
			return absent(handle);
		}
		if (pos < 0 || len < 0 || pos + len > data.length || dataBuf == null || len > dataBuf.length) {
			return PARAMETER;
		}
		System.arraycopy(data, pos, dataBuf, 0, len);
		return OK;
	}

	public synchronized int WriteFile(long handle, byte[] fileName, int pos, int len, byte[] dataBuf) {
		byte[] data = load(handle, fileName);
		if (data == null) {
			return absent(handle);
		}
		if (pos < 0 || len < 0 || pos + len > data.length || dataBuf == null || len > dataBuf.length) {
			return PARAMETER;
		}
		System.arraycopy(dataBuf, 0, data, pos, len);
		return OK;
	}

	public synchronized int WriteCert(long handle, byte[] fileName, byte[] dataBuf, int dataLen) {
		if (dataBuf == null || dataLen < 0 || dataLen > dataBuf.length) {
			return PARAMETER;
		}
		return store(handle, fileName, Arrays.copyOf(dataBuf, dataLen));
	}

	/** A certificate is the DER SEQUENCE at the start of its file; its header gives its length. */
	public synchronized int ReadCert(long handle, byte[] fileName, byte[] dataBuf, int[] dataLen) {
		byte[] data = load(handle, fileName);
		if (data == null) {
			return absent(handle);
		}
		int len = data.length < 4 || data[0] != 0x30 ? -1
				: data[1] >= 0 ? 2 + data[1]
				: data[1] == (byte) 0x81 ? 3 + (data[2] & 0xFF)
				: data[1] == (byte) 0x82 ? 4 + ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)) : -1;
		if (len < 0 || len > data.length) {
			return NO_DATA;
		}
		if (dataBuf == null || len > dataBuf.length) {
			return PARAMETER;
		}
		System.arraycopy(data, 0, dataBuf, 0, len);
		dataLen[0] = len;
		return OK;
	}

	public int GenRandom(long handle, int maxLen, byte[] outBuf) {
		if (chip(handle) == null) {
			return IO_FAILED;
		}
		if (maxLen < 0 || outBuf == null || maxLen > outBuf.length) {
			return PARAMETER;
		}
		byte[] random = new byte[maxLen];
		RANDOM.nextBytes(random);
		System.arraycopy(random, 0, outBuf, 0, maxLen);
		return OK;
	}

	/** Kept in its file as bits, modulus (256 bytes) and public exponent. */
	public synchronized int WriteRsaPubKey(long handle, byte[] fileName, XDJA_RSA_PUBKEY pubKey) {
		return store(handle, fileName, bytes(pubKey.bits), pubKey.m, bytes(pubKey.e));
	}

	public synchronized int ReadRsaPubKey(long handle, byte[] fileName, XDJA_RSA_PUBKEY pubKey) {
		byte[] data = load(handle, fileName);
		if (data == null) {
			return absent(handle);
		}
		if (data.length < 264) {
			return KEY_NOT_EXIST;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		pubKey.bits = buf.getInt();
		buf.get(pubKey.m = new byte[256]);
		pubKey.e = buf.getInt();
		return OK;
	}

	public synchronized int WriteRsaPriKey(long handle, byte[] fileName, XDJA_RSA_PRIKEY priKey) {
		return store(handle, fileName, bytes(priKey.bits), priKey.p, priKey.q, priKey.dp, priKey.dq, priKey.ce);
	}

	public synchronized int WriteSm2PubKey(long handle, byte[] fileName, XDJA_SM2_PUBKEY pubKey) {
		return store(handle, fileName, pubKey.x, pubKey.y);
	}

	public synchronized int ReadSm2PubKey(long handle, byte[] fileName, XDJA_SM2_PUBKEY pubKey) {
		byte[] data = load(handle, fileName);
		if (data == null) {
			return absent(handle);
		}
		if (data.length < 64) {
			return KEY_NOT_EXIST;
		}
		pubKey.x = Arrays.copyOfRange(data, 0, 32);
		pubKey.y = Arrays.copyOfRange(data, 32, 64);
		return OK;
	}

	public synchronized int WriteSm2PriKey(long handle, byte[] fileName, XDJA_SM2_PRIKEY pubKey) {
		return store(handle, fileName, pubKey.d);
	}

	/** Writes a new key pair into the two key files; the private key never leaves the chip. */
	public synchronized int GenRSAKeyPair(long handle, int bits, byte[] pubKeyName, byte[] priKeyName, XDJA_RSA_PUBKEY pub_key, XDJA_RSA_PRIKEY pri_key) {
		if (bits != 1024 && bits != 2048) {
			return PARAMETER;
		}
		RSAPrivateCrtKey key;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(bits, RANDOM);
			key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		} catch (GeneralSecurityException e) {
			return NOT_SUPPORT;
		}
		XDJA_RSA_PUBKEY pub = pub_key == null ? new XDJA_RSA_PUBKEY() : pub_key;
		pub.bits = bits;
		pub.m = Arrays.copyOf(fixed(key.getModulus(), bits / 8), 256);
		pub.e = key.getPublicExponent().intValue();
		XDJA_RSA_PRIKEY pri = new XDJA_RSA_PRIKEY();
		pri.bits = bits;
		pri.p = Arrays.copyOf(fixed(key.getPrimeP(), bits / 16), 128);
		pri.q = Arrays.copyOf(fixed(key.getPrimeQ(), bits / 16), 128);
		pri.dp = Arrays.copyOf(fixed(key.getPrimeExponentP(), bits / 16), 128);
		pri.dq = Arrays.copyOf(fixed(key.getPrimeExponentQ(), bits / 16), 128);
		pri.ce = Arrays.copyOf(fixed(key.getCrtCoefficient(), bits / 16), 128);
		int ret = WriteRsaPriKey(handle, priKeyName, pri);
		return ret != OK ? ret : WriteRsaPubKey(handle, pubKeyName, pub);
	}

	public synchronized int GenSM2KeyPair(long handle, byte[] pubKeyName, byte[] priKeyName, XDJA_SM2_PUBKEY pub_key, XDJA_SM2_PRIKEY pri_key) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, c.sm2.getN().subtract(BigInteger.TWO), RANDOM);
		ECPoint q = c.sm2.getG().multiply(d).normalize();
		XDJA_SM2_PUBKEY pub = pub_key == null ? new XDJA_SM2_PUBKEY() : pub_key;
		pub.x = fixed(q.getAffineXCoord().toBigInteger(), 32);
		pub.y = fixed(q.getAffineYCoord().toBigInteger(), 32);
		int ret = store(handle, priKeyName, fixed(d, 32));
		return ret != OK ? ret : WriteSm2PubKey(handle, pubKeyName, pub);
	}

	/** The private key in the file's data over the chip's curve, or null when it is not one. */
	private static ECPrivateKeyParameters sm2PrivateKey(Chip c, byte[] data) {
		BigInteger d = new BigInteger(1, Arrays.copyOf(data, 32));
		return d.signum() == 0 || d.compareTo(c.sm2.getN().subtract(BigInteger.ONE)) >= 0 ? null
				: new ECPrivateKeyParameters(d, c.sm2);
	}

	/** The public key in the data (x || y), or null when it is not a point of the chip's curve. */
	private static ECPublicKeyParameters sm2PublicKey(Chip c, byte[] data) {
		try {
			return new ECPublicKeyParameters(c.sm2.getCurve().validatePoint(new BigInteger(1, Arrays.copyOf(data, 32)),
					new BigInteger(1, Arrays.copyOfRange(data, 32, 64))), c.sm2);
		} catch (RuntimeException notOnCurve) {
			return null;
		}
	}

	/** The data (x || y) of the key in keyName, or of the given key when keyName is 00 00; null when there is none. */
	private static byte[] sm2PublicKeyData(long handle, byte[] keyName, XDJA_SM2_PUBKEY given) {
		if (keyName[0] == 0 && keyName[1] == 0) {
			return given == null ? null : ByteBuffer.allocate(64).put(given.x, 0, 32).put(given.y, 0, 32).array();
		}
		return load(handle, keyName);
	}

	/**
	 * An SM2 signer over the chip's curve and id, with the data given; null for a wrong alg or
	 * length. alg 0: dataIn is the 32-byte digest e; alg 1: e = SM3(Z || dataIn).
	 */
	private static SM2Signer sm2Signer(Chip c, boolean forSigning, ECKeyParameters key, int alg, byte[] dataIn, int inLen) {
		if (dataIn == null || inLen < 0 || inLen > dataIn.length || alg < 0 || alg > 1 || (alg == 0 && inLen != 32)) {
			return null;
		}
		BigInteger e = new BigInteger(1, Arrays.copyOf(dataIn, 32));
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE) {
			@Override
			protected BigInteger calculateE(BigInteger n, byte[] message) {
				return alg == 0 ? e : super.calculateE(n, message);
			}
		};
		signer.init(forSigning, new ParametersWithID(key, c.sm2Id));
		if (alg == 1) {
			signer.update(dataIn, 0, inLen);
		}
		return signer;
	}

	/** Signs with the private key in priKeyName; the signature is r || s, 64 bytes. */
	public synchronized int SM2Sign(long handle, byte[] pubKeyName, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		byte[] data = load(handle, priKeyName);
		if (data == null) {
			return absent(handle);
		}
		Chip c = chip(handle);
		ECPrivateKeyParameters key = sm2PrivateKey(c, data);
		if (key == null) {
			return KEY_NOT_EXIST;
		}
		SM2Signer signer = sm2Signer(c, true, key, alg, dataIn, inLen);
		if (signer == null || dataOut == null || dataOut.length < 64) {
			return PARAMETER;
		}
		try {
			System.arraycopy(signer.generateSignature(), 0, dataOut, 0, 64);
		} catch (CryptoException e) {
			return FAIL;
		}
		outLen[0] = 64;
		return OK;
	}

	/** With the key in pubKeyName, or in pubKey when pubKeyName is 00 00; a wrong signature gives FAIL. */
	public synchronized int SM2SignVerify(long handle, byte[] pubKeyName, int alg, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] signData) {
		byte[] data = sm2PublicKeyData(handle, pubKeyName, pubKey);
		Chip c = chip(handle);
		if (data == null || c == null) {
			return absent(handle);
		}
		ECPublicKeyParameters key = sm2PublicKey(c, data);
		if (key == null) {
			return KEY_NOT_EXIST;
		}
		SM2Signer signer = sm2Signer(c, false, key, alg, dataIn, inLen);
		if (signer == null || signData == null || signData.length < 64) {
			return PARAMETER;
		}
		return signer.verifySignature(Arrays.copyOf(signData, 64)) ? OK : FAIL;
	}

	/**
	 * SM2 encryption with the public key (keyData, x || y) or decryption with the private key over
	 * the chip's curve. The cipher text is C1 C2 C3 (C1 as 04 x y), or in the GM layout: x at 32, y
	 * at 96 (64-byte fields), the hash at 128, the cipher's length (4 bytes, little-endian) at 160
	 * and the cipher at 164.
	 */
	private static int sm2Crypt(long handle, boolean encrypt, boolean gm, byte[] keyData, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		Chip c = chip(handle);
		if (keyData == null || c == null) {
			return absent(handle);
		}
		CipherParameters key = encrypt ? sm2PublicKey(c, keyData) : sm2PrivateKey(c, keyData);
		if (key == null) {
			return KEY_NOT_EXIST;
		}
		if (dataIn == null || inLen <= 0 || inLen > dataIn.length || dataOut == null) {
			return PARAMETER;
		}
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(encrypt, encrypt ? new ParametersWithRandom(key, RANDOM) : key);
		byte[] out;
		try {
			byte[] in = Arrays.copyOf(dataIn, inLen);
			if (gm && !encrypt) {
				int n = inLen - 164;
				in = ByteBuffer.allocate(97 + n).put((byte) 4).put(dataIn, 32, 32).put(dataIn, 96, 32)
						.put(dataIn, 164, n).put(dataIn, 128, 32).array();
			}
			out = engine.processBlock(in, 0, in.length);
			if (gm && encrypt) {
				int n = out.length - 97;
				out = ByteBuffer.allocate(164 + n).order(ByteOrder.LITTLE_ENDIAN).put(32, out, 1, 32).put(96, out, 33, 32)
						.put(128, out, 65 + n, 32).putInt(160, n).put(164, out, 65, n).array();
			}
		} catch (InvalidCipherTextException | RuntimeException e) {
			return FAIL;
		}
		return output(out, dataOut, outLen);
	}

	/** Copies a result into dataOut and its length into outLen; PARAMETER when dataOut is too short. */
	private static int output(byte[] out, byte[] dataOut, int[] outLen) {
		if (dataOut == null || out.length > dataOut.length) {
			return PARAMETER;
		}
		System.arraycopy(out, 0, dataOut, 0, out.length);
		outLen[0] = out.length;
		return OK;
	}

	public synchronized int SM2Encrypt(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return sm2Crypt(handle, true, false, sm2PublicKeyData(handle, pubKeyName, pubKey), dataIn, inLen, dataOut, outLen);
	}

	public synchronized int SM2EncryptGM(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return sm2Crypt(handle, true, true, sm2PublicKeyData(handle, pubKeyName, pubKey), dataIn, inLen, dataOut, outLen);
	}

	public synchronized int SM2Decrypt(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return sm2Crypt(handle, false, false, load(handle, priKeyName), dataIn, inLen, dataOut, outLen);
	}

	public synchronized int SM2DecryptGM(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return sm2Crypt(handle, false, true, load(handle, priKeyName), dataIn, inLen, dataOut, outLen);
	}

	/** The id in Z of this chip's SM2 signatures; 1234567812345678 on a new chip. */
	public synchronized int SetSM2Id(long handle, byte[] ucID, int ucID_len) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		if (ucID == null || ucID_len <= 0 || ucID_len > ucID.length) {
			return PARAMETER;
		}
		c.sm2Id = Arrays.copyOf(ucID, ucID_len);
		return OK;
	}

	public synchronized int GetSM2Id(long handle, byte[] ucID, int[] ucID_len) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		if (ucID == null || ucID.length < c.sm2Id.length) {
			return PARAMETER;
		}
		System.arraycopy(c.sm2Id, 0, ucID, 0, c.sm2Id.length);
		ucID_len[0] = c.sm2Id.length;
		return OK;
	}

	/** The curve of this chip's SM2 operations; sm2p256v1 on a new chip. */
	public synchronized int SetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		try {
			BigInteger n = new BigInteger(1, sm2_param.n);
			ECCurve curve = new ECCurve.Fp(new BigInteger(1, sm2_param.p), new BigInteger(1, sm2_param.a),
					new BigInteger(1, sm2_param.b), n, BigInteger.ONE);
			c.sm2 = new ECDomainParameters(curve, curve.validatePoint(new BigInteger(1, sm2_param.x),
					new BigInteger(1, sm2_param.y)), n);
		} catch (RuntimeException notACurve) {
			return PARAMETER;
		}
		return OK;
	}

	public synchronized int GetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		ECCurve curve = c.sm2.getCurve();
		sm2_param.p = fixed(curve.getField().getCharacteristic(), 32);
		sm2_param.a = fixed(curve.getA().toBigInteger(), 32);
		sm2_param.b = fixed(curve.getB().toBigInteger(), 32);
		sm2_param.n = fixed(c.sm2.getN(), 32);
		sm2_param.x = fixed(c.sm2.getG().getAffineXCoord().toBigInteger(), 32);
		sm2_param.y = fixed(c.sm2.getG().getAffineYCoord().toBigInteger(), 32);
		return OK;
	}

	/**
	 * Raw RSA of one block (inLen, the modulus's length) with the key file's data: a public key
	 * (bits, modulus, e) or a private key (bits, p, q, dp, dq, q^-1 mod p, in 128-byte fields);
	 * null when the input doesn't fit the key.
	 */
	private static byte[] rsa(byte[] key, boolean pub, byte[] in, int inLen) {
		int k = rsaLength(key);
		if (k == 0 || in == null || inLen != k || inLen > in.length) {
			return null;
		}
		BigInteger x = new BigInteger(1, Arrays.copyOf(in, k));
		BigInteger y;
		if (pub) {
			BigInteger n = new BigInteger(1, Arrays.copyOfRange(key, 4, 4 + k));
			y = x.compareTo(n) >= 0 ? null : x.modPow(BigInteger.valueOf(ByteBuffer.wrap(key).getInt(260)), n);
		} else {
			BigInteger[] f = new BigInteger[5]; // p, q, dp, dq, q^-1 mod p
			for (int i = 0; i < 5; i++) {
				f[i] = new BigInteger(1, Arrays.copyOfRange(key, 4 + i * 128, 4 + i * 128 + k / 2));
			}
			BigInteger m2 = x.modPow(f[3], f[1]);
			y = x.compareTo(f[0].multiply(f[1])) >= 0 ? null
					: x.modPow(f[2], f[0]).subtract(m2).multiply(f[4]).mod(f[0]).multiply(f[1]).add(m2);
		}
		return y == null ? null : fixed(y, k);
	}

	/** The modulus's length in bytes of the RSA key in the key file's data; 0 when it holds none. */
	private static int rsaLength(byte[] key) {
		int k = key.length < 264 ? 0 : ByteBuffer.wrap(key).getInt() / 8;
		return k == 128 || k == 256 ? k : 0;
	}

	/** The data of the key in keyName, or of the given key when keyName is 00 00; null when there is none. */
	private static byte[] rsaPublicKeyData(long handle, byte[] keyName, XDJA_RSA_PUBKEY given) {
		if (keyName[0] == 0 && keyName[1] == 0) {
			return given == null ? null : ByteBuffer.allocate(264).putInt(given.bits).put(Arrays.copyOf(given.m, 256)).putInt(given.e).array();
		}
		return load(handle, keyName);
	}

	private static int rsaCalc(long handle, byte[] key, boolean pub, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (key == null || chip(handle) == null) {
			return absent(handle);
		}
		byte[] out = rsa(key, pub, dataIn, inLen);
		return out == null ? PARAMETER : output(out, dataOut, outLen);
	}

	/** With the key in pubKeyName, or pubKey when pubKeyName is 00 00. */
	public synchronized int RSAPubKeyCalc(long handle, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return rsaCalc(handle, rsaPublicKeyData(handle, pubKeyName, pubKey), true, dataIn, inLen, dataOut, outLen);
	}

	public synchronized int RSAPriKeyCalc(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		return rsaCalc(handle, load(handle, priKeyName), false, dataIn, inLen, dataOut, outLen);
	}

	/**
	 * The block that an RSA signature of the SHA-1 digest carries: 00 01 FF .. FF 00 digest. alg
	 * 0: dataIn is the 20-byte digest; alg 1: the digest of dataIn. Null for a wrong alg or length.
	 */
	private static byte[] rsaSignatureBlock(int k, int alg, byte[] dataIn, int inLen) {
		if (k == 0 || dataIn == null || inLen < 0 || inLen > dataIn.length || alg < 0 || alg > 1 || (alg == 0 && inLen != 20)) {
			return null;
		}
		byte[] digest = Arrays.copyOf(dataIn, 20);
		if (alg == 1) {
			try {
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(dataIn, 0, inLen);
				digest = sha1.digest();
			} catch (GeneralSecurityException e) {
				return null;
			}
		}
		byte[] block = new byte[k];
		block[1] = 1;
		Arrays.fill(block, 2, block.length - 21, (byte) 0xFF);
		System.arraycopy(digest, 0, block, block.length - 20, 20);
		return block;
	}

	/** PKCS #1 (block type 1) over the SHA-1 digest, without a DigestInfo. */
	public synchronized int RSASign(long handle, int bits, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] siglen) {
		byte[] key = load(handle, priKeyName);
		if (key == null) {
			return absent(handle);
		}
		byte[] block = rsaSignatureBlock(rsaLength(key), alg, dataIn, inLen);
		return block == null ? PARAMETER : rsaCalc(handle, key, false, block, block.length, dataOut, siglen);
	}

	/** With the key in pubKeyName, or pubKey when pubKeyName is 00 00; a wrong signature gives FAIL. */
	public synchronized int RSASignVerify(long handle, int bits, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, int alg, byte[] dataIn, int inLen, byte[] signData) {
		byte[] key = rsaPublicKeyData(handle, pubKeyName, pubKey);
		if (key == null || chip(handle) == null) {
			return absent(handle);
		}
		byte[] block = rsaSignatureBlock(rsaLength(key), alg, dataIn, inLen);
		if (block == null || signData == null) {
			return PARAMETER;
		}
		byte[] signed = rsa(key, true, signData, block.length);
		return signed == null ? PARAMETER : Arrays.equals(block, signed) ? OK : FAIL;
	}

	/**
	 * SM4 (or this chip's SM1, see the top) over whole blocks: flag 1 encrypts and 0 decrypts in
	 * ECB; 0x11 and 0x10 in CBC with the IV.
	 */
	private static int symmetric(long handle, boolean sm1, byte[] key, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] iv) {
		if (chip(handle) == null) {
			return IO_FAILED;
		}
		if (key == null || key.length < 16 || dataIn == null || inLen <= 0 || inLen % 16 != 0 || inLen > dataIn.length
				|| dataOut == null || dataOut.length < inLen || (flag & ~0x11) != 0 || (flag > 1 && (iv == null || iv.length < 16))) {
			return PARAMETER;
		}
		byte[] k = new byte[16];
		for (int i = 0; i < 16; i++) {
			k[i] = key[sm1 ? 15 - i : i];
		}
		BlockCipher engine = new SM4Engine();
		CipherParameters parameters = new KeyParameter(k);
		if (flag > 1) {
			engine = CBCBlockCipher.newInstance(engine);
			parameters = new ParametersWithIV(parameters, iv, 0, 16);
		}
		engine.init((flag & 1) == 1, parameters);
		for (int i = 0; i < inLen; i += 16) {
			engine.processBlock(dataIn, i, dataOut, i);
		}
		return OK;
	}

	/** With the chip's key kID: the id's digits and the chip's card id. */
	public int SM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
		Chip c = chip(handle);
		return c == null ? IO_FAILED
				: symmetric(handle, true, (kID + c.cardId).getBytes(StandardCharsets.US_ASCII), dataIn, inLen, flag, dataOut, IV);
	}

	public int SM1KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
		return symmetric(handle, true, tmpKey, dataIn, inLen, flag, dataOut, IV);
	}

	public int SM4KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
		return symmetric(handle, false, tmpKey, dataIn, inLen, flag, dataOut, IV);
	}

	public int SM3(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
		if (chip(handle) == null) {
			return IO_FAILED;
		}
		SM3Digest sm3 = new SM3Digest();
		sm3.update(dataIn, 0, inLen);
		sm3.doFinal(dataOut, 0);
		return OK;
	}

	public synchronized int ActivateCard(long handle, byte[] param, int paramLen) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		if (param == null || paramLen < 0 || paramLen > param.length) {
			return PARAMETER;
		}
		c.activated = true;
		return OK;
	}

	/** OK once the chip is activated, FAIL before. */
	public synchronized int GetActivateState(long handle) {
		Chip c = chip(handle);
		return c == null ? IO_FAILED : c.activated ? OK : FAIL;
	}

	/** Keeps the SPI settings that the chip's process hands on for this chip. */
	public synchronized int SpiConfig(long handle, Bundle settings) {
		Chip c = chip(handle);
		if (c == null) {
			return IO_FAILED;
		}
		c.spiConfig = new Bundle(settings);
		return OK;
	}

	/** GET CHALLENGE (00 84 00 00 Le) gives Le random bytes and 90 00; other instructions 6D 00. */
	public int Transmit(long handle, byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) {
		if (chip(handle) == null) {
			return IO_FAILED;
		}
		if (cmd == null || cmdLen < 4 || cmdLen > cmd.length || dataOut == null) {
			return PARAMETER;
		}
		boolean challenge = cmd[0] == 0 && cmd[1] == (byte) 0x84 && cmdLen == 5;
		byte[] response = new byte[challenge ? (cmd[4] & 0xFF) + 2 : 2];
		RANDOM.nextBytes(response);
		response[response.length - 2] = (byte) (challenge ? 0x90 : 0x6D);
		response[response.length - 1] = 0;
		return output(response, dataOut, outLen);
	}

	// Operations that these chips do not offer.
	public int GetVersion(byte[] verion, int[] ver_len) { return NOT_SUPPORT; }
	public int OpenDevByName(byte[] devName, long[] hHandle) { return NOT_SUPPORT; }
	public int OpenDevByNameEx(byte[] packagePath, long[] hHandle) { return NOT_SUPPORT; }
	public int LockDev(long handle) { return NOT_SUPPORT; }
	public int UnlockDev(long handle) { return NOT_SUPPORT; }
	public int CardReset(long handle) { return NOT_SUPPORT; }
	public int ExternAuth(long handle, byte exterAuthID, byte[] encRandom) { return NOT_SUPPORT; }
	public int InterAuth(long handle, byte[] encRandom, int random_len, int alg, byte IDKey, byte[] encInRandom, byte[] inRandom, byte[] AuthDate) { return NOT_SUPPORT; }
	public int CreateDir(long handle, XDJA_DIR dir) { return NOT_SUPPORT; }
	public int GetDirSize(long handle, int[] lpnNum) { return NOT_SUPPORT; }
	public int DESKEY(long handle, byte[] dataIn, byte[] keyIn, int inLen, int keyID, byte[] dataOut, byte[] destData) { return NOT_SUPPORT; }
	public int DES3KEY(long handle, byte[] dataIn, int inLen, byte[] keyIn, int keyLen, int keyID, byte[] dataOut, byte[] destData) { return NOT_SUPPORT; }
	public int AESKEY(long handle, byte[] dataIn, int inLen, byte[] keyIn, int keyLen, int keyID, byte[] dataOut, byte[] destData) { return NOT_SUPPORT; }
	public int CreateKey(long handle, XDJA_KEY_ATTR keyAttr) { return NOT_SUPPORT; }
	public int ImportKey(long handle, int alg, byte[] KeyData, byte KeyID) { return NOT_SUPPORT; }
	public int ImportTmpKey(long handle, byte[] key) { return NOT_SUPPORT; }
	public int TmpSM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int ImportCipherKey(long handle, byte[] key, int importMode) { return NOT_SUPPORT; }
	public int TmpCipher(long handle, byte[] data, int dataLen, int alg, int enc, byte[] outData, byte[] IV) { return NOT_SUPPORT; }
	public int SSF33(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int SM4KEYEx(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int SM6KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int RSAPriKeyCalcEx(long handle, byte[] pin, int pinLen, int pinRole, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int PackEnvelope(long handle, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, int keyLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int UnpackEnvelope(long handle, byte[] priKeyName, int keyLen, byte[] dataIn, int inLen) { return NOT_SUPPORT; }
	public int KeyDisperse(long handle, int disMode, byte[] dataIn, int inLen) { return NOT_SUPPORT; }
	public int SM2SignEx(long handle, byte[] pubKeyName, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2SignVerifyEx(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] sm2id, int inLen, byte[] signData) { return NOT_SUPPORT; }
	public int SHA1(long handle, byte[] dataIn, int inLen, byte[] dataOut) { return NOT_SUPPORT; }
	public int SHA1Ex(long handle, byte[] dataIn, int inLen, byte[] dataOut) { return NOT_SUPPORT; }
	public int SM3Ex(long handle, byte[] dataIn, int inLen, byte[] dataOut) { return NOT_SUPPORT; }
	public int SM2KeyGenInit(long handle, byte[] pubKeyName, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2KeyGenCompute(long handle, byte[] pubKeyName, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, byte nDictFlag, byte nKeyFlag) { return NOT_SUPPORT; }
	public int SM2KeyGenVerify(long handle, byte[] dataIn, int inLen) { return NOT_SUPPORT; }
}
