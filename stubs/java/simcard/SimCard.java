/*
 * Stand-in for the SIM overlay card, a device: the card in the phone's SIM slot that the OMAPI
 * stand-in (org.simalliance.openmobileapi) reaches. It holds applets by AID; selecting one opens
 * a new instance on a logical channel. The applets themselves answer their commands. By default
 * it holds the primary applet (PrimaryApplet) and the secondary one (SecondaryApplet). The
 * file, byte and SM2 signer helpers below serve both applets; the BLE key stand-in signs with the
 * last one too.
 */
package simcard;

import com.ralvalor.covercard.HexUtils;

import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class SimCard {

    /** One applet selected on a logical channel: takes a command APDU, gives the response. */
    public interface Applet {
        byte[] transmit(byte[] apdu) throws IOException;
    }

    private static final Map<String, Supplier<Applet>> applets = new ConcurrentHashMap<>();
    /** The card's ATR, with the fragment that OmaService looks for. */
    private static final byte[] ATR = {0x3B, (byte) 0x9F, (byte) 0x95, (byte) 0x80, 0x1F, (byte) 0xC7, (byte) 0x80,
            0x31, (byte) 0xE0, 0x73, (byte) 0xFA, 0x21, 0x1B, 0x67};
    static final int OK = 0x9000;
    // Before the static block, whose applets draw on it.
    private static final SecureRandom random = new SecureRandom();

    static {
        // The default card's applets.
        install(PrimaryApplet.AID, PrimaryApplet.newCard());
        install(SecondaryApplet.AID, SecondaryApplet.newCard());
    }

    private SimCard() {
    }

    /** Puts an applet on the card under its AID (hex); null takes it off. */
    public static void install(String aidHex, Supplier<Applet> applet) {
        if (applet == null) {
            applets.remove(aidHex.toUpperCase());
        } else {
            applets.put(aidHex.toUpperCase(), applet);
        }
    }

    public static byte[] getAtr() {
        return ATR.clone();
    }

    /** A new instance of the applet under this AID, or null when the card has none. */
    public static Applet select(byte[] aid) {
        Supplier<Applet> applet = applets.get(HexUtils.bytesToHex(aid, aid.length));
        return applet == null ? null : applet.get();
    }

    /** A file: its header as the applet's CREATE FILE gave it (type, room in bytes 1-2, access...) and its data. */
    static final class EF {
        final byte[] info;
        final byte[] data;

        EF(byte[] info) {
            this.info = info;
            data = new byte[(info[1] & 0xFF) << 8 | info[2] & 0xFF];
        }
    }

    /** Read binary (length le) or update binary (the data) of the selected file at the offset. */
    static byte[] binary(EF selected, boolean read, int offset, int le, byte[] data) {
        int length = read ? le : data.length;
        if (selected == null) {
            return sw(0x6A82);
        }
        if (offset + length > selected.data.length) {
            return sw(0x6B00);
        }
        if (read) {
            return ok(Arrays.copyOfRange(selected.data, offset, offset + length));
        }
        System.arraycopy(data, 0, selected.data, offset, length);
        return sw(OK);
    }

    static int fid(byte[] d, int offset) {
        return (d[offset] & 0xFF) << 8 | d[offset + 1] & 0xFF;
    }

    static BigInteger number(byte[] d, int offset, int length) {
        return new BigInteger(1, Arrays.copyOfRange(d, offset, offset + length));
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static byte[] ok(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    /** BouncyCastle's SM2 signer over the digest e as given (its calculateE gives e): r || s. */
    public static SM2Signer sm2Signer(BigInteger e) {
        return new SM2Signer(PlainDSAEncoding.INSTANCE) {
            @Override
            protected BigInteger calculateE(BigInteger n, byte[] message) {
                return e;
            }
        };
    }
}
