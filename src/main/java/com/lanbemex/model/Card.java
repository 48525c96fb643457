/*
 * Opens a channel to a fixed applet on a secure element and sends hex APDUs over it. It also
 * offers PIN change, verify and unlock commands. While useLegacyPath is true, every transmission
 * goes through transmitSecure: commands with data are padded and get a 4-byte random plus a 4-byte
 * MAC, and each response block's random and MAC trailer is checked and stripped. Chained replies
 * (61xx, 62xx, 6Cxx and further 9000 blocks) are collected into one byte array. The PIN methods
 * leave their random in pendingRandom, and wrapCommand takes it, so an encrypted payload and its
 * MAC share the same random. The channel's open result, and async APDU results, reach listeners
 * through uiHandler.
 */
package com.lanbemex.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Keys, lengths and path flags are static and shared by every instance; the channel, readiness
 * flag and listeners belong to each instance.
 */
public class Card {
    /**
     * True routes transmitApdu and ApduThread to transmitSecure and leaves maxLe at 247; false
     * would use transmitPlain and raise maxLe to 255 in the static block.
     */
    private static boolean useLegacyPath = true;

    /**
     * In bytes: CLA, INS, P1, P2 and one Lc/Le byte; set to 5 in the static block.
     */
    private static int headerLength;

    /**
     * 247 + 8 bytes of random and MAC = 255, so an Le raised by transmitSecure still fits in one
     * byte.
     */
    private static int maxLe = 247;

    /**
     * Responses up to maxBlockLength bytes plus the status word are read as one MAC'd block;
     * longer ones are cut into chunkLength + 8 byte segments.
     */
    private static int maxBlockLength;
    private static int chunkLength;

    /**
     * Hex keys passed to CryptoUtil.encrypt to derive per-command keys: macKey for wrapCommand and
     * verifyResponseMac, encKey for encryptCommand.
     */
    private static String macKey = "E365DB24B679DF44F7BB722E11298B09";
    private static String encKey = "67E35BB692F4678AFF7416E0F0B46E33";
	/**
	 * Copied into aid by OpenSEService and handed to ChannelManager.
	 */
	private static String appletAid = "A0000000185078646A61636172642D31";

	/* Offsets of Lc and of the command data in an APDU hex string */
	private static int lcOffset = 8;
	/**
	 * Both offsets count hex characters, so 8 is byte 4 (Lc/Le) and 10 is byte 5, where the data
	 * begins.
	 */
	private static int dataOffset = 10;

    /**
     * Every MAC'd response ends in random (4) + MAC (4) + status word (2) = 10 bytes, i.e. 20 hex
     * characters, the least verifyResponseMac accepts.
     */
    private static int randomLength = 4;
	private static int macLength = 4;
	private static int statusWordLength = 2;

    /**
     * Set by the PIN methods just before SendAPDU and cleared by wrapCommand after use; when null,
     * wrapCommand draws four fresh random bytes instead.
     */
    private byte[] pendingRandom = null;

    private static final SecureRandom secureRandom = new SecureRandom();
    
    public String getSDKVersion() {

        return "Android SDK for XDJA v3.12";
    }

	static {
        // useLegacyPath is true here, so maxLe keeps 247.
        maxLe = useLegacyPath ? maxLe : 255;
		headerLength = 5;
        maxBlockLength = 256;
        chunkLength = 128;
	}

    /**
     * Return codes of the PIN methods; a positive result from pinResult is instead the count of
     * tries left.
     */
    public static final int XKR_OK = 0;
    public static final int XKR_IO_FAILED = -2;
    public static final int XKR_BACK_DATA = -4;
    public static final int XKR_KEY_LOCKED = -16;

    /**
     * What codes for uiHandler; each error code goes to the same listener method as its result
     * code, only the payload differs.
     */
    private static final int MSG_STRING_RESULT = 10;
    private static final int MSG_STRING_ERROR = 11;
    private static final int MSG_STRING_ARRAY_RESULT = 20;
    private static final int MSG_STRING_ARRAY_ERROR = 21;
    private static final int MSG_BYTES_RESULT = 30;
    private static final int MSG_BYTES_ERROR = 31;

    private StringResponse stringResponseListener = null;
    private StringArrayResponse stringArrayResponseListener = null;
    /**
     * Each sendApduAsync call replaces this, so overlapping async calls all report to the latest
     * callback.
     */
    private BytesCallback bytesCallback = null;
    private Process process;

    /**
     * Logger.printLog is static, so this switches logging for every instance.
     */
    public void setPrintLog(boolean bVal) {
        Logger.printLog = bVal;
    }

    /**
     * Like the three setters below, this writes a static ChannelManager flag that is shared by all
     * instances.
     */
    public void setHighSpeedChannel1Used(boolean bVal) {
        if (bVal)
            ChannelManager.highSpeedChannel1Used = true;
        else
            ChannelManager.highSpeedChannel1Used = false;
    }

    public void setHighSpeedChannel2Used(boolean bVal) {
        if (bVal)
            ChannelManager.highSpeedChannel2Used = true;
        else
            ChannelManager.highSpeedChannel2Used = false;
    }

    public void setLowSpeedChannel1Used(boolean bVal) {
        if (bVal)
            ChannelManager.lowSpeedChannel1Used = true;
        else
            ChannelManager.lowSpeedChannel1Used = false;
    }

    public void setLowSpeedChannel2Used(boolean bVal) {
        if (bVal)
            ChannelManager.lowSpeedChannel2Used = true;
        else
            ChannelManager.lowSpeedChannel2Used = false;
    }

    public void setHighSpeedChannel1AutoClose(boolean bVal) {
        if (bVal)
            ChannelManager.highSpeedChannel1AutoClose = true;
        else
            ChannelManager.highSpeedChannel1AutoClose = false;
    }

    /**
     * Returns at once; the open result arrives later through scSupportedCallback.isSupported on
     * uiHandler's thread, and only success sets ready.
     */
    public void OpenSEService(Context context, SCSupported callback) {
        this.context = context;
        this.scSupportedCallback = callback;
        aid = appletAid;
        Logger.log(getSDKVersion());
        initChannel();
    }

    /**
     * Acts on the channel made by initChannel, so OpenSEService must have run first.
     */
    public void CloseSEService() {
        channel.close();
    }

    public void CloseHighSpeedChannel1() {
        channel.closeHighSpeedChannel1();
    }

    /**
     * Payload is [old length][old PIN][new length][new PIN]. Example: a 4-byte old and 6-byte new
     * PIN give 12 bytes, which encryptCommand pads to 16, so Lc is "10".
     */
    public int ChangePIN(int roleId, byte[] oldPin, byte[] newPin) {
        if (ready == false) {
            Logger.log("Smart card is not ready!");
            return XKR_IO_FAILED;
        }

        byte[] message = new byte[oldPin.length + newPin.length + 2];
        message[0] = (byte) oldPin.length;
        System.arraycopy(oldPin, 0, message, 1, oldPin.length);
        message[oldPin.length + 1] = (byte) newPin.length;
        System.arraycopy(newPin, 0, message, oldPin.length + 2, newPin.length);

        // Kept so wrapCommand, reached through SendAPDU, MACs with the same random that keyed the
        // encryption.
        pendingRandom = randomBytes(randomLength);

        String cipher = encryptCommand(message, pendingRandom);

        String lcStr = Integer.toString(cipher.length() / 2, 16);
        // A roleId below 16 gives one hex digit, so "0" plus that digit forms P2 and the header is
        // four bytes.
        String txString = "B01E000" + Integer.toString(roleId, 16) + lcStr + cipher;

        return pinResult(SendAPDU(txString));
    }

    /**
     * Payload is [PIN length][PIN]. Example: a 6-byte PIN gives 7 bytes, padded to 8, so Lc
     * becomes "08".
     */
    public int VerifyPIN(int roleId, byte[] pin) {
        if (!ready) {
            Logger.log("Smart card is not ready!");
            return XKR_IO_FAILED;
        }

        byte[] message = new byte[pin.length + 1];
        message[0] = (byte) pin.length;
        System.arraycopy(pin, 0, message, 1, pin.length);

        pendingRandom = randomBytes(randomLength);

        String cipher = encryptCommand(message, pendingRandom);

        String lcStr = Integer.toString(cipher.length() / 2, 16);
        // Integer.toString drops leading zeros; Lc must take two hex characters.
        if (lcStr.length() == 1) {
            lcStr = "0" + lcStr;
        }
        String txString = "B01D000" + Integer.toString(roleId, 16) + lcStr + cipher;

        return pinResult(SendAPDU(txString));
    }

    /**
     * Same layout and flow as ChangePIN, with the PUK in place of the old PIN.
     */
    public int UnlockPIN(int roleId, byte[] puk, byte[] newPin) {
        if (!ready) {
            Logger.log("Smart card is not ready!");
            return XKR_IO_FAILED;
        }

        byte[] message = new byte[puk.length + newPin.length + 2];
        message[0] = (byte) puk.length;
        System.arraycopy(puk, 0, message, 1, puk.length);
        message[puk.length + 1] = (byte) newPin.length;
        System.arraycopy(newPin, 0, message, puk.length + 2, newPin.length);

        pendingRandom = randomBytes(randomLength);

        String cipher = encryptCommand(message, pendingRandom);

        String lcStr = Integer.toString(cipher.length() / 2, 16);
        String txString = "B01F000" + Integer.toString(roleId, 16) + lcStr + cipher;

        return pinResult(SendAPDU(txString));
    }

    /** A PIN command's answer: 0, the tries left (63Cx), locked (6983 or 63C0), or an I/O failure. */
    private int pinResult(String rxString) {
        if (rxString != null) {
            if (rxString.equals("9000")) {
                return XKR_OK;
            }
            else if (rxString.startsWith("63C") && !rxString.equals("63C0")) {
                // Takes the fourth hex character, the low nibble of SW2; "63C2" gives 2 tries
                // left.
                return Integer.valueOf(rxString.substring(statusWordLength * 2 - 1, statusWordLength * 2), 16);
            }
            else if (rxString.equals("6983") || rxString.equals("63C0")) {
                // "63C0" is excluded from the branch above, so zero tries left reports as locked.
                return XKR_KEY_LOCKED;
            }
        }

        // Reached on null or any other status word.
        return XKR_IO_FAILED;
    }

    /**
     * Takes and returns hex strings; the reply keeps its status word and is upper-cased. Returns
     * null when not ready or when transmission gives nothing.
     */
    public String SendAPDU(String txString) {
        if (ready == false) {
            Logger.log("Smart card is not ready!");
            return null;
        }

        String rxString = Logger.bytesToHex(transmitApdu(Logger.hexToBytes(txString)));

        if (rxString == null)
            return null;
        return rxString.toUpperCase();
    }

    private byte[] randomBytes(int size) {
        byte[] result = new byte[size];

        secureRandom.nextBytes(result);

        return result;
    }

    /**
     * Pads with 0xFF to a whole number of 8-byte blocks, adding a full block when the length is
     * already a multiple of 8. Example: 7 bytes pad to 8, and 8 bytes pad to 16. The message must
     * be at most 39 bytes, or the 40-byte buffer or the substring throws.
     */
    private String encryptCommand(byte[] message, byte[] random) {
        byte[] paddedMessage = new byte[40];
        Arrays.fill(paddedMessage, (byte) 0xFF);
        System.arraycopy(message, 0, paddedMessage, 0, message.length);

        int desBlock = message.length / 8 + 1;
        int bytesToCut = desBlock * 8;

        String paddedString = CryptoUtil.bytesToHex(paddedMessage).substring(0, bytesToCut * 2);

        // An 8-byte block whose last four bytes are the random, followed by its bitwise inverse,
        // is encrypted under encKey to give the key k for the payload.
        byte[] keyPrefix = {0x49, 0x32, 0x21, 0x72, 0x0D, 0x7D, 0x4D, 0x3D};
        System.arraycopy(random, 0, keyPrefix, 4, 4);
        String str = CryptoUtil.bytesToHex(keyPrefix);
        str += CryptoUtil.bytesToHex(invertBytes(keyPrefix));

        String k;
        String m;
        try {
            k = CryptoUtil.encrypt(encKey, str);
            m = CryptoUtil.encrypt(k, paddedString);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Callers use the result's length without a null check.
            return null;
        }

        return m;
    }

    /**
     * Layout is data, 4-byte random, 4-byte MAC, 2-byte SW. The data gets ISO/IEC 9797-1 method 2
     * padding. A key is derived from a fixed prefix plus the response's random and its inverse,
     * and the first 4 bytes of the last DES-CBC block must equal the MAC.
     */
    private boolean verifyResponseMac(String response) {
        if (response == null || response.length() < (randomLength + macLength + statusWordLength) * 2)
            return false;

        String message = response.substring(0, response.length() - (randomLength + macLength + statusWordLength) * 2);
        int messageLength = message.length();
        // Example: 5 data bytes get "80" and two "00" bytes to reach 8. Already aligned data, even
        // empty data, gets a whole extra block "80" followed by zeros.
        if (messageLength / 2 % 8 != 0) {
            message += "80";
            messageLength += 2;
            while (messageLength / 2 % 8 != 0) {
                message += "00";
                messageLength += 2;
            }
        }
        else {
            message += "8000000000000000";
            messageLength += 16;
        }

        // Fixed prefix for response keys, distinct from the one wrapCommand uses for commands.
        String randomStr = "58444A41";
        randomStr += response.substring(response.length() - (randomLength + macLength + statusWordLength) * 2,
            response.length() - (macLength + statusWordLength) * 2);

        byte[] randomBytes = CryptoUtil.hexToBytes(randomStr);
        String randomInvert = CryptoUtil.bytesToHex(invertBytes(randomBytes));
        randomStr += randomInvert;

        try {
            // Only the first 8 bytes (16 hex characters) of the derived value are used as the
            // single DES key.
            String k3 = CryptoUtil.encrypt(macKey, randomStr).substring(0, 16);
            String c = CryptoUtil.encryptWithIv(k3, message, "0000000000000000", "DES/CBC/NoPadding");

            String result = response.substring(response.length() - (macLength + statusWordLength) * 2, response.length() - statusWordLength * 2).toUpperCase();
            // Characters length-16 to length-8 are the first 4 bytes of the final cipher block.
            if (c != null && c.substring(c.length() - 2 * 8, c.length() - (8 - macLength) * 2).toUpperCase().equals(result))
                return true;
            else {
                Logger.log("Response: " + response);
                Logger.log("Mac Error! Mac should be: " + c.substring(c.length() - 2 * 8, c.length() - (8 - macLength) * 2).toUpperCase());
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Pads the data after the 5-byte header, MACs it under a key derived from a random, and
     * appends random + MAC with Lc raised by 8. Example: Lc 08 with 8 data bytes pads to 16, and
     * the new Lc is 8 + 4 + 4 = "10". Returns null if key derivation or encryption throws.
     */
    private String wrapCommand(String txString) {
        // Skips CLA, INS, P1, P2 and Lc; the MAC covers only the data field.
        String message = txString.substring(headerLength * 2);
        int messageLength = message.length();
        if (messageLength / 2 % 8 != 0) {
            message += "80";
            messageLength += 2;
            while (messageLength / 2 % 8 != 0) {
                message += "00";
                messageLength += 2;
            }
        }
        else {
            message += "8000000000000000";
            messageLength += 16;
        }

        byte[] keyPrefix = {0x49, 0x32, 0x21, 0x72, 0x0D, 0x7D, 0x4D, 0x3D};
        if (pendingRandom == null) {
            keyPrefix[4] = (byte) secureRandom.nextInt(256);
            keyPrefix[5] = (byte) secureRandom.nextInt(256);
            keyPrefix[6] = (byte) secureRandom.nextInt(256);
            keyPrefix[7] = (byte) secureRandom.nextInt(256);
        }
        else {
            System.arraycopy(pendingRandom, 0, keyPrefix, 4, 4);
            // Cleared so a later command without a PIN payload does not reuse this random.
            pendingRandom = null;
        }

        String str = CryptoUtil.bytesToHex(keyPrefix);
        str += CryptoUtil.bytesToHex(invertBytes(keyPrefix));

        String c;
        String k3;
        String mac;

        try {
            k3 = CryptoUtil.encrypt(macKey, str).substring(0, 16);
            c = CryptoUtil.encryptWithIv(k3, message, "0000000000000000", "DES/CBC/NoPadding");
            // Characters 8 to 16 of str are bytes 4 to 7 of keyPrefix, the random itself, so it is
            // sent ahead of the MAC.
            mac = str.substring(8, 16) + c.substring(c.length() - 16, c.length() - 16 + 8);

            // Lc is rebuilt from the real data length, not read from the original Lc byte.
            String lcStr = Integer.toString(txString.substring(dataOffset).length() / 2 + randomLength + macLength, 16).toUpperCase();
            if (lcStr.length() < 2) {
                lcStr = "0" + lcStr;
            }

            return txString.substring(0, lcOffset) + lcStr + txString.substring(dataOffset) + mac;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Flips every bit (XOR 0xFF); used to build the second half of each key-derivation block.
     */
    private byte[] invertBytes(byte[] src) {
        byte[] result = new byte[src.length];

        for (int i = 0; i < src.length; i++) {
            result[i] = (byte)(src[i] ^ 0xFF);
        }

        return result;
    }

    /**
     * What codes for the channel open result, kept apart from the MSG_ codes.
     */
    private final int OK_CODE = 0;
    private final int ERROR_CODE = 1;
    private Context context;
    private SCSupported scSupportedCallback;
	private String aid;
	private ChannelManager channel;
	/**
	 * Only set true, by the channel listener on success; every send path checks it first.
	 */
	private boolean ready;

    /**
     * A Handler built without a Looper binds to the constructing thread, so Card must be created
     * on a thread that has one, and listeners run there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OK_CODE:
                    if (scSupportedCallback != null) {
                        scSupportedCallback.isSupported(true);
                    }
                    break;
                case ERROR_CODE:
                    if (scSupportedCallback != null) {
                        scSupportedCallback.isSupported(false);
                    }
                    break;
                case MSG_STRING_RESULT:
                    if (stringResponseListener != null) {
                        stringResponseListener.stringResponse((String) msg.obj);
                    }
                    break;
                case MSG_STRING_ERROR:
                    if (stringResponseListener != null) {
                        stringResponseListener.stringResponse((String) msg.obj);
                    }
                    break;
                case MSG_STRING_ARRAY_RESULT:
                    if (stringArrayResponseListener != null) {
                        stringArrayResponseListener.stringArrayResponse((String[]) msg.obj);
                    }
                    break;
                case MSG_STRING_ARRAY_ERROR:
                    if (stringArrayResponseListener != null) {
                        stringArrayResponseListener.stringArrayResponse((String[]) msg.obj);
                    }
                    break;
                case MSG_BYTES_RESULT:
                    if (bytesCallback != null) {
                        bytesCallback.onResponse((byte[]) msg.obj);
                    }
                    break;
                case MSG_BYTES_ERROR:
                    if (bytesCallback != null) {
                        bytesCallback.onResponse((byte[]) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Closes any earlier channel first, so calling OpenSEService again does not leave two open.
     */
    private void initChannel() {
        if (channel != null) {
            channel.close();
        }

        ChannelSettings.configure(14);

        channel = new ChannelManager(context, aid, new ChannelManager.ChannelListener() {
            @Override
            public void onResult(boolean success) {
                // Starts as the error message and is replaced only on success.
                Message msg = Message.obtain(uiHandler, ERROR_CODE);
                if (success) {
                    msg = Message.obtain(uiHandler, OK_CODE);
                    // Set before the message is sent, so the isSupported(true) callback already
                    // sees ready.
                    ready = success;
                }
                msg.sendToTarget();
                Logger.log("OtiType: " + getOtiType());
            }
        });
    }

    /**
     * Turns the channel's type code into a label for logging; types 3 and 4 share a label, and
     * unknown types give "Not Support".
     */
    public String getOtiType() {
        switch(channel.getType()) {
            case ChannelManager.CHANNEL_OMA:
                return "High Speed 1";
            case ChannelManager.CHANNEL_CARRIER:
                return "High Speed 2";
            case 2:
                return "Low Speed1";
            case 3:
            case 4:
                return "Low Speed2";
            default:
                return "Not Support";
        }
    }

    /**
     * Returns the full response including its status word. Any exception from transmitSecure (size
     * checks, MAC mismatch, card errors) becomes null here.
     */
    private byte[] transmitApdu(byte[] command) {
        byte[] response = null;
        Logger.log("APDU >> " + Logger.bytesToHex(command));

        if (!ready) {
            return null;
        }

        if (!useLegacyPath) {
            return transmitPlain(command);
        } 

        try {
            response = transmitSecure(command);
            if (response != null) {
                Logger.log("APDU << " + Logger.bytesToHex(response));
            }

            return response;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * When not ready it returns without calling the callback at all.
     */
    private void sendApduAsync(byte[] command, BytesCallback callback) {
        if (!ready) {
            return;
        }

        bytesCallback = callback;

        ApduThread apduThread = new ApduThread(uiHandler, command);
        apduThread.start();
    }

    /**
     * Runs one transmission off the caller's thread and posts the result or an error with a null
     * payload to the handler.
     */
    private class ApduThread extends Thread {
        private Handler handler;
        private byte[] command;

        public ApduThread(Handler handler, byte[] command) {
            this.handler = handler;
            this.command = command;
        }

        public void run() {
            // Default message, replaced below on each path.
            Message msg = Message.obtain(handler, MSG_BYTES_ERROR);
            byte[] response = null;

            Logger.log("APDU >> " + Logger.bytesToHex(command));
            if (!useLegacyPath) {
                response = transmitPlain(command);
                if (response == null) {
                    msg = Message.obtain(handler, MSG_BYTES_ERROR, response);
                    msg.sendToTarget();
                    return;
                }
            }
            else {
                try {
                    response = transmitSecure(command);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    msg = Message.obtain(handler, MSG_BYTES_ERROR, response);
                    msg.sendToTarget();
                    return;
                }
            }

            Logger.log("APDU << " + Logger.bytesToHex(response));

            msg = Message.obtain(handler, MSG_BYTES_RESULT, response);
            msg.sendToTarget();
        }
    }

    /**
     * Same chaining as transmitSecure, but with no MAC wrapping or checking.
     */
    private byte[] transmitPlain(byte[] command) {
        String rxString;
        String txString;

        txString = Logger.bytesToHex(command);
        rxString = Logger.bytesToHex(channel.transmit(command));

        if (rxString == null) {
            return null;
        }

        // A reply that is only a status word: 61xx and 62xx mean more data, and 6Cxx asks for a
        // retry with Le = xx.
        if (rxString.length() == statusWordLength * 2) {
            if (getSw1(rxString).equals("61") || getSw1(rxString).equals("62")) {
                String fullString = "";

                while (getSw1(rxString).equals("61") || getSw1(rxString).equals("62")) {
                    if (getSw1(rxString).equals("61")) {
                        // 61xx fetches xx bytes with B0C00000xx; 62xx below uses B0C10000xx.
                        rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C00000" + getSw2(rxString))));
                    }
                    else if (getSw1(rxString).equals("62")) {
                        rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C10000" + getSw2(rxString))));
                    }
                    
                    if (rxString == null) {
                        return null;
                    }

                    fullString += stripStatusWord(rxString);
                }

                // After the chained fetches, a reply with data and 9000 leads to B0C1000000
                // requests until a reply is short or not 9000.
                while (rxString.length() > (randomLength + macLength + statusWordLength)* 2 && getStatusWord(rxString).equals("9000")) {
                    rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000")));

                    if (rxString == null) {
                        break;
                    }

                    if (getSw1(rxString).equals("6C")) {
                        // 6Cxx repeats the follow-up request with Le set to xx.
                        rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000" + getSw2(rxString))));
                        if (rxString == null) {
                            break;
                        }
                    }

                    fullString += stripStatusWord(rxString);
                }

                // getStatusWord("9000") returns "9000" itself, so the result ends in 9000 whatever
                // the last reply's status was.
                fullString += getStatusWord("9000");
                return Logger.hexToBytes(fullString);

            }
            else if (getSw1(rxString).equals("6C")) {
                // Resends the first four bytes of the original command with SW2 as Le. Example:
                // header-only command 00B0000000 answered 6C10 becomes 00B0000010.
                txString = Logger.bytesToHex(command).substring(0, lcOffset) + getSw2(rxString);
                rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes(txString)));

                if (rxString != null) {
                    return Logger.hexToBytes(rxString);
                }
                else {
                    return null;
                }
            }
            else {
                return Logger.hexToBytes(rxString);
            }
        }
        else if (rxString.length() > statusWordLength * 2) {
            // Only commands with data and a 9000 reply carrying data enter the continuation loop.
            if (txString.length() / 2 > headerLength && getStatusWord(rxString).equals("9000")) {
                String fullString = "";

                while (rxString.length() > statusWordLength * 2 && getStatusWord(rxString).equals("9000")) {
                    fullString += stripStatusWord(rxString);

                    rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000")));

                    if (rxString == null) {
                        break;
                    }

                    if (getSw1(rxString).equals("6C")) {
                        rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000" + getSw2(rxString))));
                        if (rxString == null) {
                            break;
                        }
                    }
                    else if (rxString.length() == statusWordLength * 2) {
                        // A status-only reply ends the loop, and its status word is not added.
                        break;
                    }
                }

                fullString += getStatusWord("9000");
                return Logger.hexToBytes(fullString);
            }
            else {
                return Logger.hexToBytes(rxString);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Checks size, then sends header-only commands with a raised Le or wraps commands that carry
     * data. It verifies and strips the MAC trailer of every block, and throws on any failure.
     */
    private byte[] transmitSecure(byte[] command) throws Exception {
        String txString;
        String rxString;

        txString = Logger.bytesToHex(command);

        // 255 + 5 - 8 = 252 bytes, the largest command that still fits once 8 bytes of random and
        // MAC are added.
        if (txString.length() / 2 > 255 + headerLength - (randomLength + macLength)) {
            throw new Exception("APDU command can't be larger than 252 bytes!");
        }
        if (txString.length() / 2 < headerLength) {
            throw new Exception("APDU command can't be less than 5 bytes!");
        }
        if (txString.length() % 2 > 0) {
            throw new Exception("APDU command format error!");
        }

        // Header-only command: byte 4 is Le.
        if (txString.length() / 2 == headerLength) {
            int le = Integer.valueOf(txString.substring(lcOffset, dataOffset), 16);

            if (le > maxLe) {
                throw new Exception("Le can't be larger than 247 bytes!");
            }

            // Le 0 is sent unchanged; otherwise room for the random and MAC is added, e.g. 0x20
            // becomes 0x28.
            if (le > 0) {
                le += (randomLength + macLength);
                txString = txString.substring(0, lcOffset) + Logger.intToHex(le);
            }

            rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes(txString)));

            if (rxString == null) {
                throw new Exception("Card response error!");
            }

            if (rxString.length() == statusWordLength * 2) {
                if (getSw1(rxString).equals("61") || getSw1(rxString).equals("62")) {
                    String fullString = "";

                    while (getSw1(rxString).equals("61") || getSw1(rxString).equals("62")) {
                        if (getSw1(rxString).equals("61")) {
                            rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C00000" + getSw2(rxString))));
                        }
                        else if (getSw1(rxString).equals("62")) {
                            rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C10000" + getSw2(rxString))));
                        }

                        if (rxString == null) {
                            throw new Exception("Card response error!");
                        }
                        else if (rxString.length() == statusWordLength * 2) {
                            return Logger.hexToBytes(rxString);
                        }
                        
                        if (verifyResponseMac(rxString)) {
                            fullString += stripMac(rxString);
                        }
                        else {
                            throw new Exception("Verify Mac failed!");
                        }
                    }

                    // Unlike transmitPlain, the status word of the last block received is kept.
                    fullString += getStatusWord(rxString);
                    return Logger.hexToBytes(fullString);

                }
                else if (getSw1(rxString).equals("6C")) {
                    // Built from the original command, not the Le-raised one.
                    txString = Logger.bytesToHex(command).substring(0, lcOffset) + getSw2(rxString);
                    rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes(txString)));

                    if (rxString == null) {
                        throw new Exception("Card response error!");
                    }
                    else if (rxString.length() == statusWordLength * 2) {
                        return Logger.hexToBytes(rxString);
                    }

                    if (verifyResponseMac(rxString)) {
                        txString = stripMac(rxString) + getStatusWord(rxString);
                        return Logger.hexToBytes(txString);
                    }
                    else {
                        throw new Exception("Verify Mac failed!");
                    }
                }
                else {
                    return Logger.hexToBytes(rxString);
                }
            }
            else if (rxString.length() > (randomLength + macLength + statusWordLength) * 2) {
                if (verifyResponseMac(rxString)) {
                    return Logger.hexToBytes(stripMac(rxString) + getStatusWord(rxString));
                }
                else {
                    throw new Exception("Verify Mac failed!");
                }
            }
            else {
                throw new Exception("Card response error!");
            }
        }
        else {
            // Commands with data are MAC-wrapped first, using pendingRandom if a PIN method set
            // it.
            rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes(wrapCommand(txString))));

            if (rxString == null) {
                throw new Exception("Card response error!");
            }

            if (rxString.length() == statusWordLength * 2) {
                if (getSw1(rxString).equals("61") || getSw1(rxString).equals("62")) {
                    String fullString = "";

                    while (getSw1(rxString).equals("61") || getSw1(rxString).equals("62")) {
                        if (getSw1(rxString).equals("61")) {
                            rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C00000" + getSw2(rxString))));
                        }
                        else if (getSw1(rxString).equals("62")) {
                            rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C10000" + getSw2(rxString))));
                        }

                        if (rxString == null) {
                            throw new Exception("Card response error!");
                        }
                        else if (rxString.length() == statusWordLength * 2) {
                            return Logger.hexToBytes(rxString);
                        }

                        if (verifyResponseMac(rxString)) {
                            fullString += stripMac(rxString);
                        }
                        else {
                            throw new Exception("Verify Mac failed!");
                        }
                    }

                    // Further B0C1 requests follow, each verified, while the latest reply carries
                    // data and 9000.
                    while (rxString.length() > (randomLength + macLength + statusWordLength) * 2 && getStatusWord(rxString).equals("9000")) {
                        rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000")));

                        if (rxString == null) {
                            break;
                        }

                        if (getSw1(rxString).equals("6C")) {
                            rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000" + getSw2(rxString))));
                            if (rxString == null) {
                                break;
                            }
                        }
                        else if (rxString.length() == statusWordLength * 2) {
                            break;
                        }

                        if (verifyResponseMac(rxString)) {
                            fullString += stripMac(rxString);
                        }
                        else {
                            throw new Exception("Verify Mac failed!"); }
                    }

                    fullString += getStatusWord("9000");
                    return Logger.hexToBytes(fullString);

                }
                else if (getSw1(rxString).equals("6C")) {
                    txString = Logger.bytesToHex(command).substring(0, lcOffset) + getSw2(rxString);
                    rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes(txString)));

                    if (rxString == null) {
                        throw new Exception("Card response error!");
                    }
                    else if (rxString.length() == statusWordLength * 2) {
                        return Logger.hexToBytes(rxString);
                    }

                    if (verifyResponseMac(rxString)) {
                        txString = stripMac(rxString) + getStatusWord(rxString);
                        return Logger.hexToBytes(txString);
                    }
                    else {
                        throw new Exception("Verify Mac failed!");
                    }
                }
                else {
                    return Logger.hexToBytes(rxString);
                }
            }
            else if (rxString.length() > (randomLength + macLength + statusWordLength)*2 && rxString.length() <= (maxBlockLength + statusWordLength) * 2) {
                String fullString = "";

                while (rxString.length() > (randomLength + macLength + statusWordLength) * 2 && getStatusWord(rxString).equals("9000")) {
                    if (verifyResponseMac(rxString)) {
                        fullString += stripMac(rxString);
                    }
                    else {
                        throw new Exception("Verify Mac failed!");
                    }

                    rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000")));

                    if (rxString == null) {
                        break;
                    }

                    if (getSw1(rxString).equals("6C")) {
                        rxString = Logger.bytesToHex(channel.transmit(Logger.hexToBytes("B0C1000000" + getSw2(rxString))));
                        if (rxString == null) {
                            break;
                        }
                    }
                }

                fullString += getStatusWord("9000");
                return Logger.hexToBytes(fullString);
            }
            else if (rxString.length() > (maxBlockLength + statusWordLength) * 2) {
                String temp;
                String fullString = "";

                for (int i = 0; i < rxString.length() - statusWordLength * 2; i += ((chunkLength + randomLength + macLength) * 2)) {
                    if (i + ((chunkLength + randomLength + macLength) * 2) <= rxString.length() - statusWordLength * 2) { 
                        temp = rxString.substring(i, i + ((chunkLength + randomLength + macLength) * 2)) + "9000"; 
                    }
                    else {
                        // The last short segment keeps the real status word.
                        temp = rxString.substring(i);
                    }

                    if (verifyResponseMac(temp)) {
                        fullString += temp.substring(0, temp.length() - (randomLength + macLength + statusWordLength) * 2);
                    }
                    else {
                        throw new Exception("Verify Mac failed!");
                    }
                }

                fullString += getStatusWord(rxString);
                return Logger.hexToBytes(fullString);
            }
            else {
                throw new Exception("Card response error!");
            }
        }
    }

    /**
     * Last four hex characters; empty for shorter input.
     */
    private String getStatusWord(String rxString) {
        if (rxString.length() < statusWordLength * 2) {
            return "";
        }

        return rxString.substring(rxString.length() - statusWordLength * 2);
    }

    /**
     * First byte of the trailing status word; empty when the input has fewer than four characters.
     */
    private String getSw1(String rxString) {
        if (rxString.length() < statusWordLength * 2) {
            return "";
        }

        return rxString.substring(rxString.length() - statusWordLength * 2, rxString.length() - statusWordLength * 2 + 2);
    }

    private String getSw2(String rxString) {
        if (rxString.length() < statusWordLength * 2) {
            return "";
        }

        return rxString.substring(rxString.length() - statusWordLength * 2 + 2);
    }

    private String stripStatusWord(String rxString) {
        if (rxString.length() < statusWordLength * 2) {
            return "";
        }

        return rxString.substring(0, rxString.length() - statusWordLength * 2);
    }

    /**
     * Drops the 20-character trailer of random, MAC and status word; empty for shorter input.
     */
    private String stripMac(String rxString) {
        if (rxString.length() < (randomLength + macLength + statusWordLength) * 2) {
            return "";
        }

        return rxString.substring(0, rxString.length() - (randomLength + macLength + statusWordLength) * 2);
    }

    /**
     * Called once for each channel open with whether the channel opened.
     */
    public interface SCSupported{
        void isSupported(boolean bVal);
    }

    public interface StringResponse{
        void stringResponse(String strVal);
    }

    public interface StringArrayResponse{
        void stringArrayResponse(String[] strArrVal);
    }
}
