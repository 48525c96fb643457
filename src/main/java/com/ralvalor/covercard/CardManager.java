/*
 * Drives a smart card through hex-string APDUs sent by a JCard. It offers PIN handling, file and
 * certificate storage, RSA and SM2 key storage and operations, random numbers and SM1/SM4
 * symmetric ciphers, each returning an int status where 0 means success. One process-wide instance
 * comes from getInstance, and most public card operations hold a single static ReentrantLock
 * across their whole command sequence, such as select then read. The double-underscore helpers do
 * not lock and expect the caller to hold it. Long data is split by the inherited maxDataLength or
 * by fixed chunk sizes, and RSA and SM2 calculations fetch pending result bytes when the status is
 * positive. Some work runs in software instead, on keys read from the card or given by the caller,
 * chosen by the static useCoverCard flag.
 */
package com.ralvalor.covercard;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.crypto.sm2.ec.ECDomainParameters;
import com.ralvalor.crypto.sm.Sm2Cipher;
import com.ralvalor.crypto.sm.Sm2DsaSigner;
import com.ralvalor.tmcjar.JCard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Status codes (XKR_*), cipher type and file constants, parseApduStatus, firstFourChars and the
 * maxDataLength and maxApduLength limits used throughout are inherited from BaseCard. Responses
 * are read as four hex status characters followed by the data, which is why so many methods take
 * substring(4) or substring(sw.length()) after checking the status.
 */
public class CardManager
        extends BaseCard {

    /**
     * Flag for SM1_Crypt: 0 until that method has read the card key into sessionKey, then 1, so
     * later calls skip the file read. Nothing in this class sets it back to 0.
     */
    private int sm4KeyLoaded;

    /**
     * Same role as sm4KeyLoaded but for SM1_CryptEx. The two flags are independent even though
     * both methods load the same 16 bytes into the shared sessionKey.
     */
    private int sm1KeyLoaded;

    /**
     * Holds the 16 bytes read by readKey from file 0008. It is volatile, so a key loaded by one
     * thread is visible to threads calling the symmetric cipher methods later.
     */
    volatile byte[] sessionKey;

    /**
     * Taken by reflection in initApplicationAndLock, and null if that lookup failed.
     */
    private Application application;

    /**
     * Transport for every card command. SendAPDU takes the command as a hex string and returns the
     * status and data as one hex string.
     */
    private JCard jCard;

    /**
     * Bytes of RSA input per command. The first chunk also carries two key-id bytes, so its length
     * byte becomes 237 + 2 = 239, which still fits in one byte.
     */
    private static final int RSA_CHUNK_LEN = 237;

    /**
     * Sent as P1 of the RSA command. __RSA_Calc picks PAD_TYPE_ZERO when withId is true, and every
     * caller in this class passes true.
     */
    private static final int PAD_TYPE_ONE = 0x01;
    private static final int PAD_TYPE_ZERO = 0x00;

    /**
     * Byte length of a 1024-bit RSA modulus, 128. It is also the size of the PIN block that
     * VerifyPIN and ChangePIN encrypt.
     */
    private static final int RSA_1024_BYTES = 1024 / 8;

    /**
     * SHA-1 digest length. RSASign and RSAVerify accept pre-hashed input only when it is exactly
     * this many bytes.
     */
    private static final int SHA1_LEN = 20;

    /**
     * Plaintext and cipher limits for SM2. The cipher adds 97 bytes of overhead, and 148 + 97 =
     * 245, so the two limits describe the same largest message.
     */
    private static final int SM2_MAX_PLAIN_LEN = 148;
    private static final int SM2_MAX_CIPHER_LEN = 245;

    /**
     * RSA block type for data sent in one command. Chunked input uses 1 for the first chunk, 2 for
     * middle chunks and RSA_BLOCK_LAST for the final one.
     */
    private static final int RSA_BLOCK_SINGLE = 0;

    private static final int RSA_BLOCK_LAST = 0x03;

    /**
     * Largest data chunk per card SM1 command. In CBC mode a 16-byte IV goes in front, giving 224
     * + 16 = 240 bytes, which still fits the one-byte Lc.
     */
    protected static final int SM1_CHUNK_LEN = 224;

    /**
     * P1 mode values that tmpCipher uses when the key id is 0. The four cipher types map to these
     * four values.
     */
    private static final int SM1_MODE_ECB_ENC = 0;

    private static final int SM1_MODE_ECB_DEC = 0x03;

    private static final int SM1_MODE_CBC_ENC = 0x02;

    private static final int SM1_MODE_CBC_DEC = 0x04;

    /**
     * P1 mode values that tmpCipher uses for any nonzero key id. Encryption and decryption share
     * one value per chaining mode.
     */
    private static final int KEY_MODE_ECB = 0x00;

    private static final int KEY_MODE_CBC = 0x02;

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static CardManager instance;

    /**
     * Gates logDebug. Nothing in this class sets it to true.
     */
    private static boolean isDebug = false;

    /**
     * When true, symmetric crypto runs in software or through coverCard on a key held by the host.
     * When false, it is sent to the card in chunks. The constructor also reads it to decide
     * whether to build coverCard.
     */
    private static boolean useCoverCard = true;

    /**
     * Static cache of the card's 1024-bit RSA key, used to encrypt PIN blocks. VerifyPIN,
     * ChangePIN and GetDevInfo fill it on demand, and openService clears it.
     */
    private static PublicKey rsaPublicKeyCache;

    /**
     * Stays null if the CoverCard constructor throws, because that exception is only printed.
     */
    private CoverCard coverCard;

    /**
     * Static lock shared by all instances, created once. It is reentrant, so a method that already
     * holds it can call another locking method such as readKey or SelectFile without deadlocking.
     */
    private static Lock lock;


    /**
     * Reaches the current Application through reflection on
     * android.app.ActivityThread.currentApplication. That method is static, so the class object
     * passed to invoke serves only as an ignored receiver. Any reflection failure is printed and
     * the method returns null.
     */
    private Application getCurrentApplication() {
        try {
            Class<?> activityThreadClass = Class
                    .forName("android.app.ActivityThread");
            Method currentApplicationMethod = activityThreadClass
                    .getMethod("currentApplication");
            return (Application) currentApplicationMethod
                    .invoke(activityThreadClass);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized, so two threads making the first call cannot build two instances.
     */
    public static synchronized CardManager getInstance() {
        if (instance == null) {
            instance = new CardManager();
        }
        return instance;
    }

    /**
     * initApplicationAndLock runs first so the static lock exists before any method can use it.
     * Both key-loaded flags start at 0, so the first symmetric call reads the key from the card.
     */
    private CardManager()
    {
        initApplicationAndLock();
        jCard=new JCard();
        sm4KeyLoaded=0;
        sm1KeyLoaded=0;
        if(useCoverCard){
            try {
                coverCard=new CoverCard();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The lock is static and created only if no earlier construction made it, so all instances
     * share one lock.
     */
    private synchronized void initApplicationAndLock() {
        application = getCurrentApplication();

        if (lock == null)
            lock = new ReentrantLock();
    }

    /**
     * Controls JCard's own logging only. It is separate from the isDebug flag that gates logDebug.
     */
    public void setPrintLog(boolean isPrintLog)
    {
        jCard.setPrintLog(isPrintLog);
    }

    public String getCardType(){
        return jCard.getOtiType();
    }

    /**
     * Clears the RSA key cache before opening, so the key of whichever card is opened next is
     * fetched again on the next PIN call. It does not take the lock.
     */
    public void openService(Context context, JCard.JCSupported jcs) {
        rsaPublicKeyCache=null;
        jCard.OpenJCardService(context,jcs);
    }

    /**
     * The close runs under the lock so it cannot cut into a command sequence that another thread
     * is running. Exceptions are printed and not returned.
     */
    public void closeService() {
        lock.lock();
        try
        {
            jCard.CloseSEService();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Sends a fixed command and expects at least 135 data bytes after the status. It copies 128
     * modulus bytes starting at data offset 2 into key.data. Returns the card status,
     * XKR_NOT_FIND_DATA for a short reply, or XKR_UNKNOWN on an exception. The caller must hold
     * the lock.
     */
    private int __getHighPubKey(PublicKey key)
    {
        int r;
        if(key==null)
        {
            Log.e("CoverCard", "[erro] __getHighPubKey: invalid parameter, key should not be null");
            return XKR_PARAMETER;
        }

        final String cmd = "00B2000087";
        int TOTAL_RESPONSE_LEN = 135;
        byte[] resp = new byte[TOTAL_RESPONSE_LEN];
        int[] rlen = new int[1];
        String HEX = null;
        String recv = null;
        String sw;

        try {
            logDebug("[info][__getHighPubKey] send[" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[info][__getHighPubKey] recv[" + recv + "]");
            sw = firstFourChars(recv);
            r = parseApduStatus(sw);
            if (r == 0) {
                HEX = recv.substring(sw.length(), recv.length());
            } else {
                return r;
            }

            rlen[0] = 0;
            logDebug("[info] SingleReadFile "
                    + String.format("rlen %d, riz %d", TOTAL_RESPONSE_LEN, rlen[0]));

            // HEX holds two characters per byte, so a reply passes only with at least 270 hex
            // characters after the status.
            if (HEX.length() / 2 >= TOTAL_RESPONSE_LEN) {
                HexUtils.hexToBytesInto(HEX, resp, rlen);
            } else {
                Log.e("CoverCard", String.format("[erro] SingleReadFile: data size: request [%d], reply [%d]", TOTAL_RESPONSE_LEN, rlen[0]));
                return XKR_NOT_FIND_DATA;
            }

            // These fixed values are exactly what RSAPubKeyCalc accepts and what the cache checks
            // in VerifyPIN, ChangePIN and GetDevInfo treat as valid, so a cached key is not
            // fetched again.
            key.bitLength=1024;
            key.exponent=65537;
            System.arraycopy(resp, 2, key.data, 0, RSA_1024_BYTES);

        } catch (Exception e) {
            Log.e("CoverCard", "[erro] __getHighPubKey dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            r = XKR_UNKNOWN;
        }
        return r;
    }


    /**
     * Builds CLA, INS, P1, P2, Lc and data as hex. P2 is the low byte of the PIN index and Lc is
     * the low byte of PIN_LEN. VerifyPIN passes the 128-byte RSA result here, so Lc is 80. The
     * caller must hold the lock.
     */
    private int __VerifyPIN(int piddx, byte[] pin, int PIN_LEN)
    {
        int r;
        String APDU_CLA = "00";
        String APDU_INS = "22";
        String APDU_P1 = "00";
        String APDU_P2 = String.format("%02x", piddx & 0xff);
        String APDU_LC = String.format("%02x", PIN_LEN & 0xff);

        StringBuilder pinHex = new StringBuilder("");
        // Java's Formatter writes a negative Byte as its unsigned two-digit value under %02x, so a
        // byte such as -1 becomes "ff" without masking.
        for (int i = 0; i < PIN_LEN; i++)
            pinHex.append(String.format("%02x", pin[i]));

        String cmd = APDU_CLA + APDU_INS + APDU_P1 + APDU_P2 + APDU_LC
                + pinHex.toString();
        try {
            String sw = null;
            String recv = null;
            logDebug("[info] __VerifyPIN [send][" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[info] __VerifyPIN [recv][" + recv + "]");
            sw = firstFourChars(recv);
            r = parseApduStatus(sw);
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] __VerifyPIN dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_UNKNOWN;
        }

    }

    // Builds a 128-byte block: 00 02, filler bytes, 16 random bytes, then the password.
    private byte[] padding_password(byte[] pwd, int PIN_LEN)
    {
        // Asks the card for the 16 random bytes. If that fails, null tells the caller to return
        // XKR_PARAMETER.
        int r = 0;
        byte[] paddingPWD = null;
        byte[] random = null;
        random = new byte[16];
        paddingPWD = new byte[128];

        r = __getSingleRandom(16, random);
        if (r != 0) {
            Log.e("CoverCard",
                    "[erro] check_and_padding_password: getSingleRandom ["
                            + r + "]");
            return null;
        }

        paddingPWD[0] = 0;
        paddingPWD[1] = 2;
        // The filler runs up to index 128 - PIN_LEN - 17, and the next byte stays zero from the
        // new array. For PIN_LEN 16, filler covers 2..94, byte 95 is 0, random bytes fill 96..111
        // and the password fills 112..127.
        for (int i = 2; i < 128 - (PIN_LEN) - 16 - 2 + 1; i++) {
            paddingPWD[i] = 41;
        }
        System.arraycopy(random, 0, paddingPWD, 128-PIN_LEN-16, 16);
        System.arraycopy(pwd, 0, paddingPWD, 128-PIN_LEN, PIN_LEN);

        return paddingPWD;
    }

    /**
     * Checks and pads the PIN to 16 bytes, makes sure the card's RSA key is cached, wraps the PIN
     * in a 128-byte block with padding_password and encrypts it in software. The 128 encrypted
     * bytes are then sent to the card. Input is checked before the lock is taken, and the whole
     * card exchange runs under it.
     */
    public int VerifyPIN(int piddx, byte[] pin, int PIN_LEN)
    {
        int r = 0;
        byte[] checkedPin = null;
        byte[] paddingPin = null;
        byte[] pinEnc = null;
        int[] len = new int[1];

        checkedPin = check_and_padding_password(pin, PIN_LEN);
        if (checkedPin == null) {
            Log.e("CoverCard", "[erro] VerifyPIN: check_and_gen_password ");
            return XKR_PARAMETER;
        }

        lock.lock();
        try {
            // The key is fetched when nothing is cached. A cached key is fetched again only when
            // its fields differ from exponent 0x10001 and 1024 bits, the values __getHighPubKey
            // sets on success.
            if (rsaPublicKeyCache == null) {
                rsaPublicKeyCache = new PublicKey();
                r = __getHighPubKey(rsaPublicKeyCache);
                if (r != 0) {
                    Log.e("CoverCard", "[erro] VerifyPIN: __getHighPubKey [" + r + "]");
                    return r;
                }
            } else {
                if (rsaPublicKeyCache.exponent != 0x10001
                        || rsaPublicKeyCache.bitLength != 1024) {
                    r = __getHighPubKey(rsaPublicKeyCache);
                    if (r != 0) {
                        Log.e("CoverCard", "[erro] VerifyPIN: __getHighPubKey [" + r
                                + "]");
                        return r;
                    }
                }
            }

            // checkedPin is always 16 bytes long, so the block layout is the PIN_LEN 16 case:
            // filler, a zero byte at 95, random bytes at 96..111 and the padded PIN at 112..127.
            paddingPin = padding_password(checkedPin, checkedPin.length);
            if (paddingPin == null) {
                Log.e("CoverCard", "[erro] VerifyPIN: illegal pin format");
                return XKR_PARAMETER;
            }

            pinEnc = new byte[RSA_1024_BYTES];
            // Software RSA with no padding on the 128-byte block. On success it writes 128 bytes
            // into pinEnc and sets len[0] to 128, which becomes the Lc of the PIN command.
            r = RSAPubKeyCalc(rsaPublicKeyCache, paddingPin, paddingPin.length, pinEnc, len);
            if (r != 0) {
                Log.e("CoverCard", "[erro] VerifyPIN: RSAPubKeyCalc [" + r + "]");
                return r;
            }

            r = this.__VerifyPIN(piddx, pinEnc, len[0]);
            if (r != 0) {
                Log.e("CoverCard", "[erro] VerifyPIN: __VerifyPIN [" + r + "]");
            }
            return r;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends the command with Lc 00 and returns whatever parseApduStatus makes of the whole
     * response. No data bytes are read, so the count can reach the caller only through that status
     * value.
     */
    public int GetPinTryCount(int piddx)
    {
        int r = 0;
        String APDU_CLA = "00";
        String APDU_INS = "20";
        String APDU_P1 = "00";
        String APDU_P2 = String.format("%02X", piddx);
        String APDU_LC = "00";
        String cmd = APDU_CLA + APDU_INS + APDU_P1 + APDU_P2 + APDU_LC;

        String recv = null;
        lock.lock();
        try {
            recv = jCard.SendAPDU(cmd);
            r = parseApduStatus(recv);
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetPinTryCount dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_UNKNOWN;
        } finally {
            lock.unlock();
        }
    }

    // Copies a 6 to 16 byte password into a 16-byte block filled with 6.
    private byte[] check_and_padding_password(byte[] pwd, int PIN_LEN)
    {
        byte[] paddingPWD = null;

        // The length must be 6 to 16 and the buffer must hold it. For example, an 8-byte array
        // with PIN_LEN 6 passes and its first 6 bytes are copied. PIN_LEN 5 fails even with a
        // larger buffer, and null tells callers to return XKR_PARAMETER.
        if ((pwd == null) || (pwd.length < 6) || (PIN_LEN < 6) || (PIN_LEN > 16)
                || (PIN_LEN > pwd.length)) {
            return null;
        }
        paddingPWD = new byte[16];
        for (int i = 0; i < 16; i++) {
            paddingPWD[i] = 6;
        }

        System.arraycopy(pwd, 0, paddingPWD, 0, PIN_LEN);

        return paddingPWD;
    }


    /**
     * Same layout as __VerifyPIN but with a different INS. ChangePIN passes 128 encrypted bytes,
     * so Lc is 80. The caller must hold the lock.
     */
    private int __ChangePIN(int piddx, byte[] pin, int PIN_LEN)
    {
        int r;

        String APDU_CLA = "00";
        String APDU_INS = "28";
        String APDU_P1 = "00";
        String APDU_P2 = String.format("%02x", piddx & 0xff);
        String APDU_LC = String.format("%02x", PIN_LEN & 0xff);

        StringBuilder pinHex = new StringBuilder("");
        for (int i = 0; i < PIN_LEN; i++)
            pinHex.append(String.format("%02x", pin[i]));

        String cmd = APDU_CLA + APDU_INS + APDU_P1 + APDU_P2 + APDU_LC
                + pinHex.toString();

        try {
            String sw = null;
            String recv = null;

            logDebug("[info] __ChangePIN [send][" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[info] __ChangePIN [recv][" + recv + "]");
            sw = firstFourChars(recv);
            r = parseApduStatus(sw);
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] __ChangePIN dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_UNKNOWN;
        }

    }


    /**
     * Both PINs are checked and padded to 16 bytes before the lock is taken. Under the lock it
     * makes sure the RSA key is cached, joins the two PINs, wraps them in a 128-byte block and
     * encrypts it in software. The change command then goes to the card. Returns 0 only when every
     * step succeeds.
     */
    public int ChangePIN(int piddx, byte[] oldpin, int oldPinLen, byte[] newpin,
                         int newPinLen)
    {
        int r = 0;
        byte[] oldPin = null;
        byte[] newPin = null;
        byte[] paddingPin = null;
        byte[] pinEnc = null;
        int[] riz = new int[1];

        oldPin = check_and_padding_password(oldpin, oldPinLen);
        newPin = check_and_padding_password(newpin, newPinLen);
        if (oldPin == null) {
            Log.e("CoverCard", "[erro] ChangePIN: illegal oldPIN format");
            return XKR_PARAMETER;
        }
        if (newPin == null) {
            Log.e("CoverCard", "[erro] ChangePIN: illegal newPIN format");
            return XKR_PARAMETER;
        }

        lock.lock();
        try {
            if (rsaPublicKeyCache == null) {
                rsaPublicKeyCache = new PublicKey();
                r = __getHighPubKey(rsaPublicKeyCache);
                if (r != 0) {
                    Log.e("CoverCard", "[erro] ChangePIN: __getHighPubKey [" + r + "]");
                    return r;
                }
            } else {
                if (rsaPublicKeyCache.exponent != 0x10001
                        || rsaPublicKeyCache.bitLength != 1024) {
                    r = __getHighPubKey(rsaPublicKeyCache);
                    if (r != 0) {
                        Log.e("CoverCard", "[erro] ChangePIN: __getHighPubKey [" + r
                                + "]");
                        return r;
                    }
                }
            }

            // Old padded PIN at 0..15 and new padded PIN at 16..31. Both are always 16 bytes after
            // check_and_padding_password.
            paddingPin = new byte[32];
            System.arraycopy(oldPin, 0, paddingPin, 0, oldPin.length);
            System.arraycopy(newPin, 0, paddingPin, oldPin.length, newPin.length);

            // With PIN_LEN 32 the filler covers 2..78, byte 79 stays 0, random bytes fill 80..95
            // and the two PINs fill 96..127.
            paddingPin = padding_password(paddingPin, 32);
            if (paddingPin == null) {
                Log.e("CoverCard", "[erro] ChangePIN: illegal pin format");
                return XKR_PARAMETER;
            }

            pinEnc = new byte[RSA_1024_BYTES];
            // RSA_1024_BYTES equals paddingPin.length (128), which is the size RSAPubKeyCalc
            // requires for a 1024-bit key.
            r = RSAPubKeyCalc(rsaPublicKeyCache, paddingPin, RSA_1024_BYTES, pinEnc, riz);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ChangePIN: RSAPubKeyCalc [" + r + "]");
                return r;
            }

            r = this.__ChangePIN(piddx, pinEnc, riz[0]);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ChangePIN: __ChangePIN [" + r + "]");
                return r;
            }

            return 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Encrypts the new PIN under the padded PUK, builds the command, takes a 4-byte MAC by
     * encrypting the padded command in CBC mode with a card random IV, and appends the MAC before
     * sending. PUK and newPIN are the 16-byte blocks from check_and_padding_password. The caller
     * must hold the lock.
     */
    private int __ReloadPIN(int piddx, byte[] PUK, byte[] newPIN)
    {
        int r = 0;

        int PUK_LEN = 8;
        byte[] random = null;
        random = new byte[16];

        // Only 8 random bytes are requested into a 16-byte buffer. Bytes 8..15 stay zero, and the
        // whole 16 bytes serve as the CBC IV below.
        r = __getSingleRandom(PUK_LEN, random);
        if (r != 0) {
            Log.e("CoverCard", "[erro] __ReloadPIN: getSingleRandom [" + r + "]");
            return r;
        }

        // Block of 32 bytes: the 16-byte new PIN, 0x80 at byte 16, then zeros to byte 31. It is a
        // multiple of 16, as SM4_Crypt requires.
        byte[] paddingPIN = new byte[32];
        System.arraycopy(newPIN, 0, paddingPIN, 0, 16);
        paddingPIN[16] = (byte) 0x80;

        byte[] encPIN = new byte[32];
        // ECB with the padded PUK as key. That key is the 8 PUK bytes followed by eight bytes of
        // 6, which meets SM4_Crypt's 16-byte key check.
        r = SM4_Crypt(PUK, paddingPIN, paddingPIN.length, ECB_ENCRYPT, encPIN, null);
        if (r != 0) {
            Log.e("CoverCard", "[erro] __ReloadPIN: SM4 ECB enc [" + r + "]");
            return r;
        }

        String APDU_CLA = "80";
        String APDU_INS = "5e";
        String APDU_P1 = "00";
        String APDU_P2 = String.format("%02x", piddx & 0xff);
        // Addition binds tighter than &, so this is (32 + 4) & 0xff = 36, shown as "24". It covers
        // the 32 encrypted bytes plus the 4 MAC bytes appended later.
        String APDU_LC = String.format("%02x", encPIN.length + 4 & 0xff);

        StringBuilder pinHex = new StringBuilder("");
        for (int i = 0; i < encPIN.length; i++)
            pinHex.append(String.format("%02x", encPIN[i]));

        String cmd = APDU_CLA + APDU_INS + APDU_P1 + APDU_P2 + APDU_LC
                + pinHex.toString();

        // The MAC is taken over the command padded to a 16-byte boundary.
        String paddingBytes = "8000000000000000000000000000000";
        String paddedCmd = "";
        // The command is always 5 header bytes plus 32 data bytes, 37 in all. 37 % 16 = 5, so 11
        // bytes are added ("80" then zeros) to reach 48, and this branch always runs here.
        if (((cmd.length() / 2) % 16) != 0) {
            paddedCmd = cmd
                    + paddingBytes.substring(0, (16 - ((cmd.length() / 2) % 16)) * 2);
        }

        byte[] data = new byte[paddedCmd.length() / 2];
        // CBC over the 48 padded bytes gives three 16-byte blocks. The last block starts at byte
        // 32, and its first 4 bytes become the MAC.
        r = SM4_Crypt(PUK, HexUtils.hexToBytes(paddedCmd), paddedCmd.length() / 2, CBC_ENCRYPT, data, random);
        if (r != 0) {
            Log.e("CoverCard", "[erro] __ReloadPIN: SM4 CBC enc [" + r + "]");
            return r;
        }

        byte[] mac4 = new byte[4];
        System.arraycopy(data, data.length - 16, mac4, 0, 4);
        StringBuilder macHex = new StringBuilder("");
        for (int i = 0; i < mac4.length; i++)
            macHex.append(String.format("%02x", mac4[i]));

        String newcmd = cmd + macHex.toString();

        try {
            String sw = null;
            String recv = null;
            logDebug("[info] __ReloadPIN [send][" + newcmd + "]");
            recv = jCard.SendAPDU(newcmd);
            logDebug("[info] __ReloadPIN [recv][" + recv + "]");
            sw = firstFourChars(recv);
            r = parseApduStatus(sw);
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] __ReloadPIN dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_UNKNOWN;
        }
    }

    /**
     * The PUK must be exactly 8 bytes. check_and_padding_password then turns it into a 16-byte
     * key, and the new PIN is checked under the usual 6 to 16 byte rule. All checks run before the
     * lock is taken.
     */
    public int ReloadPIN(int piddx, byte[] PUK, int PUK_LEN, byte[] newPIN,
                         int newPINLen)
    {
        int r = 0;

        if ((PUK_LEN != 8) || (PUK.length < 8)) {
            Log.e("CoverCard", "[erro] ReloadPIN: invalid parameter, illegal puk length");
            return XKR_PARAMETER;
        }

        byte[] checkedPUK = null;

        checkedPUK = check_and_padding_password(PUK, PUK_LEN);
        if (checkedPUK == null) {
            Log.e("CoverCard", "[erro] ReloadPIN: invalid parameter, illegal puk");
            return XKR_PARAMETER;
        }

        byte[] checkedpin = null;
        checkedpin = check_and_padding_password(newPIN, newPINLen);
        if (checkedpin == null) {
            Log.e("CoverCard", "[erro] ReloadPIN: illegal pin format");
            return XKR_PARAMETER;
        }

        lock.lock();
        try {
            r = __ReloadPIN(piddx, checkedPUK, checkedpin);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReloadPIN: __ReloadPIN [" + r + "]");
                return r;
            }

            return 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Requests len random bytes, with Le being its low byte. It accepts the reply only if the data
     * after the status is exactly 2 × len hex characters (32 for len 16), then decodes it into
     * random. The caller must hold the lock.
     */
    private int __getSingleRandom(int len, byte[] random)
    {
        String APDU_CLA = "00";
        String APDU_INS = "84";
        String APDU_P1 = "00";
        String APDU_P2 = "00";
        String APDU_LE = String.format("%02x", len & 0xFF);

        String cmd = APDU_CLA + APDU_INS + APDU_P1 + APDU_P2 + APDU_LE;
        String recv = null;
        String HEX = null;
        String sw;
        int r = 0;
        int dataLen = 0;

        try {
            recv = jCard.SendAPDU(cmd);
            sw = firstFourChars(recv);
            r = parseApduStatus(sw);
            if (r != 0) {
                Log.e("CoverCard", "[erro] getSingleRandom: SendApud recv[" + recv + "]");
                return r;
            }

            // dataLen counts hex characters, not bytes, which is why it is compared with len * 2.
            dataLen = recv.length() - sw.length();
            HEX = recv.substring(sw.length(), recv.length());
            if ((len * 2) != dataLen) {
                Log.e("CoverCard", String.format(
                        "[erro] getSingleRandom: len[%d], data[%d][%s]", len, dataLen,
                        recv.substring(0, dataLen)));
                r = XKR_UNKNOWN;
                return r;
            }

            HexUtils.hexToBytesInto(HEX, random, null);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] getSingleRandom dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            r = XKR_UNKNOWN;
        }
        return r;
    }

    /**
     * A zero size returns 0 at once without checking arr or talking to the card. Otherwise arr
     * must hold at least siz bytes.
     */
    public int GenRandom(int siz, byte[] arr)
    {
        int r = 0;

        if (siz == 0)
            return r;

        if ((arr == null) || (arr.length < siz)) {
            Log.e("CoverCard", "[erro] GenRandom: invalid parameter, arr");
            r = XKR_PARAMETER;
            return r;
        }

        lock.lock();
        try {
            byte[] random = null;
            // Each command asks for at most maxDataLength bytes. With a limit of 200, a request
            // for 450 bytes takes commands of 200, 200 and 50, copied to offsets 0, 200 and 400.
            // Any failed chunk returns its status, and arr may be partly filled.
            for (int i = 0; i < siz;) {
                int len = siz - i;
                len = len > maxDataLength ? maxDataLength : len;

                random = new byte[len];
                r = __getSingleRandom(len, random);
                if (r != 0) {
                    Log.e("CoverCard", "[erro] GenRandom: getSingleRandom [" + r + "]");
                    return r;
                }

                System.arraycopy(random, 0, arr, i, len);
                i += len;
            }

            return 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Fills dev from two fixed commands: the card id is kept as the hex string after the status,
     * and the version is converted from hex to ASCII. It then makes sure the RSA PIN key is cached
     * and probes whether one full maxDataLength read works. Returns the first failing status.
     */
    public int GetDevInfo(CardInfo dev)
    {
        int r = 0;

        if (dev == null) {
            Log.e("CoverCard", "[erro] GetDevInfo: dev should not be null.");
            return XKR_PARAMETER;
        }

        final String cmd1 = "0083000010";
        String resp = "";
        String sw = "";

        lock.lock();
        try {
            resp = jCard.SendAPDU(cmd1);
            logDebug("recv -> [" + resp + "]");

            sw = firstFourChars(resp);
            r = parseApduStatus(sw);
            if (r == 0) {
                String cardid = resp.substring(sw.length(), resp.length());
                dev.setCardId(cardid);
            } else {
                return r;
            }

            final String cmd2 = "00B201001A";
            resp = jCard.SendAPDU(cmd2);
            logDebug("recv -> [" + resp + "]");
            sw = firstFourChars(resp);
            r = parseApduStatus(sw);
            if (r == 0) {
                String version = HexUtils.hexToAscii(resp.substring(sw.length(), resp.length()));
                dev.setVersion(version);
                dev.setCardType(XDJA_CARD_DEVICE_TYPE);
            } else {
                return r;
            }

            if(r == 0) {
                // Same cache rule as VerifyPIN, so a successful GetDevInfo leaves the key ready
                // for later PIN calls.
                if (rsaPublicKeyCache == null) {
                    rsaPublicKeyCache = new PublicKey();
                    r = __getHighPubKey(rsaPublicKeyCache);
                    if (r != 0) {
                        Log.e("CoverCard", "[erro] VerifyPIN: __getHighPubKey [" + r + "]");
                        return r;
                    }
                } else {
                    if (rsaPublicKeyCache.exponent != 0x10001
                            || rsaPublicKeyCache.bitLength != 1024) {
                        r = __getHighPubKey(rsaPublicKeyCache);
                        if (r != 0) {
                            Log.e("CoverCard", "[erro] VerifyPIN: __getHighPubKey [" + r
                                    + "]");
                            return r;
                        }
                    }
                }
            }

            // Probe whether the card accepts the current transfer length; fall back if not.
            byte[] random = new byte[maxDataLength];
            // On failure maxDataLength is replaced by maxApduLength. That inherited field sets the
            // chunk size of every later read, write and random request, and the probe's failure
            // status is still returned to the caller.
            r = __getSingleRandom(maxDataLength, random);
            if (r != 0) {
                Log.i("CoverCard", "[erro] GenRandom: getSingleRandom 0xF0 len  ["
                        + r + "]");
                maxDataLength = maxApduLength;
                return r;
            }

            return 0;
        }catch (Exception e) {
            Log.e("CoverCard", "[erro] GetDevInfo catch exceptin.");
            e.printStackTrace();
            return XKR_UNKNOWN;
        } finally {
            lock.unlock();
        }
    }

    /**
     * buildCommand supplies everything after P1 and P2, and a null result means the file type is
     * not supported. The two id bytes become P1 and P2, so id {0x00, 0x2A} gives "80E0002A"
     * followed by the tag info. Exceptions map to XKR_IO_FAILED.
     */
    public int CreateFile(CardInfo2 finfo)
    {
        int r;
        if(null==finfo){
            Log.e("CoverCard", "[erro] CreateFile: invalid parameter, file should not be null.");
            return XKR_PARAMETER;
        }

        byte[] fid=finfo.getId();
        String taginfo=finfo.buildCommand();
        if(null==taginfo)
        {
            Log.e("CoverCard", "[erro] CreateFile: invalid parameter file type=0x"+finfo.type);
            return XKR_NOT_SUPPORT;
        }

        String cmd=String.format("80E0%02X%02X%s", fid[0] & 0xFF, fid[1] & 0xFF, taginfo);

        r=XKR_UNKNOWN;
        lock.lock();
        try {
            String recv = jCard.SendAPDU(cmd);
            r = parseApduStatus(recv);
        }
        catch (Exception e) {
            Log.e("CoverCard", "[erro] CreateFile: "+e.getStackTrace());
            r=XKR_IO_FAILED;
        } finally {
            lock.unlock();
        }
        return r;
    }

    /**
     * Needs at least two id bytes, which become P1 and P2, and ends with a zero length byte.
     * Exceptions map to XKR_IO_FAILED.
     */
    public int DeleteFile(byte[] fid)
    {
        int r = 0;
        if ((fid == null) || (fid.length < 2)) {
            Log.e("CoverCard", "[erro] DeleteFile: invalid parameter, id");
            return XKR_PARAMETER;
        }

        String cmd = String.format("B00E%02x%02x00", fid[0] & 0xff, fid[1] & 0xff);

        String recv = null;

        lock.lock();
        try {
            logDebug("[info] DeleteFile send [" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[info] DeleteFile recv [" + recv + "]");
            r = parseApduStatus(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] DeleteFile dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            r = XKR_IO_FAILED;
        } finally {
            lock.unlock();
        }

        return r;
    }

    /**
     * The id is stored into finfo before the command is sent, so finfo carries it even when the
     * call fails. A reply shorter than four hex characters has no status and returns XKR_UNKNOWN.
     * On success, parseHeader gets the data after the status.
     */
    public int GetFileInfo(byte[] fid,CardInfo2 finfo)
    {
        int r;
        if ((fid == null) || (fid.length < 2) || (finfo == null)) {
            Log.e("CoverCard", "[erro] GetFileInfo: invalid parameter, id");
            return XKR_PARAMETER;
        }

        String cmd = String.format("00A0%02X%02X00", fid[0] & 0xFF, fid[1] & 0xFF);

        String recv = null;
        lock.lock();
        try {
            r = XKR_UNKNOWN;
            finfo.setId(fid);
            recv = jCard.SendAPDU(cmd);
            if (recv.length() < 4) {
                Log.e("CoverCard", "[erro] GetFileInfo response[" + recv + "]");
                return XKR_UNKNOWN;
            }

            r = parseApduStatus(firstFourChars(recv));
            if(r==0)
                finfo.parseHeader(recv.substring(4, recv.length()));
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetFileInfo dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            r = XKR_IO_FAILED;
        } finally {
            lock.unlock();
        }

        return r;
    }


    /**
     * Locking wrapper. Other methods call __SelectFile directly when they already hold the lock.
     */
    public int SelectFile(byte[] fid)
    {
        int r;

        lock.lock();
        try {
            r = this.__SelectFile(fid);
        } finally {
            lock.unlock();
        }

        return r;
    }

    /**
     * Sends Lc 02 with the two id bytes, so {0x00, 0x08} gives "00A40000020008". The read and
     * write helpers act on whichever file the card last selected, so they must run after this in
     * the same lock hold.
     */
    private int __SelectFile(byte[] fid)
    {
        int r;

        if ((fid == null) || (fid.length < 2)) {
            Log.e("CoverCard", "[erro] SelectFile: invalid parameter, fid");
            return XKR_PARAMETER;
        }

        String fidHex = String.format("%02x%02x", fid[0] & 0xFF, fid[1] & 0xFF);

        String cmd = "00A40000" + "02" + fidHex;
        try {
            r = parseApduStatus(jCard.SendAPDU(cmd));
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "SelectFile catch an exception [" + e.getMessage() + "]");
            e.printStackTrace();
            r = XKR_IO_FAILED;
        }
        return r;
    }

    /**
     * The command carries only the offset (P1P2, masked to 16 bits) and the length, so it reads
     * the file selected earlier. Offset 300 and length 16 give "00B0012C10". A reply shorter than
     * len bytes returns XKR_NOT_FIND_DATA.
     */
    private int __SingleReadFile(byte[] fid,int off, int len, byte[] data)
    {
        int r;
        int recvOff = 4;
        int[] rlen = new int[1];
        String HEX;
        String sw, recv;
        String offHex = String.format("%04x", off & 0xFFFF);
        String lenHex = String.format("%02x", len);
        String cmd = "00B0" + offHex +
                lenHex;

        logDebug("SingleReadFile["+cmd+"]");

        try {
            recv = jCard.SendAPDU(cmd);

            logDebug("[info]SingleReadFile[" + recv + "]");
            sw = firstFourChars(recv);
            r = parseApduStatus(sw);
            if (r == 0) {
                HEX = recv.substring(recvOff, recv.length());
                rlen[0] = 0;
                logDebug("[info] SingleReadFile "
                        + String.format("rlen %d, riz %d", len, rlen[0]));

                if (HEX.length() / 2 >= len) {
                    HexUtils.hexToBytesInto(HEX, data, rlen);
                } else {
                    Log.e("CoverCard", String.format("[erro] SingleReadFile: data size: request [%d], reply [%d]", len, rlen[0]));
                    return XKR_NOT_FIND_DATA;
                }
            }
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SingleReadFile exception[" + e.getMessage()
                    + "]");
            e.printStackTrace();
            return XKR_IO_FAILED;
        }
        // A positive status means more bytes are pending, which this read treats as
        // XKR_NOT_FIND_DATA. Zero and negative codes pass through unchanged.
        return r <= 0 ? r : XKR_NOT_FIND_DATA;
    }

    /**
     * Select and read happen in one lock hold, so no other thread can select a different file in
     * between.
     */
    public int ReadFile(byte[] fid, int off, int len, byte[] data)
    {
        int r = 0;

        lock.lock();
        try
        {
            r = this.__SelectFile(fid);
            if (r != 0)
            {
                return r;
            }

            return __ReadFile(fid,off, len, data);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Reads len bytes in maxDataLength pieces at off, off + limit and so on, copying each piece
     * into data at the matching index. With a limit of 200, reading 450 bytes at offset 10 reads
     * at 10, 210 and 410. A zero length returns 0 before data is checked.
     */
    private int __ReadFile(byte[] fid,int off, int len, byte[] data)
    {
        int r = 0;
        if ((fid == null) || (fid.length < 2)) {
            Log.e("CoverCard", "[erro] WriteFile: invalid parameter, fid");
            return XKR_PARAMETER;
        }

        if (len == 0)
            return r;

        if ((data == null) || (data.length < len)) {
            Log.e("CoverCard", "[erro] ReadFile: invalid parameter, out");
            r = XKR_PARAMETER;
            return r;
        }
        int i=0;
        while(i<len) {
            int rlen = (len - i) > maxDataLength ? maxDataLength : (len - i);
            byte[] seg = new byte[rlen];

            r = __SingleReadFile(fid, off + i, rlen, seg);

            if(r==0)
            {
                System.arraycopy(seg, 0, data, i, rlen);
                i += rlen;
            }
            else
            {
                Log.e("CoverCard", "[erro] ReadFile [" + r + "]");
                return r;
            }
        }

        return r;
    }


    /**
     * Writes len bytes at off in the file selected earlier, with P1P2 set to the offset as four
     * hex digits and Lc to the length. A positive status becomes XKR_NOT_FIND_DATA and an
     * exception becomes XKR_IO_FAILED.
     */
    private int __SingleWriteFile(byte[] fid,int off, int len, byte[] data)
    {
        int r;
        String cla = "00";
        String ins = "D6";
        String P1P2 = String.format("%04x", off);
        String LC = String.format("%02x", len & 0xFF);

        StringBuilder buf = new StringBuilder("");
        for (int i = 0; i < len; i++) {
            buf.append(String.format("%02x", data[i]));
        }

        String cmd = cla + ins + P1P2 + LC + buf.toString();

        try {

            logDebug("[info] WriteFile [send][" + cmd + "]");
            String recv = jCard.SendAPDU(cmd);
            logDebug("[info] WriteFile [recv][" + recv + "]");
            r = parseApduStatus(firstFourChars(recv));
            return r <= 0 ? r : XKR_NOT_FIND_DATA;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] WriteFile dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_IO_FAILED;
        }

    }

    /**
     * Select and write happen in one lock hold, like ReadFile.
     */
    public int WriteFile(byte[] fid,int off, int len, byte[] data)
    {
        int r;

        lock.lock();

        try {
            r = this.__SelectFile(fid);
            if (r != 0) {
                return r;
            }

            return __WriteFile(fid, off, len, data);
        } finally {
            lock.unlock();
        }

    }

    /**
     * Splits the write into maxDataLength slices. Each slice is copied into a fresh array so
     * __SingleWriteFile can index from 0, and it is written at off + i. The first failing slice
     * stops the loop, and earlier slices stay written.
     */
    private int __WriteFile(byte[] fid,int off, int len, byte[] data)
    {
        int r = 0;
        if ((fid == null) || (fid.length < 2)) {
            Log.e("CoverCard", "[erro] WriteFile: invalid parameter, id");
            return XKR_PARAMETER;
        }

        if (len == 0)
            return r;

        if(data == null || data.length < len) {
            Log.e("CoverCard", "[erro] WriteFile: invalid parameter, data");
            r = XKR_PARAMETER;
            return r;
        }
        int i=0;
        while(i<len)
        {
            int rlen= (len-i)>maxDataLength?maxDataLength:(len-i);
            int bias=off+i;
            byte[] seg=new byte[rlen];
            System.arraycopy(data, i,seg,0, rlen);

            r=__SingleWriteFile(fid,bias, rlen, seg);
            if(r!=0)
            {
                Log.e("CoverCard", "[erro] WriteFile [" + r + "]");
                return r;
            }
            i+=rlen;
        }
        return r;
    }


    /**
     * Reads the 4-byte length header and checks that cert can hold the body before reading it. The
     * length is stored in certLen[0] only when that array is given and not empty.
     */
    public int ReadCert(byte[] fid, byte[] cert, int[] certLen)
    {
        int r;
        int pos = 0;
        byte[] certlen = new byte[4];

        lock.lock();
        try
        {
            r = this.__SelectFile(fid);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] ReadCert __SelectFile: [" + r + "]");
                return r;
            }

            r = __ReadFile(fid,pos, 4, certlen);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] ReadCert: read file length error.");
                return r;
            }

            // The certificate is stored after a 4-byte big-endian length.
            pos += 4;
            // Big-endian assembly with each byte masked. A header of 00 00 02 10 gives 0x210 = 528
            // bytes.
            int flen = (certlen[0] << 24) & 0xFF000000;
            flen |= (certlen[1] << 16) & 0xFF0000;
            flen |= (certlen[2] << 8) & 0xFF00;
            flen |= certlen[3] & 0xFF;

            if (cert.length < flen) {
                Log.e("CoverCard", "[erro] ReadCert: cert buffer is too small.");
                return XKR_PARAMETER;
            }

            logDebug(String.format("total -> 0x%08x", flen));

            r = __ReadFile(fid,pos, flen, cert);
            if (r != 0)
            {
                return r;
            }
            if ((certLen != null) && (certLen.length > 0))
                certLen[0] = flen;
        }
        finally
        {
            lock.unlock();
        }

        return 0;
    }

    /**
     * A negative length is rejected. A zero length returns 0 without writing anything, not even
     * the header. The header and body are written in one lock hold after a single select.
     */
    public int WriteCert(byte[] fid, byte[] cert, int certlen)
    {
        int r;
        if (certlen < 0) {
            return XKR_PARAMETER;
        }

        if (certlen == 0) {
            return 0;
        }

        if ((cert == null) || (cert.length < certlen)) {
            return XKR_PARAMETER;
        }

        int pos = 0;
        byte[] certLen = new byte[4];
        // Big-endian split matching ReadCert. 528 is stored as 00 00 02 10.
        certLen[0] = (byte) ((certlen >> 24) & 0xff);
        certLen[1] = (byte) ((certlen >> 16) & 0xff);
        certLen[2] = (byte) ((certlen >> 8) & 0xff);
        certLen[3] = (byte) (certlen & 0xff);

        logDebug(String.format("[[[%02x, %02x, %02x, %02x]]]", certLen[0], certLen[1], certLen[2], certLen[3]));

        lock.lock();
        try
        {
            r = this.__SelectFile(fid);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadFile->[SelectFile][" + r + "]");
                return r;
            }

            r = __WriteFile(fid,pos, certLen.length, certLen);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteCert->[write cert length][" + r
                        + "]");
                return r;
            }

            pos += certLen.length;

            r = __WriteFile(fid,pos, certlen, cert);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteCert->[write cert][" + r + "]");
                return r;
            }
        }
        finally
        {
            lock.unlock();
        }

        return 0;
    }


    /**
     * Reads 265 bytes, the size of the 2048-bit layout, and decides the key size from the tag
     * bytes. The 1024-bit layout is length 0x80, modulus at 2..129, 65 03 at 130..131 and exponent
     * at 132. The 2048-bit layout is length 82 01 00, modulus at 4..259, 65 03 at 260..261 and
     * exponent at 262. Any other content returns XKR_UNKNOWN.
     */
    public int ReadRSAPublicKey(byte[] fid, PublicKey key)
    {
        int r = 0;
        if (key == null) {
            Log.e("CoverCard", "[erro] ReadRSAPublicKey: invalid parameter, key should not be null");
            return XKR_PARAMETER;
        }

        byte[] resp = new byte[265];

        lock.lock();

        try {
            r = this.__SelectFile(fid);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] ReadRSAPublicKey: SelectFile [" + r
                        + "]");
                return r;
            }

            r = __ReadFile(fid,0, 265, resp);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] ReadRSAPublicKey: ReaFile [" + r + "]");
                return r;
            }

            if ((resp[1] == (byte) 0x80) && (resp[130] == 0x65) && (resp[131] == 0x03))
            {
                key.bitLength=1024;
                key.exponent=HexUtils.readIntLE(resp,132);
                System.arraycopy(resp, 2, key.data, 0, 128);
                return 0;
            }
            else if ((resp[1] == (byte) 0x82) && (resp[2] == 0x01) && (resp[3] == 0x00) && (resp[260] == 0x65) && (resp[261] == 0x03))
            {
                key.bitLength=2048;
                byte[] b=new byte[4];
                // Only the three stored exponent bytes are copied, so the fourth byte of b stays
                // zero before the little-endian read.
                System.arraycopy(resp, 262, b, 0, 3);
                key.exponent=HexUtils.readIntLE(b, 0);
                System.arraycopy(resp, 4, key.data, 0, 128*2);
                return 0;
            }

            Log.e("CoverCard", "[erro] ReadRsaPubKey: ReaFile err ");
            return XKR_UNKNOWN;
        }
        finally
        {
            lock.unlock();
        }

    }

    /**
     * Writes the layout that ReadRSAPublicKey parses: tag 6e, a length (80, or 82 01 00), the
     * modulus, 65 03 and three exponent bytes. That is 135 bytes for 1024 bits and 265 for 2048.
     * Any other bit length returns XKR_PARAMETER after the select.
     */
    public int WriteRSAPublicKey(byte[] fid, PublicKey key)
    {
        int r = 0;

        if (key == null)
        {
            Log.e("CoverCard", "[erro] WriteRSAPublicKey: invalid key, should not be null.");
            return XKR_PARAMETER;
        }

        lock.lock();
        try {

            r = this.__SelectFile(fid);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] WriteRSAPrivateKey: SelectFile + [" + r
                        + "]");
                return r;
            }

            int pos = 0;
            int KeyLen = 266;
            HexUtils.intToBytesLE(key.bitLength);
            // Little-endian bytes of the exponent, of which only the low three are stored. 65537 =
            // 0x010001 is written as 01 00 01.
            byte[] E=HexUtils.intToBytesLE(key.exponent);

            byte[] resp = new byte[KeyLen];
            if (key.bitLength == 1024)
            {
                resp[pos++] = (byte) 0x6e;
                resp[pos++] = (byte) 0x80;
                System.arraycopy(key.data, 0, resp, pos, RSA_1024_BYTES);
                pos += RSA_1024_BYTES;

                resp[pos++] = (byte) 0x65;
                resp[pos++] = (byte) 0x03;
                System.arraycopy(E, 0, resp, pos, 3);
                pos += 3;

                KeyLen = 135;
            }
            else
            {
                if (key.bitLength != 2048)
                    return XKR_PARAMETER;
                resp[pos++] = (byte) 0x6e;
                resp[pos++] = (byte) 0x82;
                resp[pos++] = (byte) 0x01;
                resp[pos++] = (byte) 0x00;

                System.arraycopy(key.data, 0, resp, pos, RSA_1024_BYTES*2);
                pos += RSA_1024_BYTES*2;

                resp[pos++] = (byte) 0x65;
                resp[pos++] = (byte) 0x03;
                System.arraycopy(E, 0, resp, pos, 3);
                pos += 3;

                KeyLen = 265;
            }

            r = __WriteFile(fid,0, KeyLen, resp);

            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteRSAPublicKey: WriteFile [" + r + "]");
                return r;
            }

            return 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes five tag-length-value fields (tags 70, 71, 50, 51, 49) holding p, q, dp, dq and ce.
     * Each part is half the modulus length: 0x40 bytes for 1024 bits and 0x80 for 2048. Each part
     * array must hold at least that many bytes.
     */
    public int WriteRSAPrivateKey(byte[] fid, RsaKeyParts privateKey)
    {
        int r = 0;
        if (privateKey == null) {
            Log.e("CoverCard", "[erro] WriteRSAPrivateKey : invalid key, should not be null.");
            return XKR_PARAMETER;
        }

        lock.lock();
        try {
            r = this.__SelectFile(fid);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] WriteRSAPrivateKey : SelectFile [" + r
                        + "]");
                return r;
            }

            int KeyLen = 650;
            byte[] resp = new byte[KeyLen];
            HexUtils.intToBytesLE(privateKey.bitLength);

            int pos = 0;

            int rsalen = 0;
            if (privateKey.bitLength == 1024) {
                rsalen = 0x40;
            } else if (privateKey.bitLength == 2048) {
                rsalen = 0x80;
            } else {
                Log.e("CoverCard", "[erro] WriteRsaPriKey: invalid datatype ["
                        + privateKey.bitLength + "]");
                return XKR_PARAMETER;
            }

            resp[pos++] = (byte) 0x70;
            resp[pos++] = (byte) rsalen;

            System.arraycopy(privateKey.p, 0, resp, pos, rsalen);
            pos += rsalen;

            resp[pos++] = (byte) 0x71;
            resp[pos++] = (byte) rsalen;

            System.arraycopy(privateKey.q, 0, resp, pos, rsalen);
            pos += rsalen;

            resp[pos++] = (byte) 0x50;
            resp[pos++] = (byte) rsalen;

            System.arraycopy(privateKey.dp, 0, resp, pos, rsalen);
            pos += rsalen;

            resp[pos++] = (byte) 0x51;
            resp[pos++] = (byte) rsalen;

            System.arraycopy(privateKey.dq, 0, resp, pos, rsalen);
            pos += rsalen;

            resp[pos++] = (byte) 0x49;
            resp[pos++] = (byte) rsalen;

            System.arraycopy(privateKey.ce, 0, resp, pos, rsalen);

            // Always writes 650 bytes, which is 5 × (2 + 128). For a 1024-bit key only the first 5
            // × (2 + 64) = 330 bytes hold fields, and the rest are zeros.
            r = __WriteFile(fid,0, KeyLen, resp);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] WriteRSAPrivateKey : WriteFile [" + r+ "]");
                return r;
            }

            return 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Locking wrapper. __sm2_calc_mac calls __ReadSm2PubKey directly because it already runs under
     * the lock.
     */
    public int ReadSM2PublicKey(byte[] fid,KeyPair32 key)
    {
        int r = 0;
        lock.lock();
        try {
            r = __ReadSm2PubKey(fid,key);
            if(r!=0)
            {
                Log.e("CoverCard", "[erro] __ReadSm2PubKey:  [" + r + "]");
            }
            return r;
        }finally {
            lock.unlock();
        }
    }

    /**
     * Selects the file and reads the 68-byte layout written by WriteSM2PublicKey, taking x from
     * bytes 2..33 and y from 36..67. The tag and length bytes at 0, 1, 34 and 35 are not checked.
     */
    private int __ReadSm2PubKey(byte[] fid, KeyPair32 key)
    {
        int r = 0;
        if (key == null) {
            Log.e("CoverCard", "[erro] ReadSM2PublicKey: invalid key, should not be null");
            return XKR_PARAMETER;
        }

        r = this.__SelectFile(fid);
        if (r != 0) {
            Log.e("CoverCard", "[erro] ReadSM2PublicKey: SelectFile [" + r + "]");
            return r;
        }

        int KeyLen = 34 * 2;
        byte[] resp = new byte[KeyLen];

        r = __ReadFile(fid,0, KeyLen, resp);
        if (r == 0)
        {
            System.arraycopy(resp, 2, key.x, 0, 32);
            System.arraycopy(resp, 36, key.y, 0, 32);
        }else{
            Log.e("CoverCard", "[erro] ReadSM2PublicKey : ReadFile [" + r + "]");
            return r;
        }

        return 0;
    }

    /**
     * Layout of 68 bytes: tag 78, length 0x20 (32), x, then tag 79, length 0x20, y, written after
     * selecting fid.
     */
    public int WriteSM2PublicKey(byte[] fid, KeyPair32 key)
    {
        int r = 0;

        if (key == null) {
            Log.e("CoverCard", "[erro] WriteSM2PublicKey: invalid key, should not be null");
            return XKR_PARAMETER;
        }

        lock.lock();
        try {
            r = this.__SelectFile(fid);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] WriteSM2PublicKey: SelectFile [" + r
                        + "]");
                return r;
            }

            int SM2_PUB_KEY_LEN = 68;
            byte[] resp = new byte[SM2_PUB_KEY_LEN];

            resp[0] = (byte) 0x78;
            resp[1] = (byte) 0x20;
            System.arraycopy(key.x, 0, resp, 2, 32);

            resp[34] = (byte) 0x79;
            resp[35] = (byte) 0x20;
            System.arraycopy(key.y, 0, resp, 36, 32);

            r = __WriteFile(fid,0, SM2_PUB_KEY_LEN, resp);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] WriteSM2PublicKey: WriteFile [" + r + "]");
                return r;
            }
        } finally {
            lock.unlock();
        }

        return 0;
    }

    /**
     * Writes 34 bytes: tag 64, length 0x20 and the 32-byte key.key value.
     */
    public int WriteSM2PrivateKey(byte[] fid, Key32 key)
    {
        int r = 0;

        if (key == null) {
            Log.e("CoverCard", "[erro] WriteSM2PrivateKey: invalid key, should not be null");
            return XKR_PARAMETER;
        }

        lock.lock();

        try{
            r = this.__SelectFile(fid);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] WriteSM2PrivateKey: SelectFile [" + r
                        + "]");
                return r;
            }

            int SM2_PRI_KEY_LEN = 34;
            byte[] resp = new byte[SM2_PRI_KEY_LEN];
            resp[0] = (byte) 0x64;
            resp[1] = (byte) 0x20;
            System.arraycopy(key.key, 0, resp, 2, 32);

            r = __WriteFile(fid,0, SM2_PRI_KEY_LEN, resp);
            if (r != 0)
            {
                Log.e("CoverCard", "[erro] WriteSM2PrivateKey: WriteFile [" + r
                        + "]");
                return r;
            }
        } finally {
            lock.unlock();
        }

        return 0;
    }

    /**
     * Asks for the pending result bytes, with Le as the low byte of left. It decodes the data into
     * rec and rec_len, and the caller appends them after what it already holds. Exceptions return
     * XKR_UNKNOWN.
     */
    private int __ReadLongResult(int left, byte[] rec, int[] rec_len)
    {
        String p1p2 = "00";
        String lc = String.format("%02x", left & 0xff);
        String cmd = "00C0" + p1p2 + p1p2 + lc;

        try {
            logDebug("[info] __ReadLongResult [send][" + cmd + "]");
            String recv = jCard.SendAPDU(cmd);
            logDebug("[info] __ReadLongResult [recv][" + recv + "]");
            int r = parseApduStatus(firstFourChars(recv));
            if (r == 0) {
                HexUtils.hexToBytesInto(recv.substring(4, recv.length()), rec, rec_len);
            }
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] __ReadLongResult dumps[" + e.getMessage() + "]");
            e.printStackTrace();
        }
        return XKR_UNKNOWN;
    }

    // Sends the data in chunks of RSA_CHUNK_LEN: first chunk type 1, middle chunks type 2, last chunk type 3.
    private int __RSA_Calc(int bt, byte[] pubKey, byte[] in, int siz, byte[] out, int[] diz, boolean withId)
    {
        int r = 0;

        if ((pubKey == null) || (pubKey.length < 2))
            return XKR_PARAMETER;

        if ((in == null) || (in.length < siz))
            return XKR_PARAMETER;

        if ((diz == null) || (diz.length == 0))
            return XKR_PARAMETER;

        if(null==out)
            return XKR_PARAMETER;

        int pad = PAD_TYPE_ONE;
        if (withId)
            pad = PAD_TYPE_ZERO;

        // A 1024-bit input (128 bytes) fits one command. A 2048-bit input (256 bytes) exceeds 237
        // and is chunked.
        if (siz <= RSA_CHUNK_LEN) {
            return __RSA_Calc_1(pad, RSA_BLOCK_SINGLE, pubKey, in, siz, out, diz, bt);
        }else{
            // For 256 bytes, n = 256 / 237 + 1 = 2. The first chunk sends bytes 0..236, the middle
            // loop does not run, i stays 1, and the last chunk sends the remaining 19 bytes.
            int n = (siz / RSA_CHUNK_LEN) + 1;
            int i;
            byte[] ptr;
            ptr = new byte[RSA_CHUNK_LEN];

            System.arraycopy(in, 0, ptr, 0, RSA_CHUNK_LEN);
            r = __RSA_Calc_1(pad, 1, pubKey, ptr, RSA_CHUNK_LEN, out, diz, bt);
            if (r != 0) {
                Log.e("CoverCard", String.format("[erro][RSA_Calc] RSA_Calc_1 pad[%d] type[%d] r[%d]", pad, 1, r));
                return r;
            }

            for (i = 1; i < n - 1; i++) {
                System.arraycopy(in, RSA_CHUNK_LEN * i, ptr, 0, RSA_CHUNK_LEN);
                // Chunks after the first pass a null key id, so __RSA_Calc_1 uses the plain chunk
                // length as Lc. All chunks write into the same out and diz.
                r = __RSA_Calc_1(pad, 2, null, ptr, RSA_CHUNK_LEN, out, diz, bt);
                if (r != 0)
                    return r;
            }

            // When the loop ends, i equals n - 1, so rl is whatever is left after the first i full
            // chunks.
            int rl = siz - RSA_CHUNK_LEN * i;
            System.arraycopy(in, RSA_CHUNK_LEN * i, ptr, 0, rl);

            r = __RSA_Calc_1(pad, RSA_BLOCK_LAST, null, ptr, rl, out, diz, bt);
            return r;
        }
    }

    /**
     * bt 0 selects the private-key instruction, used by RSAPrivateCalc and RSASign, and bt 1 the
     * public one. A chunk with a key id sends P1 pad, P2 type, Lc siz + 2 and then the two id
     * bytes. For a 1024-bit private block this is "80C8" "00" "00" "82", the id bytes and 128 data
     * bytes.
     */
    private int __RSA_Calc_1(int pad, int type, byte[] pubKey, byte[] in, int siz, byte[] out, int[] diz, int bt)
    {
        int r;
        String cmd;

        if (bt == 0)
            cmd = "80C8";
        else if (bt == 1)
            cmd = "80C6";
        else {
            Log.e("CoverCard", "[erro] RSA_Calc_1 : invalid parameter, bits = " + bt);
            return XKR_PARAMETER;
        }

        if (pubKey != null)
            cmd += String.format("%02X%02X%02X%02X%02X", pad, type, siz + 2,
                    pubKey[0] & 0xff, pubKey[1] & 0xff);
        else
            cmd += String.format("%02X%02X%02X", pad & 0xff, type & 0xff, siz & 0xff);

        cmd += HexUtils.bytesToHex(in, siz);

        try {
            logDebug("[info][RSA_Calc_1] send[" + cmd + "]");
            String recv = jCard.SendAPDU(cmd);
            logDebug("[info][RSA_Calc_1] recv[" + recv + "]");

            String sw = firstFourChars(recv);
            r = parseApduStatus(sw);
            if (r == 0)
                HexUtils.hexToBytesInto(recv.substring(sw.length(), recv.length()), out,
                        diz);
            else if (r > 0) {
                // A positive status is the number of result bytes still to be fetched.
                HexUtils.hexToBytesInto(recv.substring(sw.length(), recv.length()), out,
                        diz);
                // The positive status is the count of bytes still held by the card. They are
                // fetched and appended at out[diz[0]], and diz[0] grows to the total length.
                byte[] rec = new byte[r];
                int[] rec_len = new int[1];
                rec_len[0] = 0;
                r = __ReadLongResult(r, rec, rec_len);
                if (r == 0) {
                    System.arraycopy(rec, 0, out, diz[0], rec_len[0]);
                    diz[0] += rec_len[0];
                }
            }
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", String.format(
                    "[erro][RSA_Calc_1] SendAPDU dumps [%s]",
                    e.getMessage()));
            e.printStackTrace();
            return XKR_IO_FAILED;
        }

    }

    /**
     * Card public-key operation on exactly one modulus-sized block, 128 or 256 bytes, with the key
     * named by its file id. The checks run inside the lock but send nothing when they fail.
     */
    public int RSAPublicCalc(byte[] pubKeyId, int bt, byte[] in, int siz,
                             byte[] out, int[] diz)
    {
        lock.lock();
        try {

            if ((bt != 1024) && (bt != 2048)) {
                Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = "
                        + bt);
                return XKR_PARAMETER;
            }

            if (siz != bt / 8) {
                Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, siz = "
                        + siz);
                return XKR_PARAMETER;
            }

            return __RSA_Calc(1, pubKeyId, in, siz, out, diz, true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Pure software RSA with the cached or given modulus, so it needs no lock. The exponent must
     * be exactly 65537 and siz exactly the modulus length. On success out gets bitLength / 8 bytes
     * and diz[0] is set to that count. Any crypto exception leaves r at XKR_UNKNOWN.
     */
    public int RSAPubKeyCalc(PublicKey key, byte[] in, int siz, byte[] out, int[] diz) {
        int r = XKR_UNKNOWN;
        try {

            if ((key.bitLength != 1024) && (key.bitLength != 2048)) {
                Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = "
                        + key.bitLength);
                return XKR_PARAMETER;
            }

            if (siz != key.bitLength / 8) {
                Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, siz = "
                        + siz);
                return XKR_PARAMETER;
            }
            if (65537 == key.exponent) {
                byte[] mod = new byte[key.bitLength / 8];
                byte[] exp = new byte[3];
                exp[0] = 0x01;
                exp[1] = 0;
                exp[2] = 0x01;

                System.arraycopy(key.data, 0, mod, 0, key.bitLength / 8);

                BigInteger m = new BigInteger(1, mod);
                BigInteger e = new BigInteger(1, exp);

                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(m, e);

                // NoPadding makes the input block itself the number to exponentiate, which is why
                // padding_password builds a full 128-byte block. doFinal takes the whole of in, so
                // in must be exactly the block.
                Cipher cp = Cipher.getInstance("RSA/ECB/NoPadding");
                cp.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(publicKeySpec));
                byte[] tmpOut = cp.doFinal(in);

                System.arraycopy(tmpOut, 0,
                        out, 0, key.bitLength / 8);
                diz[0] = key.bitLength / 8;
                r = 0;

                return r;
            } else {
                Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, e = "
                        + key.exponent);
                return XKR_PARAMETER;
            }

        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return r;

    }

    /**
     * Same checks as RSAPublicCalc, but bt 0 sends the private-key instruction on the key named by
     * priKeyId.
     */
    public int RSAPrivateCalc(byte[] priKeyId, int bt, byte[] in, int siz,
                                    byte[] out, int[] diz)
    {
        lock.lock();
        try {

            if ((bt != 1024) && (bt != 2048)) {
                Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = "
                        + bt);
                return XKR_PARAMETER;
            }
            if (siz != bt / 8) {
                Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, siz = "
                        + siz);
                return XKR_PARAMETER;
            }

            return __RSA_Calc(0, priKeyId, in, siz, out, diz, true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the 20-byte digest of the first siz bytes, or null if SHA1 is unavailable.
     */
    private byte[] __sha1(byte[] in,int siz)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(in, 0, siz);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    // PKCS#1 type 1 padding: 00 01 FF..FF 00 digest.
    private byte[] __padding(byte[] dig,int len,int blockLen)
    {

        int i;

        // Requires at least 11 bytes of padding room. A 20-byte digest fits both 128- and 256-byte
        // blocks.
        if (len > blockLen - 11) {
            return null;
        }

        // For a 128-byte block and a 20-byte digest, ps = 105. Bytes 0 and 1 are 00 01, 0xFF fills
        // 2..106, byte 107 is 00 and the digest fills 108..127.
        int ps = blockLen - len - 3;

        byte[] padded = new byte[blockLen];
        i = 0;
        padded[i++] = 0x00;
        padded[i++] = 0x01;
        for (; i < ps + 2; i++)
            padded[i] = (byte) -1;

        padded[i++] = 0x00;

        System.arraycopy(dig, 0, padded, i, len);
        return padded;
    }

    /**
     * Hashes the data with SHA-1 (SIGN_NOHASH) or takes a 20-byte digest as given (SIGN_HASH). It
     * pads the digest to the modulus size and runs the card private-key operation on it. The
     * signature goes into sig and its length into siz.
     */
    public int RSASign(byte[] prisign, int bits, int datype, byte[] dat,
                       int diz, byte[] sig, int[] siz)
    {
        int siglen;

        if ((bits != 1024) && (bits != 2048)) {
            Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = "
                    + bits);
            return XKR_PARAMETER;
        }

        if (diz <= 0) {
            Log.e("CoverCard",
                    "[erro] RSASign: "
                            + String.format(
                            "invalid parameter, siz should above 0,  but diz = %d",
                            diz));
            return XKR_PARAMETER;
        }

        byte[] binSign = null;
        if (datype == SIGN_NOHASH) {
            binSign = __sha1(dat, diz);
            if (binSign == null) {
                Log.e("CoverCard", "[erro] RSASign: SHA1 error");
                return XKR_UNKNOWN;
            }
        } else if (datype == SIGN_HASH) {
            binSign = dat;
        } else {
            Log.e("CoverCard", "[erro] RSASign: invalid datatype [" + datype + "]");
            return XKR_PARAMETER;
        }

        // Pre-hashed input must be exactly SHA1_LEN bytes, since the padding step copies exactly
        // 20 bytes.
        if ((datype == SIGN_HASH) && ((diz != SHA1_LEN) || (dat.length < diz))) {
            Log.e("CoverCard",
                    String
                            .format(
                                    "[erro] RSASign: invalid dat/diz, datatype %d, dat.length %d, diz %d",
                                    datype, dat.length, diz));
            return XKR_PARAMETER;
        }

        // Both accepted branches give a 20-byte digest, so the padding length is fixed.
        siglen = SHA1_LEN;
        int buflen = bits / 8;
        byte[] paddingBuf = new byte[buflen];
        paddingBuf = __padding(binSign, siglen, bits / 8);

        int r;
        lock.lock();
        try {
            r = __RSA_Calc(0, prisign, paddingBuf, bits / 8, sig, siz, true);
            return r;
        } finally {
            lock.unlock();
        }
    }

    // Strips PKCS#1 type 1 padding; data without it is copied unchanged.
    private void __unpadding(byte[] dat, int datlen, byte[] unpadded,int[] unpaddedLen)
    {

        // For a block built by __padding, the scan stops at the 00 at 107, i becomes 108 and 20
        // bytes are returned. A block whose second byte is not 01, or whose FF run has no 00 after
        // it, is returned whole.
        switch (dat[1]) {
            case 0x01:
                int i = 2;
                while ((i < datlen) && ((dat[i] & 0xff) == 0xff)) {
                    i++;
                }
                if ((i == datlen) || (dat[i] != 0x00)) {
                    break;
                }
                i++;
                unpaddedLen[0] = datlen - i;
                System.arraycopy(dat, i, unpadded, 0, unpaddedLen[0]);
                return;
            default:
                break;
        }

        System.arraycopy(dat, 0, unpadded, 0, datlen);
        unpaddedLen[0] = datlen;
    }

    /**
     * Recovers the padded block from sig with the card public-key operation and strips the
     * padding. It then requires the block to be the full modulus size and the rest to match the
     * SHA-1 digest byte for byte. Returns XKR_FAIL on any mismatch and the card status if the
     * operation failed.
     */
    public int RSAVerify(byte[] pubKeyId, int bt, int datype, byte[] dat,
                         int diz, byte[] sig, int siz)
    {
        int r;
        byte[] plain;
        int[] plainlen;

        if ((bt != 1024) && (bt != 2048))
        {
            Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = "
                    + bt);
            return XKR_PARAMETER;
        }

        plain = new byte[bt / 8];
        plainlen = new int[1];
        plainlen[0] = 0;

        byte[] paddingBuf=new byte[bt / 8];
        int[] paddingLen={0};

        byte[] binSign = null;
        if (datype == SIGN_NOHASH) {
            binSign = __sha1(dat, diz);
            if (binSign == null) {
                Log.e("CoverCard", "[erro] RSASign: SHA1 error");
                return XKR_UNKNOWN;
            }
            // After hashing, diz is the 20-byte digest length, which the unpadded length is
            // compared with below.
            diz = binSign.length;
        } else if (datype == SIGN_HASH) {
            binSign = dat;
        } else {
            Log.e("CoverCard", "[erro] RSASign: invalid datatype [" + datype + "]");
            return XKR_PARAMETER;
        }

        if ((datype == SIGN_HASH) && ((diz != SHA1_LEN) || (dat.length < diz))) {
            Log.e("CoverCard",
                    String
                            .format(
                                    "[erro] RSASign: invalid dat/diz, datatype %d, dat.length %d, diz %d",
                                    datype, dat.length, diz));
            return XKR_PARAMETER;
        }

        lock.lock();
        try {
            // Only the card exchange is locked. The comparisons below work on local buffers.
            r = __RSA_Calc(1, pubKeyId, sig, siz, plain, plainlen, true);
        } finally {
            lock.unlock();
        }

        if (r == 0) {

            __unpadding(plain, plainlen[0], paddingBuf, paddingLen);
            if (diz != paddingLen[0]){
                return XKR_FAIL;
            }
            if ((bt / 8) != plainlen[0]){
                return XKR_FAIL;
            }
            for (int i = 0; i < diz; i++) {
                if (binSign[i] != paddingBuf[i]) {
                    return XKR_FAIL;
                }
            }
        }

        return r;
    }


    /**
     * P1 and P2 are the second bytes of the public and private key file ids, and the first bytes
     * are not sent. The mode byte is 00 for 1024 bits and 01 for 2048. Other sizes return
     * XKR_PARAMETER without touching the card.
     */
    public int GenRSAKeyPair(int nbits, byte[] pubFid,byte[] priFid)
    {
        int r = XKR_UNKNOWN;

        String cla = "B0";
        String ins = "CE";
        String p1p2 = String.format("%02x%02x", pubFid[1] & 0xFF, priFid[1] & 0xFF);
        String mode = "";
        if (nbits == 1024)
            mode = "00";
        else if (nbits == 2048)
            mode = "01";
        else {
            Log.e("CoverCard", "[erro] GenRSAKeyPair invalid bits [" + nbits + "]");
            return XKR_PARAMETER;
        }

        lock.lock();
        try {
            String cmd = cla + ins + p1p2 + mode;
            String recv = jCard.SendAPDU(cmd);
            r = parseApduStatus(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GenRSAKeyPair [" + e.getMessage() + "]");
            e.printStackTrace();
            r = XKR_IO_FAILED;
        } finally {
            lock.unlock();
        }

        return r;
    }

    /**
     * Same command shape as GenRSAKeyPair with a fixed mode of 00. The key files are named by the
     * second byte of each id.
     */
    public int GenSM2KeyPair(byte[] pubFid,byte[] priFid)
    {
        int r = XKR_UNKNOWN;

        String cla = "80";
        String ins = "be";

        String p1p2 = String.format("%02x%02x", pubFid[1] & 0xFF, priFid[1] & 0xFF);
        String mode = "00";

        lock.lock();
        try {
            String cmd = cla + ins + p1p2 + mode;
            String recv = jCard.SendAPDU(cmd);
            r = parseApduStatus(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GenSM2KeyPair [" + e.getMessage() + "]");
            e.printStackTrace();
            r = XKR_IO_FAILED;
        } finally {
            lock.unlock();
        }

        return r;
    }

    /**
     * Wraps the id in a tag-length-value, the two tag bytes 4944, a length byte and the id, and
     * sends it with Lc equal to the tag-length-value size. A 16-byte id gives a value length of 10
     * and Lc 13 (19 bytes).
     */
    public int SetSM2Id(byte[] id,int riz)
    {
        String cla = "00";
        String ins = "DA";
        String p1 = "00";
        String p2 = "00";

        String lc = String.format("%02x", riz & 0xff);
        String id_tag = "4944";

        StringBuilder idstr = new StringBuilder("");
        for (int i = 0; i < riz; i++)
            idstr.append(String.format("%02x", id[i]));

        String tvstr = id_tag + lc + idstr.toString();
        String lctv = String.format("%02x", (tvstr.length() / 2) & 0xff);

        String cmd = cla + ins + p1 + p2 + lctv + tvstr;

        lock.lock();
        String recv=null;
        try {
            logDebug("[debug] SetSM2Id [send][" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[debug] SetSM2Id [recv][" + recv + "]");
            return parseApduStatus(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SetSM2Id dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_IO_FAILED;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Locking wrapper. __sm2_calc_mac calls __GetSM2Id directly under the lock it already holds.
     */
    public int GetSM2Id(byte[] id,int[] riz)
    {
        int r;
        lock.lock();
        try
        {
            r=__GetSM2Id(id,riz);
            if(r!=0)
                Log.e("CoverCard", String.format("[erro][__GetSM2Id] [" + r + "]"));
            return r;
        }finally
        {
            lock.unlock();
        }

    }

    /**
     * Reads the stored SM2 id. On success it decodes the data after the status into id, with riz
     * as the length holder. Exceptions return XKR_IO_FAILED.
     */
    private int __GetSM2Id(byte[] id, int[] riz)
    {
        String cla = "00";
        String ins = "8E";
        String p1 = "00";
        String p2 = "00";
        String le = "00";

        String cmd = cla + ins + p1 + p2 + le;

        String recv = null;
        int r = XKR_UNKNOWN;
        try {

            logDebug("[debug] GetSM2Id [send][" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[debug] GetSM2Id [recv][" + recv + "]");
            r = parseApduStatus(firstFourChars(recv));
            if (r == 0) {
                String m = recv.substring(4, recv.length());
                HexUtils.hexToBytesInto(m, id, riz);
            }
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetSM2Id dumps[" + e.getMessage() + "]");
            e.printStackTrace();
        }
        return XKR_IO_FAILED;
    }

    /**
     * Lc comes from getEncodedSize and the body from toTlvString, so the two must agree for the
     * command to be well formed.
     */
    public int SetSM2Param(CoverCardKeys sm2Param)
    {
        String cla = "00";
        String ins = "D8";
        String p1 = "01";
        String p2 = "00";

        String lc = String.format("%02x", sm2Param.getEncodedSize() & 0xff);
        String oid_tlv = sm2Param.toTlvString();

        String cmd = cla + ins + p1 + p2 + lc + oid_tlv;

        lock.lock();

        try {
            logDebug("SetSM2Param send[" + cmd.toUpperCase() + "]");
            String recv = jCard.SendAPDU(cmd);
            logDebug("SetSM2Param recv[" + recv + "]");
            return parseApduStatus(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SetSM2Param dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_IO_FAILED;
        } finally {
            lock.unlock();
        }
    }

    public int GetSM2Param(CoverCardKeys sm2Param)
    {
        int r;

        lock.lock();
        try
        {
            r= __GetSM2Param(sm2Param);
            if(r!=0)
                Log.e("CoverCard", String.format("[erro][__GetSM2Param] [" + r + "]"));
            return r;
        }finally
        {
            lock.unlock();
        }

    }

    /**
     * On success the data after the status is handed to parseTlv, which fills the parameter fields
     * that __sm2_calc_mac reads (a, b, x, y).
     */
    private int __GetSM2Param(CoverCardKeys sm2Param)
    {
        if (sm2Param == null) {
            Log.e("CoverCard", "[erro] GetSM2Param: invalid sm2param, should not be null.");
            return XKR_PARAMETER;
        }

        String cla = "00";
        String ins = "AE";
        String p1 = "00";
        String p2 = "00";

        String le = "00";

        String cmd = cla + ins + p1 + p2 + le;

        String recv = null;
        int r = XKR_UNKNOWN;

        try {
            logDebug("GetSM2Param send[" + cmd.toUpperCase() + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("GetSM2Param recv[" + recv + "]");
            r = parseApduStatus(firstFourChars(recv));
            if (r == 0) {
                sm2Param.parseTlv(recv.substring(4,recv.length()));
            }
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetSM2Param dumps [" + e.getMessage() + "]");
            e.printStackTrace();
        }
        return XKR_IO_FAILED;
    }

    /**
     * Card SM2 encryption with the public key named by the second byte of sm2KeyId, with Lc = siz.
     * A reply shorter than a status returns XKR_UNKNOWN. A positive status makes it fetch the
     * pending bytes and append them, as in __RSA_Calc_1, so out holds the full cipher of siz + 97
     * bytes.
     */
    private int ___SM2_Calc_Enc(byte[] sm2KeyId, byte[] in, int siz,byte[] out, int[] diz)
    {
        String cla = "B0";
        String ins = "B6";
        String p1 = "00";
        String p3 = String.format("%02x", siz & 0xff);
        String p2 = String.format("%02X", sm2KeyId[1] & 0xff);

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < siz; i++) {
            buf.append(String.format("%02X", in[i]));
        }

        String cmd = cla + ins + p1 + p2 + p3 + buf.toString();

        try {
            logDebug("[debug] SM2_Calc_Enc " + p2 + "[send][" + cmd + "]");
            String recv = jCard.SendAPDU(cmd);
            logDebug("[debug] SM2_Calc_Enc " + p2 + "[recv][" + recv + "]");
            if (recv.length() < 4) {
                Log.e("CoverCard", "[erro] SM2_Calc_Enc " + p2 + "[recv][" + recv
                        + "]");
                return XKR_UNKNOWN;
            }

            String sw = firstFourChars(recv);
            int r = parseApduStatus(sw);
            if (r == 0) {
                HexUtils.hexToBytesInto(recv.substring(sw.length(), recv.length()), out,
                        diz);
            } else if (r > 0) {
                HexUtils.hexToBytesInto(recv.substring(sw.length(), recv.length()), out,
                        diz);
                byte[] rec = new byte[r];
                int[] rec_len = new int[1];
                rec_len[0] = 0;
                r = __ReadLongResult(r, rec, rec_len);
                if (r == 0) {
                    System.arraycopy(rec, 0, out, diz[0], rec_len[0]);
                    diz[0] += rec_len[0];
                }
            }

            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SM2_Calc_Enc" + p2 + " dumps [" + e.getMessage()
                    + "]");
            e.printStackTrace();
            return XKR_IO_FAILED;
        }
    }

    /**
     * Mirror of ___SM2_Calc_Enc for decryption with the private key named by the second byte of
     * sm2KeyId. Pending bytes are appended after the first reply in the same way.
     */
    private int ___SM2_Calc_Dec(byte[] sm2KeyId, byte[] in, int siz,byte[] out, int[] diz)
    {
        String cla = "B0";
        String ins = "B8";
        String p1 = "00";
        String p3 = String.format("%02x", siz & 0xff);
        String p2 = String.format("%02X", sm2KeyId[1] & 0xff);

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < siz; i++) {
            buf.append(String.format("%02X", in[i]));
        }

        String cmd = cla + ins + p1 + p2 + p3 + buf.toString();

        try {
            logDebug("[debug] SM2_Calc_Dec " + p2 + "[send][" + cmd + "]");
            String recv = jCard.SendAPDU(cmd);

            logDebug("[debug] SM2_Calc_Dec " + p2 + "[recv][" + recv + "]");
            if (recv.length() < 4) {
                Log.e("CoverCard", "[erro] SM2_Calc_Dec " + p2 + "[recv][" + recv
                        + "]");
                return XKR_UNKNOWN;
            }

            String sw = firstFourChars(recv);
            int r = parseApduStatus(sw);
            if (r == 0) {
                HexUtils.hexToBytesInto(recv.substring(sw.length(), recv.length()), out,
                        diz);
            } else if (r > 0) {
                HexUtils.hexToBytesInto(recv.substring(sw.length(), recv.length()), out,
                        diz);
                byte[] rec = new byte[r];
                int[] rec_len = new int[1];
                rec_len[0] = 0;
                r = __ReadLongResult(r, rec, rec_len);
                if (r == 0) {
                    System.arraycopy(rec, 0, out, diz[0], rec_len[0]);
                    diz[0] += rec_len[0];
                }
            }

            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SM2_Calc_Dec" + p2 + " dumps [" + e.getMessage()
                    + "]");
            e.printStackTrace();
            return XKR_IO_FAILED;
        }
    }


    /**
     * Plaintext is limited to 148 bytes so the cipher stays within SM2_MAX_CIPHER_LEN. The checks
     * run before the lock is taken.
     */
    public int SM2Encrypt(byte[] pub, byte[] plain, int diz, byte[] chiper, int[] chiperDiz)
    {
        if (diz > SM2_MAX_PLAIN_LEN) {
            Log.e("CoverCard", String.format(
                    "[erro] SM2Encrypt data length[%d] is over max-limit[%d]",
                    diz, SM2_MAX_PLAIN_LEN));
            return XKR_PARAMETER;
        }

        // 97 bytes of overhead is a 65-byte point plus a 32-byte hash. A 16-byte plaintext needs a
        // 113-byte buffer.
        if (null == chiper || (chiper.length < diz + 97))
            return XKR_PARAMETER;

        lock.lock();
        try {
            return ___SM2_Calc_Enc(pub, plain, diz, chiper, chiperDiz);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Software SM2 encryption with the given public point, so no lock is taken. The cipher layout
     * is whatever Sm2Cipher.encrypt returns. SM2Pub_Encrypt reads it as point, then cipher text,
     * then a 32-byte hash.
     */
    public int SM2encryptPublicKey(KeyPair32 publicKey,byte[] plain, int diz,byte[] chiper, int[] chiperDiz)
    {
        int r;

        if (diz > SM2_MAX_PLAIN_LEN) {
            Log.e("CoverCard", String.format(
                    "[erro] SM2Encrypt data length[%d] is over max-limit[%d]",
                    diz, SM2_MAX_PLAIN_LEN));
            return XKR_PARAMETER;
        }

        if (null == chiper || (chiper.length < diz + 97))
            return XKR_PARAMETER;

        Sm2Cipher sm2Cipher = new Sm2Cipher(new ECDomainParameters());
        // Uncompressed point: a 04 prefix byte, then x and y, 65 bytes in all.
        byte[] pubKey = new byte[65];
        pubKey[0] = 0x04;
        System.arraycopy(publicKey.x, 0, pubKey, 1, 32);
        System.arraycopy(publicKey.y, 0, pubKey, 33, 32);
        byte[] cipherData = null;
        byte[] in = null;
        // When plain is longer than diz, only the first diz bytes are encrypted.
        if (plain.length != diz) {
            in = new byte[diz];
            System.arraycopy(plain, 0, in, 0, diz);
        }
        else
            in = plain;
        cipherData = sm2Cipher.encrypt(in, pubKey);
        if (cipherData == null) {
            Log.e("CoverCard", "pubkeyEncrypt err");
            return XKR_FAIL;
        }
        chiperDiz[0] = cipherData.length;
        System.arraycopy(cipherData, 0, chiper, 0, cipherData.length);
        r = 0;

        return r;
    }

    public int SM2Decrypt(byte[] prv, byte[] chiper, int chiperLen,byte[] plain, int[] plainLen)
    {
        if (chiperLen > SM2_MAX_CIPHER_LEN) {
            Log.e("CoverCard", String.format(
                    "[erro] SM2Decrypt data length[%d] is over max-limit[%d]",
                    chiperLen, SM2_MAX_CIPHER_LEN));
            return XKR_PARAMETER;
        }

        // A cipher shorter than 97 bytes cannot hold the point and hash, so it is rejected before
        // the card is asked.
        if ((chiper == null) || (chiper.length < 97)
                || (chiper.length < chiperLen))
            return XKR_PARAMETER;

        lock.lock();
        try {
            return ___SM2_Calc_Dec(prv, chiper, chiperLen, plain, plainLen);
        } finally {
            lock.unlock();
        }

    }

    // Moves the 32-byte block that follows C1 to the end (type true) or back from the end (type false).
    private void __reorderSm2Cipher(byte[] chiper, byte[] out, int chiperLen, boolean type)
    {
        int offset = 0;

        // For chiperLen 113, true copies the point to 0..64, cipher[97..112] to 65..80 and
        // cipher[65..96] to 81..112. false moves the last 32 bytes back to 65..96 and the other 16
        // to 97..112.
        if (type) {
            System.arraycopy(chiper, 0, out, 0, 65);
            offset += 65;

            System.arraycopy(chiper, 97, out, offset, chiperLen - 65 - 32);

            System.arraycopy(chiper, 65, out, offset + (chiperLen - 65 - 32), 32);
        } else {
            System.arraycopy(chiper, 0, out, 0, 65);
            offset += 65;

            System.arraycopy(chiper, chiperLen - 32, out, offset, 32);
            offset += 32;

            System.arraycopy(chiper, 65, out, offset, chiperLen - offset);
        }
    }

    /**
     * Signs a 32-byte digest on the card with the private key named by the second byte of keyId.
     * The data is tag 65, length 20 (hex) and the digest, so Lc is 22 (34 bytes). sig must hold 64
     * bytes, and the reply data is decoded into it with siz as the length holder.
     */
    private int __SM2_Calc_Dsg(byte[] keyId, byte[] dgst, int diz, byte[] sig,int[] siz)
    {
        if ((keyId == null) || (keyId.length < 2)) {
            Log.e("CoverCard", "[erro] SM2Sign: invalid param, id is null or id.length < 2");
            return XKR_PARAMETER;
        }

        if (diz != 32)
        {
            Log.e("CoverCard", "[erro] SM2Sign: invalid param, diz should be 32, but siz = " + diz);
            return XKR_PARAMETER;
        }

        if ((dgst == null) || (dgst.length < diz))
        {
            Log.e("CoverCard",
                    "[erro] SM2Sign: invalid param, dat is null or dat.length < diz");
            return XKR_PARAMETER;
        }

        if ((sig == null) || (sig.length < diz * 2))
        {
            Log.e("CoverCard",
                    "[erro] SM2Sign: invalid param, sig is null or sig.length is < diz * 2");
            return XKR_PARAMETER;
        }

        String cla = "80";
        String ins = "E2";
        String p1 = "00";
        String p2 = String.format("%02X", keyId[1] & 0xff);

        String p3 = String.format("%02X", diz);
        String data = "65" + p3 + HexUtils.bytesToHex(dgst, diz);

        String lc = String.format("%02X", (data.length() / 2) & 0xff);

        String cmd = cla + ins + p1 + p2 + lc + data;

        String recv = null;
        int r = XKR_UNKNOWN;
        try {

            logDebug("[info] SM2Sign [send][" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[info] SM2Sign [recv][" + recv + "]");

            r = parseApduStatus(firstFourChars(recv));
            if (r == 0) {
                String m = recv.substring(4, recv.length());
                HexUtils.hexToBytesInto(m, sig, siz);
            }
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SM2Sign dumps[" + e.getMessage() + "]");
            e.printStackTrace();
        }
        return XKR_IO_FAILED;
    }

    /**
     * Sends the digest and the signature halves as three 34-byte tag-length-value fields (tags 65,
     * 72, 73), so a 64-byte signature gives Lc 66 (102 bytes). The first siz / 2 bytes are sent as
     * r and the rest as s. The result is only the card status.
     */
    private int __SM2_Calc_Vrfy(byte[] pubKey, byte[] dgst, int diz, byte[] sig,int siz, boolean transFlag)
    {
        if ((pubKey == null) || (pubKey.length < 2)) {
            Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, id is null or id.length < 2");
            return XKR_PARAMETER;
        }
        if (diz != 32) {
            Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, diz should be 32, but siz = " + diz);
            return XKR_PARAMETER;
        }

        if ((dgst == null) || (dgst.length < diz)) {
            Log.e("CoverCard",
                    "[erro] SM2SignVerify: invalid param, dat is null or dat.length < diz");
            return XKR_PARAMETER;
        }

        if ((sig == null) || (sig.length < diz * 2)) {
            Log.e("CoverCard",
                    "[erro] SM2SignVerify: invalid param, sig is null or sig.length is < diz * 2");
            return XKR_PARAMETER;
        }

        String cla = "80";
        String ins = "E4";
        String p1 = "00";
        String p2 = String.format("%02X", pubKey[1] & 0xff);

        int idx = 0;
        StringBuilder data = new StringBuilder();

        data.append("65");
        data.append("20");
        for (idx = 0; idx < diz; idx++) {
            data.append(String.format("%02X", dgst[idx] & 0xff));
        }

        data.append("72");
        data.append("20");
        for (idx = 0; idx < siz / 2; idx++) {
            data.append(String.format("%02X", sig[idx] & 0xff));
        }

        data.append("73");
        data.append("20");
        for (idx = siz / 2; idx < siz; idx++) {
            data.append(String.format("%02X", sig[idx] & 0xff));
        }

        String lc = String.format("%02X", data.length() / 2);
        String cmd = cla + ins + p1 + p2 + lc + data.toString();

        String recv = null;

        try {

            logDebug("[info] SM2SignVerify send[" + cmd + "]");
            recv = jCard.SendAPDU(cmd);
            logDebug("[info] SM2SignVerify recv[" + recv + "]");
            return parseApduStatus(firstFourChars(recv));
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SM2SignVerify: dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_IO_FAILED;
        }
    }

    /**
     * Reads the public key from file pub_kid and hashes it with the card's id and parameters into
     * a 32-byte digest. That digest is then signed with the private key named by sign_kid. A
     * failed hash step returns XKR_WRONG_MAC.
     */
    private int __SM2_Sign_Abstract(byte[] pub_kid, byte[] sign_kid, byte[] in, int siz, byte[] sig, int[] sig_siz)
    {

        if ((siz <= 0) || (in == null) || (in.length < siz))
            return XKR_PARAMETER;

        byte[] udigest = __sm2_calc_mac(pub_kid, in, siz);
        if (udigest == null) {
            Log.e("CoverCard", "[erro] SM2SignEx: SM3.doFinal() return null mac");
            return XKR_WRONG_MAC;
        }

        return __SM2_Calc_Dsg(sign_kid, udigest, udigest.length, sig, sig_siz);
    }

    /**
     * Card-side verification after the same hashing step. pub_kid names both the key file read for
     * the hash and the key used by the card to verify.
     */
    private int __SM2_Verify_Abstract(byte[] pub_kid, byte[] in, int siz,byte[] sig, int sigLen)
    {

        if ((siz <= 0) || (in == null) || (in.length < siz))
            return XKR_PARAMETER;

        byte[] udigest = __sm2_calc_mac(pub_kid, in, siz);
        if (udigest == null) {
            Log.e("CoverCard", "[erro] SM2SignEx: __sm2_calc_mac return null mac");
            return XKR_WRONG_MAC;
        }

        return __SM2_Calc_Vrfy(pub_kid, udigest, udigest.length, sig,sigLen, true);
    }

    /**
     * Same hashing, but the public key comes from the caller and the signature is checked in
     * software by __SM2SignPubKey_Vrfy.
     */
    private int __SM2_Verify_Abstract(KeyPair32 key, byte[] in, int siz, byte[] sig, int sigLen)
    {

        if ((siz <= 0) || (in == null) || (in.length < siz))
            return XKR_PARAMETER;

        byte[] udigest = __sm2_calc_mac(key, in, siz);
        if (udigest == null) {
            Log.e("CoverCard", "[erro] SM2SignEx: __sm2_calc_mac return null mac");
            return XKR_WRONG_MAC;
        }

        return __SM2SignPubKey_Vrfy(key, udigest, udigest.length, sig, sigLen);
    }

    /**
     * Software verification with Sm2DsaSigner on the 65-byte uncompressed point. The first siz
     * bytes of in are the message. Returns 0 on a valid signature and XKR_FAIL otherwise.
     */
    private int __SM2SignPubKey_Vrfy(KeyPair32 pub, byte[] in, int siz, byte[] sig, int sigLen)
    {

        if ((pub == null) || (in == null) || (siz <= 0) || (sig == null) || (sigLen <= 0)
                || (in.length < siz) || (sig.length < sigLen)) {
            return XKR_PARAMETER;
        }

        int r = 0;

        byte[] pubKey = new byte[65];
        pubKey[0] = 0x04;
        System.arraycopy(pub.x, 0, pubKey, 1, 32);
        System.arraycopy(pub.y, 0, pubKey, 33, 32);
        Sm2DsaSigner sm2Signer = new Sm2DsaSigner(new ECDomainParameters());

        sm2Signer.init(false, pubKey);

        // r is taken from sig[0..31] and s from sig[32..63]. Parsing them as hex gives
        // non-negative values whatever their top bits are.
        BigInteger r1 = new BigInteger(HexUtils.bytesToHex(sig, 0, 32), 16);
        BigInteger s = new BigInteger(HexUtils.bytesToHex(sig, 32, 32), 16);
        byte[] in1 = null;
        if (in.length == siz) {
            in1 = in;
        } else {
            in1 = new byte[siz];
            System.arraycopy(in, 0, in1, 0, siz);
        }
        boolean vrf = sm2Signer.verifySignature(in1, r1, s);
        if (vrf) {
            r = 0;
        } else {
            r = XKR_FAIL;
        }
        return r;

    }

    // Hashes the user id, the SM2 parameters and the public key, then hashes that value together with the data.
    private byte[] __sm2_calc_mac(KeyPair32 pub, byte[] digest, int digLen)
    {

        byte[] mac = null;
        byte[] idUSR;
        int[] idLen;
        int r;

        // The id buffer takes up to 64 bytes, but only the first 16 go into the hash.
        idUSR = new byte[64];
        idLen = new int[1];
        r = __GetSM2Id(idUSR, idLen);
        if (r != 0) {
            Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: GetSM2Id [%d]", r));
            return null;
        }

        CoverCardKeys sm2Param = new CoverCardKeys();
        r = __GetSM2Param(sm2Param);
        if (r != 0) {
            Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: GetSM2Param [%d]", r));
            return null;
        }

        byte[] buf = null;
        int bufLen;
        // 2 + 16 + 6 × 32 = 210 bytes: the prefix 00 80 (128, the bit length of the 16 id bytes),
        // the id, the curve values a, b, x and y from the card, and the public x and y.
        bufLen = 2 + 16 + 32 + 32 + 32 + 32 + 32 + 32;
        buf = new byte[bufLen];
        int offset = 0;
        buf[offset++] = 0x00;
        buf[offset++] = (byte) 0x80;
        System.arraycopy(idUSR, 0, buf, offset, 16);
        offset += 16;
        System.arraycopy(sm2Param.a, 0, buf, offset, 32);
        offset += 32;
        System.arraycopy(sm2Param.b, 0, buf, offset, 32);
        offset += 32;
        System.arraycopy(sm2Param.x, 0, buf, offset, 32);
        offset += 32;
        System.arraycopy(sm2Param.y, 0, buf, offset, 32);
        offset += 32;
        System.arraycopy(pub.x, 0, buf, offset, 32);
        offset += 32;
        System.arraycopy(pub.y, 0, buf, offset, 32);
        offset = 0;

        Sm3Digest m = null;
        byte[] tmp = null;

        m = new Sm3Digest();
        m.update(buf, 0, buf.length);
        tmp = m.getDigest();
        if (tmp == null) {
            return null;
        }

        // Second pass: the 32-byte first hash followed by digLen bytes of the caller's data,
        // hashed again to give the value that is signed or verified.
        bufLen = tmp.length + digLen;
        buf = new byte[bufLen];
        System.arraycopy(tmp, 0, buf, offset, tmp.length);
        offset += tmp.length;
        System.arraycopy(digest, 0, buf, offset, digLen);

        // The same digest object is reused, so it is reset before the second pass.
        m.reset();
        m.update(buf, 0, buf.length);
        mac = m.getDigest();

        return mac;
    }

    /**
     * Reads the public key from file pub_kid before hashing. The caller must hold the lock,
     * because this selects a file on the card.
     */
    private byte[] __sm2_calc_mac(byte[] pub_kid, byte[] digest, int digLen)
    {
        KeyPair32 key = new KeyPair32();
        int r = __ReadSm2PubKey(pub_kid, key);
        if (r != 0) {
            Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: __ReadSm2PubKey [%d]", r));
            return null;
        }

        return __sm2_calc_mac(key, digest, digLen);
    }

    /**
     * Type 0 signs in as a ready 32-byte digest. Type 1 first hashes in with the card id,
     * parameters and the public key from pubKId. Any other type returns XKR_PARAMETER.
     */
    public int SM2Sign(byte[] pubKId, byte[] keyId, int sigType, byte[] in, int dig, byte[] sig, int[] sigLen)
    {
        lock.lock();
        try {
            int r;
            switch (sigType) {
                case 0x00:
                    r = __SM2_Calc_Dsg(keyId, in, dig, sig, sigLen);
                    break;
                case 0x01:
                    r = __SM2_Sign_Abstract(pubKId, keyId, in, dig, sig, sigLen);
                    break;
                default:
                    r = XKR_PARAMETER;
                    break;
            }

            return r;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Type 1 hashes then verifies on the card, type 0 verifies in as a ready digest, and anything
     * else returns XKR_PARAMETER.
     */
    public int SM2Verify(byte[] pub, int bt, byte[] in, int siz, byte[] sig, int sigLen)
    {
        lock.lock();
        try {
            int r;
            switch (bt) {
                case 0x01:
                    r = __SM2_Verify_Abstract(pub, in, siz, sig, sigLen);
                    break;
                case 0x00:
                    r = __SM2_Calc_Vrfy(pub, in, siz, sig, sigLen, true);
                    break;
                default:
                    r = XKR_PARAMETER;
                    break;
            }

            return r;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Software counterpart: type 1 hashes with the given key first, type 0 treats in as the
     * digest, and both check in software. The lock is taken because type 1 still reads the id and
     * parameters from the card.
     */
    public int SM2Verify(KeyPair32 pub, int bt, byte[] in, int siz, byte[] sig, int sigLen)
    {
        lock.lock();
        try {
            int r;
            switch (bt) {
                case 0x01:
                    r = __SM2_Verify_Abstract(pub, in, siz, sig, sigLen);
                    break;
                case 0x00:
                    r = __SM2SignPubKey_Vrfy(pub, in, siz, sig, sigLen);
                    break;
                default:
                    r = XKR_PARAMETER;
                    break;
            }

            return r;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Card symmetric operation with a key held on the card. Key id 0 uses the four SM1_MODE
     * values, and other ids use KEY_MODE_ECB or KEY_MODE_CBC. For CBC the IV bytes come before the
     * data, so a 16-byte IV and 224 data bytes give Lc F0. A short reply is only logged and 0 is
     * still returned.
     */
    private int tmpCipher(byte keyid, byte[] in, int siz, int type, byte[] out, byte[] iv)
    {
        String APDU_CLA = "00";
        String APDU_INS = "88";
        String APDU_P2 = String.format("%02x", keyid & 0xff);
        int mode;
        if (keyid == 0) {
            if (type == ECB_ENCRYPT) {
                mode = SM1_MODE_ECB_ENC;
            } else if (type == ECB_DECRYPT) {
                mode = SM1_MODE_ECB_DEC;
            } else if (type == CBC_ENCRYPT) {
                mode = SM1_MODE_CBC_ENC;
            } else if (type == CBC_DECRYPT) {
                mode = SM1_MODE_CBC_DEC;
            } else {
                return XKR_PARAMETER;
            }
        } else if (type == ECB_ENCRYPT || type == ECB_DECRYPT) {
            mode = KEY_MODE_ECB;
        } else if (type == CBC_ENCRYPT || type == CBC_DECRYPT) {
            mode = KEY_MODE_CBC;
        } else {
            return XKR_PARAMETER;
        }
        String APDU_P1 = String.format("%02x", mode & 0xff);

        StringBuilder buf = new StringBuilder("");
        if ((type == CBC_ENCRYPT || type == CBC_DECRYPT) && iv != null && iv.length > 0) {
            for (int i = 0; i < iv.length; i++) {
                buf.append(String.format("%02x", iv[i]));
            }
        }
        for (int i = 0; i < siz; i++) {
            buf.append(String.format("%02x", in[i]));
        }
        String APDU_LC = String.format("%02x", buf.length() / 2 & 0xff);
        String cmd = APDU_CLA + APDU_INS + APDU_P1 + APDU_P2 + APDU_LC + buf.toString();

        try {
            logDebug("[info] __TmpCipher [send][" + cmd + "]");
            String recv = jCard.SendAPDU(cmd);
            logDebug("[info] __TmpCipher [recv][" + recv + "]");
            int r = parseApduStatus(firstFourChars(recv));
            if (r != 0) {
                return r;
            }

            String HEX = recv.substring(4, recv.length());
            int[] rlen = {0};
            HexUtils.hexToBytesInto(HEX, out, rlen);
            logDebug("[info] __TmpCipher " + String.format("rlen %d, riz %d", siz, rlen[0]));
            if (rlen[0] < siz) {
                Log.e("CoverCard", String.format("[erro] __TmpCipher: data size: request [%d], reply [%d]", siz, rlen[0]));
            }
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] __ImportCipherKey dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_UNKNOWN;
        }
    }

    /**
     * Card symmetric operation with a caller key. The data is the 16-byte key (left out if its
     * length is not 16), the IV for CBC, then the data. 16 + 16 + 208 = 240, which is why the
     * callers cut input into 208-byte chunks. The mode numbers differ from tmpCipher's: 0, 2, 1,
     * 3.
     */
    private int tmpOutKeyCipher(byte[] key, int keyIndex, byte[] in, int siz, int type, byte[] out, byte[] iv)
    {
        String APDU_CLA = "00";
        String APDU_INS = "87";
        String APDU_P2 = String.format("%02x", keyIndex & 0xff);
        int mode;
        if (type == ECB_ENCRYPT) {
            mode = 0;
        } else if (type == ECB_DECRYPT) {
            mode = 2;
        } else if (type == CBC_ENCRYPT) {
            mode = 1;
        } else if (type == CBC_DECRYPT) {
            mode = 3;
        } else {
            return XKR_PARAMETER;
        }
        String APDU_P1 = String.format("%02x", mode & 0xff);

        StringBuilder buf = new StringBuilder("");
        if (key != null && key.length == 16) {
            for (int i = 0; i < key.length; i++) {
                buf.append(String.format("%02x", key[i]));
            }
        }
        if ((type == CBC_ENCRYPT || type == CBC_DECRYPT) && iv != null && iv.length > 0) {
            for (int i = 0; i < iv.length; i++) {
                buf.append(String.format("%02x", iv[i]));
            }
        }
        for (int i = 0; i < siz; i++) {
            buf.append(String.format("%02x", in[i]));
        }
        String APDU_LC = String.format("%02x", buf.length() / 2 & 0xff);
        String cmd = APDU_CLA + APDU_INS + APDU_P1 + APDU_P2 + APDU_LC + buf.toString();

        try {
            logDebug("[info] __TmpOutKeyCipher [send][" + cmd + "]");
            String recv = jCard.SendAPDU(cmd);
            logDebug("[info] __TmpOutKeyCipher [recv][" + recv + "]");
            int r = parseApduStatus(firstFourChars(recv));
            if (r != 0) {
                return r;
            }

            String HEX = recv.substring(4, recv.length());
            int[] rlen = {0};
            HexUtils.hexToBytesInto(HEX, out, rlen);
            logDebug("[info] __TmpOutKeyCipher "
                    + String.format("rlen %d, riz %d", siz, rlen[0]));
            if (rlen[0] < siz) {
                Log.e("CoverCard", String.format("[erro] __TmpOutKeyCipher: data size: request [%d], reply [%d]", siz, rlen[0]));
            }
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] __TmpOutKeyCipher dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return XKR_UNKNOWN;
        }
    }

    // The key is stored in file 0008 at offset 100, preceded by a length byte at offset 99.
    private int readKey(byte[] key, int len)
    {
        lock.lock();
        try {
            byte[] fid = {0, 8};
            // A missing key file gives XKR_KEYFILE_NOT_EXIST, a length byte of 0 gives
            // XKR_KEY_NOT_EXIST and any length other than 16 gives XKR_WRONG_KEY_TYPE. Otherwise
            // 16 bytes are read from offset 100 into key.
            if (__SelectFile(fid) != 0) {
                return XKR_KEYFILE_NOT_EXIST;
            }
            int off = 99;
            byte[] keyLen = new byte[16];
            __ReadFile(fid, off, 1, keyLen);
            if ((keyLen[0] & 0xff) == 0) {
                return XKR_KEY_NOT_EXIST;
            }
            if ((keyLen[0] & 0xff) != 16) {
                return XKR_WRONG_KEY_TYPE;
            }
            off++;
            return __ReadFile(fid, off, keyLen[0] & 0xff, key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The input length must be a multiple of 16. With useCoverCard the key is loaded from the card
     * once and the cipher runs in software. ECB encryption needs key id 8 and ECB decryption key
     * id 9, while CBC works with any id. Other combinations fall to the last branch and return
     * XKR_PARAMETER.
     */
    public int SM1_Crypt(byte[] indat, int inlen, int type, byte[] outdat, int[] outlen, byte keyid, byte[] iv)
    {
        int r = 0;
        int i = 0;
        int block_size = 0;

        if ((indat == null) || (indat.length == 0) || (outdat == null) || (outdat.length == 0)
                || (0 != inlen % 16))
        {
            return XKR_PARAMETER;
        }
        if (ECB_ENCRYPT != type && ECB_DECRYPT != type && CBC_DECRYPT != type && CBC_ENCRYPT != type)
        {
            return XKR_PARAMETER;
        }

        if (useCoverCard)
        {
            if (0 == sm4KeyLoaded)
            {
                byte[] newKey = new byte[16];
                r = readKey(newKey, newKey.length);
                if (0 != r)
                {
                    Log.e("CoverCard", "__ReadKey ret [" + r + "]");
                    return r;
                }
                sessionKey = newKey;
                sm4KeyLoaded = 1;
            }

            if (ECB_ENCRYPT == type && keyid == 8)
            {
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.encrypt(sessionKey, in);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
                outlen[0] = tmpBuff.length;
            }
            else if (ECB_DECRYPT == type && keyid == 9)
            {
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.decrypt(sessionKey, in);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
                // For decryption the reported length is the input length, while encryption reports
                // the length SymmetricCipher returned.
                outlen[0] = in.length;
            }
            else if (CBC_ENCRYPT == type)
            {
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.encryptCbc(sessionKey, in, iv);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
                outlen[0] = tmpBuff.length;
            }
            else
            {
                if (CBC_DECRYPT != type)
                    return XKR_PARAMETER;
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.decryptCbc(sessionKey, in, iv);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
                outlen[0] = in.length;
            }
        }
        else
        {
            // Card path: 224-byte chunks, each encrypted by tmpCipher with the same keyid, type
            // and iv, and written back at the same index. A 480-byte input is sent as 224, 224 and
            // 32.
            for (i = 0; i < inlen; i += block_size)
            {
                block_size = inlen - i;
                if (block_size > SM1_CHUNK_LEN)
                    block_size = SM1_CHUNK_LEN;
                byte[] iptr = new byte[block_size];
                byte[] optr = new byte[block_size];
                System.arraycopy(indat, i, iptr, 0, block_size);
                r = tmpCipher(keyid, iptr, block_size, type, optr, iv);
                if (r != 0)
                {
                    Log.e("CoverCard", "[erro] SM1 : __TmpCipher [" + r + "]");
                    return r;
                }
                System.arraycopy(optr, 0, outdat, i, block_size);
            }
        }
        return 0;
    }

    /**
     * keyid is the 16-byte key itself, not a card id. With useCoverCard the cipher runs in
     * software, and CBC needs a 16-byte iv. Otherwise the data goes to the card in 208-byte chunks
     * with card key index 3. No lock is taken here.
     */
    public int SM4_Crypt(byte[] keyid, byte[] indat, int inlen, int type, byte[] outdat, byte[] iv)
    {
        int r = 0;
        int i = 0;
        int block_size = 0;

        if ((indat == null) || (indat.length == 0) || (outdat == null) || (outdat.length == 0)
                || (0 != inlen % 16))
        {
            return XKR_PARAMETER;
        }
        if (keyid.length != 16)
        {
            return XKR_PARAMETER;
        }

        if (useCoverCard)
        {
            if (ECB_ENCRYPT == type)
            {
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.encrypt(keyid, in);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
            }
            else if (ECB_DECRYPT == type)
            {
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.decrypt(keyid, in);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
            }
            else if (CBC_ENCRYPT == type)
            {
                if (iv.length != 16)
                    return XKR_PARAMETER;
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.encryptCbc(keyid, in, iv);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
            }
            else
            {
                if (CBC_DECRYPT != type)
                    return XKR_PARAMETER;
                byte[] in = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                byte[] tmpBuff = SymmetricCipher.decryptCbc(keyid, in, iv);
                if (tmpBuff == null)
                    return XKR_FAIL;
                System.arraycopy(tmpBuff, 0, outdat, 0, tmpBuff.length);
            }
        }
        else
        {
            for (i = 0; i < inlen; i += block_size)
            {
                block_size = inlen - i;
                if (block_size > 208)
                    block_size = 208;
                byte[] iptr = new byte[block_size];
                byte[] optr = new byte[block_size];
                System.arraycopy(indat, i, iptr, 0, block_size);
                r = tmpOutKeyCipher(keyid, 3, iptr, block_size, type, optr, iv);
                if (r != 0)
                {
                    Log.e("CoverCard", "[erro] SM4KEY : __TmpOutCipher [" + r + "]");
                    return r;
                }
                System.arraycopy(optr, 0, outdat, i, block_size);
            }
        }
        return 0;
    }

    /**
     * Like SM1_Crypt, but the cover-card path calls coverCard with a 32-byte key buffer: the
     * session key in bytes 0..15 and zeros after. ECB and CBC encryption both need key id 8 and
     * decryption key id 9. CBC needs a 16-byte iv, and any other combination returns
     * XKR_PARAMETER.
     */
    public int SM1_CryptEx(byte[] indat, int inlen, int type, byte[] outdat, byte keyid, byte[] iv)
    {
        int r = 0;
        int i = 0;
        int block_size = 0;

        if ((indat == null) || (indat.length == 0) || (outdat == null) || (outdat.length == 0)
                || (0 != inlen % 16))
        {
            return XKR_PARAMETER;
        }
        if (ECB_ENCRYPT != type && ECB_DECRYPT != type && CBC_DECRYPT != type && CBC_ENCRYPT != type)
        {
            return XKR_PARAMETER;
        }

        if (useCoverCard)
        {
            if (0 == sm1KeyLoaded)
            {
                byte[] newKey = new byte[16];
                r = readKey(newKey, newKey.length);
                if (0 != r)
                {
                    Log.e("CoverCard", "ReadKey ret [" + r + "]");
                    return r;
                }
                sessionKey = newKey;
                sm1KeyLoaded = 1;
            }

            // The cover card expects a 32-byte key buffer.
            byte[] key = new byte[32];
            for (int k = 0; k < 32; k++) {
                key[k] = 0;
            }
            System.arraycopy(sessionKey, 0, key, 0, 16);

            if (ECB_ENCRYPT == type && keyid == 8)
            {
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmEcbEncrypt(key, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
            else if (ECB_DECRYPT == type && keyid == 9)
            {
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmEcbDecrypt(key, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
            else if (CBC_ENCRYPT == type && keyid == 8)
            {
                if (16 != iv.length)
                    return XKR_PARAMETER;
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmCbcEncrypt(key, iv, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
            else
            {
                if (CBC_DECRYPT != type || keyid != 9)
                    return XKR_PARAMETER;
                if (16 != iv.length)
                    return XKR_PARAMETER;
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmCbcDecrypt(key, iv, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
        }
        else
        {
            for (i = 0; i < inlen; i += block_size)
            {
                block_size = inlen - i;
                if (block_size > SM1_CHUNK_LEN)
                    block_size = SM1_CHUNK_LEN;
                byte[] iptr = new byte[block_size];
                byte[] optr = new byte[block_size];
                System.arraycopy(indat, i, iptr, 0, block_size);
                r = tmpCipher(keyid, iptr, block_size, type, optr, iv);
                if (r != 0)
                {
                    Log.e("CoverCard", "[erro] SM1 : __TmpCipher [" + r + "]");
                    return r;
                }
                System.arraycopy(optr, 0, outdat, i, block_size);
            }
        }
        return 0;
    }

    /**
     * Same flow as SM1_CryptEx, but keyid is a caller-supplied 16-byte key and no key id
     * restrictions apply. The card path uses tmpOutKeyCipher with index 0 and 208-byte chunks.
     */
    public int SM1_KeyCrypt(byte[] keyid, byte[] indat, int inlen, int type, byte[] outdat, byte[] iv)
    {
        int r = 0;
        int i = 0;
        int block_size = 0;

        if ((indat == null) || (indat.length == 0) || (outdat == null) || (outdat.length == 0)
                || (0 != inlen % 16))
        {
            return XKR_PARAMETER;
        }
        if (ECB_ENCRYPT != type && ECB_DECRYPT != type && CBC_DECRYPT != type && CBC_ENCRYPT != type)
        {
            return XKR_PARAMETER;
        }
        if (keyid.length != 16)
        {
            return XKR_PARAMETER;
        }

        if (useCoverCard)
        {
            byte[] key = new byte[32];
            for (int k = 0; k < 32; k++) {
                key[k] = 0;
            }
            System.arraycopy(keyid, 0, key, 0, 16);

            if (ECB_ENCRYPT == type)
            {
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmEcbEncrypt(key, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
            else if (ECB_DECRYPT == type)
            {
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmEcbDecrypt(key, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
            else if (CBC_ENCRYPT == type)
            {
                if (16 != iv.length)
                    return XKR_PARAMETER;
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmCbcEncrypt(key, iv, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
            else
            {
                if (CBC_DECRYPT != type)
                    return XKR_PARAMETER;
                if (16 != iv.length)
                    return XKR_PARAMETER;
                byte[] in = new byte[inlen];
                byte[] out = new byte[inlen];
                System.arraycopy(indat, 0, in, 0, inlen);
                if (0 != coverCard.CryptSmCbcDecrypt(key, iv, in, in.length, out))
                    return XKR_FAIL;
                System.arraycopy(out, 0, outdat, 0, out.length);
            }
        }
        else
        {
            for (i = 0; i < inlen; i += block_size)
            {
                block_size = inlen - i;
                if (block_size > 208)
                    block_size = 208;
                byte[] iptr = new byte[block_size];
                byte[] optr = new byte[block_size];
                System.arraycopy(indat, i, iptr, 0, block_size);
                r = tmpOutKeyCipher(keyid, 0, iptr, block_size, type, optr, iv);
                if (r != 0)
                {
                    Log.e("CoverCard", "[erro] SM1KEY : __TmpOutCipher [" + r + "]");
                    return r;
                }
                System.arraycopy(optr, 0, outdat, i, block_size);
            }
        }
        return 0;
    }

    // Output layout: x at 32, y at 96, the 32-byte hash at 128, a 4-byte length at 160, the cipher text at 164.
    public int SM2Pub_Encrypt(XDJA_SM2_PUBKEY publicKey,byte[] plain,int diz,byte[] tcipher,int[] siz)
    {
        int[] rawLen=new int[1];
        // Raw cipher buffer sized for the 97 bytes of overhead plus the plaintext.
        byte[] rawCipher=new byte[97+diz];
        KeyPair32 pubKey = new KeyPair32();
        System.arraycopy(publicKey.x, 0, pubKey.x, 0, 32);
        System.arraycopy(publicKey.y, 0, pubKey.y, 0, 32);
        int r=SM2encryptPublicKey(pubKey,plain,diz,rawCipher,rawLen);
        if(0!=r) {
            return r;
        }
        // For a 16-byte plaintext rawLen is 113. x goes to 32..63 and y to 96..127, the hash
        // raw[81..112] to 128..159, length 16 at 160 followed by three zeros, and the cipher text
        // raw[65..80] to 164..179. siz ends at 180. Bytes 0..31 and 64..95 are not written.
        System.arraycopy(rawCipher, 1, tcipher, 32, 32);
        siz[0] = 64;
        System.arraycopy(rawCipher, 33, tcipher, 96, 32);
        siz[0] += 64;
        System.arraycopy(rawCipher, rawLen[0] - 32, tcipher, siz[0], 32);
        siz[0] += 32;
        // The length is written as a little-endian 4-byte value from its low byte only. That holds
        // because plaintext is limited to 148 bytes.
        tcipher[siz[0]]=(byte)(rawLen[0]-97);
        tcipher[siz[0]+1]=0;
        tcipher[siz[0]+2]=0;
        tcipher[siz[0]+3]=0;
        siz[0]+=4;
        System.arraycopy(rawCipher, 65, tcipher, siz[0], rawLen[0] - 97);
        siz[0] += rawLen[0] - 97;

        return r;
    }

    /**
     * Same output layout as SM2Pub_Encrypt, but the raw cipher comes from the card key named by
     * keyId through SM2Encrypt.
     */
    public int SM2Id_Encrypt(byte[] keyId,byte[] plain,int diz,byte[] tcipher,int[] siz)
    {
        int[] rawLen=new int[1];
        byte[] rawCipher=new byte[97+diz];
        int r=SM2Encrypt(keyId,plain,diz,rawCipher,rawLen);
        if(0!=r) {
            return r;
        }
        System.arraycopy(rawCipher, 1, tcipher, 32, 32);
        siz[0] = 64;
        System.arraycopy(rawCipher, 33, tcipher, 96, 32);
        siz[0] += 64;
        System.arraycopy(rawCipher, rawLen[0] - 32, tcipher, siz[0], 32);
        siz[0] += 32;
        tcipher[siz[0]]=(byte)(rawLen[0]-97);
        tcipher[siz[0]+1]=0;
        tcipher[siz[0]+2]=0;
        tcipher[siz[0]+3]=0;
        siz[0]+=4;
        System.arraycopy(rawCipher, 65, tcipher, siz[0], rawLen[0] - 97);
        siz[0] += rawLen[0] - 97;

        return r;
    }

    // Rebuilds 04 | x | y | cipher text | hash from the layout written by SM2Pub_Encrypt.
    public int SM2Pri_Decrypt(byte[] keyId,byte[] tcipher,int ciphlen,byte[] plain, int[] diz)
    {
        int off = 0;
        byte[] cipher = new byte[ciphlen];
        cipher[0] = 4;
        off++;
        System.arraycopy(tcipher, 32, cipher, off, 32);
        off += 32;
        System.arraycopy(tcipher, 96, cipher, off, 32);
        off += 32;
        // The cipher-text length is ciphlen minus the 164 header bytes. For ciphlen 180 that is
        // 16, so the rebuilt cipher is 65 + 16 + 32 = 113 bytes, and only those go to SM2Decrypt.
        System.arraycopy(tcipher, 164, cipher, off, ciphlen - 128 - 32 - 4);
        int len = off + (ciphlen - 128 - 32 - 4);
        System.arraycopy(tcipher, 128, cipher, len, 32);
        len += 32;
        return SM2Decrypt(keyId, cipher, len, plain, diz);
    }

    /**
     * Creates seven files numbered 40 + idx × 7 onward: a name file and, for exchange and
     * signature each, a certificate, public key and private key file. It then writes the name
     * record and a 5-byte entry at idx × 5 in file 0003. XKR_FILE_EXIST is accepted, so rerunning
     * continues. Each step takes the lock on its own.
     */
    public int CreateContainerEx(int idx, String name)
    {
        byte containerFid[] = {0x00,0x03};
        byte nameFid[] = {0x00,0x00};
        CardInfo2 finfo=new CardInfo2();

        finfo.id=new byte[2];
        // For idx 2 the files are 54 (name, 256 bytes) through 60 (signature private key). The
        // file number is a byte, so large idx values wrap.
        byte fileNo = (byte) (40 + idx * 7);
        nameFid[1] = fileNo;
        finfo.id[0] = 0x00;
        finfo.id[1] = fileNo;
        finfo.room = 256;
        finfo.readAccess = FOP_PERMIT;
        finfo.writeAccess = FOP_PERMISSION;
        finfo.type = FILE_TYPE_BINARY;

        int r;
        r = CreateFile(finfo);
        if (0 != r && XKR_FILE_EXIST != r) {
            Log.e("CoverCard", "[erro] CreateContainer Create Container name File failed r=" + r);
            return r;
        }

        CardInfo devinfo = new CardInfo();
        r = GetDevInfo(devinfo);
        if (0 != r)
        {
            Log.e("CoverCard", "[erro] CreateContainer GetDevInfo File failed r=" + r);
            return r;
        }

        // Record: hex of card id mixed with the current time, then the name length and the name as 16-bit chars.
        byte[] buf = new byte[32 + name.length() * 2];
        int[] len = new int[1];
        HexUtils.hexToBytesInto(devinfo.getCardId(), buf, len);
        long currentTimeMillis = System.currentTimeMillis();
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, currentTimeMillis);
        // Bytes 2..5 of the big-endian millisecond time go to buf[18..21]. Those bytes then alter
        // bytes 14..17 of the decoded card id, and the first 18 bytes become the 36-character hex
        // serial.
        System.arraycopy(buffer.array(), 2, buf, 18, 4);
        buf[14] ^= buf[18];
        buf[15] = (byte) (buf[14] ^ buf[19]);
        buf[16] = (byte) (buf[14] ^ buf[20]);
        buf[17] = (byte) (buf[14] ^ buf[21]);
        String serial = HexUtils.bytesToHex(buf, 0, 18);
        // buf is reused after the serial is taken. Byte 0 holds twice the name length, and each
        // name byte is followed by a zero, so "ab" becomes 04 61 00 62 00.
        buf[0] = (byte) (name.length() * 2);
        byte[] bytes = name.getBytes();
        int pos = 0;
        int k = 0;
        while (name.length() * 2 != k) {
            if (0 == k % 2) {
                buf[1 + k] = bytes[pos++];
            } else {
                buf[1 + k] = 0;
            }
            k++;
        }
        // Record = the 36 ASCII serial characters, then the length byte and the name. For "ab"
        // that is 36 + 5 = 41 bytes written to the name file.
        byte[] record = new byte[37 + name.length() * 2];
        len[0] = serial.length();
        System.arraycopy(serial.getBytes(), 0, record, 0, len[0]);
        System.arraycopy(buf, 0, record, len[0], name.length() * 2 + 1);
        len[0] += name.length() * 2 + 1;
        r = WriteFile(nameFid, 0, len[0], record);
        if (0 != r)
        {
            Log.e("CoverCard", "[erro] CreateContainer Write Container name failed r=" + r);
            return r;
        }

        fileNo = (byte) (fileNo + 1);
        finfo.id[0] = 0x00;
        finfo.id[1] = fileNo;
        finfo.room = 1536;
        finfo.readAccess = FOP_PERMIT;
        finfo.writeAccess = FOP_PERMISSION;
        finfo.type = FILE_TYPE_BINARY;
        r=CreateFile(finfo);
        if (0 != r && XKR_FILE_EXIST != r) {
            Log.e("CoverCard", "[erro] CreateContainer Create exchange cert File failed r=" + r);
            return r;
        }

        fileNo = (byte) (fileNo + 1);
        finfo.id[0] = 0x00;
        finfo.id[1] = fileNo;
        finfo.room = 512;
        finfo.updateAccess = FOP_PERMIT;
        finfo.readAccess = FOP_PERMIT;
        finfo.writeAccess = FOP_PERMISSION;
        finfo.type = FILE_TYPE_PUBLIC;
        r=CreateFile(finfo);
        if (0 != r && XKR_FILE_EXIST != r) {
            Log.e("CoverCard", "[erro] CreateContainer Create exchange public File failed r=" + r);
            return r;
        }

        fileNo = (byte) (fileNo + 1);
        finfo.id[0] = 0x00;
        finfo.id[1] = fileNo;
        finfo.room = 1024;
        finfo.updateAccess = FOP_PERMISSION;
        finfo.readAccess = FOP_FORBID;
        finfo.writeAccess = FOP_PERMISSION;
        finfo.type = FILE_TYPE_PRIVATE;
        r=CreateFile(finfo);
        if (0 != r && XKR_FILE_EXIST != r) {
            Log.e("CoverCard", "[erro] CreateContainer Create exchange pirvate File failed r=" + r);
            return r;
        }

        fileNo = (byte) (fileNo + 1);
        finfo.id[0] = 0x00;
        finfo.id[1] = fileNo;
        finfo.room = 1536;
        finfo.readAccess = FOP_PERMIT;
        finfo.writeAccess = FOP_PERMISSION;
        finfo.type = FILE_TYPE_BINARY;
        r = CreateFile(finfo);
        if (0 != r && XKR_FILE_EXIST != r) {
            Log.e("CoverCard", "[erro] CreateContainer Create signature cert File failed r=" + r);
            return r;
        }

        fileNo = (byte) (fileNo + 1);
        finfo.id[0] = 0x00;
        finfo.id[1] = fileNo;
        finfo.room = 512;
        finfo.updateAccess = FOP_PERMIT;
        finfo.readAccess = FOP_PERMIT;
        finfo.writeAccess = FOP_PERMISSION;
        finfo.type = FILE_TYPE_PUBLIC;
        r = CreateFile(finfo);
        if (0 != r && XKR_FILE_EXIST != r) {
            Log.e("CoverCard", "[erro] CreateContainer Create signature public File failed r=" + r);
            return r;
        }

        fileNo = (byte) (fileNo + 1);
        finfo.id[0] = 0x00;
        finfo.id[1] = fileNo;
        finfo.room = 1024;
        finfo.updateAccess = FOP_PERMISSION;
        finfo.readAccess = FOP_FORBID;
        finfo.writeAccess = FOP_PERMISSION;
        finfo.type = FILE_TYPE_PRIVATE;
        r = CreateFile(finfo);
        if (0 != r && XKR_FILE_EXIST != r) {
            Log.e("CoverCard", "[erro] CreateContainer Create signature pirvate File failed r=" + r);
            return r;
        }

        // The entry is 00, the name file number, 00, 36, 64. Its last byte starts at 0x40 for
        // UpdateContainerInfo to change.
        buf[0] = 0;
        buf[1] = nameFid[1];
        buf[2] = 0;
        buf[3] = 36;
        buf[4] = 64;
        r = WriteFile(containerFid, idx*5, 5, buf);
        if (0 != r)
        {
            Log.e("CoverCard", "[erro] CreateContainer Update Container info failed r=" + r);
            return r;
        }

        return 0;
    }

    /**
     * Reads the 5-byte entry at idx × 5, changes byte 4 and writes it back. exch 0 clears and exch
     * 1 sets bit 0x80. sign 0, 1 and 2 OR in 0x38, 0x07 or 0x3f, so sign bits are only ever added.
     * From 0x40, exch 1 and sign 2 give 0xFF. Other values return XKR_PARAMETER before writing.
     */
    public int UpdateContainerInfo(int idx,int exch,int sign)
    {
        byte fid[] = {0x00,0x03};
        byte info[]=new byte[5];
        int r;
        r = ReadFile(fid,idx*5,5,info);
        if(r!=0)
        {
            Log.e("CoverCard", "[erro] UpdateContainer Read Container info failed r=" + r);
            return r;
        }
        if (0 == exch)
        {
            info[4] &= 0x7f;
        }
        else if (1 == exch)
        {
            info[4] |= 0x80;
        }
        else
        {
            return XKR_PARAMETER;
        }

        if (0 == sign)
        {
            info[4] |= 0x38;
        }
        else if (1 == sign)
        {
            info[4] |= 0x07;
        }
        else if(sign==2)
        {
            info[4] |= 0x3f;
        }
        else
        {
            return XKR_PARAMETER;
        }
        r=WriteFile(fid,idx*5,5, info);
        if(r!=0)
        {
            Log.e("CoverCard", "[erro] UpdateContainer Write Container info failed r=" + r);
            return r;
        }
        return 0;
    }

    /**
     * Computes a 32-byte SM3 digest in software into out[0..31]. It returns XKR_PARAMETER for
     * empty input or an output shorter than 32 bytes.
     */
    public int SM3Hash(byte[] in, int siz, byte[] out)
    {
        lock.lock();
        try {
            if (in == null || out == null || siz <= 0 || in.length < siz || out.length < 32) {
                return XKR_PARAMETER;
            }
            Sm3Digest m = new Sm3Digest();
            m.update(in, 0, siz);
            byte[] tmp = m.getDigest();
            if (tmp == null) {
                Log.e("CoverCard", "SM3 doFinal error!");
                return XKR_FAIL;
            }
            System.arraycopy(tmp, 0, out, 0, 32);
            return 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends the first siz bytes (at least 5) as a raw command. On success it decodes the data
     * after the status into resp, with respLen preset to the data's hex-character count. Unlike
     * the other senders, it does not catch exceptions from SendAPDU, so they reach the caller
     * after the lock is released.
     */
    public int TransmitAPDU(byte[] apdu, int siz, byte[] resp, int[] respLen)
    {
        lock.lock();
        try {
            if (apdu == null || resp == null || siz < 5 || apdu.length < siz) {
                return XKR_PARAMETER;
            }
            String cmd = HexUtils.bytesToHex(apdu, siz);
            String recv = jCard.SendAPDU(cmd);
            String sw = firstFourChars(recv);
            int r = parseApduStatus(sw);
            if (r == 0) {
                String HEX = recv.substring(sw.length(), recv.length());
                respLen[0] = recv.length() - sw.length();
                HexUtils.hexToBytesInto(HEX, resp, respLen);
            }
            return r;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only calls the superclass finalize. Nothing else is released here.
     */
    protected void release() throws Throwable {
        super.finalize();
    }

    /**
     * Logs at info level only when isDebug is set, so the command and response dumps passed here
     * are normally dropped.
     */
    public static void logDebug(String msg) {
        if (isDebug) {
            Log.i("CoverCard", msg);
        }
    }

}
