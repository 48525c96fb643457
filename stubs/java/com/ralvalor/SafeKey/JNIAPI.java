/*
 * Stand-in for com.ralvalor.SafeKey.JNIAPI, the vendor's driver (a native library) of the TF card
 * and the onboard security chip, a device that no registry serves. Only the members that the
 * project calls and that CCJniApi overrides. Its base methods are plain in-memory chips: one
 * onboard chip (device type 1) and one TF card (device type 2), each with a card id, PINs for the
 * roles 1, 4 and 17 (all DEFAULT_PIN; a wrong PIN costs a try and gives the tries left), files
 * and certificates, random, RSA and SM2 key pairs kept in key files, SM2 sign/verify and SM3
 * (BouncyCastle does the arithmetic). Other operations answer NOT_SUPPORT. setPresent puts a
 * device in or takes it out, as a user does with the TF card.
 */
package com.ralvalor.SafeKey;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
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

	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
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
			return chip(handle) == null ? IO_FAILED : FILE_NOT_EXIST;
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
			return chip(handle) == null ? IO_FAILED : FILE_NOT_EXIST;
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
			return chip(handle) == null ? IO_FAILED : FILE_NOT_EXIST;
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
			return chip(handle) == null ? IO_FAILED : FILE_NOT_EXIST;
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
			return chip(handle) == null ? IO_FAILED : FILE_NOT_EXIST;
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
		BigInteger n = SM2.getN();
		BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.TWO), RANDOM);
		ECPoint q = SM2.getG().multiply(d).normalize();
		XDJA_SM2_PUBKEY pub = pub_key == null ? new XDJA_SM2_PUBKEY() : pub_key;
		pub.x = fixed(q.getAffineXCoord().toBigInteger(), 32);
		pub.y = fixed(q.getAffineYCoord().toBigInteger(), 32);
		int ret = store(handle, priKeyName, fixed(d, 32));
		return ret != OK ? ret : WriteSm2PubKey(handle, pubKeyName, pub);
	}

	/**
	 * alg 0: dataIn is the 32-byte digest e; alg 1: e = SM3(Z || dataIn), Z of the default id
	 * 1234567812345678 and the public key q.
	 */
	private static BigInteger digest(ECPoint q, int alg, byte[] dataIn, int inLen) {
		if (dataIn == null || inLen < 0 || inLen > dataIn.length || (alg == 0 && inLen != 32)) {
			return null;
		}
		if (alg == 0) {
			return new BigInteger(1, Arrays.copyOf(dataIn, 32));
		}
		if (alg != 1) {
			return null;
		}
		SM3Digest sm3 = new SM3Digest();
		byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
		sm3.update((byte) 0x00);
		sm3.update((byte) (id.length * 8));
		sm3.update(id, 0, id.length);
		for (BigInteger v : new BigInteger[] {SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
				SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(),
				q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()}) {
			sm3.update(fixed(v, 32), 0, 32);
		}
		byte[] z = new byte[32];
		sm3.doFinal(z, 0);
		sm3.update(z, 0, 32);
		sm3.update(dataIn, 0, inLen);
		sm3.doFinal(z, 0);
		return new BigInteger(1, z);
	}

	/** Signs with the private key in priKeyName; the signature is r || s, 64 bytes. */
	public synchronized int SM2Sign(long handle, byte[] pubKeyName, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		byte[] data = load(handle, priKeyName);
		if (data == null) {
			return chip(handle) == null ? IO_FAILED : FILE_NOT_EXIST;
		}
		BigInteger n = SM2.getN();
		BigInteger d = new BigInteger(1, Arrays.copyOf(data, 32));
		if (d.signum() == 0 || d.compareTo(n.subtract(BigInteger.ONE)) >= 0) {
			return KEY_NOT_EXIST;
		}
		BigInteger e = digest(SM2.getG().multiply(d).normalize(), alg, dataIn, inLen);
		if (e == null || dataOut == null || dataOut.length < 64) {
			return PARAMETER;
		}
		BigInteger r, s;
		do {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || s.signum() == 0);
		System.arraycopy(fixed(r, 32), 0, dataOut, 0, 32);
		System.arraycopy(fixed(s, 32), 0, dataOut, 32, 32);
		outLen[0] = 64;
		return OK;
	}

	/** With the key in pubKeyName, or in pubKey when pubKeyName is 00 00; a wrong signature gives FAIL. */
	public synchronized int SM2SignVerify(long handle, byte[] pubKeyName, int alg, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] signData) {
		if (chip(handle) == null) {
			return IO_FAILED;
		}
		byte[] x, y;
		if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
			if (pubKey == null) {
				return PARAMETER;
			}
			x = pubKey.x;
			y = pubKey.y;
		} else {
			byte[] data = load(handle, pubKeyName);
			if (data == null) {
				return FILE_NOT_EXIST;
			}
			x = Arrays.copyOfRange(data, 0, 32);
			y = Arrays.copyOfRange(data, 32, 64);
		}
		ECPoint q;
		try {
			q = SM2.getCurve().validatePoint(new BigInteger(1, x), new BigInteger(1, y));
		} catch (RuntimeException notOnCurve) {
			return KEY_NOT_EXIST;
		}
		BigInteger e = digest(q, alg, dataIn, inLen);
		if (e == null || signData == null || signData.length < 64) {
			return PARAMETER;
		}
		BigInteger n = SM2.getN();
		BigInteger r = new BigInteger(1, Arrays.copyOf(signData, 32));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(signData, 32, 64));
		BigInteger t = r.add(s).mod(n);
		if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
			return FAIL;
		}
		ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, q, t).normalize();
		return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r) ? OK : FAIL;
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

	// Operations that these chips do not offer.
	public int GetVersion(byte[] verion, int[] ver_len) { return NOT_SUPPORT; }
	public int OpenDevByName(byte[] devName, long[] hHandle) { return NOT_SUPPORT; }
	public int OpenDevByNameEx(byte[] packagePath, long[] hHandle) { return NOT_SUPPORT; }
	public int LockDev(long handle) { return NOT_SUPPORT; }
	public int UnlockDev(long handle) { return NOT_SUPPORT; }
	public int Transmit(long handle, byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int ActivateCard(long handle, byte[] param, int paramLen) { return NOT_SUPPORT; }
	public int GetActivateState(long handle) { return NOT_SUPPORT; }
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
	public int SM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) { return NOT_SUPPORT; }
	public int ImportTmpKey(long handle, byte[] key) { return NOT_SUPPORT; }
	public int TmpSM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int ImportCipherKey(long handle, byte[] key, int importMode) { return NOT_SUPPORT; }
	public int TmpCipher(long handle, byte[] data, int dataLen, int alg, int enc, byte[] outData, byte[] IV) { return NOT_SUPPORT; }
	public int SM1KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int SSF33(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int SM4KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int SM4KEYEx(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int SM6KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) { return NOT_SUPPORT; }
	public int RSAPubKeyCalc(long handle, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int RSAPriKeyCalc(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int RSAPriKeyCalcEx(long handle, byte[] pin, int pinLen, int pinRole, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int RSASign(long handle, int bits, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] siglen) { return NOT_SUPPORT; }
	public int RSASignVerify(long handle, int bits, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, int alg, byte[] dataIn, int inLen, byte[] signData) { return NOT_SUPPORT; }
	public int PackEnvelope(long handle, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, int keyLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int UnpackEnvelope(long handle, byte[] priKeyName, int keyLen, byte[] dataIn, int inLen) { return NOT_SUPPORT; }
	public int KeyDisperse(long handle, int disMode, byte[] dataIn, int inLen) { return NOT_SUPPORT; }
	public int SetSM2Id(long handle, byte[] ucID, int ucID_len) { return NOT_SUPPORT; }
	public int GetSM2Id(long handle, byte[] ucID, int[] ucID_len) { return NOT_SUPPORT; }
	public int SetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) { return NOT_SUPPORT; }
	public int GetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) { return NOT_SUPPORT; }
	public int SM2Encrypt(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2EncryptGM(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2Decrypt(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2DecryptGM(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2SignEx(long handle, byte[] pubKeyName, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2SignVerifyEx(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] sm2id, int inLen, byte[] signData) { return NOT_SUPPORT; }
	public int SHA1(long handle, byte[] dataIn, int inLen, byte[] dataOut) { return NOT_SUPPORT; }
	public int SHA1Ex(long handle, byte[] dataIn, int inLen, byte[] dataOut) { return NOT_SUPPORT; }
	public int SM3Ex(long handle, byte[] dataIn, int inLen, byte[] dataOut) { return NOT_SUPPORT; }
	public int SM2KeyGenInit(long handle, byte[] pubKeyName, byte[] dataOut, int[] outLen) { return NOT_SUPPORT; }
	public int SM2KeyGenCompute(long handle, byte[] pubKeyName, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, byte nDictFlag, byte nKeyFlag) { return NOT_SUPPORT; }
	public int SM2KeyGenVerify(long handle, byte[] dataIn, int inLen) { return NOT_SUPPORT; }
}
