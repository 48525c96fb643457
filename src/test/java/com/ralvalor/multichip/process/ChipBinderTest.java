/*
 * Tests the IJniApi binders the main Service hands out in its chip Bundles, for the TF card (chip
 * type 2) and the onboard chip (type 1), and provides the helpers the other multichip tests call.
 * reset drops singletons through TMCAPITest.reset. bind builds the Service afresh and returns its
 * listing binder, chips also waits out the one-second sharing window and lists the chips, and chip
 * picks one by type. call turns key, value pairs into a callMethod Bundle, and the key and curve
 * helpers let BouncyCastle and Java security check the chip's results in both directions. The
 * tests cover device info, PINs, files, containers, certificates, envelopes, SM2, RSA, SM4 and
 * SM1, activation, APDU transmit, PIN unlock and the client proxy.
 */
package com.ralvalor.multichip.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.GetMultiJniApiBinder;
import com.ralvalor.multichip.IGetMultiJniApi;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.MultiChipService;
import com.ralvalor.multichip.MultiJniApiConfig;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.board.OnboardJniApiHandle;
import com.ralvalor.multichip.process.tfcard.TFJniApiHandle;
import com.ralvalor.tmc.TMCAPITest;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Chip operations and callMethod on the TF card and the onboard chip (the JNIAPI stand-in), from the main Service's chip Bundles. */
@RunWith(RobolectricTestRunner.class)
public class ChipBinderTest {
    static final byte[] PIN = "111111".getBytes();

    /** Drops the singletons that hold an earlier test's state, the main Service's and more. */
    public static void reset(Class<?>... more) throws Exception {
        // The main Service's own classes are always reset before any extra classes the caller
        // names.
        TMCAPITest.reset(GetMultiJniApiBinder.class, MultiJniApiConfig.class, TFJniApiHandle.class,
                OnboardJniApiHandle.class);
        TMCAPITest.reset(more);
    }

    /** Binds the main Service afresh, as a client does. */
    public static IGetMultiJniApi bind(Class<?>... more) throws Exception {
        reset(more);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MultiChipService.class);
        // buildService(...).create() runs onCreate, and onBind with the Service's own intent
        // returns the chip-listing binder.
        return IGetMultiJniApi.Stub.asInterface(
                Robolectric.buildService(MultiChipService.class, intent).create().get().onBind(intent));
    }

    /** Binds the main Service afresh and lists the chips as a client does. */
    public static List<Bundle> chips(Class<?>... more) throws Exception {
        IGetMultiJniApi api = bind(more);
        SystemClock.sleep(1100); // getMultiJniApi shares one result within a second
        return api.getMultiJniApi();
    }

    /**
     * Returns the first listed chip of that type, and fails the test with an AssertionError when
     * there is none.
     */
    public static IJniApi chip(List<Bundle> chips, int chipType) {
        for (Bundle chip : chips) {
            if (((JniApiParam) chip.getParcelable("JniApiParam")).chipType == chipType) {
                return IJniApi.Stub.asInterface(chip.getBinder("Binder"));
            }
        }
        throw new AssertionError("no chip of type " + chipType);
    }

    /**
     * keyValues alternates a String key and its value. Integer, Byte and String values are stored
     * as such and anything else is cast to byte[], so another type throws ClassCastException. An
     * odd count throws ArrayIndexOutOfBoundsException when the last key's value is read.
     */
    public static Bundle call(IJniApi chip, String method, Object... keyValues) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                bundle.putInt((String) keyValues[i], (Integer) value);
            } else if (value instanceof Byte) {
                bundle.putByte((String) keyValues[i], (Byte) value);
            } else if (value instanceof String) {
                bundle.putString((String) keyValues[i], (String) value);
            } else {
                bundle.putByteArray((String) keyValues[i], (byte[]) value);
            }
        }
        return chip.callMethod(bundle);
    }

    /** A client's Messenger whose messages go to heard, on the main looper. */
    public static Messenger messenger(Consumer<Message> heard) {
        // The Handler runs on the main looper, so messages are seen only after that looper is
        // idled.
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.accept(msg);
            }
        });
    }

    /**
     * Creates a file of type 1 in slot 0 with id 0A followed by fid cast to a byte, so 0x21 gives
     * 0A 21. The test fails unless creation returns 0, and the two-byte id is returned for later
     * calls.
     */
    static byte[] createFile(IJniApi chip, int fid, int room) throws Exception {
        XDJA_FILE file = new XDJA_FILE();
        file.id = new byte[] {0x0A, (byte) fid};
        file.room = (short) room;
        file.type = 1;
        assertEquals(0, chip.CreateFile(0, file));
        return file.id;
    }

    /**
     * One source of randomness serves key generation and the ephemeral keys of SM2 encryption.
     */
    static final SecureRandom RANDOM = new SecureRandom();
    static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    /**
     * x and y are read as unsigned big-endian numbers, so a leading byte with its top bit set is
     * not taken as negative.
     */
    static ECPublicKeyParameters publicKey(ECDomainParameters domain, XDJA_SM2_PUBKEY key) {
        return new ECPublicKeyParameters(domain.getCurve().createPoint(new BigInteger(1, key.x), new BigInteger(1, key.y)), domain);
    }

    static AsymmetricCipherKeyPair sm2KeyPair(ECDomainParameters domain) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, RANDOM));
        return generator.generateKeyPair();
    }

    /**
     * Uses the C1C2C3 layout. Encryption gets RANDOM for its ephemeral key; decryption takes the
     * bare private key.
     */
    static byte[] sm2(boolean encrypt, org.bouncycastle.crypto.CipherParameters key, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(encrypt, encrypt ? new ParametersWithRandom(key, RANDOM) : key);
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * An SM2 exchange key pair in an SKF envelope (symmetric algorithm 1025, SM4, or 257, SM1: the
     * chip's own SM1KEY) imports into a new container, and the chip decrypts with it what
     * BouncyCastle encrypted to its public key.
     */
    public static void importEnvelope(IJniApi chip, String pin, int container, int symmAlg) throws Exception {
        // The container first needs a sign key pair, because the envelope's symmetric key is
        // encrypted to that sign public key.
        assertEquals(0, call(chip, "createContainer", "role", 1, "containerId", container, "pin", pin).getInt("ret"));
        assertEquals(0, call(chip, "genSM2KeyPair", "containerId", container).getInt("ret"));
        XDJA_SM2_PUBKEY sign = new XDJA_SM2_PUBKEY();
        assertEquals(0, chip.ReadSm2PubKey(0, Arithmetic.getSignPubKeyFid(container), sign));
        ECPublicKeyParameters signKey = publicKey(SM2, sign);
        AsymmetricCipherKeyPair exchange = sm2KeyPair(SM2);
        byte[] symKey = new byte[16];
        RANDOM.nextBytes(symKey);
        byte[] priKey = new byte[64]; // d at 32
        // d is left-padded to 32 bytes and placed in the second half; the first 32 bytes stay
        // zero.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) exchange.getPrivate()).getD()), 0, priKey, 32, 32);
        byte[] encPriKey = new byte[64];
        // 1025 encrypts the 64 bytes with BouncyCastle SM4 as four separate 16-byte blocks. Any
        // other value has the chip's SM1KEY encrypt them, flag 1, with the same symmetric key.
        if (symmAlg == 1025) {
            SM4Engine sm4 = new SM4Engine();
            sm4.init(true, new KeyParameter(symKey));
            for (int i = 0; i < 64; i += 16) {
                sm4.processBlock(priKey, i, encPriKey, i);
            }
        } else {
            assertEquals(0, chip.SM1KEY(0, symKey, priKey, 64, 1, encPriKey, null));
        }
        byte[] c = sm2(true, signKey, symKey); // 04 x y, C2, C3
        org.bouncycastle.math.ec.ECPoint q = ((ECPublicKeyParameters) exchange.getPublic()).getQ();
        // The envelope is little-endian, 388 bytes in all. The first 76 bytes hold version 1,
        // symmAlg, 256 and the encrypted private key. The next 132 hold 256 and the exchange
        // public X and Y, each left-padded to 64 bytes. The last 180 hold the SM2 ciphertext: X
        // and Y each padded to 64, the 32-byte C3 from offset 81, the length 16 and the 16-byte C2
        // from offset 65.
        byte[] envelope = ByteBuffer.allocate(12 + 64 + 132 + 164 + 16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt(symmAlg).putInt(256).put(encPriKey)
                .putInt(256).put(new byte[32]).put(q.getAffineXCoord().getEncoded())
                .put(new byte[32]).put(q.getAffineYCoord().getEncoded())
                .put(new byte[32]).put(c, 1, 32).put(new byte[32]).put(c, 33, 32).put(c, 81, 32).putInt(16).put(c, 65, 16)
                .array();
        // A five-byte certificate body is used for both the sign and the exchange certificate.
        byte[] cert = {0x30, 0x03, 0x02, 0x01, 0x07};
        // dataType 1 with envelopedKey imports the exchange key pair from the envelope along with
        // the two certificates, under the given PIN and role.
        assertEquals(0, call(chip, "importCert", "version", 1, "certType", 2, "certAlg", 2, "signCert", cert,
                "exchangeCert", cert, "dataType", 1, "envelopedKey", envelope, "pin", pin, "role", 1,
                "containerNo", container).getInt("ret"));

        byte[] secret = "for the exchange key".getBytes();
        byte[] cipher = sm2(true, exchange.getPublic(), secret);
        byte[] out = new byte[cipher.length];
        int[] len = new int[1];
        // The chip holds the exchange private key only if it decrypts, under the container's
        // exchange key fid, what BouncyCastle encrypted to the generated exchange public key.
        assertEquals(0, chip.SM2Decrypt(0, Arithmetic.getExchangePriKeyFid(container), cipher, cipher.length, out, len));
        assertArrayEquals(secret, Arrays.copyOf(out, len[0]));
    }

    @Test
    public void tfCardAndOnboardChipRunTheirOperations() throws Exception {
        List<Bundle> chips = chips();
        XDJA_DEVINFO info = new XDJA_DEVINFO();
        // Both chips are checked, TF card first. trim drops the NUL or space bytes that pad the
        // card id out to its field.
        for (int type : new int[] {2, 1}) {
            IJniApi chip = chip(chips, type);
            assertEquals(0, chip.GetDevInfo(0, info));
            assertEquals(type == 2 ? "0F0C0A0D000000000000000000000002" : "0B0A0D00000000000000000000000001",
                    new String(info.cardid).trim());
            assertEquals(0, chip.CloseDev(0));
            assertEquals(0, chip.GetDevInfo(0, info)); // the binder opens its device again
        }

        IJniApi chip = chip(chips, 1);
        int tries = chip.GetPinTryCount(0, 1);
        // A wrong PIN returns the tries left, one fewer. The right PIN returns 0 and restores the
        // full count.
        assertEquals(tries - 1, chip.VerifyPIN(0, 1, "000000".getBytes(), 6));
        assertEquals(0, chip.VerifyPIN(0, 1, PIN, 6));
        assertEquals(tries, chip.GetPinTryCount(0, 1));

        byte[] fid = createFile(chip, 1, 8);
        XDJA_FILE again = new XDJA_FILE();
        again.id = fid;
        again.room = 8;
        // Creating a file whose id already exists answers -23.
        assertEquals(-23, chip.CreateFile(0, again));
        // Writes 3 bytes at offset 2 of the 8-byte file, so the first two bytes stay zero, as the
        // read shows.
        assertEquals(0, chip.WriteFile(0, fid, 2, 3, new byte[] {1, 2, 3}));
        byte[] read = new byte[5];
        assertEquals(0, chip.ReadFile(0, fid, 0, 5, read));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3}, read);
        // Offset 4 plus length 5 runs past the 8-byte room, giving -12.
        assertEquals(-12, chip.ReadFile(0, fid, 4, 5, read));

        // 64 bytes of room for the SM2 public X and Y, and 32 for d.
        byte[] pubFid = createFile(chip, 2, 64);
        byte[] priFid = createFile(chip, 3, 32);
        XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
        assertEquals(0, chip.GenSM2KeyPair(0, pubFid, priFid, pub, null));
        byte[] data = "signed by the chip".getBytes();
        byte[] sig = new byte[64];
        assertEquals(0, chip.SM2Sign(0, pubFid, priFid, 1, data, data.length, sig, new int[1]));
        // A fresh two-byte fid with an explicit public key makes the chip verify against that key.
        // The pubFid with a null key makes it use the key in the file. A flipped signature byte
        // answers 1 rather than a negative error code.
        assertEquals(0, chip.SM2SignVerify(0, new byte[2], 1, pub, data, data.length, sig));
        sig[5] ^= 1;
        assertEquals(1, chip.SM2SignVerify(0, pubFid, 1, null, data, data.length, sig));

        byte[] random1 = new byte[16];
        byte[] random2 = new byte[16];
        assertEquals(0, chip.GenRandom(0, 16, random1));
        assertEquals(0, chip.GenRandom(0, 16, random2));
        // Two equal 16-byte draws would have a chance of one in 2^128, so equal arrays mean
        // GenRandom repeats.
        assertFalse(Arrays.equals(random1, random2));
    }

    @Test
    public void callMethodMakesContainersAndKeyPairsInThem() throws Exception {
        IJniApi chip = chip(chips(), 1);
        // Role 1 is refused with -15 for containers 4 and 6. Role 17 with a PIN other than 111111
        // answers 9, and with 111111 it succeeds.
        assertEquals(-15, call(chip, "createContainer", "role", 1, "containerId", 4, "pin", "111111").getInt("ret"));
        assertEquals(-15, call(chip, "createContainer", "role", 1, "containerId", 6, "pin", "111111").getInt("ret"));
        assertEquals(9, call(chip, "createContainer", "role", 17, "containerId", 4, "pin", "000000").getInt("ret"));
        assertEquals(0, call(chip, "createContainer", "role", 17, "containerId", 4, "pin", "111111").getInt("ret"));
        assertEquals(0, call(chip, "createContainer", "role", 1, "containerId", 2, "pin", "111111",
                "containerName", "2").getInt("ret"));
        byte[] name = new byte[3]; // after the 36 hex digits: the name's length in bytes, its 16-bit chars
        // 0x28 + 14 is 0x36, and file 00 36 holds container 2's record, with the name stored after
        // its 36 hex digits.
        assertEquals(0, chip.ReadFile(0, new byte[] {0, 0x28 + 14}, 36, 3, name));
        assertArrayEquals(new byte[] {2, '2', 0}, name);
        // A 16-character name is accepted as well.
        assertEquals(0, call(chip, "createContainer", "role", 1, "containerId", 1, "pin", "111111",
                "containerName", "sixteen chars ok").getInt("ret"));
        byte[] entry = new byte[5];
        assertEquals(0, chip.ReadFile(0, new byte[] {0, 3}, 2 * 5, 5, entry));
        // File 00 03 holds 5-byte entries. Entry 2, at offset 10, names file 00 36, container 2's
        // record.
        assertArrayEquals(new byte[] {0, 0x28 + 14, 0, 0x24, 0x40}, entry);
        XDJA_FILE priFile = new XDJA_FILE();
        // Creating the container also creates its sign private key file, with type 3 and write ACL
        // 0x11.
        assertEquals(0, chip.GetFileInfo(0, Arithmetic.getSignPriKeyFid(2), priFile));
        assertEquals(3, priFile.type);
        assertEquals(0x11, priFile.write_Acl);

        // genSM2KeyPair fills the container's sign key files, which Arithmetic's fid helpers find
        // again for SM2Sign and SM2SignVerify.
        assertEquals(0, call(chip, "genSM2KeyPair", "containerId", 2).getInt("ret"));
        byte[] data = "into container 2".getBytes();
        byte[] sig = new byte[64];
        assertEquals(0, chip.SM2Sign(0, Arithmetic.getSignPubKeyFid(2), Arithmetic.getSignPriKeyFid(2), 1, data,
                data.length, sig, new int[1]));
        assertEquals(0, chip.SM2SignVerify(0, Arithmetic.getSignPubKeyFid(2), 1, null, data, data.length, sig));

        // After genRSAKeyPair in the same container, the sign public key file reads as a 1024-bit
        // RSA key with exponent 65537.
        assertEquals(0, call(chip, "genRSAKeyPair", "containerId", 2, "bits", 1024).getInt("ret"));
        XDJA_RSA_PUBKEY rsa = new XDJA_RSA_PUBKEY();
        assertEquals(0, chip.ReadRsaPubKey(0, Arithmetic.getSignPubKeyFid(2), rsa));
        assertEquals(1024, rsa.bits);
        assertEquals(65537, rsa.e);
        // An unknown method name on a chip binder answers -10027.
        assertEquals(-10027, call(chip, "noSuchMethod").getInt("ret"));
    }

    @Test
    public void aRunThatThrowsLetsTheNextOneRun() {
        // The first run throws and getResult returns null. The second returns its value, so one
        // throw does not stop later runs.
        SuperThreadRun<String> run = new SuperThreadRun<String>() {
            int runs;

            @Override
            protected String getRunResult() {
                if (runs++ == 0) {
                    throw new IllegalStateException("the chip went away");
                }
                return "ran";
            }
        };
        assertNull(run.getResult());
        assertEquals("ran", run.getResult());
    }

    @Test
    public void importCertThenClearContainer() throws Exception {
        IJniApi chip = chip(chips(), 2);
        byte[] cert = {0x30, 0x03, 0x02, 0x01, 0x07};
        // The request array puts each value right after its key, so request[1] is certType's
        // value.
        Object[] request = {"version", 1, "certType", 1, "certAlg", 2, "signCert", cert, "dataType", 2,
                "pin", "111111", "role", 1, "containerNo", 3};
        assertEquals(0, call(chip, "importCert", request).getInt("ret"));
        byte[] read = new byte[16];
        int[] len = new int[1];
        assertEquals(0, chip.ReadCert(0, Arithmetic.getSignCertFid(3), read, len));
        // The stored certificate is 5 bytes long, the size of cert.
        assertEquals(5, len[0]);
        byte[] entry = new byte[5];
        chip.ReadFile(0, new byte[] {0, 3}, 3 * 5, 5, entry);
        assertEquals(0x78, entry[4]); // an SM2 container holding a signature certificate
        // certType 2 without exchangeCert or envelopedKey is refused with -2002.
        request[1] = 2;
        assertEquals(-2002, call(chip, "importCert", request).getInt("ret"));

        // Clearing the container removes its certificate, so reading it gives -42, and zeroes its
        // 5-byte entry in file 00 03.
        assertEquals(0, call(chip, "clearContainer", "containerId", 3, "role", 1, "pin", "111111").getInt("ret"));
        assertEquals(-42, chip.ReadCert(0, Arithmetic.getSignCertFid(3), read, len));
        chip.ReadFile(0, new byte[] {0, 3}, 3 * 5, 5, entry);
        assertArrayEquals(new byte[5], entry);
    }

    @Test
    public void importCertWithAnSkfEnvelope() throws Exception {
        List<Bundle> chips = chips();
        // Both chips import into container 1: the TF card with an SM4 envelope (1025), the onboard
        // chip with SM1 (257).
        importEnvelope(chip(chips, 2), "111111", 1, 1025);
        importEnvelope(chip(chips, 1), "111111", 1, 257);
    }

    @Test
    public void sm2OnTheChipAgreesWithBouncyCastle() throws Exception {
        IJniApi chip = chip(chips(), 1);
        byte[] pubFid = createFile(chip, 0x21, 64);
        byte[] priFid = createFile(chip, 0x22, 32);
        XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
        assertEquals(0, chip.GenSM2KeyPair(0, pubFid, priFid, pub, null));
        ECPublicKeyParameters chipKey = publicKey(SM2, pub);
        byte[] msg = "for the chip".getBytes();
        byte[] out = new byte[256];
        int[] len = new int[1];
        byte[] cipher = sm2(true, chipKey, msg);
        // The chip must decrypt BouncyCastle's C1C2C3 ciphertext with its private key file.
        assertEquals(0, chip.SM2Decrypt(0, priFid, cipher, cipher.length, out, len));
        assertArrayEquals(msg, Arrays.copyOf(out, len[0]));
        AsymmetricCipherKeyPair soft = sm2KeyPair(SM2);
        XDJA_SM2_PUBKEY given = new XDJA_SM2_PUBKEY();
        given.x = ((ECPublicKeyParameters) soft.getPublic()).getQ().getAffineXCoord().getEncoded();
        given.y = ((ECPublicKeyParameters) soft.getPublic()).getQ().getAffineYCoord().getEncoded();
        // A fresh fid with an explicit public key makes the chip encrypt to that key, and
        // BouncyCastle must then decrypt with the software private key.
        assertEquals(0, chip.SM2Encrypt(0, new byte[2], given, msg, msg.length, out, len));
        assertArrayEquals(msg, sm2(false, soft.getPrivate(), Arrays.copyOf(out, len[0])));
        assertEquals(0, chip.SM2EncryptGM(0, pubFid, null, msg, msg.length, out, len));
        // The GM form is 164 bytes longer than the message, the same fixed size as the ciphertext
        // part of importEnvelope's envelope.
        assertEquals(164 + msg.length, len[0]);
        // out is both input and output here, so decryption must work in place.
        assertEquals(0, chip.SM2DecryptGM(0, priFid, out, len[0], out, len));
        assertArrayEquals(msg, Arrays.copyOf(out, len[0]));

        // The chip's id and curve go into its signatures.
        byte[] id = "ALICE123@YAHOO.COM".getBytes();
        assertEquals(0, chip.SetSM2Id(0, id, id.length));
        byte[] readId = new byte[64];
        assertEquals(0, chip.GetSM2Id(0, readId, len));
        assertArrayEquals(id, Arrays.copyOf(readId, len[0]));
        XDJA_SM2_PARAM sm2Param = new XDJA_SM2_PARAM();
        assertEquals(0, chip.GetSM2Param(0, sm2Param));
        // The curve values are read as unsigned big-endian bytes; n must be the SM2 group order.
        assertEquals(SM2.getN(), new BigInteger(1, sm2Param.n));
        ECDomainParameters other = new ECDomainParameters(ECNamedCurveTable.getByName("prime256v1"));
        XDJA_SM2_PARAM otherParam = new XDJA_SM2_PARAM();
        // toByteArray can add a leading zero byte, while getEncoded gives field-sized bytes.
        otherParam.p = other.getCurve().getField().getCharacteristic().toByteArray();
        otherParam.a = other.getCurve().getA().getEncoded();
        otherParam.b = other.getCurve().getB().getEncoded();
        otherParam.n = other.getN().toByteArray();
        otherParam.x = other.getG().getAffineXCoord().getEncoded();
        otherParam.y = other.getG().getAffineYCoord().getEncoded();
        // The finally block puts back the SM2 curve and BouncyCastle SM2Signer's default id, so
        // later tests sign with them.
        try {
            assertEquals(0, chip.SetSM2Param(0, otherParam));
            assertEquals(0, chip.GenSM2KeyPair(0, pubFid, priFid, pub, null));
            byte[] sig = new byte[64];
            assertEquals(0, chip.SM2Sign(0, pubFid, priFid, 1, msg, msg.length, sig, len));
            SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
            // ParametersWithID hands the verifier the id set on the chip, so the check passes only
            // if the chip hashed that id and the P-256 curve into its signature.
            verifier.init(false, new ParametersWithID(publicKey(other, pub), id));
            verifier.update(msg, 0, msg.length);
            assertTrue(verifier.verifySignature(sig));
        } finally {
            chip.SetSM2Param(0, sm2Param);
            chip.SetSM2Id(0, "1234567812345678".getBytes(), 16);
        }
    }

    @Test
    public void rsaOnTheChipAgreesWithJavaSecurity() throws Exception {
        IJniApi chip = chip(chips(), 1);
        // 264 and 644 bytes of room for the 1024-bit public and private key files.
        byte[] pubFid = createFile(chip, 0x31, 264);
        byte[] priFid = createFile(chip, 0x32, 644);
        XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY();
        assertEquals(0, chip.GenRSAKeyPair(0, 1024, pubFid, priFid, pub, null));
        // Only the first 128 bytes of m form the 1024-bit modulus.
        BigInteger n = new BigInteger(1, Arrays.copyOf(pub.m, 128));
        RSAPublicKey chipKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(pub.e)));
        byte[] x = new byte[128];
        RANDOM.nextBytes(x);
        // A zero top byte keeps x below the modulus, whose top bit is always set for a 1024-bit
        // key.
        x[0] = 0;
        byte[] y = new byte[128];
        byte[] back = new byte[128];
        int[] len = new int[1];
        assertEquals(0, chip.RSAPubKeyCalc(0, pubFid, null, x, 128, y, len));
        assertEquals(new BigInteger(1, x).modPow(chipKey.getPublicExponent(), n), new BigInteger(1, y));
        // The private operation must undo the public one and give x back.
        assertEquals(0, chip.RSAPriKeyCalc(0, priFid, y, 128, back, len));
        assertArrayEquals(x, back);

        // Signatures: PKCS #1 over the SHA-1 digest (NONEwithRSA of the digest).
        byte[] msg = "pay 100 to card 42".getBytes();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(msg);
        byte[] sig = new byte[128];
        // With flag 1 the chip is given msg itself, and its signature must verify as PKCS #1 over
        // msg's SHA-1 digest.
        assertEquals(0, chip.RSASign(0, 1024, priFid, 1, msg, msg.length, sig, len));
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(chipKey);
        verifier.update(digest);
        assertTrue(verifier.verify(sig));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair soft = generator.generateKeyPair();
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(soft.getPrivate());
        signer.update(digest);
        byte[] softSig = signer.sign();
        XDJA_RSA_PUBKEY given = new XDJA_RSA_PUBKEY();
        given.bits = 1024;
        given.m = BigIntegers.asUnsignedByteArray(128, ((RSAPublicKey) soft.getPublic()).getModulus());
        given.e = ((RSAPublicKey) soft.getPublic()).getPublicExponent().intValue();
        // Flag 0 passes the 20-byte digest directly. Flag 1 passes the message, here changed in
        // one bit, so verification answers 1.
        assertEquals(0, chip.RSASignVerify(0, 1024, new byte[2], given, 0, digest, 20, softSig));
        msg[0] ^= 1;
        assertEquals(1, chip.RSASignVerify(0, 1024, new byte[2], given, 1, msg, msg.length, softSig));
    }

    @Test
    public void symmetricActivationAndTransmitOnTheChip() throws Exception {
        IJniApi chip = chip(chips(), 2);
        byte[] key = "sixteen key byte".getBytes();
        byte[] iv = "sixteen iv bytes".getBytes();
        byte[] data = "two blocks of sixteen bytes each".getBytes();
        byte[] out = new byte[32];
        byte[] back = new byte[32];
        // Flag 0x11 with an IV is checked as SM4 CBC encryption by decrypting both blocks with
        // BouncyCastle.
        assertEquals(0, chip.SM4KEY(0, key, data, 32, 0x11, out, iv));
        CBCBlockCipher sm4 = (CBCBlockCipher) CBCBlockCipher.newInstance(new SM4Engine());
        sm4.init(false, new ParametersWithIV(new KeyParameter(key), iv));
        sm4.processBlock(out, 0, back, 0);
        sm4.processBlock(out, 16, back, 16);
        assertArrayEquals(data, back);
        // A length of 20 is not a multiple of 16, giving -12.
        assertEquals(-12, chip.SM4KEY(0, key, data, 20, 1, out, null));
        // SM1KEY encrypts with flag 1 and decrypts with flag 0, and the round trip must restore
        // data.
        assertEquals(0, chip.SM1KEY(0, key, data, 32, 1, out, null));
        assertFalse(Arrays.equals(data, out));
        assertEquals(0, chip.SM1KEY(0, key, out, 32, 0, back, null));
        assertArrayEquals(data, back);
        // SM1 takes no key bytes, only the byte 3, and must also round-trip with flags 1 and 0.
        assertEquals(0, chip.SM1(0, data, 32, 1, out, (byte) 3, null));
        assertEquals(0, chip.SM1(0, out, 32, 0, back, (byte) 3, null));
        assertArrayEquals(data, back);

        // The TF card starts in state 1 and reads 0 after ActivateCard.
        assertEquals(1, chip.GetActivateState(0));
        assertEquals(0, chip.ActivateCard(0, new byte[8], 8));
        assertEquals(0, chip.GetActivateState(0));

        byte[] response = new byte[64];
        int[] len = new int[1];
        // The five-byte command gets back 8 data bytes followed by the status 90 00, 10 bytes in
        // all.
        assertEquals(0, chip.Transmit(0, new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, response, len));
        assertEquals(10, len[0]);
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, Arrays.copyOfRange(response, 8, 10));
        // The seven-byte command gets back only the two status bytes 6D 00.
        assertEquals(0, chip.Transmit(0, new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x3F, 0}, 7, response, len));
        assertArrayEquals(new byte[] {0x6D, 0}, Arrays.copyOf(response, len[0]));
    }

    @Test
    public void unlockPinUseUsnAndClientProxy() throws Exception {
        IJniApi chip = chip(chips(), 1);
        // Role 4 starts with 10 tries: nine wrong PINs count down from 9 to 1, and the tenth locks
        // it with -16.
        for (int tries = 9; tries > 0; tries--) {
            assertEquals(tries, chip.VerifyPIN(0, 4, "000000".getBytes(), 6));
        }
        assertEquals(-16, chip.VerifyPIN(0, 4, "000000".getBytes(), 6));
        // Without a usn the unlock answers -12. With the 14-digit usn it unlocks and sets newPin,
        // which then verifies.
        assertEquals(-12, call(chip, "UnlockPinUseUsn", "role", 4, "usnlockCode", PIN, "newPin", PIN).getInt("ret"));
        assertEquals(0, call(chip, "UnlockPinUseUsn", "role", 4, "usn", "12345678901234".getBytes(),
                "usnlockCode", PIN, "newPin", PIN).getInt("ret"));
        assertEquals(0, chip.VerifyPIN(0, 4, PIN, 6));

        List<Integer> heard = new ArrayList<>();
        Messenger proxy = messenger(msg -> heard.add(msg.what));
        Bundle bundle = new Bundle();
        bundle.putString("method", "SendClientProxy");
        bundle.putBinder("messenger", proxy.getBinder());
        // SendClientProxy stores the client's Messenger. The cast below works because, in this
        // single process, asInterface returns the Service's own binder object.
        assertEquals(0, chip.callMethod(bundle).getInt("ret"));
        ((SuperJniApiBinder) chip).notifyClientProxyDeath();
        // MSG_CLIENT_PROXY_DEATH reaches the client's Handler only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SuperJniApiBinder.MSG_CLIENT_PROXY_DEATH), heard);
    }
}
