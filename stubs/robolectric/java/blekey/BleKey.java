/*
 * Stand-in for the BLE key, a device: the security key that the phone reaches over Bluetooth LE
 * (GATT service fff0, characteristic fff6 with its 2902 descriptor). It sits on Robolectric's
 * Bluetooth shadows: made for an address and a name, it takes the connectGatt of that address,
 * reads the framed packets written to fff6 (each [length, count, number, version 1] + up to 16
 * bytes, after an FF FF FF FF start mark) and answers each APDU in the same framing through
 * onCharacteristicChanged. Link events come later on the main looper, as from a radio; idle it.
 * Files, keys, PINs and tries live in memory. Plain, not a card OS: no access rules on files.
 * - PIN of role 1: "111111", 6 tries, reload key "1234567812345678". PINs come RSA-encrypted
 *   (raw, 1024 bits) under the key's transport key, with the random it gave last.
 * - Key files are 00xx. A public key is written into its file (RSA: 6E len n 65 03 e, len
 *   82 01 00 for 2048 bits; SM2: 78 20 x 79 20 y); private keys stay inside the key.
 * - SM2 ciphertext is 04 || C1 || C2 || C3 (BouncyCastle's SM2Engine); the curve is the one
 *   GetSM2Param gives, standard until SetSM2Param sets another valid one.
 * - SM1 has no package: this key's "SM1" is a plain reversible stand-in, SM4 under the key
 *   with its bytes in reverse order. Stored SM1 key 01 encrypts and 02 decrypts, both SM1_KEY.
 */
package blekey;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import simcard.SecondaryApplet;
import simcard.SimCard;

/**
 * Each BleKey keeps its own files, PINs, RSA transport key and SM2 domain, and none of this is
 * shared between instances. Written packets pile up in take until the packet whose number equals
 * its count arrives. Then answer decodes the APDU by its class and instruction bytes, and the
 * reply goes back in frames of at most 16 bytes. Key files keep the key object in Ef.key beside
 * their bytes, so the RSA and SM2 commands fetch it through key(fid) instead of parsing the file.
 * Any exception inside answer becomes 6F00.
 */
public final class BleKey {

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte[] SM1_KEY = "SM1 key of BLE 1".getBytes();
    public static final byte[] CARD_ID = "BLEKEY0000000001".getBytes();

    private static final int TRIES = 6;
    private static final byte[] OK = {(byte) 0x90, 0x00};

    /** A file: its content and, for a key file, its key. */
    private static final class Ef {
        final byte[] data;
        Object key;

        Ef(int room) {
            this.data = new byte[room];
        }
    }

    private static final class Pin {
        byte[] value;
        final byte[] reloadKey;
        int tries = TRIES;

        Pin(String value, String reloadKey) {
            this.value = pad(value.getBytes(), 16, 6);
            this.reloadKey = reloadKey.getBytes();
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Ef> files = new HashMap<>();
    private final Map<Integer, Pin> pins = new HashMap<>();
    private final BigInteger[] transport;   // n, e, d of the PIN transport key
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream digestIn = new ByteArrayOutputStream();
    private byte[] sm2Param;
    private ECDomainParameters domain;
    private byte[] sm2Id = "1234567812345678".getBytes();
    private ECPoint tempPub;
    private byte[] lastRandom;
    private int selected = -1;

    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic fff6;

    /** Puts a key with this address and name in reach of the phone's Bluetooth adapter. */
    public BleKey(Context context, String address, String name) throws Exception {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        pins.put(1, new Pin("111111", "1234567812345678"));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        java.security.KeyPair kp = gen.generateKeyPair();
        transport = new BigInteger[] {((RSAPublicKey) kp.getPublic()).getModulus(),
                ((RSAPublicKey) kp.getPublic()).getPublicExponent(),
                ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent()};
        setSm2Param(SecondaryApplet.taggedSm2Curve());
    }

    // ---- the GATT side ----

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff6 = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff6.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(fff6);
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                later(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Real Android delivers GATT callbacks asynchronously on a binder thread. This
                // stub handles the write synchronously, inside the app's write call, so every
                // notification of the answer reaches the app before its own onCharacteristicWrite.
                take(g, c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        gatt.connect();
    }

    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void take(BluetoothGatt gatt, byte[] packet) {
        if (packet.length == 4 && Arrays.equals(packet, new byte[] {-1, -1, -1, -1})) {
            in.reset();
            return;
        }
        in.write(packet, 4, packet[0]);
        if (packet[2] != packet[1]) {
            return;
        }
        byte[] answer = answer(in.toByteArray());
        in.reset();
        int count = (answer.length + 15) / 16;
        for (int no = 1; no <= count; no++) {
            int len = Math.min(16, answer.length - (no - 1) * 16);
            byte[] out = new byte[4 + len];
            out[0] = (byte) len;
            out[1] = (byte) count;
            out[2] = (byte) no;
            out[3] = 1;
            System.arraycopy(answer, (no - 1) * 16, out, 4, len);
            fff6.setValue(out);
            app.onCharacteristicChanged(gatt, fff6, out);
        }
    }

    // ---- the card side ----

    private byte[] answer(byte[] apdu) {
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int le = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length);
        try {
            switch ((apdu[0] & 0xFF) << 8 | (apdu[1] & 0xFF)) {
                case 0xBE01:
                case 0xBE02:
                    return OK;
                case 0xBE03:
                    return ok(pad("BLE 5.0 stand-in".getBytes(), 42, 0));
                case 0xBE04:
                    return ok(new byte[] {0, 80});
                case 0x0083:
                    return ok(CARD_ID);
                case 0x00B2: // P1 00: PIN transport key, 01: COS version, 04: activation (activated)
                    if (p1 == 0) {
                        return ok(rsaPublic(transport[0], transport[1]));
                    }
                    if (p1 == 1) {
                        return ok(pad("COS 1.0 of the BLE key stand-in".getBytes(), le, 0));
                    }
                    return OK;
                case 0x0084:
                    lastRandom = new byte[le];
                    random.nextBytes(lastRandom);
                    return ok(lastRandom);
                case 0x0020:
                    return triesLeft(pins.get(p2));
                case 0x0022:
                case 0x8028:
                    return pin(apdu[1] == 0x22, pins.get(p2), data);
                case 0x845E:
                    return reload(pins.get(p2), apdu);
                case 0x80E0:
                    if (files.containsKey(p1 << 8 | p2)) {
                        return sw(0x6A86);
                    }
                    files.put(p1 << 8 | p2, new Ef((data[1] & 0xFF) << 8 | (data[2] & 0xFF)));
                    return OK;
                case 0x00A4:
                    selected = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                    return files.containsKey(selected) ? OK : sw(0x6A82);
                case 0x00B0:
                case 0x00D6:
                    return binary(apdu[1] == (byte) 0xB0, p1 << 8 | p2, le, data);
                case 0x0088:
                    return symmetric(true, SM1_KEY, p2 == 1 ? 1 : p2 == 2 ? 0 : -1, p1 == 2, data);
                case 0x0087:
                    return symmetric(p2 == 0, Arrays.copyOf(data, 16), (p1 & 2) == 0 ? 1 : 0, (p1 & 1) != 0,
                            Arrays.copyOfRange(data, 16, data.length));
                case 0x80CC:
                    if (p1 == 0 && p2 == 1 && data.length == 68) {
                        tempPub = domain.getCurve().createPoint(num(data, 2, 32), num(data, 36, 32));
                        return OK;
                    }
                    return digest(MessageDigest.getInstance("SHA-1")::digest, p1, data);
                case 0x80BB:
                    return digest(this::sm3, p1, data);
                case 0x80CE:
                    return genRsa(p1, p2, le == 0 ? 1024 : 2048);
                case 0x80C6:
                case 0x80C8: {
                    BigInteger[] k = (BigInteger[]) key(p1 << 8 | p2);
                    return k == null ? sw(0x9403) : ok(fixed(num(data, 0, data.length).modPow(k[1], k[0]), data.length));
                }
                case 0x008E:
                    return ok(sm2Id);
                case 0x00DA:
                    sm2Id = Arrays.copyOfRange(data, 3, 3 + data[2]);
                    return OK;
                case 0x009E:
                    return ok(sm2Param);
                case 0x00D8:
                    return setSm2Param(data) ? OK : sw(0x6A80);
                case 0x80BE:
                    return genSm2(p1, p2);
                case 0x80B6: {
                    ECPoint q = p2 == 0 ? tempPub : (ECPoint) key(p2);
                    SM2Engine sm2 = new SM2Engine();
                    sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, domain), random));
                    return ok(sm2.processBlock(data, 0, data.length));
                }
                case 0x80B8: {
                    SM2Engine sm2 = new SM2Engine();
                    sm2.init(false, new ECPrivateKeyParameters((BigInteger) key(p2), domain));
                    return ok(sm2.processBlock(data, 0, data.length));
                }
                case 0x80E2:
                case 0x80E4: {
                    SM2Signer signer = SimCard.sm2Signer(num(data, 2, 32));
                    if (apdu[1] == (byte) 0xE2) {
                        signer.init(true, new ECPrivateKeyParameters((BigInteger) key(p2), domain));
                        return ok(signer.generateSignature());
                    }
                    signer.init(false, new ECPublicKeyParameters(p2 == 0 ? tempPub : (ECPoint) key(p2), domain));
                    byte[] rs = Arrays.copyOfRange(data, 36, 100);
                    System.arraycopy(Arrays.copyOfRange(data, 70, 102), 0, rs, 32, 32);
                    return signer.verifySignature(rs) ? OK : sw(0x6A80);
                }
                default:
                    return sw(0x6D00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private Object key(int fid) {
        Ef ef = files.get(fid);
        return ef == null ? null : ef.key;
    }

    private byte[] triesLeft(Pin pin) {
        if (pin == null) {
            return sw(0x6A88);
        }
        return pin.tries > 0 ? sw(0x63C0 | pin.tries) : sw(0x6983);
    }

    /** VerifyPIN (pin at 112) or ChangePIN (old at 96, new at 112), the random at 80 or 64. */
    private byte[] pin(boolean verify, Pin pin, byte[] data) {
        if (pin == null) {
            return sw(0x6A88);
        }
        if (pin.tries == 0) {
            return sw(0x6983);
        }
        byte[] plain = fixed(num(data, 0, 128).modPow(transport[2], transport[0]), 128);
        byte[] rnd = lastRandom;
        lastRandom = null;
        if (rnd == null || rnd.length != 16 || !Arrays.equals(rnd, Arrays.copyOfRange(plain, verify ? 80 : 64, verify ? 96 : 80))) {
            return sw(0x6A85);
        }
        if (!Arrays.equals(pin.value, Arrays.copyOfRange(plain, verify ? 112 : 96, verify ? 128 : 112))) {
            pin.tries--;
            return triesLeft(pin);
        }
        pin.tries = TRIES;
        if (!verify) {
            pin.value = Arrays.copyOfRange(plain, 112, 128);
        }
        return OK;
    }

    /** ReloadPIN: new PIN 3DES-encrypted under the reload key, MAC over the command with the last 4-byte random. */
    private byte[] reload(Pin pin, byte[] apdu) throws Exception {
        if (pin == null) {
            return sw(0x6A88);
        }
        byte[] k = Arrays.copyOf(pad(pin.reloadKey, 16, 6), 24);
        System.arraycopy(pin.reloadKey, 0, k, 16, 8);
        SecretKeySpec key = new SecretKeySpec(k, "DESede");
        byte[] rnd = lastRandom;
        lastRandom = null;
        if (rnd == null || rnd.length != 4) {
            return sw(0x6A85);
        }
        byte[] macData = Arrays.copyOf(Arrays.copyOf(apdu, 37), 40);
        macData[37] = (byte) 0x80;
        Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(rnd, 8)));
        byte[] mac = cbc.doFinal(macData);
        if (!Arrays.equals(Arrays.copyOfRange(mac, 32, 36), Arrays.copyOfRange(apdu, 37, 41))) {
            return sw(0x9302);
        }
        Cipher ecb = Cipher.getInstance("DESede/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, key);
        pin.value = Arrays.copyOf(ecb.doFinal(apdu, 5, 32), 16);
        pin.tries = TRIES;
        return OK;
    }

    private byte[] binary(boolean read, int pos, int le, byte[] data) {
        Ef ef = files.get(selected);
        if (ef == null) {
            return sw(0x6985);
        }
        int len = read ? le : data.length;
        if (pos + len > ef.data.length) {
            return sw(0x6B00);
        }
        if (read) {
            return ok(Arrays.copyOfRange(ef.data, pos, pos + len));
        }
        System.arraycopy(data, 0, ef.data, pos, len);
        return OK;
    }

    /** SM4 (or this key's SM1, see the top) over whole blocks; CBC data starts with the IV. */
    private byte[] symmetric(boolean sm1, byte[] key, int encrypt, boolean cbc, byte[] data) {
        if (encrypt < 0) {
            return sw(0x9403);
        }
        if (sm1) {
            key = key.clone();
            for (int i = 0; i < 8; i++) {
                byte t = key[i];
                key[i] = key[15 - i];
                key[15 - i] = t;
            }
        }
        BlockCipher cipher = cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine();
        cipher.init(encrypt == 1, cbc ? new ParametersWithIV(new KeyParameter(key), data, 0, 16) : new KeyParameter(key));
        int from = cbc ? 16 : 0;
        byte[] out = new byte[data.length - from];
        for (int i = 0; i < out.length; i += 16) {
            cipher.processBlock(data, from + i, out, i);
        }
        return ok(out);
    }

    private interface Hash {
        byte[] of(byte[] data) throws Exception;
    }

    /** P1 00 one go, 01 first part, 02 next part, FF last part: the digest comes with 00 and FF. */
    private byte[] digest(Hash hash, int p1, byte[] data) throws Exception {
        if (p1 == 0 || p1 == 1) {
            digestIn.reset();
        }
        digestIn.write(data);
        return p1 == 0 || p1 == 0xFF ? ok(hash.of(digestIn.toByteArray())) : OK;
    }

    private byte[] sm3(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    private Ef keyFile(int p) {
        return p == 0 ? null : files.get(p);
    }

    /** The public key goes into its file (or back when P1 is 0), the private key into its file. */
    private byte[] genRsa(int pubId, int priId, int bits) throws Exception {
        Ef pub = keyFile(pubId), pri = keyFile(priId);
        if ((pubId != 0 && pub == null) || (priId != 0 && pri == null)) {
            return sw(0x6A82);
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(bits);
        java.security.KeyPair kp = gen.generateKeyPair();
        BigInteger n = ((RSAPublicKey) kp.getPublic()).getModulus();
        BigInteger e = ((RSAPublicKey) kp.getPublic()).getPublicExponent();
        byte[] encoded = rsaPublic(n, e);
        if (pub != null && encoded.length > pub.data.length) {
            return sw(0x6A84);
        }
        if (pri != null) {
            pri.key = new BigInteger[] {n, ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent()};
        }
        if (pub == null) {
            return ok(encoded);
        }
        pub.key = new BigInteger[] {n, e};
        System.arraycopy(encoded, 0, pub.data, 0, encoded.length);
        return OK;
    }

    private byte[] genSm2(int pubId, int priId) {
        Ef pub = keyFile(pubId), pri = keyFile(priId);
        if ((pubId != 0 && pub == null) || (priId != 0 && pri == null)) {
            return sw(0x6A82);
        }
        BigInteger d = new BigInteger(256, random).mod(domain.getN().subtract(BigInteger.TWO)).add(BigInteger.ONE);
        ECPoint q = domain.getG().multiply(d).normalize();
        byte[] out = new byte[102];
        out[0] = 0x78;
        out[1] = 0x20;
        System.arraycopy(fixed(q.getAffineXCoord().toBigInteger(), 32), 0, out, 2, 32);
        out[34] = 0x79;
        out[35] = 0x20;
        System.arraycopy(fixed(q.getAffineYCoord().toBigInteger(), 32), 0, out, 36, 32);
        if (pub != null) {
            if (pub.data.length < 68) {
                return sw(0x6A84);
            }
            pub.key = q;
            System.arraycopy(out, 0, pub.data, 0, 68);
        }
        if (pri != null) {
            pri.key = d;
            return ok(Arrays.copyOf(out, 68));
        }
        out[68] = 0x64;
        out[69] = 0x20;
        System.arraycopy(fixed(d, 32), 0, out, 70, 32);
        return ok(out);
    }

    /** Takes p, a, b, n, x, y (each tag, 20, 32 bytes) when the base point lies on the curve. */
    private boolean setSm2Param(byte[] param) {
        BigInteger n = num(param, 104, 32);
        try {
            ECCurve curve = new ECCurve.Fp(num(param, 2, 32), num(param, 36, 32), num(param, 70, 32), n, BigInteger.ONE);
            domain = new ECDomainParameters(curve, curve.validatePoint(num(param, 138, 32), num(param, 172, 32)), n);
        } catch (IllegalArgumentException e) {
            return false;
        }
        sm2Param = param.clone();
        return true;
    }

    // ---- bytes ----

    private static byte[] rsaPublic(BigInteger n, BigInteger e) {
        int k = (n.bitLength() + 7) / 8;
        byte[] len = k < 256 ? new byte[] {(byte) k} : new byte[] {(byte) 0x82, (byte) (k >> 8), (byte) k};
        int h = 1 + len.length;
        byte[] out = new byte[h + k + 5];
        out[0] = 0x6E;
        System.arraycopy(len, 0, out, 1, len.length);
        System.arraycopy(fixed(n, k), 0, out, h, k);
        out[h + k] = 0x65;
        out[h + k + 1] = 3;
        System.arraycopy(fixed(e, 3), 0, out, h + k + 2, 3);
        return out;
    }

    private static BigInteger num(byte[] b, int off, int len) {
        return new BigInteger(1, Arrays.copyOfRange(b, off, off + len));
    }

    /** Big-endian, exactly len bytes. */
    private static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, b.length);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    /** The bytes padded to len with fill (06 for a PIN, 0 for text). */
    private static byte[] pad(byte[] b, int len, int fill) {
        byte[] out = Arrays.copyOf(b, len);
        Arrays.fill(out, Math.min(b.length, len), len, (byte) fill);
        return out;
    }

    private static byte[] ok(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
