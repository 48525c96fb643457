package com.ralvalor.multichip;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

/**
 * A chip's binder: its JNIAPI operations and callMethod. The binder runs each operation with its
 * own device handle; the handle a client passes is not used.
 */
interface IJniApi {
    Bundle callMethod(in Bundle bundle);

    int CloseDev(long handle);
    int Transmit(long handle, in byte[] cmd, int cmdLen, out byte[] dataOut, out int[] outLen);
    int GetDevInfo(long handle, inout XDJA_DEVINFO devInfo);
    int ActivateCard(long handle, in byte[] param, int paramLen);
    int GetActivateState(long handle);
    int ChangePIN(long handle, int pinRole, in byte[] oldPin, int oldLen, in byte[] newPin, int newLen);
    int GetPinTryCount(long handle, int pinRole);
    int VerifyPIN(long handle, int pinRole, in byte[] pin, int pinLen);
    int ReloadPIN(long handle, int pinRole, in byte[] key, int keyLen, in byte[] newPin, int newPinLen);
    int SelectFile(long handle, in byte[] dirName);
    int DeleteFile(long handle, in byte[] fileName);
    int CreateFile(long handle, in XDJA_FILE cfile);
    int GetFileInfo(long handle, in byte[] fileName, inout XDJA_FILE cfile);
    int ReadFile(long handle, in byte[] fileName, int pos, int len, out byte[] dataBuf);
    int WriteFile(long handle, in byte[] fileName, int pos, int len, in byte[] dataBuf);
    int ReadRsaPubKey(long handle, in byte[] fileName, inout XDJA_RSA_PUBKEY pubKey);
    int WriteRsaPubKey(long handle, in byte[] fileName, in XDJA_RSA_PUBKEY pubKey);
    int WriteRsaPriKey(long handle, in byte[] fileName, in XDJA_RSA_PRIKEY priKey);
    int ReadSm2PubKey(long handle, in byte[] fileName, inout XDJA_SM2_PUBKEY pubKey);
    int WriteSm2PubKey(long handle, in byte[] fileName, in XDJA_SM2_PUBKEY pubKey);
    int WriteSm2PriKey(long handle, in byte[] fileName, in XDJA_SM2_PRIKEY priKey);
    int ReadCert(long handle, in byte[] fileName, out byte[] dataBuf, out int[] dataLen);
    int WriteCert(long handle, in byte[] fileName, in byte[] dataBuf, int dataLen);
    int GenRandom(long handle, int maxLen, out byte[] outBuf);
    int SM1(long handle, in byte[] dataIn, int inLen, int flag, out byte[] dataOut, byte kID, in byte[] IV);
    int SM1KEY(long handle, in byte[] tmpKey, in byte[] dataIn, int inLen, int flag, out byte[] dataOut, in byte[] IV);
    int SM4KEY(long handle, in byte[] tmpKey, in byte[] dataIn, int inLen, int flag, out byte[] dataOut, in byte[] IV);
    int GenRSAKeyPair(long handle, int bits, in byte[] pubKeyName, in byte[] priKeyName, inout XDJA_RSA_PUBKEY pub_key, inout XDJA_RSA_PRIKEY pri_key);
    int RSAPubKeyCalc(long handle, in byte[] pubKeyName, in XDJA_RSA_PUBKEY pubKey, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int RSAPriKeyCalc(long handle, in byte[] priKeyName, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int RSASign(long handle, int bits, in byte[] priKeyName, int alg, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] siglen);
    int RSASignVerify(long handle, int bits, in byte[] pubKeyName, in XDJA_RSA_PUBKEY pubKey, int alg, in byte[] dataIn, int inLen, in byte[] signData);
    int SetSM2Id(long handle, in byte[] ucID, int ucID_len);
    int GetSM2Id(long handle, out byte[] ucID, out int[] ucID_len);
    int SetSM2Param(long handle, in XDJA_SM2_PARAM sm2_param);
    int GetSM2Param(long handle, inout XDJA_SM2_PARAM sm2_param);
    int GenSM2KeyPair(long handle, in byte[] pubKeyName, in byte[] priKeyName, inout XDJA_SM2_PUBKEY pub_key, inout XDJA_SM2_PRIKEY pri_key);
    int SM2Encrypt(long handle, in byte[] pubKeyName, in XDJA_SM2_PUBKEY pubKey, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2EncryptGM(long handle, in byte[] pubKeyName, in XDJA_SM2_PUBKEY pubKey, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2Decrypt(long handle, in byte[] priKeyName, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2DecryptGM(long handle, in byte[] priKeyName, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2Sign(long handle, in byte[] pubKeyName, in byte[] priKeyName, int alg, in byte[] dataIn, int inLen, out byte[] dataOut, out int[] outLen);
    int SM2SignVerify(long handle, in byte[] pubKeyName, int alg, in XDJA_SM2_PUBKEY pubKey, in byte[] dataIn, int inLen, in byte[] signData);
    int SM3(long handle, in byte[] dataIn, int inLen, out byte[] dataOut);
}
