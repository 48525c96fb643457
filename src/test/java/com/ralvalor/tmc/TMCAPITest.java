/*
 * Runs TMCAPI end to end under Robolectric against a simulated card that SimCard holds for the
 * primary applet's AID. Each test installs a new applet, clears the singletons, opens the service
 * and waits on the main looper until the callback reports support; after the test it closes the
 * service and clears them again. The checks sit in static helpers that take the TMCAPI as a
 * parameter, so the same assertions can run on another opened instance. Results are return codes,
 * 0 meaning success in every call here, and where possible they are checked against JDK or
 * BouncyCastle computations of the same value. reopen wraps the applet's transmit so a single test
 * can alter chosen answers.
 */
package com.ralvalor.tmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbemex.model.Logger;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.covercard.CardManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.function.BinaryOperator;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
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
import simcard.SimCard;

/** TMCAPI on the primary path, over the OMAPI replacement, on a new card stand-in each. */
@RunWith(RobolectricTestRunner.class)
public class TMCAPITest {
	/**
	 * The user PIN of a new applet: VerifyPIN(1, PIN, 6) returns 0 on a fresh card.
	 */
	static final byte[] PIN = ascii("123456");
	/**
	 * Serves as the reload credential: ReloadPIN with it returns 0, while a wrong eight-byte value
	 * returns the 14 tries left.
	 */
	static final byte[] ADMIN_PIN = ascii("12345678");
	/**
	 * Used to derive SM2 public points from a private scalar and to check the card's SM2
	 * parameters and signatures off the card.
	 */
	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

	TMCAPI api;
	/**
	 * A one-element array so the OpenSEService lambda can write it; await polls it in open and
	 * reopen.
	 */
	final boolean[] supported = new boolean[1];

	/**
	 * TmcCard, TmcCardService and CardManager live once per process and keep the handler of the
	 * first TMCAPI, so each test starts them anew.
	 */
	static void reset() throws Exception {
		reset(TmcCard.class, TmcCardService.class, CardManager.class);
	}

	/** Drops each class's singleton (its static field of its own type): Robolectric keeps static state. */
	public static void reset(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				// Only a field declared with exactly the class's own type matches, so a singleton
				// typed as an interface or superclass is left alone; set(null, null) works because
				// the field is static.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == c) {
					// Lets set write the field even when it is private.
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until done, for at most about 20 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 2000 rounds of a 10 ms sleep give the 20 s bound; the condition is checked before each
		// sleep, so one that is already true costs no wait.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Runs what is queued on the main looper; under Robolectric nothing posted there runs
			// unless the test idles it.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test on timeout instead of returning quietly, so callers can rely on done
		// being true afterwards.
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void open() throws Exception {
		// A new applet for each test, so files, keys and PIN tries left by another test do not
		// carry over.
		SimCard.install(PrimaryApplet.AID, PrimaryApplet.newCard());
		// Comes after installing the card and before new TMCAPI, so the singletons are rebuilt
		// around this instance's handler.
		reset();
		api = new TMCAPI();
		// The callback gets whether the service opened; await waits for true, so a card without
		// support makes open fail on timeout.
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> supported[0] = ok);
		await(() -> supported[0]);
	}

	@After
	public void close() throws Exception {
		api.CloseSEService();
		// Clears again so the next test does not meet singletons tied to this closed instance.
		reset();
	}

	@Test
	public void openTypeVersionLogClose() throws Exception {
		assertEquals("High Speed 1", api.GetOtiType());
		assertEquals("2.0.86", api.GetVersion());
		api.SetLogFlag(true);
		assertTrue(Logger.printLog);
		api.SetLogFlag(false);
		assertFalse(Logger.printLog);
		byte[] random = new byte[8];
		api.CloseSEService();
		// After CloseSEService calls fail with -2 instead of reaching the card.
		assertEquals(-2, api.GenRandom(8, random));
		api.OpenSEService();
		// Opening is not complete when OpenSEService returns, so await retries GenRandom until it
		// gives 0.
		await(() -> api.GenRandom(8, random) == 0);
		assertEquals("High Speed 1", api.GetOtiType());
	}

	@Test
	public void pins() {
		pins(api);
	}

	/** PIN verify, change, reload and tries; TmcFallbackTest runs it too. */
	static void pins(TMCAPI api) {
		// References 2, 3, 16 and 0 are refused with -6; the rest of the test uses 1, and 17 for
		// ChangePIN.
		assertEquals(-6, api.VerifyPIN(2, PIN, 6));
		assertEquals(-6, api.GetPINTryCount(0));
		assertEquals(-6, api.ChangePIN(3, PIN, 6, PIN, 6));
		assertEquals(-6, api.ReloadPIN(16, ADMIN_PIN, 8, PIN, 6));
		// A new applet allows 15 tries.
		assertEquals(15, api.GetPINTryCount(1));
		assertEquals(0, api.VerifyPIN(1, PIN, 6));
		// A wrong PIN returns the tries left, 15 - 1 = 14, not a negative code, and GetPINTryCount
		// agrees.
		assertEquals(14, api.VerifyPIN(1, ascii("654321"), 6));
		assertEquals(14, api.GetPINTryCount(4));
		// A five-byte PIN is rejected with -12, a code apart from the try count.
		assertEquals(-12, api.VerifyPIN(1, ascii("12345"), 5));
		byte[] newPin = ascii("24680135");
		// A change with the right old PIN returns 0 and restores 15 tries, as the next line
		// checks.
		assertEquals(0, api.ChangePIN(17, PIN, 6, newPin, 8));
		assertEquals(15, api.GetPINTryCount(1));
		assertEquals(14, api.VerifyPIN(1, PIN, 6));
		assertEquals(0, api.VerifyPIN(1, newPin, 8));
		// A wrong reload credential returns its own tries left, 14; the right one then sets PIN
		// back, and verifying it succeeds.
		assertEquals(14, api.ReloadPIN(1, ascii("87654321"), 8, PIN, 6));
		assertEquals(0, api.ReloadPIN(1, ADMIN_PIN, 8, PIN, 6));
		assertEquals(0, api.VerifyPIN(1, PIN, 6));
	}

	@Test
	public void devInfoRandom() {
		XDJA_DEVINFO dev = new XDJA_DEVINFO();
		assertEquals(0, api.GetDevInfo(dev));
		// The id is hex text: a fixed 16-character prefix and then 16 hex digits.
		assertTrue(new String(dev.cardid).matches("78646A6174617264[0-9A-F]{16}"));
		assertTrue(new String(dev.cosver).startsWith("COS "));
		assertEquals(0x0601, dev.cardtype);
		byte[] a = new byte[300];
		byte[] b = new byte[300];
		assertEquals(0, api.GenRandom(300, a));
		assertEquals(0, api.GenRandom(300, b));
		// Two 300-byte draws must differ.
		assertFalse(Arrays.equals(a, b));
		// OR-ing the last four bytes checks that the buffer was filled to its very end; a false
		// failure has odds of 2^-32.
		assertNotEquals(0, a[299] | a[298] | a[297] | a[296]);
	}

	@Test
	public void filesAndCertificates() {
		files(api);
	}

	/** Files and certificates; TmcFallbackTest runs it too. */
	static void files(TMCAPI api) {
		byte[] fid = {0x01, 0x01};
		assertEquals(0, create(api, fid, 1, 0x300));
		// Creating an id that already exists returns -23.
		assertEquals(-23, create(api, fid, 1, 0x300));
		XDJA_FILE info = new XDJA_FILE();
		assertEquals(0, api.GetFileInfo(fid, info));
		assertEquals(1, info.type);
		assertEquals(0x300, info.room);
		assertArrayEquals(fid, info.id);
		assertEquals(0, api.SelectFile(fid));
		byte[] data = bytes(600);
		byte[] back = new byte[600];
		// 600 bytes at offset 10 end at byte 610, inside the 0x300 = 768-byte room.
		assertEquals(0, api.WriteFile(fid, 10, 600, data));
		assertEquals(0, api.ReadFile(fid, 10, 600, back));
		assertArrayEquals(data, back);
		// Offset 0x2F0 = 752 plus 0x20 = 32 ends at 784, past the 768-byte room, and returns -100.
		assertEquals(-100, api.ReadFile(fid, 0x2F0, 0x20, back));
		byte[] cert = bytes(500);
		// Larger than the certificate; ReadCert reports the real length through certLen.
		byte[] certBack = new byte[700];
		int[] certLen = new int[1];
		assertEquals(0, api.WriteCert(fid, cert, 500));
		assertEquals(0, api.ReadCert(fid, certBack, certLen));
		assertEquals(500, certLen[0]);
		assertArrayEquals(cert, Arrays.copyOf(certBack, 500));
		assertEquals(0, api.DeleteFile(fid));
		// After deletion both select and delete return -20 for the missing file.
		assertEquals(-20, api.SelectFile(fid));
		assertEquals(-20, api.DeleteFile(fid));
	}

	@Test
	public void keyStorage() throws Exception {
		byte[] pub = {0x02, 0x01};
		byte[] pri = {0x02, 0x02};
		byte[] sm2Pub = {0x03, 0x01};
		byte[] sm2Pri = {0x03, 0x02};
		// Public keys go into type 2 files and private keys into type 3 here; the SM2 sizes fit 64
		// bytes for x and y and 32 for d.
		assertEquals(0, create(pub, 2, 0x200));
		assertEquals(0, create(pri, 3, 0x400));
		assertEquals(0, create(sm2Pub, 2, 0x40));
		assertEquals(0, create(sm2Pri, 3, 0x20));
		keyStorage(api, pub, pri, sm2Pub, sm2Pri);
	}

	/** RSA and SM2 key storage in the given key files; TmcFallbackTest runs it too. */
	static void keyStorage(TMCAPI api, byte[] pub, byte[] pri, byte[] sm2Pub, byte[] sm2Pri) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		XDJA_RSA_PUBKEY rsaPub = rsaPub(key);
		XDJA_RSA_PRIKEY rsaPri = new XDJA_RSA_PRIKEY();
		rsaPri.bits = 1024;
		// Each CRT part is padded to 64 bytes, half of the 128-byte modulus of a 1024-bit key;
		// asUnsignedByteArray drops any sign byte and pads zeros on the left.
		System.arraycopy(BigIntegers.asUnsignedByteArray(64, key.getPrimeP()), 0, rsaPri.p, 0, 64);
		System.arraycopy(BigIntegers.asUnsignedByteArray(64, key.getPrimeQ()), 0, rsaPri.q, 0, 64);
		System.arraycopy(BigIntegers.asUnsignedByteArray(64, key.getPrimeExponentP()), 0, rsaPri.dp, 0, 64);
		System.arraycopy(BigIntegers.asUnsignedByteArray(64, key.getPrimeExponentQ()), 0, rsaPri.dq, 0, 64);
		System.arraycopy(BigIntegers.asUnsignedByteArray(64, key.getCrtCoefficient()), 0, rsaPri.ce, 0, 64);
		assertEquals(0, api.WriteRsaPubKey(pub, rsaPub));
		assertEquals(0, api.WriteRsaPriKey(pri, rsaPri));
		XDJA_RSA_PUBKEY read = new XDJA_RSA_PUBKEY();
		assertEquals(0, api.ReadRsaPubKey(pub, read));
		assertEquals(1024, read.bits);
		assertEquals(65537, read.e);
		assertArrayEquals(rsaPub.m, read.m);
		byte[] x = bytes(128);
		// A zero first byte keeps x below the modulus, whose top byte is nonzero for a 1024-bit
		// key, so the raw operation is defined.
		x[0] = 0;
		byte[] y = new byte[128];
		int[] len = new int[1];
		assertEquals(0, api.RSAPriKeyCalc(pri, 1024, x, 128, y, len));
		// Checks y = x^d mod n with the JDK key, showing the card computed raw RSA from the CRT
		// parts written above.
		assertEquals(new BigInteger(1, x).modPow(key.getPrivateExponent(), key.getModulus()), new BigInteger(1, y));

		// A 31-byte scalar is below the 256-bit SM2 order, so d is a valid private key unless it
		// is zero.
		BigInteger d = new BigInteger(1, bytes(31));
		// normalize gives the affine coordinates that sm2Pub reads.
		XDJA_SM2_PUBKEY point = sm2Pub(SM2.getG().multiply(d).normalize());
		XDJA_SM2_PRIKEY secret = new XDJA_SM2_PRIKEY();
		secret.d = BigIntegers.asUnsignedByteArray(32, d);
		assertEquals(0, api.WriteSm2PubKey(sm2Pub, point));
		assertEquals(0, api.WriteSm2PriKey(sm2Pri, secret));
		XDJA_SM2_PUBKEY readPoint = new XDJA_SM2_PUBKEY();
		assertEquals(0, api.ReadSm2PubKey(sm2Pub, readPoint));
		assertArrayEquals(point.x, readPoint.x);
		assertArrayEquals(point.y, readPoint.y);
		byte[] digest = bytes(32);
		byte[] sig = new byte[64];
		// Signs with the two key files and verifies with the point read back, so a written private
		// key that does not match the public one fails here.
		assertEquals(0, api.SM2Sign(sm2Pub, sm2Pri, 0, digest, 32, sig, len));
		assertEquals(0, api.SM2SignVerify(readPoint, 0, digest, 32, sig, 64));
	}

	@Test
	public void rsaOnCard() throws Exception {
		byte[] pub = {0x02, 0x01};
		byte[] pri = {0x02, 0x02};
		assertEquals(0, create(pub, 2, 0x200));
		assertEquals(0, create(pri, 3, 0x400));
		rsaOnCard(api, pub, pri, 1024);
	}

	/** RSA with a key pair of the given size that the card makes into the given files; TmcFallbackTest runs it too. */
	static void rsaOnCard(TMCAPI api, byte[] pub, byte[] pri, int bits) throws Exception {
		// Modulus length in bytes: 128 for 1024 bits, 256 for 2048.
		int k = bits / 8;
		assertEquals(0, api.GenRSAKeyPair(bits, pub, pri));
		XDJA_RSA_PUBKEY key = new XDJA_RSA_PUBKEY();
		assertEquals(0, api.ReadRsaPubKey(pub, key));
		assertEquals(65537, key.e);
		// Takes the first k bytes of m, so the modulus is expected left-aligned in the struct.
		BigInteger n = new BigInteger(1, Arrays.copyOf(key.m, k));
		byte[] x = bytes(k);
		x[0] = 0;
		byte[] onCard = new byte[k];
		// 256 bytes fit the largest k the tests use.
		byte[] soft = new byte[256];
		byte[] back = new byte[k];
		int[] len = new int[1];
		assertEquals(0, api.RSAPubKeyCalc(pub, bits, x, k, onCard, len));
		assertEquals(new BigInteger(1, x).modPow(BigInteger.valueOf(65537), n), new BigInteger(1, onCard));
		// The overload that takes the key struct works in software and must give the same k bytes
		// as the card.
		assertEquals(0, api.RSAPubKeyCalc(key, x, k, soft, len));
		assertEquals(k, len[0]);
		assertArrayEquals(onCard, Arrays.copyOf(soft, k));
		// All 0xFF bytes form a number not below n, so the software path refuses it with -100.
		Arrays.fill(back, (byte) 0xFF);
		assertEquals(-100, api.RSAPubKeyCalc(key, back, k, soft, len));
		// Decrypting the card's result with the private key file must give x back, showing both
		// files hold one pair.
		assertEquals(0, api.RSAPriKeyCalc(pri, bits, onCard, k, back, len));
		assertArrayEquals(x, back);
		byte[] msg = ascii("pay 100 to card 42");
		byte[] sig = new byte[k];
		// Mode 1 signs the raw message; the signature is k bytes long.
		assertEquals(0, api.RSASign(pri, bits, 1, msg, msg.length, sig, len));
		assertEquals(k, len[0]);
		assertEquals(0, api.RSASignVerify(pub, bits, 1, msg, msg.length, sig, k));
		msg[0] ^= 1;
		// A flipped bit makes verify return 1, not a negative error code.
		assertEquals(1, api.RSASignVerify(pub, bits, 1, msg, msg.length, sig, k));
	}

	/** 2048 bits: the input goes in two blocks, the result comes back in MAC'd chunks. */
	@Test
	public void rsa2048InBlocksAndChunks() throws Exception {
		byte[] pub = {0x02, 0x11};
		byte[] pri = {0x02, 0x12};
		assertEquals(0, create(pub, 2, 0x200));
		assertEquals(0, create(pri, 3, 0x400));
		rsaOnCard(api, pub, pri, 2048);
	}

	/** Opens anew on a new card whose answers pass through change (the command, the answer). */
	void reopen(BinaryOperator<byte[]> change) throws Exception {
		java.util.function.Supplier<SimCard.Applet> card = PrimaryApplet.newCard();
		// The installed supplier builds a real applet and returns a wrapper, so change sees each
		// command together with the applet's true answer.
		SimCard.install(PrimaryApplet.AID, () -> {
			SimCard.Applet applet = card.get();
			return apdu -> change.apply(apdu, applet.transmit(apdu));
		});
		// Cleared first; otherwise await would see true left from open() and return before the
		// reopen finished.
		supported[0] = false;
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> supported[0] = ok);
		await(() -> supported[0]);
	}

	/** The driver refuses a response whose MAC does not match its data. */
	@Test
	public void responseWithWrongMacRefused() throws Exception {
		reopen((apdu, response) -> {
			// Flips a bit of the first answer byte only for commands whose INS byte is 0x12;
			// GenRandom is refused with -2 while VerifyPIN, untouched, still succeeds.
			response[0] ^= apdu[1] == 0x12 ? 1 : 0;
			return response;
		});
		assertEquals(-2, api.GenRandom(8, new byte[8]));
		assertEquals(0, api.VerifyPIN(1, PIN, 6));
	}

	/** A card that answers a wrong PIN or PUK with no tries left by 63C0: the PIN is locked, not verified. */
	@Test
	public void noTriesLeftIsLocked() throws Exception {
		// Wrong tries are answered normally until the card would say 6983; from then on the driver
		// gets 63C0.
		reopen((apdu, response) -> Arrays.equals(response, Hex.decode("6983")) ? Hex.decode("63C0") : response);
		byte[] wrong = ascii("87654321");
		// Fifteen rounds use up the 15 tries of both the PIN and the reload credential.
		for (int i = 0; i < 15; i++) {
			api.VerifyPIN(1, wrong, 8);
			api.ReloadPIN(1, wrong, 8, PIN, 6);
		}
		assertEquals(-16, api.VerifyPIN(1, wrong, 8));
		assertEquals(-16, api.ChangePIN(1, wrong, 8, PIN, 6));
		assertEquals(-16, api.ReloadPIN(1, wrong, 8, PIN, 6));
		assertEquals(-16, api.GetPINTryCount(1));
	}

	/** A card that fails the device info read: GetDevInfo reports it. */
	@Test
	public void devInfoFailureReported() throws Exception {
		boolean[] failing = new boolean[1];
		// The fault is armed only after reopen has completed, so only the later GetDevInfo meets
		// 6F00 for INS 0x10.
		reopen((apdu, response) -> failing[0] && apdu[1] == 0x10 ? Hex.decode("6F00") : response);
		failing[0] = true;
		assertEquals(-100, api.GetDevInfo(new XDJA_DEVINFO()));
	}

	@Test
	public void sm2() throws Exception {
		byte[] pub = {0x03, 0x01};
		byte[] pri = {0x03, 0x02};
		assertEquals(0, create(pub, 2, 0x40));
		assertEquals(0, create(pri, 3, 0x20));
		sm2OnCard(api, pub, pri);
	}

	/** SM2 with a key pair that the card makes into the given files; TmcFallbackTest runs it too. */
	static void sm2OnCard(TMCAPI api, byte[] pub, byte[] pri) throws Exception {
		assertEquals(0, api.GenSM2KeyPair(pub, pri));
		XDJA_SM2_PUBKEY key = new XDJA_SM2_PUBKEY();
		assertEquals(0, api.ReadSm2PubKey(pub, key));
		// A 16-byte id, read back with GetSM2Id and later given to BouncyCastle's SM2Signer, so
		// the card's mode 1 signatures must use it.
		byte[] id = ascii("ALICE123@YAHOO.C");
		byte[] idBack = new byte[16];
		int[] len = new int[1];
		assertEquals(0, api.SetSM2Id(id, 16));
		assertEquals(0, api.GetSM2Id(idBack, len));
		assertArrayEquals(id, idBack);
		XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
		assertEquals(0, api.GetSM2Param(param));
		// SM2's n has its top bit set, so toByteArray gives 33 bytes with a leading zero; padding
		// param.n to 33 bytes makes the two comparable.
		assertArrayEquals(SM2.getN().toByteArray(), BigIntegers.asUnsignedByteArray(33, new BigInteger(1, param.n)));
		// getEncoded gives the 32-byte coordinate, the form param.y is compared in.
		assertArrayEquals(SM2.getG().getAffineYCoord().getEncoded(), param.y);
		assertEquals(0, api.SetSM2Param(param));

		byte[] msg = ascii("pay 100 to card 42");
		byte[] plain = new byte[64];
		// 97 = 65 for the C1 point (one prefix byte, x and y) plus 32 for C3.
		byte[] c1c2c3 = new byte[msg.length + 97];
		// 164 bytes of overhead; the assertion below finds the message length, 18, at byte 160.
		byte[] gm = new byte[msg.length + 164];
		// Encrypts once by key file id and once with the public key struct read above; decryption
		// always uses the private key file.
		for (boolean byId : new boolean[] {true, false}) {
			assertEquals(0, byId ? api.SM2Encrypt(pub, msg, msg.length, c1c2c3, len) : api.SM2Encrypt(key, msg, msg.length, c1c2c3, len));
			assertEquals(msg.length + 97, len[0]);
			assertEquals(0, api.SM2Decrypt(pri, c1c2c3, len[0], plain, len));
			assertArrayEquals(msg, Arrays.copyOf(plain, len[0]));
			assertEquals(0, byId ? api.SM2EncryptGM(pub, msg, msg.length, gm, len) : api.SM2EncryptGM(key, msg, msg.length, gm, len));
			assertEquals(msg.length + 164, len[0]);
			assertEquals(msg.length, gm[160]);
			assertEquals(0, api.SM2DecryptGM(pri, gm, len[0], plain, len));
			assertArrayEquals(msg, Arrays.copyOf(plain, len[0]));
		}

		byte[] sig = new byte[64];
		byte[] digest = bytes(32);
		// Mode 0 signs the 32-byte input as given; mode 1 signs the message, and both are checked
		// by file id and by struct.
		assertEquals(0, api.SM2Sign(pub, pri, 0, digest, 32, sig, len));
		assertEquals(0, api.SM2SignVerify(pub, 0, digest, 32, sig, 64));
		assertEquals(0, api.SM2SignVerify(key, 0, digest, 32, sig, 64));
		assertEquals(0, api.SM2Sign(pub, pri, 1, msg, msg.length, sig, len));
		assertEquals(0, api.SM2SignVerify(pub, 1, msg, msg.length, sig, 64));
		assertEquals(0, api.SM2SignVerify(key, 1, msg, msg.length, sig, 64));
		SM2Signer standard = new SM2Signer(PlainDSAEncoding.INSTANCE);
		ECDomainParameters domain = new ECDomainParameters(SM2);
		ECPoint q = SM2.getCurve().createPoint(new BigInteger(1, key.x), new BigInteger(1, key.y));
		// Plain r||s encoding and the same id as SetSM2Id, so a standard verifier accepts the
		// card's mode 1 signature.
		standard.init(false, new ParametersWithID(new ECPublicKeyParameters(q, domain), id));
		standard.update(msg, 0, msg.length);
		assertTrue(standard.verifySignature(sig));
		msg[0] ^= 1;
		// Any nonzero result counts as rejection, since the code may be positive or negative.
		assertNotEquals(0, api.SM2SignVerify(pub, 1, msg, msg.length, sig, 64));
		assertNotEquals(0, api.SM2SignVerify(key, 1, msg, msg.length, sig, 64));
	}

	@Test
	public void sm1Sm4() {
		symmetric(api);
		// A length of 20, not a multiple of 16, returns 1 on this path.
		assertEquals(1, api.SM1KEY(new byte[16], new byte[32], 20, 1, new byte[32], null));
	}

	/** SM1, SM1KEY, SM4 and SM4KEY, all but a length that is no multiple of 16, which the two paths answer differently; TmcFallbackTest runs it too. */
	static void symmetric(TMCAPI api) {
		byte[] vector = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
		byte[] out = new byte[16];
		assertEquals(0, api.SM4KEY(vector, vector, 16, 1, out, null));
		// Known-answer check: this key and plaintext must give exactly this ciphertext.
		assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(out));
		// Decrypts in place, out serving as input and output.
		assertEquals(0, api.SM4KEY(vector, out, 16, 0, out, null));
		assertArrayEquals(vector, out);

		byte[] cardKey = new byte[16];
		// 16 bytes at offset 100 of file 0008; the equal results below show that SM4 and SM1
		// without an explicit key use this key.
		assertEquals(0, api.ReadFile(new byte[] {0x00, 0x08}, 100, 16, cardKey));
		byte[] data = bytes(32);
		byte[] iv = bytes(16);
		byte[] enc = new byte[32];
		byte[] soft = new byte[32];
		byte[] dec = new byte[32];
		int[] len = new int[1];
		// Modes 0x11 and 0x10 take an IV, 1 and 0 take none; in all four the low bit chooses
		// encryption.
		assertEquals(0, api.SM4(data, 32, 0x11, enc, len, (byte) 0, iv));
		assertEquals(0, api.SM4KEY(cardKey, data, 32, 0x11, soft, iv));
		assertArrayEquals(soft, enc);
		assertEquals(0, api.SM4(enc, 32, 0x10, dec, len, (byte) 0, iv));
		assertArrayEquals(data, dec);
		// Encrypts with 8 in the key byte and decrypts with 9; the round trip shows both reach the
		// same key.
		assertEquals(0, api.SM4(data, 32, 1, enc, len, (byte) 8, null));
		assertEquals(0, api.SM4(enc, 32, 0, dec, len, (byte) 9, null));
		assertArrayEquals(data, dec);

		assertEquals(0, api.SM1(data, 32, 17, enc, (byte) 8, iv));
		assertEquals(0, api.SM1KEY(cardKey, data, 32, 17, soft, iv));
		assertArrayEquals(soft, enc);
		// Also compared with the plaintext, since matching SM1KEY alone would pass if neither
		// encrypted.
		assertFalse(Arrays.equals(data, enc));
		assertEquals(0, api.SM1(enc, 32, 16, dec, (byte) 9, iv));
		assertArrayEquals(data, dec);
		assertEquals(0, api.SM1KEY(vector, data, 32, 1, enc, null));
		assertEquals(0, api.SM1KEY(vector, enc, 32, 0, dec, null));
		assertArrayEquals(data, dec);
	}

	@Test
	public void containers() {
		containers(api);
	}

	/** Containers; TmcFallbackTest runs it too. */
	static void containers(TMCAPI api) {
		// Creating container 1 makes file 0031 of type 2, writes its name into file 002F and fills
		// a 5-byte entry at offset 5 of file 0003.
		assertEquals(0, api.CreateContainer(1, "box"));
		XDJA_FILE info = new XDJA_FILE();
		assertEquals(0, api.GetFileInfo(new byte[] {0x00, 0x31}, info));
		assertEquals(2, info.type);
		byte[] name = new byte[43];
		assertEquals(0, api.ReadFile(new byte[] {0x00, 0x2F}, 0, 43, name));
		// The name is stored in UTF-16LE from offset 37: 3 characters take 6 bytes.
		assertEquals("box", new String(name, 37, 6, StandardCharsets.UTF_16LE));
		byte[] entry = new byte[5];
		byte[] index = {0x00, 0x03};
		assertEquals(0, api.ReadFile(index, 5, 5, entry));
		assertArrayEquals(new byte[] {0x00, 0x2F, 0x00, 0x24, 0x40}, entry);
		// Changes only the entry's last byte, from 0x40 to 0xC7.
		assertEquals(0, api.UpdateContainer(1, 1, 1));
		assertEquals(0, api.ReadFile(index, 5, 5, entry));
		assertEquals((byte) 0xC7, entry[4]);
		assertEquals(-12, api.UpdateContainer(1, 2, 0));
		// Creating an existing container again succeeds, and both a 30-letter name and an empty
		// one are accepted.
		assertEquals(0, api.CreateContainer(1, "box"));
		assertEquals(0, api.CreateContainer(2, "a container name of 30 letters"));
		assertEquals(0, api.CreateContainer(3, ""));
	}

	@Test
	public void sm3Transmit() {
		byte[] digest = new byte[32];
		assertEquals(0, api.SM3(ascii("abc"), 3, digest));
		// The SM3 digest of "abc" must equal this known value.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(digest));
		byte[] response = new byte[64];
		int[] len = new int[1];
		// Transmit sends a raw command of the given length and reports the data length; this one
		// yields 16 bytes.
		assertEquals(0, api.Transmit(Hex.decode("B012000010"), 5, response, len));
		assertEquals(16, len[0]);
		// INS A4 as in ISO SELECT, naming file FFFF; it yields -20, the code files sees for a
		// missing file.
		assertEquals(-20, api.Transmit(Hex.decode("B0A4000C02FFFF"), 7, response, len));
	}

	int create(byte[] fid, int type, int room) {
		return create(api, fid, type, room);
	}

	/**
	 * Every file the tests make shares these ACL bytes; the result is CreateFile's code unchanged.
	 */
	static int create(TMCAPI api, byte[] fid, int type, int room) {
		XDJA_FILE file = new XDJA_FILE();
		file.id = fid;
		file.type = (byte) type;
		// room is a short, so sizes above 32767 would wrap; the tests use at most 0x400.
		file.room = (short) room;
		file.read_Acl = (byte) 0xF0;
		file.write_Acl = 0x11;
		file.use_Acl = 0x11;
		return api.CreateFile(file);
	}

	static XDJA_RSA_PUBKEY rsaPub(RSAPrivateCrtKey key) {
		XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY();
		// Fixed at 1024 bits and a 128-byte modulus, which fits only keys like keyStorage's.
		pub.bits = 1024;
		pub.e = 65537;
		System.arraycopy(BigIntegers.asUnsignedByteArray(128, key.getModulus()), 0, pub.m, 0, 128);
		return pub;
	}

	static XDJA_SM2_PUBKEY sm2Pub(ECPoint q) {
		XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
		// Each coordinate of an sm2p256v1 point is encoded in 32 bytes.
		pub.x = q.getAffineXCoord().getEncoded();
		pub.y = q.getAffineYCoord().getEncoded();
		return pub;
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// A new SecureRandom per call, so inputs differ on each run.
		new java.security.SecureRandom().nextBytes(b);
		return b;
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
