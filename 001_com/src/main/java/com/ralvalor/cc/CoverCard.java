/*
 * Turns a card reached through mcc into a secure element with PIN handling, random numbers, files,
 * certificates, RSA and SM2 keys and operations. Each operation is built as a hex-string command
 * starting with B0 and sent through mcc.SendAPDU. The reply is then split into a data part and a
 * status code that HandleApduErrCode maps to an int result. Most public methods hold the static
 * reentrant mLock for their whole command sequence, so a select followed by reads or writes is not
 * interleaved with other commands; private helpers such as __SelectFile, SingleReadFile,
 * RSA_Calc_1 and SM2_Calc do not lock and are called from methods that do. Transfers are split
 * into 128-byte pieces for files and random numbers and 237-byte pieces for RSA input. SM2
 * public-key encryption and verification, the SM3 e value, SHA-1, SM4 and the native SM1 calls run
 * locally, the last two with a 16-byte key read from card file 0008.
 */
package com.ralvalor.cc;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.lanbemex.model.Card;
import com.ralvalor.cssp.sm2cipher.ec.NamedEllipse;
import com.ralvalor.cssp.sm2cipher.sm2.cipher.ECSM2Signer;
import com.ralvalor.cssp.sm2cipher.sm2.cipher.SM2Encrypt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Both constructors give BaseCard its argument, if any, and then run onCreate, so mLock exists
 * before any card method runs.
 */
public class CoverCard extends BaseCard {

    /**
     * JNI calls into libsmcrypt, used only by SM1 and SM1KEY. Each takes a 32-byte key buffer and
     * processes len bytes from the input array into an output array of the same length; the CBC
     * pair also takes a 16-byte IV. Callers treat any non-zero return as failure.
     */
    public native int CryptSmEcbEncrypt(byte[] key, byte[] clear, int len, byte[] secret);
    public native int CryptSmEcbDecrypt(byte[] key, byte[] secret, int len, byte[] clear);
    public native int CryptSmCbcEncrypt(byte[] key, byte[] iv, byte[] clear, int len, byte[] secret);
    public native int CryptSmCbcDecrypt(byte[] key, byte[] iv, byte[] secret, int len, byte[] clear);

    static {
        // Runs once when the class is loaded; if the library cannot be found, loading fails with
        // UnsatisfiedLinkError and no CoverCard can be created.
        System.loadLibrary("smcrypt");
    }

    /**
     * Found through ActivityThread in onCreate. OpenSEService() takes its application context from
     * here.
     */
    private Application mApplication;
    /**
     * Set to 0 while OpenSEService() is opening and to 1 once mcc.OpenSEService has returned. The
     * support callback sets it to 2. Read through GetInitStatus.
     */
    private int mInitStatus;
    /**
     * Static, so every CoverCard shares one lock and commands from different instances are
     * serialized. Reentrant, so a locked method may call another locked method without deadlock,
     * as the SM2 e value helpers do.
     */
    private static Lock mLock;

    /**
     * Largest plaintext either SM2Encrypt overload accepts. Its ciphertext is 148 + 97 = 245
     * bytes, which is exactly SM2_DEC_MAX_LENGTH.
     */
    public static final int SM2_ENC_MAX_LENGTH = 148;
    /**
     * Largest ciphertext SM2Decrypt accepts. With the 2-byte key id added, SM2_Calc's length byte
     * becomes 247, which still fits in one byte.
     */
    public static final int SM2_DEC_MAX_LENGTH = 245;
    /**
     * Flags for the sign and verify methods. SIGN_HASH means dat is already a digest. SIGN_NOHASH
     * means the method hashes dat itself: SHA-1 for RSA, the SM3 e value for SM2.
     */
    public static final int SIGN_HASH = 0;
    public static final int SIGN_NOHASH = 1;

    /**
     * Largest input piece RSA_Calc sends per command. The first piece also carries the 2-byte key
     * id, so its length byte is 237 + 2 = 239.
     */
    private static final int MAX_CHUNK = 237;

    /**
     * Calls the static ActivityThread.currentApplication through reflection; invoke ignores its
     * receiver for a static method. Any reflection failure is printed and yields null.
     */
    private Application getApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(activityThread);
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

    public CoverCard() {
        super();
        onCreate();
    }

    /**
     * Fills mApplication and creates the shared lock the first time an instance finds it null.
     * Later instances reuse that lock.
     */
    private synchronized void onCreate() {
        mApplication = getApplication();
        if (mLock == null) {
            mLock = new ReentrantLock();
        }
    }

    /**
     * Same as the default constructor, but hands the given Card to BaseCard first.
     */
    public CoverCard(Card cc) {
        super(cc);
        onCreate();
    }

    @Override
    public int SendAPDU(byte[] send, int slen, byte[] recv, int[] rlen) {
        if (send == null || slen <= 0) {
            return -12;
        }
        if (recv == null) {
            return -12;
        }

        String str = new String(send, 0, slen);
        mLock.lock();
        try {
            Log.d("CoverCard", "send [" + str + "]");
            String ret = mcc.SendAPDU(str);
            Log.d("CoverCard", "recv [" + ret + "]");
            if (ret == null || ret.isEmpty()) {
                return -100;
            }

            if (recv.length < ret.length()) {
                return -12;
            }
            // Copies ret.length() bytes of the encoded reply, the same count that was checked
            // against recv.length above.
            System.arraycopy(ret.getBytes(), 0, recv, 0, ret.length());
            rlen[0] = ret.length();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -100;
        } finally {
            mLock.unlock();
        }
    }

    public void SetLogFlag(boolean flag) {
        mcc.setPrintLog(flag);
    }

    public String GetOtiType() {
        return mcc.getOtiType();
    }

    public int GetInitStatus() {
        return mInitStatus;
    }

    /**
     * Opens the service with the application context found at construction and a callback that
     * sets mInitStatus to 2 whatever isSupported reports. If the callback runs before
     * mcc.OpenSEService returns, the later assignment of 1 replaces the 2, so the final value
     * depends on when mcc calls back.
     */
    public void OpenSEService() throws InterruptedException {
        Card.SCSupported scSupported = new Card.SCSupported() {

            @Override
            public void isSupported(boolean isSupported) {
                mInitStatus = 2;
                Log.i("CoverCard", "SCSupported->isSupported = " + isSupported + " mInitStatus = " + mInitStatus);
                Log.i("CoverCard", "current time : " + System.currentTimeMillis());
            }
        };
        mInitStatus = 0;
        Log.i("CoverCard", "before mInitStatus = " + mInitStatus);
        Context context = mApplication.getApplicationContext();
        mcc.OpenSEService(context, scSupported);
        mInitStatus = 1;
        Log.i("CoverCard", "after mInitStatus = " + mInitStatus);
    }

    /**
     * Uses the caller's context and a callback that only logs; mInitStatus is left as it was.
     */
    public void OpenSEService(Context context) throws InterruptedException {
        Card.SCSupported scSupported = new Card.SCSupported() {

            @Override
            public void isSupported(boolean isSupported) {
                Log.i("CoverCard", "SCSupported->isSupported = " + isSupported);
                Log.i("CoverCard", "current time : " + System.currentTimeMillis());
            }
        };
        mcc.OpenSEService(context, scSupported);
    }

    /**
     * Hands both the context and the caller's callback straight to mcc, without taking the lock or
     * touching mInitStatus.
     */
    public void OpenSEService(Context context, Card.SCSupported scSupported) {
        mcc.OpenSEService(context, scSupported);
    }

    @Override
    public void CloseSEService() {
        mLock.lock();
        try {
            mcc.CloseSEService();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The PIN is checked and trimmed before the lock is taken, so a malformed PIN returns -12
     * without touching the card. Otherwise mcc.VerifyPIN's result is returned as is.
     */
    public int VerifyPIN(int role, byte[] pin, int len) {
        byte[] psw = check_and_gen_password(pin, len);
        if (psw == null) {
            Log.e("CoverCard", "[erro] VerifyPIN: illegal pin format");
            return -12;
        }

        mLock.lock();
        try {
            return mcc.VerifyPIN(role, psw);
        } finally {
            mLock.unlock();
        }
    }

    public int GetPINTryCount(int role) {
        // With role 1 this gives B01D010100. The method returns whatever HandleApduErrCode makes
        // of the whole reply; an exception gives -100.
        String icmd = String.format("B01D01%02X" + "00", role);

        mLock.lock();
        try {
            String recv = mcc.SendAPDU(icmd);
            return HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetPinTryCount dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return -100;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Accepts only a PIN array of at least 6 bytes and a len from 6 to 16 that fits within it;
     * anything else returns null. When len equals the array length the array itself is returned.
     * Otherwise the first len bytes are copied, so a 10-byte array with len 8 yields an 8-byte
     * copy.
     */
    private byte[] check_and_gen_password(byte[] pin, int len) {
        if (pin == null || pin.length < 6) {
            return null;
        }
        if ((len < 6) || (len > 16)) {
            return null;
        }
        if (len > pin.length) {
            return null;
        }
        if (len == pin.length) {
            return pin;
        }
        byte[] loc = new byte[len];
        System.arraycopy(pin, 0, loc, 0, len);
        return loc;
    }

    /**
     * Both PINs are checked before the lock is taken. If both are malformed, the old one is the
     * one reported.
     */
    public int ChangePIN(int role, byte[] oldPIN, int oldLEN, byte[] newPIN, int newLEN) {
        byte[] o = check_and_gen_password(oldPIN, oldLEN);
        byte[] n = check_and_gen_password(newPIN, newLEN);

        if (o == null) {
            Log.e("CoverCard", "[erro] VerifyPIN: illegal oldPIN format");
            return -12;
        }
        if (n == null) {
            Log.e("CoverCard", "[erro] VerifyPIN: illegal newPIN format");
            return -12;
        }

        mLock.lock();
        try {
            return mcc.ChangePIN(role, o, n);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The PUK must be exactly 8 bytes: pukLen must be 8 and the array at least 8 long, and it then
     * passes the same 6-to-16 check as a PIN. The new PIN gets the usual check, and mcc.UnlockPIN
     * runs under the lock.
     */
    public int UnlockPIN(int pukId, byte[] puk, int pukLen, byte[] pin, int pinLen) {
        if (pukLen != 8) {
            Log.e("CoverCard", "[erro] UnlockPIN: invalid parameter, illegal puk length");
            return -12;
        }

        if (puk.length < 8) {
            Log.e("CoverCard", "[erro] UnlockPIN: invalid parameter, illegal puk length");
            return -12;
        }

        byte[] PUK = check_and_gen_password(puk, pukLen);
        if (PUK == null) {
            Log.e("CoverCard", "[erro] UnlockPIN: invalid parameter, illegal puk");
            return -12;
        }

        byte[] psd = check_and_gen_password(pin, pinLen);
        if (psd == null) {
            Log.e("CoverCard", "[erro] VerifyPIN: illegal pin format");
            return -12;
        }

        mLock.lock();
        try {
            return mcc.UnlockPIN(pukId, PUK, psd);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Takes the lock for each request by itself, so GenRandom does not hold it between pieces. The
     * reply must carry exactly 2 × len hex characters before its status code, otherwise the result
     * is -100; that hex is then decoded into arr.
     */
    private int getSingleRandom(int len, byte[] arr) {
        // len is masked to one byte for the length field, so 128 is sent as 80.
        String icmd = String.format("B012" + "0000" + "%02x", len & 0xff);

        mLock.lock();
        try {
            String recv = mcc.SendAPDU(icmd);
            String code = getCode(recv);
            int r = HandleApduErrCode(code);
            if (r != 0) {
                Log.e("CoverCard", "[erro] getSingleRandom: SendApud recv[" + recv + "]");
                return r;
            }
            int size = recv.length() - code.length();
            String data = recv.substring(0, size);
            if (len * 2 != size) {
                Log.e("CoverCard", String.format("[erro] getSingleRandom: len[%d], data[%d][%s]", len, size, recv.substring(0, size)));
                return -100;
            }
            Util.Str2Byte(data, arr, null);
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] getSingleRandom dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            return -100;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Fills arr with requests of at most 128 bytes, each copied in at offset total. For len 300
     * the requests are 128, 128 and 44 bytes at offsets 0, 128 and 256. The first failing request
     * ends the loop and its code is returned, with earlier pieces already in arr. len 0 returns 0
     * at once, and a negative len skips the loop and also returns 0.
     */
    public int GenRandom(int len, byte[] arr) {
        if (len == 0) {
            return 0;
        }
        if (arr == null || arr.length < len) {
            Log.e("CoverCard", "[erro] GenRandom: invalid parameter, arr");
            return -12;
        }

        for (int total = 0, oncel = 0; total < len; total += oncel) {
            oncel = len - total;
            if (oncel > 128) {
                oncel = 128;
            }
            byte[] onceb = new byte[oncel];
            int r = getSingleRandom(oncel, onceb);
            if (r != 0) {
                Log.e("CoverCard", "[erro] GenRandom: getSingleRandom [" + r + "]");
                return r;
            }

            System.arraycopy(onceb, 0, arr, total, oncel);
        }
        return 0;
    }

    /**
     * Sends B010000000. Only when HandleApduErrCode returns 0 is the reply minus its status code
     * handed to dev.trans.
     */
    public int GetDevInfo(XDJA_DEVINFO dev) {
        if (dev == null) {
            Log.e("CoverCard", "[erro] GetDevInfo: dev should not be null.");
            return -12;
        }

        mLock.lock();
        try {
            String icmd = "B010" + "0000" + "00";
            String recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "recv -> [" + recv + "]");
            String code = getCode(recv);
            int r = HandleApduErrCode(code);
            if (r != 0) {
                return r;
            }
            int size = recv.length() - code.length();
            dev.trans(recv.substring(0, size));
            return 0;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetDevInfo catch exceptin.");
            e.printStackTrace();
            return -100;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * file.toApduData serializes the file description, which is appended to b0e00000. The whole
     * reply goes to HandleApduErrCode, and an exception returns -2.
     */
    public int CreateFile(XDJA_FILE file) {
        if (file == null) {
            Log.e("CoverCard", "[erro] CreateFile: invalid parameter, file should not be null.");
            return -12;
        }

        String fcmd = file.toApduData();
        String icmd = "b0e00000" + fcmd;
        String recv = null;

        int ret = -100;
        mLock.lock();
        try {
            recv = mcc.SendAPDU(icmd);
            ret = HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] CreateFile: " + e.getStackTrace());
            return -2;
        } finally {
            mLock.unlock();
        }

        return ret;
    }

    public int DeleteFile(byte[] id) {

        if (id == null || id.length < 2) {
            Log.e("CoverCard", "[erro] DeleteFile: invalid parameter, id");
            return -12;
        }

        // %02x on a Byte prints its unsigned value, so the byte 0xFF becomes ff without masking.
        // An id of 00 10 gives B004000002 0010.
        String icmd = String.format("B004" + "0000" + "02" + "%02x%02x", id[0], id[1]);
        String recv = null;

        mLock.lock();
        try {
            Log.i("CoverCard", "[info] DeleteFile send [" + icmd + "]");
            recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[info] DeleteFile recv [" + recv + "]");
            return HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] DeleteFile dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }
    }

    public int GetFileInfo(byte[] id, XDJA_FILE file) {

        if (id == null || id.length < 2) {
            Log.e("CoverCard", "[erro] GetFileInfo: invalid parameter, id");
            return -12;
        }

        if (file == null) {
            Log.e("CoverCard", "[erro] GetFileInfo: invalid parameter, id");
            return -12;
        }

        // The third byte asks for XDJA_FILE.size() bytes of file information.
        String icmd = String.format("B0B1" + "%02X" + "%02X" + "%02X", id[0] & 0xff, id[1] & 0xff, XDJA_FILE.size() & 0xff);

        mLock.lock();
        try {
            String recv = mcc.SendAPDU(icmd);
            // The last four reply characters are taken as the status code. Only when that code
            // maps to 0 is the text before it parsed into file.
            if (recv.length() < 4) {
                Log.e("CoverCard", "[erro] GetFileInfo response[" + recv + "]");
                return -100;
            }

            String body = recv.substring(0, recv.length() - 4);
            String resp = recv.substring(recv.length() - 4);
            int err = HandleApduErrCode(resp);
            if (err == 0) {
                file.parse(body);
            }
            return err;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetFileInfo dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Locked wrapper for callers that only select. ReadFile, WriteFile and the key methods call
     * __SelectFile inside their own locked section instead, so their following read or write
     * reaches the file just selected.
     */
    public int SelectFile(byte[] fid) {
        mLock.lock();
        try {
            return __SelectFile(fid);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Does not lock; callers hold mLock. An id of {0x00, 0x08} gives B0A4000C020008. Exceptions
     * from mcc give -2.
     */
    private int __SelectFile(byte[] fid) {
        if (fid == null || fid.length < 2) {
            Log.e("CoverCard", "[erro] SelectFile: invalid parameter, fid");
            return -12;
        }

        String data = String.format("%02x%02x", fid[0] & 0xff, fid[1] & 0xff);
        String icmd = "B0A4" + "000C" + "02" + data;
        String recv = null;
        try {
            recv = mcc.SendAPDU(icmd);
            return HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "SelectFile catch an exception [" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Reads from the currently selected file using a four-digit hex offset and a one-byte length.
     * pos is masked to 16 bits, so 0x10063 is sent as 0063. rlen stays at or below 128 through
     * __ReadFile, so %02x always yields two digits.
     */
    private int SingleReadFile(byte[] fid, int pos, int rlen, byte[] out) {
        String p12 = String.format("%04x", pos & 0xffff);
        String p3 = String.format("%02x", rlen);
        String icmd = "B0B0" + p12 + p3;
        String recv = null;

        Log.i("CoverCard", "SingleReadFile[" + icmd + "]");
        try {
            recv = mcc.SendAPDU(icmd);
            // the reply may hold key material, so only its length is logged
            Log.i("CoverCard", "[info]SingleReadFile[" + (recv == null ? 0 : recv.length()) + "]");
            String code = getCode(recv);
            int r = HandleApduErrCode(code);
            if (r != 0) {
                // A positive code from HandleApduErrCode becomes -42; negative codes are passed on
                // unchanged.
                return r <= 0 ? r : -42;
            }

            String data = recv.substring(0, recv.length() - code.length());
            int[] riz = new int[1];
            riz[0] = 0;
            Log.i("CoverCard", "[info] SingleReadFile " + String.format("rlen %d, riz %d", rlen, riz[0]));
            // The data carries two hex characters per byte, so rlen bytes need at least 2 × rlen
            // characters. A longer reply is accepted.
            if (data.length() / 2 < rlen) {
                Log.e("CoverCard", String.format("[erro] SingleReadFile: data size: request [%d], reply [%d]", rlen, riz[0]));
                return -42;
            }
            Util.Str2Byte(data, out, riz);
            return 0;

        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SingleReadFile exception[" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Selects fid and reads within one locked section, so no other command can select a different
     * file in between.
     */
    public int ReadFile(byte[] fid, int pos, int rlen, byte[] out) {

        mLock.lock();
        try {
            int r = __SelectFile(fid);
            if (r != 0) {
                return r;
            }

            r = __ReadFile(fid, pos, rlen, out);
            return r;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Assumes fid is selected and the lock is held. The read is split into pieces of at most 128
     * bytes at offsets pos, pos + 128 and so on, each landing in out at the same relative
     * position. The 264-byte RSA public key file, for example, is read as 128, 128 and 8 bytes.
     * The first failure stops the loop and its code is returned.
     */
    private int __ReadFile(byte[] fid, int pos, int rlen, byte[] out) {
        if (fid == null || fid.length < 2) {
            Log.e("CoverCard", "[erro] WriteFile: invalid parameter, fid");
            return -12;
        }

        if (rlen == 0) {
            return 0;
        }

        if (out == null || out.length < rlen) {
            Log.e("CoverCard", "[erro] ReadFile: invalid parameter, out");
            return -12;
        }

        for (int total = 0, oncel = 0; total < rlen; total += oncel) {
            oncel = rlen - total;
            if (oncel > 128) {
                oncel = 128;
            }

            byte[] onceb = new byte[oncel];
            int offset = pos + total;

            int r = SingleReadFile(fid, offset, oncel, onceb);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadFile [" + r + "]");
                return r;
            }

            System.arraycopy(onceb, 0, out, total, oncel);
        }

        return 0;
    }

    /**
     * Sends the header, a four-digit hex offset, a one-byte length and wlen data bytes as hex;
     * offset 640 becomes 0280. Error codes are mapped as in SingleReadFile, with positive codes
     * becoming -42.
     */
    private int SingleWriteFile(byte[] id, int pos, int wlen, byte[] data) {
        String cla = "B0";
        String ins = "D6";
        String p12 = String.format("%04x", pos);
        String p3 = String.format("%02x", wlen & 0xff);
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < wlen; i++) {
            builder.append(String.format("%02x", data[i]));
        }

        String icmd = cla + ins + p12 + p3 + builder.toString();
        String recv = null;
        try {
            // the written data may be key material, so only the header is logged
            Log.i("CoverCard", "[info] WriteFile [send][" + cla + ins + p12 + p3 + "]");
            recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[info] WriteFile [recv][" + recv + "]");
            int r = HandleApduErrCode(getCode(recv));
            if (r != 0) {
                return r <= 0 ? r : -42;
            }

            return 0;

        } catch (Exception e) {
            Log.e("CoverCard", "[erro] WriteFile dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Selects and writes within one locked section, like ReadFile.
     */
    public int WriteFile(byte[] id, int pos, int wlen, byte[] data) {
        mLock.lock();
        try {
            int r = __SelectFile(id);
            if (r != 0) {
                return r;
            }

            return __WriteFile(id, pos, wlen, data);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends data in pieces of at most 128 bytes, each copied into its own buffer so
     * SingleWriteFile can encode from index 0. The 644-byte RSA private key goes out as five
     * 128-byte pieces at offsets 0 to 512 and a 4-byte piece at 640. A failing piece stops the
     * loop, and earlier pieces stay written.
     */
    private int __WriteFile(byte[] id, int pos, int wlen, byte[] data) {

        if (id == null || id.length < 2) {
            Log.e("CoverCard", "[erro] WriteFile: invalid parameter, id");
            return -12;
        }
        if (wlen == 0) {
            return 0;
        }

        if (data == null || data.length < wlen) {
            Log.e("CoverCard", "[erro] WriteFile: invalid parameter, data");
            return -12;
        }

        for (int total = 0; total < wlen;) {
            int oncel = wlen - total > 128 ? 128 : wlen - total;
            int offset = pos + total;
            byte[] temp = new byte[oncel];
            System.arraycopy(data, total, temp, 0, oncel);

            int r = SingleWriteFile(id, offset, oncel, temp);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteFile [" + r + "]");
                return r;
            }

            total += oncel;
        }

        return 0;
    }

    /**
     * Reads a certificate stored as a 4-byte big-endian length followed by the certificate bytes.
     * After selecting fid, the prefix at offset 0 is read and decoded, then that many bytes are
     * read from offset 4 into cert. certlen is optional and is filled only on success.
     */
    public int ReadCert(byte[] fid, byte[] cert, int[] certlen) {
        int pos = 0;
        byte[] clen = new byte[4];

        mLock.lock();
        try {
            int r = __SelectFile(fid);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadFile: [" + r + "]");
                return r;
            }

            r = __ReadFile(fid, pos, 4, clen);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadCert: read file length error.");
                return r;
            }
            pos += 4;
            // Each byte is masked after shifting so sign extension cannot spill into higher bytes;
            // the prefix 00 00 03 20 gives 800. A prefix with its top bit set decodes as negative
            // and is refused below.
            int total = (clen[0] << 24) & 0xff000000 | (clen[1] << 16) & 0x00ff0000 | (clen[2] << 8) & 0x0000ff00 | clen[3] & 0x000000ff;

            if (total < 0 || cert.length < total) {
                Log.e("CoverCard", "[erro] ReadCert: cert buffer is too small.");
                return -12;
            }
            Log.i("CoverCard", String.format("total -> 0x%08x", total));
            r = __ReadFile(fid, pos, total, cert);
            if (r != 0) {
                return r;
            }
            if (certlen != null && certlen.length > 0) {
                certlen[0] = total;
            }
            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Writes the layout ReadCert expects: certlen as four big-endian bytes at offset 0, so 800
     * becomes 00 00 03 20, followed by the certificate at offset 4. A certlen of 0 returns 0
     * without selecting or writing anything, leaving any stored prefix as it was.
     */
    public int WriteCert(byte[] fid, byte[] cert, int certlen) {
        int pos = 0;

        if (certlen < 0) {
            return -12;
        }

        if (certlen == 0) {
            return 0;
        }

        if (cert == null || cert.length < certlen) {
            return -12;
        }

        byte[] clen = new byte[4];
        clen[0] = (byte) ((certlen >> 24) & 0xff);
        clen[1] = (byte) ((certlen >> 16) & 0xff);
        clen[2] = (byte) ((certlen >> 8) & 0xff);
        clen[3] = (byte) (certlen & 0xff);
        Log.i("CoverCard", String.format("[[[%02x, %02x, %02x, %02x]]]", clen[0], clen[1], clen[2], clen[3]));

        mLock.lock();
        try {
            int r = __SelectFile(fid);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadFile->[SelectFile][" + r + "]");
                return r;
            }

            r = __WriteFile(fid, pos, clen.length, clen);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteCert->[write cert length][" + r + "]");
                return r;
            }

            pos += clen.length;
            r = __WriteFile(fid, pos, certlen, cert);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteCert->[write cert][" + r + "]");
                return r;
            }
            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reads the fixed 264-byte layout used by WriteRsaPubKey: bits as a 4-byte integer at 0, a
     * 256-byte modulus at 4, and the exponent as a 4-byte integer at 260. All 256 modulus bytes
     * are copied into key.m whatever bits says.
     */
    public int ReadRsaPubKey(byte[] id, XDJA_RSA_PUBKEY key) {

        if (key == null) {
            Log.e("CoverCard", "[erro] ReadRSAPublicKey: invalid parameter, key should not be null");
            return -12;
        }

        final int size = 264;
        byte[] arr = new byte[size];

        mLock.lock();
        try {
            int r = __SelectFile(id);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadRSAPublicKey: SelectFile [" + r + "]");
                return r;
            }

            r = __ReadFile(id, 0, size, arr);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadRSAPublicKey: ReaFile [" + r + "]");
                return r;
            }

            key.bits = Util.Byte2Int(arr, 0);
            key.e = Util.Byte2Int(arr, 260);
            System.arraycopy(arr, 4, key.m, 0, 256);
            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Packs key.bits, 256 bytes of key.m and key.e into 264 bytes (4 + 256 + 4) and writes them at
     * offset 0 of the selected file. The offsets are the same ones ReadRsaPubKey reads.
     */
    public int WriteRsaPubKey(byte[] id, XDJA_RSA_PUBKEY key) {
        if (key == null) {
            Log.e("CoverCard", "[erro] WriteRSAPublicKey: invalid key, should not be null.");
            return -12;
        }

        mLock.lock();
        try {
            int r = __SelectFile(id);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteRSAPrivateKey: SelectFile + [" + r + "]");
                return r;
            }

            final int size0 = 264;
            byte[] bits = Util.Int2Byte(key.bits);
            byte[] e = Util.Int2Byte(key.e);
            byte[] arr0 = new byte[size0];

            System.arraycopy(bits, 0, arr0, 0, 4);
            System.arraycopy(key.m, 0, arr0, 4, 256);
            System.arraycopy(e, 0, arr0, size0 - 4, 4);
            r = __WriteFile(id, 0, size0, arr0);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteRSAPublicKey: WriteFile [" + r + "]");
                return r;
            }

            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Packs the private key into 644 bytes: key.bits in 4 bytes, then p, q, dp, dq and ce at 128
     * bytes each, for 4 + 5 × 128 = 644. Each field is copied as exactly 128 bytes, so every array
     * must be at least that long or arraycopy throws.
     */
    public int WriteRsaPriKey(byte[] id, XDJA_RSA_PRIKEY key) {
        if (key == null) {
            Log.e("CoverCard", "[erro] WriteRSAPrivateKey : invalid key, should not be null.");
            return -12;
        }

        mLock.lock();
        try {
            int r = __SelectFile(id);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteRSAPrivateKey : SelectFile [" + r + "]");
                return r;
            }

            final int size = 644;
            byte[] arr = new byte[size];
            byte[] siz = Util.Int2Byte(key.bits);

            int pos = 0;
            System.arraycopy(siz, 0, arr, pos, 4);
            pos += 4;
            System.arraycopy(key.p, 0, arr, pos, 128);
            pos += 128;
            System.arraycopy(key.q, 0, arr, pos, 128);
            pos += 128;
            System.arraycopy(key.dp, 0, arr, pos, 128);
            pos += 128;
            System.arraycopy(key.dq, 0, arr, pos, 128);
            pos += 128;
            System.arraycopy(key.ce, 0, arr, pos, 128);

            r = __WriteFile(id, 0, size, arr);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteRSAPrivateKey : WriteFile [" + r + "]");
                return r;
            }

            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /************* SM2 ************/
    public int ReadSm2PubKey(byte[] id, XDJA_SM2_PUBKEY key) {

        if (key == null) {
            Log.e("CoverCard", "[erro] ReadSM2PublicKey: invalid key, should not be null");
            return -12;
        }

        mLock.lock();
        try {
            int r = __SelectFile(id);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadSM2PublicKey: SelectFile [" + r + "]");
                return r;
            }

            // A public key file holds 64 bytes, x followed by y, 32 bytes each; WriteSm2PubKey
            // uses the same order.
            final int sm2keylen = 32;
            final int siz = sm2keylen * 2;
            byte[] arr = new byte[siz];

            r = __ReadFile(id, 0, siz, arr);
            if (r != 0) {
                Log.e("CoverCard", "[erro] ReadSM2PublicKey : ReadFile [" + r + "]");
                return r;
            }

            System.arraycopy(arr, 0, key.x, 0, sm2keylen);
            System.arraycopy(arr, sm2keylen, key.y, 0, sm2keylen);
            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Writes key.x then key.y, 32 bytes each, as one 64-byte block at offset 0 of the selected
     * file.
     */
    public int WriteSm2PubKey(byte[] id, XDJA_SM2_PUBKEY key) {
        if (key == null) {
            Log.e("CoverCard", "[erro] WriteSM2PublicKey: invalid key, should not be null");
            return -12;
        }

        mLock.lock();
        try {
            int r = __SelectFile(id);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteSM2PublicKey: SelectFile [" + r + "]");
                return r;
            }

            final int siz = 64;
            byte[] arr = new byte[siz];
            System.arraycopy(key.x, 0, arr, 0, 32);
            System.arraycopy(key.y, 0, arr, 32, 32);

            r = __WriteFile(id, 0, siz, arr);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteSM2PublicKey: WriteFile [" + r + "]");
                return r;
            }

            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Writes the first 32 bytes of key.d, the size of an SM2 private scalar, at offset 0 of the
     * selected file.
     */
    public int WriteSm2PriKey(byte[] id, XDJA_SM2_PRIKEY key) {
        if (key == null) {
            Log.e("CoverCard", "[erro] WriteSM2PrivateKey: invalid key, should not be null");
            return -12;
        }

        mLock.lock();
        try {
            int r = __SelectFile(id);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteSM2PrivateKey: SelectFile [" + r + "]");
                return r;
            }

            final int siz = 32;
            r = __WriteFile(id, 0, siz, key.d);
            if (r != 0) {
                Log.e("CoverCard", "[erro] WriteSM2PrivateKey: WriteFile [" + r + "]");
                return r;
            }

            return 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends dat to the card for an RSA operation with key file id; padding true gives pad byte 0
     * and false gives 1. Input up to 237 bytes goes in one command of type 0. Longer input is
     * split into a first 237-byte piece of type 1 carrying the id, middle 237-byte pieces of type
     * 2 without it, and a last piece of type 3. Callers hold the lock.
     */
    public int RSA_Calc(byte[] id, byte[] dat, int siz, byte[] cip, int[] ciz, boolean padding) {
        if (id == null || id.length < 2) {
            return -12;
        }

        if (dat == null || dat.length < siz) {
            return -12;
        }

        if (ciz == null || ciz.length == 0) {
            return -12;
        }

        if (cip == null) {
            return -12;
        }

        int pad = 1;
        if (padding) {
            pad = 0;
        }

        if (siz <= MAX_CHUNK) {
            return RSA_Calc_1(id, pad, 0, dat, siz, cip, ciz);
        } else {
            int r = 0;
            // times counts the pieces including the last one. For siz 256 it is 2, so there are no
            // middle pieces and the last piece is 256 − 237 = 19 bytes; for siz 474 it is 3 and
            // the last piece is empty.
            int times = (siz / MAX_CHUNK) + 1;
            int oize;

            byte[] once = new byte[MAX_CHUNK];
            System.arraycopy(dat, 0, once, 0, MAX_CHUNK);
            r = RSA_Calc_1(id, pad, 1, once, MAX_CHUNK, cip, ciz);
            if (r != 0) {
                Log.e("CoverCard", String.format("[erro][RSA_Calc] RSA_Calc_1 pad[%d] type[%d] r[%d]", pad, 1, r));
                return r;
            }
            int index = 1;
            for (; index < (times - 1); index++) {
                System.arraycopy(dat, MAX_CHUNK * index, once, 0, MAX_CHUNK);
                r = RSA_Calc_1(null, pad, 2, once, MAX_CHUNK, cip, ciz);
                if (r != 0) {
                    return r;
                }
            }
            oize = (siz - (MAX_CHUNK * index));
            System.arraycopy(dat, MAX_CHUNK * index, once, 0, oize);
            r = RSA_Calc_1(null, pad, 3, once, oize, cip, ciz);
            return r;
        }
    }

    /**
     * With an id, the length byte is siz + 2 and the two id bytes come before the data, so pad 0,
     * type 0, 128 bytes and key 0010 give B017000082 0010 followed by the data. Without an id the
     * length byte is siz alone. When the code maps to 0, the reply data is decoded into cip by
     * Util.Str2Byte together with ciz, and each RSA_Calc piece passes the same cip and ciz.
     */
    private int RSA_Calc_1(byte[] id, int pad, int type, byte[] dat, int siz, byte[] cip, int[] ciz) {
        String icmd = "";
        if (id != null) {
            icmd = String.format("B017" + "%02X" + "%02X" + "%02X" + "%02X" + "%02X", pad & 0xff, type & 0xff, (siz + 2) & 0xff, id[0] & 0xff, id[1] & 0xff) + Util.Byte2Str(dat, siz);
        } else {
            icmd = String.format("B017" + "%02X" + "%02X" + "%02X", pad & 0xff, type & 0xff, siz & 0xff) + Util.Byte2Str(dat, siz);
        }

        try {
            String recv;
            Log.i("CoverCard", "[info][RSA_Calc_1] send[" + icmd + "]");
            recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[info][RSA_Calc_1] recv");
            String code = getCode(recv);
            int r = HandleApduErrCode(code);
            if (r != 0) {
                return r;
            }

            String data = recv.substring(0, recv.length() - code.length());
            Util.Str2Byte(data, cip, ciz);
            return 0;
        } catch (Exception e) {
            Log.e("CoverCard", String.format("[erro][RSA_Calc_1] SendAPDU dumps [%s]", e.getMessage()));
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Accepts only 1024 or 2048 bits, with input exactly bits / 8 long: 128 bytes go in one
     * command, 256 bytes in pieces of 237 and 19. RSA_Calc is called with padding true, which
     * sends pad byte 0.
     */
    public int RSAPubKeyCalc(byte[] id, int bits, byte[] dat, int siz, byte[] out, int[] oiz) {
        mLock.lock();
        try {
            if (bits != 1024 && bits != 2048) {
                Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = " + bits);
                return -12;
            }

            if (siz != bits / 8) {
                Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, siz = " + siz);
                return -12;
            }

            return RSA_Calc(id, dat, siz, out, oiz, true);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Applies the same checks and the same RSA_Calc call as RSAPubKeyCalc, padding true included;
     * the id passed in is all that differs.
     */
    public int RSAPriKeyCalc(byte[] id, int bits, byte[] dat, int siz, byte[] out, int[] oiz) {
        mLock.lock();
        try {
            if (bits != 1024 && bits != 2048) {
                Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = " + bits);
                return -12;
            }

            if (siz != bits / 8) {
                Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, siz = " + siz);
                return -12;
            }

            return RSA_Calc(id, dat, siz, out, oiz, true);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns the 20-byte SHA-1 digest of the first len bytes of dat, or null if no provider
     * offers SHA1.
     */
    private byte[] SHA1(byte[] dat, int len) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(dat, 0, len);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * With SIGN_NOHASH the message is hashed here with SHA-1. With SIGN_HASH, dat must already be
     * a 20-byte digest and diz must be 20. The 20 bytes then go through RSA_Calc with padding
     * false (pad byte 1) as a single piece of type 0.
     */
    public int RSASign(byte[] id, int bits, int datatype, byte[] dat, int diz, byte[] sig, int[] siz) {
        if (bits != 1024 && bits != 2048) {
            Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = " + bits);
            return -12;
        }

        if (diz <= 0) {
            Log.e("CoverCard", "[erro] RSASign: " + String.format("invalid parameter, siz should above 0,  but diz = %d", diz));
            return -12;
        }

        // mac and miz start as the caller's data so the SIGN_HASH branch can use them unchanged.
        byte[] mac = dat;
        int miz = diz;
        if (datatype == SIGN_NOHASH) {
            mac = SHA1(dat, diz);
            if (mac == null) {
                Log.e("CoverCard", "[erro] RSASign: SHA1 error");
                return -100;
            }
            miz = mac.length;
        } else if (datatype == SIGN_HASH) {
            if (miz != 20 || dat.length < miz) {
                Log.e("CoverCard", String.format("[erro] RSASign: invalid dat/diz, datatype %d, dat.length %d, diz %d", datatype, dat.length, diz));
                return -12;
            }
        } else {
            Log.e("CoverCard", "[erro] RSASign: invalid datatype [" + datatype + "]");
            return -12;
        }

        mLock.lock();
        try {
            return RSA_Calc(id, mac, miz, sig, siz, false);
        } finally {
            mLock.unlock();
        }

    }

    /**
     * When the second byte is 01, the block is read as 01 FF … FF 00 data: the FF run is skipped
     * from index 2, a 00 must follow it, and the bytes after that are returned. For a 128-byte
     * block with the 00 at index 107, the result is the last 20 bytes. Any other shape, including
     * a missing 00, copies all siz bytes unchanged.
     */
    private void pcks_1_remove_padding(byte[] src, int siz, byte[] des, int[] diz) {
        switch (src[1]) {
            case 1:
                int pos = 2;
                for (; pos < siz; pos++) {
                    if ((src[pos] & 0xff) != 0xff) {
                        break;
                    }
                }
                if (pos == siz || src[pos] != 0) {
                    break;
                }
                pos++;
                diz[0] = siz - pos;
                System.arraycopy(src, pos, des, 0, diz[0]);
                return;
            default:
                break;
        }
        System.arraycopy(src, 0, des, 0, siz);
        diz[0] = siz;
    }

    /**
     * Runs sig through the card's RSA operation with padding true and strips the 01 padding from
     * the result. That result is compared byte by byte with the SHA-1 digest (SIGN_NOHASH) or the
     * given 20-byte digest (SIGN_HASH). Returns 0 on a match, 1 on a length or byte mismatch, and
     * the card's code when the RSA step fails.
     */
    public int RSASignVerify(byte[] id, int bits, int datatype, byte[] dat, int diz, byte[] sig, int siz) {
        if (bits != 1024 && bits != 2048) {
            Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = " + bits);
            return -12;
        }
        int r = 0;
        byte[] out = new byte[bits / 8];
        int[] oiz = new int[] { 0 };
        byte[] data = new byte[bits / 8];
        int[] size = new int[] { 0 };

        byte[] mac = dat;
        int miz = diz;
        if (datatype == SIGN_NOHASH) {
            mac = SHA1(dat, diz);
            if (mac == null) {
                Log.e("CoverCard", "[erro] RSASign: SHA1 error");
                return -100;
            }
            miz = mac.length;
        } else if (datatype == SIGN_HASH) {
            if (miz != 20 || dat.length < miz) {
                Log.e("CoverCard", String.format("[erro] RSASign: invalid dat/diz, datatype %d, dat.length %d, diz %d", datatype, dat.length, diz));
                return -12;
            }
        } else {
            Log.e("CoverCard", "[erro] RSASign: invalid datatype [" + datatype + "]");
            return -12;
        }

        mLock.lock();
        try {
            r = RSA_Calc(id, sig, siz, out, oiz, true);
        } finally {
            mLock.unlock();
        }
        if (r == 0) {
            pcks_1_remove_padding(out, oiz[0], data, size);
            if (miz != size[0]) {
                return 1;
            }

            for (int i = 0; i < miz; i++) {
                if (mac[i] != data[i]) {
                    return 1;
                }
            }
        }

        return r;
    }

    /**
     * Sends P1 01 for 1024 or 02 for 2048 bits, P2 00, length 04 and the public then private file
     * ids, so 2048 bits with files 0010 and 0011 gives B026020004 00100011. The id bytes are
     * formatted before bits is checked, so both arrays must hold two bytes even for a call that is
     * then refused.
     */
    public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid) {
        String cla = "B0";
        String ins = "26";
        String p1 = "";
        String p2 = "00";
        String p3 = "04";
        String data = String.format("%02x%02x%02x%02x", pubfid[0] & 0xff, pubfid[1] & 0xff, prifid[0] & 0xff, prifid[1] & 0xff);
        if (bits == 1024) {
            p1 = "01";
        } else if (bits == 2048) {
            p1 = "02";
        } else {
            Log.e("CoverCard", "[erro] GenRSAKeyPair invalid bits [" + bits + "]");
            return -12;
        }

        mLock.lock();
        try {
            String send = cla + ins + p1 + p2 + p3 + data;
            String recv = mcc.SendAPDU(send);
            return HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GenRSAKeyPair [" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }

    }

    /**
     * Same command as GenRSAKeyPair with P1 03 and the same four id bytes.
     */
    public int GenSM2KeyPair(byte[] pubfid, byte[] prifid) {
        String cla = "B0";
        String ins = "26";
        String p1 = "03";
        String p2 = "00";
        String p3 = "04";
        String data = String.format("%02x%02x%02x%02x", pubfid[0] & 0xff, pubfid[1] & 0xff, prifid[0] & 0xff, prifid[1] & 0xff);

        mLock.lock();
        try {
            String send = cla + ins + p1 + p2 + p3 + data;
            String recv = mcc.SendAPDU(send);
            return HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GenSM2KeyPair [" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends len as the length byte followed by len bytes of sm2id as hex; only the low 8 bits of
     * len reach the length byte.
     */
    public int SetSM2Id(byte[] sm2id, int len) {
        String cls = "B0";
        String ins = "1A";
        String p1 = "00";
        String p2 = "01";
        String p3 = String.format("%02x", len & 0xff);

        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < len; i++) {
            builder.append(String.format("%02x", sm2id[i]));
        }

        String icmd = cls + ins + p1 + p2 + p3 + builder.toString();

        mLock.lock();
        try {
            Log.i("CoverCard", "[debug] SetSM2Id [send][" + icmd + "]");
            String recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[debug] SetSM2Id [recv][" + recv + "]");
            return HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SetSM2Id dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The length byte 10 asks for 16 bytes. The data part of the reply is decoded into sm2id, with
     * its length in len. __sm2_calc_e_value uses 16 bytes from it.
     */
    public int GetSM2Id(byte[] sm2id, int[] len) {
        String cla = "B0";
        String ins = "1A";
        String p1 = "01";
        String p2 = "01";
        String p3 = "10";
        String icmd = cla + ins + p1 + p2 + p3;

        mLock.lock();
        try {
            Log.i("CoverCard", "[debug] GetSM2Id [send][" + icmd + "]");
            String recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[debug] GetSM2Id [recv][" + recv + "]");
            String code = getCode(recv);
            int err = HandleApduErrCode(code);
            if (err != 0) {
                return err;
            }

            int size = recv.length() - code.length();
            Util.Str2Byte(recv.substring(0, size), sm2id, len);
            return err;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetSM2Id dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }
    }

    public int SetSM2Param(XDJA_SM2_PARAM sm2param) {
        String cla = "B0";
        String ins = "1A";
        String p1 = "00";
        String p2 = "02";
        String p3 = String.format("%02x", sm2param.size() & 0xff);
        String data = sm2param.toApduData();
        String icmd = cla + ins + p1 + p2 + p3 + data;

        mLock.lock();
        try {
            Log.i("CoverCard", "SetSM2Param send[" + icmd.toUpperCase() + "]");
            String recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "SetSM2Param recv[" + recv + "]");
            return HandleApduErrCode(recv);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SetSM2Param dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Requests 192 bytes (c0) and builds a new XDJA_SM2_PARAM from everything before the last four
     * reply characters. Returns null when the status code maps to non-zero or any exception
     * occurs, including a null or short reply.
     */
    public XDJA_SM2_PARAM GetSM2Param() {
        String cla = "B0";
        String ins = "1A";
        String p1 = "01";
        String p2 = "02";
        String p3 = String.format("%02x", 192);
        String icmd = cla + ins + p1 + p2 + p3;

        mLock.lock();
        try {
            Log.i("CoverCard", "GetSM2Param send[" + icmd.toUpperCase() + "]");
            String recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "GetSM2Param recv[" + recv + "]");
            String code = recv.substring(recv.length() - 4);
            int err = HandleApduErrCode(recv.substring(recv.length() - 4));
            if (err != 0) {
                return null;
            }
            return new XDJA_SM2_PARAM(recv.substring(0, recv.length() - 4));
        } catch (Exception e) {

            Log.e("CoverCard", "[erro] GetSM2Param dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same request as the other GetSM2Param, but it splits off the code with getCode, parses the
     * data into the caller's object and returns an int code.
     */
    public int GetSM2Param(XDJA_SM2_PARAM sm2param) {
        if (sm2param == null) {
            Log.e("CoverCard", "[erro] GetSM2Param: invalid sm2param, should not be null.");
            return -12;
        }

        String cla = "B0";
        String ins = "1A";
        String p1 = "01";
        String p2 = "02";
        String p3 = String.format("%02x", 192);
        String icmd = cla + ins + p1 + p2 + p3;

        mLock.lock();
        try {
            Log.i("CoverCard", "GetSM2Param send[" + icmd.toUpperCase() + "]");
            String recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "GetSM2Param recv[" + recv + "]");
            String code = getCode(recv);
            int r = HandleApduErrCode(code);
            if (r != 0) {
                return r;
            }
            String data = recv.substring(0, recv.length() - code.length());

            sm2param.parse(data);
            return 0;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] GetSM2Param dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends a length byte of ilen + 2, the two id bytes and ilen data bytes in upper-case hex; 16
     * bytes with key 0010 give length 12 and data 0010 followed by 32 hex digits. SM2Encrypt(id)
     * and SM2Decrypt both use this command. A reply under four characters gives -100; otherwise
     * the data part is decoded into out with its length in olen. Callers hold the lock.
     */
    private int SM2_Calc(byte[] id, byte[] idata, int ilen, byte[] out, int[] olen) {
        String cla = "B0";
        String ins = "2A";
        String p1 = "00";
        String p2 = "00";
        String p3 = String.format("%02x", (ilen + 2) & 0xff);

        String header = String.format("%02X%02X", id[0] & 0xff, id[1] & 0xff);

        StringBuilder builder = new StringBuilder(header);
        for (int i = 0; i < ilen; i++) {
            builder.append(String.format("%02X", idata[i]));
        }

        String icmd = cla + ins + p1 + p2 + p3 + builder.toString();
        try {
            Log.i("CoverCard", "[debug] SM2_Calc " + header + "[send][" + icmd + "]");
            String recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[debug] SM2_Calc " + header + "[recv]");
            if (recv.length() < 4) {
                Log.e("CoverCard", "[erro] SM2_Calc " + header + "[recv][" + recv + "]");
                return -100;
            }

            String code = getCode(recv);
            int r = HandleApduErrCode(code);
            if (r != 0) {
                return r;
            }
            int size = recv.length() - code.length();
            Util.Str2Byte(recv.substring(0, size), out, olen);
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SM2_Calc" + header + " dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Encrypts on the card with key file id, then SM2CipherSwap reorders the reply from dat into
     * out. out must hold ilen + 97 bytes, that is 65 + 32 bytes of overhead plus the data, so 16
     * bytes of input need 113. The reorder runs only when SM2_Calc returned 0, after the lock is
     * released, since it touches no card state.
     */
    public int SM2Encrypt(byte[] id, byte[] in, int ilen, byte[] out, int[] olen) {
        if (ilen > SM2_ENC_MAX_LENGTH) {
            Log.e("CoverCard", String.format("[erro] SM2Encrypt data length[%d] is over max-limit[%d]", ilen, SM2_ENC_MAX_LENGTH));
            return -12;
        }

        if (out == null || out.length < ilen + 97) {
            return -12;
        }

        // dat matches out in size, so the card reply can be decoded there before it is reordered
        // into out.
        byte[] dat = new byte[out.length];
        int r;
        mLock.lock();
        try {
            r = SM2_Calc(id, in, ilen, dat, olen);
        } finally {
            mLock.unlock();
        }
        if (r == 0) {
            SM2CipherSwap(dat, out, olen[0], true);
        }
        return r;
    }

    /**
     * Encrypts locally with the sm2cipher classes, so no lock or card command is needed. The key
     * is passed as a 65-byte uncompressed point, 04 then x then y, and in is trimmed to ilen bytes
     * when longer. A null result from pubkeyEncrypt returns 1; otherwise out and olen[0] receive
     * the ciphertext in the order pubkeyEncrypt produced it.
     */
    public int SM2Encrypt(XDJA_SM2_PUBKEY key, byte[] in, int ilen, byte[] out, int[] olen) {

        if (ilen > SM2_ENC_MAX_LENGTH) {
            Log.e("CoverCard", String.format("[erro] SM2Encrypt data length[%d] is over max-limit[%d]", ilen, SM2_ENC_MAX_LENGTH));
            return -12;
        }

        if (out == null || out.length < ilen + 97) {
            return -12;
        }

        SM2Encrypt sm2enc = new SM2Encrypt(new NamedEllipse());
        byte[] arr0 = new byte[65];
        arr0[0] = 0x04;
        System.arraycopy(key.x, 0, arr0, 1, 32);
        System.arraycopy(key.y, 0, arr0, 33, 32);
        byte[] dat0;
        if (in.length == ilen) {
            dat0 = in;
        } else {
            dat0 = new byte[ilen];
            System.arraycopy(in, 0, dat0, 0, ilen);
        }
        byte[] enc = sm2enc.pubkeyEncrypt(dat0, arr0);
        if (enc == null) {
            Log.e("CoverCard", "pubkeyEncrypt err");
            return 1;
        }
        olen[0] = enc.length;
        System.arraycopy(enc, 0, out, 0, enc.length);
        return 0;
    }

    /**
     * Reorders the caller's ciphertext with SM2CipherSwap, undoing the swap SM2Encrypt(id) applies
     * to card output, and then has the card decrypt with key file id. Input must be at least 97
     * bytes, the fixed overhead, and at most 245.
     */
    public int SM2Decrypt(byte[] id, byte[] in, int ilen, byte[] out, int[] olen) {
        if (ilen > SM2_DEC_MAX_LENGTH) {
            Log.e("CoverCard", String.format("[erro] SM2Decrypt data length[%d] is over max-limit[%d]", ilen, SM2_DEC_MAX_LENGTH));
            return -12;
        }

        if (in == null || in.length < 97) {
            return -12;
        }

        if (in.length < ilen) {
            return -12;
        }

        byte[] dat = new byte[ilen];
        SM2CipherSwap(in, dat, ilen, false);
        mLock.lock();
        try {
            return SM2_Calc(id, dat, ilen, out, olen);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Moves a 32-byte block across the data that follows the 65-byte leading part. With is_enc
     * true, the block at offsets 65–96 moves to the end, so for siz 113 the output is bytes 0–64,
     * then 97–112, then 65–96. With is_enc false, the last 32 bytes move to offset 65 and the rest
     * follows them, which restores the first form.
     */
    private void SM2CipherSwap(byte[] cip0, byte[] cip1, int siz, boolean is_enc) {
        if (is_enc) // 用于加密的数据转换
        {
            int pos = 0;
            System.arraycopy(cip0, 0, cip1, 0, 65);
            pos += 65;
            System.arraycopy(cip0, 97, cip1, pos, (siz - 65 - 32));
            pos += (siz - 65 - 32);
            System.arraycopy(cip0, 65, cip1, pos, 32);
        } else // 用于解密的数据转换
        {
            int pos = 0;
            System.arraycopy(cip0, 0, cip1, 0, 65);
            pos += 65;
            System.arraycopy(cip0, siz - 32, cip1, pos, 32);
            pos += 32;
            System.arraycopy(cip0, 65, cip1, pos, (siz - pos));
        }
    }

    /**
     * Does not lock; the public SM2Sign holds the lock. Signs a 32-byte digest with the private
     * key in file id; the length byte is 22 (32 + 2), followed by the id and the digest. sig must
     * have room for 64 bytes, and the reply data is decoded into it with its length in siz.
     */
    private int SM2Sign(byte[] id, byte[] dat, int diz, byte[] sig, int[] siz) {
        if (id == null || id.length < 2) {
            Log.e("CoverCard", "[erro] SM2Sign: invalid param, id is null or id.length < 2");

            return -12;
        }

        if (diz != 32) {
            Log.e("CoverCard", "[erro] SM2Sign: invalid param, diz should be 32, but siz = " + diz);
            return -12;
        }

        if (dat == null || dat.length < diz) {
            Log.e("CoverCard", "[erro] SM2Sign: invalid param, dat is null or dat.length < diz");
            return -12;
        }

        if (sig == null || sig.length < diz * 2) {
            Log.e("CoverCard", "[erro] SM2Sign: invalid param, sig is null or sig.length is < diz * 2");
            return -12;
        }

        // 格式：B0 2C 00 00 Lc Data
        String cla = "B0";
        String ins = "2C";
        String p1 = "00";
        String p2 = "00";
        String p3 = String.format("%02X", diz + 2);

        String data = String.format("%02X%02X", id[0] & 0xff, id[1] & 0xff) + Util.Byte2Str(dat, diz);
        String icmd = cla + ins + p1 + p2 + p3 + data;
        String recv = null;
        try {
            Log.i("CoverCard", "[info] SM2Sign [send][" + icmd + "]");
            recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[info] SM2Sign [recv][" + recv + "]");
            String code = getCode(recv);
            int r = HandleApduErrCode(code);
            if (r != 0) {
                return r;
            }
            int size = recv.length() - code.length();
            Util.Str2Byte(recv.substring(0, size), sig, siz);
            return r;
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SM2Sign dumps[" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Verifies on the card with key file id, and both callers pass hash as true. A 64-byte
     * signature gives a length of 32 + 64 + 2 = 98, hex 62. The data is ordered as id, signature,
     * digest, and only the reply's status code is used.
     */
    private int SM2SignVerify(byte[] id, byte[] dat, int diz, byte[] sig, int siz, boolean hash) {
        if (id == null || id.length < 2) {
            Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, id is null or id.length < 2");
            return -12;
        }

        if (diz != 32) {
            Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, diz should be 32, but siz = " + diz);
            return -12;
        }

        if (dat == null || dat.length < diz) {
            Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, dat is null or dat.length < diz");
            return -12;
        }

        if (sig == null || sig.length < diz * 2) {
            Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, sig is null or sig.length is < diz * 2");
            return -12;
        }

        int p2 = 1;
        if (hash) {
            p2 = 0;
        }
        // 格式：B0 21 00 00 Lc Data
        // cla ins p1 p2
        // p1:0x00
        // p2:0x00-hash pubkey(公钥做hash验签)
        // 0x01-no_hash
        String icmd = String.format("B021" + "00" + "%02X" + "%02X%02X%02X%02X%s%s", p2 & 0xff, diz + siz + 2, id[0] & 0xff, id[1] & 0xff, Util.Byte2Str(sig, siz), Util.Byte2Str(dat, diz));
        String recv = null;
        try {
            Log.i("CoverCard", "[info] SM2SignVerify send[" + icmd + "]");
            recv = mcc.SendAPDU(icmd);
            Log.i("CoverCard", "[info] SM2SignVerify recv[" + recv + "]");
            String code = getCode(recv);
            return HandleApduErrCode(code);
        } catch (Exception e) {
            Log.e("CoverCard", "[erro] SM2SignVerify: dumps [" + e.getMessage() + "]");
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Computes the e value of the whole message with the public key in file pid, then signs that
     * 32-byte result with the private key in file sid. A failure anywhere in the e value step
     * gives -30.
     */
    private int SM2SignEx(byte[] pid, byte[] sid, byte[] dat, int diz, byte[] sig, int[] siz) {
        if (diz <= 0 || dat == null || dat.length < diz) {
            return -12;
        }

        byte[] mac = __sm2_calc_e_value(pid, dat, diz);
        if (mac == null) {
            Log.e("CoverCard", "[erro] SM2SignEx: SM3.doFinal() return null mac");
            return -30;
        }

        return SM2Sign(sid, mac, mac.length, sig, siz);
    }

    /**
     * Uses file pid for the e value and again as the verifying key on the card.
     */
    private int SM2SignVerifyEx(byte[] pid, byte[] dat, int diz, byte[] sig, int siz) {
        if (diz <= 0 || dat == null || dat.length < diz) {
            return -12;
        }

        byte[] mac = __sm2_calc_e_value(pid, dat, diz);
        if (mac == null) {
            Log.e("CoverCard", "[erro] SM2SignEx: __sm2_calc_mac return null mac");
            return -30;
        }

        return SM2SignVerify(pid, mac, mac.length, sig, siz, true);
    }

    /**
     * Verification runs in software; the card is used only for the ID and curve values read inside
     * __sm2_calc_e_value.
     */
    private int SM2SignVerifyEx(XDJA_SM2_PUBKEY key, byte[] dat, int diz, byte[] sig, int siz) {
        if (diz <= 0 || dat == null || dat.length < diz) {
            return -12;
        }

        byte[] mac = __sm2_calc_e_value(key, dat, diz);
        if (mac == null) {
            Log.e("CoverCard", "[erro] SM2SignEx: __sm2_calc_mac return null mac");
            return -30;
        }

        return SM2SignVerify(key, mac, mac.length, sig, siz);
    }

    /**
     * Verifies locally: the key becomes a 65-byte point 04 || x || y for ECSM2Signer in verify
     * mode (init false). Signature bytes 0–31 become r and 32–63 become s, each parsed from hex as
     * a non-negative BigInteger. dat is trimmed to diz bytes when longer. Returns 0 when the
     * signature checks out and 1 otherwise.
     */
    private int SM2SignVerify(XDJA_SM2_PUBKEY key, byte[] dat, int diz, byte[] sig, int siz) {
        if (key == null || dat == null || diz <= 0 || sig == null || siz <= 0 || dat.length < diz || sig.length < siz) {
            return -12;
        }

        byte[] arr0 = new byte[65];
        arr0[0] = 4;
        System.arraycopy(key.x, 0, arr0, 1, 32);
        System.arraycopy(key.y, 0, arr0, 33, 32);
        ECSM2Signer ec = new ECSM2Signer(new NamedEllipse());
        ec.init(false, arr0);
        BigInteger r = new BigInteger(Util.Byte2Str(sig, 0, 32), 16);
        BigInteger s = new BigInteger(Util.Byte2Str(sig, 32, 32), 16);

        byte[] dat0;
        if (dat.length == diz) {
            dat0 = dat;
        } else {
            dat0 = new byte[diz];
            System.arraycopy(dat, 0, dat0, 0, diz);
        }

        return ec.verifySignature(dat0, r, s) ? 0 : 1;
    }

    /**
     * Builds Z = SM3(ENTL || ID || a || b || x || y || key.x || key.y) and returns e = SM3(Z ||
     * message). The ID and curve values come from the card through GetSM2Id and GetSM2Param, which
     * take the lock again; reentrancy allows that while a public caller already holds it. Any card
     * error returns null.
     */
    private byte[] __sm2_calc_e_value(XDJA_SM2_PUBKEY key, byte[] dat, int diz) {
        byte[] sm2id = new byte[64];
        int[] siz = new int[] { 0 };
        int r = GetSM2Id(sm2id, siz);
        if (r != 0) {
            Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: GetSM2Id [%d]", r));
            return null;
        }

        XDJA_SM2_PARAM sm2param = new XDJA_SM2_PARAM();
        r = GetSM2Param(sm2param);
        if (r != 0) {
            Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: GetSM2Param [%d]", r));
            return null;
        }

        int pos = 0;
        int w_siz = 210;
        byte[] wrap = new byte[w_siz];
        // ENTL 0x0080 is 128 bits, the length of the 16-byte ID copied next. The buffer is 2 + 16
        // + 6 × 32 = 210 bytes.
        wrap[0] = 0x0;
        wrap[1] = (byte) 0x80;
        pos += 2;
        System.arraycopy(sm2id, 0, wrap, pos, 16);
        pos += 16;
        System.arraycopy(sm2param.a, 0, wrap, pos, 32);
        pos += 32;
        System.arraycopy(sm2param.b, 0, wrap, pos, 32);
        pos += 32;
        System.arraycopy(sm2param.x, 0, wrap, pos, 32);
        pos += 32;
        System.arraycopy(sm2param.y, 0, wrap, pos, 32);
        pos += 32;
        System.arraycopy(key.x, 0, wrap, pos, 32);
        pos += 32;
        System.arraycopy(key.y, 0, wrap, pos, 32);

        SM3Digest sm3 = new SM3Digest();
        sm3.update(wrap, 0, w_siz);
        byte[] z = sm3.doFinal();
        if (z == null) {
            return null;
        }
        byte[] zdat = new byte[z.length + diz];
        System.arraycopy(z, 0, zdat, 0, z.length);
        System.arraycopy(dat, 0, zdat, z.length, diz);
        // reset clears the first hash so the same SM3Digest can compute e over Z followed by the
        // message.
        sm3.reset();
        sm3.update(zdat, 0, zdat.length);
        return sm3.doFinal();
    }

    /**
     * Reads the public key from file id first, under ReadSm2PubKey's own reentrant lock, then
     * builds the e value from it.
     */
    private byte[] __sm2_calc_e_value(byte[] id, byte[] dat, int diz) {
        XDJA_SM2_PUBKEY sm2pub = new XDJA_SM2_PUBKEY();
        int r = ReadSm2PubKey(id, sm2pub);
        if (r != 0) {
            Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: ReadSm2PubKey [%d]", r));
            return null;
        }

        return __sm2_calc_e_value(sm2pub, dat, diz);
    }

    /**
     * SIGN_HASH signs dat as a ready 32-byte digest with key file sid and ignores pid. SIGN_NOHASH
     * first derives the e value from the public key in pid. The whole sequence, including the
     * reads for the e value, stays inside one locked section. Any other flag gives -12.
     */
    public int SM2Sign(byte[] pid, byte[] sid, int flag, byte[] dat, int diz, byte[] sig, int[] siz) {
        mLock.lock();
        try {
            if (flag == SIGN_HASH) {
                return SM2Sign(sid, dat, diz, sig, siz);
            } else if (flag == SIGN_NOHASH) {
                return SM2SignEx(pid, sid, dat, diz, sig, siz);
            }
            return -12;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Both flags verify on the card with key file pid and P2 00. SIGN_NOHASH first replaces dat
     * with its e value, while SIGN_HASH expects dat to be the 32-byte digest already.
     */
    public int SM2SignVerify(byte[] pid, int flag, byte[] dat, int diz, byte[] sig, int siz) {
        mLock.lock();
        try {
            if (flag == SIGN_NOHASH) {
                return SM2SignVerifyEx(pid, dat, diz, sig, siz);
            } else if (flag == SIGN_HASH) {
                return SM2SignVerify(pid, dat, diz, sig, siz, true);
            }
            return -12;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Verification runs entirely in software with the given key; the lock still covers the card
     * reads made for the SIGN_NOHASH e value.
     */
    public int SM2SignVerify(XDJA_SM2_PUBKEY key, int flag, byte[] dat, int diz, byte[] sig, int siz) {
        mLock.lock();
        try {
            if (flag == SIGN_NOHASH) {
                return SM2SignVerifyEx(key, dat, diz, sig, siz);
            } else if (flag == SIGN_HASH) {
                return SM2SignVerify(key, dat, diz, sig, siz);
            }
            return -12;
        } finally {
            mLock.unlock();
        }
    }

    /************* SM2 ************/
    /************* SM4/SM1 ***********/

    private int ReadKey(byte[] key, int len) {
        // File 0008 holds the symmetric key used by SM4 and SM1, and a failed select gives -31.
        // SelectFile and each ReadFile take the lock on their own, so it is released between
        // steps, and ReadFile reselects the file before each read.
        byte[] id = new byte[] { 0x00, 0x08 };
        int r = SelectFile(id);
        if (r != 0) {
            return -31;
        }

        // the key length byte is stored at offset 99, the key follows it
        int pos = 99;
        byte[] temp = new byte[16];

        r = ReadFile(id, pos, 1, temp);
        // Only a length byte of exactly 0x10 is accepted, so the key read below is always 16
        // bytes. A failed read leaves temp zeroed and therefore also ends in -32.
        if ((temp[0] & 0xff) == 0x00) {
            return -32;
        } else if ((temp[0] & 0xff) != 0x10) {
            return -33;
        }

        pos += 1;
        int siz = temp[0] & 0xff;
        return ReadFile(id, pos, siz, key);
    }

    /**
     * Encrypts or decrypts in software with the Sm4 class in ECB mode, using the key from ReadKey.
     * Only flag 1 with kID 0x08 (encryption) and flag 0 with kID 0x09 (decryption) are served;
     * flags 16 and 17 return -98 and other combinations -12. The key is read before the flag is
     * checked, so a card error is reported even for an unserved flag. olen[0] receives the
     * ciphertext length on encryption and siz on decryption.
     */
    public int SM4(byte[] dat, int siz, int flag, byte[] out, int[] olen, byte kID, byte[] iv) {
        if ((dat == null) || (dat.length == 0)) {
            return -12;
        }

        if ((out == null) || (out.length == 0)) {
            return -12;
        }

        byte[] key = new byte[16];

        int r = ReadKey(key, key.length);

        if (r != 0) {
            Log.e("CoverCard", "ReadKey ret [" + r + "]");
            return r;
        }

        if ((flag == 1) && (kID == 0x08)) {
            byte[] plain = new byte[siz];
            System.arraycopy(dat, 0, plain, 0, siz);

            byte[] secure = Sm4.sm4_encrypt_ecb(key, plain);
            if (secure == null) {
                return 1;
            }

            System.arraycopy(secure, 0, out, 0, secure.length);
            olen[0] = secure.length;

        } else if ((flag == 0) && (kID == 0x09)) {
            byte[] secure = new byte[siz];
            System.arraycopy(dat, 0, secure, 0, siz);

            byte[] plain = Sm4.sm4_decrypt_ecb(key, secure);
            if (plain == null) {
                return 1;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
            olen[0] = secure.length;
        } else if (17 == flag) {
            return -98;
        } else if (16 == flag) {
            return -98;
        } else {
            return -12;
        }
        return 0;
    }

    /**
     * Like SM4, but through the native smcrypt calls, which take a 32-byte key buffer: the 16 card
     * key bytes followed by 16 zero bytes. Flag 1 with kID 0x08 and flag 0 with kID 0x09 run ECB
     * encryption and decryption; flag 17 with 0x08 and flag 16 with 0x09 run CBC with a 16-byte
     * iv. Output is siz bytes copied into out, and there is no length output.
     */
    public int SM1(byte[] dat, int siz, int flag, byte[] out, byte kID, byte[] iv) {
        if ((dat == null) || (dat.length == 0)) {
            return -12;
        }

        if ((out == null) || (out.length == 0)) {
            return -12;
        }

        byte[] key = new byte[16];
        int r = ReadKey(key, key.length);

        if (r != 0) {
            Log.e("CoverCard", "ReadKey ret [" + r + "]");
            return r;
        }

        byte[] tmpkey = new byte[32];
        for (r = 0; r < 32; r++) {
            tmpkey[r] = 0;
        }
        System.arraycopy(key, 0, tmpkey, 0, 16);
        if ((flag == 1) && (kID == 0x08)) {
            byte[] plain = new byte[siz];
            byte[] secure = new byte[siz];
            System.arraycopy(dat, 0, plain, 0, siz);
            r = CryptSmEcbEncrypt(tmpkey, plain, plain.length, secure);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(secure, 0, out, 0, secure.length);
        } else if ((flag == 0) && (kID == 0x09)) {
            byte[] secure = new byte[siz];
            byte[] plain = new byte[siz];
            System.arraycopy(dat, 0, secure, 0, siz);
            r = CryptSmEcbDecrypt(tmpkey, secure, secure.length, plain);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
        } else if ((17 == flag) && (kID == 0x08)) {
            r = iv.length;
            if (16 != r) {
                return -12;
            }

            byte[] plain = new byte[siz];
            byte[] secure = new byte[siz];
            System.arraycopy(dat, 0, plain, 0, siz);

            r = CryptSmCbcEncrypt(tmpkey, iv, plain, plain.length, secure);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(secure, 0, out, 0, secure.length);

        } else if ((16 == flag) && (kID == 0x09)) {
            r = iv.length;
            if (16 != r) {
                return -12;
            }
            byte[] secure = new byte[siz];
            byte[] plain = new byte[siz];
            System.arraycopy(dat, 0, secure, 0, siz);

            r = CryptSmCbcDecrypt(tmpkey, iv, secure, secure.length, plain);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
        } else {
            return -12;
        }
        return 0;
    }

    /**
     * Offers the same four modes as SM1 with a caller-supplied key of exactly 16 bytes. There is
     * no card access and no kID check, so flag alone selects the mode.
     */
    public int SM1KEY(byte[] key, byte[] dat, int siz, int flag, byte[] out, byte[] iv) {

        int r = 0;

        if ((dat == null) || (dat.length == 0)) {
            return -12;
        }

        if ((out == null) || (out.length == 0)) {
            return -12;
        }

        byte[] tmpkey = new byte[32];

        r = key.length;
        if (r != 0x10) {
            return -12;
        }
        for (r = 0; r < 32; r++) {
            tmpkey[r] = 0;
        }
        System.arraycopy(key, 0, tmpkey, 0, 16);
        if (1 == flag) {
            byte[] plain = new byte[siz];
            byte[] secure = new byte[siz];
            System.arraycopy(dat, 0, plain, 0, siz);
            r = CryptSmEcbEncrypt(tmpkey, plain, plain.length, secure);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(secure, 0, out, 0, secure.length);
        } else if (0 == flag) {
            byte[] secure = new byte[siz];
            byte[] plain = new byte[siz];
            System.arraycopy(dat, 0, secure, 0, siz);
            r = CryptSmEcbDecrypt(tmpkey, secure, secure.length, plain);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);

        } else if (17 == flag) {
            r = iv.length;
            if (16 != r) {
                return -12;
            }
            byte[] plain = new byte[siz];
            byte[] secure = new byte[siz];
            System.arraycopy(dat, 0, plain, 0, siz);
            r = CryptSmCbcEncrypt(tmpkey, iv, plain, plain.length, secure);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(secure, 0, out, 0, secure.length);

        } else if (16 == flag) {
            r = iv.length;
            if (16 != r) {
                return -12;
            }
            byte[] secure = new byte[siz];
            byte[] plain = new byte[siz];
            System.arraycopy(dat, 0, secure, 0, siz);
            r = CryptSmCbcDecrypt(tmpkey, iv, secure, secure.length, plain);
            if (0 != r) {
                return 1;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
        } else {
            return -12;
        }
        return 0;
    }

    /************* SM4/SM1 ***********/

    // 垃圾回收
    protected void finalize() throws Throwable {
        // Only defers to the superclass; no card or service state is released here.
        super.finalize();
    }
}
