/*
 * Wraps one CoverCard and exposes its card operations, mostly passing arguments and status codes
 * through unchanged. Write and calculate methods that take SafeKey structures copy their fields
 * into a new com.ralvalor.cc structure before the card call. Read methods fill a fresh
 * com.ralvalor.cc structure and copy fixed-size fields back into the caller's object only when the
 * status is 0. On any other status the caller's object keeps its old contents. PIN methods check
 * the role against a fixed set before calling the card. The GM variants of SM2 encryption and
 * decryption rearrange the ciphertext around a single card call.
 */
package com.ralvalor.tmc;

import android.content.Context;

import com.lanbemex.model.Card;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.cc.BaseCard;
import com.ralvalor.cc.CoverCard;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter over CoverCard that converts the SafeKey structures to and from their com.ralvalor.cc
 * counterparts and passes the card's status codes straight back. In the checks here, 0 means
 * success.
 */
public class TMCAPI extends BaseCard {
    /**
     * Returned without calling the card when a PIN method gets a role that is not in mRoleSet.
     */
    public static final int XKR_NO_ROLE = 0xfffffffa;
    public static final int SIGN_HASH = 0x00000000;
    public static final int SIGN_NOHASH = 0x00000001;

    /**
     * The only card object here, created with each TMCAPI, so the service opened by OpenSEService
     * is the one every later call on this instance uses.
     */
    private CoverCard coverCard = new CoverCard();
    /**
     * Filled once in the constructor and not changed afterwards in this class. Only contains is
     * called on it.
     */
    private Set<Integer> mRoleSet;

    public TMCAPI(){
        super();
        // roles accepted by the PIN operations; all of them map to role 1 on the card
        mRoleSet = new HashSet<>();
        mRoleSet.add(1);
        mRoleSet.add(2);
        mRoleSet.add(3);
        mRoleSet.add(4);
        mRoleSet.add(5);

        // 17 is accepted along with 1 through 5. Any other role, such as 6 or 0, makes the PIN
        // methods return XKR_NO_ROLE.
        mRoleSet.add(17);
    }

    /**
     * Raw pass-through: the APDU bytes go to the card with no role check or conversion.
     */
    public int SendAPDU(byte[] inApdu, int inApduLen, byte[] outapdu, int[] outapduLen) {
        return coverCard.SendAPDU(inApdu, inApduLen, outapdu, outapduLen);
    }

    public void SetLogFlag(boolean flag) {
        coverCard.SetLogFlag(flag);
    }
    public String GetOtiType(){
        return coverCard.GetOtiType();
    }
    public void OpenSEService(Context context, Card.SCSupported scSupported) {
        coverCard.OpenSEService(context, scSupported);
    }
    public void CloseSEService() {
        coverCard.CloseSEService();
    }

    /**
     * The role is only tested for membership. The card always receives 1, so roles 2 and 17 verify
     * against the same PIN.
     */
    public int VerifyPIN(int role, byte[] pin, int pinLen) {
        if (!mRoleSet.contains(role)) {
            return XKR_NO_ROLE;
        } else {
            return coverCard.VerifyPIN(1, pin, pinLen);
        }
    }

    /**
     * Returns the card's result for role 1 directly, so the count and the card's error codes share
     * one int. Only XKR_NO_ROLE comes from this class.
     */
    public int GetPINTryCount(int role) {
        if (!mRoleSet.contains(role)) {
            return XKR_NO_ROLE;
        } else {
            return coverCard.GetPINTryCount(1);
        }
    }

    public int ChangePIN(int role,
                            byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen) {
        if (!mRoleSet.contains(role)) {
            return XKR_NO_ROLE;
        } else {
            return coverCard.ChangePIN(1, oldPin, oldPinLen, newPin, newPinLen);
        }
    }

    /**
     * Maps onto the card's UnlockPIN, passing key and the new pin unchanged after the role check.
     */
    public int ReloadPIN(int role,
                            byte[] key, int keylen, byte[] pin, int pinlen) {
        if (!mRoleSet.contains(role)) {
            return XKR_NO_ROLE;
        } else {
            return coverCard.UnlockPIN(1, key, keylen, pin, pinlen);
        }
    }

    public int GenRandom(int length, byte[] random){
        return coverCard.GenRandom(length,random);
    }

    /**
     * Fills devinfo only when the card returns 0. Each string field is copied up to the size of
     * the caller's array, and cardtype is assigned directly.
     */
    public int GetDevInfo(XDJA_DEVINFO devinfo) {
        int ret = 0;
        com.ralvalor.cc.XDJA_DEVINFO _devinfo = new com.ralvalor.cc.XDJA_DEVINFO();
        ret =  coverCard.GetDevInfo(_devinfo);
        if (ret == 0) {
            int _len = 0;
            // Copies at most the destination size. A 20-character card id into a 16-byte cardid
            // copies 16 bytes. A 10-character one copies 10 and leaves cardid[10..15] as they
            // were.
            _len = _devinfo.getCardId().length() < devinfo.cardid.length ?
                    _devinfo.getCardId().length() : devinfo.cardid.length;
            System.arraycopy(_devinfo.getCardId().getBytes(), 0, devinfo.cardid, 0, _len);
            _len = _devinfo.getCosVersion().length() < devinfo.cosver.length ?
                    _devinfo.getCosVersion().length() : devinfo.cosver.length;
            System.arraycopy(_devinfo.getCosVersion().getBytes(), 0, devinfo.cosver, 0, _len);
            devinfo.cardtype = _devinfo.getCardType();
        }
        return ret;

    }

    /**
     * Builds the cc-side descriptor from the caller's fields. Nothing is copied back.
     */
    public int CreateFile(XDJA_FILE file) {
        com.ralvalor.cc.XDJA_FILE _file = new com.ralvalor.cc.XDJA_FILE(file.id, file.type, file.room,
                file.read_Acl, file.write_Acl, file.use_Acl);
        return coverCard.CreateFile(_file);
    }
    public int DeleteFile(byte[] id) {
        return coverCard.DeleteFile(id);
    }

    public int GetFileInfo(byte[] id, XDJA_FILE file){
        com.ralvalor.cc.XDJA_FILE _file = new com.ralvalor.cc.XDJA_FILE();
        int ret = coverCard.GetFileInfo(id, _file);
        if (ret == 0) {
            // Exactly two id bytes are copied, so file.id must hold at least two. The other fields
            // are assigned directly.
            System.arraycopy(_file.id,      0, file.id,    0, 2);
            file.type      = _file.type;
            file.room      = _file.room;
            file.read_Acl  = _file.read_Acl;
            file.write_Acl = _file.write_Acl;
            file.use_Acl   = _file.use_Acl;
        }
        return ret;
    }

    public int SelectFile(byte[] fid) {
        return coverCard.SelectFile(fid);
    }

    public int ReadFile(byte[] fid, int offset, int readlen, byte[] readbuf) {
        return coverCard.ReadFile(fid, offset, readlen, readbuf);
    }

    public int WriteFile(byte[] id, int offset, int wlen, byte[]data) {
        return coverCard.WriteFile(id, offset, wlen, data);
    }

    public int ReadCert(byte[] fid, byte[] outcert, int[] certLen) {
        return coverCard.ReadCert(fid, outcert, certLen);
    }

    public int WriteCert(byte[] fid, byte[] incert, int certLen) {
        return coverCard.WriteCert(fid, incert, certLen) ;
    }

    public int ReadRsaPubKey(byte[] id, XDJA_RSA_PUBKEY pubkey) {
        com.ralvalor.cc.XDJA_RSA_PUBKEY _pubkey = new com.ralvalor.cc.XDJA_RSA_PUBKEY();
        int ret = coverCard.ReadRsaPubKey(id, _pubkey);
        if (ret == 0) {
            pubkey.bits = _pubkey.bits;
            pubkey.e = _pubkey.e;
            // The modulus copy is fixed at 256 bytes whatever bits says, so pubkey.m needs 256
            // bytes even for a smaller key.
            System.arraycopy(_pubkey.m, 0, pubkey.m, 0, 256);
        }
        return ret;
    }

    /**
     * Write methods only convert the caller's structure. The card's status is the whole result.
     */
    public int WriteRsaPubKey(byte[] id, XDJA_RSA_PUBKEY pubkey) {
        com.ralvalor.cc.XDJA_RSA_PUBKEY _pubkey = new com.ralvalor.cc.XDJA_RSA_PUBKEY(
                pubkey.bits, pubkey.m, pubkey.e);
        return coverCard.WriteRsaPubKey(id, _pubkey);
    }

    public int WriteRsaPriKey(byte[] id, XDJA_RSA_PRIKEY prikey) {
        com.ralvalor.cc.XDJA_RSA_PRIKEY _prikey = new com.ralvalor.cc.XDJA_RSA_PRIKEY(
                prikey.bits, prikey.p, prikey.q, prikey.dp, prikey.dq, prikey.ce);
        return coverCard.WriteRsaPriKey(id, _prikey);
    }

    public int ReadSm2PubKey(byte[] id, XDJA_SM2_PUBKEY sm2pubkey) {
        com.ralvalor.cc.XDJA_SM2_PUBKEY _sm2pubkey = new com.ralvalor.cc.XDJA_SM2_PUBKEY();
        int ret = coverCard.ReadSm2PubKey(id, _sm2pubkey);
        if (ret == 0) {
            // Each coordinate is copied as exactly 32 bytes, so both target arrays need at least
            // 32.
            System.arraycopy(_sm2pubkey.x, 0, sm2pubkey.x, 0, 32);
            System.arraycopy(_sm2pubkey.y, 0, sm2pubkey.y, 0, 32);
        }
        return ret ;
    }


    public int WriteSm2PubKey(byte[] id, XDJA_SM2_PUBKEY pubkey) {
        com.ralvalor.cc.XDJA_SM2_PUBKEY _pubkey = new com.ralvalor.cc.XDJA_SM2_PUBKEY(
                pubkey.x, pubkey.y);
        return coverCard.WriteSm2PubKey(id, _pubkey);
    }

    public int WriteSm2PriKey(byte[] id, XDJA_SM2_PRIKEY prikey) {
        com.ralvalor.cc.XDJA_SM2_PRIKEY _prikey = new com.ralvalor.cc.XDJA_SM2_PRIKEY(prikey.d);
        return coverCard.WriteSm2PriKey(id, _prikey);
    }

    /**
     * Calculates with a key the caller supplies. The overload below names a key stored on the card
     * by id.
     */
    public int RSAPubKeyCalc(XDJA_RSA_PUBKEY pubkey, byte[] InData, int InDataLen,
                                 byte[] OutData, int[] OutDataLen) {
        com.ralvalor.cc.XDJA_RSA_PUBKEY _pubkey = new com.ralvalor.cc.XDJA_RSA_PUBKEY(
                pubkey.bits, pubkey.m, pubkey.e
                );
        return coverCard.RSAPubKeyCalc(_pubkey, InData, InDataLen, OutData, OutDataLen);
    }

    public int RSAPubKeyCalc(byte[] id, int bits, byte[] InData, int InDataLen,
                                 byte[] OutData, int[] OutDataLen){
        return coverCard.RSAPubKeyCalc(id, bits, InData, InDataLen, OutData, OutDataLen);
    }

    public int RSAPriKeyCalc(byte[] id, int bits, byte[] InData, int InDataLen,
                                 byte[] OutData, int[] OutDataLen) {
        return coverCard.RSAPriKeyCalc(id, bits, InData, InDataLen, OutData, OutDataLen);
    }

    public int RSASign(byte[] id, int alg, int rst,byte[] data, int len,
                           byte[] signature, int[] signatureLen) {
        // Arguments go to the card unchanged. alg and rst are not checked here.
        return coverCard.RSASign(id,  alg, rst,data, len, signature, signatureLen);
    }

    public int RSASignVerify(byte[] id, int alg, int rst,byte[] data, int len,
                                 byte[] signature, int signatureLen) {
        return coverCard.RSASignVerify(id,  alg,  rst, data, len, signature, signatureLen);
    }
    public int GenRSAKeyPair(int alg, byte[] pubkeyid, byte[] prikeyid) {
        // The card places the new pair under the two given ids. This method stores nothing.
        return coverCard.GenRSAKeyPair(alg,pubkeyid, prikeyid);
    }

    public int GenSM2KeyPair(byte[] pubkeyid, byte[] prikeyid) {
        return coverCard.GenSM2KeyPair( pubkeyid,prikeyid);
    }

    public int SetSM2Id(byte[] sm2Id, int len) {
        return coverCard.SetSM2Id(sm2Id, len);
    }
    public int GetSM2Id(byte[] sm2Id, int[] len) {
        return coverCard.GetSM2Id(sm2Id, len);
    }

    public int SetSM2Param(XDJA_SM2_PARAM param) {
        com.ralvalor.cc.XDJA_SM2_PARAM _param = new com.ralvalor.cc.XDJA_SM2_PARAM(
                param.p, param.a, param.b, param.n, param.x, param.y);
        return coverCard.SetSM2Param(_param);
    }

    /**
     * Copies six 32-byte fields on success. An array shorter than 32 bytes throws at its copy,
     * after the earlier fields have already been filled.
     */
    public int GetSM2Param(XDJA_SM2_PARAM param) {
        com.ralvalor.cc.XDJA_SM2_PARAM _param = new com.ralvalor.cc.XDJA_SM2_PARAM();
        int ret = coverCard.GetSM2Param(_param);
        if (ret == 0) {
            System.arraycopy(_param.p, 0, param.p, 0, 32);
            System.arraycopy(_param.a, 0, param.a, 0, 32);
            System.arraycopy(_param.b, 0, param.b, 0, 32);
            System.arraycopy(_param.n, 0, param.n, 0, 32);
            System.arraycopy(_param.x, 0, param.x, 0, 32);
            System.arraycopy(_param.y, 0, param.y, 0, 32);
        }
        return ret;
    }

    public int SM2Encrypt(XDJA_SM2_PUBKEY pubkey, byte[] InData, int InDataLen,
                              byte[] OutData, int[] OutDataLen) {
        // 值类型, 防止被修改
        com.ralvalor.cc.XDJA_SM2_PUBKEY _pubkey = new com.ralvalor.cc.XDJA_SM2_PUBKEY();
        System.arraycopy(pubkey.x, 0, _pubkey.x, 0, 32);
        System.arraycopy(pubkey.y, 0, _pubkey.y, 0, 32);
        return coverCard.SM2Encrypt(_pubkey, InData, InDataLen, OutData, OutDataLen);
    }

    // reorders the card's 04|C1|C2|C3 output into C1|C3|len|C2
    public int SM2EncryptGM(XDJA_SM2_PUBKEY pubkey, byte[] InData, int InDataLen,
                              byte[] OutData, int[] OutDataLen) {
        int ret = 0;
        int[] datalen = new int[1];
        // Card output for n input bytes is 1+64+n+32 = 97+n bytes, which sizes this scratch
        // buffer. For example, 16 input bytes give 113.
        byte[] outdata = new byte[97+InDataLen];
        com.ralvalor.cc.XDJA_SM2_PUBKEY _pubkey = new com.ralvalor.cc.XDJA_SM2_PUBKEY();
        //值类型, 防止被修改
        System.arraycopy(pubkey.x, 0, _pubkey.x, 0, 32);
        System.arraycopy(pubkey.y, 0, _pubkey.y, 0, 32);

        // The card reports its output length in datalen[0], and every offset below is taken from
        // it rather than from InDataLen.
        ret = coverCard.SM2Encrypt(_pubkey, InData, InDataLen, outdata, datalen);
        if(0 != ret){
            return ret;
        }
        //c1
         System.arraycopy(outdata,1,OutData,0,64);
         OutDataLen[0] = 64;
        //c3
        System.arraycopy(outdata,datalen[0]-32,OutData,OutDataLen[0],32);
        OutDataLen[0] += 32;
        //c2
        int  bufferlength = datalen[0]-97;
        // The length field takes four bytes and holds the whole C2 length, low byte first.
        OutData[OutDataLen[0]] = (byte) bufferlength ;
        OutData[OutDataLen[0]+1] = (byte) (bufferlength >> 8);
        OutData[OutDataLen[0]+2] = (byte) (bufferlength >> 16);
        OutData[OutDataLen[0]+3] = (byte) (bufferlength >> 24);
        OutDataLen[0] += 4;
        // C2 starts right after C1, at index 65. The result totals 64+32+4+C2 = datalen+3 bytes,
        // 116 in the example, so OutData needs that much room.
        System.arraycopy(outdata,65,OutData,OutDataLen[0],datalen[0]-97);
        OutDataLen[0] += datalen[0]-97;

        return ret;
    }


    public int SM2Encrypt(byte[] id, byte[] InData, int InDataLen,
                              byte[] OutData, int[] OutDataLen){
        return coverCard.SM2Encrypt(id, InData, InDataLen, OutData, OutDataLen);
    }

    // reorders the card's 04|C1|C2|C3 output into C1|C3|len|C2
    public int SM2EncryptGM(byte[] id, byte[] InData, int InDataLen,
                              byte[] OutData, int[] OutDataLen){
        // Same rearrangement as the overload that takes a key structure, here with a key stored on
        // the card under id. Offsets and sizes are identical.
        int ret = 0;
        int[] datalen = new int[1];
        byte[] outdata = new byte[97+InDataLen];
        ret = coverCard.SM2Encrypt(id, InData, InDataLen, outdata, datalen);
        if(0 != ret){
            return ret;
        }

        //c1
        System.arraycopy(outdata,1,OutData,0,64);
        OutDataLen[0] = 64;
        //c3
        System.arraycopy(outdata,datalen[0]-32,OutData,OutDataLen[0],32);
        OutDataLen[0] += 32;
        //c2
        int  bufferlength = datalen[0]-97;
        OutData[OutDataLen[0]] = (byte) bufferlength ;
        OutData[OutDataLen[0]+1] = (byte) (bufferlength >> 8);
        OutData[OutDataLen[0]+2] = (byte) (bufferlength >> 16);
        OutData[OutDataLen[0]+3] = (byte) (bufferlength >> 24);
        OutDataLen[0] += 4;
        System.arraycopy(outdata,65,OutData,OutDataLen[0],datalen[0]-97);
        OutDataLen[0] += datalen[0]-97;
        return ret;
    }
    public int SM2Decrypt(byte[] id, byte[] InData, int InDataLen,
                              byte[] OutData, int[] OutDataLen) {
        return coverCard.SM2Decrypt(id, InData, InDataLen, OutData, OutDataLen);
    }
    // rebuilds 04|C1|C2|C3 from C1|C3|len|C2 before decrypting on the card
    public int SM2DecryptGM(byte[] id, byte[] InData, int InDataLen,
                            byte[] OutData, int[] OutDataLen) {
        int ret = 0;
        int inbufferlen = 0;
        // The rebuilt data is InDataLen-3 bytes (1+64+C2+32, with C2 = InDataLen-100). Only
        // inbufferlen bytes are passed on, so the last three bytes of the buffer are not sent.
        byte[] inbuffer = new byte[InDataLen];
        // Restores the leading byte that SM2EncryptGM leaves out.
        inbuffer[0] = 0x04;
        inbufferlen++;
        System.arraycopy(InData,0,inbuffer,inbufferlen,64);
        inbufferlen += 64;
        // C2 length comes from InDataLen-100, not from the four-byte field at InData[96..100),
        // which is skipped. InDataLen must be at least 100. For 116 bytes, C2 is InData[100..116).
        System.arraycopy(InData,100,inbuffer,inbufferlen,InDataLen-100);
        inbufferlen += InDataLen-100;
        // C3 sits at InData[64..96) and goes last, giving 113 bytes in the card's order for a
        // 116-byte input.
        System.arraycopy(InData,64,inbuffer,inbufferlen,32);
        inbufferlen += 32;
        ret = coverCard.SM2Decrypt(id, inbuffer, inbufferlen, OutData, OutDataLen);
        return ret;
    }

    public int SM2Sign(byte[] pubkeyid, byte[] prikeyid, int flag, byte[] data, int len,
                           byte[] signature, int[] signatureLen) {
        // Both key ids and flag go to the card unchanged. The signature length comes back through
        // signatureLen.
        return coverCard.SM2Sign(pubkeyid, prikeyid,  flag,data, len, signature,
                signatureLen);
    }

    public int SM2SignVerify(byte[] pubkeyid, int flag, byte[] data, int len,
                                 byte[] signature, int signatureLen) {
        return coverCard.SM2SignVerify(pubkeyid, flag, data, len,
                signature, signatureLen);
    }

    /**
     * Verifies with coordinates the caller supplies, 32 bytes each, instead of a key stored on the
     * card as in the overload above.
     */
    public int SM2SignVerify(XDJA_SM2_PUBKEY pubkey, int flag, byte[] data, int len,
                                 byte[] signature, int signatureLen) {

        com.ralvalor.cc.XDJA_SM2_PUBKEY _pubkey = new com.ralvalor.cc.XDJA_SM2_PUBKEY();
        //值类型, 防止被修改
        System.arraycopy(pubkey.x, 0, _pubkey.x, 0, 32);
        System.arraycopy(pubkey.y, 0, _pubkey.y, 0, 32);
        return coverCard.SM2SignVerify(_pubkey, flag, data, len,
                signature, signatureLen);
    }

    //xdja private key
    public int SM4(byte[] indata, int datalen, int flag, byte[] outdata,
                   int[] outputLen,byte keyID,byte[] iv) {
        // Takes a one-byte keyID and reports the output length in outputLen. SM4KEY instead takes
        // keyMaterial and has no length output.
        return coverCard.SM4(indata, datalen, flag,
                outdata, outputLen, keyID, iv);
    }

    public int SM4KEY(byte[] keyMaterial, byte[] indata, int datalen, int en_flag,
                      byte[] outdata, byte[] iv) {
        return coverCard.SM4KEY(keyMaterial, indata, datalen, en_flag,
                outdata,
                iv);
    }

    public int SM1(byte[] indata, int datalen, int en_flag,
                       byte[] outdata, byte keyID,byte[] iv) {
        // Same parameter pattern as SM4 but with no output-length argument. All values go to the
        // card unchanged.
        return coverCard.SM1(indata, datalen, en_flag,
                outdata,  keyID, iv);
    }

    public int SM1KEY(byte[] keyMaterial, byte[] indata, int datalen, int en_flag,
                        byte[] outdata, byte[] iv) {
        // Key bytes come from keyMaterial, and the card's status is returned as is.
        return coverCard.SM1KEY(keyMaterial, indata, datalen, en_flag,
                outdata,
                iv);
    }
}
