package com.ralvalor.tmc;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.covercard.BaseCard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Secure Element SDK API.
 */
public class TMCAPI extends BaseCard {
	/**
	 * No Role Error
	 * 
	 * Invalid role: only the roles 0x01, 0x04 and 0x11 are accepted.
	 */
	public static final int NO_ROLE_ERROR = -6;

	/**
	 * The TMC message that the primary Secure Element is ready for use.
	 */
	public static final int MSG_PRIMARY_READY = 10;

	/**
	 * The TMC message which suggests trying the secondary Secure Element.
	 */
	public static final int MSG_RETRY_SECONDARY = 11;

	/**
	 * The TMC message that the secondary Secure Element is ready for use.
	 */
	public static final int MSG_SECONDARY_READY = 20;

	/**
	 * The TMC message about that our SDK is not supported to use on the current terminal.
	 */
	public static final int MSG_UNSUPPORTED = 21;

	/**
	 * This String represents the current version of the TMCAPI.
	 */
	public static final String VERSION = "2.0.86";

	/**
	 * This Set holds the valid role of the TMCAPI.
	 */
	private Set<Integer> validRoles;

	/**
	 * Both OpenSEService forms write these, and TmcMessageHandler reads them when retrying on the
	 * secondary element.
	 */
	private Context context;
	private TMCAPICallBack callBack;
	/**
	 * Processing TMC event handler.
	 */
	private Handler handler = new TmcMessageHandler(this);

	/**
	 * Every operation is forwarded to activeTmc. It only ever holds primaryTmc or secondaryTmc,
	 * and after construction it changes only on MSG_PRIMARY_READY or MSG_SECONDARY_READY.
	 */
	private TmcInterface activeTmc;
	private TmcInterface primaryTmc;
	private TmcInterface secondaryTmc;

	/**
	 * This interface defines the method <code>isSupported</code>
	 * which lets the caller know the result of the initialization.
	 */
	public interface TMCAPICallBack {
		/**
		 * @param supported
		 * True: Initialization successful.
		 * False: Initialization failed.
		 */
		public void isSupported(boolean supported);
	}

	/**
	 * TMCAPI constructor
	 */
	public TMCAPI() {
		// Both elements are given the same handler, and any message posted to it is processed in
		// TmcMessageHandler.
		primaryTmc = TmcCard.getInstance(handler);
		secondaryTmc = TmcCardService.getInstance(handler);
		// Until a ready message arrives, every call is forwarded to the primary element.
		activeTmc = primaryTmc;

		// Roles are stored as decimal Integers, and 17 is 0x11, matching the roles in the javadoc.
		// Any other value is rejected before it reaches an element.
		validRoles = new HashSet<Integer>();
		validRoles.add(1);
		validRoles.add(4);
		validRoles.add(17);
	}
	
	/**
	 * Open the Secure Element service without any parameters. The "OpenSEService(Context,
	 * TMCAPICallBack)" method will be invoked finally.
	 */
	public void OpenSEService() {
		Log.i("CoverCard", "Call OpenService no parameter");
		Class<?> clazz = null;
		try {
			// ActivityThread is a hidden platform class, so it is reached by reflection rather
			// than by a direct call.
			clazz = Class.forName("android.app.ActivityThread");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		Method method = null;
		try {
			method = clazz.getMethod("currentApplication");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		Application currentApplication = null;
		try {
			// currentApplication is static, so the receiver passed to invoke is ignored.
			currentApplication = (Application) method.invoke(clazz);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// This empty callback exists because handleMessage drops every message while callBack is
		// null, and a non-null callback is needed for the ready messages to switch activeTmc.
		// Callers of this form get no notice of success or failure.
		TMCAPICallBack tmcCallBack = new TMCAPICallBack() {
			@Override
			public void isSupported(boolean isSupported) {
			}
		};
		// The application context lives as long as the process, so keeping it ties this object to
		// no single Activity.
		this.context = currentApplication.getApplicationContext();
		this.callBack = tmcCallBack;

		OpenSEService(context, tmcCallBack);
	}

	/**
	 * Open the Secure Element using the given context and callback.
	 * 
	 * @param context the caller's context
	 * @param callback receives the result of the initialization
	 */
	public void OpenSEService(Context context, final TMCAPICallBack callback) {
		Log.i("CoverCard", "Call OpenService");
		// These are stored so the handler can open the secondary element with the same context and
		// callback. A later call overwrites both.
		this.context = context;
		this.callBack = callback;

		// Only the primary element is opened here. Falling back to the secondary depends on a
		// MSG_RETRY_SECONDARY message reaching the handler.
		openPrimary(context, callback);
	}

	/**
	 * As OpenSEService(Context, TMCAPICallBack); with closeLowChannel the card is not reached over
	 * the low-speed channels.
	 */
	public void OpenSEService(Context context, boolean closeLowChannel, final TMCAPICallBack callback) {
		card.setLowSpeedChannel1Used(!closeLowChannel);
		card.setLowSpeedChannel2Used(!closeLowChannel);
		OpenSEService(context, callback);
	}

	private void openPrimary(final Context context, final TMCAPICallBack callback) {
		// With no primary element nothing is opened, and the callback is not called from here.
		if (primaryTmc != null) {
			primaryTmc.OpenSEService(context, callback);
			
			return;
		}
	}

	/**
	 * This is reached only from the MSG_RETRY_SECONDARY case.
	 */
	private void openSecondary(final Context context, final TMCAPICallBack callback) {
		if (secondaryTmc != null) {
			secondaryTmc.OpenSEService(context, callback);
		}
	}

	/**
	 * Change the log level.
	 * 
	 * @param enable whether allow printing the log
	 */
	public void SetLogFlag(boolean enable) {
		// SetLogFlag, GetOtiType and CloseSEService check activeTmc for null. With none,
		// SetLogFlag and CloseSEService do nothing and GetOtiType returns "Not Support".
		if (activeTmc != null) {
			activeTmc.SetLogFlag(enable);
		}
	}

	/**
	 * Get the current TMC type.
	 * 
	 * @return the current TMC type, or "Not Support" when there is none
	 */
	public String GetOtiType() {
		if (activeTmc != null) {
			return activeTmc.GetOtiType();
		}

		return "Not Support";
	}

	/**
	 * Disconnect from the Secure Element service.
	 */
	public void CloseSEService() {
		Log.i("CoverCard", "Call CloseSEService");
		if (activeTmc != null) {
			activeTmc.CloseSEService();
		}
	}

	/**
	 * @return the current version.
	 */
	public String GetVersion() {
		Log.i("CoverCard", "Call GetVersion");
		return VERSION;
	}

	/**
	 * Change the PIN or Administrator PIN.
	 * 
	 * @param role the role (0x01, 0x04 or 0x11)
	 * @param oldPin the current PIN
	 * @param oldPinLength
	 * @param newPin the new PIN
	 * @param newPinLength
	 * @return 0 for success; non-zero for failure.
	 */
	public int ChangePIN(int role, byte[] oldPin, int oldPinLength, byte[] newPin,
			int newPinLength) {
		Log.i("CoverCard", "Call ChangePIN role:" + role);
		// An invalid role returns -6, the value of NO_ROLE_ERROR, without calling activeTmc.
		// ReloadPIN, VerifyPIN and GetPINTryCount apply the same check.
		if (!this.validRoles.contains(Integer.valueOf(role))) {
			return NO_ROLE_ERROR;
		}
		return activeTmc.ChangePIN(role, oldPin, oldPinLength, newPin, newPinLength);
	}

	/**
	 * Reset the PIN using the Administrator PIN.
	 * 
	 * @param role the role (0x01, 0x04 or 0x11)
	 * @param adminPin the Administrator PIN
	 * @param adminPinLength the Administrator PIN length
	 * @param newPin new PIN
	 * @param newPinLength new PIN length
	 * @return 0 for success; non-zero for failure.
	 */
	public int ReloadPIN(int role, byte[] adminPin, int adminPinLength, byte[] newPin,
			int newPinLength) {
		Log.i("CoverCard", "Call ReloadPIN role:" + role);
		if (!this.validRoles.contains(Integer.valueOf(role))) {
			return NO_ROLE_ERROR;
		}
		return activeTmc.ReloadPIN(role, adminPin, adminPinLength, newPin, newPinLength);
	}

	/**
	 * Verify the PIN or Administrator PIN.
	 * 
	 * @param role the role (0x01, 0x04 or 0x11)
	 * @param pin the PIN
	 * @param pinLength the PIN length
	 * @return 0 for success; non-zero for failure.
	 */
	public int VerifyPIN(int role, byte[] pin, int pinLength) {
		Log.i("CoverCard", "Call VerifyPIN role:" + role);
		if (!this.validRoles.contains(Integer.valueOf(role))) {
			return NO_ROLE_ERROR;
		}
		return activeTmc.VerifyPIN(role, pin, pinLength);
	}

	/**
	 * Query retry times of the PIN or Administrator PIN.
	 * 
	 * @param role the role (0x01, 0x04 or 0x11)
	 * @return the remaining retry times, or -6 for an invalid role.
	 */
	public int GetPINTryCount(int role) {
		Log.i("CoverCard", "Call GetPINTryCount role:" + role);
		if (!this.validRoles.contains(Integer.valueOf(role))) {
			return NO_ROLE_ERROR;
		}
		return activeTmc.GetPINTryCount(role);
	}

	/**
	 * Get device information.
	 * 
	 * @param xdjaDevinfo {@link XDJA_DEVINFO}
	 * @return 0 for success; non-zero for failure.
	 */
	public int GetDevInfo(XDJA_DEVINFO xdjaDevinfo) {
		Log.i("CoverCard", "Call GetDevInfo");
		// From here on, arguments go to activeTmc unchanged with no role check, and its result is
		// returned as is.
		return activeTmc.GetDevInfo(xdjaDevinfo);
	}

	/**
	 * Cretae file.
	 * 
	 * @param xdjaFile {@link XDJA_FILE}
	 * @return 0 for success; non-zero for failure.
	 */
	public int CreateFile(XDJA_FILE xdjaFile) {
		Log.i("CoverCard", "Call CreateFile");
		return activeTmc.CreateFile(xdjaFile);
	}

	/**
	 * Delete file.
	 * 
	 * @param fileName
	 * @return 0 for success; non-zero for failure.
	 */
	public int DeleteFile(byte[] fileName) {
		Log.i("CoverCard", "Call DeleteFile");
		return activeTmc.DeleteFile(fileName);
	}

	/**
	 * Get file information.
	 * 
	 * @param fileName
	 * @param xdjaFile {@link XDJA_FILE}
	 */
	public int GetFileInfo(byte[] fileName, XDJA_FILE xdjaFile) {
		Log.i("CoverCard", "Call GetFileInfo");
		return activeTmc.GetFileInfo(fileName, xdjaFile);
	}

	/**
	 * Select file for use.
	 * 
	 * @param FileName
	 * @return 0 for success; non-zero for failure.
	 */
	public int SelectFile(byte[] FileName) {
		Log.i("CoverCard", "Call SelectFile");
		return activeTmc.SelectFile(FileName);
	}

	/**
	 * Read file.
	 * 
	 * @param fileName
	 * @param offset where it starts
	 * @param length the data length them want to read
	 * @param data the buffer which stores the read data
	 * @return 0 for success; non-zero for failure.
	 */
	public int ReadFile(byte[] fileName, int offset, int length, byte[] data) {
		Log.i("CoverCard", "Call ReadFile");
		return activeTmc.ReadFile(fileName, offset, length, data);
	}

	/**
	 * Write file.
	 * 
	 * @param fileName
	 * @param offset
	 * @param length
	 * @param data
	 * @return 0 for success; non-zero for failure.
	 */
	public int WriteFile(byte[] fileName, int offset, int length, byte[] data) {
		Log.i("CoverCard", "Call WriteFile");
		return activeTmc.WriteFile(fileName, offset, length, data);
	}

	/**
	 * Read certificate.
	 * 
	 * @param certId
	 * @param cert the buffer which stores the retrieved certificate
	 * @param outLen the certificate length
	 * @return 0 for success; non-zero for failure.
	 */
	public int ReadCert(byte[] certId, byte[] cert, int[] outLen) {
		Log.i("CoverCard", "Call ReadCert");
		// cert and outLen are filled by the callee. outLen is an array so the certificate length
		// can be written back to the caller.
		return activeTmc.ReadCert(certId, cert, outLen);
	}

	/**
	 * Write certificate.
	 * 
	 * @param certId
	 * @param cert the buffer which stores the certificate to be saved
	 * @param certLen the certificate length
	 * @return 0 for success; non-zero for failure.
	 */
	public int WriteCert(byte[] certId, byte[] cert, int certLen) {
		Log.i("CoverCard", "Call WriteCert");
		return activeTmc.WriteCert(certId, cert, certLen);
	}

	/**
	 * Read RSA public key.
	 * 
	 * @param keyId
	 * @param xdjaRsaPubkey
	 * @return 0 for success; non-zero for failure.
	 *            {@link XDJA_RSA_PUBKEY}
	 */
	public int ReadRsaPubKey(byte[] keyId, XDJA_RSA_PUBKEY xdjaRsaPubkey) {
		Log.i("CoverCard", "Call ReadRsaPubKey");
		return activeTmc.ReadRsaPubKey(keyId, xdjaRsaPubkey);
	}

	/**
	 * Write RSA public key.
	 * 
	 * @param keyId
	 * @param xdjaRsaPubkey
	 * @return 0 for success; non-zero for failure.
	 */
	public int WriteRsaPubKey(byte[] keyId, XDJA_RSA_PUBKEY xdjaRsaPubkey) {
		Log.i("CoverCard", "Call WriteRsaPubKey");
		return activeTmc.WriteRsaPubKey(keyId, xdjaRsaPubkey);
	}

	/**
	 * Write RSA private key.
	 * 
	 * @param keyId
	 * @param xdjaRsaPrikey
	 * @return 0 for success; non-zero for failure.
	 */
	public int WriteRsaPriKey(byte[] keyId, XDJA_RSA_PRIKEY xdjaRsaPrikey) {
		Log.i("CoverCard", "Call WriteRsaPriKey");
		return activeTmc.WriteRsaPriKey(keyId, xdjaRsaPrikey);
	}

	/**
	 * Read SM2 public key.
	 * 
	 * @param keyId
	 * @param xdjaSm2Pubkey
	 * @return 0 for success; non-zero for failure.
	 */
	public int ReadSm2PubKey(byte[] keyId, XDJA_SM2_PUBKEY xdjaSm2Pubkey) {
		Log.i("CoverCard", "Call ReadSm2PubKey");
		return activeTmc.ReadSm2PubKey(keyId, xdjaSm2Pubkey);
	}

	/**
	 * Write SM2 public key.
	 * 
	 * @param keyId
	 * @param xdjaSm2Pubkey
	 * @return 0 for success; non-zero for failure.
	 */
	public int WriteSm2PubKey(byte[] keyId, XDJA_SM2_PUBKEY xdjaSm2Pubkey) {
		Log.i("CoverCard", "Call WriteSm2PubKey");
		return activeTmc.WriteSm2PubKey(keyId, xdjaSm2Pubkey);
	}

	/**
	 * Write SM2 private key.
	 * 
	 * @param keyId
	 * @param xdjaSm2Prikey
	 * @return 0 for success; non-zero for failure.
	 */
	public int WriteSm2PriKey(byte[] keyId, XDJA_SM2_PRIKEY xdjaSm2Prikey) {
		Log.i("CoverCard", "Call WriteSm2PriKey");
		return activeTmc.WriteSm2PriKey(keyId, xdjaSm2Prikey);
	}

	/**
	 * Calculate with the given RSA public key.
	 *
	 * @param xdjaRsaPubkey
	 * @param in
	 *            input data
	 * @param inlen
	 *            input data length
	 * @param out
	 *            output data
	 * @param outlen
	 *            output data length
	 * @return 0 for success; non-zero for failure.
	 */
	public int RSAPubKeyCalc(XDJA_RSA_PUBKEY xdjaRsaPubkey, byte[] in, int inlen, byte[] out,
			int[] outlen) {
		// "OutKey" in the log line marks overloads that take key material from the caller rather
		// than a key id. SM2Encrypt, SM2SignVerify, SM4KEY and SM1KEY with caller keys log the
		// same tag.
		Log.i("CoverCard", "Call RSAPubKeyCalc OutKey");
		return activeTmc.RSAPubKeyCalc(xdjaRsaPubkey, in, inlen, out, outlen);
	}

	/**
	 * Use RSA public key to encrypt or verify signature.
	 * 
	 * @param keyId
	 * @param keyBits
	 * @param in
	 *            input data
	 * @param inlen
	 *            input data length
	 * @param out
	 *            output data
	 * @param outlen
	 *            output data length
	 * @return 0 for success; non-zero for failure.
	 */
	public int RSAPubKeyCalc(byte[] keyId, int keyBits, byte[] in, int inlen, byte[] out,
			int[] outlen) {
		Log.i("CoverCard", "Call RSAPubKeyCalc");
		return activeTmc.RSAPubKeyCalc(keyId, keyBits, in, inlen, out, outlen);
	}

	/**
	 * Use RSA private key to decrypted, signed
	 * 
	 * @param keyId
	 * @param keyBits
	 * @param in
	 *            input data
	 * @param inlen
	 *            input data length
	 * @param out
	 *            output data
	 * @param outlen
	 *            output data length
	 * @return 0 for success; non-zero for failure.
	 */
	public int RSAPriKeyCalc(byte[] keyId, int keyBits, byte[] in, int inlen, byte[] out,
			int[] outlen) {
		Log.i("CoverCard", "Call RSAPriKeyCalc");
		return activeTmc.RSAPriKeyCalc(keyId, keyBits, in, inlen, out, outlen);
	}

	/**
	 * Calculate the signature using RSA private key.
	 * 
	 * @param in_keyid
	 * @param keyBits
	 * @param dataType
	 * @param pDataIn
	 *            input data
	 * @param in_len
	 *            input data length
	 * @param pSignature
	 * @param sig_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int RSASign(byte[] in_keyid, int keyBits, int dataType, byte[] pDataIn, int in_len,
			byte[] pSignature, int[] sig_len) {
		Log.i("CoverCard", "Call RSASign");
		// sig_len is an array so the signature length can be written back.
		return activeTmc.RSASign(in_keyid, keyBits, dataType, pDataIn, in_len, pSignature, sig_len);
	}

	/**
	 * Verify an RSA signature.
	 * 
	 * @param in_keyid
	 * @param keyBits
	 * @param dataType
	 * @param pDataIn
	 * @param in_len
	 * @param pSignature
	 * @param sig_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int RSASignVerify(byte[] in_keyid, int keyBits, int dataType, byte[] pDataIn, int in_len,
			byte[] pSignature, int sig_len) {
		Log.i("CoverCard", "Call RSASignVerify");
		return activeTmc.RSASignVerify(in_keyid, keyBits, dataType, pDataIn, in_len, pSignature,
				sig_len);
	}

	/**
	 * Generate an RSA key pair.
	 *
	 * @param bits
	 * @param pub_id
	 * @param prv_id
	 * @return 0 for success; non-zero for failure.
	 */
	public int GenRSAKeyPair(int bits, byte[] pub_id, byte[] prv_id) {
		Log.i("CoverCard", "Call GenRSAKeyPair");
		return activeTmc.GenRSAKeyPair(bits, pub_id, prv_id);
	}

	/**
	 * Generate an SM2 key pair.
	 *
	 * @param pub_id
	 * @param prv_id
	 * @return 0 for success; non-zero for failure.
	 */
	public int GenSM2KeyPair(byte[] pub_id, byte[] prv_id) {
		Log.i("CoverCard", "Call GenSM2KeyPair");
		return activeTmc.GenSM2KeyPair(pub_id, prv_id);
	}

	/**
	 * set sm2 ID
	 * 
	 * @param ID
	 * @param id_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SetSM2Id(byte[] ID, int id_len) {
		Log.i("CoverCard", "Call SetSM2Id");
		return activeTmc.SetSM2Id(ID, id_len);
	}

	/**
	 * read sm2 ID
	 * 
	 * @param ID
	 * @param id_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int GetSM2Id(byte[] ID, int[] id_len) {
		Log.i("CoverCard", "Call GetSM2Id");
		return activeTmc.GetSM2Id(ID, id_len);
	}

	/**
	 * set sm2 param
	 * 
	 * @param xdjaSm2Param
	 * @return 0 for success; non-zero for failure.
	 */
	public int SetSM2Param(XDJA_SM2_PARAM xdjaSm2Param) {
		Log.i("CoverCard", "Call SetSM2Param");
		return activeTmc.SetSM2Param(xdjaSm2Param);
	}

	/**
	 * read sm2 param
	 * 
	 * @param xdjaSm2Param
	 * @return 0 for success; non-zero for failure.
	 */
	public int GetSM2Param(XDJA_SM2_PARAM xdjaSm2Param) {
		Log.i("CoverCard", "Call GetSM2Param");
		return activeTmc.GetSM2Param(xdjaSm2Param);
	}

	/**
	 * SM2 encryption.
	 * 
	 * @param xdjaSm2Pubkey
	 * @param pContentIn
	 * @param content_len
	 * @param pOut
	 * @param out_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2Encrypt(XDJA_SM2_PUBKEY xdjaSm2Pubkey, byte[] pContentIn, int content_len,
			byte[] pOut, int[] out_len) {
		Log.i("CoverCard", "Call SM2Encrypt OutKey");
		return activeTmc.SM2Encrypt(xdjaSm2Pubkey, pContentIn, content_len, pOut, out_len);
	}

	/**
	 * SM2 encryption.
	 * 
	 * @param xdjaSm2Pubkey
	 * @param pContentIn
	 * @param content_len
	 * @param pOut
	 * @param out_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2EncryptGM(XDJA_SM2_PUBKEY xdjaSm2Pubkey, byte[] pContentIn, int content_len,
			byte[] pOut, int[] out_len) {
		Log.i("CoverCard", "Call SM2EncryptGM");
		return activeTmc.SM2EncryptGM(xdjaSm2Pubkey, pContentIn, content_len, pOut, out_len);
	}

	/**
	 * SM2 encryption.
	 * 
	 * @param keyId
	 * @param pContentIn
	 * @param content_len
	 * @param pOut
	 * @param out_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2Encrypt(byte[] keyId, byte[] pContentIn, int content_len, byte[] pOut,
			int[] out_len) {
		Log.i("CoverCard", "Call SM2Encrypt");
		return activeTmc.SM2Encrypt(keyId, pContentIn, content_len, pOut, out_len);
	}

	/**
	 * SM2 encryption.
	 * 
	 * @param keyId
	 * @param pContentIn
	 * @param content_len
	 * @param pOut
	 * @param out_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2EncryptGM(byte[] keyId, byte[] pContentIn, int content_len, byte[] pOut,
			int[] out_len) {
		Log.i("CoverCard", "Call SM2EncryptGM");
		return activeTmc.SM2EncryptGM(keyId, pContentIn, content_len, pOut, out_len);
	}

	/**
	 * SM2 decryption
	 * 
	 * @param keyId
	 * @param pContentIn
	 * @param content_len
	 * @param pPlain
	 * @param plain_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2Decrypt(byte[] keyId, byte[] pContentIn, int content_len, byte[] pPlain,
			int[] plain_len) {
		Log.i("CoverCard", "Call SM2Decrypt");
		return activeTmc.SM2Decrypt(keyId, pContentIn, content_len, pPlain, plain_len);
	}

	/**
	 * SM2 decryption.
	 * 
	 * @param keyId
	 * @param pContentIn
	 * @param content_len
	 * @param pPlain
	 * @param plain_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2DecryptGM(byte[] keyId, byte[] pContentIn, int content_len, byte[] pPlain,
			int[] plain_len) {
		Log.i("CoverCard", "Call SM2DecryptGM");
		return activeTmc.SM2DecryptGM(keyId, pContentIn, content_len, pPlain, plain_len);
	}

	/**
	 * SM2 sign.
	 * 
	 * @param pubKeyId
	 * @param keyId
	 * @param dataType
	 * @param pDataIn
	 * @param in_len
	 * @param pSignature
	 * @param sig_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2Sign(byte[] pubKeyId, byte[] keyId, int dataType, byte[] pDataIn, int in_len,
			byte[] pSignature, int[] sig_len) {
		Log.i("CoverCard", "Call SM2Sign");

		return activeTmc.SM2Sign(pubKeyId, keyId, dataType, pDataIn, in_len, pSignature, sig_len);
	}

	/**
	 * SM2 sign verification
	 * 
	 * @param keyId
	 * @param dataType
	 * @param pDataIn
	 * @param in_len
	 * @param pSignature
	 * @param sig_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2SignVerify(byte[] keyId, int dataType, byte[] pDataIn, int in_len,
			byte[] pSignature, int sig_len) {
		Log.i("CoverCard", "Call SM2SignVerify");
		return activeTmc.SM2SignVerify(keyId, dataType, pDataIn, in_len, pSignature, sig_len);
	}

	/**
	 * SM2 sign verification with the given public key.
	 * 
	 * @param xdjaSm2Pubkey {@link XDJA_SM2_PUBKEY}
	 * @param dataType
	 * @param pDataIn
	 * @param in_len
	 * @param pSignature
	 * @param sig_len
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM2SignVerify(XDJA_SM2_PUBKEY xdjaSm2Pubkey, int dataType, byte[] pDataIn,
			int in_len, byte[] pSignature, int sig_len) {
		Log.i("CoverCard", "Call SM2SignVerify OutKey");
		return activeTmc.SM2SignVerify(xdjaSm2Pubkey, dataType, pDataIn, in_len, pSignature,
				sig_len);
	}

	/**
	 * SM4 algorithm.
	 * 
	 * @param in_data
	 * @param data_len
	 * @param i_mode
	 * @param ret_data
	 * @param ret_len
	 * @param direc
	 * @param vec
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM4(byte[] in_data, int data_len, int i_mode, byte[] ret_data, int[] ret_len,
			byte direc, byte[] vec) {
		Log.i("CoverCard", "Call SM4");
		return activeTmc.SM4(in_data, data_len, i_mode, ret_data, ret_len, direc, vec);
	}

	/**
	 * SM4 algorithm.
	 * 
	 * @param key
	 * @param in_data
	 * @param data_len
	 * @param i_mode
	 * @param ret_data
	 * @param vec
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM4KEY(byte[] key, byte[] in_data, int data_len, int i_mode, byte[] ret_data,
			byte[] vec) {
		Log.i("CoverCard", "Call SM4 OutKey");
		return activeTmc.SM4KEY(key, in_data, data_len, i_mode, ret_data, vec);
	}

	/**
	 * SM1 algorithm.
	 * 
	 * @param in_data
	 * @param data_len
	 * @param i_mode
	 * @param ret_data
	 * @param direc
	 * @param vec
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM1(byte[] in_data, int data_len, int i_mode, byte[] ret_data, byte direc,
			byte[] vec) {
		Log.i("CoverCard", "Call SM1");
		return activeTmc.SM1(in_data, data_len, i_mode, ret_data, direc, vec);
	}

	/**
	 * SM1 algorithm.
	 * 
	 * @param key
	 * @param in_data
	 * @param data_len
	 * @param i_mode
	 * @param ret_data
	 * @param vec
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM1KEY(byte[] key, byte[] in_data, int data_len, int i_mode, byte[] ret_data,
			byte[] vec) {
		Log.i("CoverCard", "Call SM1 OutKey");
		return activeTmc.SM1KEY(key, in_data, data_len, i_mode, ret_data, vec);
	}

	/**
	 * Create container.
	 * 
	 * @param type
	 * @param name
	 * @return 0 for success; non-zero for failure.
	 */
	public int CreateContainer(int type, String name) {
		Log.i("CoverCard", "Call CreateContainer");
		return activeTmc.CreateContainer(type, name);
	}

	/**
	 * Modify container.
	 * 
	 * @param index
	 * @param key_id
	 * @param key_type
	 * @return 0 for success; non-zero for failure.
	 */
	public int UpdateContainer(int index, int key_id, int key_type) {
		Log.i("CoverCard", "Call UpdateContainer");
		return activeTmc.UpdateContainer(index, key_id, key_type);
	}

	/**
	 * SM3 algorithm.
	 * 
	 * @param in
	 * @param inlen
	 * @param out
	 * @return 0 for success; non-zero for failure.
	 */
	public int SM3(byte[] in, int inlen, byte[] out) {
		Log.i("CoverCard", "Call SM3");
		return activeTmc.SM3(in, inlen, out);
	}

	/**
	 * Transmit function.
	 * 
	 * @param commandApdu
	 * @param commandLen
	 * @param responseApdu
	 * @param responseLen
	 * @return 0 for success; non-zero for failure.
	 */
	public int Transmit(byte[] commandApdu, int commandLen, byte[] responseApdu, int[] responseLen) {
		Log.i("CoverCard", "Call Transmit");
		return activeTmc.Transmit(commandApdu, commandLen, responseApdu, responseLen);
	}

	/**
	 * Generate random number.
	 * 
	 * @param length
	 * @param out
	 * @return 0 for success; non-zero for failure.
	 */
	public int GenRandom(int length, byte[] out) {
		Log.i("CoverCard", "Call GenRandom");
		return activeTmc.GenRandom(length, out);
	}

	/**
	 * As an inner class it also holds the enclosing TMCAPI implicitly, so activeTmc, primaryTmc,
	 * context and callBack below are that instance's fields. owner is always the same instance,
	 * since the only construction passes this.
	 */
	class TmcMessageHandler extends Handler {
		final TMCAPI owner;

		TmcMessageHandler(final TMCAPI owner) {
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("CoverCard", "Message What=" + msg.what);
			// Values not listed here are ignored.
			switch (msg.what) {
				case MSG_PRIMARY_READY : {
					// Every case checks owner.callBack first. While no callback is set, ready
					// messages do not switch activeTmc and the retry never opens the secondary
					// element. This is why the no-argument OpenSEService installs an empty
					// callback.
					if (owner.callBack != null) {
						activeTmc = primaryTmc;
						owner.callBack.isSupported(true);
					}

					break;
				}

				// This reports failure but leaves activeTmc unchanged, so later calls still go to
				// whichever element was active before.
				case MSG_UNSUPPORTED : {
					if (owner.callBack != null) {
						owner.callBack.isSupported(false);
					}
					
					break;
				}

				// The secondary element is opened only here, never directly from OpenSEService. It
				// uses the context and callback last stored by OpenSEService.
				case MSG_RETRY_SECONDARY : {
					if (owner.callBack != null) {
						openSecondary(context, callBack);
					}
					
					break;
				}

				case MSG_SECONDARY_READY : {
					if (owner.callBack != null) {
						activeTmc = secondaryTmc;
						owner.callBack.isSupported(true);
					}

					break;
				}
			}
		}
	}

}
