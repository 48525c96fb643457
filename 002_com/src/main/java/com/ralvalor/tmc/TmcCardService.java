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

/**
 * Adapter that exposes the TmcInterface calls on top of the CardManager driver. Most methods pass
 * their arguments straight through and return the driver's int status unchanged. Methods that fill
 * a caller-supplied structure copy into it only when that status is 0, so on any other code the
 * structure keeps its previous contents.
 */
public class TmcCardService extends BaseCard implements TmcInterface {
    private Handler handler;
    private CardManager cardDriver;
    private static TmcCardService instance = null;

    /**
     * Creates the single instance on first use. Only the handler passed on that first call is
     * stored; later calls return the existing instance and their handler argument has no effect.
     */
    public static TmcCardService getInstance(Handler handler) {
        if (instance == null) {
            instance = new TmcCardService(handler);
        }
        return instance;
    }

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

    /**
     * The result of opening arrives through SupportCallback, which reports to the handler stored
     * at construction.
     */
    @Override
    public void OpenSEService(Context context, TMCAPI.TMCAPICallBack tmcapiCallBack) {
        cardDriver.openService(context, new SupportCallback(this));
    }

    @Override
    public void CloseSEService() {
        cardDriver.closeService();
    }

    @Override
    public int VerifyPIN(int i, byte[] bytes, int i1) {
        return cardDriver.VerifyPIN(i, bytes, i1);
    }

    @Override
    public int GetPINTryCount(int i) {
        return cardDriver.GetPinTryCount(i);
    }

    @Override
    public int ChangePIN(int i, byte[] bytes, int i1, byte[] bytes1, int i2) {
        return cardDriver.ChangePIN(i, bytes, i1, bytes1, i2);
    }

    @Override
    public int ReloadPIN(int i, byte[] bytes, int i1, byte[] bytes1, int i2) {
        return cardDriver.ReloadPIN(i, bytes, i1, bytes1, i2);
    }

    @Override
    public int GenRandom(int i, byte[] bytes) {
        return cardDriver.GenRandom(i, bytes);
    }

    @Override
    public int GetDevInfo(XDJA_DEVINFO xdja_devinfo) {
        CardInfo cardInfo = new CardInfo();
        int ret = cardDriver.GetDevInfo(cardInfo);
        if (ret == 0) {
            // Copies no more bytes than the destination holds and no more than the string's
            // character count. For example, a 10-character card id into a 32-byte cardid fills
            // bytes 0 to 9 and leaves the rest untouched, while a 40-character id is cut to 32
            // bytes.
            int cardIdLength = xdja_devinfo.cardid.length > cardInfo.getCardId().length() ? cardInfo.getCardId().length() : xdja_devinfo.cardid.length;
            System.arraycopy(cardInfo.getCardId().getBytes(), 0, xdja_devinfo.cardid, 0, cardIdLength);
            // Same bound applies to the version text copied into cosver.
            int versionLen = xdja_devinfo.cosver.length > cardInfo.getVersion().length() ? cardInfo.getVersion().length() : xdja_devinfo.cosver.length;
            System.arraycopy(cardInfo.getVersion().getBytes(), 0, xdja_devinfo.cosver, 0, versionLen);
            xdja_devinfo.cardtype = cardInfo.getCardType();
        }
        return ret;
    }

    @Override
    public int CreateFile(XDJA_FILE xdja_file) {
        CardInfo2 cardInfo2 = new CardInfo2(xdja_file.id, xdja_file.type, xdja_file.room, xdja_file.read_Acl, xdja_file.write_Acl, xdja_file.use_Acl);
        return cardDriver.CreateFile(cardInfo2);
    }

    @Override
    public int DeleteFile(byte[] bytes) {
        return cardDriver.DeleteFile(bytes);
    }

    @Override
    public int GetFileInfo(byte[] bytes, XDJA_FILE xdja_file) {
        CardInfo2 cardInfo2 = new CardInfo2();
        int ret = cardDriver.GetFileInfo(bytes, cardInfo2);
        if (ret == 0) {
            // The file id is always copied as exactly 2 bytes, so xdja_file.id must hold at least
            // 2.
            System.arraycopy(cardInfo2.id, 0, xdja_file.id, 0, 2);
            xdja_file.type = cardInfo2.type;
            xdja_file.room = cardInfo2.room;
            xdja_file.read_Acl = cardInfo2.readAccess;
            xdja_file.write_Acl = cardInfo2.writeAccess;
            xdja_file.use_Acl = cardInfo2.updateAccess;
        }
        return ret;
    }

    @Override
    public int SelectFile(byte[] bytes) {
        return cardDriver.SelectFile(bytes);
    }

    @Override
    public int ReadFile(byte[] bytes, int i, int i1, byte[] bytes1) {
        return cardDriver.ReadFile(bytes, i, i1, bytes1);
    }

    @Override
    public int WriteFile(byte[] bytes, int i, int i1, byte[] bytes1) {
        return cardDriver.WriteFile(bytes, i, i1, bytes1);
    }

    @Override
    public int ReadCert(byte[] bytes, byte[] bytes1, int[] ints) {
        return cardDriver.ReadCert(bytes, bytes1, ints);
    }

    @Override
    public int WriteCert(byte[] bytes, byte[] bytes1, int i) {
        return cardDriver.WriteCert(bytes, bytes1, i);
    }

    @Override
    public int ReadRsaPubKey(byte[] bytes, XDJA_RSA_PUBKEY xdja_rsa_pubkey) {
        PublicKey puK = new PublicKey();
        int ret = cardDriver.ReadRSAPublicKey(bytes, puK);
        if (ret == 0) {
            xdja_rsa_pubkey.bits = puK.bitLength;
            xdja_rsa_pubkey.e = puK.exponent;
            // A fixed 256 bytes of modulus are copied whatever bits says, which is the size of a
            // 2048-bit modulus (2048 / 8 = 256). Both puK.data and m must be at least 256 bytes
            // long, or arraycopy throws.
            System.arraycopy(puK.data, 0, xdja_rsa_pubkey.m, 0, 256);
        }
        return ret;
    }

    @Override
    public int WriteRsaPubKey(byte[] bytes, XDJA_RSA_PUBKEY xdja_rsa_pubkey) {
        PublicKey publickey = new PublicKey(xdja_rsa_pubkey.bits, xdja_rsa_pubkey.m, xdja_rsa_pubkey.e);
        return cardDriver.WriteRSAPublicKey(bytes, publickey);
    }

    @Override
    public int WriteRsaPriKey(byte[] bytes, XDJA_RSA_PRIKEY xdja_rsa_prikey) {
        RsaKeyParts rsaKeyParts = new RsaKeyParts(xdja_rsa_prikey.bits, xdja_rsa_prikey.p, xdja_rsa_prikey.q, xdja_rsa_prikey.dp, xdja_rsa_prikey.dq, xdja_rsa_prikey.ce);

        return cardDriver.WriteRSAPrivateKey(bytes, rsaKeyParts);
    }

    @Override
    public int ReadSm2PubKey(byte[] bytes, XDJA_SM2_PUBKEY xdja_sm2_pubkey) {
        KeyPair32 keyPair32 = new KeyPair32();
        int ret = cardDriver.ReadSM2PublicKey(bytes, keyPair32);
        if (ret == 0) {
            // SM2 public key coordinates are handled as 32 bytes each, so x and y must each hold
            // at least 32.
            System.arraycopy(keyPair32.x, 0, xdja_sm2_pubkey.x, 0, 32);
            System.arraycopy(keyPair32.y, 0, xdja_sm2_pubkey.y, 0, 32);
        }
        return ret;
    }

    @Override
    public int WriteSm2PubKey(byte[] bytes, XDJA_SM2_PUBKEY xdja_sm2_pubkey) {
        KeyPair32 keyPair32 = new KeyPair32(xdja_sm2_pubkey.x, xdja_sm2_pubkey.y);
        return cardDriver.WriteSM2PublicKey(bytes, keyPair32);
    }

    @Override
    public int WriteSm2PriKey(byte[] bytes, XDJA_SM2_PRIKEY xdja_sm2_prikey) {
        Key32 key32 = new Key32(xdja_sm2_prikey.d);
        return cardDriver.WriteSM2PrivateKey(bytes, key32);
    }

    @Override
    public int RSAPubKeyCalc(XDJA_RSA_PUBKEY xdja_rsa_pubkey, byte[] bytes, int i, byte[] bytes1, int[] ints) {
        PublicKey puK = new PublicKey(xdja_rsa_pubkey.bits, xdja_rsa_pubkey.m, xdja_rsa_pubkey.e);
        return cardDriver.RSAPubKeyCalc(puK, bytes, i, bytes1, ints);
    }

    @Override
    public int RSAPubKeyCalc(byte[] bytes, int i, byte[] bytes1, int i1, byte[] bytes2, int[] ints) {
        return cardDriver.RSAPublicCalc(bytes, i, bytes1, i1, bytes2, ints);
    }

    @Override
    public int RSAPriKeyCalc(byte[] bytes, int i, byte[] bytes1, int i1, byte[] bytes2, int[] ints) {
        return cardDriver.RSAPrivateCalc(bytes, i, bytes1, i1, bytes2, ints);
    }

    @Override
    public int RSASign(byte[] bytes, int i, int i1, byte[] bytes1, int i2, byte[] bytes2, int[] ints) {
        return cardDriver.RSASign(bytes, i, i1, bytes1, i2, bytes2, ints);
    }

    @Override
    public int RSASignVerify(byte[] bytes, int i, int i1, byte[] bytes1, int i2, byte[] bytes2, int i3) {
        return cardDriver.RSAVerify(bytes, i, i1, bytes1, i2, bytes2, i3);
    }

    @Override
    public int GenRSAKeyPair(int i, byte[] bytes, byte[] bytes1) {
        return cardDriver.GenRSAKeyPair(i, bytes, bytes1);
    }

    @Override
    public int GenSM2KeyPair(byte[] bytes, byte[] bytes1) {
        return cardDriver.GenSM2KeyPair(bytes, bytes1);
    }

    @Override
    public int SetSM2Id(byte[] bytes, int i) {
        return cardDriver.SetSM2Id(bytes, i);
    }

    @Override
    public int GetSM2Id(byte[] bytes, int[] ints) {
        return cardDriver.GetSM2Id(bytes, ints);
    }

    @Override
    public int SetSM2Param(XDJA_SM2_PARAM xdja_sm2_param) {
        CoverCardKeys coverCardKeys = new CoverCardKeys(xdja_sm2_param.p, xdja_sm2_param.a, xdja_sm2_param.b, xdja_sm2_param.n, xdja_sm2_param.x, xdja_sm2_param.y);
        return cardDriver.SetSM2Param(coverCardKeys);
    }

    @Override
    public int GetSM2Param(XDJA_SM2_PARAM xdja_sm2_param) {
        CoverCardKeys coverCardKeys = new CoverCardKeys();
        int ret = cardDriver.GetSM2Param(coverCardKeys);
        if (ret == 0) {
            // Each of the six curve parameters is copied as exactly 32 bytes, in the order p, a,
            // b, n, x, y. This is the same order SetSM2Param passes them to the CoverCardKeys
            // constructor.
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
    public int SM2Encrypt(XDJA_SM2_PUBKEY xdja_sm2_pubkey, byte[] bytes, int i, byte[] bytes1, int[] ints) {
        KeyPair32 keyPair32 = new KeyPair32();
        // Only the first 32 bytes of x and y reach the driver. Longer arrays are cut, and shorter
        // ones make arraycopy throw before the card is called.
        System.arraycopy(xdja_sm2_pubkey.x, 0, keyPair32.x, 0, 32);
        System.arraycopy(xdja_sm2_pubkey.y, 0, keyPair32.y, 0, 32);
        return cardDriver.SM2encryptPublicKey(keyPair32, bytes, i, bytes1, ints);
    }

    @Override
    public int SM2Encrypt(byte[] bytes, byte[] bytes1, int i, byte[] bytes2, int[] ints) {
        return cardDriver.SM2Encrypt(bytes, bytes1, i, bytes2, ints);
    }

    @Override
    public int SM2EncryptGM(XDJA_SM2_PUBKEY xdja_sm2_pubkey, byte[] bytes, int i, byte[] bytes1, int[] ints) {
        // Unlike SM2Encrypt, this variant hands the caller's XDJA_SM2_PUBKEY to the driver as is,
        // without copying it into an KeyPair32.
        return cardDriver.SM2Pub_Encrypt(xdja_sm2_pubkey, bytes, i, bytes1, ints);
    }

    @Override
    public int SM2EncryptGM(byte[] bytes, byte[] bytes1, int i, byte[] bytes2, int[] ints) {
        return cardDriver.SM2Id_Encrypt(bytes, bytes1, i, bytes2, ints);
    }

    @Override
    public int SM2Decrypt(byte[] bytes, byte[] bytes1, int i, byte[] bytes2, int[] ints) {
        return cardDriver.SM2Decrypt(bytes, bytes1, i, bytes2, ints);
    }

    @Override
    public int SM2DecryptGM(byte[] bytes, byte[] bytes1, int i, byte[] bytes2, int[] ints) {
        return cardDriver.SM2Pri_Decrypt(bytes, bytes1, i, bytes2, ints);
    }

    @Override
    public int SM2Sign(byte[] bytes, byte[] bytes1, int i, byte[] bytes2, int i1, byte[] bytes3, int[] ints) {
        return cardDriver.SM2Sign(bytes, bytes1, i, bytes2, i1, bytes3, ints);
    }

    @Override
    public int SM2SignVerify(byte[] bytes, int i, byte[] bytes1, int i1, byte[] bytes2, int i2) {
        return cardDriver.SM2Verify(bytes, i, bytes1, i1, bytes2, i2);
    }

    @Override
    public int SM2SignVerify(XDJA_SM2_PUBKEY xdja_sm2_pubkey, int i, byte[] bytes, int i1, byte[] bytes1, int i2) {
        KeyPair32 keyPair32 = new KeyPair32();
        // Same 32-byte copy of x and y as in SM2Encrypt.
        System.arraycopy(xdja_sm2_pubkey.x, 0, keyPair32.x, 0, 32);
        System.arraycopy(xdja_sm2_pubkey.y, 0, keyPair32.y, 0, 32);
        return cardDriver.SM2Verify(keyPair32, i, bytes, i1, bytes1, i2);
    }

    @Override
    public int SM4(byte[] bytes, int i, int i1, byte[] bytes1, int[] ints, byte b, byte[] bytes2) {
        return cardDriver.SM1_Crypt(bytes, i, i1, bytes1, ints, b, bytes2);
    }

    @Override
    public int SM4KEY(byte[] bytes, byte[] bytes1, int i, int i1, byte[] bytes2, byte[] bytes3) {
        return cardDriver.SM4_Crypt(bytes, bytes1, i, i1, bytes2, bytes3);
    }

    @Override
    public int SM1(byte[] bytes, int i, int i1, byte[] bytes1, byte b, byte[] bytes2) {
        return cardDriver.SM1_CryptEx(bytes, i, i1, bytes1, b, bytes2);
    }

    @Override
    public int SM1KEY(byte[] bytes, byte[] bytes1, int i, int i1, byte[] bytes2, byte[] bytes3) {
        return cardDriver.SM1_KeyCrypt(bytes, bytes1, i, i1, bytes2, bytes3);
    }

    @Override
    public int CreateContainer(int i, String s) {
        return cardDriver.CreateContainerEx(i,s);
    }

    @Override
    public int UpdateContainer(int i, int i1, int i2) {
        return cardDriver.UpdateContainerInfo(i, i1, i2);
    }

    @Override
    public int SM3(byte[] bytes, int i, byte[] bytes1) {
        return cardDriver.SM3Hash(bytes, i, bytes1);
    }

    @Override
    public int Transmit(byte[] bytes, int i, byte[] bytes1, int[] ints) {
        return cardDriver.TransmitAPDU(bytes, i, bytes1, ints);
    }

    /**
     * Receives the support check from JCard and turns it into a message on the stored handler.
     */
    class SupportCallback implements JCard.JCSupported {
        TmcCardService tmcCardService = null;

        SupportCallback(TmcCardService tmcCardService) {
            this.tmcCardService = tmcCardService;
        }

        @Override
        public void isSupported(boolean supported) {
            if (supported) {
                // Message what = 20 is sent when the check reports support.
                Message.obtain(tmcCardService.handler, 20).sendToTarget();
            } else {
                // When the check fails, the service is closed before the handler is told. A
                // receiver of message 21 therefore finds it already closed.
                if (tmcCardService != null) {
                    tmcCardService.CloseSEService();
                }

                Message.obtain(tmcCardService.handler, 21).sendToTarget();
            }
        }
    }
}
