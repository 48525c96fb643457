/*
 * Drives a Bluetooth-connected security key. Each operation builds command APDUs in byte arrays,
 * sends them through one static BleInterfaceApi shared by every instance, and turns the two
 * trailing status bytes into BleErrID codes. ConnectService creates that transport lazily, so it
 * must run before any command; until then ExecApdu answers XKR_NO_HANDLE. Every card command
 * passes through ExecApdu, which maps the status word, retries once after a one-second pause when
 * the mapping yields -2, and strips the status bytes from the reported length. Larger operations
 * chain several commands. File reads and writes select the file first and split data into blocks.
 * PIN methods fetch a card public key and challenge before sending an RSA-wrapped block. SM2
 * signing may read the ID, curve parameters and public key from the card to compute the digest
 * locally with Sm3Digest.
 */
package com.ralvalor.blesafekey;

import android.content.Context;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.covercard.Sm3Digest;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Has no instance fields: each command method allocates its own buffers, and the only context
 * carried between calls is the shared transport and whatever the card retains, such as the file
 * chosen by SelectFile.
 */
public class XDJAKeyCmd {
	/**
	 * Static, so every XDJAKeyCmd instance talks through the same transport. It stays null until
	 * ConnectService runs, and DisConnectService leaves it set, so a later ConnectService reuses
	 * it instead of building a new one with a fresh Context.
	 */
	private static BleInterfaceApi mBleInterfaceApi = null ;

	/**
	 * Sizes the data chunks of multi-command operations: ReadFile requests MAX_BLOCK - 2 = 174
	 * bytes per command, while WriteFile, SHA1Ex and SM3Ex send MAX_BLOCK - 5 = 171 bytes, leaving
	 * room for the five header bytes.
	 */
	private static final int MAX_BLOCK = 176;
	private static final byte[] SM2_CURVE_P = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	private static final byte[] SM2_CURVE_A = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFC };

	private static final byte[] SM2_CURVE_B = { (byte) 0x28, (byte) 0xE9, (byte) 0xFA, (byte) 0x9E, (byte) 0x9D, (byte) 0x9F, (byte) 0x5E,
            (byte) 0x34, (byte) 0x4D, (byte) 0x5A, (byte) 0x9E, (byte) 0x4B, (byte) 0xCF, (byte) 0x65, (byte) 0x09, (byte) 0xA7, (byte) 0xF3,
            (byte) 0x97, (byte) 0x89, (byte) 0xF5, (byte) 0x15, (byte) 0xAB, (byte) 0x8F, (byte) 0x92, (byte) 0xDD, (byte) 0xBC, (byte) 0xBD,
            (byte) 0x41, (byte) 0x4D, (byte) 0x94, (byte) 0x0E, (byte) 0x93 };

	private static final byte[] SM2_CURVE_GX = { (byte) 0x32, (byte) 0xC4, (byte) 0xAE, (byte) 0x2C, (byte) 0x1F, (byte) 0x19, (byte) 0x81,
            (byte) 0x19, (byte) 0x5F, (byte) 0x99, (byte) 0x04, (byte) 0x46, (byte) 0x6A, (byte) 0x39, (byte) 0xC9, (byte) 0x94, (byte) 0x8F,
            (byte) 0xE3, (byte) 0x0B, (byte) 0xBF, (byte) 0xF2, (byte) 0x66, (byte) 0x0B, (byte) 0xE1, (byte) 0x71, (byte) 0x5A, (byte) 0x45,
            (byte) 0x89, (byte) 0x33, (byte) 0x4C, (byte) 0x74, (byte) 0xC7 };

	private static final byte[] SM2_CURVE_GY = { (byte) 0xBC, (byte) 0x37, (byte) 0x36, (byte) 0xA2, (byte) 0xF4, (byte) 0xF6, (byte) 0x77,
            (byte) 0x9C, (byte) 0x59, (byte) 0xBD, (byte) 0xCE, (byte) 0xE3, (byte) 0x6B, (byte) 0x69, (byte) 0x21, (byte) 0x53, (byte) 0xD0,
            (byte) 0xA9, (byte) 0x87, (byte) 0x7C, (byte) 0xC6, (byte) 0x2A, (byte) 0x47, (byte) 0x40, (byte) 0x02, (byte) 0xDF, (byte) 0x32,
            (byte) 0xE5, (byte) 0x21, (byte) 0x39, (byte) 0xF0, (byte) 0xA0 };

	private static final byte[] SM2_CURVE_N = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x72,
            (byte) 0x03, (byte) 0xDF, (byte) 0x6B, (byte) 0x21, (byte) 0xC6, (byte) 0x05, (byte) 0x2B, (byte) 0x53, (byte) 0xBB, (byte) 0xF4,
            (byte) 0x09, (byte) 0x39, (byte) 0xD5, (byte) 0x41, (byte) 0x23 };

    /**
     * Maps the last two response bytes, status byte one then status byte two, to a BleErrID code.
     * Checks run in order and the first match wins, so any response whose first status byte is 6E
     * yields XKR_NEEDRETRY whatever the second byte is. A status word not listed falls through to
     * XKR_BACK_DATA.
     */
    private static int CheckResCode(byte[] resBuf, int bufLen) {
		// 检查卡操作错误码
		int ret = BleErrID.XKR_BACK_DATA;

		// Both length checks run before indexing, so a reported length beyond the buffer, or one
		// too short to hold the two status bytes, yields XKR_BACK_LENGTH instead of an
		// out-of-range read.
		if (bufLen > resBuf.length) {
			return BleErrID.XKR_BACK_LENGTH;
		}

		if (bufLen < 2) {
			return BleErrID.XKR_BACK_LENGTH;
		}

		byte code1 = resBuf[bufLen - 2];
		byte code2 = resBuf[bufLen - 1];

		if (code1 == (byte) 0x6e) {
			return BleErrID.XKR_NEEDRETRY;
		}
		if (code1 == (byte) 0x90 && code2 == (byte) 0x00) {
			return BleErrID.XKR_OK;
		}
		// Status 63 Cx: the mask keeps the high nibble of the second byte. 63 C0 maps to
		// XKR_PASSWORD; otherwise the low nibble comes back as a small positive number, so 63 C3
		// gives 3. GetPinTryCount passes this value straight to its caller.
		if (code1 == (byte) 0x63 && (code2 & (byte) 0xf0) == (byte) 0xc0) {
			if (code2 == (byte) 0xc0) {
				return BleErrID.XKR_PASSWORD;
			} else {
				return code2 & (byte) 0x0f;
			}
		}
		if (code1 == (byte) 0x69 && code2 == (byte) 0x88) {
			return BleErrID.XKR_PASSWORD;
		}
		if (code1 == (byte) 0x65 && code2 == (byte) 0x81) {
			return BleErrID.XKR_EEPROM_WRITE;
		}
		if (code1 == (byte) 0x6e && code2 == (byte) 0x04) {
			return BleErrID.XKR_EEPROM_WRITE;
		}
		if (code1 == (byte) 0x67 && code2 == (byte) 0x00) {
			return BleErrID.XKR_PARAMETER;
		}
		if (code1 == (byte) 0x69 && code2 == (byte) 0x00) {
			return BleErrID.XKR_CMD_NOTMATCH_LINE;
		}
		if (code1 == (byte) 0x69 && code2 == (byte) 0x81) {
			return BleErrID.XKR_CMD_NOTMATCH_FAT;
		}
		if (code1 == (byte) 0x69 && code2 == (byte) 0x82) {
			return BleErrID.XKR_NO_POWER;
		}
		if (code1 == (byte) 0x69 && code2 == (byte) 0x83) {
			return BleErrID.XKR_KEY_LOCKED;
		}
		if (code1 == (byte) 0x69 && code2 == (byte) 0x85) {
			return BleErrID.XKR_CONDITION;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x80) {
			return BleErrID.XKR_DATA_PARAMETER;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x81) {
			return BleErrID.XKR_APP_LOCKED;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x82) {
			return BleErrID.XKR_FILE_NOT_EXIST;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x84) {
			return BleErrID.XKR_NO_FILE_SPACE;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x85) {
			return BleErrID.XKR_NOT_GET_RANDOM;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x86) {
			return BleErrID.XKR_FILE_EXIST;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x87) {
			return BleErrID.XKR_FILE_CONTENT;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x88) {
			return BleErrID.XKR_WRONG_STATE;
		}
		if (code1 == (byte) 0x6a && code2 == (byte) 0x89) {
			return BleErrID.XKR_CARD_LOCKED;
		}
		// Any second byte after 6C maps to XKR_WRONG_LE.
		if (code1 == (byte) 0x6c) {
			return BleErrID.XKR_WRONG_LE;
		}
		if (code1 == (byte) 0x6d && code2 == (byte) 0x00) {
			return BleErrID.XKR_NO_THIS_CMD;
		}
		if (code1 == (byte) 0x6e && code2 == (byte) 0x03) {
			return BleErrID.XKR_NOT_ACTIVATED;
		}
		if (code1 == (byte) 0x6f && code2 == (byte) 0x00) {
			return BleErrID.XKR_INVALID_DATA;
		}
		if (code1 == (byte) 0x93 && code2 == (byte) 0x02) {
			return BleErrID.XKR_WRONG_MAC;
		}
		if (code1 == (byte) 0x94 && code2 == (byte) 0x02) {
			return BleErrID.XKR_KEYFILE_NOT_EXIST;
		}
		if (code1 == (byte) 0x94 && code2 == (byte) 0x03) {
			return BleErrID.XKR_KEY_NOT_EXIST;
		}
		if (code1 == (byte) 0x94 && code2 == (byte) 0x04) {
			return BleErrID.XKR_WRONG_KEY_TYPE;
		}
		if (code1 == (byte) 0x6b && code2 == (byte) 0x00) {
			return BleErrID.XKR_COSERR;
		}
		if (code1 == (byte) 0x6b && code2 == (byte) 0x01) {
			return BleErrID.XKR_COSERR1;
		}
		return ret;
	}

	/**
	 * Shorthand with wait type 0; in this class only GenRSAKeyPair passes a different wait type.
	 */
	private int ExecApdu(byte[] pCmd, int cmdLen, byte[] outBuf, int[] outlen) {
		return ExecApdu(pCmd, cmdLen, outBuf, outlen, 0);
	}

	/**
	 * Sends one APDU through the shared transport and converts the status word with CheckResCode.
	 * A nonzero transport result is returned as is, before any status check. The code treats
	 * outlen[0] after execSafeCommand as the full response length, status bytes included.
	 */
	private int ExecApdu(byte[] pCmd, int cmdLen, byte[] outBuf, int[] outlen,
			int waitType) {
		if (mBleInterfaceApi == null) {
			return BleErrID.XKR_NO_HANDLE;
		}

		int ret = mBleInterfaceApi.execSafeCommand(pCmd, cmdLen, outBuf,
				outlen, waitType);
		if (ret != 0) {
			return ret;
		}

		ret = CheckResCode(outBuf, outlen[0]);
		// A status result of -2 triggers exactly one retry after a one-second pause. The retry is
		// checked again but not repeated, so a second -2 reaches the caller. The sleep blocks the
		// calling thread.
		if (ret == -2) {
			Log.i(BleErrID.LOG_TAG, "sleep 1 second and retry");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			ret = mBleInterfaceApi.execSafeCommand(pCmd, cmdLen, outBuf,
					outlen, waitType);
			if (ret != 0) {
				return ret;
			}

			ret = CheckResCode(outBuf, outlen[0]);
		}

		// Drops the two status bytes from the reported length on success and on status errors
		// alike, so callers see payload length only. An 18-byte answer of 16 data bytes plus 90 00
		// leaves outlen[0] at 16, and the status bytes still sit after the payload in outBuf.
		outlen[0] = outlen[0] - 2;
		return ret;
	}

	/**
	 * 通过蓝牙连接设备
	 *
	 * @param bleDevAddr
	 *            蓝牙设备地址
	 * @param bleDevName
	 *            蓝牙设备名称
	 * @return 返回连接蓝牙的结果，正确则是0，否则为错误值
	 */
	public int ConnectService(Context context, String bleDevAddr,
			String bleDevName) {
		// Creates the transport once, with the Context given on the first call. Later calls ignore
		// their Context and only reconnect with the given address and name.
		if (mBleInterfaceApi == null) {
			mBleInterfaceApi = new BleInterfaceApi(context);
		}
		return mBleInterfaceApi.ConnectBleService(bleDevAddr, bleDevName);
	}

	/**
	 * 设置蓝牙连接回调接口
	 *
	 * @param callback
	 *            回调接口实例
	 */
	public void SetCallBack(BleCallback callback) {
		// Registers the callback statically on BleInterfaceApi, so it can be set before any
		// transport exists and applies to every instance.
		BleInterfaceApi.SetCallBack(callback);
	}

	/**
	 * 断开蓝牙连接
	 */
	public void DisConnectService() {
		// Nothing to disconnect when ConnectService has never run.
		if (mBleInterfaceApi == null) {
			return;
		}

		mBleInterfaceApi.DisConnectService();
	}

	/**
	 * 将蓝牙设备切换到USB模式
	 */
	public int ChangeToUsbmode() {
		// Sends the five header bytes BE 01 00 00 04 with no data. Any response payload is
		// ignored; the result is ExecApdu's status code, 0 for 90 00.
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		cmdBuf[0] = (byte) 0xBE;
		cmdBuf[1] = (byte) 0x01;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x04;

		return ExecApdu(cmdBuf, 5, respBuf, resLen);
	}

	/**
	 * 将蓝牙设备切换到SPI模式
	 */
	public int ChangeToSpimode() {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		// Same as ChangeToUsbmode except for the second byte, 02 instead of 01.
		cmdBuf[0] = (byte) 0xBE;
		cmdBuf[1] = (byte) 0x02;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x04;

		return ExecApdu(cmdBuf, 5, respBuf, resLen);
	}

	/**
	 * 获取已连接蓝牙设备信息，请确认蓝牙服务已连接
	 *
	 * @return 返回连接的蓝牙设备信息
	 */
	public XDJABleInfo GetConnectedDev() {
		// Returns null rather than throwing when ConnectService has never run.
		if (mBleInterfaceApi == null) {
			return null;
		}

		return mBleInterfaceApi.GetConnectedDev();
	}

	/**
	 * 获取蓝牙服务状态
	 *
	 * @return 返回连接的蓝牙状态
	 */
	public int GetBleServiceState() {
		// -1 means no transport has been created yet.
		if (mBleInterfaceApi == null) {
			return -1;
		}

		return mBleInterfaceApi.getCurrentState();
	}

	/**
	 * 获取电池电量
	 *
	 */
	public int GetBattery() {
		// Buffers are only 10 bytes, so a response longer than that fails in CheckResCode with
		// XKR_BACK_LENGTH.
		byte[] cmdBuf = new byte[10];
		byte[] respBuf = new byte[10];
		int[] resLen = new int[2];

		cmdBuf[0] = (byte) 0xBE;
		cmdBuf[1] = (byte) 0x04;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x04;

		int ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0) {
			return ret;
		}

		// The level is the second payload byte, widened as a signed Java byte.
		return respBuf[1];
	}

	/**
	 * 透传模式下提供给直接发送指令的接口
	 */
	public int Transmit(byte[] pCmd, int cmdLen, byte[] outBuf, int[] outlen) {
		// Raw pass-through. Unlike ExecApdu it neither maps the status word nor retries, so the
		// return value is the transport's own result and outlen still counts the two status bytes.
		// Commands shorter than the five header bytes are refused.
		if (cmdLen < 5) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if (mBleInterfaceApi == null) {
			return BleErrID.XKR_NO_HANDLE;
		}

		return mBleInterfaceApi
				.execSafeCommand(pCmd, cmdLen, outBuf, outlen, 0);
	}

	/**
	 * 获取设备信息
	 *
	 * @param devInfo
	 *            设备信息结构体
	 * @return 0成功获取错误则为其它
	 */
	public int GetDevInfo(XDJA_DEVINFO devInfo) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		// The first command, 00 83 with Le 16, returns the 16-byte card identifier. Any other
		// length ends the method without filling devInfo.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0x83;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x10;

		int ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0 || resLen[0] != 16) {
			return ret;
		}

		// The 16 raw bytes become 32 hexadecimal characters, whose bytes fill the first 32 bytes
		// of cardid.
		String strTmp = BleUtils.encodeHexStr(respBuf, resLen[0], false);
		byte[] tmpcid = strTmp.getBytes();
		System.arraycopy(tmpcid, 0, devInfo.cardid, 0, 32);

		// The second command, 00 B2 with P1 01 and Le 40, returns 64 bytes copied verbatim into
		// cosver. cardtype and reserve are set only after both commands succeed.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0xb2;
		cmdBuf[2] = (byte) 0x01;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x40;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0 || resLen[0] != 64) {
			return ret;
		}

		System.arraycopy(respBuf, 0, devInfo.cosver, 0, 64);
		devInfo.cardtype = XDJABleAPI.CT_XDJABLE;
		devInfo.reserve = 0;

		return ret;
	}

	/**
	 * 获取蓝牙版本信息
	 *
	 * @param bleInfo
	 *            蓝牙版本信息结构体
	 * @return 0成功获取错误则为其它
	 */
	public int GetBleInfo(XDJABleVer bleInfo) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		// Same identifier read as GetDevInfo. The version read below asks for 128 bytes instead of
		// 64, and a third command fetches the Bluetooth module version.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0x83;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x10;

		int ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0 || resLen[0] != 16) {
			return ret;
		}

		String strTmp = BleUtils.encodeHexStr(respBuf, resLen[0], false);
		byte[] tmpcid = strTmp.getBytes();
		System.arraycopy(tmpcid, 0, bleInfo.cardid, 0, 32);

		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0xb2;
		cmdBuf[2] = (byte) 0x01;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x80;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0 || resLen[0] != 128) {
			return ret;
		}

		System.arraycopy(respBuf, 0, bleInfo.cosver, 0, 128);

		// Command BE 03 with Le 2A expects exactly 42 bytes, which are copied into blever.
		cmdBuf[0] = (byte) 0xBE;
		cmdBuf[1] = (byte) 0x03;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x2A;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0 || resLen[0] != 42) {
			return ret;
		}

		System.arraycopy(respBuf, 0, bleInfo.blever, 0, 42);

		return ret;
	}

	/**
	 * 获取设备激活状态
	 */
	public int GetActivateState() {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		// 00 B2 with P1 04 and no data. The result is ExecApdu's status code alone; any payload is
		// ignored.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0xB2;
		cmdBuf[2] = (byte) 0x04;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x00;

		return ExecApdu(cmdBuf, 5, respBuf, resLen);
	}

	/**
	 * 修改PIN码密码,PIN码以公钥密文传输
	 *
	 * @param pinRole
	 *            要修改密码的角色
	 * @param oldpin
	 *            老的密码
	 * @param oldlen
	 *            老密码长度
	 * @param newpin
	 *            新密码
	 * @param newlen
	 *            新密码长度
	 * @return 0修改成功错误则为其它
	 */
	public int ChangePIN(int pinRole, byte[] oldpin, int oldlen, byte[] newpin,
			int newlen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		// PIN roles run from 1 to 22; the role becomes P2 of the final command.
		if (pinRole < 1 || pinRole > 22) {
			return BleErrID.XKR_NO_ROLE;
		}

		// Both PIN lengths must lie in the PIN length range, since each PIN is copied into a
		// 16-byte slot of the RSA block below.
		if (oldlen < XDJABleAPI.PIN_MIN_LEN || oldlen > XDJABleAPI.PIN_MAX_LEN
				|| newlen < XDJABleAPI.PIN_MIN_LEN || newlen > XDJABleAPI.PIN_MAX_LEN) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// 00 B2 with P1 00 and Le 87 (135 bytes) fetches the card's public key. The 128-byte
		// modulus starts at payload offset 2, so the wrapping key is 1024-bit RSA.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0xB2;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x87;

		int ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0) {
			return ret;
		}

		byte[] pub_n = new byte[128];
		System.arraycopy(respBuf, 2, pub_n, 0, 128);

		// 00 84 with Le 10 fetches 16 random bytes from the card; they are placed in the block, so
		// the encrypted block changes on every call.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0x84;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x10;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0) {
			return ret;
		}

		byte[] rdBuf = new byte[16];
		System.arraycopy(respBuf, 0, rdBuf, 0, 16);

		// Builds the 128-byte RSA input: bytes 0 and 1 are 00 02, bytes 2..62 are FF, byte 63 is
		// 00, 64..79 hold the card random, 80..95 a local token, 96..111 the old PIN and 112..127
		// the new PIN. Each PIN is padded with 06; a 6-byte old PIN fills 96..101 and leaves
		// 102..111 at 06.
		byte[] dataPlain = new byte[128];
		byte[] dataCipher = new byte[128];

		Arrays.fill(dataPlain, (byte) 0xFF);
		dataPlain[0] = 0;
		dataPlain[1] = 2;
		dataPlain[63] = 0;
		// A fresh 16-byte token from SecureRandom on every call.
		Random random = new SecureRandom();
		byte[] token = new byte[16];
		random.nextBytes(token);

		System.arraycopy(rdBuf, 0, dataPlain, 64, 16);
		System.arraycopy(token, 0, dataPlain, 80, 16);
		Arrays.fill(dataPlain, 96, 112, (byte) 0x06);
		System.arraycopy(oldpin, 0, dataPlain, 96, oldlen);
		Arrays.fill(dataPlain, 112, 128, (byte) 0x06);
		System.arraycopy(newpin, 0, dataPlain, 112, newlen);

		// Raw RSA with exponent 65537 and no padding, so the input must be exactly the modulus
		// size. The leading 00 byte keeps the block numerically below the modulus.
		try {
			BigInteger N = new BigInteger(BleUtils.ByteToHexString(pub_n, 128),
					16);
			BigInteger e = new BigInteger("010001", 16);
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(N, e);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			dataCipher = cipher.doFinal(dataPlain);
		} catch (Exception e) {
			e.printStackTrace();
			// Any key or cipher failure is reported as a plain -1.
			return -1;
		}

		// 80 28 00 with the role in P2 and Lc 80 carries the 128-byte ciphertext, giving a
		// 133-byte command.
		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0x28;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) pinRole;
		cmdBuf[4] = (byte) 0x80;
		System.arraycopy(dataCipher, 0, cmdBuf, 5, 128);

		ret = ExecApdu(cmdBuf, 133, respBuf, resLen);
		return ret;
	}

	/**
	 * PIN码剩余尝试次数
	 *
	 * @param pinRole
	 *            要获取的角色
	 * @return 返回剩余尝试次数，如果错误则返回为其它
	 */
	public int GetPinTryCount(int pinRole) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		// Same role range as ChangePIN.
		if (pinRole < 1 || pinRole > 22) {
			return BleErrID.XKR_NO_ROLE;
		}

		// 00 20 with the role in P2 and no data only queries the counter. Through CheckResCode a
		// 63 Cx status becomes the count x, 90 00 becomes 0, and 63 C0 becomes XKR_PASSWORD.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0x20;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) pinRole;
		cmdBuf[4] = (byte) 0x00;

		return ExecApdu(cmdBuf, 5, respBuf, resLen);
	}

	/**
	 * 校验PIN码密码，PIN码以公钥密文传输
	 *
	 * @param pinRole
	 *            要验证的密码角色
	 * @param pin
	 *            PIN码明文，最大16个字节
	 * @param pinlen
	 *            PIN码长度
	 * @return 0 表示验证成功，错误则为其它
	 */
	public int VerifyPIN(int pinRole, byte[] pin, int pinlen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		if (pinRole < 1 || pinRole > 22) {
			return BleErrID.XKR_NO_ROLE;
		}

		// Only an upper bound is checked; the PIN goes into the 16-byte slot at offset 112.
		if (pinlen > XDJABleAPI.PIN_MAX_LEN) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// Same key fetch and card challenge as ChangePIN.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0xB2;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x87;

		int ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0) {
			return ret;
		}

		byte[] pub_n = new byte[128];
		System.arraycopy(respBuf, 2, pub_n, 0, 128);

		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0x84;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) 0x00;
		cmdBuf[4] = (byte) 0x10;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0) {
			return ret;
		}

		byte[] rdBuf = new byte[16];
		System.arraycopy(respBuf, 0, rdBuf, 0, 16);

		byte[] dataPlain = new byte[128];
		byte[] dataCipher = new byte[128];

		// Only one PIN is sent, so the layout differs from ChangePIN: 00 02, FF filler through
		// byte 78, 00 at 79, card random at 80..95, local token at 96..111 and the 06-padded PIN
		// at 112..127.
		Arrays.fill(dataPlain, (byte) 0xFF);
		dataPlain[0] = 0;
		dataPlain[1] = 2;
		dataPlain[79] = 0;
		Random random = new SecureRandom();
		byte[] token = new byte[16];
		random.nextBytes(token);

		System.arraycopy(rdBuf, 0, dataPlain, 80, 16);
		System.arraycopy(token, 0, dataPlain, 96, 16);
		Arrays.fill(dataPlain, 112, 128, (byte) 0x06);
		System.arraycopy(pin, 0, dataPlain, 112, pinlen);

		try {
			BigInteger N = new BigInteger(BleUtils.ByteToHexString(pub_n, 128),
					16);
			BigInteger e = new BigInteger("010001", 16);
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(N, e);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			dataCipher = cipher.doFinal(dataPlain);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// 00 22 with the role in P2 and Lc 80 submits the ciphertext. The mapped status word is
		// the verdict; for example 63 C2 returns 2.
		cmdBuf[0] = (byte) 0x00;
		cmdBuf[1] = (byte) 0x22;
		cmdBuf[2] = (byte) 0x00;
		cmdBuf[3] = (byte) pinRole;
		cmdBuf[4] = (byte) 0x80;
		System.arraycopy(dataCipher, 0, cmdBuf, 5, 128);

		ret = ExecApdu(cmdBuf, 133, respBuf, resLen);
		return ret;
	}

	/**
	 * 重装PIN码密码
	 *
	 * @param pinRole
	 *            要重装密码的角色
	 * @param keystr
	 *            重装密钥，长度不允许大于16字节
	 * @param keylen
	 *            重装密钥的长度
	 * @param newpin
	 *            新的密码
	 * @param newlen
	 *            新密码长度
	 * @return 0 表示重装密码所成功，错误则为其它
	 */
	public int ReloadPIN(int pinRole, byte[] keystr, int keylen, byte[] newpin,
			int newlen) {
		byte[] cmd = new byte[64];
		byte[] buf = new byte[64];
		byte[] mac = new byte[64];
		byte[] key = new byte[24];
		byte[] iv = new byte[8];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		// The reload key must be 3 to 16 bytes, the new PIN must lie in the PIN length range, and
		// the role must be 1..22. A bad role here yields XKR_INVALID_PARA rather than XKR_NO_ROLE.
		if (keylen > 16 || keylen < 3) {
			return BleErrID.XKR_INVALID_PARA;
		}
		if (newlen > XDJABleAPI.PIN_MAX_LEN || newlen < XDJABleAPI.PIN_MIN_LEN) {
			return BleErrID.XKR_INVALID_PARA;
		}
		if (pinRole < 1 || pinRole > 22) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// Builds a 24-byte triple-DES key: the given bytes padded to 16 with 06, then bytes 0..7
		// repeated as bytes 16..23. A 3-byte key becomes those 3 bytes followed by thirteen 06
		// bytes, with its first 8 bytes appended.
		Arrays.fill(key, (byte) 0x06);
		System.arraycopy(keystr, 0, key, 0, keylen);
		System.arraycopy(key, 0, key, 16, 8);
		// Plaintext block: the new PIN padded to 16 bytes with 06, then 80 at byte 16 and zeros
		// through byte 31, 32 bytes in all.
		Arrays.fill(buf, 0, 16, (byte) 0x06);
		System.arraycopy(newpin, 0, buf, 0, newlen);
		buf[16] = (byte) 0x80;

		// ECB encryption writes the 32 ciphertext bytes straight into cmd at offset 5, ahead of
		// the header filled in below.
		try {
			SecretKey deskey = new SecretKeySpec(key, "DESede");
			Cipher ecbCipher = Cipher.getInstance("DESede/ECB/Nopadding");
			ecbCipher.init(Cipher.ENCRYPT_MODE, deskey);
			ret = ecbCipher.doFinal(buf, 0, 32, cmd, 5);
		} catch (Exception e) {
			e.printStackTrace();
			return BleErrID.XKR_INVALID_PARA;
		}

		// The card supplies 4 random bytes for the first half of the MAC IV; the other 4 stay
		// zero. If this fails, GenRandom's status code is returned.
		ret = GenRandom(4, iv);
		if (ret != 0) {
			return ret;
		}

		// 84 5E 00 with the role in P2 and Lc 36: 32 bytes of encrypted PIN plus the 4-byte MAC.
		cmd[0] = (byte) 0x84;
		cmd[1] = (byte) 0x5e;
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) pinRole;
		cmd[4] = 36;

		// The MAC input is the 37 header-plus-ciphertext bytes, then 80 and zeros up to 48 bytes,
		// the next multiple of the 8-byte DES block. buf's bytes 38..47 are still zero from
		// allocation.
		System.arraycopy(cmd, 0, buf, 0, 37);
		buf[37] = (byte) 0x80;

		// 计算MAC，取CBC结果最后一块的前4字节
		try {
			SecretKey deskey = new SecretKeySpec(key, "DESede");
			Cipher cbcCipher = Cipher.getInstance("DESede/CBC/Nopadding");
			IvParameterSpec ips = new IvParameterSpec(iv);
			cbcCipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
			ret = cbcCipher.doFinal(buf, 0, 48, mac, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return BleErrID.XKR_INVALID_PARA;
		}

		// Bytes 32..35 of the CBC output become the MAC at cmd 37..40, giving a 41-byte command.
		System.arraycopy(mac, 32, cmd, 37, 4);

		ret = ExecApdu(cmd, 41, respBuf, resLen);
		return ret;
	}

	/**
	 * 检查文件权限类型是否合法
	 *
	 * @param acl
	 *            要判断的权限类型
	 * @return 1权限正确 0错误
	 */
	private static int CheckAcl(byte acl) {
		// F0 and 0F pass outright. Any other value passes only when its low nibble is 0..5,
		// whatever the high nibble, so 13 passes and 27 fails.
		if (acl == (byte) 0xF0 || acl == (byte) 0x0F) {
			return 1;
		}

		acl = (byte) (acl & 0x0F);
		if (acl > 5) {
			return 0;
		}

		return 1;
	}

	/**
	 * 创建文件
	 *
	 * @param pFile
	 *            创建的文件属性信息结构体
	 * @return 0创建成功，错误则为其它
	 */
	public int CreateFile(XDJA_FILE pFile) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		// File ID 3F00 is refused, as is ID 0001 or type 4, before anything is sent.
		if (pFile.id[0] == 0x3f && pFile.id[1] == 0x00) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if (pFile.type == 4 || (pFile.id[0] == 0 && pFile.id[1] == 1)) {
			return BleErrID.XKR_INVALID_PARA;
		}

		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xE0;
		cmdBuf[2] = pFile.id[0];
		cmdBuf[3] = pFile.id[1];
		// Lc 7 covers bytes 5..11: a type byte, the size as two big-endian bytes, and four access
		// or filler bytes.
		cmdBuf[4] = (byte) 0x07;

		if (XDJABleAPI.FILE_BINARY == pFile.type) {
			if (0 == CheckAcl(pFile.read_Acl)) {
				return BleErrID.XKR_INVALID_PARA;
			}
			if (0 == CheckAcl(pFile.write_Acl)) {
				return BleErrID.XKR_INVALID_PARA;
			}
			// Binary file: type 28, the size, read and write access, then FF FF. The size is split
			// as room/256 and room%256, so room 1000 gives 03 E8.
			cmdBuf[5] = (byte) 0x28;
			cmdBuf[6] = (byte) (pFile.room / 256);
			cmdBuf[7] = (byte) (pFile.room % 256);
			cmdBuf[8] = pFile.read_Acl;
			cmdBuf[9] = pFile.write_Acl;
			cmdBuf[10] = (byte) 0xff;
			cmdBuf[11] = (byte) 0xff;
		} else if (XDJABleAPI.FILE_PUBLIC == pFile.type) {
			if (0 == CheckAcl(pFile.use_Acl)) {
				return BleErrID.XKR_INVALID_PARA;
			}

			if (0 == CheckAcl(pFile.write_Acl)) {
				return BleErrID.XKR_INVALID_PARA;
			}

			if (0 == CheckAcl(pFile.read_Acl)) {
				return BleErrID.XKR_INVALID_PARA;
			}

			cmdBuf[5] = (byte) 0x3e;
			cmdBuf[6] = (byte) (pFile.room / 256);
			cmdBuf[7] = (byte) (pFile.room % 256);
			cmdBuf[8] = pFile.use_Acl;
			cmdBuf[9] = pFile.write_Acl;
			cmdBuf[10] = pFile.read_Acl;
			cmdBuf[11] = (byte) 0xff;
		} else if (XDJABleAPI.FILE_PRIVATE == pFile.type) {
			if (0 == CheckAcl(pFile.use_Acl)) {
				return BleErrID.XKR_INVALID_PARA;
			}

			if (0 == CheckAcl(pFile.write_Acl)) {
				return BleErrID.XKR_INVALID_PARA;
			}

			cmdBuf[5] = (byte) 0x3d;
			cmdBuf[6] = (byte) (pFile.room / 256);
			cmdBuf[7] = (byte) (pFile.room % 256);
			cmdBuf[8] = pFile.use_Acl;
			cmdBuf[9] = pFile.write_Acl;
			cmdBuf[10] = (byte) 0x0f;
			cmdBuf[11] = (byte) 0xff;
		} else {
			// Any other file type is refused.
			return BleErrID.XKR_INVALID_PARA;
		}

		return ExecApdu(cmdBuf, 12, respBuf, resLen);
	}

	/**
	 * 某些操作需要选择文件，通常发生其它指令前必须要选择指定的文件
	 *
	 * @param fid
	 *            文件ID
	 */
	public int SelectFile(byte[] fid) {
		// Selects the file by its two-byte ID with 00 A4 00 00 02. ReadFile and WriteFile call
		// this before their commands, which carry only an offset.
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];

		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0xA4;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = 0x00;
		cmdBuf[4] = 0x02;
		cmdBuf[5] = fid[0];
		cmdBuf[6] = fid[1];

		return ExecApdu(cmdBuf, 7, respBuf, resLen);
	}

	/**
	 * 读文件的内容，读二进制文件
	 *
	 * @param fid
	 *            文件ID
	 * @param readPos
	 *            读文件的起始位置
	 * @param readLen
	 *            读文件的长度
	 * @param pDataout
	 *            读到的数据内容
	 * @return 0读成功，错误则为其它
	 */
	public int ReadFile(byte[] fid, int readPos, int readLen, byte[] pDataout) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;
		int pos = 0;
		// 174 bytes per read command. Le is a single byte, so a chunk must stay below 256.
		int data_len = MAX_BLOCK - 2;
		int  readed = 0;

		// SelectFile runs first because the read commands below name no file.
		ret = SelectFile(fid);
		if (ret != 0) {
			return ret;
		}

		pos = readPos;
		// Reads in chunks, advancing the file offset and the output index by the requested length.
		// 400 bytes from offset 0 take three commands of 174, 174 and 52 bytes at offsets 0, 174
		// and 348.
		while (readLen > 0) {
			int len = 0;

			if (readLen > data_len) {
				len = data_len;
			} else {
				len = readLen;
			}

			cmdBuf[0] = 0x00;
			cmdBuf[1] = (byte) 0xB0;
			// The offset goes into P1 and P2 as big-endian, so offsets above 65535 do not fit.
			cmdBuf[2] = (byte) (pos / 256);
			cmdBuf[3] = (byte) (pos % 256);
			cmdBuf[4] = (byte) len;

			ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}

			// Copies the bytes actually returned, while the counters advance by the length asked
			// for.
			System.arraycopy(respBuf, 0, pDataout, readed, resLen[0]);
			readLen = readLen - len;
			pos += len;
			readed += len;
		}

		return ret;
	}

	/**
	 * 写文件的内容，写二进制文件
	 *
	 * @param fid
	 *            文件ID
	 * @param writePos
	 *            写文件的起始位置
	 * @param writeLen
	 *            写文件的长度
	 * @param pDatain
	 *            写的数据内容
	 * @return 0写成功，错误则为其它
	 */
	public int WriteFile(byte[] fid, int writePos, int writeLen, byte[] pDatain) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;
		int pos = 0;
		// 171 data bytes per update, leaving room for the 5 header bytes within MAX_BLOCK.
		int data_len = MAX_BLOCK - 5;
		int wrote = 0;

		ret = SelectFile(fid);
		if (ret != 0) {
			return ret;
		}

		pos = writePos;
		while (writeLen > 0) {
			int len = 0;

			if (writeLen > data_len) {
				len = data_len;
			} else {
				len = writeLen;
			}

			cmdBuf[0] = 0x00;
			cmdBuf[1] = (byte) 0xD6;
			cmdBuf[2] = (byte) (pos / 256);
			cmdBuf[3] = (byte) (pos % 256);
			cmdBuf[4] = (byte) len;
			// Data follows the header at offset 5, and the command length is len + 5. 00 D6 writes
			// at the offset given in P1 and P2.
			System.arraycopy(pDatain, wrote, cmdBuf, 0x05, len);
			ret = ExecApdu(cmdBuf, len + 5, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}

			writeLen = writeLen - len;
			pos += len;
			wrote += len;
		}

		return ret;
	}

	/**
	 * 通过RSA公钥文件的ID，读取公钥的内容
	 *
	 * @param fid
	 *            公钥文件的ID
	 * @param pPub
	 *            读取的公钥结构体
	 */
	public int ReadRsaPubKey(byte[] fid, XDJA_RSA_PUBKEY pPub) {
		byte[] respBuf = new byte[512];
		int ret = 0;

		// 6E, 模长(2048位为82 01 00), 模, 65, 指数长, 指数
		ret = ReadFile(fid, 0, 4, respBuf);
		if (ret != 0) {
			return ret;
		}

		// When the second byte is 82, the length is the next two bytes big-endian and the modulus
		// starts at 4, so 82 01 00 gives mlen 256. Any other second byte is itself the length, and
		// the modulus starts at 2.
		int pos = 2;
		int mlen = (int) respBuf[1] & 0x0ff;
		if (respBuf[1] == (byte) 0x82) {
			pos = 4;
			mlen = ((int) respBuf[2] & 0x0ff) << 8 | ((int) respBuf[3] & 0x0ff);
		}

		// Refuses anything without the 6E tag, or with a modulus longer than 256 bytes; the length
		// limit also keeps the following reads inside respBuf.
		if ((respBuf[0] != 0x6e) || (mlen > 256)) {
			return BleErrID.XKR_BAD_PUBKEY;
		}

		// Reads the modulus plus the next two bytes, which must be the 65 exponent tag and an
		// exponent length of 1 to 4.
		ret = ReadFile(fid, pos, mlen + 2, respBuf);
		if (ret != 0) {
			return ret;
		}

		int elen = respBuf[mlen + 1];
		if ((respBuf[mlen] != 0x65) || (elen < 1) || (elen > 4)) {
			return BleErrID.XKR_BAD_PUBKEY;
		}

		System.arraycopy(respBuf, 0, pPub.m, 0, mlen);
		// The exponent follows the tag and its length. It is read into the start of respBuf only
		// after the modulus has been copied out.
		ret = ReadFile(fid, pos + mlen + 2, elen, respBuf);
		if (ret != 0) {
			return ret;
		}

		pPub.bits = mlen * 8;
		// Interprets the exponent bytes as unsigned big-endian, so 01 00 01 gives 65537.
		pPub.e = new BigInteger(1, Arrays.copyOf(respBuf, elen)).intValue();
		return ret;
	}

	/**
	 * 通过SM2公钥文件的ID，读取公钥的内容
	 *
	 * @param fid
	 *            文件ID
	 * @param pPub
	 *            读取到的SM2公钥结构体
	 */
	public int ReadSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pPub) {
		byte[] respBuf = new byte[512];
		int ret = 0;

		// The key file holds two 34-byte entries, each a 2-byte header and a 32-byte value, so x
		// sits at 2..33 and y at 36..67. The headers are not checked.
		ret = ReadFile(fid, 0, 68, respBuf);
		if (ret != 0) {
			return ret;
		}

		System.arraycopy(respBuf, 2, pPub.x, 0, 32);
		System.arraycopy(respBuf, 36, pPub.y, 0, 32);
		return ret;
	}

	/**
	 * 通过证书文件的ID，读取证书的内容
	 *
	 * @param fid
	 *            读取的证书ID
	 * @param certBuf
	 *            读取的证书数据内容
	 * @param certLen
	 *            读取的证书长度
	 */
	public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
		byte[] respBuf = new byte[512];
		int ret = 0;

		ret = ReadFile(fid, 0, 4, respBuf);
		if (ret != 0) {
			return ret;
		}

		// Bytes 2 and 3 of the 4-byte header give the certificate length, big-endian. Values
		// outside 100..1536 yield XKR_BAD_CERT; a length of 04 00 means 1024 bytes are read from
		// offset 4.
		certLen[0] = ((int) respBuf[2] & 0x0ff) << 8 | ((int) respBuf[3] & 0x0ff);
		if (certLen[0] < 100 || certLen[0] > 1536) {
			return BleErrID.XKR_BAD_CERT;
		}

		// With a null certBuf only the length is reported, so callers can size a buffer before a
		// second call.
		if (certBuf != null) {
			ret = ReadFile(fid, 4, certLen[0], certBuf);
		}

		return ret;
	}

	/**
	 * 产生一串随机数
	 *
	 * @param len
	 *            获取随机数的长度
	 * @param pRandom
	 *            返回随机数结果
	 * @return 0成功，错误则为其它
	 */
	public int GenRandom(int len, byte[] pRandom) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;
		int pos = 0;

		// At most 158 random bytes per 00 84 command, so 400 bytes take commands of 158, 158 and
		// 84.
		final int BLOCK = 158;

		// Zero or negative lengths are refused; pRandom must hold len bytes.
		if (len <= 0) {
			return BleErrID.XKR_INVALID_PARA;
		}

		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0x84;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = 0x00;

		while (len > 0) {
			int packLen = 0;
			if (len > BLOCK) {
				packLen = BLOCK;
			} else {
				packLen = len;
			}
			cmdBuf[4] = (byte) packLen;

			ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}

			System.arraycopy(respBuf, 0, pRandom, pos, packLen);
			len -= packLen;
			pos += packLen;
		}

		return ret;
	}

	/**
	 * SM1的加解密操作函数，使用指定的密钥对对称算法SM1进行加解密操作，输入的数据块必须为16的整数倍
	 *
	 * @param pDataIn
	 *            输入参数，待加解密的数据块，加密时为明文，解密时为密文
	 * @param dataLen
	 *            输入参数，待加解密的数据块数据长度
	 * @param flag
	 *            输入参数，SM1算法的标识符
	 * @param pDataOut
	 *            输出参数，加解密结果 加密时为密文，解密时为明文
	 * @param kID
	 *            输入参数，加解密操作使用的密钥ID
	 * @param pIV
	 *            输入参数，加解密操作使用的向量值
	 * @return 0成功，错误则为其它
	 */
	public int SM1(byte[] pDataIn, int dataLen, int flag, byte[] pDataOut,
			byte kID, byte[] pIV) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int packLen = 128;
		int startPos = 0;
		int cipherLen = 0;
		int cmdLen = 0;
		int ret = 0;

		// Input must be whole 16-byte blocks.
		if ((dataLen % 16) != 0) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// A flag with a zero high nibble needs no IV: chunks may be 144 bytes and P1 is 00.
		// Otherwise P1 is 02 and pIV is required. Chunks then drop to 128, so with the 16-byte IV
		// each command still carries at most 144 data bytes.
		if ((flag & 0xF0) == 0) {
			packLen += 16;
			cmdBuf[2] = 0x00;
		} else {
			cmdBuf[2] = 0x02;
			if (pIV == null) {
				return BleErrID.XKR_INVALID_PARA;
			}
		}

		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0x88;
		// The key is chosen by ID through P2.
		cmdBuf[3] = kID;

		// Example: 320 bytes in CBC mode go as chunks of 128, 128 and 64, each sent with the
		// current IV.
		while (dataLen > 0) {
			if (flag == XDJABleAPI.ECB_DECRYPT || flag == XDJABleAPI.ECB_ENCRYPT) {
				if (dataLen > packLen) {
					cipherLen = packLen;
				} else {
					cipherLen = dataLen;
				}
				cmdBuf[4] = (byte) cipherLen;
				System.arraycopy(pDataIn, startPos, cmdBuf, 0x05, cipherLen);
				cmdLen = 0x05 + cipherLen;
			} else {
				if (dataLen > packLen) {
					cipherLen = packLen;
				} else {
					cipherLen = dataLen;
				}
				cmdBuf[4] = (byte) (cipherLen + 16);
				System.arraycopy(pIV, 0, cmdBuf, 0x05, 16);
				System.arraycopy(pDataIn, startPos, cmdBuf, 0x15, cipherLen);
				cmdLen = 0x15 + cipherLen;
			}

			resLen[0] = cipherLen;
			ret = ExecApdu(cmdBuf, cmdLen, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}

			if (resLen[0] > pDataOut.length) {
				return BleErrID.XKR_BACK_LENGTH;
			}

			System.arraycopy(respBuf, 0, pDataOut, startPos, resLen[0]);
			// Chains the IV across chunks, using the last 16 bytes of ciphertext: taken from the
			// input when decrypting, from the output when encrypting. pIV is overwritten, so after
			// the call it holds the value needed to continue the stream.
			if (flag == XDJABleAPI.CBC_DECRYPT) {
				System.arraycopy(pDataIn, startPos + cipherLen - 16, pIV, 0, 16);
			} else if (flag == XDJABleAPI.CBC_ENCRYPT) {
				System.arraycopy(pDataOut, startPos + cipherLen - 16, pIV, 0, 16);
			}
			startPos += cipherLen;
			dataLen -= cipherLen;
		}

		return ret;
	}

	/**
	 * SM1的加解密操作函数,根据指定的密钥及模式对对称算法SMP1进行加解密操作，输入的数据块必须为16的整数倍
	 *
	 * @param tmpkey
	 *            必选参数，加解密操作使用的密钥
	 * @param pDataIn
	 *            必选参数，待加解密的数据块，加密时为明文，解密时为密文
	 * @param dataLen
	 *            必选参数，待加解密的数据块数据长度
	 * @param flag
	 *            必选参数，SMP1算法的标识符
	 * @param pDataOut
	 *            必选参数，加解密结果 加密时为密文，解密时为明文
	 * @param pIV
	 *            可选参数，加解密操作使用的向量值
	 * @return 0成功，错误则为其它
	 */
	public int SM1KEY(byte[] tmpkey, byte[] pDataIn, int dataLen, int flag,
			byte[] pDataOut, byte[] pIV) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int packLen = 128;
		int startPos = 0;
		int cipherLen = 0;
		int cmdLen = 0;
		int ret = 0;

		if ((dataLen % 16) != 0) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// Same chunk sizing as SM1, but a 16-byte key precedes the data in every command. ECB
		// commands therefore carry up to 16 + 144 = 160 bytes, and CBC commands 16 + 16 + 128 =
		// 160.
		if ((flag & 0xF0) == 0) {
			packLen += 16;
		} else {
			if (pIV == null) {
				return BleErrID.XKR_INVALID_PARA;
			}
		}

		// 00 87 with P2 00. SM4KEYEx sends P2 03 and otherwise builds identical commands.
		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0x87;
		cmdBuf[3] = 0x00;

		// P1 encodes the mode: 02 for ECB decrypt, 00 for ECB encrypt, 03 for CBC decrypt, and 01
		// for any other flag, which the loop treats as CBC.
		if (flag == XDJABleAPI.ECB_DECRYPT) {
			cmdBuf[2] = 0x02;
		} else if (flag == XDJABleAPI.ECB_ENCRYPT) {
			cmdBuf[2] = 0x00;
		} else if (flag == XDJABleAPI.CBC_DECRYPT) {
			cmdBuf[2] = 0x03;
		} else {
			cmdBuf[2] = 0x01;
		}

		while (dataLen > 0) {
			if (flag == XDJABleAPI.ECB_DECRYPT || flag == XDJABleAPI.ECB_ENCRYPT) {
				if (dataLen > packLen) {
					cipherLen = packLen;
				} else {
					cipherLen = dataLen;
				}
				// The key goes at 5..20 and the data starts at 15 (21). The CBC branch inserts the
				// IV at 15 and moves the data to 25 (37).
				cmdBuf[4] = (byte) (cipherLen + 16);
				System.arraycopy(tmpkey, 0, cmdBuf, 0x05, 16);
				System.arraycopy(pDataIn, startPos, cmdBuf, 0x15, cipherLen);
				cmdLen = 0x15 + cipherLen;
			} else {
				if (dataLen > packLen) {
					cipherLen = packLen;
				} else {
					cipherLen = dataLen;
				}
				cmdBuf[4] = (byte) (cipherLen + 16 + 16);
				System.arraycopy(tmpkey, 0, cmdBuf, 0x05, 16);
				System.arraycopy(pIV, 0, cmdBuf, 0x15, 16);
				System.arraycopy(pDataIn, startPos, cmdBuf, 0x25, cipherLen);
				cmdLen = 0x25 + cipherLen;
			}

			resLen[0] = cipherLen;
			ret = ExecApdu(cmdBuf, cmdLen, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}

			if (resLen[0] > pDataOut.length) {
				return BleErrID.XKR_BACK_LENGTH;
			}

			System.arraycopy(respBuf, 0, pDataOut, startPos, resLen[0]);
			// IV chaining as in SM1; the caller's pIV is updated.
			if (flag == XDJABleAPI.CBC_DECRYPT) {
				System.arraycopy(pDataIn, startPos + cipherLen - 16, pIV, 0, 16);
			} else if (flag == XDJABleAPI.CBC_ENCRYPT) {
				System.arraycopy(pDataOut, startPos + cipherLen - 16, pIV, 0, 16);
			}
			startPos += cipherLen;
			dataLen -= cipherLen;
		}

		return ret;
	}

	/**
	 * SM4的加解密操作函数,根据指定的密钥及模式对对称算法SMP4进行加解密操作，输入的数据块必须为16的整数倍
	 *
	 * @param tmpkey
	 *            必选参数，加解密操作使用的密钥
	 * @param pDataIn
	 *            必选参数，待加解密的数据块，加密时为明文，解密时为密文
	 * @param dataLen
	 *            必选参数，待加解密的数据块数据长度
	 * @param flag
	 *            必选参数，SMP4算法的标识符
	 * @param pDataOut
	 *            必选参数，加解密结果 加密时为密文，解密时为明文
	 * @param pIV
	 *            可选参数，加解密操作使用的向量值
	 * @return 0成功，错误则为其它
	 */
	public int SM4KEYEx(byte[] tmpkey, byte[] pDataIn, int dataLen, int flag,
			byte[] pDataOut, byte[] pIV) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int packLen = 128;
		int startPos = 0;
		int cipherLen = 0;
		int cmdLen = 0;
		int ret = 0;

		if ((dataLen % 16) != 0) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if ((flag & 0xF0) == 0) {
			packLen += 16;
		} else {
			if (pIV == null) {
				return BleErrID.XKR_INVALID_PARA;
			}
		}

		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0x87;
		// P2 03 is the only command byte that differs from SM1KEY.
		cmdBuf[3] = 0x03;

		if (flag == XDJABleAPI.ECB_DECRYPT) {
			cmdBuf[2] = 0x02;
		} else if (flag == XDJABleAPI.ECB_ENCRYPT) {
			cmdBuf[2] = 0x00;
		} else if (flag == XDJABleAPI.CBC_DECRYPT) {
			cmdBuf[2] = 0x03;
		} else {
			cmdBuf[2] = 0x01;
		}

		while (dataLen > 0) {
			if (flag == XDJABleAPI.ECB_DECRYPT || flag == XDJABleAPI.ECB_ENCRYPT) {
				if (dataLen > packLen) {
					cipherLen = packLen;
				} else {
					cipherLen = dataLen;
				}
				cmdBuf[4] = (byte) (cipherLen + 16);
				System.arraycopy(tmpkey, 0, cmdBuf, 0x05, 16);
				System.arraycopy(pDataIn, startPos, cmdBuf, 0x15, cipherLen);
				cmdLen = 0x15 + cipherLen;
			} else {
				if (dataLen > packLen) {
					cipherLen = packLen;
				} else {
					cipherLen = dataLen;
				}
				cmdBuf[4] = (byte) (cipherLen + 16 + 16);
				System.arraycopy(tmpkey, 0, cmdBuf, 0x05, 16);
				System.arraycopy(pIV, 0, cmdBuf, 0x15, 16);
				System.arraycopy(pDataIn, startPos, cmdBuf, 0x25, cipherLen);
				cmdLen = 0x25 + cipherLen;
			}

			resLen[0] = cipherLen;
			ret = ExecApdu(cmdBuf, cmdLen, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}

			System.arraycopy(respBuf, 0, pDataOut, startPos, resLen[0]);
			// IV chaining as in SM1; the caller's pIV is updated.
			if (flag == XDJABleAPI.CBC_DECRYPT) {
				System.arraycopy(pDataIn, startPos + cipherLen - 16, pIV, 0, 16);
			} else if (flag == XDJABleAPI.CBC_ENCRYPT) {
				System.arraycopy(pDataOut, startPos + cipherLen - 16, pIV, 0, 16);
			}
			startPos += cipherLen;
			dataLen -= cipherLen;
		}

		return ret;
	}

	/**
	 * SHA1摘要算法扩展API,数据较长时分多次发送完成摘要
	 *
	 * @param pDataIn
	 *            输入数据
	 * @param dataLen
	 *            输入数据的长度
	 * @param pDataOut
	 *            输出数据
	 * @return 0获取成功，错误则为其它
	 */
	public int SHA1Ex(byte[] pDataIn, int dataLen, byte[] pDataOut) {
		// 171-byte chunks, the command limit minus the 5 header bytes.
		final int BLOCK = MAX_BLOCK - 5;

		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xCC;
		// Short input goes in one command with P1 00 and the length in both P2 and Lc, and the
		// digest lands directly in pDataOut.
		if (dataLen <= BLOCK) {
			cmdBuf[2] = 0x00;
			cmdBuf[3] = (byte) dataLen;
			cmdBuf[4] = (byte) dataLen;
			System.arraycopy(pDataIn, 0, cmdBuf, 5, dataLen);
			ret = ExecApdu(cmdBuf, 0x05 + dataLen, pDataOut, resLen);
		} else {
			// Longer input splits into a first chunk (P1 01), middle chunks (P1 02) and a last
			// chunk (P1 FF) that returns the digest. An exact multiple keeps a full last chunk:
			// 342 bytes give times 2 and left 0, adjusted to times 1 and left 171, so one 01 chunk
			// and one FF chunk. 400 bytes give 01 at 0, 02 at 171, and FF with 58 bytes at 342.
			int times = dataLen / BLOCK;
			int left = dataLen % BLOCK;

			if (left == 0) {
				left = BLOCK;
				times--;
			}

			cmdBuf[2] = 0x01;
			cmdBuf[3] = 0;
			cmdBuf[4] = (byte) BLOCK;
			System.arraycopy(pDataIn, 0, cmdBuf, 5, BLOCK);
			ret = ExecApdu(cmdBuf, 0x05 + BLOCK, respBuf, resLen);
			if (ret == 0) {
				// Middle chunks i = 1..times-1 start at i * 171.
				for (int i = 1; i < times; ++i) {
					cmdBuf[2] = 0x02;
					cmdBuf[3] = 0;
					cmdBuf[4] = (byte) BLOCK;
					System.arraycopy(pDataIn, i * BLOCK, cmdBuf, 5, BLOCK);
					ret = ExecApdu(cmdBuf, 0x05 + BLOCK, respBuf, resLen);
					if (ret != 0) {
						return ret;
					}
				}

				if (ret == 0) {
					cmdBuf[2] = (byte) 0xFF;
					cmdBuf[3] = 0;
					cmdBuf[4] = (byte) left;
					System.arraycopy(pDataIn, times * BLOCK, cmdBuf, 5, left);
					// Only this last command writes into pDataOut; earlier replies go to respBuf.
					ret = ExecApdu(cmdBuf, 0x05 + left, pDataOut, resLen);
				}
			}
		}

		return ret;
	}

	/**
	 * SM3摘要算法，使用国密局要求的摘要算法进行摘要，对数据进行摘要，生成原始数据的特征数据。此功能使用软件方式计算
	 *
	 * @param pDatain
	 *            输入数据，待摘要的源数据
	 * @param dataLen
	 *            输入数据的长度
	 * @param pDataOut
	 *            输出数据，摘要结果
	 * @return 0获取成功，错误则为其它
	 */
	public int SM3(byte[] pDatain, int dataLen, byte[] pDataOut) {
		// Computed in software with Sm3Digest, with no device command; pDataOut needs 32 bytes and
		// the method returns 0.
		Sm3Digest sm3Digest = new Sm3Digest();
		sm3Digest.update(pDatain, 0, dataLen);
		byte[] hash = sm3Digest.getDigest();
		System.arraycopy(hash, 0, pDataOut, 0, 32);
		return 0;
	}

	/**
	 * SM3摘要算法，使用国密局要求的摘要算法进行摘要，对数据进行摘要，生成原始数据的特征数据。
	 *
	 * @param pDatain
	 *            输入数据，待摘要的源数据
	 * @param dataLen
	 *            输入数据的长度
	 * @param pDataOut
	 *            输出数据，摘要结果
	 * @return 0获取成功，错误则为其它
	 */
	public int SM3Ex(byte[] pDatain, int dataLen, byte[] pDataOut) {
		// Chunking is the same as SHA1Ex, with instruction BB instead of CC; see the example
		// there.
		final int BLOCK = MAX_BLOCK - 5;

		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xBB;
		if (dataLen <= BLOCK) {
			cmdBuf[2] = 0x00;
			cmdBuf[3] = (byte) dataLen;
			cmdBuf[4] = (byte) dataLen;
			System.arraycopy(pDatain, 0, cmdBuf, 5, dataLen);
			ret = ExecApdu(cmdBuf, 0x05 + dataLen, pDataOut, resLen);
		} else {
			int times = dataLen / BLOCK;
			int left = dataLen % BLOCK;

			if (left == 0) {
				left = BLOCK;
				times--;
			}

			cmdBuf[2] = 0x01;
			cmdBuf[3] = 0;
			cmdBuf[4] = (byte) BLOCK;
			System.arraycopy(pDatain, 0, cmdBuf, 5, BLOCK);
			ret = ExecApdu(cmdBuf, 0x05 + BLOCK, respBuf, resLen);
			if (ret == 0) {
				for (int i = 1; i < times; ++i) {
					cmdBuf[2] = 0x02;
					cmdBuf[3] = 0;
					cmdBuf[4] = (byte) BLOCK;
					System.arraycopy(pDatain, i * BLOCK, cmdBuf, 5, BLOCK);
					ret = ExecApdu(cmdBuf, 0x05 + BLOCK, respBuf, resLen);
					if (ret != 0) {
						return ret;
					}
				}

				if (ret == 0) {
					cmdBuf[2] = (byte) 0xFF;
					cmdBuf[3] = 0;
					cmdBuf[4] = (byte) left;
					System.arraycopy(pDatain, times * BLOCK, cmdBuf, 5, left);
					ret = ExecApdu(cmdBuf, 0x05 + left, pDataOut, resLen);
				}
			}
		}

		return ret;
	}

	/**
	 * 产生RSA密钥对，公私密钥文件必须已经创建完成后，调用此接口生成密钥对并存储到密钥文件中
	 *
	 * @param bits
	 *            新产生的RSA密钥的长度，目前支持1024和2048
	 * @param pubfid
	 *            公钥文件ID
	 * @param prifid
	 *            私钥文件ID
	 * @param pPub
	 *            产生的公钥数据，可选
	 * @param pPri
	 *            产生的私钥数据，可选
	 * @return 0获取成功，错误则为其它
	 */
	public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid,
			XDJA_RSA_PUBKEY pPub, XDJA_RSA_PRIKEY pPri) {
		// Only 1024 and 2048 bits are accepted.
		if ((bits != 1024) && (bits != 2048)) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// Key files are named by their second ID byte. A zero public byte means the public key
		// comes back in the reply and pPub must receive it; both bytes zero is unsupported.
		if ((pubfid[1] == 0) && (prifid[1] == 0)) {
			return BleErrID.XKR_NOT_SUPPORT;
		}

		if ((pubfid[1] == 0) && (pPub == null)) {
			return BleErrID.XKR_INVALID_PARA;
		}

		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;
		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xCE;
		// 80 CE with the public and private key file bytes in P1 and P2. The last byte encodes the
		// size: 00 for 1024 bits, 01 for 2048.
		cmdBuf[2] = pubfid[1];
		cmdBuf[3] = prifid[1];

		if (bits == 1024) {
			cmdBuf[4] = 0x00;
		} else {
			cmdBuf[4] = 0x01;
		}

		// Wait type 1 is handed to the transport for this command.
		ret = ExecApdu(cmdBuf, 5, respBuf, resLen, 1);
		if (ret != 0) {
			return ret;
		}

		// With no public file, the modulus comes back under tag 6E, starting at offset 2 for 1024
		// bits and 4 for 2048, followed by tag 65. For 2048 bits the tag must sit at 4 + 256 =
		// 260. The exponent is set to 65537 without being read.
		if (pubfid[1] == 0) {
			int pos = (bits == 1024) ? 2 : 4;
			if ((respBuf[0] != 0x6e) || (respBuf[pos + bits / 8] != 0x65)) {
				return BleErrID.XKR_BAD_PUBKEY;
			}

			pPub.bits = bits;
			System.arraycopy(respBuf, pos, pPub.m, 0, bits / 8);
			pPub.e = 65537;
		}
		return ret;
	}

	/**
	 * 计算公钥,进行公钥运算，同时可以使用此接口完成公钥加密运算。
	 *
	 * @param fid
	 *            公钥文件ID,如果为0即为软计算
	 * @param pPub
	 *            如果公钥文件ID为0时，使用此输入公钥进行软计算
	 * @param pDataIn
	 *            输入的结果数据
	 * @param dlen
	 *            输入数据的长度
	 * @param pDataOut
	 *            输出数据
	 * @param outLen
	 *            输出数据的长度
	 * @return 0获取成功，错误则为其它
	 */
	public int RSAPubKeyCalc(byte[] fid, XDJA_RSA_PUBKEY pPub, byte[] pDataIn,
			int dlen, byte[] pDataOut, int[] outLen) {
		byte[] respBuf = new byte[512];
		// Only 128 or 256 bytes, matching 1024- or 2048-bit moduli.
		if ((dlen != 128) && (dlen != 256)) {
			return BleErrID.XKR_INVALID_PARA;
		}

		int ret = 0;
		// A zero second ID byte selects software RSA with pPub; otherwise the card runs 80 C6 on
		// the key file.
		if (fid[1] == 0) {
			if (pPub == null) {
				return BleErrID.XKR_INVALID_PARA;
			}

			try {
				// The modulus is the first dlen bytes of pPub.m and the exponent is fixed at
				// 65537. With no padding, the output is the raw modular result.
				BigInteger N = new BigInteger(BleUtils.ByteToHexString(pPub.m,
						dlen), 16);
				BigInteger e = new BigInteger("010001", 16);
				RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(N, e);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PublicKey publicKey = keyFactory
						.generatePublic(rsaPublicKeySpec);
				Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				byte[] dataout = cipher.doFinal(pDataIn, 0, dlen);
				outLen[0] = dataout.length;
				System.arraycopy(dataout, 0, pDataOut, 0, dataout.length);
				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				return BleErrID.XKR_RSAPUBLIC_FAILED;
			}
		} else {
			byte[] cmdBuf = new byte[512];
			cmdBuf[0] = (byte) 0x80;
			cmdBuf[1] = (byte) 0xC6;
			cmdBuf[2] = fid[0];
			cmdBuf[3] = fid[1];
			// Lc is dlen cast to a byte, so 256 is sent as 00. cmdBuf's 512 bytes hold the
			// 261-byte command used for 2048 bits.
			cmdBuf[4] = (byte) dlen;
			System.arraycopy(pDataIn, 0, cmdBuf, 5, dlen);
			ret = ExecApdu(cmdBuf, dlen + 5, respBuf, outLen);
			if (ret == 0) {
				// outLen comes from ExecApdu with the status bytes already removed.
				System.arraycopy(respBuf, 0, pDataOut, 0, outLen[0]);
			}
		}

		return ret;
	}

	/**
	 * RSA根据私钥文件进行私钥计算
	 *
	 * @param fid
	 *            私钥文件ID
	 * @param pDataIn
	 *            输入的原始数据
	 * @param dlen
	 *            输入的原始数据长度
	 * @param pDataOut
	 *            私钥计算后的输出数据
	 * @param outLen
	 *            输出数据的长度
	 * @return 0获取成功，错误则为其它
	 */
	public int RSAPriKeyCalc(byte[] fid, byte[] pDataIn, int dlen,
			byte[] pDataOut, int[] outLen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int ret = 0;

		if ((dlen != 128) && (dlen != 256)) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// 80 C8 with the key file ID in P1 and P2, using the same 128/256 rule and Lc encoding as
		// the card branch of RSAPubKeyCalc.
		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xC8;
		cmdBuf[2] = fid[0];
		cmdBuf[3] = fid[1];
		cmdBuf[4] = (byte) dlen;
		System.arraycopy(pDataIn, 0, cmdBuf, 5, dlen);
		ret = ExecApdu(cmdBuf, dlen + 5, respBuf, outLen);
		if (ret == 0) {
			System.arraycopy(respBuf, 0, pDataOut, 0, outLen[0]);
		}
		return ret;
	}

	/**
	 * 获取SM2用户ID的值
	 *
	 * @param sm2id
	 *            获取的SM2用户ID
	 * @param outlen
	 *            获取的长度
	 * @return 0获取成功，错误则为其它
	 */
	public int GetSM2Id(byte[] sm2id, int[] outlen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		// 00 8E with Le 00 asks for the stored ID in full.
		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0x8E;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = 0x00;
		cmdBuf[4] = 0x00;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		// outlen is set only on success with a nonempty reply; a null sm2id reports the length
		// only.
		if (ret == 0 && resLen[0] > 0) {
			outlen[0] = resLen[0];
			if (sm2id != null) {
				System.arraycopy(respBuf, 0, sm2id, 0, outlen[0]);
			}
		}

		return ret;
	}

	/**
	 * 设置SM2用户ID的值，进行下一步的公钥和签名计算时会用到。
	 *
	 * @param sm2id
	 *            SM2用户ID
	 * @param dlen
	 *            SM2用户ID长度
	 * @return 0设置成功，错误则为其它
	 */
	public int SetSM2Id(byte[] sm2id, int dlen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0xDA;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = 0x00;
		// The body is the two bytes 49 44, a length byte and the ID, so Lc is dlen + 3. A 16-byte
		// ID gives Lc 19 and a 24-byte command.
		cmdBuf[4] = (byte) (dlen + 3);
		cmdBuf[5] = 0x49;
		cmdBuf[6] = 0x44;
		cmdBuf[7] = (byte) dlen;
		System.arraycopy(sm2id, 0, cmdBuf, 8, dlen);

		ret = ExecApdu(cmdBuf, 8 + dlen, respBuf, resLen);
		return ret;
	}

	/**
	 * 获取SM2的系统参数
	 *
	 * @param sm2param
	 *            SM2系统参数结构体
	 * @return 0获取成功，错误则为其它
	 */
	public int GetSM2Param(XDJA_SM2_PARAM sm2param) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0x9E;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = 0x00;
		cmdBuf[4] = 0x00;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		// The reply holds six 34-byte entries, each a 2-byte header and a 32-byte value, in the
		// order p, a, b, n, x, y. The values start at 2, 36, 70, 104, 138 and 172.
		if (ret == 0) {
			System.arraycopy(respBuf, 2, sm2param.p, 0, 32);
			System.arraycopy(respBuf, 36, sm2param.a, 0, 32);
			System.arraycopy(respBuf, 70, sm2param.b, 0, 32);
			System.arraycopy(respBuf, 104, sm2param.n, 0, 32);
			System.arraycopy(respBuf, 138, sm2param.x, 0, 32);
			System.arraycopy(respBuf, 172, sm2param.y, 0, 32);
		}

		return ret;
	}

	/**
	 * 设置SM2的系统参数
	 *
	 * @param sm2param
	 *            SM2系统参数结构体
	 * @return 0设置成功，错误则为其它
	 */
	public int SetSM2Param(XDJA_SM2_PARAM sm2param) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		cmdBuf[0] = 0x00;
		cmdBuf[1] = (byte) 0xD8;
		cmdBuf[2] = 0x01;
		cmdBuf[3] = 0x00;
		// Lc CC = 204 = six 34-byte entries, each a tag byte, length byte 20 (32) and the value.
		// With the header the command is 209 bytes.
		cmdBuf[4] = (byte) 0xCC;

		cmdBuf[5] = 0x70;
		cmdBuf[6] = 0x20;
		System.arraycopy(sm2param.p, 0, cmdBuf, 7, 32);

		cmdBuf[39] = 0x61;
		cmdBuf[40] = 0x20;
		System.arraycopy(sm2param.a, 0, cmdBuf, 41, 32);

		cmdBuf[73] = 0x62;
		cmdBuf[74] = 0x20;
		System.arraycopy(sm2param.b, 0, cmdBuf, 75, 32);

		cmdBuf[107] = 0x6E;
		cmdBuf[108] = 0x20;
		System.arraycopy(sm2param.n, 0, cmdBuf, 109, 32);

		cmdBuf[141] = 0x78;
		cmdBuf[142] = 0x20;
		System.arraycopy(sm2param.x, 0, cmdBuf, 143, 32);

		cmdBuf[175] = 0x79;
		cmdBuf[176] = 0x20;
		System.arraycopy(sm2param.y, 0, cmdBuf, 177, 32);

		ret = ExecApdu(cmdBuf, 209, respBuf, resLen);
		return ret;
	}

	/**
	 * 产生SM2密钥对，公私密钥文件必须已经创建完成后，调用此接口生成密钥对并存储到密钥文件中
	 *
	 * @param pubkeyid
	 *            不为0时，公钥存储到文件中，为0时返回给sm2pubkey
	 * @param prikeyid
	 *            不为0时，私钥存储到文件中，为0时返回给sm2prikey
	 * @param sm2pubkey
	 *            产生的公钥数据
	 * @param sm2prikey
	 *            产生的私钥数据
	 */
	public int GenSM2KeyPair(byte[] pubkeyid, byte[] prikeyid,
			XDJA_SM2_PUBKEY sm2pubkey, XDJA_SM2_PRIKEY sm2prikey) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xBE;
		// 80 BE with the public and private file bytes in P1 and P2. A zero byte means that half
		// of the key is returned in the reply instead of stored.
		cmdBuf[2] = pubkeyid[1];
		cmdBuf[3] = prikeyid[1];
		cmdBuf[4] = 0x00;

		ret = ExecApdu(cmdBuf, 5, respBuf, resLen);
		if (ret != 0) {
			return ret;
		}

		// The reply uses 34-byte entries: x at 2, y at 36 and d at 70. Each key object must be
		// non-null when its ID byte is zero.
		if (pubkeyid[1] == 0) {
			System.arraycopy(respBuf, 2, sm2pubkey.x, 0, 32);
			System.arraycopy(respBuf, 36, sm2pubkey.y, 0, 32);
		}

		if (prikeyid[1] == 0) {
			System.arraycopy(respBuf, 70, sm2prikey.d, 0, 32);
		}

		return ret;
	}

	/**
	 * SM2获取ECC的公私钥后，进行公钥加密。
	 *
	 * @param pubkeyid
	 *            不为0时，使用公钥文件，为0时直接传入公钥sm2pubkey
	 * @param sm2pubkey
	 *            公钥的内容，用于加密
	 * @param pDatain
	 *            输入的数据，待加密的数据
	 * @param dlen
	 *            输入数据的长度
	 * @param pDataout
	 *            输出的数据，加密后的数据
	 * @param outLen
	 *            输出数据的长度
	 * @return 0设置成功，错误则为其它
	 */
	public int SM2Encrypt(byte[] pubkeyid, XDJA_SM2_PUBKEY sm2pubkey,
			byte[] pDatain, int dlen, byte[] pDataout, int[] outLen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;

		// Only IDs with a zero first byte are accepted. The second byte names the key file, or
		// when zero means sm2pubkey is used.
		if (pubkeyid[0] != 0) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if (pubkeyid[1] == 0) {
			if (sm2pubkey == null) {
				return BleErrID.XKR_INVALID_PARA;
			}
		}

		// The plaintext must be 1 to 58 bytes.
		if (dlen <= 0 || dlen > 58) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if (pubkeyid[1] == 0) {
			// Loads the caller's public key first with 80 CC 00 01 and Lc 44 (68 bytes): x and y,
			// each behind a tag byte and length byte 20. The encrypt command that follows then has
			// P2 00, naming no key file.
			cmdBuf[0] = (byte) 0x80;
			cmdBuf[1] = (byte) 0xCC;
			cmdBuf[2] = 0x00;
			cmdBuf[3] = 0x01;
			cmdBuf[4] = 0x44;

			cmdBuf[5] = 0x78;
			cmdBuf[6] = 0x20;
			System.arraycopy(sm2pubkey.x, 0, cmdBuf, 7, 32);

			cmdBuf[39] = 0x79;
			cmdBuf[40] = 0x20;
			System.arraycopy(sm2pubkey.y, 0, cmdBuf, 41, 32);
			ret = ExecApdu(cmdBuf, 73, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}
		}

		// 80 B6 with the key file byte in P2 and the plaintext as data. The ciphertext and its
		// length come back through pDataout and outLen.
		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xB6;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = pubkeyid[1];
		cmdBuf[4] = (byte) dlen;

		System.arraycopy(pDatain, 0, cmdBuf, 5, dlen);
		ret = ExecApdu(cmdBuf, 5 + dlen, respBuf, outLen);
		if (ret == 0) {
			System.arraycopy(respBuf, 0, pDataout, 0, outLen[0]);
		}

		return ret;
	}

	/**
	 * SM2获取ECC的公私钥后，进行私钥解密。
	 *
	 * @param prikeyid
	 *            私钥文件的ID
	 * @param pDatain
	 *            输入的数据，待解密的数据
	 * @param dlen
	 *            输入数据的长度
	 * @param pDataout
	 *            输出的数据，解密后的数据
	 * @param outlen
	 *            输出数据的长度
	 * @return 0设置成功，错误则为其它
	 */
	public int SM2Decrypt(byte[] prikeyid, byte[] pDatain, int dlen,
			byte[] pDataout, int[] outlen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int ret = 0;

		// 80 B8 with the private key file byte in P2. dlen is sent as one byte, so it must stay
		// below 256.
		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xB8;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = prikeyid[1];
		cmdBuf[4] = (byte) dlen;

		System.arraycopy(pDatain, 0, cmdBuf, 5, dlen);

		ret = ExecApdu(cmdBuf, 5 + dlen, respBuf, outlen);
		if (ret == 0) {
			System.arraycopy(respBuf, 0, pDataout, 0, outlen[0]);
		}
		return ret;
	}

	/**
	 * 客户端进行Z值计算，并求出Z与数据拼接后的摘要
	 *
	 * @param id
	 *            用户ID
	 * @param idlen
	 *            user id 的长度
	 * @param sm2para
	 *            SM2参数结构体
	 * @param pubkey
	 *            SM2公钥结构体
	 * @param m
	 *            数据缓冲区
	 * @param mlen
	 *            缓冲区长度
	 * @param hash
	 *            计算出的摘要数据
	 */
	private void DoSm3CalZa(byte[] id, int idlen, XDJA_SM2_PARAM sm2para,
			XDJA_SM2_PUBKEY pubkey, byte[] m, int mlen, byte[] hash) {
		// The user ID length in bits, as two big-endian bytes: a 16-byte ID gives 128, stored as
		// 00 80.
		int idlenbit = idlen * 8;
		byte[] idbuf = new byte[2];
		// One buffer serves both hashes. It holds mlen + 256 bytes, so the Z input of 2 + idlen +
		// 192 bytes fits only while idlen is at most mlen + 62.
		byte[] databuf = new byte[mlen + 256];
		Sm3Digest sm3Digest = new Sm3Digest();

		idbuf[0] = (byte) (idlenbit >> 8);
		idbuf[1] = (byte) idlenbit;
		// The Z input is the bit length, the ID, then curve a and b, base point x and y, and the
		// public key x and y, 32 bytes each; p and n are not part of it.
		System.arraycopy(idbuf, 0, databuf, 0, 2);
		System.arraycopy(id, 0, databuf, 2, idlen);
		System.arraycopy(sm2para.a, 0, databuf, 2 + idlen, 32);
		System.arraycopy(sm2para.b, 0, databuf, (2 + idlen + 32), 32);
		System.arraycopy(sm2para.x, 0, databuf, (2 + idlen + 32 + 32), 32);
		System.arraycopy(sm2para.y, 0, databuf, (2 + idlen + 32 + 32 + 32), 32);
		System.arraycopy(pubkey.x, 0, databuf,
				(2 + idlen + 32 + 32 + 32 + 32), 32);
		System.arraycopy(pubkey.y, 0, databuf, (2 + idlen + 32 + 32 + 32 + 32
				+ 32), 32);

		sm3Digest.update(databuf, 0,
				(2 + idlen + 32 + 32 + 32 + 32 + 32 + 32));
		byte[] dataZ = sm3Digest.getDigest();

		// The second hash, over Z followed by the message, reuses the buffer by overwriting its
		// start; the 32-byte result goes into hash.
		sm3Digest = new Sm3Digest();
		System.arraycopy(dataZ, 0, databuf, 0, 32);
		System.arraycopy(m, 0, databuf, 32, mlen);

		sm3Digest.update(databuf, 0, 32 + mlen);

		byte[] dataE = sm3Digest.getDigest();
		System.arraycopy(dataE, 0, hash, 0, 32);
	}

	/**
	 * 对数据进行签名操作
	 *
	 * @param pubkeyid
	 *            验签使用的公钥ID
	 * @param prikeyid
	 *            进行签名操作时使用的本机私钥文件ID
	 * @param datatype
	 *            进行签名操作的数据格式0为Hash数据，1为原始数据
	 * @param pDatain
	 *            待签名的输入数据，可以为原始数据也可以为摘要结果
	 * @param dlen
	 *            输入数据的长度
	 * @param signData
	 *            签名操作的结果值
	 * @param outlen
	 *            签名操作输出数据的长度
	 * 
	 */
	public int SM2Sign(byte[] pubkeyid, byte[] prikeyid, int datatype,
			byte[] pDatain, int dlen, byte[] signData, int[] outlen) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;
		byte[] hash = new byte[32];
		byte[] id = new byte[128];
		int[] idLen = new int[2];
		XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
		XDJA_SM2_PUBKEY pubkey = new XDJA_SM2_PUBKEY();

		// A private key file is required, since the signature is computed by the card.
		if (prikeyid[1] == 0) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if (datatype != XDJABleAPI.SIGN_NOHASH && datatype != XDJABleAPI.SIGN_HASH) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// Pre-hashed input must be exactly 32 bytes.
		if (datatype == XDJABleAPI.SIGN_HASH && dlen != 32) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// For raw input the digest is computed here. That needs a public key file plus the card's
		// SM2 ID and curve parameters, so whatever ID and parameters are set on the card determine
		// Z.
		if (datatype == XDJABleAPI.SIGN_NOHASH) {
			if (pubkeyid[1] == 0) {
				return BleErrID.XKR_INVALID_PARA;
			}

			ret = GetSM2Id(id, idLen);
			if (ret != 0) {
				return ret;
			}

			ret = GetSM2Param(param);
			if (ret != 0) {
				return ret;
			}

			// Same 68-byte layout as ReadSm2PubKey.
			ret = ReadFile(pubkeyid, 0, 68, respBuf);
			if (ret != 0) {
				return ret;
			}

			System.arraycopy(respBuf, 2, pubkey.x, 0, 32);
			System.arraycopy(respBuf, 36, pubkey.y, 0, 32);

			DoSm3CalZa(id, idLen[0], param, pubkey, pDatain, dlen, hash);
		} else {
			System.arraycopy(pDatain, 0, hash, 0, 32);
		}

		// 80 E2 with the private key byte in P2 and Lc 22 (34 bytes): tag 65, length byte 20 and
		// the 32-byte digest, 39 bytes in all. signData receives the raw reply, and its length
		// comes back in outlen.
		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xE2;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = prikeyid[1];
		cmdBuf[4] = 0x22;

		cmdBuf[5] = 0x65;
		cmdBuf[6] = 0x20;
		System.arraycopy(hash, 0, cmdBuf, 7, 32);

		ret = ExecApdu(cmdBuf, 39, respBuf, resLen);
		if (ret == 0) {
			System.arraycopy(respBuf, 0, signData, 0, resLen[0]);
			outlen[0] = resLen[0];
		}

		return ret;
	}

	/**
	 * 根据公钥内容或公钥ID验证签名的有效性
	 * 
	 * @param pubkeyid
	 *            公钥文件ID
	 * @param datatype
	 *            签名时原始数据格式0为Hash数据，1为原始数据
	 * @param sm2pubkey
	 *            如果公钥ID为0，使用此公钥数据验证，如果公钥ID不为0，使用公钥文件内容
	 * @param pDatain
	 *            待验证签名的原始输入数据，可以为原始数据也可以为摘要结果
	 * @param dlen
	 *            原始数据的长度
	 * @param signData
	 *            待验证的签名结果
	 */
	public int SM2SignVerify(byte[] pubkeyid, int datatype,
			XDJA_SM2_PUBKEY sm2pubkey, byte[] pDatain, int dlen,
			byte[] signData) {
		byte[] cmdBuf = new byte[512];
		byte[] respBuf = new byte[512];
		int[] resLen = new int[2];
		int ret = 0;
		byte[] hash = new byte[32];
		byte[] id = new byte[128];
		int[] idLen = new int[2];
		XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
		XDJA_SM2_PUBKEY pubkey = new XDJA_SM2_PUBKEY();

		// A zero public key byte needs sm2pubkey, which is loaded onto the card before verifying.
		if (pubkeyid[1] == 0) {
			if (sm2pubkey == null) {
				return BleErrID.XKR_INVALID_PARA;
			}
		}

		if (datatype != XDJABleAPI.SIGN_NOHASH && datatype != XDJABleAPI.SIGN_HASH) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if (datatype == XDJABleAPI.SIGN_HASH && dlen != 32) {
			return BleErrID.XKR_INVALID_PARA;
		}

		// Raw input again needs a public key file, and the digest uses the card's ID and
		// parameters as in SM2Sign.
		if (datatype == XDJABleAPI.SIGN_NOHASH) {
			if (pubkeyid[1] == 0) {
				return BleErrID.XKR_INVALID_PARA;
			}

			ret = GetSM2Id(id, idLen);
			if (ret != 0) {
				return ret;
			}

			ret = GetSM2Param(param);
			if (ret != 0) {
				return ret;
			}

			if (pubkeyid[1] != 0) {
				ret = ReadFile(pubkeyid, 0, 68, respBuf);
				if (ret != 0) {
					return ret;
				}
				System.arraycopy(respBuf, 2, pubkey.x, 0, 32);
				System.arraycopy(respBuf, 36, pubkey.y, 0, 32);
			} else {
				pubkey = sm2pubkey;
			}

			DoSm3CalZa(id, idLen[0], param, pubkey, pDatain, dlen, hash);
		} else {
			System.arraycopy(pDatain, 0, hash, 0, 32);
		}

		// Loads sm2pubkey with the same 80 CC 00 01 command as SM2Encrypt, so the verify command
		// below can use P2 00.
		if (pubkeyid[1] == 0) {
			cmdBuf[0] = (byte) 0x80;
			cmdBuf[1] = (byte) 0xCC;
			cmdBuf[2] = 0x00;
			cmdBuf[3] = 0x01;
			cmdBuf[4] = 0x44;

			cmdBuf[5] = 0x78;
			cmdBuf[6] = 0x20;
			System.arraycopy(sm2pubkey.x, 0, cmdBuf, 7, 32);

			cmdBuf[39] = 0x79;
			cmdBuf[40] = 0x20;
			System.arraycopy(sm2pubkey.y, 0, cmdBuf, 41, 32);
			ret = ExecApdu(cmdBuf, 73, respBuf, resLen);
			if (ret != 0) {
				return ret;
			}
		}

		// 80 E4 with Lc 66 (102 bytes): three 34-byte entries, holding the digest under tag 65 and
		// the two 32-byte halves of signData under tags 72 and 73, 107 bytes in all. signData must
		// hold at least 64 bytes, and the mapped status word alone decides the result.
		cmdBuf[0] = (byte) 0x80;
		cmdBuf[1] = (byte) 0xE4;
		cmdBuf[2] = 0x00;
		cmdBuf[3] = pubkeyid[1];
		cmdBuf[4] = 0x66;

		cmdBuf[5] = 0x65;
		cmdBuf[6] = 0x20;
		System.arraycopy(hash, 0, cmdBuf, 7, 32);

		cmdBuf[39] = 0x72;
		cmdBuf[40] = 0x20;
		System.arraycopy(signData, 0, cmdBuf, 41, 32);

		cmdBuf[73] = 0x73;
		cmdBuf[74] = 0x20;
		System.arraycopy(signData, 32, cmdBuf, 75, 32);

		ret = ExecApdu(cmdBuf, 107, respBuf, resLen);
		return ret;
	}

	/**
	 * SM2秘钥协商初始化,无需调用，客户端协商用
	 * 
	 * @param pubkeyid
	 *            公钥ID
	 */
	public int SM2KeyGenInit(byte[] pubkeyid, byte[] pdataout, int[] outlen) {
		return 0;
	}

	/**
	 * SM2秘钥协商计算,无需调用，客户端协商用
	 */
	public int SM2KeyGenCompute(byte[] pubkeyid, byte[] prikeyid,
			byte[] pDatain, int dlen, byte[] pDataout, int[] outlen,
			byte dictflag, byte keyflag) {
		return 0;
	}

	/**
	 * SM2秘钥协商校验,无需调用，客户端协商用
	 * 
	 */
	public int SM2KeyGenVerify(byte[] pDatain, int dlen) {
		return 0;
	}

}
