/*
 * Performs SM2 public-key encryption, decryption, signing and verification over the curve held in
 * namedEllipse. Keys arrive either as Base64 strings or as JCA EC key objects. Each public-key
 * method first normalises the decoded key into a 65-byte array: 0x04, then X, then Y. Each
 * private-key method normalises its key to 32 bytes. The key is then handed to a new SM2Encrypt,
 * SM2EncryptGB or ECSM2Signer built on the same curve. The only state kept between calls is the
 * curve, so one instance can serve any mix of keys.
 */
package com.ralvalor.cssp.sm2cipher.sm2.cipher;

import com.ralvalor.cssp.sm2cipher.ec.IntegerConverter;
import com.ralvalor.cssp.sm2cipher.ec.NamedEllipse;
import com.ralvalor.cssp.sm2cipher.sm2.ISM2Cipher;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * SM2加解密及签名验签实现
 *
 */
public class SM2CipherImpl implements ISM2Cipher {
    /**
     * Curve parameters passed to every engine this class creates; both constructors assign it and
     * it is not reassigned afterwards.
     */
    private NamedEllipse namedEllipse;

    /**
     * 使用默认曲线参数
     */
    public SM2CipherImpl() {
        this.namedEllipse = new NamedEllipse();
    }

    /**
     * 使用指定曲线参数，为null时使用默认曲线参数
     * @param namedEllipse 曲线参数
     */
    public SM2CipherImpl(NamedEllipse namedEllipse) {
        // A null argument is replaced here, so namedEllipse is never null once construction
        // finishes.
        if (namedEllipse == null) {
            namedEllipse = new NamedEllipse();
        }
        this.namedEllipse = namedEllipse;
    }

    /**
     * 使用公钥加密
     */
    @Override
    public byte[] encrypt(String pubkeyBase64, byte[] plainText) {

        // Only the key is mandatory; an empty or null plaintext is not an error and yields null
        // just below.
        if (pubkeyBase64 == null || pubkeyBase64.equals("")) {
            throw new RuntimeException("param error: pubkey is not allowed to be empty");
        }

        if (plainText == null || plainText.length <= 0) {
            return null;
        }

        byte[] cipherText = null, result = null;
        byte[] keyData = new byte[65];
        byte[] base64Key = Base64Util.decode(pubkeyBase64.getBytes());
        try {
            // Decoded key lengths map onto the 65-byte point as follows. Any length of 65 or more
            // takes the last 65 bytes, so a 91-byte X.509 form skips its first 26 bytes and a
            // 70-byte input skips 5. Exactly 64 bytes is taken as raw X and Y and gets the 0x04
            // prefix. Anything shorter is rejected.
            if (base64Key.length >= 91) { //标准X509编码后数据长度
                System.arraycopy(base64Key, base64Key.length - 65, keyData, 0, 65);
            } else if (base64Key.length >= 65) {
                System.arraycopy(base64Key, base64Key.length - 65, keyData, 0, 65);
            } else if (base64Key.length == 64) {
                keyData[0] = 0x04;
                System.arraycopy(base64Key, 0, keyData, 1, 64);
            } else {
                throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
            }
        } catch (Exception e) {
            throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
        }
        SM2Encrypt encrypt;
        encrypt = new SM2Encrypt(namedEllipse);
        cipherText = encrypt.pubkeyEncrypt(plainText, keyData);


        // The caller gets a separate copy of what pubkeyEncrypt produced; a null or zero-length
        // engine result becomes null.
        if (cipherText != null && cipherText.length > 0) {
            result = new byte[cipherText.length];
            System.arraycopy(cipherText, 0, result, 0, cipherText.length);
            return result;
        } else {
            return null;
        }
    }

    /**
     * 使用私钥解密
     */
    @Override
    public byte[] decrypt(String privateBase64, byte[] cipherText) {

        if (privateBase64 == null || privateBase64.equals("")) {
            throw new RuntimeException("param error: private key is not allowed to be empty");
        }
        // Null or empty ciphertext returns null. A non-empty one under 97 bytes is rejected before
        // the private key is decoded.
        if (cipherText != null && cipherText.length > 0) {

            if (cipherText.length < 97) {
                throw new RuntimeException("faltal error when decpty data. reason: invalid format of cipherText");
            }
        } else {
            return null;
        }

        byte[] result = null;
        byte[] prikey = Base64Util.decode(privateBase64);
        byte[] prikeyvalue = new byte[32];
        // The private key must decode to 32 or 33 bytes; for 33 bytes prikeyvalue receives bytes 1
        // to 32, dropping the first.
        if (prikey != null && (prikey.length == 32 || prikey.length == 33)) {
            System.arraycopy(prikey, prikey.length - 32, prikeyvalue, 0, 32);
            SM2Encrypt decrypt = new SM2Encrypt(namedEllipse);
            result = decrypt.privateKeyDecrypt(cipherText, prikey);
        } else {
            throw new RuntimeException("faltal error when decpty data. reason: invalid private key, prikey key must be 32 byte");
        }

        return result;
    }

    /**
     * SM2签名接口实现
     * sign: 根据私钥，对指定数据生成签名
     */
    @Override
    public BigInteger[] sign(String prikeyBase64, byte[] message) {
        if (prikeyBase64 == null || prikeyBase64.equals("")) {
            throw new RuntimeException("param error: private key is not allowed to be empty");
        }
        if (message == null || message.length <= 0) {
            return null;
        }

        // Unlike decrypt, the Base64 text is decoded from its bytes rather than from the string
        // itself.
        byte[] prikey = Base64Util.decode(prikeyBase64.getBytes());
        byte[] priKeyData = new byte[32];

        // Same 32-or-33-byte rule as decrypt. The bytes are read as an unsigned integer and
        // re-encoded into the 32-byte array the signer expects, and any conversion failure becomes
        // an invalid-key error.
        if (prikey != null && (prikey.length == 32 || prikey.length == 33)) {
            try {
                IntegerConverter converter = new IntegerConverter();
                priKeyData = converter.integerToBytes(new BigInteger(1, prikey), 32);
            } catch (Exception e) {
                throw new RuntimeException("fatal error when sign data. reason: private key is invalid");
            }
        } else {
            throw new RuntimeException("faltal error when sign data. reason: invalid private key, prikey key must be 32 byte");
        }

        // init with true puts the signer in signing mode with the private scalar; the verify
        // methods use false with the 65-byte public point instead.
        ECSM2Signer signer = new ECSM2Signer(namedEllipse);
        signer.init(true, priKeyData);
        // The ECPrivateKey overload of sign reads index 0 of this array as r and index 1 as s.
        return signer.generateSignature(message);
    }

    /**
     * SM2验签接口实现
     */
    @Override
    public boolean verify(String pubkeyBase64, BigInteger[] rs, byte[] message) {

        if (pubkeyBase64 == null || pubkeyBase64.equals("")) {
            throw new RuntimeException("param error: pubkey is not allowed to be empty");
        }
        // A missing signature, or one without exactly two parts, counts as a failed check rather
        // than an error.
        if (rs == null || rs.length != 2) {
            return false;
        }

        byte[] keyData = new byte[65];

        try {
            byte[] base64Key = Base64Util.decode(pubkeyBase64.getBytes());

            // Same normalisation as encrypt, but here the decode call sits inside the try as well,
            // so a decoding exception also becomes the invalid-pubkey error.
            if (base64Key.length >= 91) { //标准X509编码后数据长度
                System.arraycopy(base64Key, base64Key.length - 65, keyData, 0, 65);
            } else if (base64Key.length >= 65) {
                System.arraycopy(base64Key, base64Key.length - 65, keyData, 0, 65);
            } else if (base64Key.length == 64) {
                keyData[0] = 0x04;
                System.arraycopy(base64Key, 0, keyData, 1, 64);
            } else {
                throw new RuntimeException("fatal error when verify signature. reason: pubkey is invalid");
            }
        } catch (Exception e) {
            throw new RuntimeException("fatal error when verify signature. reason: pubkey is invalid");
        }

        ECSM2Signer signer = new ECSM2Signer(namedEllipse);
        signer.init(false, keyData);
        return signer.verifySignature(message, rs[0], rs[1]);
    }

    /**
     * 使用公钥加密
     * GB标准的实现结果
     */
    @Override
    public byte[] encrypt_gb(String pubkeyBase64, byte[] plainText) {
        // Key checks and the 65-byte normalisation match encrypt; only the engine differs,
        // SM2EncryptGB in place of SM2Encrypt.
        if (pubkeyBase64 == null || pubkeyBase64.equals("")) {
            throw new RuntimeException("param error: pubkey is not allowed to be empty");
        }
        if (plainText == null || plainText.length <= 0) {
            return null;
        }

        byte[] cipherText = null, result = null;

        byte[] keyData = new byte[65];
        byte[] base64Key = Base64Util.decode(pubkeyBase64.getBytes());
        try {
            if (base64Key.length >= 91) { //标准X509编码后数据长度
                System.arraycopy(base64Key, base64Key.length - 65, keyData, 0, 65);
            } else if (base64Key.length >= 65) {
                System.arraycopy(base64Key, base64Key.length - 65, keyData, 0, 65);
            } else if (base64Key.length == 64) {
                keyData[0] = 0x04;
                System.arraycopy(base64Key, 0, keyData, 1, 64);
            } else {
                throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
            }
        } catch (Exception e) {
            throw new RuntimeException("fatal error when encrpty data. reason: pubkey is invalid");
        }

        SM2EncryptGB encrypt;
        encrypt = new SM2EncryptGB(namedEllipse);
        cipherText = encrypt.pubkeyEncrypt(plainText, keyData);

        // A null or empty engine result leaves result null, which is what the caller receives.
        if (cipherText != null && cipherText.length > 0) {
            result = new byte[cipherText.length];
            System.arraycopy(cipherText, 0, result, 0, cipherText.length);
        }

        return result;
    }

    /**
     * 使用私钥解密
     * GB标准的实现结果
     */
    @Override
    public byte[] decrypt_gb(String privateBase64, byte[] cipherText) {

        if (privateBase64 == null || privateBase64.equals("")) {
            throw new RuntimeException("param error: private key is not allowed to be empty");
        }
        if (cipherText != null && cipherText.length > 0) {

            // GB ciphertext must be at least 100 bytes. The key must decode to exactly 32 bytes,
            // so a 33-byte key that decrypt accepts is rejected here.
            if (cipherText.length < 100) {
                throw new RuntimeException("faltal error when decpty data. reason: invalid format of cipherText");
            }
        } else {
            return null;
        }

        byte[] result = null;
        byte[] prikey = Base64Util.decode(privateBase64);
        byte[] prikeyvalue = new byte[32];
        if (prikey != null && prikey.length == 32) {
            System.arraycopy(prikey, 0, prikeyvalue, 0, 32);
            SM2EncryptGB decrypt = new SM2EncryptGB(namedEllipse);
            result = decrypt.privateKeyDecrypt(cipherText, prikey);
        } else {
            throw new RuntimeException("faltal error when decpty data. reason: invalid private key, prikey key must be 32 byte");
        }

        return result;
    }

    /**
     * 使用ECPrivateKey签名，返回r、s拼接的64字节签名值
     */
    @Override
    public byte[] sign(ECPrivateKey privateKey, byte[] message) {

        // A null key throws, while a null or empty message returns null without touching the key.
        if (privateKey == null) {
            throw new RuntimeException("param error: privateKey is not allowed to be empty");
        }
        byte[] result = new byte[64];
        byte[] rData = null, sData = null;

        if (message == null || message.length <= 0) {
            return null;
        }
        BigInteger[] rs;
        // The private scalar is taken from getS() through its hex text. BigInteger writes hex
        // without leading zeros, so a scalar whose top byte is zero produces fewer hex digits.
        byte[] priKeyData = ConvertUtil.hexStringToBytes(privateKey.getS().toString(16));

        ECSM2Signer signer = new ECSM2Signer(namedEllipse);
        signer.init(true, priKeyData);
        rs = signer.generateSignature(message);
        rData = ConvertUtil.hexStringToBytes(rs[0].toString(16));
        // r and s are right-aligned into the two 32-byte halves of result, with leading zeros
        // kept. For example, a 31-byte r is copied to offsets 1 through 31, and byte 0 stays 0.
        System.arraycopy(rData, 0, result, 32 - rData.length, rData.length);
        sData = ConvertUtil.hexStringToBytes(rs[1].toString(16));
        System.arraycopy(sData, 0, result, 64 - sData.length, sData.length);

        return result;
    }

    /**
     * Checks a 64-byte signature of r followed by s against an ECPublicKey, which is the byte
     * layout the ECPrivateKey sign above produces.
     */
    @Override
    public boolean verify(ECPublicKey publicKey, byte[] signDate, byte[] message) {
        if (publicKey == null || signDate == null || message == null) {
            throw new RuntimeException("param error: publicKey, signDate, message is not allowed to be empty");
        }
        byte[] keyData = new byte[65];

        // The point is rebuilt as 0x04 followed by X and Y, each encoded to 32 bytes, giving the
        // same layout the string-key methods pass to the signer.
        keyData[0] = 0x04;
        try {
            IntegerConverter converter = new IntegerConverter();
            System.arraycopy(converter.integerToBytes(publicKey.getW().getAffineX(), 32), 0, keyData, 1, 32);
            System.arraycopy(converter.integerToBytes(publicKey.getW().getAffineY(), 32), 0, keyData, 33, 32);
        } catch (Exception e) {
            throw new RuntimeException("fatal error when verify signature. reason: pubkey is invalid");
        }

        // Only exactly 64 bytes are accepted: bytes 0 to 31 become r and bytes 32 to 63 become s.
        if (signDate == null || signDate.length != 64) {
            throw new RuntimeException("fatal error when verify signature. reason: signDate is not 64");
        }

        byte[] rByte = new byte[32], sByte = new byte[32];
        System.arraycopy(signDate, 0, rByte, 0, 32);
        System.arraycopy(signDate, 32, sByte, 0, 32);
        // Each half is parsed from its hex text as a non-negative number, so a set top bit in the
        // first byte cannot make r or s negative.
        BigInteger r = new BigInteger(ConvertUtil.bytesToHexString(rByte), 16),
                s = new BigInteger(ConvertUtil.bytesToHexString(sByte), 16);

        ECSM2Signer signer = new ECSM2Signer(namedEllipse);
        signer.init(false, keyData);
        return signer.verifySignature(message, r, s);
    }

}
