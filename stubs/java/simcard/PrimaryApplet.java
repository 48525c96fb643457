/*
 * Stand-in for the primary applet of the SIM overlay card (a device), AID
 * A0000000185078646A61636172642D31: a plain applet, not a rebuilt card OS. It answers the
 * B0-class commands as com.lanbemex.model.Card and com.ralvalor.covercard.CoverCardApi send them.
 * Of the secure messaging it checks each command MAC and decrypts the PIN blocks, and it gives
 * each response with data a MAC (in 128-byte chunks past 248 bytes). Files, keys, the PIN (123456)
 * and admin PIN (12345678) with 15 tries each, the SM2 user ID and curve are kept in memory per
 * card; access conditions are stored, not enforced. Preset files: 0003 (container index) and 0008
 * (at 99 the length 16, at 100 the card's random SM4 session key). The work is real: RSA on
 * BigInteger, SM2 (on the stored curve) on BouncyCastle, DES on javax.crypto.
 */
package simcard;

import static simcard.SimCard.OK;
import static simcard.SimCard.binary;
import static simcard.SimCard.bytes;
import static simcard.SimCard.fid;
import static simcard.SimCard.number;
import static simcard.SimCard.ok;
import static simcard.SimCard.sm2Signer;
import static simcard.SimCard.sw;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import simcard.SimCard.EF;

public final class PrimaryApplet implements SimCard.Applet {
    public static final String AID = "A0000000185078646A61636172642D31";

    private static final byte[] MAC_KEY = Hex.decode("E365DB24B679DF44F7BB722E11298B09");
    private static final byte[] ENC_KEY = Hex.decode("67E35BB692F4678AFF7416E0F0B46E33");
    private static final byte[] COMMAND_SEED = {0x63, 0x4D, 0x41, 0x4F};
    private static final byte[] RESPONSE_SEED = {0x58, 0x44, 0x4A, 0x41};
    private static final String SM2_CURVE = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF"
            + "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
            + "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
            + "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123"
            + "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
            + "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
    private static final int MAX_TRIES = 15;
    private static final SecureRandom random = new SecureRandom();

    private static final class Pin {
        byte[] value;
        int tries = MAX_TRIES;

        Pin(String value) {
            this.value = value.getBytes(StandardCharsets.US_ASCII);
        }

        /** 9000 resets the tries; a wrong PIN gives 63Cx, and 6983 once no try is left. */
        int check(byte[] given) {
            if (tries == 0) {
                return 0x6983;
            }
            if (Arrays.equals(value, given)) {
                tries = MAX_TRIES;
                return OK;
            }
            return --tries == 0 ? 0x6983 : 0x63C0 | tries;
        }
    }

    /** The card's memory, shared by the applet instances of its logical channels. */
    private static final class Memory {
        final Map<Integer, EF> files = new HashMap<>();
        final Pin pin = new Pin("123456");
        final Pin adminPin = new Pin("12345678");
        final String serial = Hex.toHexString(bytes(8)).toUpperCase();
        byte[] sm2Id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        byte[] sm2Param = Hex.decode(SM2_CURVE);

        Memory() {
            files.put(0x0003, new EF(Hex.decode("010040F0F0F00003")));
            EF keys = new EF(Hex.decode("010080F00F0F0008"));
            keys.data[99] = 16;
            System.arraycopy(bytes(16), 0, keys.data, 100, 16);
            files.put(0x0008, keys);
        }
    }

    /** A new card; each logical channel opened on it gets a new applet instance. */
    public static Supplier<SimCard.Applet> newCard() {
        Memory card = new Memory();
        return () -> new PrimaryApplet(card);
    }

    private final Memory card;
    private EF selected;
    private byte[] commandRandom;
    private EF rsaKey;
    private final ByteArrayOutputStream rsaInput = new ByteArrayOutputStream();

    private PrimaryApplet(Memory card) {
        this.card = card;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        byte[] out;
        try {
            byte[] data = new byte[0];
            int le = 0;
            if (apdu.length > 5) {
                // Command data ends with the random (4) and the MAC (4) over the rest.
                int end = 5 + (apdu[4] & 0xFF);
                data = Arrays.copyOfRange(apdu, 5, end - 8);
                commandRandom = Arrays.copyOfRange(apdu, end - 8, end - 4);
                if (!Arrays.equals(mac(COMMAND_SEED, commandRandom, data), Arrays.copyOfRange(apdu, end - 4, end))) {
                    return sw(0x6985);
                }
            } else {
                // The driver asks for 8 bytes more than it wants, for the response's random and MAC.
                le = (apdu[4] & 0xFF) - 8;
            }
            out = (apdu[0] & 0xFF) != 0xB0 ? sw(0x6E00)
                    : process(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, le, data);
        } catch (GeneralSecurityException | CryptoException | RuntimeException e) {
            out = sw(0x6F00);
        }
        return out.length > 2 ? secure(out) : out;
    }

    private byte[] process(int ins, int p1, int p2, int le, byte[] data) throws GeneralSecurityException,
            CryptoException {
        EF file;
        switch (ins) {
            case 0x10: // device information: id, COS version, card type
                byte[] info = new byte[33 + 65 + 4];
                field(info, 0, card.serial);
                field(info, 33, "COS 3.0 (card stand-in)");
                info[100] = 0x06;
                info[101] = 0x01;
                return ok(info);
            case 0x12: // random
                return ok(bytes(le));
            case 0x1D: // verify PIN, or (P1 01) its tries
                return p1 == 1 ? sw(0x63C0 | card.pin.tries) : sw(card.pin.check(pinField(decrypt(data), 0)));
            case 0x1E: // change PIN
            case 0x1F: { // reload PIN with the admin PIN
                byte[] m = decrypt(data);
                int status = (ins == 0x1E ? card.pin : card.adminPin).check(pinField(m, 0));
                if (status == OK) {
                    card.pin.value = pinField(m, 1 + m[0]);
                    card.pin.tries = MAX_TRIES;
                }
                return sw(status);
            }
            case 0x1A: // SM2 user ID (P2 01) or curve (P2 02): P1 00 sets, 01 reads
                if (p1 == 1) {
                    return ok(p2 == 1 ? card.sm2Id : card.sm2Param);
                }
                if (p2 == 1) {
                    card.sm2Id = data;
                } else if (data.length == 192) {
                    card.sm2Param = data;
                } else {
                    return sw(0x6700);
                }
                return sw(OK);
            case 0xE0: // create file
                if (card.files.containsKey(fid(data, 6))) {
                    return sw(0x6F88);
                }
                // The 8-byte header: type, room, access, id.
                card.files.put(fid(data, 6), new EF(Arrays.copyOf(data, 8)));
                return sw(OK);
            case 0x04: // delete file
                file = card.files.remove(fid(data, 0));
                if (file == selected) {
                    selected = null;
                }
                return sw(file == null ? 0x6A82 : OK);
            case 0xA4: // select file
                file = card.files.get(fid(data, 0));
                if (file != null) {
                    selected = file;
                }
                return sw(file == null ? 0x6A82 : OK);
            case 0xB1: // file information
                file = card.files.get(p1 << 8 | p2);
                return file == null ? sw(0x6A82) : ok(file.info);
            case 0xB0: // read binary of the selected file
            case 0xD6: // update binary of the selected file
                return binary(selected, ins == 0xB0, p1 << 8 | p2, le, data);
            case 0x26: // generate a key pair into a public and a private key file
                return generate(p1, card.files.get(fid(data, 0)), card.files.get(fid(data, 2)));
            case 0x17: // RSA with a key file: P1 padding (01 PKCS#1 type 1), P2 block 00 single, 01-03 first-last
                if (p2 <= 1) {
                    rsaKey = card.files.get(fid(data, 0));
                    rsaInput.reset();
                    data = Arrays.copyOfRange(data, 2, data.length);
                }
                rsaInput.writeBytes(data);
                if (rsaKey == null) {
                    return sw(0x6A82);
                }
                return p2 == 1 || p2 == 2 ? sw(OK) : ok(rsa(rsaKey, p1 == 1, rsaInput.toByteArray()));
            case 0x2A: { // SM2 encrypt with a public key file, decrypt with a private one (C1C3C2)
                file = card.files.get(fid(data, 0));
                if (file == null) {
                    return sw(0x6A82);
                }
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                if (file.info[0] == 3) {
                    engine.init(false, new ECPrivateKeyParameters(number(file.data, 0, 32), domain()));
                } else {
                    engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(file.data), domain()), random));
                }
                return ok(engine.processBlock(data, 2, data.length - 2));
            }
            case 0x2C: // SM2 signature of a 32-byte digest: r || s
            case 0x21: { // SM2 verification: key file, r || s, digest
                file = card.files.get(fid(data, 0));
                if (file == null) {
                    return sw(0x6A82);
                }
                SM2Signer signer = sm2Signer(number(data, ins == 0x2C ? 2 : 66, 32));
                if (ins == 0x2C) {
                    signer.init(true, new ECPrivateKeyParameters(number(file.data, 0, 32), domain()));
                    return ok(signer.generateSignature());
                }
                signer.init(false, new ECPublicKeyParameters(point(file.data), domain()));
                return sw(signer.verifySignature(Arrays.copyOfRange(data, 2, 66)) ? OK : 0x6985);
            }
            case 0xC1: // continuation: this applet sends each response whole
                return sw(OK);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] generate(int type, EF pub, EF pri) throws GeneralSecurityException {
        if (pub == null || pri == null) {
            return sw(0x6A82);
        }
        if (type == 3) {
            ECDomainParameters domain = domain();
            BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, domain.getN().subtract(BigInteger.TWO), random);
            ECPoint q = domain.getG().multiply(d).normalize();
            System.arraycopy(q.getEncoded(false), 1, pub.data, 0, 64);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, d), 0, pri.data, 0, 32);
            return sw(OK);
        }
        // Public key file: bits (LE), modulus in the first bits/8 of 256 bytes, exponent (LE) at 260.
        // Private key file: bits (LE), then p, q, dp, dq, q^-1 mod p, each in the first bits/16 of 128.
        int bits = type == 1 ? 1024 : 2048;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), random);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        intLE(pub.data, 0, bits);
        put(pub.data, 4, bits / 8, key.getModulus());
        intLE(pub.data, 260, key.getPublicExponent().intValue());
        intLE(pri.data, 0, bits);
        BigInteger[] parts = {key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
                key.getCrtCoefficient()};
        for (int i = 0; i < parts.length; i++) {
            put(pri.data, 4 + 128 * i, bits / 16, parts[i]);
        }
        return sw(OK);
    }

    /** A private key file (type 03) works by CRT, any other as a public key file. */
    private static byte[] rsa(EF key, boolean pad, byte[] in) {
        byte[] d = key.data;
        int k = intLE(d, 0) / 8;
        if (pad) {
            byte[] block = new byte[k];
            Arrays.fill(block, 2, k - in.length - 1, (byte) 0xFF);
            block[1] = 1;
            System.arraycopy(in, 0, block, k - in.length, in.length);
            in = block;
        }
        BigInteger m = new BigInteger(1, in);
        BigInteger c;
        if (key.info[0] == 3) {
            BigInteger p = number(d, 4, k / 2);
            BigInteger q = number(d, 132, k / 2);
            if (m.compareTo(p.multiply(q)) >= 0) {
                throw new IllegalArgumentException("input not below the modulus");
            }
            BigInteger m1 = m.modPow(number(d, 260, k / 2), p);
            BigInteger m2 = m.modPow(number(d, 388, k / 2), q);
            c = m1.subtract(m2).multiply(number(d, 516, k / 2)).mod(p).multiply(q).add(m2);
        } else {
            BigInteger n = number(d, 4, k);
            if (m.compareTo(n) >= 0) {
                throw new IllegalArgumentException("input not below the modulus");
            }
            c = m.modPow(BigInteger.valueOf(intLE(d, 260)), n);
        }
        return BigIntegers.asUnsignedByteArray(k, c);
    }

    /** The curve the card holds: p, a, b, n, Gx, Gy, 32 bytes each. */
    private ECDomainParameters domain() {
        byte[] c = card.sm2Param;
        BigInteger n = number(c, 96, 32);
        ECCurve curve = new ECCurve.Fp(number(c, 0, 32), number(c, 32, 32), number(c, 64, 32), n, BigInteger.ONE);
        return new ECDomainParameters(curve, curve.createPoint(number(c, 128, 32), number(c, 160, 32)), n);
    }

    private ECPoint point(byte[] xy) {
        return domain().getCurve().createPoint(number(xy, 0, 32), number(xy, 32, 32));
    }

    /** The PIN block: 3DES with the session key that the command's random gives. */
    private byte[] decrypt(byte[] data) throws GeneralSecurityException {
        byte[] key = des("DESede/ECB/NoPadding", ENC_KEY, session(COMMAND_SEED, commandRandom), true);
        return des("DESede/ECB/NoPadding", key, data, false);
    }

    private static byte[] pinField(byte[] m, int offset) {
        return Arrays.copyOfRange(m, offset + 1, offset + 1 + m[offset]);
    }

    /** The response's data, each block followed by a new random and its MAC, then the status word. */
    private static byte[] secure(byte[] out) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        int n = out.length - 2;
        int step = n <= 248 ? n : 128;
        try {
            for (int i = 0; i < n; i += step) {
                byte[] chunk = Arrays.copyOfRange(out, i, Math.min(n, i + step));
                byte[] r = bytes(4);
                res.writeBytes(chunk);
                res.writeBytes(r);
                res.writeBytes(mac(RESPONSE_SEED, r, chunk));
            }
        } catch (GeneralSecurityException e) {
            return sw(0x6F00);
        }
        res.write(out[n]);
        res.write(out[n + 1]);
        return res.toByteArray();
    }

    /** DES-CBC MAC (ISO padding) under the session key of the MAC key; the first 4 bytes of the last block. */
    private static byte[] mac(byte[] seed, byte[] rnd, byte[] message) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(des("DESede/ECB/NoPadding", MAC_KEY, session(seed, rnd), true), 8);
        byte[] padded = Arrays.copyOf(message, (message.length / 8 + 1) * 8);
        padded[message.length] = (byte) 0x80;
        byte[] c = des("DES/CBC/NoPadding", key, padded, true);
        return Arrays.copyOfRange(c, c.length - 8, c.length - 4);
    }

    /** seed || random, then the same inverted. */
    private static byte[] session(byte[] seed, byte[] rnd) {
        byte[] s = new byte[16];
        System.arraycopy(seed, 0, s, 0, 4);
        System.arraycopy(rnd, 0, s, 4, 4);
        for (int i = 0; i < 8; i++) {
            s[8 + i] = (byte) ~s[i];
        }
        return s;
    }

    /** DES (8-byte key, zero IV in CBC) or two-key 3DES (16-byte key). */
    private static byte[] des(String transformation, byte[] key, byte[] data, boolean encrypt)
            throws GeneralSecurityException {
        if (key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, transformation.split("/")[0]),
                transformation.contains("CBC") ? new IvParameterSpec(new byte[8]) : null);
        return cipher.doFinal(data);
    }

    private static void field(byte[] dst, int offset, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        dst[offset] = (byte) b.length;
        System.arraycopy(b, 0, dst, offset + 1, b.length);
    }

    private static void put(byte[] d, int offset, int length, BigInteger value) {
        System.arraycopy(BigIntegers.asUnsignedByteArray(length, value), 0, d, offset, length);
    }

    private static void intLE(byte[] d, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            d[offset + i] = (byte) (value >> 8 * i);
        }
    }

    private static int intLE(byte[] d, int offset) {
        return d[offset] & 0xFF | (d[offset + 1] & 0xFF) << 8 | (d[offset + 2] & 0xFF) << 16 | d[offset + 3] << 24;
    }
}
