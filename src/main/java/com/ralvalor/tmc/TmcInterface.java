/*
 * Declares the set of secure element operations shared by the primary and secondary
 * implementations: PIN handling by role, file and certificate storage, RSA and SM2 key storage and
 * computation, SM1, SM4 and SM3, raw command transmission and random generation. TMCAPI keeps one
 * instance of each and sends every call to whichever is active, starting with the primary. Results
 * come back as an int status, and outputs are written into buffers, key objects or one-element int
 * arrays that the caller supplies.
 */
package com.ralvalor.tmc;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

/**
 * This is implemented by the two elements TMCAPI switches between, and TMCAPI forwards each call
 * here unchanged apart from its own role check. XKR_NO_ROLE has the same value, -6, as the
 * NO_ROLE_ERROR that TMCAPI returns for a rejected role, so the two must stay equal. The
 * abstract modifier is already implied for an interface.
 */
public abstract interface TmcInterface {
	/**
	 * No Role Error
	 * 
	 * Invalid role: only the roles 0x01, 0x04 and 0x11 are accepted.
	 */
	public static final int XKR_NO_ROLE = -6;

	/**
	 * TMCAPI calls this and GetOtiType only on the active element and skips them when it is null.
	 */
	public void SetLogFlag(boolean flag);

	public String GetOtiType();

	/**
	 * TMCAPI opens the primary first and opens the secondary only when its handler gets the
	 * retry-secondary message while a callback is set. The callback passed here is the one TMCAPI
	 * later invokes from that handler.
	 */
	public void OpenSEService(Context context, TMCAPI.TMCAPICallBack callBack);

	/**
	 * Only the active element is closed, so whichever element was not chosen is never closed
	 * through TMCAPI.
	 */
	public void CloseSEService();

	/**
	 * When reached through TMCAPI, role has already been checked and is 1, 4 or 17 (0x11). This
	 * holds for the other three PIN methods too.
	 */
	public int ChangePIN(int role, byte[] oldpin, int oldpinLen, byte[] newpin, int newpinLen);

	public int ReloadPIN(int role, byte[] adminpin, int adminpinLen, byte[] newpin, int newpinLen);

	public int VerifyPIN(int role, byte[] pin, int pinlen);

	/**
	 * Unlike most methods here, the int returned is the remaining try count rather than a status.
	 */
	public int GetPINTryCount(int role);

	public int GetDevInfo(XDJA_DEVINFO xdjaDevInfo);

	public int CreateFile(XDJA_FILE xdjaFile);

	public int DeleteFile(byte[] cFileName);

	public int GetFileInfo(byte[] cFileName, XDJA_FILE xdjaFile);

	public int SelectFile(byte[] cFileName);

	public int ReadFile(byte[] cFileName, int iOffSet, int iRead, byte[] out);

	public int WriteFile(byte[] cFileName, int iOffSet, int iWrite, byte[] in);

	/**
	 * The certificate length comes back through the int array, because a Java int parameter cannot
	 * be written back.
	 */
	public int ReadCert(byte[] certId, byte[] out, int[] outlen);

	public int WriteCert(byte[] certId, byte[] in, int inLen);

	public int ReadRsaPubKey(byte[] keyid, XDJA_RSA_PUBKEY xdjaRsaPubKey);

	public int WriteRsaPubKey(byte[] keyid, XDJA_RSA_PUBKEY xdjaRsaPubKey);

	public int WriteRsaPriKey(byte[] keyid, XDJA_RSA_PRIKEY xdjaRsaPriKey);

	public int ReadSm2PubKey(byte[] keyid, XDJA_SM2_PUBKEY xdjaSm2PubKey);

	public int WriteSm2PubKey(byte[] keyid, XDJA_SM2_PUBKEY xdjaSm2PubKey);

	public int WriteSm2PriKey(byte[] keyid, XDJA_SM2_PRIKEY xdjaSm2PriKey);

	/**
	 * This overload takes the public key as an object, while the next one refers to a key stored
	 * under an id.
	 */
	public int RSAPubKeyCalc(XDJA_RSA_PUBKEY xdjaRsaPubKey, byte[] in, int inlen, byte[] out,
			int[] outlen);

	public int RSAPubKeyCalc(byte[] keyid, int bits, byte[] in, int inlen, byte[] out, int[] outlen);

	public int RSAPriKeyCalc(byte[] keyid, int bits, byte[] in, int inlen, byte[] out, int[] outlen);

	public int RSASign(byte[] in_keyid, int bits, int dataType, byte[] pDataIn, int in_len,
			byte[] pSignature, int[] sig_len);

	public int RSASignVerify(byte[] in_keyid, int bits, int dataType, byte[] pDataIn, int in_len,
			byte[] pSignature, int sig_len);

	public int GenRSAKeyPair(int bitlen, byte[] pub, byte[] pri);

	public int GenSM2KeyPair(byte[] pub, byte[] pri);

	public int SetSM2Id(byte[] id, int idLen);

	public int GetSM2Id(byte[] id, int[] idlen);

	public int SetSM2Param(XDJA_SM2_PARAM xdjaSm2Param);

	public int GetSM2Param(XDJA_SM2_PARAM xdjaSm2Param);

	public int SM2Encrypt(byte[] keyid, byte[] in, int in_len, byte[] out, int[] out_len);

	public int SM2EncryptGM(byte[] keyid, byte[] in, int in_len, byte[] out, int[] out_len);

	public int SM2Encrypt(XDJA_SM2_PUBKEY xdjaSm2PubKey, byte[] in, int in_len, byte[] out,
			int[] out_len);

	public int SM2EncryptGM(XDJA_SM2_PUBKEY xdjaSm2PubKey, byte[] in, int in_len, byte[] out,
			int[] out_len);

	public int SM2Decrypt(byte[] serial, byte[] in, int in_len, byte[] out, int[] out_len);

	public int SM2DecryptGM(byte[] serial, byte[] in, int in_len, byte[] out, int[] out_len);

	public int SM2Sign(byte[] pubkeyid, byte[] serial, int dataType, byte[] in, int in_len,
			byte[] out, int[] out_len);

	public int SM2SignVerify(byte[] keyid, int dataType, byte[] in, int in_len, byte[] sig,
			int sig_len);

	public int SM2SignVerify(XDJA_SM2_PUBKEY xdjaSm2PubKey, int dataType, byte[] in, int in_len,
			byte[] sig, int sig_len);

	/**
	 * SM4 reports its output length through out_len, but SM4KEY and both SM1 methods have no such
	 * parameter.
	 */
	public int SM4(byte[] in, int in_len, int mode, byte[] out, int[] out_len, byte direc,
			byte[] vec);

	public int SM4KEY(byte[] key, byte[] in, int in_len, int mode, byte[] out, byte[] vec);

	public int SM1(byte[] in, int in_len, int mode, byte[] out, byte direc, byte[] vec);

	public int SM1KEY(byte[] key, byte[] in, int in_len, int mode, byte[] out, byte[] vec);

	public int CreateContainer(int type, String name);

	public int UpdateContainer(int index, int keyid, int key_type);

	public int SM3(byte[] in, int in_len, byte[] out);

	/**
	 * The command goes through as given, with no role check from TMCAPI.
	 */
	public int Transmit(byte[] pCmd, int cmd_len, byte[] pRes, int[] res_len);

	public int GenRandom(int size, byte[] out);
}
