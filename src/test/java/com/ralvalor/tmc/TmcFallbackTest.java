package com.ralvalor.tmc;

import static com.ralvalor.tmc.TMCAPITest.ascii;
import static com.ralvalor.tmc.TMCAPITest.await;
import static com.ralvalor.tmc.TMCAPITest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.covercard.CardManager;
import com.ralvalor.tmcjar.CommonUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.function.Supplier;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import simcard.PrimaryApplet;
import simcard.SecondaryApplet;
import simcard.SimCard;

/**
 * T11, then T2-T10 on the fallback path: the card has no primary applet, so TMCAPI opens
 * TmcCardService, whose CardManager talks to the secondary applet through JCard and OMAPI. The
 * driver names key files by their second id byte, so key files here are 00xx.
 */
@RunWith(RobolectricTestRunner.class)
public class TmcFallbackTest {
	static final byte[] PIN = ascii("123456");
	static final byte[] ADMIN_PIN = ascii("12345678");

	TMCAPI api;
	final boolean[] supported = new boolean[1];

	/** TmcCard, TmcCardService and CardManager live once per process; each test starts them anew. */
	static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] {TmcCard.class, TmcCardService.class, CardManager.class}) {
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@Before
	public void open() throws Exception {
		SimCard.install(PrimaryApplet.AID, null);
		SimCard.install(SecondaryApplet.AID, SecondaryApplet.newCard());
		reset();
		api = new TMCAPI();
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> supported[0] = ok);
		await(() -> supported[0]);
	}

	@After
	public void close() throws Exception {
		api.CloseSEService();
		reset();
		SimCard.install(PrimaryApplet.AID, PrimaryApplet.newCard());
		SimCard.install(SecondaryApplet.AID, SecondaryApplet.newCard());
	}

	@Test
	public void t11_fallsBackAndCallsBack() throws Exception {
		assertEquals("High Speed 1", api.GetOtiType());
		api.SetLogFlag(true);
		assertTrue(CommonUtils.printLog);
		api.SetLogFlag(false);
		assertFalse(CommonUtils.printLog);
		byte[] random = new byte[8];
		assertEquals(0, api.GenRandom(8, random));
		api.CloseSEService();
		assertEquals(-2, api.GenRandom(8, random));

		// With neither applet the telephony, OMAPI and SIM-SMS channels all fail in turn.
		SimCard.install(SecondaryApplet.AID, null);
		boolean[] answered = new boolean[1];
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> {
			supported[0] = ok;
			answered[0] = true;
		});
		await(() -> answered[0]);
		assertFalse(supported[0]);
	}

	@Test
	public void t2_pins() {
		assertEquals(15, api.GetPINTryCount(1));
		assertEquals(0, api.VerifyPIN(1, PIN, 6));
		assertEquals(14, api.VerifyPIN(4, ascii("654321"), 6));
		assertEquals(14, api.GetPINTryCount(17));
		assertEquals(-12, api.VerifyPIN(1, ascii("12345"), 5));
		byte[] newPin = ascii("24680135");
		assertEquals(0, api.ChangePIN(1, PIN, 6, newPin, 8));
		assertEquals(14, api.VerifyPIN(1, PIN, 6));
		assertEquals(0, api.VerifyPIN(1, newPin, 8));
		assertEquals(14, api.ReloadPIN(1, ascii("87654321"), 8, PIN, 6));
		assertEquals(-12, api.ReloadPIN(1, ascii("1234567"), 7, PIN, 6));
		assertEquals(0, api.ReloadPIN(1, ADMIN_PIN, 8, PIN, 6));
		assertEquals(0, api.VerifyPIN(1, PIN, 6));
	}

	@Test
	public void t3_devInfoRandom() {
		XDJA_DEVINFO dev = new XDJA_DEVINFO();
		assertEquals(0, api.GetDevInfo(dev));
		assertTrue(new String(dev.cardid).matches("[0-9A-F]{32}"));
		assertEquals("COS 2.0 secondary stand-in", new String(dev.cosver).trim());
		assertEquals(0x0601, dev.cardtype);
		byte[] a = new byte[300];
		assertEquals(0, api.GenRandom(300, a));
		assertNotEquals(0, a[299] | a[298] | a[297] | a[296]);
	}

	@Test
	public void t4_filesAndCertificates() {
		byte[] fid = {0x01, 0x01};
		assertEquals(0, create(fid, 1, 0x300));
		assertEquals(-23, create(fid, 1, 0x300));
		XDJA_FILE info = new XDJA_FILE();
		assertEquals(0, api.GetFileInfo(fid, info));
		assertEquals(1, info.type);
		assertEquals(0x300, info.room);
		byte[] data = bytes(600);
		byte[] back = new byte[600];
		assertEquals(0, api.WriteFile(fid, 10, 600, data));
		assertEquals(0, api.ReadFile(fid, 10, 600, back));
		assertArrayEquals(data, back);
		assertEquals(-100, api.ReadFile(fid, 0x2F0, 0x20, back));
		byte[] certBack = new byte[700];
		int[] certLen = new int[1];
		assertEquals(0, api.WriteCert(fid, data, 500));
		assertEquals(0, api.ReadCert(fid, certBack, certLen));
		assertArrayEquals(Arrays.copyOf(data, 500), Arrays.copyOf(certBack, certLen[0]));
		assertEquals(0, api.DeleteFile(fid));
		assertEquals(-20, api.SelectFile(fid));
	}

	@Test
	public void t5_keyStorage() throws Exception {
		byte[] pub = {0x00, 0x21};
		byte[] pri = {0x00, 0x22};
		assertEquals(0, create(pub, 2, 0x200));
		assertEquals(0, create(pri, 3, 0x400));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		XDJA_RSA_PUBKEY rsaPub = TMCAPITest.rsaPub(key);
		XDJA_RSA_PRIKEY rsaPri = new XDJA_RSA_PRIKEY();
		rsaPri.bits = 1024;
		byte[][] parts = {rsaPri.p, rsaPri.q, rsaPri.dp, rsaPri.dq, rsaPri.ce};
		BigInteger[] values = {key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
				key.getCrtCoefficient()};
		for (int i = 0; i < 5; i++) {
			System.arraycopy(BigIntegers.asUnsignedByteArray(64, values[i]), 0, parts[i], 0, 64);
		}
		assertEquals(0, api.WriteRsaPubKey(pub, rsaPub));
		assertEquals(0, api.WriteRsaPriKey(pri, rsaPri));
		XDJA_RSA_PUBKEY read = new XDJA_RSA_PUBKEY();
		assertEquals(0, api.ReadRsaPubKey(pub, read));
		assertEquals(1024, read.bits);
		assertEquals(65537, read.e);
		assertArrayEquals(rsaPub.m, read.m);
		byte[] x = bytes(128);
		x[0] = 0;
		byte[] y = new byte[128];
		int[] len = new int[1];
		assertEquals(0, api.RSAPriKeyCalc(pri, 1024, x, 128, y, len));
		assertEquals(new BigInteger(1, x).modPow(key.getPrivateExponent(), key.getModulus()), new BigInteger(1, y));

		assertEquals(0, create(new byte[] {0x00, 0x31}, 2, 0x44));
		assertEquals(0, create(new byte[] {0x00, 0x32}, 3, 0x22));
		BigInteger d = new BigInteger(1, bytes(31));
		XDJA_SM2_PUBKEY point = TMCAPITest.sm2Pub(TMCAPITest.SM2.getG().multiply(d).normalize());
		XDJA_SM2_PRIKEY secret = new XDJA_SM2_PRIKEY();
		secret.d = BigIntegers.asUnsignedByteArray(32, d);
		assertEquals(0, api.WriteSm2PubKey(new byte[] {0x00, 0x31}, point));
		assertEquals(0, api.WriteSm2PriKey(new byte[] {0x00, 0x32}, secret));
		XDJA_SM2_PUBKEY readPoint = new XDJA_SM2_PUBKEY();
		assertEquals(0, api.ReadSm2PubKey(new byte[] {0x00, 0x31}, readPoint));
		assertArrayEquals(point.x, readPoint.x);
		assertArrayEquals(point.y, readPoint.y);
		byte[] digest = bytes(32);
		byte[] sig = new byte[64];
		assertEquals(0, api.SM2Sign(new byte[] {0x00, 0x31}, new byte[] {0x00, 0x32}, 0, digest, 32, sig, len));
		assertEquals(0, api.SM2SignVerify(readPoint, 0, digest, 32, sig, 64));
	}

	/** 2048 bits: the input goes to the card in blocks, the result comes back in two envelope answers. */
	@Test
	public void t6_rsaOnCard() {
		byte[] pub = {0x00, 0x21};
		byte[] pri = {0x00, 0x22};
		assertEquals(0, create(pub, 2, 0x200));
		assertEquals(0, create(pri, 3, 0x400));
		assertEquals(0, api.GenRSAKeyPair(2048, pub, pri));
		XDJA_RSA_PUBKEY key = new XDJA_RSA_PUBKEY();
		assertEquals(0, api.ReadRsaPubKey(pub, key));
		assertEquals(2048, key.bits);
		assertEquals(65537, key.e);
		byte[] x = bytes(256);
		x[0] = 0;
		byte[] onCard = new byte[256];
		byte[] soft = new byte[256];
		byte[] back = new byte[256];
		int[] len = new int[1];
		assertEquals(0, api.RSAPubKeyCalc(pub, 2048, x, 256, onCard, len));
		assertEquals(new BigInteger(1, x).modPow(BigInteger.valueOf(65537), new BigInteger(1, key.m)),
				new BigInteger(1, onCard));
		assertEquals(0, api.RSAPubKeyCalc(key, x, 256, soft, len));
		assertArrayEquals(onCard, soft);
		assertEquals(0, api.RSAPriKeyCalc(pri, 2048, onCard, 256, back, len));
		assertArrayEquals(x, back);
		byte[] msg = ascii("pay 100 to card 42");
		byte[] sig = new byte[256];
		assertEquals(0, api.RSASign(pri, 2048, 1, msg, msg.length, sig, len));
		assertEquals(256, len[0]);
		assertEquals(0, api.RSASignVerify(pub, 2048, 1, msg, msg.length, sig, 256));
		msg[0] ^= 1;
		assertEquals(1, api.RSASignVerify(pub, 2048, 1, msg, msg.length, sig, 256));
	}

	@Test
	public void t7_sm2() throws Exception {
		byte[] pub = {0x00, 0x31};
		byte[] pri = {0x00, 0x32};
		assertEquals(0, create(pub, 2, 0x44));
		assertEquals(0, create(pri, 3, 0x22));
		assertEquals(0, api.GenSM2KeyPair(pub, pri));
		XDJA_SM2_PUBKEY key = new XDJA_SM2_PUBKEY();
		assertEquals(0, api.ReadSm2PubKey(pub, key));
		byte[] id = ascii("ALICE123@YAHOO.C");
		byte[] idBack = new byte[16];
		int[] len = new int[1];
		assertEquals(0, api.SetSM2Id(id, 16));
		assertEquals(0, api.GetSM2Id(idBack, len));
		assertArrayEquals(id, idBack);
		XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
		assertEquals(0, api.GetSM2Param(param));
		assertEquals(TMCAPITest.SM2.getN(), new BigInteger(1, param.n));
		assertArrayEquals(TMCAPITest.SM2.getG().getAffineYCoord().getEncoded(), param.y);
		assertEquals(0, api.SetSM2Param(param));

		byte[] msg = ascii("pay 100 to card 42");
		byte[] plain = new byte[64];
		byte[] c1c2c3 = new byte[msg.length + 97];
		byte[] gm = new byte[msg.length + 164];
		for (boolean byId : new boolean[] {true, false}) {
			assertEquals(0, byId ? api.SM2Encrypt(pub, msg, msg.length, c1c2c3, len) : api.SM2Encrypt(key, msg, msg.length, c1c2c3, len));
			assertEquals(msg.length + 97, len[0]);
			assertEquals(0, api.SM2Decrypt(pri, c1c2c3, len[0], plain, len));
			assertArrayEquals(msg, Arrays.copyOf(plain, len[0]));
			assertEquals(0, byId ? api.SM2EncryptGM(pub, msg, msg.length, gm, len) : api.SM2EncryptGM(key, msg, msg.length, gm, len));
			assertEquals(msg.length + 164, len[0]);
			assertEquals(0, api.SM2DecryptGM(pri, gm, len[0], plain, len));
			assertArrayEquals(msg, Arrays.copyOf(plain, len[0]));
		}

		byte[] sig = new byte[64];
		assertEquals(0, api.SM2Sign(pub, pri, 1, msg, msg.length, sig, len));
		assertEquals(0, api.SM2SignVerify(pub, 1, msg, msg.length, sig, 64));
		assertEquals(0, api.SM2SignVerify(key, 1, msg, msg.length, sig, 64));
		SM2Signer standard = new SM2Signer(PlainDSAEncoding.INSTANCE);
		ECPoint q = TMCAPITest.SM2.getCurve().createPoint(new BigInteger(1, key.x), new BigInteger(1, key.y));
		standard.init(false, new ParametersWithID(new ECPublicKeyParameters(q, new ECDomainParameters(TMCAPITest.SM2)), id));
		standard.update(msg, 0, msg.length);
		assertTrue(standard.verifySignature(sig));
		msg[0] ^= 1;
		assertNotEquals(0, api.SM2SignVerify(pub, 1, msg, msg.length, sig, 64));
		assertNotEquals(0, api.SM2SignVerify(key, 1, msg, msg.length, sig, 64));
	}

	/** SM4 and SM1 with the card's key (file 0008 at 100) equal the same with that key given. */
	@Test
	public void t8_sm1Sm4() {
		byte[] vector = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
		byte[] out = new byte[16];
		assertEquals(0, api.SM4KEY(vector, vector, 16, 1, out, null));
		assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(out));
		byte[] cardKey = new byte[16];
		assertEquals(0, api.ReadFile(new byte[] {0x00, 0x08}, 100, 16, cardKey));
		byte[] data = bytes(32);
		byte[] iv = bytes(16);
		byte[] enc = new byte[32];
		byte[] soft = new byte[32];
		byte[] dec = new byte[32];
		int[] len = new int[1];
		assertEquals(0, api.SM4(data, 32, 1, enc, len, (byte) 8, null));
		assertEquals(0, api.SM4KEY(cardKey, data, 32, 1, soft, null));
		assertArrayEquals(soft, enc);
		assertEquals(0, api.SM4(enc, 32, 0, dec, len, (byte) 9, null));
		assertArrayEquals(data, dec);
		assertEquals(0, api.SM1(data, 32, 17, enc, (byte) 8, iv));
		assertEquals(0, api.SM1KEY(cardKey, data, 32, 17, soft, iv));
		assertArrayEquals(soft, enc);
		assertEquals(0, api.SM1(enc, 32, 16, dec, (byte) 9, iv));
		assertArrayEquals(data, dec);
		assertEquals(-12, api.SM1KEY(vector, data, 20, 1, enc, null));
	}

	@Test
	public void t9_containers() {
		assertEquals(0, api.CreateContainer(1, "box"));
		byte[] name = new byte[43];
		assertEquals(0, api.ReadFile(new byte[] {0x00, 0x2F}, 0, 43, name));
		assertEquals("box", new String(name, 37, 6, StandardCharsets.UTF_16LE));
		byte[] entry = new byte[5];
		byte[] index = {0x00, 0x03};
		assertEquals(0, api.ReadFile(index, 5, 5, entry));
		assertArrayEquals(new byte[] {0x00, 0x2F, 0x00, 0x24, 0x40}, entry);
		assertEquals(0, api.UpdateContainer(1, 1, 1));
		assertEquals(0, api.ReadFile(index, 5, 5, entry));
		assertEquals((byte) 0xC7, entry[4]);
		assertEquals(-12, api.UpdateContainer(1, 2, 0));
	}

	@Test
	public void t10_sm3Transmit() {
		byte[] digest = new byte[32];
		assertEquals(0, api.SM3(ascii("abc"), 3, digest));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(digest));
		byte[] response = new byte[64];
		int[] len = new int[1];
		assertEquals(0, api.Transmit(Hex.decode("0084000010"), 5, response, len));
		assertEquals(16, len[0]);
		assertEquals(-20, api.Transmit(Hex.decode("00A4000002FFFF"), 7, response, len));
	}

	/** The channel refuses an answer whose checksum does not match (here each answer of 8 data bytes). */
	@Test
	public void answerWithWrongChecksumRefused() throws Exception {
		Supplier<SimCard.Applet> card = SecondaryApplet.newCard();
		SimCard.install(SecondaryApplet.AID, () -> {
			SimCard.Applet applet = card.get();
			return apdu -> {
				byte[] answer = applet.transmit(apdu);
				answer[answer.length - 3] ^= apdu[3] != 0 && answer.length == 13 ? 1 : 0;
				return answer;
			};
		});
		supported[0] = false;
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> supported[0] = ok);
		await(() -> supported[0]);
		assertEquals(-2, api.GenRandom(8, new byte[8]));
		assertEquals(0, api.GenRandom(9, new byte[9]));
	}

	int create(byte[] fid, int type, int room) {
		XDJA_FILE file = new XDJA_FILE();
		file.id = fid;
		file.type = (byte) type;
		file.room = (short) room;
		file.read_Acl = (byte) 0xF0;
		file.write_Acl = 0x11;
		file.use_Acl = 0x11;
		return api.CreateFile(file);
	}
}
