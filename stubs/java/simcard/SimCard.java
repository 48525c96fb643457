/*
 * Stand-in for the SIM overlay card, a device: the card in the phone's SIM slot that the OMAPI
 * stand-in (org.simalliance.openmobileapi) reaches. It holds applets by AID; selecting one opens
 * a new instance on a logical channel. The applets themselves answer their commands. By default
 * it holds the primary applet (PrimaryApplet) and the secondary one (SecondaryApplet).
 */
package simcard;

import java.io.IOException;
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
        StringBuilder hex = new StringBuilder();
        for (byte b : aid) {
            hex.append(String.format("%02X", b));
        }
        Supplier<Applet> applet = applets.get(hex.toString());
        return applet == null ? null : applet.get();
    }
}
