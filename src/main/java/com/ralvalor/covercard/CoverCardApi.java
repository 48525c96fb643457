/*
 * Wraps a secure-element card behind int-returning methods. Each operation is built as a hex
 * command string and sent through the inherited card's SendAPDU. The last four hex characters of
 * the reply go through parseSw1Sw2, where 0 means success, and any data before them is decoded
 * into arrays the caller supplies. One static ReentrantLock serializes card traffic across all
 * instances: public methods take it, and private helpers assume it is held. File operations select
 * a file, move data in chunks of maxDataLength and then close high-speed channel 1. RSA, SM2, SM1
 * and symmetric operations run either on the card by key-file id or in software with keys passed
 * in.
 */
package com.ralvalor.covercard;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanbemex.model.Card;
import com.ralvalor.crypto.sm2.ec.ECDomainParameters;
import com.ralvalor.crypto.sm.Sm2Cipher;
import com.ralvalor.crypto.sm.Sm2DsaSigner;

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

public class CoverCardApi extends BaseCard {

	/**
	 * Only logDebug reads this, and setPrintLog switches the card's logging instead, so debug
	 * lines stay off unless this initial value changes.
	 */
	private static boolean printLog = false;
	/**
	 * Static, so every instance shares one lock and card commands from different instances and
	 * threads never interleave. Because it is reentrant, a thread already holding it can take it
	 * again through nested locked calls.
	 */
	private static Lock lock;
	/**
	 * Key read from the card file by __ReadKeyInfo. symCrypt and sm1Crypt both fill and use it, so
	 * whichever runs first loads the key the other will use.
	 */
	volatile byte[] sessionKey;
	/**
	 * Largest number of data bytes rsaCrypt puts into one RSA command; longer input is split into
	 * a first block, middle blocks and a last block.
	 */
	private static final int MAX_CHUNK	= 237;
	/**
	 * 148 plus the 97 bytes of C1 (65) and C3 (32) gives a 245-byte ciphertext, exactly
	 * SM2_DECRYPT_MAX, so the ciphertext of any accepted plaintext fits the decrypt limit.
	 */
	public static final int SM2_ENCRYPT_MAX = 148;
	/**
	 * With the two file-id bytes that __SM2Calc adds, the length byte reaches at most 247, still
	 * within one byte.
	 */
	public static final int SM2_DECRYPT_MAX = 245;

	/**
	 * 0 until sm1Crypt has loaded sessionKey, then 1; sm4KeyLoaded plays the same part for
	 * symCrypt.
	 */
	private int sm1KeyLoaded;
	private int sm4KeyLoaded;
	/**
	 * 0 while the SE service is being opened, 1 once OpenSEService has returned, 2 once the
	 * support callback has run.
	 */
	private int initStatus;
	/**
	 * Performs the software SM1 block operations; stays null if building it in the default
	 * constructor throws.
	 */
	private CoverCard coverCard;
	/**
	 * Needed to reach the TelephonyManager that the open methods poll for SIM readiness.
	 */
	private Application application;

	/**
	 * Obtains the running Application by reflection on ActivityThread.currentApplication. That
	 * method is static, so the class object passed to invoke is ignored as receiver. Any
	 * reflection failure is printed and null is returned, and the open methods then fail when they
	 * dereference application.
	 */
	private Application loadApplication() {

		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Method currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
			return (Application) currentApplicationMethod.invoke(activityThreadClass);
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
	 * Runs init first so the shared lock exists before any card method can be called. A failure
	 * building coverCard is printed and affects only the SM1 methods.
	 */
	public CoverCardApi() {
		init();
		sm1KeyLoaded = 0;
		sm4KeyLoaded = 0;
		try {
			coverCard = new CoverCard();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the static lock only on first use, so later instances keep sharing the same one.
	 */
	private synchronized void init() {

		application = loadApplication();
		if (null == lock) {
			lock = new ReentrantLock();
		}
	}

	/**
	 * Hands the supplied card to BaseCard; every command in this class goes through that inherited
	 * card field.
	 */
	public CoverCardApi(Card card) {
		super(card);
		init();
		coverCard = new CoverCard();
	}

	public void setPrintLog(boolean isOn) {

		card.setPrintLog(isOn);
	}

	public String getOtiType() {
		return card.getOtiType();
	}

	public int getInitStatus() {
		return initStatus;
	}


	/**
	 * Waits for the SIM, then opens the SE service, recording progress in initStatus for
	 * getInitStatus to report.
	 */
	public void initCard() {
		int simstate = -1, nCount = 10;
		TelephonyManager tm = (TelephonyManager)application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		Card.SCSupported scCb = new Card.SCSupported() {
			@Override
			public void isSupported(boolean isSupport) {
				initStatus = 2;
				Log.i("CoverCard", "SCSupported->isSupported = " + isSupport + " mInitStatus = " + initStatus);
				Log.i("CoverCard", "current time : " + System.currentTimeMillis());
			}
		};
		// Polls up to 10 times, one second apart, so at most about ten seconds pass before the
		// service is opened, whether or not the SIM became ready. An interrupt is printed and
		// polling continues.
		while (0 < nCount)
		{
			simstate = tm.getSimState();
			if (TelephonyManager.SIM_STATE_READY != simstate)
			{
				nCount--;
				Log.i("CoverCard", "simstate = " + simstate);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.i("CoverCard", "SIM READY");
				break;
			}
		}
		if (0 >= nCount) {
			Log.e("CoverCard", "SIM NOT READY");
		}
		// Reset before opening, so a repeated call reports 0 until the service call returns.
		initStatus = 0;
		Log.i("CoverCard", "before mInitStatus = " + initStatus);
		Context context = application.getApplicationContext();
		card.setLowSpeedChannel2Used(false);
		card.OpenSEService(context, scCb);
		// The callback sets 2, so initStatus ends at 2 only if the callback runs after this
		// assignment.
		initStatus = 1;
		Log.i("CoverCard", "after mInitStatus = " + initStatus);
	}

	/**
	 * Same SIM wait as initCard, but the callback only logs and initStatus is left untouched. The
	 * service is opened with the caller's context, while the SIM check still uses the application
	 * context.
	 */
	public void openSE(final Context context) {
		int simstate = -1, nCount = 10;
		TelephonyManager tm = (TelephonyManager)application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		Card.SCSupported scCb = new Card.SCSupported() {
			@Override
			public void isSupported(boolean isSupport) {
				Log.i("CoverCard", "SCSupported->isSupported = " + isSupport);
				Log.i("CoverCard", "current time : " + System.currentTimeMillis());
			}
		};
		while (0 < nCount)
		{
			simstate = tm.getSimState();
			if (TelephonyManager.SIM_STATE_READY != simstate)
			{
				nCount--;
				Log.i("CoverCard", "simstate = " + simstate);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.i("CoverCard", "SIM READY");
				break;
			}
		}
		if (0 >= nCount) {
			Log.e("CoverCard", "SIM NOT READY");
		}
		card.setLowSpeedChannel2Used(false);
		card.OpenSEService(context, scCb);
	}


	/**
	 * Differs from openSE in two ways: low-speed channel 2 is enabled rather than disabled, and
	 * the caller's callback receives the support result.
	 */
	public void openSEWithCallback(final Context context, final Card.SCSupported sCSupported) {
		int simstate = -1, nCount = 10;
		TelephonyManager tm = (TelephonyManager)application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		while (0 < nCount)
		{
			simstate = tm.getSimState();
			if (TelephonyManager.SIM_STATE_READY != simstate)
			{
				nCount--;
				Log.i("CoverCard", "simstate = " + simstate);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.i("CoverCard", "SIM READY");
				break;
			}
		}
		if (0 >= nCount) {
			Log.e("CoverCard", "SIM NOT READY");
		}
		card.setLowSpeedChannel2Used(true);
		card.OpenSEService(context, sCSupported);
	}

	/**
	 * Runs under the lock so the service is not closed while another thread's command is in
	 * flight; exceptions are printed and swallowed.
	 */
	public void closeSE() {

		lock.lock();
		try {
			card.CloseSEService();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Accepts a pin array of at least 6 bytes and a pinLen from 6 to 16 that fits within it.
	 * Example: a 20-byte array with pinLen 8 sends only its first 8 bytes, while a 4-byte array
	 * fails even when pinLen is 4.
	 */
	public int verifyPin(int pinType, byte[] pin, int pinLen) {
		int r;

		if (null == pin || pin.length < 6) {

			Log.e("CoverCard", "[erro] VerifyPIN: illegal pin format");
			return XKR_PARAMETER;
		}

		if (pinLen < 6 || pinLen > 16) {
			Log.e("CoverCard", "[erro] VerifyPIN: illegal pin format");
			return XKR_PARAMETER;
		}

		if (pinLen > pin.length) {

			Log.e("CoverCard", "[erro] VerifyPIN: illegal pin format");
			return XKR_PARAMETER;
		}

		// A shorter copy is sent so the card sees exactly pinLen bytes and never any trailing
		// buffer content.
		if (pinLen != pin.length) {
			byte[] t = new byte[pinLen];
			System.arraycopy(pin, 0, t, 0, pinLen);
			pin = t;
		}
        lock.lock();
        try {
            r = card.VerifyPIN(pinType, pin);
        } finally {
            lock.unlock();
        }
		return r;
	}

	/**
	 * Builds the command from the fixed head, the pin type as one byte and a trailing zero byte.
	 * The result is whatever code parseSw1Sw2 maps the whole reply to; any exception becomes
	 * XKR_UNKNOWN.
	 */
	public int getPinTryCount(int pinType) {
		String szHead = "B01D01";
		String cmd, rsp;
		int r;

		cmd = String.format(szHead+"%02X00", pinType);

		lock.lock();
		try {
			rsp = card.SendAPDU(cmd);
			r = parseSw1Sw2(rsp);
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] GetPinTryCount dumps[" + e.getMessage() + "]");
			e.printStackTrace();
			r = XKR_UNKNOWN;
		} finally {
			lock.unlock();
		}
		return r;
	}

	/**
	 * Applies the same length rules as verifyPin but signals failure with null, so changePin and
	 * reloadPin can share them. Returns the caller's array when pinLen equals its length,
	 * otherwise a truncated copy.
	 */
	private byte []normalizePin(byte[] pin, int pinLen) {

		if (null == pin || pin.length < 6) {
			return null;
		}

		if (pinLen < 6 || pinLen > 16) {
			return null;
		}

		if (pinLen > pin.length) {
			return null;
		}

		if (pinLen != pin.length) {
			byte[] t = new byte[pinLen];
			System.arraycopy(pin, 0, t, 0, pinLen);
			return t;
		}
		return pin;
	}

	/**
	 * Both pins are normalized before either is checked, so when both are bad the log names the
	 * old pin.
	 */
	public int changePin(int pinType, byte[] oldPin, int oldPinLen, byte[] newPin, int newpinLen) {
		int r;
		oldPin = normalizePin(oldPin, oldPinLen);
		newPin = normalizePin(newPin, newpinLen);
		if (null == oldPin) {

			Log.e("CoverCard", "[erro] VerifyPIN: illegal oldPIN format");
			return XKR_PARAMETER;
		}
		if (null == newPin) {

			Log.e("CoverCard", "[erro] VerifyPIN: illegal newPIN format");
			return XKR_PARAMETER;
		}
		lock.lock();
		try {
			r = card.ChangePIN(pinType, oldPin, newPin);
		} finally {
			lock.unlock();
		}
		return r;
	}

	public int reloadPin(int pinType, byte[] puk, int pukLen, byte[] newPin, int newpinLen) {
		int r;
		// The PUK must be exactly 8 bytes, a narrower rule than the 6 to 16 that normalizePin
		// applies afterwards.
		if (pukLen != 8 || puk.length < 8) {
			Log.e("CoverCard", "[erro] ReloadPIN: invalid parameter, illegal puk length");
			return XKR_PARAMETER;
		}
		puk = normalizePin(puk, pukLen);
		if (null == puk) {
			Log.e("CoverCard", "[erro] ReloadPIN: invalid parameter, illegal puk");
			return XKR_PARAMETER;
		}
		newPin = normalizePin(newPin, newpinLen);
		if (null == newPin) {
			Log.e("CoverCard", "[erro] ReloadPIN: illegal pin format");
			return XKR_PARAMETER;
		}
		lock.lock();
		try {
			r = card.UnlockPIN(pinType, puk, newPin);
		} finally {
			lock.unlock();
		}
		return r;
	}

	/**
	 * Fetches len random bytes with one command whose last byte is len. The reply must carry
	 * exactly len*2 hex characters before the status word; for len 16 that is 32 data characters
	 * plus 4 status characters. The method takes the lock itself, which the reentrant lock also
	 * allows under getDevInfo's hold.
	 */
	private int getSingleRandom(int len, byte[] prnd) {
		String cmd=String.format("B0120000%02x", len & 0xFF);
		String rsp, szSw1Sw2;
		int r;
		lock.lock();
		try {
			rsp = card.SendAPDU(cmd);
			szSw1Sw2 = lastFourChars(rsp);
			r = parseSw1Sw2(szSw1Sw2);
			if (0 == r) //success
			{
				// Data length in hex characters is the reply minus its four-character status word.
				int datalen = rsp.length()-szSw1Sw2.length();
				String szdat = rsp.substring(0, datalen);
				if (len*2 != datalen) {
					Log.e("CoverCard", String.format("[erro] getSingleRandom: len[%d]" +
							", data[%d][%s]", len, datalen, rsp.substring(0, datalen)));
					return XKR_UNKNOWN;
				}

				HexUtils.hexToBytesInto(szdat, prnd, null);

				return r; //data is ok
			}
			else
			{
				Log.e("CoverCard", "[erro] getSingleRandom: SendApud " +
						"recv[" + rsp + "]");
			}
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] getSingleRandom dumps [" + e.getMessage() + "]");
			e.printStackTrace();
			r = XKR_UNKNOWN;
		} finally {
			lock.unlock();
		}
		return r;
	}

	/**
	 * Splits the request into getSingleRandom calls of at most maxDataLength bytes, copying each
	 * into prnd at the running offset i. With maxDataLength 100, len 250 takes 100, 100 and 50
	 * bytes at offsets 0, 100 and 200. A failure returns at once and leaves prnd partly filled;
	 * len 0 succeeds without contacting the card.
	 */
	public int genRandom(int len, byte[] prnd) {
		int r;
		int nleft = len;

		if (0 == len) {
			return 0;
		}
		if (null == prnd || prnd.length < len) {
			Log.e("CoverCard", "[erro] GenRandom: invalid parameter, arr");
			return XKR_PARAMETER;
		}

		for (int i = 0; i < len; ) {
			if (nleft > maxDataLength) {
				byte []t = new byte[maxDataLength];
				r = getSingleRandom(maxDataLength, t);
				if (r != 0) {
					Log.e("CoverCard", "[erro] GenRandom: getSingleRandom [" + r + "]");
					return r;
				}
				System.arraycopy(t, 0, prnd, i, t.length);
				i += maxDataLength;
				nleft -= maxDataLength;
			} else {//last chunk
				byte []t = new byte[nleft];
				r = getSingleRandom(nleft, t);
				if (r != 0) {
					Log.e("CoverCard", "[erro] GenRandom: getSingleRandom [" + r + "]");
					return r;
				}
				System.arraycopy(t, 0, prnd, i, t.length);
				nleft = 0;
				break;
			}
		}
		return 0;
	}


	/**
	 * Reads and parses the device information, then probes whether the card returns maxDataLength
	 * random bytes in one command.
	 */
	public int getDevInfo(CardInfo dev) {
		String cmd = "B010000000", rsp, szSw1Sw2;
		int r;
		byte []t = new byte[maxDataLength];

		if (null == dev) {
			Log.e("CoverCard", "[erro] GetDevInfo: dev should not be null.");
			return XKR_PARAMETER;
		}
		lock.lock();
		try {
			rsp = card.SendAPDU(cmd);
			logDebug("recv -> [" + rsp + "]");
			szSw1Sw2 = lastFourChars(rsp);
			r = parseSw1Sw2(szSw1Sw2);
			if (0 == r) {
				rsp = rsp.substring(0, rsp.length()-szSw1Sw2.length());
				// The status characters are stripped so dev.parse sees only the data part.
				dev.parse(rsp);
			} else {
				return r;
			}
			// The probe's code is what this method returns. On failure maxDataLength is set to
			// maxApduLength, which then sizes every later chunked read, write and random request
			// on this instance.
			r = getSingleRandom(maxDataLength, t);
			if (0 != r) {
				Log.i("CoverCard", "[erro] GenRandom: getSingleRandom 0xF5 len  [" + r + "]");
				maxDataLength = maxApduLength;
			}
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] GetDevInfo catch exceptin.");
			e.printStackTrace();
			r = XKR_UNKNOWN;
		} finally {
			lock.unlock();
		}
		return r;
	}


	/**
	 * Sends the fixed head followed by the file description as serialized by file.toHexString, and
	 * returns the mapped status. createContainer also accepts XKR_FILE_EXIST from it.
	 */
	public int createFile(CardInfo2 file) {
		String cmd = "b0e00000", cmdfix;
		String rsp;
		int r;

		if (null == file) {
			Log.e("CoverCard", "[erro] CreateFile: invalid parameter, file should not be null.");
			return XKR_PARAMETER;
		}
		cmdfix = file.toHexString();
		cmd += cmdfix;
		lock.lock();
		try {
			rsp = card.SendAPDU(cmd);
			r = parseSw1Sw2(rsp);
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] CreateFile: " + e.getStackTrace());
			r = XKR_IO_FAILED;
		} finally {
			lock.unlock();
		}
		return r;
	}

	/**
	 * The two id bytes form the data field after the length byte 02; any further bytes of id are
	 * ignored.
	 */
	public int deleteFile(byte[] id) {
		String rsp;
		String cmd;
		int r;

		if (null == id || id.length < 2) {
			Log.e("CoverCard", "[erro] DeleteFile: invalid parameter, id");
			return XKR_PARAMETER;
		}
		cmd = String.format("B004000002%02x%02x", id[0], id[1]);
		lock.lock();
		try {
			logDebug("[info] DeleteFile send ["+ cmd +"]");
			rsp = card.SendAPDU(cmd);
			logDebug("[info] DeleteFile recv [" + rsp + "]");
			r = parseSw1Sw2(rsp);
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
	 * P1 and P2 carry the file id, and the last byte requests CardInfo2.getHeaderLength() bytes.
	 * On success the data before the four-character status word is parsed into file.
	 */
	public int getFileInfo(byte[] id, CardInfo2 file) {
		String rsp;
		String cmd;
		int r;

		if (null == id || id.length < 2 || null == file ) {
			Log.e("CoverCard", "[erro] GetFileInfo: invalid parameter, id");
			return XKR_PARAMETER;
		}

		cmd = String.format("B0B1" + "%02X%02X%02X", id[0]&0xFF, id[1]&0xFF, CardInfo2.getHeaderLength()&0xFF);
		lock.lock();
		try {
			
			rsp = card.SendAPDU(cmd);
			// A reply shorter than four hex characters cannot hold a status word, and the
			// substrings below would throw.
			if (rsp.length() < 4) {
				Log.e("CoverCard", "[erro] GetFileInfo response[" + rsp + "]");
				return XKR_UNKNOWN;
			}

			String data = rsp.substring(0, rsp.length() - 4);
			String sw = rsp.substring(rsp.length() - 4);
			r = parseSw1Sw2(sw);
			if (r != 0) {			
				return r;
			}
			else {
				file.parse(data);
				r = 0;
			}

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
	 * Selects under the lock and closes high-speed channel 1 only when selection fails; on success
	 * the channel is left open for the caller's next command.
	 */
	public int selectFile(byte[] fid) {
		int r;
		
		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (r != 0) {
				Log.e("CoverCard", "[erro] SelectFile: errorcode [ " + r + " ]");
				card.CloseHighSpeedChannel1();
				return r;
			}			
		} finally {
			lock.unlock();
		}
		return r;
	}
	/**
	 * Builds the select command from a fixed head, a data length of 02 and the two id bytes in
	 * hex, then maps the reply. It neither locks nor closes the channel; callers do both.
	 */
	private int selectFileApdu(byte[] fid) {
		String szCmd;
		String szFid;
		String szRsp;

		if (null == fid || fid.length < 2) {
			Log.e("CoverCard", "[erro] SelectFile: invalid parameter, fid");
			return XKR_PARAMETER;
		}
		
		szFid = String.format("%02x%02x", fid[0]&0xFF, fid[1]&0xFF);
		szCmd = "B0A4000C" + "02" + szFid;
		
		try {
			szRsp = card.SendAPDU(szCmd);
			return parseSw1Sw2(szRsp);
		} catch (Exception e) {
			Log.e("CoverCard", "SelectFile catch an exception [" + e.getMessage() + "]");
			e.printStackTrace();
			return XKR_IO_FAILED;
		}
	}

	/**
	 * Reads len bytes at a 16-bit offset, written as four hex digits, with the length as one byte.
	 * Positive status codes become XKR_NOT_FIND_DATA, and so does a reply with fewer than len data
	 * bytes; exceptions yield XKR_IO_FAILED.
	 */
	private int singleReadFile(byte[] fid/*接口预留，未使用*/, int offset,
			final int len, byte[] out) {
		int r = XKR_IO_FAILED;
		String szCmd;
		String szOffset;
		String szLen;
		String szRsp;
		String szData;
		String szSW1SW2;
		String fmt;
		int [] riz = new int[1];
		final int rlen = len;

		szOffset = String.format("%04x", offset & 0xFFFF);
		szLen = String.format("%02x", len);
		szCmd = "B0B0" + szOffset + szLen;
		logDebug("SingleReadFile[" +szCmd + "]");
		try {
			szRsp = card.SendAPDU(szCmd);
			logDebug("[info]SingleReadFile[" + szRsp + "]");
			szSW1SW2 = lastFourChars(szRsp);
			r = parseSw1Sw2(szSW1SW2);
			if (0 == r) //success
			{
				szData = szRsp.substring(0, szRsp.length()-szSW1SW2.length());

				fmt = String.format("rlen %d, riz %d", rlen, riz[0]);
				logDebug("[info] SingleReadFile " +  fmt);

				// Two hex characters per byte, so a reply with at least 2*len data characters
				// passes.
				if ((szData.length()) / 2 < len) {
					Log.e("CoverCard",
							String.format("[erro] SingleReadFile: data size: request [%d], reply [%d]",
									len, riz[0]));
					return XKR_NOT_FIND_DATA;
				}
				HexUtils.hexToBytesInto(szData, out, riz);
			}
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] SingleReadFile exception[" + e.getMessage() + "]");
			e.printStackTrace();
			return XKR_IO_FAILED;
		}
			
		// Negative codes pass through unchanged; only positive ones are folded into
		// XKR_NOT_FIND_DATA.
		if (r > 0) {
			r = XKR_NOT_FIND_DATA;
		}
		return r;
	}
	
	/**
	 * Selection, the chunked read and the channel close all happen under one lock hold, so no
	 * other command can change the selected file between them. The finally block closes high-speed
	 * channel 1 even when selection fails.
	 */
	public int readFile(byte[] fid, int offset, final int len, byte[] out) {
		int r;
		lock.lock();
		try {
			r = selectFileApdu(fid);
			if(r != 0)
				return r;
			r = readFileChunks(fid, offset, len, out);
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}		
		return r;
	}
	
	/**
	 * Expects the file to be selected already and takes no lock. Each chunk is read at offset + i:
	 * with maxDataLength 100, reading 250 bytes from offset 10 issues reads of 100, 100 and 50
	 * bytes at 10, 110 and 210. fid is only validated, and len 0 returns success before out is
	 * checked.
	 */
	private int readFileChunks(byte[] fid, int offset, final int len, byte[] out) {
		int r;
		byte[] t;
		int nleft = len, i;

		if (null == fid || fid.length < 2) {
			Log.e("CoverCard", "[erro] WriteFile: invalid parameter, fid");
			return XKR_PARAMETER;
		}
		if (0 == len) {
			return 0;
		}
		if (null == out || out.length < len) {
			Log.e("CoverCard", "[erro] ReadFile: invalid parameter, out");
			return XKR_PARAMETER;
		}

		for (i = 0; i < len; ) {
			if (nleft > maxDataLength) {
				t = new byte[maxDataLength];
				r = singleReadFile(fid, offset + i, maxDataLength, t);
				if (r != 0) {
					Log.e("CoverCard", "[erro] ReadFile [" + r + "]");
					return r;
				}
				System.arraycopy(t, 0, out, i, t.length);
				i += maxDataLength;
				nleft -= maxDataLength;
			} else {//last chunk
				t = new byte[nleft];
				r = singleReadFile(fid, offset + i, nleft, t);
				if (r != 0) {
					Log.e("CoverCard", "[erro] ReadFile [" + r + "]");
					return r;
				}
				System.arraycopy(t, 0, out, i, t.length);
				i += nleft;
				nleft = 0;
				break;
			}
		}
		return 0;
	}

	/**
	 * Serializes the first len bytes of data as lowercase hex after the head, a four-hex-digit
	 * offset and a one-byte length. Status handling mirrors singleReadFile: positive codes become
	 * XKR_NOT_FIND_DATA.
	 */
	private int singleWriteFile(byte[] fid/*接口预留，未使用*/, int offset/*偏移量*/,
			int len/*数据长度*/, byte[] data/*数据区域*/) {
		int r;
		final String sCla = "B0";
		final String sIns = "D6";
		String szOffset;
		String szLen;
		String szCmd;
		String szRsp;
		String szData;
		StringBuilder tmp = new StringBuilder();

		szOffset = String.format("%04x", offset);
		szLen = String.format("%02x", len&0xff);

		for (int i = 0; i < len; i++) {
			tmp.append(String.format("%02x", data[i]));
		}
		szData = tmp.toString();
		szCmd = sCla + sIns + szOffset + szLen + szData;
		try {
			logDebug("[info] WriteFile [send][" + szCmd + "]");
			szRsp = card.SendAPDU(szCmd);
			logDebug("[info] WriteFile [recv][" + szRsp + "]");
			r = parseSw1Sw2(lastFourChars(szRsp));
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] WriteFile dumps[" + e.getMessage() + "]");
			e.printStackTrace();
			return XKR_IO_FAILED;
		}
		if (r > 0) {
			r = XKR_NOT_FIND_DATA;
		}
		return r;
	}

	/**
	 * Like readFile, holds the lock across selection, the chunked write and the channel close.
	 */
	public int writeFile(byte[] fid, int offset, int len, byte[] data) {
		int r;
		
		lock.lock();
		try {
			r = selectFileApdu(fid);
			if(r != 0)
			{
				return r;
			}
			r = writeFileChunks(fid, offset, len, data);
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return r;
	}
	/**
	 * Copies each chunk of at most maxDataLength bytes out of data and writes it at offset + i. A
	 * failing chunk stops the loop, and earlier chunks stay written; len 0 succeeds before data is
	 * checked.
	 */
	private int writeFileChunks(byte[] fid, int offset, int len, byte[] data) {
		int r;

		if (null == fid || fid.length < 2) {
			Log.e("CoverCard", "[erro] WriteFile: invalid parameter, id");
			return XKR_PARAMETER;
		}
		if (0 == len) {
			return 0;
		}

		if (null == data || data.length < len) {
			Log.e("CoverCard", "[erro] WriteFile: invalid parameter, data");
			return XKR_PARAMETER;
		}

		for (int i = 0; i < len; ) {
			int nlen = 0;

			if (len - i > maxDataLength)
				nlen = maxDataLength;
			else
				nlen = len - i;

			byte[] t = new byte[nlen];
			System.arraycopy(data, i, t, 0, nlen);
			r = singleWriteFile(fid, offset + i, nlen, t);
			if (r != 0) {
				Log.e("CoverCard", "[erro] WriteFile [" + r + "]");
				return r;
			}
			i += nlen;
		}
		return 0;
	}
	
	/**
	 * Reads a certificate stored as a four-byte big-endian length at offset 0, followed by that
	 * many bytes at offset 4, the layout writeCert produces. prealsiz[0] receives the length only
	 * when the body read succeeds.
	 */
	public int readCert(byte[] fid, byte[] out, int[] prealsiz) {
		int offset = 0, total, r, siz = 4;
		byte[] buf = new byte[siz];

		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (r != 0) {			
				Log.e("CoverCard", "[erro] ReadFile: [" + r + "]");
				return r;
			}
			
			r = readFileChunks(fid, offset, siz, buf);
			if (r != 0) {
				Log.e("CoverCard", "[erro] ReadCert: read file length error.");
				return r;
			}

			offset += siz;
			// Each byte is masked after shifting because Java bytes are signed; bytes 00 00 02 10
			// give total 0x210 = 528.
			total = (buf[0] << 24) & 0xFF000000;
			total |= (buf[1] << 16) & 0x00FF0000;
			total |= (buf[2] << 8) & 0x0000FF00;
			total |= (buf[3]) & 0x000000FF;

			// A buffer smaller than the stored length is rejected before any body bytes are read.
			if (out.length < total) {
				Log.e("CoverCard", "[erro] ReadCert: cert buffer is too small.");
				return XKR_PARAMETER;
			}

			logDebug(String.format("total -> 0x%08x", total));

			r = readFileChunks(fid, offset, total, out);
			if (0 == r) {
				if (null != prealsiz && prealsiz.length > 0) {
					prealsiz[0] = total;
				}
			}
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return r;
	}
	
	/**
	 * Writes the four-byte big-endian length, then the certificate body at offset 4, under one
	 * lock hold and one selection. certlen 0 returns success without touching the card, and
	 * negative lengths are rejected. Example: certlen 528 is stored as 00 00 02 10.
	 */
	public int writeCert(byte[] fid, byte[] cert, int certlen) {
		int r, offset = 0;
		byte[] lenbyte = new byte[4];


		if (certlen < 0) {
			return XKR_PARAMETER;
		} else if (0 == certlen) {
			return 0;
		}

		if (null == cert || cert.length < certlen) {
			return XKR_PARAMETER;
		}

		lenbyte[0] = (byte) ((certlen >> 24) & 0xFF);
		lenbyte[1] = (byte) ((certlen >> 16) & 0xFF);
		lenbyte[2] = (byte) ((certlen >> 8) & 0xFF);
		lenbyte[3] = (byte) (certlen & 0xFF);

		logDebug(String.format("[[[%02x, %02x, %02x, %02x]]]", lenbyte[0], lenbyte[1], lenbyte[2], lenbyte[3]));

		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (r != 0) {
				Log.e("CoverCard", "[erro] ReadFile->[SelectFile][" + r + "]");
				return r;
			}
			
			r = writeFileChunks(fid, offset, lenbyte.length, lenbyte);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteCert->[write cert length][" + r + "]");
				return r;
			}
			offset = lenbyte.length;
			r = writeFileChunks(fid, offset, certlen, cert);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteCert->[write cert][" + r + "]");
			}
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return r;
	}
	
	
	
	/**
	 * Reads a fixed 264-byte record: a little-endian bit length at 0, 256 modulus bytes at 4 and a
	 * little-endian exponent at 260. A 1024-bit key still occupies the full 256-byte area, and
	 * rsakey.data must hold at least 256 bytes.
	 */
	public int readRsaPublicKey(byte[] fid, PublicKey rsakey) {
		int r;
		final int slot = 264;
		byte []t = new byte[slot];

		if (null == rsakey) {
			Log.e("CoverCard", "[erro] ReadRSAPublicKey: invalid parameter, key should not be null");
			return XKR_PARAMETER;
		}

		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (0 != r) {
				Log.e("CoverCard", "[erro] ReadRSAPublicKey: SelectFile [" + r + "]");
				return r;
			}

			r = readFileChunks(fid, 0, slot, t);
			if (r != 0) {
				Log.e("CoverCard", "[erro] ReadRSAPublicKey: ReaFile [" + r + "]");
				return r;
			}

			rsakey.bitLength = HexUtils.readIntLE(t, 0);
			rsakey.exponent = HexUtils.readIntLE(t, 260);
			System.arraycopy(t, 4, rsakey.data, 0, 256);

		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return 0;
	}
	
	/**
	 * Builds the same 264-byte record (4 + 256 + 4) that readRsaPublicKey parses and writes it
	 * from offset 0; rsakey.data must supply 256 bytes.
	 */
	public int writeRsaPublicKey(byte[] fid, PublicKey rsakey) {
		int r, nlen;
		byte[] ti, te;

		if (null == rsakey) {
			Log.e("CoverCard", "[erro] WriteRSAPublicKey: invalid key, should not be null.");
			return XKR_PARAMETER;
		}
		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteRSAPrivateKey: SelectFile + [" + r + "]");
				return r;
			}
			nlen = 4 + 256 + 4;
			ti = HexUtils.intToBytesLE(rsakey.bitLength);
			te = HexUtils.intToBytesLE(rsakey.exponent);
			byte[] t = new byte[nlen];
			System.arraycopy(ti, 0, t, 0, 4);
			System.arraycopy(rsakey.data, 0, t, 4, 256);
			System.arraycopy(te, 0, t, nlen - 4, 4);
			r = writeFileChunks(fid, 0, nlen, t);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteRSAPublicKey: WriteFile [" + r + "]");
				return r;
			}
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return 0;
	}

	/**
	 * Packs 644 bytes: a little-endian bit length, then p, q, dp, dq and ce at 128 bytes each,
	 * starting at offsets 4, 132, 260, 388 and 516 (4 + 5 × 128 = 644). Each field array must hold
	 * at least 128 bytes.
	 */
	public int writeRsaPrivateKey(byte[] fid, RsaKeyParts rsapriva) {
		int r, nlen;
		byte[] ti;
		int offset = 0;

		if (null == rsapriva) {
			Log.e("CoverCard", "[erro] WriteRSAPrivateKey : invalid key, should not be null.");
			return XKR_PARAMETER;
		}

		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteRSAPrivateKey : SelectFile [" + r + "]");
				return r;
			}
			nlen = 644;
			byte[] t = new byte[nlen];
			ti = HexUtils.intToBytesLE(rsapriva.bitLength);
			System.arraycopy(ti, 0, t, offset, 4);
			offset += 4;

			System.arraycopy(rsapriva.p, 0, t, offset, 128);
			offset += 128;

			System.arraycopy(rsapriva.q, 0, t, offset, 128);
			offset += 128;

			System.arraycopy(rsapriva.dp, 0, t, offset, 128);
			offset += 128;

			System.arraycopy(rsapriva.dq, 0, t, offset, 128);
			offset += 128;

			System.arraycopy(rsapriva.ce, 0, t, offset, 128);

			r = writeFileChunks(fid, 0, nlen, t);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteRSAPrivateKey : WriteFile [" + r + "]");
				return r;
			}
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return 0;
	}


	/**
	 * Adds the lock around __ReadSm2PubKey, which the SM2 digest path calls directly while
	 * dispatch already holds the lock.
	 */
	public int readSm2PublicKey(byte[] fid, KeyPair32 key) {
		int r;
		lock.lock();
		try {
			r = __ReadSm2PubKey(fid, key);
			if (0 != r) {
				Log.e("CoverCard", "[erro] __ReadSm2PubKey:  [" + r + "]");
			}
		} finally {
			lock.unlock();
		}
		return r;
	}
	
	/**
	 * Selects the file and reads 64 bytes, the first 32 into key.x and the next 32 into key.y. It
	 * closes high-speed channel 1 on every path but takes no lock, so callers must hold it.
	 */
	private int __ReadSm2PubKey(byte[] fid, KeyPair32 key) {

		int r;
		byte[] tmp = null;
		final int slot = 32 * 2;

		if (null == key) {
			Log.e("CoverCard", "[erro] ReadSM2PublicKey: invalid key, should not be null");
			return XKR_PARAMETER;
		}

		try {
			r = selectFileApdu(fid);
			if (0 != r) {
				Log.e("CoverCard", "[erro] ReadSM2PublicKey: SelectFile [" + r + "]");
				return r;
			}

			tmp = new byte[slot];
			r = readFileChunks(fid, 0, slot, tmp);
			if (0 != r) {
				Log.e("CoverCard", "[erro] ReadSM2PublicKey : ReadFile [" + r + "]");
				return r;
			}

			System.arraycopy(tmp, 0, key.x, 0, 32);
			System.arraycopy(tmp, 32, key.y, 0, 32);
		} finally {
			card.CloseHighSpeedChannel1();
		}
		return 0;
	}

	/**
	 * Stores the key as x followed by y, the 64-byte layout __ReadSm2PubKey reads back.
	 */
	public int writeSm2PublicKey(byte[] fid, KeyPair32 key) {
		int r;

		if (null == key) {
			Log.e("CoverCard", "[erro] WriteSM2PublicKey: invalid key, should not be null");
			return XKR_PARAMETER;
		}
		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteSM2PublicKey: SelectFile" +
						" [" + r + "]");
				return r;
			}

			final int slot = 32 * 2;
			byte[] t = new byte[slot];
			System.arraycopy(key.x, 0, t, 0, 32);
			System.arraycopy(key.y, 0, t, 32, 32);

			r = writeFileChunks(fid, 0, slot, t);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteSM2PublicKey: WriteFile [" + r + "]");
				return r;
			}
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return 0;
	}

	/**
	 * Writes the first 32 bytes of key.key at offset 0 of the selected file.
	 */
	public int writeSm2PrivateKey(byte[] fid, Key32 key) {
		int r;

		if (null == key) {
			Log.e("CoverCard", "[erro] WriteSM2PrivateKey: invalid key, should not be null");
			return XKR_PARAMETER;
		}

		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteSM2PrivateKey: SelectFile" +
						" [" + r + "]");
				return r;
			}
			final int slot = 32;

			r = writeFileChunks(fid, 0, slot, key.key);
			if (0 != r) {
				Log.e("CoverCard", "[erro] WriteSM2PrivateKey: WriteFile [" + r + "]");
				return r;
			}
		} finally {
			card.CloseHighSpeedChannel1();
			lock.unlock();
		}
		return 0;
	}
	
	/**
	 * Runs an RSA operation on the card with the key in file fid; pub sets P1 to 0 for public or 1
	 * for private. Up to MAX_CHUNK bytes go in one command with block type 0. Longer input goes
	 * out as block type 1 carrying the file id, any middle blocks of type 2 and a final block of
	 * type 3. Each card reply is decoded into the same prsp and prealiz. No lock is taken here.
	 */
	public int rsaCrypt(byte[] fid, byte[] dat, int dlen, byte[] prsp, int[] prealiz, boolean pub) {
		int r, dtype, ctype;

		if (null == fid || fid.length < 2) {
			return XKR_PARAMETER;
		}
		if (null == dat || dat.length < dlen) {
			return XKR_PARAMETER;
		}
		if (null == prealiz || prealiz.length == 0) {
			return XKR_PARAMETER;
		}
		if (null == prsp) {
			return XKR_PARAMETER;
		}
		if (pub == true) {
			dtype = 0;//公钥运算
		} else {
			dtype = 0x01;
		}
		//数据不超过一个分组
		if (dlen <= MAX_CHUNK) {
			r = __RSA_Calc(fid, dtype, 0, dat, dlen, prsp, prealiz);

		}
		else {
			// Integer division plus one counts the blocks. dlen 256 gives block 2, so the middle
			// loop does not run and the last call carries 256 − 237 = 19 bytes. dlen 600 gives
			// block 3: one middle block, then a last block of 600 − 474 = 126 bytes.
			int block = dlen / MAX_CHUNK + 1;

			byte []d = new byte[MAX_CHUNK];
			int cidx = 0, nclen;
			//第一分组
			nclen = MAX_CHUNK;
			System.arraycopy(dat, cidx, d, 0, nclen);
			ctype = 0x01;
			r = __RSA_Calc(fid, dtype, ctype, d, nclen, prsp, prealiz);
			if (r != 0) {
				Log.e("CoverCard", String.format("[erro][RSA_Calc] RSA_Calc_1 pad[%d] type[%d] r[%d]",
						dtype, ctype, r));
				return r;
			}
			cidx += nclen;

			//中间分组
			for (int i = 1; i < block - 1; i++, cidx += nclen) {
				nclen = MAX_CHUNK;
				System.arraycopy(dat, cidx, d, 0, nclen);
				// Continuation blocks carry no file id and depend on the first block having named
				// the key, so the whole sequence must run under the caller's single lock hold.
				r = __RSA_Calc(null, dtype, 2, d, nclen, prsp, prealiz);
				if (r != 0) {
					return r;
				}
			}

			//最后分组
			nclen = dlen - cidx;
			// The remainder after the first and middle blocks. d is reused, so only its first
			// nclen bytes are sent.
			System.arraycopy(dat, cidx, d, 0, nclen);
			r = __RSA_Calc(null, dtype, 3, d, nclen, prsp, prealiz);
		}

		return r;
	}
	
	/**
	 * With a file id, the length byte is dlen + 2 because the two id bytes precede the data;
	 * without one it is dlen. Example: a 237-byte first block gives length EF, and a 19-byte last
	 * block gives 13.
	 */
	private int __RSA_Calc(byte[] afid, int paddingType, int block,  byte[] dat, int dlen, byte[] prsp, int[] prealiz) {
		int r, nSW;
		String szcmd, ssw, srsp, ssw1sw2;
		String ins = "17";

		if (null != afid) {
			szcmd = String.format("B0"+ins+"%02X%02X%02X%02X%02X", paddingType, block,
					dlen + 2, afid[0]&0xFF, afid[1]&0xFF) + HexUtils.bytesToHex(dat, dlen);
		} else {
			szcmd = String.format("B0"+ins+"%02X%02X%02X", paddingType&0xFF, block&0xFF, dlen&0xFF)
					+ HexUtils.bytesToHex(dat, dlen);
		}

		try {
			logDebug("[info]" + "[RSA_Calc_1] " + "send[" + szcmd + "]");
			srsp = card.SendAPDU(szcmd);

			logDebug("[info]" + "[RSA_Calc_1] " + "recv[" + srsp + "]");
			ssw1sw2 = lastFourChars(srsp);
			nSW = parseSw1Sw2(ssw1sw2);
			if (nSW == 0) {
				ssw = srsp.substring(0, srsp.length()-ssw1sw2.length());
				HexUtils.hexToBytesInto(ssw, prsp, prealiz);
			}
			r = nSW;
		} catch (Exception e) {
			Log.e("CoverCard", String.format("[erro][RSA_Calc_1] SendAPDU dumps [%s]", e.getMessage()));
			e.printStackTrace();
			r = XKR_IO_FAILED;
		}
		return r;
	}

	


	/**
	 * Requires a key size of 1024 or 2048 and exactly bits/8 input bytes (128 or 256), then runs a
	 * card-side public operation. A 256-byte input goes out as a 237-byte block and a 19-byte
	 * block.
	 */
	public int rsaPublicOp(byte[] forPubKey, int bits, byte[] dat, int diz, byte[] prsp, int[] prlen) {

		lock.lock();
		try {
			if (bits == 1024 || bits == 2048) {

			} else {
				Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, " +
						"bits = " + bits);
				return XKR_PARAMETER;
			}

			if (diz != bits/8) {
				Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, " +
						"siz = " + diz);
				return XKR_PARAMETER;
			}
			return rsaCrypt(forPubKey, dat, diz, prsp, prlen, true);
		} finally {
			lock.unlock();
		}
	}


	/**
	 * Performs the raw public operation in software with the platform RSA cipher and no padding,
	 * using the first bitLength/8 bytes of key.data as the unsigned modulus. Only exponent 65537
	 * is accepted, and it is rebuilt from the bytes 01 00 01 rather than taken from key.exponent.
	 * Any cryptographic exception is printed and XKR_UNKNOWN returned.
	 */
	public int rsaPublicCalc(PublicKey key, byte[] dat, int siz, byte[] out, int[] riz) {
		lock.lock();
		try {
			if (key.bitLength == 1024 || key.bitLength == 2048) {

			} else {
				Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, " +
						"bits = " + key.bitLength);
				return XKR_PARAMETER;
			}

			if (siz != key.bitLength/8) {
				Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, " +
						"siz = " + siz);
				return XKR_PARAMETER;
			}
			
			if(65537 != key.exponent)
			{
				Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, " +
						"e = " + key.exponent);
				return XKR_PARAMETER;
			}
			
        	Cipher cipher;
        	byte[] n = new byte[key.bitLength/8];
        	byte[] e = new byte[]{0x01, 0x00, 0x01};
        	
        	System.arraycopy(key.data, 0, n, 0, key.bitLength/8);
        	BigInteger bN = new BigInteger(1, n);
        	BigInteger bE = new BigInteger(1, e);
        	
        	RSAPublicKeySpec rsaPkSpec = new RSAPublicKeySpec(bN, bE);
			cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			
            KeyFactory kf = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, kf.generatePublic(rsaPkSpec));
            
            // dat is passed whole, so the cipher sees its full length, not siz.
            byte[] res = cipher.doFinal(dat);
            System.arraycopy(res, 0, out, 0, key.bitLength/8);
            riz[0] = key.bitLength/8;
            return 0;
		} catch (NoSuchPaddingException ne) {
			ne.printStackTrace();
		} catch (NoSuchAlgorithmException ae) {
			ae.printStackTrace();
		} catch (InvalidKeySpecException ke) {
			ke.printStackTrace();
		} catch (BadPaddingException be) {
			be.printStackTrace();
		} catch (IllegalBlockSizeException ie) {
			ie.printStackTrace();
		} catch (InvalidKeyException ingkeye) {
			ingkeye.printStackTrace();
		} finally {
			lock.unlock();
		}
		return XKR_UNKNOWN;
	}

	/**
	 * Same checks and card operation as rsaPublicOp, writing the result into retdat and riz.
	 */
	public int rsaPublicCalcChecked(byte[] forPubKey, int bits, byte[] dat, int diz, byte[] retdat, int[] riz) {

		lock.lock();
		try {
			if (bits == 1024 || bits == 2048) {

			} else {
				Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, " +
						"bits = " + bits);
				return XKR_PARAMETER;
			}

			if (diz != bits/8) {
				Log.e("CoverCard", "[erro] RSAPubKeyCalc : invalid parameter, " +
						"siz = " + diz);
				return XKR_PARAMETER;
			}
			return rsaCrypt(forPubKey, dat, diz, retdat, riz, true);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the 20-byte SHA-1 of the first len bytes, or null if the provider lacks SHA1.
	 */
	private byte[] sha1(byte[] in, int len) {
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(in, 0, len);
			return md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * With SIGN_NOHASH the data is hashed here to 20 bytes; with SIGN_HASH the caller must pass
	 * exactly 20 bytes, and any other dtype is rejected. The 20-byte value goes to the card's
	 * private operation as a single block, since 20 is below MAX_CHUNK. The lock is taken only
	 * after hashing.
	 */
	public int rsaSign(byte[] forPrivKey, int bits, int dtype, byte[] dat/*数据或SHA-1值*/, int len/*数据长度或SHA-1长度*/, byte[] prsp, int[] prlen) {

		if (bits == 1024 || bits == 2048) {

		} else {
			Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = " + bits);
			return XKR_PARAMETER;
		}

		if (len <= 0) {
			Log.e("CoverCard", "[erro] RSASign: " + String.format("invalid parameter, siz should " +
					"above 0,  but diz = %d", len));
			return XKR_PARAMETER;
		}

		byte[] hashed = null;

		if (dtype == SIGN_NOHASH) {
			 hashed = sha1(dat, len);
			if (null == hashed) {
				Log.e("CoverCard", "[erro] RSASign: SHA1 error");
				return XKR_UNKNOWN;
			}			
			dat = hashed;
			len = hashed.length;
		} else if (dtype == SIGN_HASH){
			if (len != 20 || dat.length < len) {
				Log.e("CoverCard", String.format("[erro] RSASign: invalid dat/diz, datatype %d, dat.length %d, " +
								"diz %d", dtype, dat.length, len));
				return XKR_PARAMETER;				
			}
		} else {
			Log.e("CoverCard", "[erro] RSASign: invalid datatype [" + dtype + "]");
			return XKR_PARAMETER;
		}
		lock.lock();
		try {
			return rsaCrypt(forPrivKey, dat, len, prsp, prlen, false);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Strips block-type-1 padding: from the third byte on, FF bytes are skipped, and the first
	 * other byte must be 00; the bytes after it are the payload. For 128 bytes of 00 01, 105 FF,
	 * 00 and a 20-byte hash, i stops at 107 and moves to 108, leaving 20. Any other second byte,
	 * or no 00 separator, copies all diz bytes unchanged.
	 */
	private void unpadPkcs1(byte[] dat, int diz, byte[] unpadded, int[] unpaddedLen) {
		int i;

		switch (dat[1]) {
			case 0x00:
				break;
			case 0x01:
				for (i = 2; i < diz; i++) {
					if ((dat[i] & 0xFF) != 0xFF) {
						break;
					}
				}
				if (i == diz || dat[i] != 0x00) {
					break;
				}
				i += 1; //Jump over 00

				unpaddedLen[0] = diz - i;
				System.arraycopy(dat, i, unpadded, 0, unpaddedLen[0]);
				return;
			case 0x02:
				break;
			default:
				break;
		}

		System.arraycopy(dat, 0, unpadded, 0, diz);
		unpaddedLen[0] = diz;
	}

	/**
	 * Obtains the expected 20-byte value as rsaSign does, runs the card public operation on the
	 * signature and unpads the result. Returns the card code if that operation fails, XKR_FAIL if
	 * the recovered bytes differ in length or content, and 0 on a match.
	 */
	public int rsaVerify(byte[] forPubKey, int bits, int dtype, byte[] dat, int siz, byte[] sig, int sigsiz) {
		int r;

		if (bits == 1024 || bits == 2048) {

		} else {
			Log.e("CoverCard", "[erro] RSAPublicKey : invalid parameter, bits = " + bits);
			return XKR_PARAMETER;
		}

		byte[] out = new byte[bits/8];
		int [] riz = new int[1];
		riz[0] = 0;

		byte[] unpaded = new byte[bits/8];
		int riza[] = new int[1];
		riza[0] = 0;

		byte[] sha1 = null;
		int diz = siz;
		if (dtype == SIGN_NOHASH) {
			sha1 = sha1(dat, siz);
			if (null == sha1) {
				Log.e("CoverCard", "[erro] RSASign: SHA1 error");
				return XKR_UNKNOWN;
			}
			dat = sha1;
			diz = sha1.length;
		} else if (dtype == SIGN_HASH){
			if (diz != 20 || dat.length < diz) {
				Log.e("CoverCard", String.format("[erro] RSASign: invalid dat/diz, datatype %d, dat.length %d" +
								", diz %d", dtype, dat.length, siz));
				return XKR_PARAMETER;
			}
		} else {
			Log.e("CoverCard", "[erro] RSASign: invalid datatype [" + dtype + "]");
			return XKR_PARAMETER;
		}

		lock.lock();
		try {
			r = rsaCrypt(forPubKey, sig, sigsiz, out, riz, true);
		} finally {
			lock.unlock();
		}
		// The comparison runs outside the lock because it sends no card command.
		if (r == 0) {
			//unpad the mode 1
			unpadPkcs1(out, riz[0], unpaded, riza);
			//Compare
			if (diz != riza[0]) {
				return XKR_FAIL;
			}
			for (int i = 0; i < diz; i++) {
				if (dat[i] != unpaded[i]) {
					return XKR_FAIL;
				}
			}
		}
		return r;
	}

	/**
	 * Sends a key-generation command whose P1 is 01 for 1024 bits or 02 for 2048. Its four data
	 * bytes are the public key file id followed by the private key file id.
	 */
	public int genRsaKeyPair(int bits, byte[] pubFileId, byte[] privFileId) {
		int r;
		final String sCla = "B0";
		final String sIns = "26";
		final String sP2 = "00";
		final String sLc = "04";
		String szCmd = "";
		String fidD = String.format("%02x%02x%02x%02x", pubFileId[0]&0xFF, pubFileId[1]&0xFF,
				privFileId[0]&0xFF, privFileId[1]&0xFF);
		String szBIts = "";

		if (bits == 1024) {
			szBIts = "01";
		}
		else if (bits == 2048) {
			szBIts = "02";
		}
		else {
			Log.e("CoverCard", "[erro] GenRSAKeyPair invalid bits [" + bits +"]");
			return XKR_PARAMETER;
		}
		lock.lock();
		try {
			szCmd = sCla + sIns + szBIts + sP2 + sLc + fidD;
			String szRsp = card.SendAPDU(szCmd);
			r = parseSw1Sw2(szRsp);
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
	 * Same command as genRsaKeyPair with P1 fixed at 03 and the same four file-id bytes.
	 */
	public int genSm2KeyPair(byte[] pubFileId, byte[] privFileId) {
		int r;
		final String sCla = "B0";
		final String sIns = "26";
		final String sP1 = "03";
		final String sP2 = "00";
		final String sLc = "04";
		String szCmd = "";
		String fidD = String.format("%02x%02x%02x%02x",
				pubFileId[0]&0xFF, pubFileId[1]&0xFF
				, privFileId[0]&0xFF, privFileId[1]&0xFF);

		lock.lock();
		try {
			szCmd = sCla + sIns + sP1 + sP2 + sLc + fidD;
			String szRsp = card.SendAPDU(szCmd);
			r = parseSw1Sw2(szRsp);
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
	 * Sets the SM2 user id with P2 01. The length byte is Len's low byte, and Len must not exceed
	 * Id.length. __sm2_calc_mac later reads back 16 bytes of this id.
	 */
	public int setSm2Id(byte[] Id, int Len) {
		int r;
		final String sCla = "B0";
		final String sIns = "1A";
		final String sP1 = "00";
		final String sP2 = "01";
		String szCmd = "", szSw;

		String szLen = String.format("%02x", 0xFF&Len);
		StringBuilder tmp = new StringBuilder();

		for (int i = 0; i < Len; i++) {
			tmp.append(String.format("%02x", Id[i]));
		}
		szCmd = sCla + sIns + sP1 + sP2 + szLen + tmp.toString();
		lock.lock();
		try {
			logDebug("[debug] SetSM2Id [send][" + szCmd + "]");
			szSw = card.SendAPDU(szCmd);
			logDebug("[debug] SetSM2Id [recv][" + szSw + "]");
			r = parseSw1Sw2(szSw);
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] SetSM2Id dumps [" + e.getMessage() + "]");
			e.printStackTrace();
			r = XKR_IO_FAILED;
		} finally {
			lock.unlock();
		}
		return r;
	}
	/**
	 * Adds the lock around __GetSM2Id.
	 */
	public int getSm2Id(byte[] Id, int[] prlen) {
		int r;
		lock.lock();
		try {
			r = __GetSM2Id(Id, prlen);
			if (0 != r) {
				Log.e("CoverCard", String.format("[erro][__GetSM2Id] [" + r + "]"));
			}
		} finally {
			lock.unlock();
		}
		return r;
	}
	/**
	 * Requests 16 bytes (length 10 hex) of the SM2 id and, on success, decodes the data part into
	 * Id and prlen. It takes no lock itself; __sm2_calc_mac calls it from locked paths.
	 */
	public int __GetSM2Id(byte[] Id, int[] prlen) {
		int r;
		final String sCla = "B0";
		final String sIns = "1A";
		final String sP1 = "01";
		final String sP2 = "01";
		final String szLen = "10";
		String szCmd = "";
		String sdata, ssw1sw2;


		szCmd = sCla + sIns + sP1 + sP2 + szLen;
		try {
			logDebug("[debug] GetSM2Id [send][" + szCmd + "]");
			String szRsp = card.SendAPDU(szCmd);

			logDebug("[debug] GetSM2Id [recv][" + szRsp + "]");
			ssw1sw2 = lastFourChars(szRsp);
			r = parseSw1Sw2(ssw1sw2);
			if(r == 0) {
				sdata = szRsp.substring(0, szRsp.length()-ssw1sw2.length());
				HexUtils.hexToBytesInto(sdata, Id, prlen);
			}
			return r;
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] GetSM2Id dumps[" + e.getMessage() + "]");
			e.printStackTrace();
			return XKR_IO_FAILED;
		}
	}

	/**
	 * 设置sm2参数
	 *
	 * @param param 主要包含的是sm2参数数据，内部每一项均占据32字节，共计6项，共计192字节。
	 */
	public int setSm2Param(CoverCardKeys param) {
		// The length byte is the low byte of getDataSize(); the 192-byte layout fits as 0xC0.
		int r;

		final String sCla = "B0";
		final String sIns = "1A";
		final String sP1 = "00";
		final String sP2 = "02";
		String szLen = String.format("%02x", param.getDataSize()&0xFF);
		String szCmd = "";
		String ssw;

		szCmd = sCla + sIns + sP1 + sP2 + szLen + param.toHexString();

		lock.lock();
		try {
			logDebug("SetSM2Param send[" + szCmd.toUpperCase() + "]");
			ssw = card.SendAPDU(szCmd);
			logDebug("SetSM2Param recv[" + ssw + "]");
			r = parseSw1Sw2(ssw);

			return r;
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] SetSM2Param dumps[" + e.getMessage() + "]");
			e.printStackTrace();
			return XKR_IO_FAILED;
		} finally {
			lock.unlock();
		}
	}

	/*
	 * 获取sm2参数
	 */
	public CoverCardKeys getSm2Param() {
		// Requests 192 bytes (6 × 32, length C0) and returns a new CoverCardKeys built from the
		// data part. Returns null on a non-zero status or on any exception, including a reply
		// shorter than four characters.
		final String sCla = "B0";
		final String sIns = "1A";
		final String sP1 = "01";
		final String sP2 = "02";
		final int szSiz = 6 * 32;
		String szLen = String.format("%02x", szSiz&0xFF);
		String szCmd = "";
		String ssw;

		szCmd = sCla + sIns + sP1 + sP2 + szLen;

		lock.lock();
		try {
			logDebug("GetSM2Param send[" + szCmd.toUpperCase() + "]");
			ssw = card.SendAPDU(szCmd);
			logDebug("GetSM2Param recv[" + ssw + "]");
			if (parseSw1Sw2(ssw.substring(ssw.length()-4)) == 0) {
				return new CoverCardKeys(ssw.substring(0, ssw.length()-4)); //去掉最后四个字符
			}
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] GetSM2Param dumps[" + e.getMessage() + "]");
			e.printStackTrace();
			return null;
		} finally {
			lock.unlock();
		}
		return null;
	}
	
	/**
	 * Fills the caller's object instead of returning a new one, and reports the status code.
	 */
	public int getSm2ParamChecked(CoverCardKeys param) {
		int r;
		lock.lock();
		try {
			r = __GetSM2Param(param);
			if (0 != r) {
				Log.e("CoverCard", String.format("[erro][__GetSM2Param] [" + r + "]"));
			}
		} finally {
			lock.unlock();
		}
		return r;
	}

	/**
	 * Sends the same request as getSm2Param but parses into param without taking the lock, so
	 * __sm2_calc_mac can use it inside locked paths.
	 */
	private int __GetSM2Param(CoverCardKeys param) {
		int r;
		final String sCla = "B0";
		final String sIns = "1A";
		final String sP1 = "01";
		final String sP2 = "02";
		final int szSiz = 6 * 32;
		String szLen = String.format("%02x", szSiz);
		String szCmd = "", data=null, ssw, ssw1sw2;

		if (null == param) {
			Log.e("CoverCard", "[erro] GetSM2Param: invalid sm2param, should not be null.");
			return XKR_PARAMETER;
		}

		szCmd = sCla + sIns + sP1 + sP2 + szLen;

		try {
			logDebug("GetSM2Param send[" + szCmd.toUpperCase() + "]");
			ssw = card.SendAPDU(szCmd);
			logDebug("GetSM2Param recv[" + ssw + "]");
			ssw1sw2 = lastFourChars(ssw);
			r = parseSw1Sw2(ssw1sw2);
			if (0 == r) {
				data = ssw.substring(0, ssw.length()-ssw1sw2.length());
				param.parse(data);
			}
			return r;
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] GetSM2Param dumps [" + e.getMessage() + "]");
			e.printStackTrace();
			return XKR_IO_FAILED;
		}
	}

	/**
	 * Sends one command whose data is the two key-file id bytes followed by siz input bytes, so
	 * the length byte is siz + 2. sm2Encrypt and sm2Decrypt differ only in the file id and data
	 * they pass. On success the data part of the reply is decoded into prsp and prealiz.
	 */
	private int __SM2Calc(byte[] afid, byte[] pkey32, int siz, byte[] prsp, int[] prealiz) {
		int r;
		String szCmd;
		String szHead = "B02A0000";
		String szLen;
		String szRsp, ssw, szData;
		String szSfid;

		szSfid = String.format("%02X%02X", afid[0]&0xFF, afid[1]&0xFF);
		szLen = String.format("%02x", (siz+2)&0xFF);
		StringBuilder tmp = new StringBuilder(szSfid);
		for (int i = 0; i < siz; i++) {
			tmp.append(String.format("%02X", pkey32[i]));
		}
		szData = tmp.toString();
		szCmd = szHead+szLen+szData;
		try {
			logDebug("[debug] SM2_Calc "+ szSfid +"[send][" + szCmd + "]");
			szRsp = card.SendAPDU(szCmd);

			logDebug("[debug] SM2_Calc "+ szSfid +"[recv][" + szRsp + "]");
			if (szRsp.length() < 4) {
				Log.e("CoverCard", "[erro] SM2_Calc " + szSfid + "[recv][" + szRsp + "]");
				return XKR_UNKNOWN;
			}
			String ssw1sw2 = lastFourChars(szRsp);
			r = parseSw1Sw2(ssw1sw2);
			if(r == 0) {
				ssw = szRsp.substring(0, szRsp.length() - ssw1sw2.length());
				HexUtils.hexToBytesInto(ssw, prsp, prealiz);
				return r;
			}
			return r;
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] SM2_Calc" + szSfid + " dumps [" + e.getMessage() + "]");
			e.printStackTrace();
			return XKR_IO_FAILED;
		}
	}


	public int sm2Encrypt(byte[] forPubKey, byte[] dat/*待加密数据*/
			, int len/*数据长度*/, byte[] rspdata, int[] prealiz) {
		int r;

		//step 1 检验数据长度
		if (len > SM2_ENCRYPT_MAX) {
			Log.e("CoverCard", String.format("[erro] SM2Encrypt data length[%d] is over max-limit[%d]",
					len, SM2_ENCRYPT_MAX));
			return XKR_PARAMETER;
		}

		//step 2 检查输出空间长度
		if (null == rspdata || rspdata.length < len+97) {
			// The output must hold len + 97 bytes: a 65-byte C1 with its leading 04, a 32-byte C3
			// and a C2 as long as the plaintext.
			return XKR_PARAMETER;
		}

		// The card reply lands in a scratch buffer because its parts must be reordered, which
		// cannot be done in place.
		byte[] t = new byte[rspdata.length];

		//step 3 交由卡端计算，并调整密文各分段的顺序
		lock.lock();
		try {
			r = __SM2Calc(forPubKey, dat, len, t, prealiz);
		} finally {
			lock.unlock();
		}
		if (0 == r) {
			// Reorders the card's C1C3C2 reply into C1C2C3 in the caller's buffer, using
			// prealiz[0] from the reply as the total length. Example: 16 plaintext bytes give 113,
			// with C2 taken from offset 97 and C3 from offset 65.
			__CopySM2Enc(t, rspdata, prealiz[0], true);
		}

		return r;
	}

	/**
	 * Encrypts in software with the public key given as x and y, forming the 65-byte point 04 || x
	 * || y. Only the first len bytes of dat are encrypted, and the cipher's output is copied as
	 * produced, without the reordering sm2Encrypt applies.
	 */
	public int sm2EncryptSoft(KeyPair32 pubKey, byte[] dat/*待加密数据*/
			, int len/*数据长度*/, byte[] rspdata, int[] prealiz) {

		//step 1 检验数据长度
		if (len > SM2_ENCRYPT_MAX) {
			Log.e("CoverCard", String.format("[erro] SM2Encrypt data length[%d] is over max-limit[%d]",
					len, SM2_ENCRYPT_MAX));
			return XKR_PARAMETER;
		}

		//step 2 检查输出空间长度
		if (null == rspdata || rspdata.length < len+97) {
			return XKR_PARAMETER;
		}

		Sm2Cipher sm2Cipher = new Sm2Cipher(new ECDomainParameters());

		byte[] normkey64 = new byte[64+1];
		normkey64[0] = (byte) 0x04;
		System.arraycopy(pubKey.x, 0, normkey64, 1, 32);
		System.arraycopy(pubKey.y, 0, normkey64, 32+1, 32);

		byte[] plain = dat;
		if (dat.length != len) {
			plain = new byte[len];
			System.arraycopy(dat, 0, plain, 0, len);
		}
		byte[] encrypted = sm2Cipher.encrypt(plain, normkey64);

		if (null == encrypted) {
			Log.e("CoverCard", "pubkeyEncrypt err");
			return XKR_FAIL;
		}
		prealiz[0] = encrypted.length;
		System.arraycopy(encrypted, 0, rspdata, 0, encrypted.length);

		return 0;
	}


	public int sm2Decrypt(byte[] forPrivKey, byte[] dat/*密文数据*/
			, int len/*数据长度*/, byte[] rspdata, int[] prealiz) {
		int r;
		byte[] norImme;

		//step 1 检验数据长度
		if (len > SM2_DECRYPT_MAX) {
			Log.e("CoverCard", String.format("[erro] SM2Decrypt data length[%d] is over" +
					" max-limit[%d]", len, SM2_DECRYPT_MAX));
			return XKR_PARAMETER;
		}
		//step 1  检测dat的长度大于97字节（按sm2算法，其最短长度为97）
		if (null == dat || dat.length < 97) {
			return XKR_PARAMETER;
		}
		if (dat.length < len) {
			return XKR_PARAMETER;
		}
		norImme = new byte[len];
		// Converts the caller's C1C2C3 ciphertext into the C1C3C2 order sent to the card. With len
		// 113, C1 stays at 0–64, C3 moves from 81–112 to 65–96, and the 16-byte C2 moves from
		// 65–80 to 97–112.
		__CopySM2Enc(dat, norImme, len, false);

		lock.lock();
		try {
			r = __SM2Calc(forPrivKey, norImme, norImme.length, rspdata, prealiz);
		} finally {
			lock.unlock();
		}

		return r;
	}
	//c1|64;c3|32;c2|+
	//c1|64;c2|+;c3|32
	private void __CopySM2Enc(final byte[] dat, byte[] outdat, int len, boolean toC1C2C3) {
		// true turns C1C3C2 into C1C2C3, false does the reverse. C1 is always the first 65 bytes,
		// C3 always 32 bytes, and C2 the remaining len − 97, so len must be at least 97 and both
		// arrays at least len long.
		int i = 0;

		if (toC1C2C3) {
			//交换c2，c3
			//step 1 c1，64字节
			System.arraycopy(dat, 0, outdat, 0, 65); //含有开头的0x04 unicompress
			i += 65;
			//step 2 c2
			System.arraycopy(dat, 97, outdat, i, len - 65 - 32);
			//step 3 c3
			System.arraycopy(dat, 65, outdat, i+(len - 65 - 32), 32);
		} else {
			//step 1 c1，64字节
			System.arraycopy(dat, 0, outdat, 0, 65); //含有开头的0x04 unicompress
			i += 65;
			//step 2 c3
			System.arraycopy(dat, len-32, outdat, i, 32);
			i += 32;
			//step 3 c2
			System.arraycopy(dat, 65, outdat, i, len-i);

		}
	}

	/**
	 * Signs a 32-byte digest with the private key in file Aid; the data is the two id bytes plus
	 * the digest, giving length byte 22 (34). prsp must hold at least 64 bytes and receives the
	 * decoded reply. No lock is taken here.
	 */
	private int SM2Sign(byte[]Aid,/*摘要值*/
			byte[] dat, /*摘要长度*/ int dlen, byte[] prsp, int[] prlen) {
		int r;
		String cmdfix, szrsp, szdat, szfid, ssw1sw2;

		if (null == Aid || Aid.length < 2) {
			Log.e("CoverCard", "[erro] SM2Sign: invalid param, id is null or id.length < 2");
			return XKR_PARAMETER;
		}

		if (dlen != 32) {
			Log.e("CoverCard", "[erro] SM2Sign: invalid param, diz should be " +
					"32, but siz = " + dlen);
			return XKR_PARAMETER;
		}

		if (null == dat || dat.length < dlen) {
			Log.e("CoverCard", "[erro] SM2Sign: invalid param, dat is null or " +
					"dat.length < diz");
			return XKR_PARAMETER;
		}

		if (null == prsp || prsp.length < dlen*2) {
			Log.e("CoverCard", "[erro] SM2Sign: invalid param, sig is null or " +
					"sig.length is < diz * 2");
			return XKR_PARAMETER;
		}
		
		
		String szLen = String.format("%02X", dlen+2);
	    final String szCmd = "B02C0000";

		szfid = String.format("%02X%02X", Aid[0]&0xFF, Aid[1]&0xFF);
		szdat = szfid + HexUtils.bytesToHex(dat, dlen);

		cmdfix = szCmd + szLen + szdat;

		try {
			logDebug("[info] SM2Sign [send][" + cmdfix + "]");
			szrsp = card.SendAPDU(cmdfix);
			logDebug("[info] SM2Sign [recv][" + szrsp + "]");
			ssw1sw2 = lastFourChars(szrsp);
			r = parseSw1Sw2(ssw1sw2);
			if(r == 0) {
				szdat = szrsp.substring(0, szrsp.length() - ssw1sw2.length());
				HexUtils.hexToBytesInto(szdat, prsp, prlen);
			}
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] SM2Sign dumps[" + e.getMessage() + "]");
			e.printStackTrace();
			r = XKR_IO_FAILED;
		}

		return r;
	}

	/**
	 * Builds the verify command with P2 00 when insvpubkey is true, otherwise 01, and data of file
	 * id, signature, then digest. A 64-byte signature and 32-byte digest give length 32 + 64 + 2 =
	 * 98, hex 62. Only the status is returned, and traffic is logged at info level regardless of
	 * printLog.
	 */
	private int SM2SignVerify(byte[] AIid/*公钥对应的id*/, byte[] dat/*摘要值*/
			, int dlen/*摘要长度*/, byte[] sig/*64字节签名数据*/, int siglen/*签名数据长度*/, boolean insvpubkey) {
		int r;
		String cmdfix=null, prsp, ssw1sw2;

		if (null == AIid || AIid.length < 2) {
			Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, id is null or " +
					"id.length < 2");
			return XKR_PARAMETER;
		}

		if (dlen != 32) {
			Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, diz should be " +
					"32, but siz = " + dlen);
			return XKR_PARAMETER;
		}

		if (null == dat || dat.length < dlen) {
			Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, dat is null " +
					"or dat.length < diz");
			return XKR_PARAMETER;
		}

		if (null == sig || sig.length < dlen*2) {
			Log.e("CoverCard", "[erro] SM2SignVerify: invalid param, sig is null " +
					"or sig.length is < diz * 2");
			return XKR_PARAMETER;
		}

		String szFid = String.format("%02X%02X", AIid[0]&0xFF, AIid[1]&0xFF);
		byte mode = insvpubkey ? (byte)0x00 : (byte)0x01;
		String flag = String.format("%02X", mode);
		String szDatLen = String.format("%02X", dlen+siglen+2);
		final String szCmd = "B02100";
		cmdfix = szCmd + flag + szDatLen + szFid + HexUtils.bytesToHex(sig, siglen)
				+ HexUtils.bytesToHex(dat, dlen);

		try {
			Log.i("CoverCard", "[info] SM2SignVerify send[" + cmdfix + "]");
			prsp = card.SendAPDU(cmdfix);
			Log.i("CoverCard", "[info] SM2SignVerify recv[" + prsp + "]");
			ssw1sw2 = lastFourChars(prsp);
			r = parseSw1Sw2(ssw1sw2);
		} catch (Exception e) {
			Log.e("CoverCard", "[erro] SM2SignVerify: dumps [" + e.getMessage() + "]");
			e.printStackTrace();
			r = XKR_IO_FAILED;
		}
		return r;
	}

	/**
	 * Hash-then-sign: reads the public key from file forPubKey, derives the 32-byte digest from it
	 * and the data, and signs that digest with the private key in AIid. A null digest is reported
	 * as XKR_WRONG_MAC.
	 */
	private int SM2SignEx(byte[] forPubKey, byte[] AIid/*私钥对应的id*/
			,
			byte[] dat/*待签名数据*/, int len/*数据长度*/
			,
			byte[] prsp, int[] prlen) {
		int r;

		if (len > 0 && null != dat && dat.length >= len) {
		} else {
			return XKR_PARAMETER;
		}

		byte[] mack = __sm2_calc_mac_key(forPubKey, dat, len);

		if(null == mack) {
			Log.e("CoverCard", "[erro] SM2SignEx: SM3.doFinal() return null mac");
			return XKR_WRONG_MAC;
		} else {
			//调用签名函数
			r = SM2Sign(AIid, mack, mack.length, prsp, prlen);
		}
		return r;
	}

	/**
	 * Derives the digest as SM2SignEx does, then verifies on the card. The file forPubKey supplies
	 * the public key for the digest and also names the verifying key.
	 */
	private int SM2VerifyEx(byte[] forPubKey, byte[] dat/*待验签数据*/
			, int len/*数据长度*/, byte[] sig, int siglen) {
		int r;

		if (len > 0 && null != dat && dat.length >= len) {
		} else {
			return XKR_PARAMETER;
		}

		byte[] mack = __sm2_calc_mac_key(forPubKey, dat, len);
		if (null == mack) {
			Log.e("CoverCard", "[erro] SM2SignEx: __sm2_calc_mac return null mac");
			return XKR_WRONG_MAC;
		} else {
			//调用验签函数
			r = SM2SignVerify(forPubKey, mack, mack.length, sig, siglen, true);
		}

		return r;
	}
	/**
	 * The digest still needs the SM2 id and curve parameters read from the card, so only the final
	 * verification runs in software.
	 */
	private int SM2VerifyExSoft(KeyPair32 forPubKey, byte[] dat/*待验签数据*/
			, int len/*数据长度*/, byte[] sig, int siglen) {
		int r;

		if (len > 0 && null != dat && dat.length >= len) {
		} else {
			return XKR_PARAMETER;
		}

		byte[] mack = __sm2_calc_mac(forPubKey, dat, len);
		if (null == mack) {
			Log.e("CoverCard", "[erro] SM2SignEx: __sm2_calc_mac return null mac");
			return XKR_WRONG_MAC;
		} else {
			//调用验签函数
			r = SM2SignVerifySoft(forPubKey, mack, mack.length, sig, siglen);
		}

		return r;
	}
	//Verify
	private int SM2SignVerifySoft(KeyPair32 forPubKey, byte[] dat/*摘要值*/
			, int len/*摘要长度*/, byte[] sig, int siglen) {
		//参数检验
		if (null == forPubKey
				|| null == dat
				|| len <= 0
				|| null == sig
				|| siglen <= 0) {
			return XKR_PARAMETER;
		}

		if (len > dat.length || siglen > sig.length) {
			return XKR_PARAMETER;
		}

		// Forms the point 04 || x || y and splits the signature into r (first 32 bytes) and s
		// (next 32), each read from hex as a non-negative integer. Verifies the first len bytes of
		// dat and returns 0 when valid, XKR_FAIL otherwise.
		byte[] raw = new byte[65];
		raw[0] = 0x04;
		System.arraycopy(forPubKey.x, 0, raw, 1, 32);
		System.arraycopy(forPubKey.y, 0, raw, 33, 32);

		Sm2DsaSigner signer = new Sm2DsaSigner(new ECDomainParameters());
		signer.init(false, raw);

		BigInteger bnR = new BigInteger(HexUtils.bytesToHex(sig, 0, 32),16);
		BigInteger bnS = new BigInteger(HexUtils.bytesToHex(sig, 32, 32),16);

		byte[] realdata = dat;
		if (dat.length != len) {
			realdata = new byte[len];
			System.arraycopy(dat, 0, realdata, 0, len);
		}

		return signer.verifySignature(realdata, bnR, bnS) ? 0 : XKR_FAIL;
	}



	/**
	 * Computes the digest in two SM3 passes. The first hashes 210 bytes: a two-byte id bit length,
	 * 0x0080 = 128 bits for the 16-byte id, then the id itself. After the id come curve values a,
	 * b, x and y and the public key's x and y, 32 bytes each, at offsets 18, 50, 82, 114, 146 and
	 * 178. The second pass hashes that 32-byte result followed by the first len bytes of dat.
	 */
	private byte[] __sm2_calc_mac(KeyPair32 forPubKey, byte[] dat/*原始数据*/
			, int len/*数据长度*/) {
		int r;
		byte[] puid = new byte[16*4];
		int []riz = new int[1];
		//读取用户id
		r = __GetSM2Id(puid, riz);
		if (0 != r) {
			Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: GetSM2Id [%d]", r));
			return null;
		}

		final CoverCardKeys aParamStru = new CoverCardKeys();
		//Get the SM2 param
		r = __GetSM2Param(aParamStru);
		if (0 != r) {
			Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: GetSM2Param [%d]", r));
			return null; //Get SM2 param failed.
		}

		final int msiz=2+16+32*6;
		byte[] sdat = new byte[msiz];
		int offset = 0;
		sdat[0] = 0x00;
		sdat[1] = (byte)0x80; // ENTL: 16 * 8 bits
		offset += 2;

		// Only 16 id bytes are hashed, matching the 16-byte request in __GetSM2Id, though puid has
		// room for 64.
		System.arraycopy(puid, 0, sdat, offset, 16);
		offset += 16;
		System.arraycopy(aParamStru.a, 0, sdat, offset, 32);
		offset += 32;
		System.arraycopy(aParamStru.b, 0, sdat, offset, 32);
		offset += 32;
		System.arraycopy(aParamStru.x, 0, sdat, offset, 32);
		offset += 32;
		System.arraycopy(aParamStru.y, 0, sdat, offset, 32);
		offset += 32;

		System.arraycopy(forPubKey.x, 0, sdat, offset, 32);
		offset += 32;
		System.arraycopy(forPubKey.y, 0, sdat, offset, 32);

		Sm3Digest digest = new Sm3Digest();
		digest.update(sdat, 0, sdat.length);
		byte[] hashed = digest.getDigest();
		if (hashed == null) {
			return null;
		}

		//hash2
		byte[] tmp = new byte[hashed.length+len];
		System.arraycopy(hashed, 0, tmp, 0, hashed.length);
		System.arraycopy(dat, 0, tmp, hashed.length, len);

		// Reset so the second pass starts from a fresh state rather than continuing the first.
		digest.reset();
		digest.update(tmp, 0, tmp.length);
		hashed = digest.getDigest();

		return hashed;
	}

	/**
	 * Reads the public key from the given file, which also closes high-speed channel 1, then
	 * derives the digest from it.
	 */
	private byte[] __sm2_calc_mac_key(byte[] id/*公钥文件ID*/, byte[] dat/*原始数据*/
			, int len/*数据长度*/) {
		KeyPair32 key = new KeyPair32();
		int r = __ReadSm2PubKey(id, key);
		if (0 != r) {
			Log.e("CoverCard", String.format("[erro] __sm2_calc_mac: __ReadSm2PubKey [%d]", r));
			return null;
		}
		return __sm2_calc_mac(key, dat, len);
	}

	/**
	 * methodtype 0 signs dat as an already computed 32-byte digest and ignores keyID. 1 first
	 * derives the digest from keyID's public key and dat, and any other value returns
	 * XKR_PARAMETER. The lock covers every card command of the chosen path.
	 */
	public int sm2SignDispatch(byte[] keyID, /*in pubkey*/byte[] AIid/*私钥对应的id*/
			, int methodtype/*方法类型 0 对摘要签名, 1 先计算摘要再签名*/,
							byte[] dat/*数据或摘要值*/,
							int len/*数据长度或摘要长度*/
			,
							byte[] prsp, int[] prlen) {
		int r;
		lock.lock();
		try {
			if (0 == methodtype) {
				//对HASH摘要值进行签名
				r = SM2Sign(AIid, dat, len, prsp, prlen);
			} else {
				if (1 == methodtype) {
					//计算公钥值的HASH摘要值，得到结果进行签名
					r = SM2SignEx(keyID, AIid, dat, len, prsp, prlen);
				} else {
					r = XKR_PARAMETER;
				}
			}
		} finally {
			lock.unlock();
		}
		return r;
	}

	/**
	 * Same dispatch as sm2SignDispatch; for method 1 the one key file supplies the key hashed into
	 * the digest and also the verifying key.
	 */
	public int sm2VerifyDispatch(byte[] forPubKey/**公钥文件ID*/
			, int methodtype/*方法类型 0 对摘要验签, 1 先计算摘要再验签*/, byte[] dat/*数据或摘要值*/
			, int len/*数据长度或摘要长度*/, byte[] sig, int siglen) {
		int r;
		lock.lock();
		try {
			if (1 == methodtype) {
				//计算公钥值的HASH摘要值，得到结果进行验签
				r = SM2VerifyEx(forPubKey, dat, len, sig, siglen);
			} else {
				if (0 == methodtype) {
					//对HASH摘要值进行验签
					r = SM2SignVerify(forPubKey, dat, len, sig, siglen, true);
				} else {
					r = XKR_PARAMETER;
				}
			}
		} finally {
			lock.unlock();
		}
		return r;
	}

	/**
	 * Verifies with a key held in memory. Method 1 still reads the id and parameters from the
	 * card, while method 0 sends no card command.
	 */
	public int sm2VerifyDispatchByKey(KeyPair32 forPubKey
			, int methodtype/*方法类型 0 对摘要验签, 1 先计算摘要再验签*/, byte[] dat/*数据或摘要值*/
			, int len/*数据长度或摘要长度*/, byte[] sig, int siglen) {
		int r;
		lock.lock();
		try {
			if (1 == methodtype) {
				//计算公钥值的HASH摘要值，得到结果进行验签
				r = SM2VerifyExSoft(forPubKey, dat, len, sig, siglen);
			} else {
				if (0 == methodtype) {
					//对HASH摘要值进行验签
					r = SM2SignVerifySoft(forPubKey, dat, len, sig, siglen);
				} else {
					r = XKR_PARAMETER;
				}
			}
		} finally {
			lock.unlock();
		}
		return r;
	}
	
	/**
	 * Reads a 16-byte key from the fixed file 00 08. The byte at offset 99 gives the key length;
	 * only 16 is accepted, and then the key is read from offset 100. A failed selection gives
	 * XKR_KEYFILE_NOT_EXIST, length 0 XKR_KEY_NOT_EXIST, and any other length XKR_WRONG_KEY_TYPE.
	 */
	private int __ReadKeyInfo(byte[] info16, int buflen) {
		int offset, r;
		final byte[] fid = {0x00, 0x08}; //固定ID
		byte keyLen[] = new byte[16];

		lock.lock();
		try {
			r = selectFileApdu(fid);
			if (r != 0) {
				return XKR_KEYFILE_NOT_EXIST;
			}

			//读取第1个字节长度
			offset = 99;
			readFileChunks(fid, offset, 1, keyLen);
			if ((keyLen[0]&0xFF) == 0) {
				return XKR_KEY_NOT_EXIST;
			} else if ((keyLen[0]&0xFF) == 16) {
				offset += 1;
				r = readFileChunks(fid, offset, keyLen[0]&0xFF, info16);
			} else {
				return XKR_WRONG_KEY_TYPE;
			}
		} finally {
			lock.unlock();
		}

		return r;
	}
	/**
	 * Loads sessionKey from the card on first use only, then runs the cipher in software. ECB
	 * needs dret 8 to encrypt and 9 to decrypt, while CBC ignores dret and uses ivVector.
	 * retlen[0] holds the output length after encryption but the input length after decryption.
	 */
	public int symCrypt(byte[] idata, int len, int ifdec, byte[] odata, int[] retlen, byte dret, byte[] ivVector) {
		int r;
		byte[] out;

		if (null == idata || idata.length == 0 || null == odata || odata.length == 0) {
			return XKR_PARAMETER;
		}
		//obtain the key information
		if (0 == sm4KeyLoaded) {
			// If reading fails the flag stays 0, so the next call tries the card again.
			byte[] newKey = new byte[16];
			r = __ReadKeyInfo(newKey, newKey.length);
			if (r != 0) {
				Log.e("CoverCard", "ReadKey ret [" + r + "]");
				return r;
			}
			sessionKey = newKey;
			sm4KeyLoaded = 1;
		}

		if(ECB_ENCRYPT == ifdec && 8 == dret) { //ecb enc
			// Only the first len bytes are processed, so idata may be longer than the data.
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.encrypt(sessionKey, idata2);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
			retlen[0] = out.length;
		} else if (ECB_DECRYPT == ifdec && 9 == dret) { //ecb dec
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.decrypt(sessionKey, idata2);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
			retlen[0] = idata2.length;
		} else if (CBC_ENCRYPT == ifdec) {
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.encryptCbc(sessionKey, idata2, ivVector);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
			retlen[0] = out.length;

		} else if (CBC_DECRYPT == ifdec) {
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.decryptCbc(sessionKey, idata2, ivVector);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
			retlen[0] = idata2.length;

		} else
		{
			return XKR_PARAMETER;
		}
		return 0;
	}


	/**
	 * Same modes as symCrypt with a caller-supplied 16-byte key, no card access and no dret check.
	 * The output length is not reported, so callers must know it. CBC encryption also requires a
	 * 16-byte IV.
	 */
	public int symCryptWithKey(byte[] skey16, byte[] idata, int len, int ifdec, byte[] odata, byte[] ivVector) {
		byte[] out;

		if (null == idata || idata.length == 0) {
			return XKR_PARAMETER;
		}
		if (null == odata || odata.length == 0) {
			return XKR_PARAMETER;
		}
		if (skey16.length != 16) {
			return XKR_PARAMETER;
		}

		if(ECB_ENCRYPT == ifdec) { //ecb enc
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.encrypt(skey16, idata2);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
		} else if (ECB_DECRYPT == ifdec) { //ecb dec
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.decrypt(skey16, idata2);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
		} else if (CBC_ENCRYPT == ifdec) {
			if (ivVector.length != 16) {
				return XKR_PARAMETER;
			}
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.encryptCbc(skey16, idata2, ivVector);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
		} else if (CBC_DECRYPT == ifdec) {
			byte[] idata2 = new byte[len];
			System.arraycopy(idata, 0, idata2, 0, len);
			out = SymmetricCipher.decryptCbc(skey16, idata2, ivVector);
			if (out == null) {
				return XKR_FAIL;
			}
			System.arraycopy(out, 0, odata, 0, out.length);
		} else
		{
			return XKR_PARAMETER;
		}
		return 0;
	}



	/**
	 * Uses the same card key as symCrypt, tracked by its own loaded flag, then calls coverCard's
	 * SM1 routines. Both ECB and CBC need dret 8 to encrypt and 9 to decrypt, and CBC also a
	 * 16-byte IV. The output is always len bytes long.
	 */
	public int sm1Crypt(byte[] idata, int len, int op_mode, byte[] odata, byte dret, byte[] ivVector) {
		int r;

		if (null == idata || idata.length == 0 || null == odata || odata.length == 0) {
			return XKR_PARAMETER;
		}
		//obtain the key information
		if (0 == sm1KeyLoaded) {
			byte[] newKey = new byte[16];
			r = __ReadKeyInfo(newKey, newKey.length);
			if (r != 0) {
				Log.e("CoverCard", "ReadKey ret [" + r + "]");
				return r;
			}
			sessionKey = newKey;
			sm1KeyLoaded = 1;
		}
		// The routines take a 32-byte key: the 16 key bytes followed by 16 zero bytes.
		byte[] key = new byte[32];
		for (int i = 0; i < 32; i++) {
			key[i] = 0x00;
		}
		System.arraycopy(sessionKey, 0, key, 0, 16);

		if(ECB_ENCRYPT == op_mode && 8 == dret) { //ecb enc
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmEcbEncrypt(key, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata, 0, out2.length);
		} else if (ECB_DECRYPT == op_mode && 9 == dret) { //ecb dec
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmEcbDecrypt(key, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata, 0, out2.length);
		} else if (CBC_ENCRYPT == op_mode && 8 == dret) {//cbc enc
			if (16 != ivVector.length) {
				return XKR_PARAMETER;
			}
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmCbcEncrypt(key, ivVector, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata,0, out2.length);
		} else if (CBC_DECRYPT == op_mode && 9 == dret) {//cbc dec
			if (16 != ivVector.length) {
				return XKR_PARAMETER;
			}
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmCbcDecrypt(key, ivVector, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata,0, out2.length);
		} else
		{
			return XKR_PARAMETER;
		}
		return 0;
	}

	/**
	 * Same as sm1Crypt with a caller-supplied 16-byte key and no dret check; the key is padded to
	 * 32 bytes with zeros the same way.
	 */
	public int sm1CryptWithKey(byte[] sm1Key, byte[] idata, int len, int op_mode, byte[] odata, byte[] ivVector) {

		if (null == idata || idata.length == 0) {
			return XKR_PARAMETER;
		}
		if (null == odata || odata.length == 0) {
			return XKR_PARAMETER;
		}
		int r;

		if (sm1Key.length != 16) {
			return XKR_PARAMETER;
		}
		byte[] key = new byte[32];
		for (int i = 0; i < 32; i++) {
			key[i] = 0x00;
		}
		System.arraycopy(sm1Key, 0, key, 0, 16);

		if(ECB_ENCRYPT == op_mode) { //ecb enc
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmEcbEncrypt(key, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata, 0, out2.length);
		} else if (ECB_DECRYPT == op_mode) { //ecb dec
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmEcbDecrypt(key, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata, 0, out2.length);
		} else if (CBC_ENCRYPT == op_mode) {//cbc enc
			if (16 != ivVector.length) {
				return XKR_PARAMETER;
			}
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmCbcEncrypt(key, ivVector, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata,0, out2.length);
		} else if (CBC_DECRYPT == op_mode) {//cbc dec
			if (16 != ivVector.length) {
				return XKR_PARAMETER;
			}
			byte []in = new byte[len];
			byte []out2 = new byte[len];
			System.arraycopy(idata, 0, in, 0, len);
			r = coverCard.CryptSmCbcDecrypt(key, ivVector, in, in.length, out2);
			if (0 != r) {
				return XKR_FAIL;
			}
			System.arraycopy(out2, 0, odata,0, out2.length);
		} else
		{
			return XKR_PARAMETER;
		}
		return 0;
	}
	
	/**
	 * Delegates to the superclass finalize; this method releases no card resources itself.
	 */
	protected void release () throws Throwable
	{
		super.finalize();
	}

	/**
	 * Creates container keyidx's seven files with consecutive ids from 0x28 + 7 × keyidx: a name
	 * file, then certificate, public and private key files for exchange, then the same three for
	 * signature. Example: keyidx 2 uses ids 36 to 3C. XKR_FILE_EXIST is accepted for each file, so
	 * a repeated call proceeds. The container's entry in directory file 00 03 is written last.
	 */
	public int createContainer(int keyidx, String szName) {
		int r;
		CardInfo2 fileinfo;
		byte[] ndb, tmpr;
		final byte[] fpriDir = {0x00, 0x03};
		final byte[] fnameIdx = {0x00, 0x00};
		int []tmpi = new int[1];
		
		// One CardInfo2 is reused for all seven files, so a field not set for a file keeps the
		// previous file's value, as updateAccess does for the certificate files.
		fileinfo = new CardInfo2();
		
		//Create File
		fileinfo.id = new byte[2];
		
		fnameIdx[1] = (byte) (0x28+keyidx*0x07); //IDName
		fileinfo.id[0] = 0x00;
		fileinfo.id[1] = fnameIdx[1];
		fileinfo.room = 0x100; //256
		fileinfo.readAccess = FOP_PERMIT;
		fileinfo.writeAccess = FOP_PERMISSION;
		fileinfo.type = FILE_TYPE_BINARY; //Binary
		r = createFile(fileinfo); //IDName File
		if (0 != r && XKR_FILE_EXIST != r) {
			Log.e("CoverCard", "[erro] CreateContainer Create Container name File failed r=" + r);
			return r;
		}

		//GetDevInfo USBKeyID
		CardInfo info = new CardInfo();
		r = getDevInfo(info);
		if (0 != r) {
			Log.e("CoverCard", "[erro] CreateContainer GetDevInfo File failed r=" + r);
			return r;
		}

		//Write Container Name File Content
		ndb = new byte[32 + szName.length() * 2];
		// ndb holds 32 + 2n bytes for an n-character name, and its start first receives the
		// decoded card id.
		tmpi = new int[1];
		HexUtils.hexToBytesInto(info.getCardId(), ndb, tmpi);
		long curtime = System.currentTimeMillis();
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.putLong(0, curtime);
		// Bytes 2 to 5 of the big-endian millisecond time go to ndb[18..21] and are then XORed
		// into ndb[14..17]; each step reads ndb[14] after its own update.
		System.arraycopy(bb.array(), 2, ndb, 18, 4);
		ndb[14] = (byte) (ndb[14]^ndb[18]);
		ndb[15] = (byte) (ndb[14]^ndb[19]);
		ndb[16] = (byte) (ndb[14]^ndb[20]);
		ndb[17] = (byte) (ndb[14]^ndb[21]);
		
		// Taken before ndb[0] is overwritten, so the serial covers the first 18 card-id-derived
		// bytes as 36 hex characters.
		String serial = HexUtils.bytesToHex(ndb, 0, 18);
		// The name is stored as a length byte of 2n, then each character's byte followed by a zero
		// byte; "AB" gives 04 41 00 42 00. getBytes uses the platform default charset.
		ndb[0] = (byte) (szName.length() * 2);
		byte[] namebr = szName.getBytes();
		for (int i = 0, j = 0; i < szName.length() * 2; i++) {
			if (0 == i%2) {
				ndb[i+1] = namebr[j++];
			} else {
				ndb[i+1] = 0;
			}
			if (szName.length() * 2 == i + 1) {
				break;
			}
		}
		// mixd is 37 + 2n bytes: the 36-character serial, the length byte and the 2n name bytes,
		// all of which are written. For "AB" that is 41 bytes.
		byte[] mixd = new byte[37+szName.length()*2];

		tmpi[0] = serial.length();

		System.arraycopy(serial.getBytes(), 0, mixd, 0, tmpi[0]);
		System.arraycopy(ndb, 0, mixd, tmpi[0], szName.length() * 2 + 1);
		tmpi[0] += szName.length() * 2 + 1;

		// createFile, getDevInfo and writeFile each lock separately, so other threads' commands
		// can run between these steps.
		r = writeFile(fnameIdx, 0, tmpi[0], mixd);
		if (0 != r) {
			Log.e("CoverCard", "[erro] CreateContainer Write Container name failed r=" + r);
			return r;
		}
		
		//Exchange Cert
		byte fileId = fnameIdx[1];
		fileId++;
		fileinfo.id[0] = 0x00;
		fileinfo.id[1] = fileId;
		fileinfo.room = 0x600; //1024+512
		fileinfo.readAccess = FOP_PERMIT;
		fileinfo.writeAccess = FOP_PERMISSION;
		fileinfo.type = FILE_TYPE_BINARY; //Binary
		r = createFile(fileinfo);
		if (0 != r && XKR_FILE_EXIST != r) {
			Log.e("CoverCard", "[erro] CreateContainer Create exchange cert File failed r=" + r);
			return r;
		}

		fileId++;
		fileinfo.id[0] = 0x00;
		fileinfo.id[1] = fileId;
		fileinfo.room = 0x200; //512
		fileinfo.updateAccess = FOP_PERMIT;
		fileinfo.readAccess = FOP_PERMIT;
		fileinfo.writeAccess = FOP_PERMISSION;
		fileinfo.type = FILE_TYPE_PUBLIC; //RSAPublicKey
		r = createFile(fileinfo);
		if (0 != r && XKR_FILE_EXIST != r) {
			Log.e("CoverCard", "[erro] CreateContainer Create exchange public File failed r=" + r);
			return r;
		}

		fileId++;
		fileinfo.id[0] = 0x00;
		fileinfo.id[1] = fileId;
		fileinfo.room = 0x400; //1024
		fileinfo.updateAccess = FOP_PERMISSION;
		fileinfo.readAccess = FOP_FORBID;
		fileinfo.writeAccess = FOP_PERMISSION;
		fileinfo.type = FILE_TYPE_PRIVATE; //RSAPrivateKey
		
		r = createFile(fileinfo);
		if (0 != r && XKR_FILE_EXIST != r) {
			Log.e("CoverCard", "[erro] CreateContainer Create exchange pirvate File failed r=" + r);
			return r;
		}

		fileId++;
		fileinfo.id[0] = 0x00;
		fileinfo.id[1] = fileId;
		fileinfo.room = 0x600; //1024+512
		fileinfo.readAccess = FOP_PERMIT;
		fileinfo.writeAccess = FOP_PERMISSION;
		fileinfo.type = FILE_TYPE_BINARY; //Binary
		r = createFile(fileinfo);
		if (0 != r && XKR_FILE_EXIST != r) {
			Log.e("CoverCard", "[erro] CreateContainer Create signature cert File failed r=" + r);
			return r;
		}

		fileId++;
		fileinfo.id[0] = 0x00;
		fileinfo.id[1] = fileId;
		fileinfo.room = 0x200; //512
		fileinfo.updateAccess = FOP_PERMIT;
		fileinfo.readAccess = FOP_PERMIT;
		fileinfo.writeAccess = FOP_PERMISSION;
		fileinfo.type = FILE_TYPE_PUBLIC; //RSAPublicKey
		r = createFile(fileinfo);
		if (0 != r && XKR_FILE_EXIST != r) {
			Log.e("CoverCard", "[erro] CreateContainer Create signature public File failed r=" + r);
			return r;
		}

		fileId++;
		fileinfo.id[0] = 0x00;
		fileinfo.id[1] = fileId;
		fileinfo.room = 0x400; //1024
		fileinfo.updateAccess = FOP_PERMISSION;
		fileinfo.readAccess = FOP_FORBID;
		fileinfo.writeAccess = FOP_PERMISSION;
		fileinfo.type = FILE_TYPE_PRIVATE; //RSAPrivateKey
		r = createFile(fileinfo);
		if (0 != r && XKR_FILE_EXIST != r) {
			Log.e("CoverCard", "[erro] CreateContainer Create signature pirvate File failed r=" + r);
			return r;
		}

		
		//Write to Container
		tmpr = new byte[]{
				(byte) 0x00,
				fnameIdx[1]
				, 0x00, 0x24, 0x40};
		// Each container has a five-byte entry at keyidx × 5: 00, the name file's low id byte,
		// then 00, 24 and 40. updateContainer edits the last of these bytes.
		r = writeFile(fpriDir, keyidx*5,
				5, tmpr);
		if (0 != r) {
			Log.e("CoverCard", "[erro] CreateContainer Update Container info failed r=" + r);
			return r;
		}
		
		return 0;
	}


	/**
	 * Rewrites the fifth byte of container entry index. Bit 7 is cleared for autoclear 0 and set
	 * for 1; algoid 0, 1 or 2 then ORs in 0x38, 0x07 or 0x3F. algoid never clears bits already
	 * set, so 0x40 with autoclear 1 and algoid 0 becomes 0xF8. The read and the write each lock
	 * separately.
	 */
	public int updateContainer(int index, int autoclear, int algoid) {
		int r;
		byte[] fpriDir = {0x00, 0x03};
		byte[] ktypeinfo = new byte[5];
		r = readFile(fpriDir, index*5, 5, ktypeinfo);
		if (0 != r) {
			Log.e("CoverCard", "[erro] UpdateContainer Read Container info failed r=" + r);
			return r;
		}
		if (0 == autoclear) {
			ktypeinfo[4] &= 0x7f;
		} else if (1 == autoclear) {
			ktypeinfo[4] |= 0x80;
		} else {
			// Returning here, after the read but before the write, leaves the entry on the card
			// unchanged.
			return XKR_PARAMETER;
		}

		if (0 == algoid) {
			ktypeinfo[4] |= 0x38;
		} else if (1 == algoid) {
			ktypeinfo[4] |=  0x07;
		} else if (2 == algoid) {
			ktypeinfo[4] |= 0x3f;
		} else {
			return XKR_PARAMETER;
		}
		r = writeFile(fpriDir, index*5, 5, ktypeinfo);
		if (0 != r) {
			Log.e("CoverCard", "[erro] UpdateContainer Write Container info failed r=" + r);
			return r;
		}
		return 0;
	}

	/**
	 * Static, so it can be called from any context; output depends only on printLog.
	 */
	public static void logDebug(final String f) {
		if (printLog) {
			Log.i("CoverCard", f);
		}
	}
	
	/**
	 * Runs purely in software but under the card lock. It hashes the first ilen bytes of idat and
	 * copies the 32-byte digest to out32.
	 */
	public int sm3Digest(byte[] idat, int ilen, byte[] out32) {
		
		lock.lock();
		try {
			if (null == idat || null == out32
					|| ilen <= 0 || idat.length < ilen
					|| out32.length < 32) {
				return XKR_PARAMETER;
			}

			Sm3Digest digest = new Sm3Digest();
			digest.update(idat, 0, ilen);
			byte[] ret32 = digest.getDigest();
			if (ret32 == null) {
				Log.e("CoverCard", "SM3 doFinal error!");
				return XKR_FAIL;
			}
			System.arraycopy(ret32, 0, out32, 0, 32);

		} finally {
			lock.unlock();
		}
		return 0;
	}
	
	
	
	/**
	 * Sends a caller-built command of alen bytes, at least a five-byte header, as hex. On success
	 * the data before the status word is decoded into out and riz; otherwise out is left untouched
	 * and the mapped status is returned.
	 */
	public int transmitApdu(byte[] aidat, int alen, byte[] out, int[] riz) {
		String szcmd, sRet, sszW1W2;
		int r;
		
		lock.lock();
		try {
			if ((null == aidat) || (null == out) || alen < 5 
					|| aidat.length < alen) {
				return XKR_PARAMETER;
			}
			
			szcmd = HexUtils.bytesToHex(aidat, alen);
			sRet = card.SendAPDU(szcmd);
			sszW1W2 = lastFourChars(sRet);
			r = parseSw1Sw2(sszW1W2);
		
			if (0 == r) {
					int rsdatalen = sRet.length()-sszW1W2.length();
					sRet = sRet.substring(0, rsdatalen);
					HexUtils.hexToBytesInto(sRet, out, riz);
			}
		} finally {
			lock.unlock();
		}
		
		return r;
	}
}
