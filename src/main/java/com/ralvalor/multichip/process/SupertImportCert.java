/*
 * Imports certificates into a numbered container on the device reached through the binder, along
 * with an SM2 exchange key pair for double certificates. importCertOther first checks that the
 * required Bundle keys are present and that version, certType and certAlg are valid. It then
 * verifies the PIN and creates the container, accepting one that already exists. Next it writes
 * the material through the handler for the certificate type, and finally updates the container's
 * algorithm and type. Each outcome is a (code, info) pair, where 0 means success.
 */
package com.ralvalor.multichip.process;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.covercard.HexUtils;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.skfapi.EccCipherBlob;
import com.ralvalor.skfapi.EccPublicKeyBlob;
import com.ralvalor.skfapi.EnvelopedKeyBlob;

import java.util.Arrays;

/**
 * <pre>
 * 功能描述: 证书导入
 * </pre>
 */

public class SupertImportCert {

    private final static String TAG = "ImportCertLog";

    /**
     * Suffix appended to a field name in "missing value" messages, e.g. "signCert lost.".
     */
    private static final String LOST = " lost.";

    public SupertImportCert() {
    }

    /**
     * Wraps importCertOther's pair into a Bundle, with the code under "ret" and the detail text
     * under "info".
     */
    public Bundle importCert(SuperJniApiBinder binder, Bundle data) {
        Bundle result = new Bundle();
        Pair<Integer, String> pair = importCertOther(binder, data);
        result.putInt("ret", pair.first);
        result.putString("info", pair.second);
        return result;
    }


    /**
     * Codes are -2001 missing key, -2002 bad version, -2003 bad type or algorithm, -2004 PIN
     * rejected (info holds the device code), -2005 create failed, -2007 update failed, and -2013
     * any exception. The handlers add -2006 and -2008 to -2012. The PIN is verified before the
     * container is touched, and the container is updated only after its keys and certificates are
     * written.
     */
    public Pair<Integer, String> importCertOther(SuperJniApiBinder binder, Bundle data) {

        try {

            // 参数存在性检测
            if (!checkContainsKey(data)) {
                return Pair.create(-2001, "");
            }

            //参数有效性检测
            Pair<Integer, String> checkParamResult = checkParam(data);
            if (checkParamResult != null) {
                return checkParamResult;
            }


            //证书类型，1-单签名证书，2-双证书，3-单交换证书
            int certType = data.getInt("certType");
            //证书算法，1-RSA，2-SM2
            int certAlg = data.getInt("certAlg");
            //容器口令/操作密钥
            String pin = data.getString("pin");
            //容器角色
            int role = data.getInt("role");

            //校验用户PIN码
            int ret = binder.VerifyPIN(binder.mHandle, role, pin.getBytes(), pin.length());
            if (ret != 0) {
                return Pair.create(-2004, ret + "");
            }

            //容器NO
            int containerNo = data.getInt("containerNo");
            //容器名称
            String containerName = "content " + containerNo;

            SuperHandleContainer handleContainer = new SuperHandleContainer();
            //创建容器，-23 表示容器已存在
            ret = handleContainer.createContainer(binder, containerNo, containerName);
            // A return of -23 means the container already exists, so the import proceeds into it.
            if (ret != 0 && ret != -23) {
                return Pair.create(-2005, ret + "");
            }

            // Each handler returns null on success and a failure pair otherwise. checkParam has
            // already limited certType to 1, 2 or 3.
            if (certType == 2) {
                Pair<Integer, String> pair = handleDoubleCert(binder, data, certAlg, containerNo);
                if (pair != null) {
                    return pair;
                }
            } else if (certType == 1) {
                Pair<Integer, String> pair = handleSingleSignCert(binder, data, certAlg, containerNo);
                if (pair != null) {
                    return pair;
                }
            } else if (certType == 3) {
                Pair<Integer, String> pair = handleSingleExchangeCert(binder, data, certAlg, containerNo);
                if (pair != null) {
                    return pair;
                }
            }

            // Maps the request codes to those passed to updateContainer: certAlg 2 gives 0 and
            // certAlg 1 gives 1; certType 1 gives 0, 3 gives 1 and 2 gives 2.
            int alg;
            if (certAlg == 2) {
                alg = 0;
            } else {
                alg = 1;
            }

            int type;
            if (certType == 1) {
                type = 0;
            } else if (certType == 3) {
                type = 1;
            } else {
                type = 2;
            }


            //更新容器
            ret = handleContainer.updateContainer(binder, containerNo, alg, type);
            if (ret != 0) {
                return Pair.create(-2007, ret + "");
            }

            return Pair.create(0, "");

        } catch (Exception e) {
            e.printStackTrace();
            return Pair.create(-2013, "");
        }
    }


    /**
     * Checks only that the keys exist, not that their values are non-null. "dataType" is required
     * for every certType, while the double-certificate fields are checked later in
     * handleDoubleCert and writeSM2DoubleCert.
     */
    private boolean checkContainsKey(Bundle data) {
        if (!(data.containsKey("version") &&
                data.containsKey("certType") &&
                data.containsKey("certAlg") &&
                data.containsKey("signCert") &&
                data.containsKey("dataType") &&
                data.containsKey("pin") &&
                data.containsKey("role") &&
                data.containsKey("containerNo"))) {
            return false;
        }
        return true;
    }


    /**
     * 简要描述: 参数校验
     */
    private Pair<Integer, String> checkParam(Bundle data) {

        //版本
        int version = data.getInt("version");
        // Returns null when every check passes, otherwise a failure pair. Bundle.getInt yields 0
        // for an absent or wrongly typed entry, and 0 fails all three checks.
        if (version != 1) {
            return Pair.create(-2002, "Service support version is 1");
        }

        int certType = data.getInt("certType");
        int certAlg = data.getInt("certAlg");

        if (certType != 1 && certType != 2 && certType != 3) {
            return Pair.create(-2003, "ImportCert type error: " + certType);
        }

        if (certAlg != 1 && certAlg != 2) {
            return Pair.create(-2003, "ImportCert alg error: " + certAlg);
        }
        return null;
    }


    /**
     * 简要描述: 双证书导入
     */
    private Pair<Integer, String> handleDoubleCert(SuperJniApiBinder binder, Bundle data, int certAlg, int containerNo)
            throws RemoteException {

        //双证书，只支持SM2加密。
        if (certAlg != 2) {
            return Pair.create(-2006, "");
        }

        //数据类型，1-SKF结构，2-常规数据
        int dataType = data.getInt("dataType");

        byte[] exchangePriKey;
        byte[] exchangePubKey;
        byte[] exchangeCert;
        byte[] signCert;

        // With dataType 1, the exchange key arrives as an SKF enveloped blob and is unwrapped on
        // the device. With dataType 2, raw key bytes and certificates are taken from the Bundle as
        // given. Null values from either path are reported by writeSM2DoubleCert.
        if (dataType == 1) {
            byte[] envelopedKeyBytes = data.getByteArray("envelopedKey");
            if (envelopedKeyBytes == null) {
                return Pair.create(-2001, "envelopedKey" + LOST);
            }
            EnvelopedKeyBlob envelopedKey = getEnvelopedKeyBlob(envelopedKeyBytes);
            if (envelopedKey == null) {
                return Pair.create(-2012, "Analysis envelopedKey error.");
            }
            // The envelope is decrypted with the signing private key of the same container, so
            // that key must already be on the device for an SKF import to succeed.
            byte[] signPriFid = Arithmetic.getSignPriKeyFid(containerNo);

            //加密私钥，用签名私钥解密
            exchangePriKey = getDecPriKey(binder, envelopedKey, signPriFid);
            // getDecPriKey returns an empty array rather than null on failure, hence the length
            // check.
            if (exchangePriKey == null || exchangePriKey.length == 0) {
                return Pair.create(-2012, "Analysis exchangePriKey error.");
            }

            //加密公钥
            exchangePubKey = getPubKey(envelopedKey);
            if (exchangePubKey == null) {
                return Pair.create(-2012, "Analysis exchangePubKey error.");
            }

            // exchangeCert may be null here; writeSM2DoubleCert reports that as -2003.
            exchangeCert = data.getByteArray("exchangeCert");
            signCert = data.getByteArray("signCert");

        } else if (dataType == 2) {
            //加密私钥
            exchangePriKey = data.getByteArray("exchangePriKey");
            //加密公钥
            exchangePubKey = data.getByteArray("exchangePubKey");
            exchangeCert = data.getByteArray("exchangeCert");
            signCert = data.getByteArray("signCert");
        } else {
            return Pair.create(-2003, "ImportCert is double cert,but dataType is neither SKF nor NORMAL!");
        }

        Pair<Integer, String> writeCertPair = writeSM2DoubleCert(binder, containerNo, exchangePubKey, exchangePriKey, exchangeCert, signCert);
        if (writeCertPair.first != 0) {
            return writeCertPair;
        }

        return null;
    }


    /**
     * 简要描述: 单签名证书导入
     */
    private Pair<Integer, String> handleSingleSignCert(SuperJniApiBinder binder, Bundle data, int certAlg, int containerNo)
            throws RemoteException {
        // A null "signCert" value passes checkContainsKey but throws at signCert.length, which
        // importCertOther turns into -2013. The certAlg test always passes, because checkParam
        // allows only 1 and 2.
        byte[] signCert = data.getByteArray("signCert");
        if (certAlg == 1 || certAlg == 2) {
            byte[] certFid = new byte[2];
            certFid[0] = 0x00;
            // The file id is 00 followed by 44 + 7 * containerNo. Container 0 gives 0x2C and
            // container 2 gives 58 (0x3A). The byte cast wraps sums above 127, so container 12
            // gives 128, stored as -128.
            certFid[1] = (byte) (44 + containerNo * 7);
            int ret = binder.WriteCert(binder.mHandle, certFid, signCert, signCert.length);
            if (ret != 0) {
                return Pair.create(-2011, ret + "");
            }
        } else {
            return Pair.create(-2003, "");
        }

        return null;
    }


    /**
     * 简要描述: 单交换证书导入
     */
    private Pair<Integer, String> handleSingleExchangeCert(SuperJniApiBinder binder, Bundle data, int certAlg, int containerNo)
            throws RemoteException {
        // The exchange certificate is read from the "signCert" entry, the same key the single-sign
        // path uses.
        byte[] signCert = data.getByteArray("signCert");
        if (certAlg == 1 || certAlg == 2) {
            byte[] certFid = new byte[2];
            certFid[0] = 0x00;
            // Same scheme with base 41: container 0 gives 0x29 and container 1 gives 48 (0x30).
            certFid[1] = (byte) (41 + containerNo * 7);
            int ret = binder.WriteCert(binder.mHandle, certFid, signCert, signCert.length);
            if (ret != 0) {
                return Pair.create(-2010, ret + "");
            }
        } else {
            return Pair.create(-2003, "");
        }

        return null;
    }


    /**
     * Writes the exchange public key, the exchange private key, the exchange certificate and the
     * signing certificate, in that order. It returns at the first non-zero device code (-2008 to
     * -2011), and earlier writes are not undone. A null input returns before any write, with -2004
     * for the private key and -2003 for the others.
     */
    private Pair<Integer, String> writeSM2DoubleCert(SuperJniApiBinder binder, int containerNo, byte[] exchangePubKey, byte[] exchangePriKey,
                                                    byte[] exchangeCert, byte[] signCert) throws RemoteException {
        if (exchangePubKey == null) {
            return Pair.create(-2003, "exchangePubKey" + LOST);
        }
        if (exchangePriKey == null) {
            return Pair.create(-2004, "exchangePriKey" + LOST);
        }
        if (exchangeCert == null) {
            return Pair.create(-2003, "exchangeCert" + LOST);
        }
        if (signCert == null) {
            return Pair.create(-2003, "signCert" + LOST);
        }

        byte[] exchangePubFid = Arithmetic.getExchangePubKeyFid(containerNo);
        XDJA_SM2_PUBKEY pubKey = new XDJA_SM2_PUBKEY();
        // exchangePubKey is read as x from byte 0 and y from byte 32, the 64-byte x-then-y form
        // that getPubKey produces.
        System.arraycopy(exchangePubKey, 0, pubKey.x, 0, pubKey.x.length);
        System.arraycopy(exchangePubKey, 32, pubKey.y, 0, pubKey.y.length);
        int ret = binder.WriteSm2PubKey(binder.mHandle, exchangePubFid, pubKey);
        if (ret != 0) {
            return Pair.create(-2008, ret + "");
        }

        byte[] exchangePriFid = Arithmetic.getExchangePriKeyFid(containerNo);
        XDJA_SM2_PRIKEY priKey = new XDJA_SM2_PRIKEY();
        // For a 64-byte key, d is copied from byte 32; any other length is read from byte 0. The
        // SKF path always yields 64 bytes here, because cbEncryptedPriKey is parsed as 64 bytes.
        if (exchangePriKey.length == 64) {
            System.arraycopy(exchangePriKey, 32, priKey.d, 0, priKey.d.length);
        } else {
            System.arraycopy(exchangePriKey, 0, priKey.d, 0, priKey.d.length);
        }

        ret = binder.WriteSm2PriKey(binder.mHandle, exchangePriFid, priKey);
        if (ret != 0) {
            return Pair.create(-2009, ret + "");
        }

        byte[] exchangeCertFid = Arithmetic.getExchangeCertFid(containerNo);
        ret = binder.WriteCert(binder.mHandle, exchangeCertFid, exchangeCert, exchangeCert.length);
        if (ret != 0) {
            return Pair.create(-2010, ret + "");
        }

        byte[] signCertFid = Arithmetic.getSignCertFid(containerNo);
        ret = binder.WriteCert(binder.mHandle, signCertFid, signCert, signCert.length);
        if (ret != 0) {
            return Pair.create(-2011, ret + "");
        }

        // 成功
        return Pair.create(0, "");
    }


    /**
     * Parses an SKF enveloped key from little-endian bytes at fixed offsets: version 0,
     * ulSymmAlgID 4, ulBits 8, cbEncryptedPriKey 12 (64 bytes), pubKey 76 (132 bytes) and
     * eccCipherBlob 208. The cipher blob holds 160 bytes of x, y and hash, then a 4-byte cipherLen
     * and the cipher. Returns null when the input is null or too short for the declared cipher.
     */
    private EnvelopedKeyBlob getEnvelopedKeyBlob(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        EnvelopedKeyBlob envelopedKey = new EnvelopedKeyBlob();
        int start = 0;
        int len;
        //version
        len = 4;
        envelopedKey.version = HexUtils.readIntLE(Arrays.copyOfRange(bytes, start, start + len), 0);

        //ulSymmAlgID
        start += len;
        len = 4;
        envelopedKey.ulSymmAlgID = HexUtils.readIntLE(Arrays.copyOfRange(bytes, start, start + len), 0);

        //ulBits
        start += len;
        len = 4;
        envelopedKey.ulBits = HexUtils.readIntLE(Arrays.copyOfRange(bytes, start, start + len), 0);

        //cbEncryptedPriKey
        start += len;
        len = 64;
        envelopedKey.cbEncryptedPriKey = Arrays.copyOfRange(bytes, start, start + len);

        //pubKey
        start += len;
        len = 4 + 64 + 64;
        envelopedKey.pubKey = getEccPublicKeyBlob(Arrays.copyOfRange(bytes, start, start + len));

        //eccCipherBlob
        int tmpStart = start + len + 64 + 64 + 32;
        int tmpLen = 4;
        // cipherLen sits at 76 + 132 + 160 = 368, so at least 372 bytes are needed to read it.
        if (bytes.length < tmpStart + tmpLen) {
            return null;
        }
        //eccCipherBlob 中的 cipherLen
        int eccCipherLen = HexUtils.readIntLE(Arrays.copyOfRange(bytes, tmpStart, tmpStart + tmpLen), 0);
        //4+64+64+32 = 164; 相对偏移量，因为getEccCipherBlob，传参相对
        start += len;
        // Bounds cipherLen by the bytes left after the 164-byte fixed part. For example, a
        // 400-byte input leaves 400 - 208 - 164 = 28. Then cipherLen 16 passes and the blob spans
        // bytes 208 to 388, while 29 or a negative value returns null.
        if (eccCipherLen < 0 || eccCipherLen > bytes.length - start - 164) {
            return null;
        }
        len = 164 + eccCipherLen;
        envelopedKey.eccCipherBlob = getEccCipherBlob(Arrays.copyOfRange(bytes, start, start + len));

        return envelopedKey;
    }

    /**
     * Splits a 132-byte public key blob into a 4-byte little-endian bitLen and 64-byte x and y
     * coordinates at offsets 4 and 68.
     */
    private EccPublicKeyBlob getEccPublicKeyBlob(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        EccPublicKeyBlob eccPublicKeyBlob = new EccPublicKeyBlob();
        int start = 0;
        int len;

        //bitLen
        len = 4;
        eccPublicKeyBlob.bitLen = HexUtils.readIntLE(Arrays.copyOfRange(bytes, start, start + len), 0);

        //xCoordinate
        start += len;
        len = 64;
        eccPublicKeyBlob.xCoordinate = Arrays.copyOfRange(bytes, start, start + len);

        //yCoordinate
        start += len;
        len = 64;
        eccPublicKeyBlob.yCoordinate = Arrays.copyOfRange(bytes, start, start + len);
        return eccPublicKeyBlob;
    }

    /**
     * Reads a cipher blob at offsets relative to its own start: x at 0, y at 64, hash at 128,
     * cipherLen at 160 and the cipher from 164. Returns null if cipherLen is negative or runs past
     * the array.
     */
    private EccCipherBlob getEccCipherBlob(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        EccCipherBlob eccCipher = new EccCipherBlob();
        int start = 0;
        int len;

        //xCoordinate
        len = 64;
        eccCipher.xCoordinate = Arrays.copyOfRange(bytes, start, start + len);

        //yCoordinate
        start += len;
        len = 64;
        eccCipher.yCoordinate = Arrays.copyOfRange(bytes, start, start + len);

        //hash
        start += len;
        len = 32;
        eccCipher.hash = Arrays.copyOfRange(bytes, start, start + len);

        //cipherLen
        start += len;
        len = 4;
        eccCipher.cipherLen = HexUtils.readIntLE(Arrays.copyOfRange(bytes, start, start + len), 0);

        //cipher
        start += len;
        len = eccCipher.cipherLen;
        if (len < 0 || len > bytes.length - start) {
            return null;
        }
        byte[] cipher = Arrays.copyOfRange(bytes, start, start + len);
        eccCipher.cipher = new byte[len];
        System.arraycopy(cipher, 0, eccCipher.cipher, 0, len);

        return eccCipher;
    }

    /**
     * Re-serializes a cipher blob into the same flat layout that getEccCipherBlob reads, which is
     * the form passed to SM2DecryptGM. A null blob gives an empty array. The buffer size uses
     * cipherLen, which equals cipher.length for blobs built by getEccCipherBlob.
     */
    private byte[] getEccCipherBytes(EccCipherBlob eccCipher) {

        if (eccCipher == null) {
            return new byte[0];
        }

        int len = eccCipher.xCoordinate.length + eccCipher.yCoordinate.length + eccCipher.hash.length + 4 + eccCipher.cipherLen;
        byte[] result = new byte[len];

        int start = 0;
        len = eccCipher.xCoordinate.length;
        System.arraycopy(eccCipher.xCoordinate, 0, result, start, len);

        start += len;
        len = eccCipher.yCoordinate.length;
        System.arraycopy(eccCipher.yCoordinate, 0, result, start, len);

        start += len;
        len = eccCipher.hash.length;
        System.arraycopy(eccCipher.hash, 0, result, start, len);

        start += len;
        len = 4;
        System.arraycopy(HexUtils.intToBytesLE(eccCipher.cipherLen), 0, result, start, len);

        start += len;
        len = eccCipher.cipher.length;
        System.arraycopy(eccCipher.cipher, 0, result, start, len);

        return result;
    }


    /**
     * 简要描述: 获取解密后的私钥，失败时返回空数组
     */
    private byte[] getDecPriKey(SuperJniApiBinder binder, EnvelopedKeyBlob envelopedKey, byte[] signPriFid) throws
            RemoteException {
        // Decryption takes two steps: SM2 decryption with the signing private key recovers a
        // symmetric key, and that key then decrypts cbEncryptedPriKey. Each failure returns an
        // empty array. The output buffer is sized to the whole ciphertext, which also carries 164
        // bytes of x, y, hash and length.
        byte[] eccCipherBytes = getEccCipherBytes(envelopedKey.eccCipherBlob);
        byte[] out = new byte[eccCipherBytes.length];
        int[] outLen = new int[1];
        //用签名私钥做SM2解密，得到对称密钥
        int ret = binder.SM2DecryptGM(binder.mHandle, signPriFid, eccCipherBytes, eccCipherBytes.length, out, outLen);
        if (ret != 0) {
            return new byte[0];
        }
        // Trims the buffer to the plaintext length the device reports.
        byte[] decPriKey = Arrays.copyOf(out, outLen[0]);
        byte[] priKey = new byte[envelopedKey.cbEncryptedPriKey.length];

        // ulSymmAlgID selects the call: 257 uses SM1KEY, 1025 uses SM4KEY, and any other value
        // fails. The result has the length of cbEncryptedPriKey, which is 64 bytes.
        if (envelopedKey.ulSymmAlgID == 257) {
            //ucSM1模式解密加密密钥
            ret = binder.SM1KEY(binder.mHandle, decPriKey, envelopedKey.cbEncryptedPriKey,
                    envelopedKey.cbEncryptedPriKey.length, 0, priKey, null);
            if (ret != 0) {
                Log.w(TAG, "SM1KEY ret = " + ret);
                return new byte[0];
            }
        } else if (envelopedKey.ulSymmAlgID == 1025) {
            //ucSM4模式解密加密密钥
            ret = binder.SM4KEY(binder.mHandle, decPriKey, envelopedKey.cbEncryptedPriKey,
                    envelopedKey.cbEncryptedPriKey.length, 0, priKey, null);
            if (ret != 0) {
                Log.w(TAG, "SM4KEY ret = " + ret);
                return new byte[0];
            }
        } else {
            return new byte[0];
        }
        return priKey;
    }

    /**
     * Keeps the last 32 bytes of each 64-byte coordinate to give a 64-byte x-then-y key. For
     * example, xCoordinate bytes 32 to 63 become output bytes 0 to 31.
     */
    private byte[] getPubKey(EnvelopedKeyBlob envelopedKey) {
        byte[] pubKey = new byte[64];
        System.arraycopy(envelopedKey.pubKey.xCoordinate, 32, pubKey, 0, 32);
        System.arraycopy(envelopedKey.pubKey.yCoordinate, 32, pubKey, 32, 32);
        return pubKey;
    }


}
