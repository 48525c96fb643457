/*
 * Wraps a smart-card applet behind PIN commands and a raw APDU call. OpenSEService stores the
 * context and listener, then builds a ChannelManager for the fixed applet AID. Its ready callback
 * posts to uiHandler, which reports support to the listener, and it sets the ready flag that the
 * PIN methods and SendAPDU check first. The PIN methods encrypt their PIN block under a fresh IV
 * kept in pendingIv, then pass through SendAPDU and transmitApdu. In secure mode, transmitSecure
 * MACs outgoing data with wrapCommand, which consumes that same IV, and checks reply MACs with
 * verifyMac; otherwise transmitPlain sends the bytes unchanged.
 */
package com.lanbemex.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;

public class Card {
    /**
     * Result codes of the PIN methods. Those methods can also return a positive value: the
     * remaining-tries digit from a 63Cx status word.
     */
    public static final int XKR_OK = 0; // 成功
    public static final int XKR_IO_FAILED = -2; // I/O Error
    public static final int XKR_BACK_DATA = -4;
    public static final int XKR_KEY_LOCKED = -16; // 金鑰已鎖定(代表剩餘驗證次數已就絕)

    /**
     * Chooses between transmitSecure and transmitPlain in transmitApdu and ApduThread. maxLe is
     * computed from this value once, when the class is initialised, so changing the value later
     * leaves maxLe as it was.
     */
    private static boolean secureMode = true; // 開啟保護密碼功能時，去設定secureMode為true，否則設為false
    /**
     * Byte counts. They are applied to hex strings, so the code doubles them: a 5-byte header (CLA
     * INS P1 P2 Lc or Le), then for each secured reply a 4-byte IV, a 4-byte MAC and a 2-byte
     * status word at the end.
     */
    private static int APDU_HEADER_LENGTH = 5;
    private static int ivLength = 4;
    private static int macLength = 4;
    private static int SW_LENGTH = 2;
    /**
     * Offsets in hex characters, not bytes. Characters 8 and 9 hold the fifth header byte (Lc or
     * Le), and command data starts at character 10.
     */
    private static int LC_OFFSET = 8;
    private static int DATA_OFFSET = 10;

    /**
     * Hex key strings given to CryptoUtil.encryptEcb to derive the per-command session keys:
     * macKey for the MAC keys, encKey for the PIN encryption key.
     */
    private static String macKey = "MAC_KEY_PLACEHOLDER";
    private static String encKey = "ENC_KEY_PLACEHOLDER";

    /**
     * Applet identifier copied into aidValue by OpenSEService and passed to ChannelManager when
     * the logical channel is opened.
     */
    private static String appletAid = "A0000000185078646A61636172642D31"; // Hardcode

    // used by Secure Mode
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * IV shared between a PIN method's encryptCommand call and the wrapCommand call that MACs the
     * same APDU. wrapCommand clears it after use and draws a fresh random IV when it is null, so a
     * stored value is used at most once.
     */
    private byte[] pendingIv = null;
    /**
     * Largest Le accepted for a header-only command. In secure mode the card's 255 reply bytes
     * must also hold an 8-byte IV and MAC, which leaves 255 - 8 = 247.
     */
    private static int maxLe = secureMode ? 247 : 255;
    /**
     * Data bytes per MAC-protected segment when transmitSecure splits a long reply. Each segment
     * is 128 + 4 + 4 = 136 bytes, or 272 hex characters.
     */
    private static int maxSegmentLength = 128;

    // Threads' message
    private static final int MSG_STRING_RESPONSE = 10;
    /**
     * Message codes for uiHandler. Both codes of each pair reach the same callback, so either one
     * can be used to post a result of that kind.
     */
    private static final int MSG_STRING_RESPONSE_ALT = 11;

    private static final int MSG_ARRAY_RESPONSE = 20;
    private static final int MSG_ARRAY_RESPONSE_ALT = 21;

    /**
     * MSG_BYTES_ERROR reaches the same onResponse as a success. ApduThread posts it without an
     * object, so the callback then gets null instead of bytes.
     */
    private static final int MSG_BYTES_RESPONSE = 30;
    private static final int MSG_BYTES_ERROR = 31;

    // Callbacks
    private StringResponse stringCallback = null;
    /**
     * uiHandler drops a message whose callback field is still null.
     */
    private StringArrayResponse stringArrayCallback = null;
    /**
     * Replaced on every sendApduAsync call, so a response posted after that goes to the latest
     * callback only.
     */
    private ResponseCallback bytesCallback = null;

    /**
     * Holds the last logcat process started by setPrintLog, so that turning logging off can
     * destroy it.
     */
    private Process logProcess;

    /**
     * Sets CardUtil.logEnabled. When it is enabled, the method clears the logcat buffer and starts
     * a logcat that writes timestamped lines to a file on /sdcard. The file name is built from
     * year, month, day, hour, minute and second, each zero-padded. The month has 1 added because
     * Calendar counts months from zero. When it is disabled, the running logcat is stopped.
     */
    public void setPrintLog(boolean isPrint) {
        CardUtil.logEnabled = isPrint;
        if(isPrint) {
            try {
                // This Process is overwritten by the next exec. Only the file-writing logcat is
                // kept for destroy.
                logProcess = Runtime.getRuntime().exec(String.format("logcat -c"));
                Calendar c = Calendar.getInstance();
                String file = String.format("/sdcard/MyApp_Log_%04d%02d%02d_%02d%02d%02d.log",
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                logProcess = Runtime.getRuntime().exec(String.format("logcat -v time -f %s", file));
            } catch (Exception e) {
                // A failure to start logcat is only printed. CardUtil.logEnabled stays true.
                e.printStackTrace();
            }
        }else{
            if(logProcess != null) {logProcess.destroy();}
        }
    }

    /**
     * 建立與Secure Element實體的連接
     * @param context 上下文對象
     * @param supportListener 載入Secure Element後，會透過此回呼介面通知結果。
     */
    public void OpenSEService(Context context, SCSupported supportListener) {
        // All three fields must be set before initService runs, because it reads context and
        // aidValue to build the ChannelManager and its callback uses supportListener.
        this.context = context;
        this.supportListener = supportListener;
        this.aidValue = appletAid;
        initService();
    }

    /**
     * 處理關閉SeService動作
     */
    public void CloseSEService() {
        // otiLink is created in OpenSEService, so this needs that call to have run first.
        this.otiLink.shutdown();
    }

    /**
     * 變更PIN碼 {@link SendAPDU}
     * @param id 密碼代號
     * @param newPIN 新密碼
     * @param oldPIN 舊密碼
     * @return {@link Card#XKR_OK} {@link Card#XKR_IO_FAILED} {@link Card#XKR_KEY_LOCKED}
     */
    public int ChangePIN(int id, byte[] oldPIN, byte[] newPIN) {
        // Returns before any IV is drawn, so pendingIv is left untouched while the channel is not
        // open.
        if (!ready) {
            CardUtil.log("Smart card is not ready!");
            return XKR_IO_FAILED;
        }
        // The body is length-prefixed: [old length][old PIN][new length][new PIN]. For a 4-byte
        // old PIN and a 6-byte new PIN that is 1 + 4 + 1 + 6 = 12 bytes.
        byte[] newAPDU = new byte[oldPIN.length + newPIN.length + 2];
        newAPDU[0] = (byte) oldPIN.length;
        System.arraycopy(oldPIN, 0, newAPDU, 1, oldPIN.length);
        newAPDU[oldPIN.length + 1] = (byte) newPIN.length;
        System.arraycopy(newPIN, 0, newAPDU,
                oldPIN.length + 2, newPIN.length);
        // The IV is kept in pendingIv so that wrapCommand, reached through SendAPDU in secure
        // mode, builds its MAC key from the same four bytes used here.
        pendingIv = randomBytes(ivLength);
        String encCommand = encryptCommand(newAPDU, pendingIv);
        // Lc is the ciphertext length in bytes, written as two hex digits. A 12-byte body pads to
        // 16 bytes, which is 32 hex characters, so Lc is "10".
        String encCommandLength = Integer.toString(
                encCommand.length() / 2, 16);
        if (encCommandLength.length() == 1)
            encCommandLength = "0" + encCommandLength;
        // The header is CLA B0, INS 1E, P1 00, and P2 formed as "0" followed by the id in hex.
        // This gives a single P2 byte only for ids 0 to 15.
        String command = "B01E000" + Integer.toString(id, 16)
                + encCommandLength + encCommand;
        String response = SendAPDU(command);
        if (response != null) {
            // Status words are compared as upper-case hex, which SendAPDU guarantees.
            if (response.equals("9000")) {
                return XKR_OK;
            }
            else if (response.startsWith("63C") && !response.equals("63C0")) {
                // A 63Cx status reports x tries left, so the last hex digit is returned: 63C2
                // gives 2. These values are kept apart from the zero and negative result codes.
                return Integer.valueOf(response.substring(SW_LENGTH * 2 - 1, SW_LENGTH * 2), 16);
            }
            else if (response.equals("6983") || response.equals("63C0")) {
                // 6983 and 63C0 both mean no tries remain.
                return XKR_KEY_LOCKED;
            }
        }
        // Reached on a null reply or on any status word not handled above.
        return XKR_IO_FAILED;
    }

    /**
     * 驗證PIN碼{@link SendAPDU}
     * @param id 密碼代號
     * @param PIN 密碼
     * @return {@link Card#XKR_OK} {@link Card#XKR_IO_FAILED} {@link Card#XKR_KEY_LOCKED}
     */
    public int VerifyPIN(int id, byte[] PIN) {
        if (!ready) {
            CardUtil.log("Smart card is not ready!");
            return XKR_IO_FAILED;
        }
        // The body is [length][PIN]. A 6-byte PIN gives 7 bytes, which encryptCommand pads to 8.
        byte[] newAPDU = new byte[PIN.length + 1];
        newAPDU[0] = (byte) PIN.length;
        System.arraycopy(PIN, 0, newAPDU, 1, PIN.length);
        pendingIv = randomBytes(ivLength);
        String encCommand = encryptCommand(newAPDU, pendingIv);
        String encCommandLength = Integer.toString(
                encCommand.length() / 2, 16);
        if (encCommandLength.length() == 1)
            encCommandLength = "0" + encCommandLength;
        // Same header shape as ChangePIN, with INS 1D.
        String command = "B01D000" + Integer.toString(id, 16)
                + encCommandLength + encCommand;
        String response = SendAPDU(command);
        if (response != null) {
            if (response.equals("9000")) {
                return XKR_OK;
            }
            else if (response.startsWith("63C") && !response.equals("63C0")) {
                // Same 63Cx handling as ChangePIN: 63C1 returns 1.
                return Integer.valueOf(response.substring(SW_LENGTH * 2 - 1, SW_LENGTH * 2), 16);
            }
            else if (response.equals("6983") || response.equals("63C0")) {
                return XKR_KEY_LOCKED;
            }
        }
        return XKR_IO_FAILED;
    }

    /**
     * 解鎖PIN碼
     * @param id 解鎖碼代號
     * @param unblockPIN 輸入的解鎖碼(PUK)
     * @param newPIN 新密碼
     * @return {@link Card#XKR_OK} {@link Card#XKR_KEY_LOCKED} {@link Card#XKR_IO_FAILED}
     */
    public int UnlockPIN(int id, byte[] unblockPIN, byte[] newPIN) {
        if (!ready) {
            CardUtil.log("Smart card is not ready!");
            return XKR_IO_FAILED;
        }
        // Same two-field layout as ChangePIN, with the unblock code first and the new PIN second.
        byte[] newAPDU = new byte[unblockPIN.length + newPIN.length + 2];
        newAPDU[0] = (byte) unblockPIN.length;
        System.arraycopy(unblockPIN, 0, newAPDU, 1, unblockPIN.length);
        newAPDU[unblockPIN.length + 1] = (byte) newPIN.length;
        System.arraycopy(newPIN, 0, newAPDU,
                unblockPIN.length + 2, newPIN.length);
        pendingIv = randomBytes(ivLength);
        String encCommand = encryptCommand(newAPDU, pendingIv);
        String encCommandLength = Integer.toString(
                encCommand.length() / 2, 16);
        if (encCommandLength.length() == 1)
            encCommandLength = "0" + encCommandLength;
        // Same header shape as ChangePIN, with INS 1F.
        String command = "B01F000" + Integer.toString(id, 16)
                + encCommandLength + encCommand;
        String response = SendAPDU(command);
        if (response != null) {
            if (response.equals("9000")) {
                return XKR_OK;
            }
            else if (response.startsWith("63C") && !response.equals("63C0")) {
                return Integer.valueOf(response.substring(SW_LENGTH * 2 - 1, SW_LENGTH * 2), 16);
            }
            else if (response.equals("6983") || response.equals("63C0")) {
                return XKR_KEY_LOCKED;
            }
        }
        return XKR_IO_FAILED;
    }

    /**
     * 發送自定義的APDU命令
     * @param apduCommand 使用String型別
     * @return 回應此指令的結果
     */
    public String SendAPDU(String apduCommand) {
        // Returns null here, not an error code. The PIN methods treat null as XKR_IO_FAILED.
        if (!ready) {
            CardUtil.log("Smart card is not ready!");
            return null;
        }
        // The caller's hex is parsed as given. transmitApdu then sends it with plain or secure
        // transport, depending on secureMode.
        byte[] command = CardUtil.fromHex(apduCommand);
        String response = CardUtil.toHex(transmitApdu(command));
        if (response == null)
            return null;
        // Upper-casing lets callers match status words such as "9000" or the "63C" prefix with
        // exact string comparisons.
        return response.toUpperCase();
    }

    /**
     * Fills a new array from the shared SecureRandom. It is used for the 4-byte IVs.
     */
    private byte[] randomBytes(int length) {
        byte[] r = new byte[length];
        secureRandom.nextBytes(r);
        return r;
    }

    private String encryptCommand(byte[] command, byte[] iv) {
        // The fixed 40-byte buffer limits the body to 40 bytes, because arraycopy throws for
        // longer input. For ChangePIN and UnlockPIN this means the two PINs can total at most 38
        // bytes.
        byte[] paddedData = new byte[40];
        // The buffer is filled before the copy, so every byte after the body stays 0xFF and serves
        // as padding.
        Arrays.fill(paddedData, (byte) 0xFF);
        System.arraycopy(command, 0, paddedData, 0, command.length);
        // Rounds up to the next multiple of 8 and always adds at least one padding byte: 7 bytes
        // give 8, 8 give 16, 12 give 16.
        int dataLength = (command.length / 8 + 1) * 8;
        String paddedString = CryptoUtil.toHex(paddedData).substring(0,
                dataLength * 2);
        // The key input is a fixed four-byte prefix followed by the four IV bytes. Appending its
        // bitwise complement gives the 16-byte block that is encrypted below.
        byte[] keyPrefix = new byte[8];
        keyPrefix[0] = 'X';
        keyPrefix[1] = 'D';
        keyPrefix[2] = 'J';
        keyPrefix[3] = 'A';
        System.arraycopy(iv, 0, keyPrefix, 4, 4);
        String eKey = CryptoUtil.toHex(keyPrefix);
        String eKey2 = eKey + CryptoUtil.toHex(complement(keyPrefix));
        String encryptedString = null;
        try {
            // Two steps: the key block is ECB-encrypted under encKey, and the result becomes the
            // key used to ECB-encrypt the padded body.
            eKey2 = CryptoUtil.encryptEcb(encKey, eKey2);
            encryptedString = CryptoUtil.encryptEcb(eKey2, paddedString);
        } catch (Exception ex) {
            // On a crypto exception the trace is printed and null is returned.
            ex.printStackTrace();
        }
        return encryptedString;
    }

    /*
     * 回覆資料的MAC驗證
     */
    private boolean verifyMac(String response) {
        // A reply needs at least an IV, a MAC and a status word, 10 bytes or 20 hex characters.
        // Anything shorter fails without any decryption.
        if (response.length() < (ivLength + macLength + SW_LENGTH) * 2)
            return false;
        // Extract data from response
        String responseData = response.substring(0, response.length()
                - (ivLength + macLength + SW_LENGTH) * 2);
        // Pads with 0x80 and then zeros up to a multiple of 8 bytes. Aligned data gets a full
        // extra block. For example, 5 data bytes get 80 00 00 and become 8; 8 data bytes become
        // 16.
        int dataLength = responseData.length();
        if (dataLength / 2 % 8 != 0) {
            responseData += "80";
            dataLength += 2;
            while (dataLength / 2 % 8 != 0) {
                responseData += "00";
                dataLength += 2;
            }
        } else {
            responseData += "8000000000000000";
            dataLength += 16;
        }
        // Build MAC key input from the IV in the response
        String macKeyData = "58444A41"
                + response.substring(response.length()
                - (ivLength + macLength + SW_LENGTH) * 2,
                response.length() - (macLength + SW_LENGTH) * 2);
        // The key input is the fixed prefix plus the four IV bytes taken from just before the MAC
        // in the reply. Its complement is appended to make 16 bytes, matching how wrapCommand
        // derives its key.
        byte[] macKeyBytes = CryptoUtil.fromHex(macKeyData);
        String macKey2 = macKeyData
                + CryptoUtil.toHex(complement(macKeyBytes));
        String decData = null;
        try {
            // Use macKey for DES
            String eKey2 = CryptoUtil.encryptEcb(macKey, macKey2);
            // use first 8 bytes for CBC-DES
            eKey2 = eKey2.substring(0, 16);
            // CBC over the padded data with a zero IV. The expected MAC is the first four bytes of
            // the last cipher block.
            decData = CryptoUtil.crypt(eKey2, responseData,
                    "0000000000000000", "DES/CBC/NoPadding");
            // That value is compared, ignoring case, with the four MAC bytes just before the
            // status word.
            if (decData != null
                    && decData.substring(decData.length() - 16,
                    decData.length() - (16 - macLength * 2))
                    .toUpperCase()
                    .equals(response
                            .substring(response.length()
                                            - (macLength + SW_LENGTH) * 2,
                                    response.length() - SW_LENGTH * 2)
                            .toUpperCase()))
                return true;
            else
                return false;
        } catch (Exception ex) {
            // Any crypto exception counts as a MAC failure.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the five header bytes, so only the command data is MACed and the header is not
     * covered.
     */
    private String wrapCommand(String commandData) {
        String cmd = commandData.substring(APDU_HEADER_LENGTH * 2);
        int dataLength = cmd.length();

        // Same 0x80-then-zeros padding as verifyMac: 12 data bytes become 16, and 16 become 24.
        if (dataLength / 2 % 8 != 0) {
            cmd += "80";
            dataLength += 2;
            while (dataLength / 2 % 8 != 0) {
                cmd += "00";
                dataLength += 2;
            }
        } else {
            cmd += "8000000000000000";
            dataLength += 16;
        }
        byte[] macKeyData = new byte[8];
        macKeyData[0] = 'X';
        macKeyData[1] = 'D';
        macKeyData[2] = 'J';
        macKeyData[3] = 'A';
        // A PIN method's prepared IV is used and then cleared, so the next command cannot reuse
        // it. Other commands get a fresh random IV.
        if (pendingIv == null) {
            System.arraycopy(randomBytes(ivLength), 0, macKeyData, 4, 4);
        } else {
            System.arraycopy(pendingIv, 0, macKeyData, 4, 4);
            pendingIv = null;
        }
        String eKey = CryptoUtil.toHex(macKeyData);
        String eKey2 = eKey + CryptoUtil.toHex(complement(macKeyData));
        String encData = null;
        // Calculate MAC
        try {
            // The derived key is cut to its first 8 bytes for single-DES CBC.
            eKey2 = CryptoUtil.encryptEcb(macKey, eKey2);
            eKey2 = eKey2.substring(0, 16);
            encData = CryptoUtil.crypt(eKey2, cmd, "0000000000000000",
                    "DES/CBC/NoPadding");
            // Calculate final APDU
            String mac = eKey.substring(8, 16)
                    + encData.substring(encData.length() - 16,
                    encData.length() - 16 + 8);
            // The trailer is the 4 IV bytes (characters 8 to 15 of the key input) followed by the
            // first 4 bytes of the last CBC block. Lc grows by these 8 bytes: 16 data bytes give
            // 16 + 8 = 24, hex 18.
            String lcStr = Integer.toString(
                    (commandData.substring(DATA_OFFSET).length() / 2)
                            + (ivLength + macLength), 16).toUpperCase();

            // Pads Lc to two hex digits, so for example 9 becomes "09".
            if (lcStr.length() < 2) {
                lcStr = "0" + lcStr;
            }
            // Rebuilds the APDU from the original first four header bytes, the new Lc, the
            // unchanged data and the trailer.
            encData = commandData.substring(0, LC_OFFSET) + lcStr
                    + commandData.substring(DATA_OFFSET) + mac;
            return encData;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after a crypto exception. transmitSecure then parses null as the command.
        return null;
    }

    /**
     * XORs each byte with 0xFF, so 0x0F becomes 0xF0. It extends an 8-byte key input to a 16-byte
     * block.
     */
    private byte[] complement(byte[] data) {
        byte[] newData = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            newData[i] = (byte) (data[i] ^ 0xFF);
        return newData;
    }

    // SCSupport
    private final int MSG_SUPPORTED = 0;
    /**
     * Codes 0 and 1 report support. They do not overlap the response codes above.
     */
    private final int MSG_UNSUPPORTED = 1;
    private Context context;
    private SCSupported supportListener;
    private String aidValue;
    private ChannelManager otiLink;
    /**
     * Only ever set to true, from the ready callback in initService. The PIN methods, SendAPDU,
     * transmitApdu and sendApduAsync check it before sending.
     */
    private boolean ready;

    /**
     * Uses the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates Card. Callbacks run on that thread, and worker threads post results here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUPPORTED:
                    if (supportListener != null)
                        supportListener.isSupported(true);
                    break;
                case MSG_UNSUPPORTED:
                    if (supportListener != null)
                        supportListener.isSupported(false);
                    break;
                case MSG_STRING_RESPONSE:
                case MSG_STRING_RESPONSE_ALT:
                    if (stringCallback != null)
                        stringCallback.stringResponse((String) msg.obj);
                    break;
                case MSG_ARRAY_RESPONSE:
                case MSG_ARRAY_RESPONSE_ALT:
                    if (stringArrayCallback != null)
                        stringArrayCallback.stringArrayResponse((String[]) msg.obj);
                    break;
                case MSG_BYTES_RESPONSE:
                case MSG_BYTES_ERROR:
                    if (bytesCallback != null)
                        bytesCallback.onResponse((byte[]) msg.obj);
                    break;
            }
        }
    };

    private void initService() {
        ReaderConfig.setLogLevel(0x0E);
        // ChannelManager calls back with the channel result. Success sets ready and posts
        // MSG_SUPPORTED; anything else posts MSG_UNSUPPORTED.
        otiLink = new ChannelManager(context, aidValue,
                new ChannelManager.ReadyListener() {

                    @Override
                    public void onResult(boolean ready) {
                        Message msg = Message.obtain(uiHandler, MSG_UNSUPPORTED);
                        if (ready) {
                            msg = Message.obtain(uiHandler, MSG_SUPPORTED);
                            // ready is set before the message is sent, so a listener that sends
                            // commands from isSupported(true) finds the card ready.
                            Card.this.ready = ready;
                        }
                        msg.sendToTarget();
                        // Logged after posting. It calls getOtiType, which reads otiLink, the
                        // object being built here.
                        CardUtil.log("OtiType: " + getOtiType());
                    }
                });
    }

    /**
     * Maps ChannelManager channel types to labels. Types 3 and 4 share a label, and any other
     * value gives "Not Support". otiLink must already exist.
     */
    public String getOtiType() {
        switch (otiLink.getChannelType()) {
            case 0:
                return "High Speed 1";
            case 1:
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

    private byte[] transmitApdu(byte[] cmd) {
        // The command is logged before the ready check, so commands that are never sent also
        // appear in the log.
        CardUtil.log("APDU >> " + CardUtil.toHex(cmd));
        byte[] response = null;
        if (!ready) {
            return response;
        }
        // The plain path returns without logging the reply.
        if (!secureMode) {
            response = transmitPlain(cmd);
            return response;
        }
        // Exceptions from transmitSecure (size checks, MAC failures, bad replies) are printed and
        // turned into a null result.
        try {
            response = transmitSecure(cmd);
            CardUtil.log("APDU << " + CardUtil.toHex(response));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Sends one command off the calling thread and posts the outcome to the handler it is given.
     */
    private class ApduThread extends Thread {

        private Handler handler;
        private byte[] command;

        public ApduThread(Handler handler, byte[] command) {
            this.handler = handler;
            this.command = command;
        }

        @Override
        public void run() {
            // The error message is prepared first, so each failure path only has to send it.
            Message msg = Message.obtain(handler, MSG_BYTES_ERROR);
            byte[] bytes = null;
            CardUtil.log("APDU >> " + CardUtil.toHex(command));
            if (!secureMode) {
                bytes = transmitPlain(command);
                if (bytes == null) {
                    msg.sendToTarget();
                    return;
                }
            } else {
                try {
                    bytes = transmitSecure(command);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    msg.sendToTarget();
                    return;
                }
            }
            CardUtil.log("APDU << " + CardUtil.toHex(bytes));
            // On success the error message is replaced by one carrying the reply bytes. That
            // message is taken from the pool, and the error message is never sent.
            msg = Message.obtain(handler, MSG_BYTES_RESPONSE, bytes);
            msg.sendToTarget();
        }
    }

    /**
     * Does nothing, not even a callback, when the channel is not ready. The callback goes into a
     * field that all async calls share.
     */
    private void sendApduAsync(byte[] command, ResponseCallback callback) {
        if (!ready) {
            return;
        }
        this.bytesCallback = callback;
        new ApduThread(uiHandler, command).start();
    }

    private byte[] transmitPlain(byte[] data) {
        String response = CardUtil.toHex(otiLink.transmit(data));
        if (response != null) {
            // A status-only reply is checked for 61xx (more data waiting) and 6Cxx (wrong Le).
            if (response.length() == SW_LENGTH * 2) {
                if (response.substring(response.length() - SW_LENGTH * 2,
                        response.length() - SW_LENGTH * 2 + 2).equals("61")) {
                    String returnData = "";
                    // Sends B0 C0 00 00 xx, with xx taken from each 61xx, and repeats while the
                    // status keeps starting with 61.
                    while (response.substring(
                            response.length() - SW_LENGTH * 2,
                            response.length() - SW_LENGTH * 2 + 2).equals("61")) {
                        String getResponse = "B0C00000"
                                + response.substring(response.length()
                                - SW_LENGTH * 2 + 2);
                        response = CardUtil.toHex(otiLink
                                .transmit(CardUtil.fromHex(getResponse)));
                    }
                    // Returns returnData followed by the final status word.
                    return CardUtil.fromHex(returnData
                            + response.substring(response.length()
                            - SW_LENGTH * 2));
                } else if (response.substring(
                        response.length() - SW_LENGTH * 2,
                        response.length() - SW_LENGTH * 2 + 2).equals("6C")) {
                    // Resends the original first four header bytes, with the fifth replaced by the
                    // length the card gave in 6Cxx. For example, 6C20 sets Le to 20.
                    String sendApdu = CardUtil.toHex(data);
                    sendApdu = sendApdu.substring(0, LC_OFFSET);
                    sendApdu += response.substring(response.length()
                            - SW_LENGTH * 2 + 2);
                    response = CardUtil.toHex(otiLink.transmit(CardUtil
                            .fromHex(sendApdu)));
                    response = response.substring(0, response.length()
                            - SW_LENGTH * 2)
                            + response.substring(response.length() - SW_LENGTH
                            * 2);
                    return CardUtil.fromHex(response);
                } else
                    return CardUtil.fromHex(response);
            } else if (response.length() > SW_LENGTH * 2) {
                // A reply longer than a status word is returned unchanged. A one-byte reply gives
                // null.
                return CardUtil.fromHex(response);
            } else
                return null;
        }

        return null;
    }

    private byte[] transmitSecure(byte[] cmd) throws Exception {
        String command = CardUtil.toHex(cmd);
        // The limit is 255 + 5 - 8 = 252 bytes, which leaves room for the 8-byte IV and MAC that
        // wrapCommand adds to Lc.
        if (command.length() / 2 > 255 + APDU_HEADER_LENGTH
                - (ivLength + macLength)) {
            throw new Exception(
                    "APDU command can't be larger than 252 bytes!");
        }
        if (command.length() / 2 < APDU_HEADER_LENGTH)
            throw new Exception("APDU command can't be less than 5 bytes!");
        if ((command.length() % 2) > 0) {
            throw new Exception("APDU command format error!");
        }
        String response;
        // A header-only command is a read, and its fifth byte is Le.
        if (command.length() / 2 == APDU_HEADER_LENGTH) {
            int le = Integer.valueOf(command.substring(LC_OFFSET,
                    DATA_OFFSET), 16);
            // Le values above maxLe are rejected. A nonzero Le is raised by 8 so the card can
            // append an IV and MAC: Le 0x10 becomes 0x18.
            if (le > maxLe) {
                throw new Exception("Le can't be larger than 247 bytes!");
            }
            if (le > 0) {
                int lc = le + (ivLength + macLength);
                command = command.substring(0, LC_OFFSET)
                        + CardUtil.intToHex(lc);
            }
            response = CardUtil.toHex(otiLink.transmit(CardUtil
                    .fromHex(command)));
            if (response != null) {
                if (response.length() == SW_LENGTH * 2) {
                    if (response.substring(response.length()
                                    - SW_LENGTH * 2,
                            response.length() - SW_LENGTH * 2 + 2)
                            .equals("61")) {
                        // Each GET RESPONSE reply carries its own IV and MAC. Each chunk's MAC is
                        // checked and only its data is kept. The result ends with the last chunk's
                        // status word.
                        String returnData = "";
                        while (response.substring(
                                response.length() - SW_LENGTH * 2,
                                response.length() - SW_LENGTH * 2 + 2)
                                .equals("61")) {
                            String getResponse = "B0C00000"
                                    + response.substring(response.length()
                                    - SW_LENGTH * 2 + 2);
                            response = CardUtil.toHex(otiLink.transmit(CardUtil
                                    .fromHex(getResponse)));
                            if (verifyMac(response)) {
                                returnData += response
                                        .substring(
                                                0,
                                                response.length()
                                                        - (ivLength + macLength + SW_LENGTH)
                                                        * 2);
                            } else {
                                throw new Exception(
                                        "Verify Mac failed!");
                            }
                        }
                        // Attach returnData with response
                        returnData += response.substring(response.length()
                                - SW_LENGTH * 2);
                        return CardUtil.fromHex(returnData);
                    } else if (response.substring(response.length()
                                    - SW_LENGTH * 2,
                            response.length() - SW_LENGTH * 2 + 2)
                            .equals("6C")) {
                        // Retries with the length the card gave in 6Cxx, then checks the reply's
                        // MAC and removes the IV and MAC.
                        command = command.substring(0, LC_OFFSET)
                                + response.substring(response.length()
                                - SW_LENGTH * 2 + 2);
                        response = CardUtil.toHex(otiLink.transmit(CardUtil
                                .fromHex(command)));
                        if (verifyMac(response))
                            return CardUtil.fromHex(response.substring(
                                    0,
                                    response.length()
                                            - (ivLength + macLength + SW_LENGTH)
                                            * 2)
                                    + response.substring(response
                                    .length()
                                    - SW_LENGTH
                                    * 2));
                        else
                            throw new Exception("Verify Mac failed!");
                    } else
                        return CardUtil.fromHex(response);
                } else if (response.length() > (ivLength + macLength + SW_LENGTH) * 2) {
                    // Longer replies must carry an IV and MAC. They are verified and removed,
                    // leaving data plus status. Replies of 1 byte or 3 to 10 bytes throw below.
                    if (verifyMac(response))
                        return CardUtil.fromHex(response.substring(0,
                                response.length()
                                        - (ivLength + macLength + SW_LENGTH)
                                        * 2)
                                + response.substring(response.length()
                                - SW_LENGTH * 2));
                    else
                        throw new Exception("Verify Mac failed!");
                } else
                    throw new Exception("Card response error!");
            } else
                throw new Exception("Card response error!");
        } else {
            // Commands with data are MAC-wrapped first. This consumes pendingIv if a PIN method
            // set it.
            command = wrapCommand(command);
            response = CardUtil.toHex(otiLink.transmit(CardUtil
                    .fromHex(command)));
            if (response != null) {
                // The 61xx check comes before the length checks, so only the status bytes decide
                // whether more data is fetched.
                if (response.substring(response.length() - SW_LENGTH * 2,
                        response.length() - SW_LENGTH * 2 + 2).equals("61")) {
                    String returnData = "";
                    while (response.substring(
                            response.length() - SW_LENGTH * 2,
                            response.length() - SW_LENGTH * 2 + 2).equals("61")) {
                        String getResponse = "B0C00000"
                                + response.substring(response.length()
                                - SW_LENGTH * 2 + 2);
                        response = CardUtil.toHex(otiLink.transmit(CardUtil
                                .fromHex(getResponse)));
                        // Same per-chunk verification as the header-only path.
                        if (verifyMac(response)) {
                            returnData += response.substring(0, response.length()
                                            - (ivLength + macLength + SW_LENGTH)
                                            * 2);
                        } else {
                            throw new Exception("Verify Mac failed!");
                        }
                    }
                    // Attach returnData with response
                    returnData += response.substring(response.length() - SW_LENGTH * 2);
                    return CardUtil.fromHex(returnData);
                } else if (response.length() == SW_LENGTH * 2) {
                    // A bare status word has no IV or MAC, so it is returned without checking.
                    return CardUtil.fromHex(response);
                } else if (response.length() > (ivLength + macLength + SW_LENGTH) * 2
                        && response.length() <= (255 + SW_LENGTH) * 2) {
                    // Replies of up to 257 bytes carry a single IV and MAC trailer.
                    if (verifyMac(response))
                        return CardUtil.fromHex(response.substring(0,
                                response.length()
                                        - (ivLength + macLength + SW_LENGTH)
                                        * 2)
                                + response.substring(response.length()
                                - SW_LENGTH * 2));
                    else
                        throw new Exception("Verify Mac failed!");
                } else if (response.length() > (256 + SW_LENGTH) * 2) {
                    // Longer replies are split into 136-byte segments (128 data bytes plus IV and
                    // MAC). Each full segment gets "9000" appended so verifyMac can strip a status
                    // word; the last segment keeps the real status. For a 300-byte body, the
                    // segments are 136, 136 and 28 bytes.
                    byte[] buf = null;
                    String returnData = "";

                    for (int i = 0; i < response.length() - SW_LENGTH * 2;
                         i += (maxSegmentLength + ivLength + macLength) * 2) {
                        String tmpRes = null;
                        if (i + (maxSegmentLength + ivLength + macLength) * 2
                                <= response.length() - SW_LENGTH * 2) {
                            tmpRes = response.substring(i,
                                    i + (maxSegmentLength + ivLength + macLength) * 2)
                                    + "9000";
                        } else {
                            tmpRes = response.substring(i);
                        }
                        if (verifyMac(tmpRes)) {
                            returnData += tmpRes.substring(0, tmpRes.length()
                                    - (ivLength + macLength + SW_LENGTH) * 2);
                        } else {
                            throw new Exception("Verify Mac failed!");
                        }
                    }
                    // Only the data parts are kept. The real status word is added once at the end.
                    returnData += response.substring(response.length() - SW_LENGTH * 2);
                    return CardUtil.fromHex(returnData);
                }
                throw new Exception("Card response error!");
            } else
                throw new Exception("Card response error!");
        }
    }

    /**
     * 呼叫 {@link Card#OpenSEService} 後，透過此介面通知是否支援Secure Element。
     */
    public interface SCSupported {
        /**
         * Called on uiHandler's thread: true once the applet channel is open, false otherwise.
         */
        void isSupported(boolean state);
    }

    /**
     * 若 Message what == {@link Card#MSG_STRING_RESPONSE}、{@link Card#MSG_STRING_RESPONSE_ALT}，以 Message obj (String) 回呼。
     */
    public interface StringResponse {
        void stringResponse(String response);
    }

    /**
     * 若 Message what == {@link Card#MSG_ARRAY_RESPONSE}、{@link Card#MSG_ARRAY_RESPONSE_ALT}，以 Message obj (String 陣列) 回呼。
     */
    public interface StringArrayResponse {
        void stringArrayResponse(String[] responseArr);
    }
}
