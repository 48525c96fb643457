/*
 * Adapts TmcInterface calls to the shared CardManager driver: every method forwards to cardDriver,
 * either passing its arguments straight through or first converting between the XDJA_* holder
 * objects and the driver's own types such as CardInfo, CardInfo2, PublicKey, KeyPair32 and
 * CoverCardKeys. Int results are the driver's status codes, returned unchanged. The read-style
 * methods copy card data into the caller's holder only when that code is 0, so on failure the
 * holder keeps its old contents. OpenSEService starts the driver service, and the answer to its
 * support check reaches the handler captured when the single instance was first built.
 */
package com.ralvalor.tmc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.covercard.BaseCard;
import com.ralvalor.covercard.CardInfo;
import com.ralvalor.covercard.CardInfo2;
import com.ralvalor.covercard.CardManager;
import com.ralvalor.covercard.CoverCardKeys;
import com.ralvalor.covercard.Key32;
import com.ralvalor.covercard.KeyPair32;
import com.ralvalor.covercard.PublicKey;
import com.ralvalor.covercard.RsaKeyParts;
import com.ralvalor.tmcjar.JCard;

public class TmcCardService extends BaseCard implements TmcInterface {
    private Handler handler;
    private CardManager cardDriver;
    /**
     * Lazily created singleton; getInstance has no locking, so two threads calling it at the same
     * moment could each build an instance.
     */
    private static TmcCardService instance = null;

    /**
     * Only the first call's handler is stored; later calls return the existing instance and ignore
     * their handler argument.
     */
    public static TmcCardService getInstance(Handler handler) {
        if (instance == null) {
            instance = new TmcCardService(handler);
        }
        return instance;
    }

    /**
     * cardDriver comes from CardManager's own singleton, so every call in this class reaches the
     * same driver state.
     */
    private TmcCardService(Handler handler) {
        this.handler = handler;
        this.cardDriver = CardManager.getInstance();
    }

    @Override
    public void SetLogFlag(boolean flag) {
        cardDriver.setPrintLog(flag);
    }

    @Override
    public String GetOtiType() {
        return cardDriver.getCardType();
    }

    @Override
    public void OpenSEService(Context context, TMCAPI.TMCAPICallBack tmcapiCallBack) {
        // Completion is reported through SupportCallback, which posts a message to the stored
        // handler rather than invoking the callback passed here.
        cardDriver.openService(context, new SupportCallback(this));
    }

    @Override
    public void CloseSEService() {
        cardDriver.closeService();
    }

    @Override
    public int VerifyPIN(int role, byte[] pin, int pinlen) {
        return cardDriver.VerifyPIN(role, pin, pinlen);
    }

    @Override
    public int GetPINTryCount(int role) {
        return cardDriver.GetPinTryCount(role);
    }

    @Override
    public int ChangePIN(int role, byte[] oldpin, int oldpinLen, byte[] newpin, int newpinLen) {
        return cardDriver.ChangePIN(role, oldpin, oldpinLen, newpin, newpinLen);
    }

    @Override
    public int ReloadPIN(int role, byte[] adminpin, int adminpinLen, byte[] newpin, int newpinLen) {
        return cardDriver.ReloadPIN(role, adminpin, adminpinLen, newpin, newpinLen);
    }

    @Override
    public int GenRandom(int size, byte[] out) {
        return cardDriver.GenRandom(size, out);
    }

    @Override
    public int GetDevInfo(XDJA_DEVINFO xdja_devinfo) {
        CardInfo cardInfo = new CardInfo();
        int ret = cardDriver.GetDevInfo(cardInfo);
        if (ret == 0) {
            // Copies no more than the destination can hold: with a 32-byte cardid array, a
            // 10-character id copies 10 bytes and a 40-character id copies 32, and destination
            // bytes past the copied length keep their old values.
            int cardIdLength = xdja_devinfo.cardid.length > cardInfo.getCardId().length() ? cardInfo.getCardId().length() : xdja_devinfo.cardid.length;
            System.arraycopy(cardInfo.getCardId().getBytes(), 0, xdja_devinfo.cardid, 0, cardIdLength);
            // Same clamping as for the card id, applied to the version string and the cosver
            // array.
            int versionLen = xdja_devinfo.cosver.length > cardInfo.getVersion().length() ? cardInfo.getVersion().length() : xdja_devinfo.cosver.length;
            System.arraycopy(cardInfo.getVersion().getBytes(), 0, xdja_devinfo.cosver, 0, versionLen);
            xdja_devinfo.cardtype = cardInfo.getCardType();
        }
        return ret;
    }

    @Override
    public int CreateFile(XDJA_FILE xdja_file) {
        // The driver's file descriptor is filled in the order id, type, room, read, write and use
        // ACL.
        CardInfo2 cardInfo2 = new CardInfo2(xdja_file.id, xdja_file.type, xdja_file.room, xdja_file.read_Acl, xdja_file.write_Acl, xdja_file.use_Acl);
        return cardDriver.CreateFile(cardInfo2);
    }

    @Override
    public int DeleteFile(byte[] cFileName) {
        return cardDriver.DeleteFile(cFileName);
    }

    @Override
    public int GetFileInfo(byte[] cFileName, XDJA_FILE xdja_file) {
        CardInfo2 cardInfo2 = new CardInfo2();
        int ret = cardDriver.GetFileInfo(cFileName, cardInfo2);
        if (ret == 0) {
            // Only the first 2 bytes of the id are copied, so both id arrays need at least that
            // length.
            System.arraycopy(cardInfo2.id, 0, xdja_file.id, 0, 2);
            xdja_file.type = cardInfo2.type;
            xdja_file.room = cardInfo2.room;
            xdja_file.read_Acl = cardInfo2.readAccess;
            xdja_file.write_Acl = cardInfo2.writeAccess;
            // The driver's updateAccess value is what the caller receives as use_Acl.
            xdja_file.use_Acl = cardInfo2.updateAccess;
        }
        return ret;
    }

    @Override
    public int SelectFile(byte[] cFileName) {
        return cardDriver.SelectFile(cFileName);
    }

    @Override
    public int ReadFile(byte[] cFileName, int iOffSet, int iRead, byte[] out) {
        return cardDriver.ReadFile(cFileName, iOffSet, iRead, out);
    }

    @Override
    public int WriteFile(byte[] cFileName, int iOffSet, int iWrite, byte[] in) {
        return cardDriver.WriteFile(cFileName, iOffSet, iWrite, in);
    }

    @Override
    public int ReadCert(byte[] certId, byte[] out, int[] outlen) {
        return cardDriver.ReadCert(certId, out, outlen);
    }

    @Override
    public int WriteCert(byte[] certId, byte[] in, int inLen) {
        return cardDriver.WriteCert(certId, in, inLen);
    }

    @Override
    public int ReadRsaPubKey(byte[] keyid, XDJA_RSA_PUBKEY xdja_rsa_pubkey) {
        PublicKey puK = new PublicKey();
        int ret = cardDriver.ReadRSAPublicKey(keyid, puK);
        if (ret == 0) {
            xdja_rsa_pubkey.bits = puK.bitLength;
            xdja_rsa_pubkey.e = puK.exponent;
            // A fixed 256 bytes of modulus are copied whatever the bit length, which is the size
            // of a 2048-bit modulus; a 1024-bit key still copies 256 bytes, so both m and puK.data
            // must be at least that long.
            System.arraycopy(puK.data, 0, xdja_rsa_pubkey.m, 0, 256);
        }
        return ret;
    }

    @Override
    public int WriteRsaPubKey(byte[] keyid, XDJA_RSA_PUBKEY xdja_rsa_pubkey) {
        // The PublicKey constructor takes bits, modulus and exponent in that order, the same order
        // used in RSAPubKeyCalc below.
        PublicKey publickey = new PublicKey(xdja_rsa_pubkey.bits, xdja_rsa_pubkey.m, xdja_rsa_pubkey.e);
        return cardDriver.WriteRSAPublicKey(keyid, publickey);
    }

    @Override
    public int WriteRsaPriKey(byte[] keyid, XDJA_RSA_PRIKEY xdja_rsa_prikey) {
        // The key is passed as its components bits, p, q, dp, dq and ce, in that order.
        RsaKeyParts rsaKeyParts = new RsaKeyParts(xdja_rsa_prikey.bits, xdja_rsa_prikey.p, xdja_rsa_prikey.q, xdja_rsa_prikey.dp, xdja_rsa_prikey.dq, xdja_rsa_prikey.ce);

        return cardDriver.WriteRSAPrivateKey(keyid, rsaKeyParts);
    }

    @Override
    public int ReadSm2PubKey(byte[] keyid, XDJA_SM2_PUBKEY xdja_sm2_pubkey) {
        KeyPair32 keyPair32 = new KeyPair32();
        int ret = cardDriver.ReadSM2PublicKey(keyid, keyPair32);
        if (ret == 0) {
            // SM2 public key coordinates are moved as two fixed 32-byte values, x then y.
            System.arraycopy(keyPair32.x, 0, xdja_sm2_pubkey.x, 0, 32);
            System.arraycopy(keyPair32.y, 0, xdja_sm2_pubkey.y, 0, 32);
        }
        return ret;
    }

    @Override
    public int WriteSm2PubKey(byte[] keyid, XDJA_SM2_PUBKEY xdja_sm2_pubkey) {
        KeyPair32 keyPair32 = new KeyPair32(xdja_sm2_pubkey.x, xdja_sm2_pubkey.y);
        return cardDriver.WriteSM2PublicKey(keyid, keyPair32);
    }

    @Override
    public int WriteSm2PriKey(byte[] keyid, XDJA_SM2_PRIKEY xdja_sm2_prikey) {
        // The private scalar d is wrapped in a Key32 before it is written under keyid.
        Key32 key32 = new Key32(xdja_sm2_prikey.d);
        return cardDriver.WriteSM2PrivateKey(keyid, key32);
    }

    /**
     * This overload computes with key material the caller supplies, building a PublicKey in
     * memory, while the next overload refers to a key already stored on the card by id.
     */
    @Override
    public int RSAPubKeyCalc(XDJA_RSA_PUBKEY xdja_rsa_pubkey, byte[] in, int inlen, byte[] out, int[] outlen) {
        PublicKey puK = new PublicKey(xdja_rsa_pubkey.bits, xdja_rsa_pubkey.m, xdja_rsa_pubkey.e);
        return cardDriver.RSAPubKeyCalc(puK, in, inlen, out, outlen);
    }

    @Override
    public int RSAPubKeyCalc(byte[] keyid, int bits, byte[] in, int inlen, byte[] out, int[] outlen) {
        return cardDriver.RSAPublicCalc(keyid, bits, in, inlen, out, outlen);
    }

    @Override
    public int RSAPriKeyCalc(byte[] keyid, int bits, byte[] in, int inlen, byte[] out, int[] outlen) {
        return cardDriver.RSAPrivateCalc(keyid, bits, in, inlen, out, outlen);
    }

    @Override
    public int RSASign(byte[] in_keyid, int bits, int dataType, byte[] pDataIn, int in_len, byte[] pSignature, int[] sig_len) {
        return cardDriver.RSASign(in_keyid, bits, dataType, pDataIn, in_len, pSignature, sig_len);
    }

    @Override
    public int RSASignVerify(byte[] in_keyid, int bits, int dataType, byte[] pDataIn, int in_len, byte[] pSignature, int sig_len) {
        return cardDriver.RSAVerify(in_keyid, bits, dataType, pDataIn, in_len, pSignature, sig_len);
    }

    @Override
    public int GenRSAKeyPair(int bitlen, byte[] pub, byte[] pri) {
        return cardDriver.GenRSAKeyPair(bitlen, pub, pri);
    }

    @Override
    public int GenSM2KeyPair(byte[] pub, byte[] pri) {
        return cardDriver.GenSM2KeyPair(pub, pri);
    }

    @Override
    public int SetSM2Id(byte[] id, int idLen) {
        return cardDriver.SetSM2Id(id, idLen);
    }

    @Override
    public int GetSM2Id(byte[] id, int[] idlen) {
        return cardDriver.GetSM2Id(id, idlen);
    }

    @Override
    public int SetSM2Param(XDJA_SM2_PARAM xdja_sm2_param) {
        // Curve parameters are handed over in the order p, a, b, n, x, y; GetSM2Param reads them
        // back in the same order.
        CoverCardKeys coverCardKeys = new CoverCardKeys(xdja_sm2_param.p, xdja_sm2_param.a, xdja_sm2_param.b, xdja_sm2_param.n, xdja_sm2_param.x, xdja_sm2_param.y);
        return cardDriver.SetSM2Param(coverCardKeys);
    }

    @Override
    public int GetSM2Param(XDJA_SM2_PARAM xdja_sm2_param) {
        CoverCardKeys coverCardKeys = new CoverCardKeys();
        int ret = cardDriver.GetSM2Param(coverCardKeys);
        if (ret == 0) {
            // Each of the six parameters is copied as exactly 32 bytes into arrays the caller has
            // already allocated.
            System.arraycopy(coverCardKeys.p, 0, xdja_sm2_param.p, 0, 32);
            System.arraycopy(coverCardKeys.a, 0, xdja_sm2_param.a, 0, 32);
            System.arraycopy(coverCardKeys.b, 0, xdja_sm2_param.b, 0, 32);
            System.arraycopy(coverCardKeys.n, 0, xdja_sm2_param.n, 0, 32);
            System.arraycopy(coverCardKeys.x, 0, xdja_sm2_param.x, 0, 32);
            System.arraycopy(coverCardKeys.y, 0, xdja_sm2_param.y, 0, 32);
        }
        return ret;
    }

    @Override
    public int SM2Encrypt(XDJA_SM2_PUBKEY xdja_sm2_pubkey, byte[] in, int in_len, byte[] out, int[] out_len) {
        // Copies the caller's coordinates into a fresh KeyPair32 for the driver, whereas
        // SM2EncryptGM below passes the XDJA holder itself.
        KeyPair32 keyPair32 = new KeyPair32();
        System.arraycopy(xdja_sm2_pubkey.x, 0, keyPair32.x, 0, 32);
        System.arraycopy(xdja_sm2_pubkey.y, 0, keyPair32.y, 0, 32);
        return cardDriver.SM2encryptPublicKey(keyPair32, in, in_len, out, out_len);
    }

    @Override
    public int SM2Encrypt(byte[] keyid, byte[] in, int in_len, byte[] out, int[] out_len) {
        return cardDriver.SM2Encrypt(keyid, in, in_len, out, out_len);
    }

    @Override
    public int SM2EncryptGM(XDJA_SM2_PUBKEY xdja_sm2_pubkey, byte[] in, int in_len, byte[] out, int[] out_len) {
        // The GM variants reach the driver's SM2Pub_Encrypt and SM2Id_Encrypt entry points rather
        // than the ones used by SM2Encrypt.
        return cardDriver.SM2Pub_Encrypt(xdja_sm2_pubkey, in, in_len, out, out_len);
    }

    @Override
    public int SM2EncryptGM(byte[] keyid, byte[] in, int in_len, byte[] out, int[] out_len) {
        return cardDriver.SM2Id_Encrypt(keyid, in, in_len, out, out_len);
    }

    @Override
    public int SM2Decrypt(byte[] serial, byte[] in, int in_len, byte[] out, int[] out_len) {
        return cardDriver.SM2Decrypt(serial, in, in_len, out, out_len);
    }

    @Override
    public int SM2DecryptGM(byte[] serial, byte[] in, int in_len, byte[] out, int[] out_len) {
        // Decryption names the key by serial, and the GM variant goes to the driver's
        // SM2Pri_Decrypt.
        return cardDriver.SM2Pri_Decrypt(serial, in, in_len, out, out_len);
    }

    @Override
    public int SM2Sign(byte[] pubkeyid, byte[] serial, int dataType, byte[] in, int in_len, byte[] out, int[] out_len) {
        // Signing takes both a public key id and a private key serial; dataType is passed through
        // unchanged to the driver.
        return cardDriver.SM2Sign(pubkeyid, serial, dataType, in, in_len, out, out_len);
    }

    @Override
    public int SM2SignVerify(byte[] keyid, int dataType, byte[] in, int in_len, byte[] sig, int sig_len) {
        return cardDriver.SM2Verify(keyid, dataType, in, in_len, sig, sig_len);
    }

    @Override
    public int SM2SignVerify(XDJA_SM2_PUBKEY xdja_sm2_pubkey, int dataType, byte[] in, int in_len, byte[] sig, int sig_len) {
        // Builds a KeyPair32 the same way as SM2Encrypt so the driver verifies against an
        // in-memory public key instead of a stored one.
        KeyPair32 keyPair32 = new KeyPair32();
        System.arraycopy(xdja_sm2_pubkey.x, 0, keyPair32.x, 0, 32);
        System.arraycopy(xdja_sm2_pubkey.y, 0, keyPair32.y, 0, 32);
        return cardDriver.SM2Verify(keyPair32, dataType, in, in_len, sig, sig_len);
    }

    @Override
    public int SM4(byte[] in, int in_len, int mode, byte[] out, int[] out_len, byte direc, byte[] vec) {
        // Forwards to the driver's SM1_Crypt with the direction byte and vector; unlike SM4KEY,
        // this call has an out_len array for the output length.
        return cardDriver.SM1_Crypt(in, in_len, mode, out, out_len, direc, vec);
    }

    @Override
    public int SM4KEY(byte[] key, byte[] in, int in_len, int mode, byte[] out, byte[] vec) {
        // The caller supplies the key here, and no output length array is passed, so the caller
        // must know the output size from in_len and mode.
        return cardDriver.SM4_Crypt(key, in, in_len, mode, out, vec);
    }

    @Override
    public int SM1(byte[] in, int in_len, int mode, byte[] out, byte direc, byte[] vec) {
        // Direction and vector are passed as given, with no output length reported back.
        return cardDriver.SM1_CryptEx(in, in_len, mode, out, direc, vec);
    }

    @Override
    public int SM1KEY(byte[] key, byte[] in, int in_len, int mode, byte[] out, byte[] vec) {
        return cardDriver.SM1_KeyCrypt(key, in, in_len, mode, out, vec);
    }

    @Override
    public int CreateContainer(int type, String name) {
        // Container creation and updates are forwarded unchanged; index, keyid and key_type are
        // interpreted by the driver.
        return cardDriver.CreateContainerEx(type,name);
    }

    @Override
    public int UpdateContainer(int index, int keyid, int key_type) {
        return cardDriver.UpdateContainerInfo(index, keyid, key_type);
    }

    @Override
    public int SM3(byte[] in, int in_len, byte[] out) {
        // The digest is written into out, which the caller allocates.
        return cardDriver.SM3Hash(in, in_len, out);
    }

    @Override
    public int Transmit(byte[] pCmd, int cmd_len, byte[] pRes, int[] res_len) {
        // Sends a raw command buffer through the driver; res_len is a one-element array so the
        // driver can write the response length back to the caller.
        return cardDriver.TransmitAPDU(pCmd, cmd_len, pRes, res_len);
    }

    /**
     * Receives the driver's asynchronous answer to openService and turns it into handler messages
     * for the application.
     */
    class SupportCallback implements JCard.JCSupported {
        TmcCardService tmcCardService = null;

        SupportCallback(TmcCardService tmcCardService) {
            this.tmcCardService = tmcCardService;
        }

        @Override
        public void isSupported(boolean supported) {
            // A supported card produces MSG_SECONDARY_READY on the handler captured at
            // construction.
            if (supported) {
                Message.obtain(tmcCardService.handler, TMCAPI.MSG_SECONDARY_READY).sendToTarget();
            } else {
                if (tmcCardService != null) {
                    // The driver service is closed before MSG_UNSUPPORTED is posted, so it is
                    // already shut down by the time the handler processes that message.
                    tmcCardService.CloseSEService();
                }

                Message.obtain(tmcCardService.handler, TMCAPI.MSG_UNSUPPORTED).sendToTarget();
            }
        }
    }
}
