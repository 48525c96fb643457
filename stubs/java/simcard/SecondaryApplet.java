/*
 * Stand-in for the secondary applet of the SIM overlay card (a device), AID
 * 78646A61006D696D6F00000000000101, which the channels of com.ralvalor.tmcjar.SecureSmsClient
 * select: a plain applet, not a rebuilt card OS. It answers the 00 E0 envelope as
 * OmapiApduChannel sends it (frames, the scrambling of tmcjar.SecurityCipher, 63xx and 00 E2 for
 * the rest of a long answer) and the commands inside it as com.ralvalor.covercard.CardManager
 * sends them. Files, the PIN (123456) and admin PIN (12345678, whose padded form is the SM4 key of
 * a PIN reload) with 15 tries each, the SM2 user ID and curve parameters are kept in memory per
 * card; access conditions are stored, not enforced. Preset files: 0003 (container index) and 0008
 * (at 99 the length 16, at 100 a random SM4 session key). The work is real: RSA on BigInteger
 * (the card's own 1024-bit key opens the PIN blocks), SM2 on the standard curve on BouncyCastle,
 * SM4 through covercard.SymmetricCipher.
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

import com.ralvalor.covercard.SymmetricCipher;
import com.ralvalor.tmcjar.SecurityCipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import simcard.SimCard.EF;

public final class SecondaryApplet implements SimCard.Applet {
    public static final String AID = "78646A61006D696D6F00000000000101";

    private static final int MAX_TRIES = 15;
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
    private static final SecureRandom random = new SecureRandom();

    /** A PIN as the driver pads it (to 16 bytes with 06) and its tries. */
    private static final class Pin {
        byte[] value;
        int tries = MAX_TRIES;

        Pin(String value) {
            this.value = padded(value.getBytes(StandardCharsets.US_ASCII));
        }

        /** 9000 resets the tries; a failure gives 63Cx, and 63C0 once no try is left. */
        int check(boolean right) {
            if (tries > 0 && right) {
                tries = MAX_TRIES;
                return OK;
            }
            tries = Math.max(0, tries - 1);
            return 0x63C0 | tries;
        }
    }

    /** The card's memory, shared by the applet instances of its logical channels. */
    private static final class Memory {
        final Map<Integer, EF> files = new HashMap<>();
        final Pin pin = new Pin("123456");
        final Pin adminPin = new Pin("12345678");
        final byte[] cardId = bytes(16);
        final RSAPrivateCrtKey pinKey = (RSAPrivateCrtKey) rsaKeyPair(1024).getPrivate();
        byte[] sm2Id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        byte[] sm2Param = taggedSm2Curve();
        byte[] challenge = new byte[16];
        EF rsaKey;
        final ByteArrayOutputStream rsaInput = new ByteArrayOutputStream();

        Memory() {
            files.put(0x0003, new EF(new byte[] {1, 0, 0x40, (byte) 0xF0, 0x11, (byte) 0xF0}));
            EF keys = new EF(new byte[] {1, 0, (byte) 0x80, (byte) 0xF0, 0x0F, 0x0F});
            keys.data[99] = 16;
            System.arraycopy(bytes(16), 0, keys.data, 100, 16);
            files.put(0x0008, keys);
        }
    }

    /** The standard SM2 curve as six tagged fields (tag, 20, 32 bytes): 70 p, 61 a, 62 b, 6E n, 78 Gx, 79 Gy. */
    public static byte[] taggedSm2Curve() {
        BigInteger[] curve = {SM2.getCurve().getField().getCharacteristic(), SM2.getCurve().getA().toBigInteger(),
                SM2.getCurve().getB().toBigInteger(), SM2.getN(), SM2.getG().getAffineXCoord().toBigInteger(),
                SM2.getG().getAffineYCoord().toBigInteger()};
        int[] tags = {0x70, 0x61, 0x62, 0x6E, 0x78, 0x79};
        byte[] param = new byte[0];
        for (int i = 0; i < 6; i++) {
            param = Arrays.concatenate(param, new byte[] {(byte) tags[i], 0x20}, BigIntegers.asUnsignedByteArray(32, curve[i]));
        }
        return param;
    }

    /** A new card; each logical channel opened on it gets a new applet instance. */
    public static Supplier<SimCard.Applet> newCard() {
        Memory card = new Memory();
        return () -> new SecondaryApplet(card);
    }

    private final Memory card;
    private final SecurityCipher cipher = new SecurityCipher();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private byte[] rest = new byte[0];
    private EF selected;

    private SecondaryApplet(Memory card) {
        this.card = card;
    }

    /** 00 E0 P1 P2 Lc rnd max seq len data: a command in frames; P2 00 opens a session. */
    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu[1] == (byte) 0xE2) {
            byte[] out = rest;
            rest = new byte[0];
            return Arrays.concatenate(out, sw(OK));
        }
        if (apdu[1] != (byte) 0xE0 || apdu.length < 9) {
            return sw(0x6D00);
        }
        if (apdu[7] == 1) {
            frames.reset();
        }
        frames.write(apdu, 9, apdu[8] & 0xFF);
        if (apdu[7] < apdu[6]) {
            return sw(OK);
        }
        byte[] raw = frames.toByteArray();
        byte[] out;
        if (apdu[3] == 0) {
            byte[] iv = bytes(8);
            cipher.initWithData(iv, 0);
            out = Arrays.concatenate(sw(OK), iv);
        } else {
            // The answer: the status word, then the data and its checksum scrambled.
            short n = cipher.unscrambleAndVerify(raw, (short) 0, (short) raw.length);
            byte[] answer = n < 0 ? sw(0x9302) : execute(Arrays.copyOf(raw, n));
            int len = answer.length - 2;
            out = new byte[answer.length + 1];
            out[0] = answer[len];
            out[1] = answer[len + 1];
            System.arraycopy(answer, 0, out, 2, len);
            cipher.scrambleWithChecksum(out, (short) 2, (short) len);
        }
        if (out.length > 256) {
            rest = Arrays.copyOfRange(out, 256, out.length);
            return Arrays.concatenate(Arrays.copyOf(out, 256), new byte[] {0x63, (byte) rest.length});
        }
        return Arrays.concatenate(out, sw(OK));
    }

    private byte[] execute(byte[] apdu) {
        int p3 = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + p3) : new byte[0];
        try {
            return process(apdu, apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, p3, data);
        } catch (GeneralSecurityException | CryptoException | RuntimeException e) {
            return sw(0x6F00);
        }
    }

    private byte[] process(byte[] apdu, int ins, int p1, int p2, int p3, byte[] data) throws GeneralSecurityException,
            CryptoException {
        EF file;
        switch (ins) {
            case 0x83: // card id
                return ok(card.cardId);
            case 0x84: // random, kept as the challenge of a PIN reload
                byte[] r = bytes(p3);
                card.challenge = Arrays.copyOf(r, 16);
                return ok(r);
            case 0xB2: // P1 00: the card's key for PIN blocks (1024 bits, e 65537); 01: the version
                if (p1 == 1) {
                    return ok("COS 2.0 secondary stand-in".getBytes(StandardCharsets.US_ASCII));
                }
                return ok(Arrays.concatenate(new byte[] {0x6E, (byte) 0x80},
                        BigIntegers.asUnsignedByteArray(128, card.pinKey.getModulus()), new byte[] {0x65, 3, 1, 0, 1}));
            case 0x20: // PIN tries
                return sw(0x63C0 | card.pin.tries);
            case 0x22: // verify PIN: its padded form ends the RSA block
            case 0x28: { // change PIN: old and new padded forms end the RSA block
                byte[] block = BigIntegers.asUnsignedByteArray(128, new BigInteger(1, data)
                        .modPow(card.pinKey.getPrivateExponent(), card.pinKey.getModulus()));
                int at = ins == 0x22 ? 112 : 96;
                int status = card.pin.check(Arrays.areEqual(card.pin.value, Arrays.copyOfRange(block, at, at + 16)));
                if (status == OK && ins == 0x28) {
                    card.pin.value = Arrays.copyOfRange(block, 112, 128);
                }
                return sw(status);
            }
            case 0x5E: { // reload PIN: the new PIN under the admin PIN (SM4 ECB) and a CBC MAC on the challenge
                byte[] command = Arrays.copyOf(Arrays.copyOf(apdu, 37), 48);
                command[37] = (byte) 0x80;
                byte[] mac = SymmetricCipher.encryptCbc(card.adminPin.value, command, card.challenge);
                int status = card.adminPin.check(Arrays.areEqual(Arrays.copyOfRange(mac, 32, 36),
                        Arrays.copyOfRange(data, 32, 36)));
                if (status == OK) {
                    card.pin.value = Arrays.copyOf(SymmetricCipher.decrypt(card.adminPin.value,
                            Arrays.copyOf(data, 32)), 16);
                    card.pin.tries = MAX_TRIES;
                }
                return sw(status);
            }
            case 0xE0: { // create file: type code, room, access
                int type = data[0] == 0x28 ? 1 : data[0] == 0x3E ? 2 : data[0] == 0x3D ? 3 : 0;
                if (type == 0) {
                    return sw(0x6A80);
                }
                if (card.files.containsKey(p1 << 8 | p2)) {
                    return sw(0x6A86);
                }
                // Its header: type (1 binary, 2 public key, 3 private key), room and access.
                card.files.put(p1 << 8 | p2, new EF(new byte[] {(byte) type, data[1], data[2], data[3], data[4], data[5]}));
                return sw(OK);
            }
            case 0x0E: // delete file
                file = card.files.remove(p1 << 8 | p2);
                return sw(file == null ? 0x6A82 : OK);
            case 0xA0: // file information
                file = card.files.get(p1 << 8 | p2);
                return file == null ? sw(0x6A82) : ok(file.info);
            case 0xA4: // select file
                file = card.files.get(fid(data, 0));
                if (file != null) {
                    selected = file;
                }
                return sw(file == null ? 0x6A82 : OK);
            case 0xB0: // read binary of the selected file
            case 0xD6: // update binary of the selected file
                return binary(selected, ins == 0xB0, p1 << 8 | p2, p3, data);
            case 0xDA: // SM2 user ID: 49 44 len ID
                card.sm2Id = Arrays.copyOfRange(data, 3, 3 + (data[2] & 0xFF));
                return sw(OK);
            case 0x8E:
                return ok(card.sm2Id);
            case 0xD8: // SM2 curve parameters, six tagged 32-byte fields
                if (data.length != 204) {
                    return sw(0x6700);
                }
                card.sm2Param = data;
                return sw(OK);
            case 0xAE:
                return ok(card.sm2Param);
            case 0xCE: // RSA key pair into the public (P1) and private (P2) key files; P3 00 1024 bits, 01 2048
                return generateRsa(card.files.get(p1), card.files.get(p2), p3 == 0 ? 1024 : 2048);
            case 0xBE: { // SM2 key pair into the public (P1) and private (P2) key files
                EF pub = card.files.get(p1);
                EF pri = card.files.get(p2);
                if (pub == null || pri == null) {
                    return sw(0x6A82);
                }
                BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.TWO), random);
                byte[] q = SM2.getG().multiply(d).normalize().getEncoded(false);
                System.arraycopy(Arrays.concatenate(new byte[] {0x78, 0x20}, Arrays.copyOfRange(q, 1, 33),
                        new byte[] {0x79, 0x20}, Arrays.copyOfRange(q, 33, 65)), 0, pub.data, 0, 68);
                System.arraycopy(Arrays.concatenate(new byte[] {0x64, 0x20}, BigIntegers.asUnsignedByteArray(32, d)),
                        0, pri.data, 0, 34);
                return sw(OK);
            }
            case 0xC6: // RSA with a key file (a public or a private one), P2 00 single block, 01-03 first to last
            case 0xC8:
                if (p2 <= 1) {
                    card.rsaKey = card.files.get(fid(data, 0));
                    card.rsaInput.reset();
                    data = Arrays.copyOfRange(data, 2, data.length);
                }
                card.rsaInput.writeBytes(data);
                if (card.rsaKey == null) {
                    return sw(0x6A82);
                }
                return p2 == 1 || p2 == 2 ? sw(OK) : ok(rsa(card.rsaKey.data, card.rsaInput.toByteArray()));
            case 0xB6: // SM2 encrypt (C1C2C3) with the public key file P2
            case 0xB8: { // SM2 decrypt with the private key file P2
                file = card.files.get(p2);
                if (file == null) {
                    return sw(0x6A82);
                }
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
                engine.init(ins == 0xB6, key(file, ins == 0xB6));
                return ok(engine.processBlock(data, 0, data.length));
            }
            case 0xE2: // SM2 signature of the digest e (65 20 e) with the private key file P2: r || s
            case 0xE4: { // SM2 verification: 65 20 e 72 20 r 73 20 s with the public key file P2
                file = card.files.get(p2);
                if (file == null) {
                    return sw(0x6A82);
                }
                SM2Signer signer = sm2Signer(number(data, 2, 32));
                signer.init(ins == 0xE2, key(file, ins == 0xE2));
                if (ins == 0xE2) {
                    return ok(signer.generateSignature());
                }
                return sw(signer.verifySignature(Arrays.concatenate(Arrays.copyOfRange(data, 36, 68),
                        Arrays.copyOfRange(data, 70, 102))) ? OK : 0x9302);
            }
            default:
                return sw(0x6D00);
        }
    }

    /** RSA key files: 6E len modulus 65 03 e (LE), and 70 p, 71 q, 50 dp, 51 dq, 49 q^-1 mod p. */
    private static byte[] generateRsa(EF pub, EF pri, int bits) {
        if (pub == null || pri == null) {
            return sw(0x6A82);
        }
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsaKeyPair(bits).getPrivate();
        byte[] length = bits == 1024 ? new byte[] {(byte) 0x80} : new byte[] {(byte) 0x82, 1, 0};
        byte[] file = Arrays.concatenate(new byte[] {0x6E}, length, BigIntegers.asUnsignedByteArray(bits / 8,
                key.getModulus()), new byte[] {0x65, 3, 1, 0, 1});
        System.arraycopy(file, 0, pub.data, 0, file.length);
        BigInteger[] parts = {key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
                key.getCrtCoefficient()};
        int[] tags = {0x70, 0x71, 0x50, 0x51, 0x49};
        for (int i = 0, pos = 0; i < 5; i++, pos += 2 + bits / 16) {
            pri.data[pos] = (byte) tags[i];
            pri.data[pos + 1] = (byte) (bits / 16);
            System.arraycopy(BigIntegers.asUnsignedByteArray(bits / 16, parts[i]), 0, pri.data, pos + 2, bits / 16);
        }
        return sw(OK);
    }

    private static byte[] rsa(byte[] d, byte[] in) {
        BigInteger m = new BigInteger(1, in);
        if (d[0] == 0x70) {
            int k = d[1] & 0xFF;
            BigInteger p = number(d, 2, k);
            BigInteger q = number(d, 4 + k, k);
            BigInteger m1 = m.modPow(number(d, 6 + 2 * k, k), p);
            BigInteger m2 = m.modPow(number(d, 8 + 3 * k, k), q);
            BigInteger c = m1.subtract(m2).multiply(number(d, 10 + 4 * k, k)).mod(p).multiply(q).add(m2);
            return BigIntegers.asUnsignedByteArray(2 * k, c);
        }
        int k = d[1] == (byte) 0x80 ? 128 : 256;
        int at = k == 128 ? 2 : 4;
        BigInteger e = BigInteger.valueOf(d[at + k + 2] & 0xFF | (d[at + k + 3] & 0xFF) << 8 | (d[at + k + 4] & 0xFF) << 16);
        return BigIntegers.asUnsignedByteArray(k, m.modPow(e, number(d, at, k)));
    }

    /** The SM2 key of a file: 64 20 d, or 78 20 x 79 20 y. */
    private static CipherParameters key(EF file, boolean withRandom) {
        byte[] d = file.data;
        if (d[0] == 0x64) {
            return new ECPrivateKeyParameters(number(d, 2, 32), DOMAIN);
        }
        ECPoint q = SM2.getCurve().createPoint(number(d, 2, 32), number(d, 36, 32));
        ECPublicKeyParameters pub = new ECPublicKeyParameters(q, DOMAIN);
        return withRandom ? new ParametersWithRandom(pub, random) : pub;
    }

    private static java.security.KeyPair rsaKeyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, random);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] padded(byte[] pin) {
        byte[] value = Arrays.copyOf(pin, 16);
        java.util.Arrays.fill(value, pin.length, 16, (byte) 6);
        return value;
    }

}
