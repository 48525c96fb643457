/*
 * Robolectric tests of XDJABleAPI against a BleKey created for one address. Each test starts
 * connected and ends disconnected, and between them exercises one group of commands: connection,
 * device info, PINs, files and certificates, RSA, SM2, symmetric ciphers and digests, and raw
 * Transmit. Results are checked against BouncyCastle or the JCE where possible. lose() wraps the
 * GATT callback to drop chosen writes for the timeout tests, and disconnect() undoes that
 * wrapping. idle() follows each connect or disconnect because the state callbacks are delivered
 * through the main looper.
 */
package com.ralvalor.blesafekey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import blekey.BleKey;

@RunWith(RobolectricTestRunner.class)
public class XDJABleAPITest {

	private static final String ADDR = "C0:FF:EE:00:00:01";
	private final XDJABleAPI api = XDJABleAPI.getInstance();
	/**
	 * States passed to the callback set in connect(), in arrival order.
	 */
	private final List<Integer> states = new ArrayList<>();
	private Context context;
	/**
	 * Set only by lose(): the GATT in use and its original callback, which disconnect() restores.
	 */
	private BluetoothGatt gatt;
	private BluetoothGattCallback key;
	/**
	 * Writes that lose() held back from the key, copied at the moment of the write.
	 */
	private final List<byte[]> lost = new ArrayList<>();

	@Before
	public void connect() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Created for ADDR under XDJABLE_NAME before connecting. Afterwards only its static
		// constants are used.
		new BleKey(context, ADDR, XDJABleAPI.XDJABLE_NAME);
		api.SetCallBack(states::add);
		assertEquals(0, api.ConnectService(context, ADDR, XDJABleAPI.XDJABLE_NAME));
		// Delivers the queued connection and discovery callbacks, so every test starts in state
		// SERVICE_DISCOVERED.
		idle();
	}

	@After
	public void disconnect() {
		if (gatt != null) {
			// Puts back the unwrapped callback, so the disconnect is not routed through the
			// dropping wrapper.
			shadowOf(gatt).setGattCallback(key);
		}
		api.DisConnectService();
		idle();
	}

	private static void idle() {
		// Runs every task queued on Robolectric's main looper, where the BLE callbacks are posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From now on the packets written to fff6 that drop picks don't reach the key (nor come back acknowledged), as on a lossy radio; they go to lost. */
	private void lose(Predicate<byte[]> drop) {
		// The last GATT opened to ADDR is the one the current connection uses.
		List<BluetoothGatt> gatts = shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDR)).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		key = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				if (drop.test(c.getValue())) {
					// Cloned because the characteristic's value can change with the next write.
					lost.add(c.getValue().clone());
				} else {
					key.onCharacteristicWrite(g, c, status);
				}
			}
		});
	}

	private static byte[] bytes(int len, int seed) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			// Byte i is (31·i + seed) mod 256. Because 31 is odd, any 256 consecutive bytes are
			// distinct. For example, bytes(3, 7) gives 7, 38, 69.
			b[i] = (byte) (i * 31 + seed);
		}
		return b;
	}

	private static byte[] fid(int low) {
		// A two-byte id, 00 then low. The tests pass fid(0) where a key travels in an object
		// instead of a file.
		return new byte[] {0, (byte) low};
	}

	private int createFile(int low, int type, int room) {
		XDJA_FILE f = new XDJA_FILE();
		f.id = fid(low);
		f.type = (byte) type;
		// room bounds the file: below, a read of 20 bytes at offset 590 ends at 610, past a room
		// of 600, and fails.
		f.room = (short) room;
		return api.CreateFile(f);
	}

	@Test
	public void connectStatesAndDisconnect() {
		// connect() produced exactly these two states, in this order.
		assertEquals(Arrays.asList(BleStateDefine.BLE_STATE_CONNECTED, BleStateDefine.BLE_STATE_SERVICE_DISCOVERED), states);
		assertEquals(BleStateDefine.BLE_STATE_SERVICE_DISCOVERED, api.GetBleState());
		assertEquals(ADDR, api.GetConnectedDev().strAddr);
		assertEquals(XDJABleAPI.XDJABLE_NAME, api.GetConnectedDev().strName);

		api.DisConnectService();
		idle();
		// After the disconnect, the state, the last callback and the connected device all reflect
		// it.
		assertEquals(BleStateDefine.BLE_STATE_DISCONNECT, api.GetBleState());
		assertEquals(BleStateDefine.BLE_STATE_DISCONNECT, (int) states.get(states.size() - 1));
		assertNull(api.GetConnectedDev());

		XDJABleInfo info = new XDJABleInfo();
		info.strAddr = ADDR;
		info.strName = "OtherKey";
		List<Integer> others = new ArrayList<>();
		// An unknown name is refused with -9 by both overloads, and no connection starts.
		assertEquals(-9, api.ConnectService(context, info, others::add));
		assertEquals(-9, api.ConnectService(context, ADDR, "OtherKey"));
		idle();
		assertEquals(BleStateDefine.BLE_STATE_DISCONNECT, api.GetBleState());

		// The older name is accepted although the BleKey was created with XDJABLE_NAME. The new
		// callback, not states, receives this connection's states.
		info.strName = XDJABleAPI.XDJABLE_NAME_OLD;
		assertEquals(0, api.ConnectService(context, info, others::add));
		idle();
		assertEquals(Arrays.asList(BleStateDefine.BLE_STATE_CONNECTED, BleStateDefine.BLE_STATE_SERVICE_DISCOVERED), others);
		assertEquals(XDJABleAPI.XDJABLE_NAME_OLD, api.GetConnectedDev().strName);
	}

	@Test
	public void deviceInfoBatteryAndModes() {
		XDJA_DEVINFO dev = new XDJA_DEVINFO();
		assertEquals(0, api.GetDevInfo(dev));
		// The card id arrives as the hex text of BleKey.CARD_ID's 16 bytes, not as the raw bytes.
		String cardId = BleUtils.ByteToHexString(BleKey.CARD_ID, 16);
		assertEquals(cardId, new String(dev.cardid));
		assertTrue(new String(dev.cosver).startsWith("COS 1.0"));
		XDJABleVer ver = new XDJABleVer();
		assertEquals(0, api.GetBleInfo(ver));
		assertEquals(cardId, new String(ver.cardid));
		assertTrue(new String(ver.cosver).startsWith("COS 1.0"));
		assertTrue(new String(ver.blever).startsWith("BLE 5.0"));
		assertEquals(0, api.GetActivateState());
		assertEquals(0, api.ChangeToSpimode());
	}

	@Test
	public void pinVerifyChangeReloadAndTries() {
		// Six tries at start. A wrong PIN returns the tries left rather than an error code.
		assertEquals(6, api.GetPinTryCount(1));
		assertEquals(0, api.VerifyPIN(1, "111111".getBytes(), 6));
		assertEquals(5, api.VerifyPIN(1, "999".getBytes(), 3));
		assertEquals(5, api.GetPinTryCount(1));
		// A wrong old PIN in ChangePIN also costs a try, so 5 becomes 4.
		assertEquals(4, api.ChangePIN(1, "999".getBytes(), 3, "2468".getBytes(), 4));
		// A successful change resets the count to 6.
		assertEquals(0, api.ChangePIN(1, "111111".getBytes(), 6, "2468".getBytes(), 4));
		assertEquals(6, api.GetPinTryCount(1));
		assertEquals(5, api.VerifyPIN(1, "111111".getBytes(), 6));
		assertEquals(0, api.VerifyPIN(1, "2468".getBytes(), 4));
		// ReloadPIN with the 16-byte reload key sets a new PIN without needing the old one.
		assertEquals(0, api.ReloadPIN(1, "1234567812345678".getBytes(), 16, "13579".getBytes(), 5));
		assertEquals(0, api.VerifyPIN(1, "13579".getBytes(), 5));
		// A 6-byte reload key is refused with -30, the same code a wrong key gets.
		assertEquals(-30, api.ReloadPIN(1, "123456".getBytes(), 6, "13579".getBytes(), 5));
		// Role 23 is rejected with -6.
		assertEquals(-6, api.VerifyPIN(23, "13579".getBytes(), 5));
	}

	@Test
	public void lockedPinOpensOnlyByReloadWithTheRightKey() {
		// Five wrong tries return 5 down to 1. The sixth locks the PIN.
		for (int left = 5; left > 0; left--) {
			assertEquals(left, api.VerifyPIN(1, "000000".getBytes(), 6));
		}
		// Once locked, even the right PIN gets -16.
		assertEquals(-16, api.VerifyPIN(1, "000000".getBytes(), 6));
		assertEquals(-16, api.VerifyPIN(1, "111111".getBytes(), 6));
		// A wrong reload key leaves the PIN locked. The right one unlocks it and sets the new PIN.
		assertEquals(-30, api.ReloadPIN(1, "8765432187654321".getBytes(), 16, "111111".getBytes(), 6));
		assertEquals(0, api.ReloadPIN(1, "1234567812345678".getBytes(), 16, "111111".getBytes(), 6));
		assertEquals(0, api.VerifyPIN(1, "111111".getBytes(), 6));
	}

	@Test
	public void filesCertificatesAndRandom() {
		assertEquals(0, createFile(0x11, 1, 600));
		// Creating the same id twice gives -23.
		assertEquals(-23, createFile(0x11, 1, 600));
		byte[] data = bytes(500, 7);
		// Writing 500 bytes at offset 50 and reading the same range returns them. The rest of back
		// is not checked.
		assertEquals(0, api.WriteFile(fid(0x11), 50, 500, data));
		byte[] back = new byte[600];
		assertEquals(0, api.ReadFile(fid(0x11), 50, 500, back));
		assertArrayEquals(data, Arrays.copyOf(back, 500));
		assertEquals(-60, api.ReadFile(fid(0x11), 590, 20, back));
		// Selecting a file that was never created gives -20.
		assertEquals(-20, api.SelectFile(fid(0x19)));

		byte[] cert = bytes(300, 3);
		byte[] file = new byte[304];
		// Header 30 82 01 2C is a DER SEQUENCE with a two-byte length, 0x012C = 1·256 + 44 = 300,
		// so exactly the 300 cert bytes follow it.
		file[0] = 0x30;
		file[1] = (byte) 0x82;
		file[2] = 1;
		file[3] = 44;
		System.arraycopy(cert, 0, file, 4, 300);
		assertEquals(0, createFile(0x12, 1, 400));
		assertEquals(0, api.WriteFile(fid(0x12), 0, 304, file));
		byte[] certBuf = new byte[400];
		int[] certLen = new int[1];
		// ReadCert returns the 300 content bytes with the 4-byte header stripped.
		assertEquals(0, api.ReadCert(fid(0x12), certBuf, certLen));
		assertEquals(300, certLen[0]);
		assertArrayEquals(cert, Arrays.copyOf(certBuf, 300));
		// File 0x11 does not start with such a header, so ReadCert gives -49.
		assertEquals(-49, api.ReadCert(fid(0x11), certBuf, certLen));

		byte[] r1 = new byte[200];
		byte[] r2 = new byte[200];
		assertEquals(0, api.GenRandom(200, r1));
		assertEquals(0, api.GenRandom(200, r2));
		// Two draws must differ.
		assertFalse(Arrays.equals(r1, r2));
		// The last 40 of the 200 bytes must not be all zero, so a reply that filled only the start
		// of the buffer fails.
		assertFalse(Arrays.equals(new byte[40], Arrays.copyOfRange(r1, 160, 200)));
	}

	@Test
	public void rsaKeyPairPublicAndPrivateCalc() throws Exception {
		// 0x21 serves the public-key calls below and 0x22 the private-key calls.
		assertEquals(0, createFile(0x21, 2, 300));
		assertEquals(0, createFile(0x22, 3, 300));
		XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY();
		// With fid(0) and pub, the public key comes back in pub and the private key goes to file
		// 0x22.
		assertEquals(0, api.GenRSAKeyPair(1024, fid(0), fid(0x22), pub, null));
		BigInteger n = new BigInteger(1, Arrays.copyOf(pub.m, 128));
		byte[] in = bytes(128, 1);
		// A leading 0x11 keeps the input below any 1024-bit modulus, whose first byte is at least
		// 0x80.
		in[0] = 0x11;
		byte[] out = new byte[256];
		int[] outLen = new int[1];
		assertEquals(0, api.RSAPubKeyCalc(fid(0), pub, in, 128, out, outLen));
		assertEquals(128, outLen[0]);
		// The public operation is checked as in^65537 mod n, so the generated exponent is expected
		// to be 65537.
		assertEquals(new BigInteger(1, in).modPow(BigInteger.valueOf(65537), n), new BigInteger(1, Arrays.copyOf(out, 128)));
		byte[] plain = new byte[256];
		// The private operation on the public result must give back the input.
		assertEquals(0, api.RSAPriKeyCalc(fid(0x22), out, 128, plain, outLen));
		assertArrayEquals(in, Arrays.copyOf(plain, 128));

		assertEquals(0, api.GenRSAKeyPair(2048, fid(0), fid(0x22), pub, null));
		assertEquals(2048, pub.bits);
		byte[] in2048 = bytes(256, 1);
		in2048[0] = 0x11;
		// 2048-bit keys round-trip the same way with 256-byte blocks.
		assertEquals(0, api.RSAPubKeyCalc(fid(0), pub, in2048, 256, out, outLen));
		assertEquals(0, api.RSAPriKeyCalc(fid(0x22), out, 256, plain, outLen));
		assertArrayEquals(in2048, plain);

		// With null objects, both keys stay in the files, and the public operation reads file
		// 0x21.
		assertEquals(0, api.GenRSAKeyPair(1024, fid(0x21), fid(0x22), null, null));
		assertEquals(0, api.RSAPubKeyCalc(fid(0x21), null, in, 128, out, outLen));
		assertEquals(0, api.RSAPriKeyCalc(fid(0x22), out, 128, plain, outLen));
		assertArrayEquals(in, Arrays.copyOf(plain, 128));

		// Reading a public key from a missing file gives -20.
		assertEquals(-20, api.ReadRsaPubKey(fid(0x29), pub));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(in);
		for (int bits : new int[] {1024, 2048}) {
			assertEquals(0, api.GenRSAKeyPair(bits, fid(0x21), fid(0x22), null, null));
			XDJA_RSA_PUBKEY read = new XDJA_RSA_PUBKEY();
			assertEquals(0, api.ReadRsaPubKey(fid(0x21), read));
			assertEquals(bits, read.bits);
			// The exponent read back equals the one returned by the earlier generation.
			assertEquals(pub.e, read.e);
			byte[] block = new byte[bits / 8];
			block[1] = 1;
			// Builds a PKCS#1 v1.5 type-1 block: 00 01, FF up to index len−34, 00 at len−33, then
			// the 32-byte hash. For 1024 bits, FF fills 2…94, 00 is at 95 and the hash sits at
			// 96…127.
			Arrays.fill(block, 2, block.length - 33, (byte) 0xFF);
			System.arraycopy(hash, 0, block, block.length - 32, 32);
			assertEquals(0, api.RSAPriKeyCalc(fid(0x22), block, block.length, plain, outLen));
			// NONEwithRSA checks type-1 padding over the raw hash with no DigestInfo, so the
			// private operation on the block must form a valid signature of hash.
			Signature verifier = Signature.getInstance("NONEwithRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, Arrays.copyOf(read.m, bits / 8)), BigInteger.valueOf(read.e))));
			verifier.update(hash);
			assertTrue(verifier.verify(Arrays.copyOf(plain, bits / 8)));
		}
	}

	@Test
	public void sm2IdParamKeysCipherAndSignature() throws Exception {
		byte[] id = new byte[32];
		int[] idLen = new int[1];
		assertEquals(0, api.GetSM2Id(id, idLen));
		// The default SM2 id before any SetSM2Id.
		assertEquals("1234567812345678", new String(id, 0, idLen[0]));
		byte[] alice = "alice@ble".getBytes();
		// alice stays the id and is used again below to verify the signature with BouncyCastle.
		assertEquals(0, api.SetSM2Id(alice, alice.length));
		assertEquals(0, api.GetSM2Id(id, idLen));
		assertEquals("alice@ble", new String(id, 0, idLen[0]));

		XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
		assertEquals(0, api.GetSM2Param(param));
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		// The parameters must be those of curve sm2p256v1.
		assertEquals(sm2.getN(), new BigInteger(1, param.n));
		assertEquals(sm2.getG().getAffineYCoord().toBigInteger(), new BigInteger(1, param.y));
		assertEquals(0, api.SetSM2Param(param));
		// Flipping the lowest bit of b makes SetSM2Param reject the parameters with -18.
		param.b[31] ^= 1;
		assertEquals(-18, api.SetSM2Param(param));

		XDJA_SM2_PUBKEY soft = new XDJA_SM2_PUBKEY();
		XDJA_SM2_PRIKEY softPri = new XDJA_SM2_PRIKEY();
		// With fid(0) for both, the key pair is returned only in soft and softPri.
		assertEquals(0, api.GenSM2KeyPair(fid(0), fid(0), soft, softPri));
		// Checks that soft.x is the x-coordinate of d·G.
		assertEquals(sm2.getG().multiply(new BigInteger(1, softPri.d)).normalize().getAffineXCoord().toBigInteger(),
				new BigInteger(1, soft.x));

		// The public key goes in 0x31 (room 68) and the private key in 0x32 (room 32).
		assertEquals(0, createFile(0x31, 2, 68));
		assertEquals(0, createFile(0x32, 3, 32));
		assertEquals(0, api.GenSM2KeyPair(fid(0x31), fid(0x32), null, null));
		byte[] msg = "eight and fifty bytes at most go into one SM2 encryption".getBytes();
		byte[] cipher = new byte[200];
		byte[] plain = new byte[200];
		int[] len = new int[1];
		assertEquals(0, api.SM2Encrypt(fid(0x31), null, msg, msg.length, cipher, len));
		// The cipher text is 97 bytes longer than the plain text. The 56-byte msg gives 153,
		// within the 200-byte buffer.
		assertEquals(97 + msg.length, len[0]);
		// len serves as the input length and then holds the output length.
		assertEquals(0, api.SM2Decrypt(fid(0x32), cipher, len[0], plain, len));
		assertArrayEquals(msg, Arrays.copyOf(plain, len[0]));

		XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
		assertEquals(-20, api.ReadSm2PubKey(fid(0x39), pub));
		assertEquals(0, api.ReadSm2PubKey(fid(0x31), pub));
		// fid(0) with pub takes the public key from the object read back from 0x31. Only 20 bytes
		// are encrypted.
		assertEquals(0, api.SM2Encrypt(fid(0), pub, msg, 20, cipher, len));
		assertEquals(0, api.SM2Decrypt(fid(0x32), cipher, len[0], plain, len));
		assertArrayEquals(Arrays.copyOf(msg, 20), Arrays.copyOf(plain, 20));

		byte[] sig = new byte[64];
		assertEquals(0, api.SM2Sign(fid(0x31), fid(0x32), XDJABleAPI.SIGN_NOHASH, msg, msg.length, sig, len));
		// 64 bytes: r then s, 32 each, matching PlainDSAEncoding below.
		assertEquals(64, len[0]);
		assertEquals(0, api.SM2SignVerify(fid(0x31), XDJABleAPI.SIGN_NOHASH, null, msg, msg.length, sig));
		// A signature over msg fails against alice's bytes with -18.
		assertEquals(-18, api.SM2SignVerify(fid(0x31), XDJABleAPI.SIGN_NOHASH, null, alice, alice.length, sig));
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		ECDomainParameters domain = new ECDomainParameters(sm2);
		// BouncyCastle verifies with the id set by SetSM2Id. This shows that under SIGN_NOHASH the
		// card digested the message with that id, as SM2Signer does.
		signer.init(false, new ParametersWithID(new ECPublicKeyParameters(
				sm2.getCurve().createPoint(new BigInteger(1, pub.x), new BigInteger(1, pub.y)), domain), alice));
		signer.update(msg, 0, msg.length);
		assertTrue(signer.verifySignature(sig));

		byte[] hash = bytes(32, 9);
		// SIGN_HASH takes a ready 32-byte digest. On verify, fid(0) with pub takes the public key
		// from the object.
		assertEquals(0, api.SM2Sign(fid(0), fid(0x32), XDJABleAPI.SIGN_HASH, hash, 32, sig, len));
		assertEquals(0, api.SM2SignVerify(fid(0), XDJABleAPI.SIGN_HASH, pub, hash, 32, sig));
	}

	@Test
	public void symmetricCiphersAndDigests() throws Exception {
		byte[] data = bytes(320, 5);
		byte[] enc = new byte[320];
		byte[] dec = new byte[320];
		// Key slot 1 encrypts and slot 2 decrypts back to data. The SM1KEY check below shows that
		// slot 1's result matches BleKey.SM1_KEY.
		assertEquals(0, api.SM1(data, 320, XDJABleAPI.ECB_ENCRYPT, enc, (byte) 1, null));
		assertEquals(0, api.SM1(enc, 320, XDJABleAPI.ECB_DECRYPT, dec, (byte) 2, null));
		assertArrayEquals(data, dec);
		byte[] byKey = new byte[320];
		assertEquals(0, api.SM1KEY(BleKey.SM1_KEY, data, 320, XDJABleAPI.ECB_ENCRYPT, byKey, null));
		assertArrayEquals(enc, byKey);
		byte[] iv = bytes(16, 2);
		// Each call gets a fresh copy of iv, so both start from the same IV whatever the API does
		// to the array.
		assertEquals(0, api.SM1KEY(BleKey.SM1_KEY, data, 320, XDJABleAPI.CBC_ENCRYPT, enc, iv.clone()));
		assertEquals(0, api.SM1KEY(BleKey.SM1_KEY, enc, 320, XDJABleAPI.CBC_DECRYPT, dec, iv.clone()));
		assertArrayEquals(data, dec);
		// 20 bytes is not a whole number of 16-byte blocks, so -9.
		assertEquals(-9, api.SM1(data, 20, XDJABleAPI.ECB_ENCRYPT, enc, (byte) 1, null));

		byte[] key = bytes(16, 4);
		assertEquals(0, api.SM4KEYEx(key, data, 320, XDJABleAPI.CBC_ENCRYPT, enc, iv.clone()));
		BlockCipher sm4 = CBCBlockCipher.newInstance(new SM4Engine());
		sm4.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] expected = new byte[320];
		// BouncyCastle CBC-SM4, run block by block over the 20 blocks, gives the expected cipher
		// text.
		for (int i = 0; i < 320; i += 16) {
			sm4.processBlock(data, i, expected, i);
		}
		assertArrayEquals(expected, enc);
		assertEquals(0, api.SM4KEYEx(key, enc, 320, XDJABleAPI.CBC_DECRYPT, dec, iv.clone()));
		assertArrayEquals(data, dec);

		// A 34-byte output buffer, of which only the first 32 bytes are compared.
		byte[] sm3 = new byte[34];
		assertEquals(0, api.SM3("abc".getBytes(), 3, sm3));
		// SM3 of "abc" must equal the standard test value.
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", BleUtils.ByteToHexString(sm3, 32));
		// For each size, SHA1Ex must match JCE SHA-1, and SM3Ex must match the single-call SM3.
		for (int size : new int[] {20, 171, 172, 342, 600}) {
			byte[] in = bytes(size, size);
			byte[] out = new byte[34];
			assertEquals(0, api.SHA1Ex(in, size, out));
			assertArrayEquals("SHA1Ex " + size, MessageDigest.getInstance("SHA-1").digest(in), Arrays.copyOf(out, 20));
			assertEquals(0, api.SM3Ex(in, size, out));
			assertEquals(0, api.SM3(in, size, sm3));
			assertArrayEquals("SM3Ex " + size, Arrays.copyOf(sm3, 32), Arrays.copyOf(out, 32));
		}
	}

	@Test
	public void aSendThatTimesOutLeavesTheNextCommandWhole() {
		// Drops every write longer than 4 bytes whose byte 2 is 2. The SM3Ex exchange must then
		// fail with XKR_IO_FAILED.
		lose(p -> p.length > 4 && p[2] == 2);
		assertEquals(BleErrID.XKR_IO_FAILED, api.SM3Ex(bytes(100, 1), 100, new byte[34]));
		// Restores the key's callback. The next command must succeed despite the failed one before
		// it.
		shadowOf(gatt).setGattCallback(key);
		assertEquals(0, api.GenRandom(8, new byte[8]));
	}

	@Test
	public void aReplyAfterTheTimeoutIsNotTheNextCommandsReply() {
		// Drops writes longer than 4 bytes whose bytes 1 and 2 are equal.
		lose(p -> p.length > 4 && p[1] == p[2]);
		byte[] out = new byte[64];
		int[] len = new int[1];
		assertEquals(BleErrID.XKR_IO_FAILED, api.Transmit(new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, out, len));
		BluetoothGattCharacteristic fff6 = gatt.getService(BleKey.SERVICE).getCharacteristic(BleKey.CHARACTERISTIC);
		// Delivers the first dropped packet late, after Transmit has already given up.
		fff6.setValue(lost.get(0));
		key.onCharacteristicWrite(gatt, fff6, BluetoothGatt.GATT_SUCCESS);
		// The second Transmit must fail rather than take the late answer meant for the first.
		assertEquals(BleErrID.XKR_IO_FAILED, api.Transmit(new byte[] {0, 0x70, 0, 0, 0}, 5, out, len));
	}

	@Test
	public void transmitPassesTheRawAnswer() {
		byte[] out = new byte[64];
		int[] len = new int[1];
		// Asks for 8 bytes. The answer is 10 bytes: the 8 bytes, then status 90 00 at indexes 8
		// and 9.
		assertEquals(0, api.Transmit(new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, out, len));
		assertEquals(10, len[0]);
		assertArrayEquals(new byte[] {(byte) 0x90, 0}, Arrays.copyOfRange(out, 8, 10));
		// Transmit returns 0 with status 6D 00 as the whole answer, so callers must check the
		// status word themselves.
		assertEquals(0, api.Transmit(new byte[] {0, 0x70, 0, 0, 0}, 5, out, len));
		assertArrayEquals(new byte[] {0x6D, 0}, Arrays.copyOf(out, len[0]));
		// A 4-byte command gives -9.
		assertEquals(-9, api.Transmit(new byte[] {0, (byte) 0x84, 0, 0}, 4, out, len));
	}
}
