/*
 * Adapts the JNIAPI secure-device interface to a TMCAPI-backed covered card on the phone's SIM,
 * reached through one shared instance. The constructor creates TMCAPI on a private handler thread.
 * Opening also runs there: check the SIM, probe the card, and reopen the secure-element service
 * only if the probe fails. syncOpenCoveredCard turns that asynchronous result into a return code.
 * Most card operations forward straight to TMCAPI and ignore the handle argument; the rest return
 * -1001. Device info and certificates are cached in CCCacheManager. Certificate reads also start a
 * background X.509 check that evicts entries that fail to parse.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_DIR;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_KEY_ATTR;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.crypto.XDJACrypto;
import com.ralvalor.multichip.MultiJniApiConfig;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.tmc.TMCAPI;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CCJniApi extends JNIAPI {
    private static final String TAG = "CCJniApi";
    /**
     * Returned by every stubbed operation, by the key-generation name checks, and by RSAPubKeyCalc
     * when it catches an exception.
     */
    public static final int RET_NOT_SUPPORT_METHOD = -1001;
    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile CCJniApi ccJniApi;

    /**
     * Used for the SIM-state check, for reading MultiJniApiConfig and for sending card status
     * after a slow open.
     */
    private Context context;

    //tmc api
    private TMCAPI mApi;

    /**
     * All TMCAPI creation and open work is queued on this one thread, so two open requests run one
     * after another rather than in parallel.
     */
    private HandlerThread handlerThread = new HandlerThread("cc_jniapi");
    private Handler ccJniApiHandler;

    /**
     * TMCAPI is built on the handler thread, and the constructor waits at most 3500 ms for it. If
     * that wait times out or is interrupted, mApi can still be null when the constructor returns.
     */
    public CCJniApi(Context context) {
        this.context = context;

        handlerThread.start();
        ccJniApiHandler = new Handler(handlerThread.getLooper());
        final CountDownLatch latch = new CountDownLatch(1);
        ccJniApiHandler.post(new Runnable() {
            @Override
            public void run() {
                mApi = new TMCAPI();
                latch.countDown();
            }
        });
        try {
            // The boolean result of await is ignored, so a timeout is not reported to the caller.
            latch.await(3500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first caller's context is kept; any context passed on later calls is ignored.
     */
    public static CCJniApi getInstance(Context context) {
        if (ccJniApi == null) {
            synchronized (CCJniApi.class) {
                if (ccJniApi == null) {
                    ccJniApi = new CCJniApi(context);
                }
            }
        }
        return ccJniApi;
    }

    /**
     * openCoveredCard and priOpen reach TMCAPI through the static ccJniApi field, so they depend
     * on the instance having been created through getInstance.
     */
    TMCAPI getTMCAPI() {
        return mApi;
    }

    /**
     * Blocks the caller for up to 3500 ms. It returns 0 only if the open callback reports true
     * within that time; false, a timeout or an interrupt all give -1. Do not call this from the
     * cc_jniapi handler thread. The posted open work would queue behind the waiting call, so the
     * call would always time out and return -1. A callback that arrives after the timeout writes
     * to a flag nobody reads any more.
     */
    public synchronized int syncOpenCoveredCard() {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback change a value that the enclosing method
        // then reads.
        final boolean[] isSupportedFlag = new boolean[1];
        isSupportedFlag[0] = false;

        openCoveredCard(new TMCAPI.TMCAPICallBack() {
            @Override
            public void isSupported(boolean isSupported) {
                isSupportedFlag[0] = isSupported;
                latch.countDown();
            }
        });

        try {
            latch.await(3500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (isSupportedFlag[0]) {
            return 0;
        }

        return -1;
    }

    /**
     * The steps run in order on the handler thread: SIM check, card probe, service close, then
     * service open. An exception is only printed, and in that case the callback may never fire, so
     * syncOpenCoveredCard waits its full 3500 ms.
     */
    private synchronized void openCoveredCard(final TMCAPI.TMCAPICallBack tmcapiCallBack) {
        ccJniApiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "=================== openCard ");
                    // A SIM that is not ready is reported as unsupported at once, without touching
                    // the card service.
                    if (judgeSimIsReady(context) != 0) {
                        if (null != tmcapiCallBack) {
                            tmcapiCallBack.isSupported(false);
                        }
                        return;
                    }

                    // 基于遮罩卡优化，避免多次的openSEService 和 closeSeService 调用
                    if (tryCardIsOk(tmcapiCallBack)) {
                        // tryCardIsOk has already reported true through the callback, so the
                        // existing service session is kept and not reopened.
                        return;
                    }
                    // The card did not answer the probe, so the existing service session is closed
                    // before priOpen opens a fresh one.
                    ccJniApi.getTMCAPI().CloseSEService();
                    Log.w(TAG, "OpenSEService OpenSEService before");
                    priOpen(tmcapiCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 主动访问卡片并返回卡片是否正常。
     * @param tmcapiCallBack
     * @return ture 卡片正常 且 tmcapiCallBack != null，則回調
     * @return false 卡片异常
     */
    private boolean tryCardIsOk(TMCAPI.TMCAPICallBack tmcapiCallBack) {
        //基于卡片的可用性 优先返回判断卡片是否正常。
        try {
            // Asks the card for 8 random bytes. The buffer starts all zero, so the card counts as
            // working only if the call returns 0 and at least one byte changed. If the call
            // returns 0 but leaves the buffer untouched, the result is false. An exception also
            // gives false, and the callback is not called in that case.
            int len = 8;
            byte[] random = new byte[len];
            byte[] zeros = new byte[len];
            Arrays.fill(zeros, (byte)0);
            int ret = ccJniApi.getTMCAPI().GenRandom(len, random);
            if (ret == 0 && !Arrays.equals(zeros, random)) {
                if (null != tmcapiCallBack) {
                    tmcapiCallBack.isSupported(true);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The caller's callback gets the open result first. Only on success does the method then read
     * the OTI type, for logging only, and check how long the open took.
     */
    private void priOpen(final TMCAPI.TMCAPICallBack tmcapiCallBack) {
        final long startTime = System.currentTimeMillis();
        // The close-low-channel flag from MultiJniApiConfig is passed straight to OpenSEService.
        boolean isCloseLowChannel = MultiJniApiConfig.getInstance(context).isCloseLowChannel();
        Log.w(TAG, "OpenSEService is supported close low channel " + isCloseLowChannel);
        ccJniApi.getTMCAPI().OpenSEService(context, isCloseLowChannel, new TMCAPI.TMCAPICallBack() {
            @Override
            public void isSupported(boolean isSupported) {
                if (null != tmcapiCallBack) {
                    tmcapiCallBack.isSupported(isSupported);
                }
                Log.w(TAG, "OpenSEService is supported " + isSupported);
                // 成功返回执行
                if (isSupported) {
                    String otiType = ccJniApi.getTMCAPI().GetOtiType();
                    Log.w(TAG, "OpenSEService is supported " + isSupported
                            + " otiType: " + otiType);

                    long nowTime = System.currentTimeMillis();
                    Log.e(TAG, "startTime = " + startTime + "  nowTime = " +nowTime);

                    // The threshold is the same 3500 ms that syncOpenCoveredCard waits, so status
                    // is sent only when a blocked caller would already have timed out. Example:
                    // start 1000 and now 5000 gives 4000 > 3500, so card status is sent; a 2000 ms
                    // open sends nothing.
                    if (startTime != -1 && (nowTime - startTime) > 3500) {
                        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
                        int ret = ccJniApi.getTMCAPI().GetDevInfo(devInfo);
                        Log.e(TAG, "ret = " + ret);
                        if (ret == 0) {
                            byte[] cardId = devInfo.cardid;
                            // String.trim strips leading and trailing characters at or below
                            // U+0020, NUL included, so zero padding in the fixed-size cardid field
                            // does not reach the status report.
                            String cardIdStr = new String(cardId).trim();
                            Log.e(TAG, "cardId = " + cardIdStr);
                            JarMultiChipStatusManager.getInstance()
                                    .sendCardStatus(context, cardIdStr, 8, 1);
                        }
                    }
                }
            }
        });
        Log.d(TAG, "OpenSEService end");
    }

    /**
     * Returns 0 only for SIM_STATE_READY. Every other SIM state, such as absent, locked or
     * unknown, gives -1.
     */
    private int judgeSimIsReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //获取SIM卡状态
        int simState = tm.getSimState();
        Log.e(TAG,"=================== simState = " + simState);

        if (simState != TelephonyManager.SIM_STATE_READY) {
            return -1;
        }
        return 0;
    }

    /**
     * Device enumeration and opening are not offered. All forwarded calls act on the single TMCAPI
     * session, and the handle arguments are ignored.
     */
    @Override
    public int GetVersion(byte[] verion, int[] ver_len) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int EnumDev(int devType, int[] devNum) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int OpenDev(int index, long[] hHandle) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int OpenDevByName(byte[] devName, long[] hHandle) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int OpenDevByNameEx(byte[] packagePath, long[] hHandle) {
        return RET_NOT_SUPPORT_METHOD;
    }

    /**
     * Closes the whole service session whatever handle is passed, and reports 0 without checking
     * the outcome.
     */
    @Override
    public int CloseDev(long handle) {
        mApi.CloseSEService();
        return 0;
    }

    @Override
    public int LockDev(long handle) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int UnlockDev(long handle) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int Transmit(long handle, byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) {
        // When TMCAPI is null nothing is sent and -100 is returned, with dataOut and outLen left
        // unchanged.
        int ret = -100;
        if (getTMCAPI() != null) {
            ret = getTMCAPI().Transmit(cmd, cmdLen, dataOut, outLen);
        } else {
            Log.d(TAG, "tmc api is empty");
        }
        return ret;
    }

    /**
     * Cache first: on a hit, the cached fields are copied into the caller's object, so the
     * caller's cardid and cosver arrays must be at least as long as the cached ones. On a miss the
     * card is queried, and only a successful result is cached.
     */
    @Override
    public int GetDevInfo(long handle, XDJA_DEVINFO devInfo) {
        XDJA_DEVINFO cacheDevInfo = CCCacheManager.getInstance().getDevInfo();
        if (cacheDevInfo != null) {
            System.arraycopy(cacheDevInfo.cardid, 0, devInfo.cardid, 0, cacheDevInfo.cardid.length);
            devInfo.cardtype = cacheDevInfo.cardtype;
            devInfo.reserve = cacheDevInfo.reserve;
            System.arraycopy(cacheDevInfo.cosver, 0, devInfo.cosver, 0, cacheDevInfo.cosver.length);
            return 0;
        }

        int ret = mApi.GetDevInfo(devInfo);
        if (ret == 0) {
            CCCacheManager.getInstance().setDevInfo(devInfo);
        }
        return ret;
    }

    /**
     * Always queries the card and skips the cache. Success refreshes the cached device info; any
     * failure calls clear on the whole cache.
     */
    public int GetDevInfoPri(long handle, XDJA_DEVINFO devInfo) {
        int ret = mApi.GetDevInfo(devInfo);
        if (ret == 0) {
            CCCacheManager.getInstance().setDevInfo(devInfo);
        } else {
            CCCacheManager.getInstance().clear();
        }
        return ret;
    }

    public int SetLogPath(byte[] logPath) {
        return RET_NOT_SUPPORT_METHOD;
    }

    /**
     * Activation is not performed on this card type. Both this method and GetActivateState report
     * 0 without contacting the card.
     */
    @Override
    public int ActivateCard(long handle, byte[] param, int paramLen) {
        return 0;
    }

    @Override
    public int GetActivateState(long handle) {
        return 0;
    }

    @Override
    public int ChangePIN(long handle, int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
        // The bounds are inclusive. A newLen of 6 or 16 is passed on to the card, while 5 or 17
        // returns -9 before the card is touched. The old PIN length is not checked here.
        int MinChangeLen = 6;
        int MaxChangeLen = 16;
        if (newLen < MinChangeLen || newLen > MaxChangeLen) {
            return -9;//新密码长度不满足6-16，将密码错误
        }
        return mApi.ChangePIN(pinRole, oldPin, oldLen, newPin, newLen);
    }

    @Override
    public int GetPinTryCount(long handle, int pinRole) {
        return mApi.GetPINTryCount(pinRole);
    }

    @Override
    public int VerifyPIN(long handle, int pinRole, byte[] pin, int pinLen) {
        return mApi.VerifyPIN(pinRole, pin, pinLen);
    }

    @Override
    public int UnlockPIN(long handle, int pinRole, byte[] key, int keyLen, byte[] newPin, int newPinLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int ReloadPIN(long handle, int pinRole, byte[] key, int keyLen, byte[] newPin, int newPinLen) {
        // Reloading a PIN with a key is forwarded to the card, while UnlockPIN above is not
        // supported.
        return mApi.ReloadPIN(pinRole, key, keyLen, newPin, newPinLen);
    }

    @Override
    public int CardReset(long handle) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int ExternAuth(long handle, byte exterAuthID, byte[] encRandom) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int InterAuth(long handle, byte[] encRandom, int random_len, int alg, byte IDKey, byte[] encInRandom, byte[] inRandom, byte[] AuthDate) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int CreateDir(long handle, XDJA_DIR dir) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SelectFile(long handle, byte[] dirName) {
        return mApi.SelectFile(dirName);
    }

    @Override
    public int DeleteFile(long handle, byte[] fileName) {
        // The cached certificate is evicted before the delete is attempted, so it is gone even if
        // the card then rejects the delete.
        CCCacheManager.getInstance().removeCert(fileName);
        return mApi.DeleteFile(fileName);
    }

    @Override
    public int GetDirSize(long handle, int[] lpnNum) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int CreateFile(long handle, XDJA_FILE cfile) {
        return mApi.CreateFile(cfile);
    }

    @Override
    public int GetFileInfo(long handle, byte[] fileName, XDJA_FILE cfile) {
        return mApi.GetFileInfo(fileName, cfile);
    }

    @Override
    public int ReadFile(long handle, byte[] fileName, int pos, int len, byte[] dataBuf) {
        return mApi.ReadFile(fileName, pos, len, dataBuf);
    }

    @Override
    public int WriteFile(long handle, byte[] fileName, int pos, int len, byte[] dataBuf) {
        // Any write, including a partial one, may change a certificate stored in this file. The
        // cache entry is therefore dropped, and the next ReadCert reads from the card.
        CCCacheManager.getInstance().removeCert(fileName);
        return mApi.WriteFile(fileName, pos, len, dataBuf);
    }

    @Override
    public int ReadRsaPubKey(long handle, byte[] fileName, XDJA_RSA_PUBKEY pubKey) {
        return mApi.ReadRsaPubKey(fileName, pubKey);
    }

    @Override
    public int WriteRsaPubKey(long handle, byte[] fileName, XDJA_RSA_PUBKEY pubKey) {
        return mApi.WriteRsaPubKey(fileName, pubKey);
    }

    @Override
    public int WriteRsaPriKey(long handle, byte[] fileName, XDJA_RSA_PRIKEY priKey) {
        return mApi.WriteRsaPriKey(fileName, priKey);
    }

    @Override
    public int ReadSm2PubKey(long handle, byte[] fileName, XDJA_SM2_PUBKEY pubKey) {
        return mApi.ReadSm2PubKey(fileName, pubKey);
    }

    @Override
    public int WriteSm2PubKey(long handle, byte[] fileName, XDJA_SM2_PUBKEY pubKey) {
        return mApi.WriteSm2PubKey(fileName, pubKey);
    }

    @Override
    public int WriteSm2PriKey(long handle, byte[] fileName, XDJA_SM2_PRIKEY priKey) {
        return mApi.WriteSm2PriKey(fileName, priKey);
    }

    /**
     * On a cache hit, certPair.second bytes are copied into dataBuf, which must be large enough;
     * dataLen is set and 0 is returned. A background check may still evict that entry afterwards.
     */
    @Override
    public int ReadCert(long handle, byte[] fileName, byte[] dataBuf, int[] dataLen) {
        Pair<byte[], Integer> certPair = CCCacheManager.getInstance().getCert(fileName);
        if (certPair != null) {
            System.arraycopy(certPair.first, 0, dataBuf, 0, certPair.second);
            dataLen[0] = certPair.second;
            checkCertIsCorrect(fileName, certPair.first, dataLen[0]);
            return 0;
        }

        // On a miss, exactly dataLen[0] bytes are copied into a new array. The cache therefore
        // never shares the caller's dataBuf, and later changes to dataBuf do not alter the cached
        // certificate.
        int ret = mApi.ReadCert(fileName, dataBuf, dataLen);
        if (ret == 0) {
            byte[] certCopy = new byte[dataLen[0]];
            System.arraycopy(dataBuf, 0, certCopy, 0, dataLen[0]);
            CCCacheManager.getInstance().setCert(fileName, certCopy, dataLen[0]);
            checkCertIsCorrect(fileName, certCopy, dataLen[0]);
        }
        return ret;
    }

    /**
     * The cache is updated only after the card accepts the write, again with a private copy. No
     * background parse check is started here.
     */
    @Override
    public int WriteCert(long handle, byte[] fileName, byte[] dataBuf, int dataLen) {
        int ret = mApi.WriteCert(fileName, dataBuf, dataLen);
        if (ret == 0) {
            byte[] certCopy = new byte[dataLen];
            System.arraycopy(dataBuf, 0, certCopy, 0, dataLen);
            CCCacheManager.getInstance().setCert(fileName, certCopy, dataLen);
        }
        return ret;
    }

    /**
     * Random bytes come from the card. The same call is the probe that tryCardIsOk uses.
     */
    @Override
    public int GenRandom(long handle, int maxLen, byte[] outBuf) {
        return mApi.GenRandom(maxLen, outBuf);
    }

    @Override
    public int DESKEY(long handle, byte[] dataIn, byte[] keyIn, int inLen, int keyID, byte[] dataOut, byte[] destData) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int DES3KEY(long handle, byte[] dataIn, int inLen, byte[] keyIn, int keyLen, int keyID, byte[] dataOut, byte[] destData) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int AESKEY(long handle, byte[] dataIn, int inLen, byte[] keyIn, int keyLen, int keyID, byte[] dataOut, byte[] destData) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int CreateKey(long handle, XDJA_KEY_ATTR keyAttr) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int ImportKey(long handle, int alg, byte[] KeyData, byte KeyID) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        return mApi.SM1(dataIn, inLen, flag, dataOut, kID, IV);
    }

    @Override
    public int ImportTmpKey(long handle, byte[] key) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int TmpSM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int ImportCipherKey(long handle, byte[] key, int importMode) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int TmpCipher(long handle, byte[] data, int dataLen, int alg, int enc, byte[] outData, byte[] IV) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM1KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return mApi.SM1KEY(tmpKey, dataIn, inLen, flag, dataOut, IV);
    }

    @Override
    public int SSF33(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM4KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return mApi.SM4KEY(tmpKey, dataIn, inLen, flag, dataOut, IV);
    }

    @Override
    public int SM4KEYEx(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM6KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int GenRSAKeyPair(long handle, int bits, byte[] pubKeyName, byte[] priKeyName, XDJA_RSA_PUBKEY pub_key, XDJA_RSA_PRIKEY pri_key) {
        // A key file name whose first two bytes are both zero counts as unnamed. Generation needs
        // named files on the card, so that case returns -1001. The pub_key and pri_key output
        // objects are not filled.
        if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
            return RET_NOT_SUPPORT_METHOD;
        }
        if (priKeyName[0] == 0 && priKeyName[1] == 0) {
            return RET_NOT_SUPPORT_METHOD;
        }
        return mApi.GenRSAKeyPair(bits, pubKeyName, priKeyName);
    }

    @Override
    public int RSAPubKeyCalc(long handle, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        // An unnamed key means the caller's pubKey object is used. A named key means the card key
        // file is used, with the key size taken as inLen * 8: inLen 128 gives 1024 bits, and 256
        // gives 2048. Any exception, such as a name shorter than two bytes, gives -1001.
        try {
            if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
                return mApi.RSAPubKeyCalc(pubKey, dataIn, inLen, dataOut, outLen);
            }
            return mApi.RSAPubKeyCalc(pubKeyName, inLen * 8, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            return RET_NOT_SUPPORT_METHOD;
        }
    }

    @Override
    public int RSAPriKeyCalc(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        // The key size is taken from the input length the same way, inLen * 8 bits. The name is
        // not checked here.
        return mApi.RSAPriKeyCalc(priKeyName, inLen * 8, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int RSAPriKeyCalcEx(long handle, byte[] pin, int pinLen, int pinRole, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int RSASign(long handle, int bits, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] siglen) {
        // TMCAPI takes the key name before the bit count, the reverse of this method's own
        // parameter order.
        return mApi.RSASign(priKeyName, bits, alg, dataIn, inLen, dataOut, siglen);
    }

    @Override
    public int RSASignVerify(long handle, int bits, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, int alg, byte[] dataIn, int inLen, byte[] signData) {
        // Only named public keys on the card can verify here, and the pubKey object is not used.
        // The signature length comes from signData.length, so the array must be exactly the
        // signature's size.
        if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
            return RET_NOT_SUPPORT_METHOD;
        }
        return mApi.RSASignVerify(pubKeyName, bits, alg, dataIn, inLen, signData, signData.length);
    }

    @Override
    public int PackEnvelope(long handle, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, int keyLen, byte[] dataOut, int[] outLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int UnpackEnvelope(long handle, byte[] priKeyName, int keyLen, byte[] dataIn, int inLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int KeyDisperse(long handle, int disMode, byte[] dataIn, int inLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SetSM2Id(long handle, byte[] ucID, int ucID_len) {
        return mApi.SetSM2Id(ucID, ucID_len);
    }

    @Override
    public int GetSM2Id(long handle, byte[] ucID, int[] ucID_len) {
        return mApi.GetSM2Id(ucID, ucID_len);
    }

    @Override
    public int SetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) {
        return mApi.SetSM2Param(sm2_param);
    }

    @Override
    public int GetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) {
        return mApi.GetSM2Param(sm2_param);
    }

    @Override
    public int GenSM2KeyPair(long handle, byte[] pubKeyName, byte[] priKeyName, XDJA_SM2_PUBKEY pub_key, XDJA_SM2_PRIKEY pri_key) {
        // Same unnamed-key rule as GenRSAKeyPair. The pub_key and pri_key outputs are not filled.
        if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
            return RET_NOT_SUPPORT_METHOD;
        }
        if (priKeyName[0] == 0 && priKeyName[1] == 0) {
            return RET_NOT_SUPPORT_METHOD;
        }
        return mApi.GenSM2KeyPair(pubKeyName, priKeyName);
    }

    @Override
    public int SM2Encrypt(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        // An unnamed key means encryption uses the caller's pubKey object; otherwise the named key
        // file on the card is used. Exceptions give -100.
        try {
            if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
                return mApi.SM2Encrypt(pubKey, dataIn, inLen, dataOut, outLen);
            }
            return mApi.SM2Encrypt(pubKeyName, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            return -100;
        }
    }

    @Override
    public int SM2EncryptGM(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        try {
            // With an unnamed key this falls back to the plain SM2Encrypt call with the pubKey
            // object, not the GM variant. Only named keys go through SM2EncryptGM.
            if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
                return mApi.SM2Encrypt(pubKey, dataIn, inLen, dataOut, outLen);
            }
            return mApi.SM2EncryptGM(pubKeyName, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            return -100;
        }
    }

    @Override
    public int SM2Decrypt(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return mApi.SM2Decrypt(priKeyName, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2DecryptGM(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return mApi.SM2DecryptGM(priKeyName, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2Sign(long handle, byte[] pubKeyName, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return mApi.SM2Sign(pubKeyName, priKeyName, alg, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2SignVerify(long handle, byte[] pubKeyName, int alg, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] signData) {
        // An unnamed key with a null pubKey returns -18 before the card is called. As in
        // RSASignVerify, the signature length comes from signData.length.
        try {
            if (pubKeyName[0] == 0 && pubKeyName[1] == 0) {
                if (pubKey == null) {
                    return -18;
                }
                return mApi.SM2SignVerify(pubKey, alg, dataIn, inLen, signData, signData.length);
            }
            return mApi.SM2SignVerify(pubKeyName, alg, dataIn, inLen, signData, signData.length);
        } catch (Exception e) {
            e.printStackTrace();
            return -100;
        }
    }

    @Override
    public int SM2SignEx(long handle, byte[] pubKeyName, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM2SignVerifyEx(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] sm2id, int inLen, byte[] signData) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SHA1(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SHA1Ex(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM3(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
        // SM3 is computed in software through XDJACrypto, not on the card, and the handle is
        // unused. A new instance per call means no hash state is shared between calls. The first
        // non-zero code from init, update or final is returned as is.
        XDJACrypto crypto = new XDJACrypto("");
        int ret = crypto.SM3Init();
        if(ret != 0) {
            return ret;
        }
        ret = crypto.SM3Update(dataIn, inLen);
        if(ret != 0) {
            return ret;
        }
        ret = crypto.SM3Final(dataOut);
        return ret;
    }

    @Override
    public int SM3Ex(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM2KeyGenInit(long handle, byte[] pubKeyName, byte[] dataOut, int[] outLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM2KeyGenCompute(long handle, byte[] pubKeyName, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, byte nDictFlag, byte nKeyFlag) {
        return RET_NOT_SUPPORT_METHOD;
    }

    @Override
    public int SM2KeyGenVerify(long handle, byte[] dataIn, int inLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    /**
     * The USB-key and TF-card operations from here on have no counterpart in TMCAPI and return
     * -1001.
     */
    public int GetUsbMountPath(long handle, int Type, byte[] UKeyMountPath) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int SetUsbRWMode(long id, int rwMode) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int ReadUsbNormalSecs(long id, int lba, short SecCnt, byte[] SecCont) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int WriteUsbNormalSecs(long id, int lba, short SecCnt, byte[] SecCont) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int OpenUsbSecuZone(long id, byte[] pass, int passLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int CloseUsbSecuZone(long id) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int ChgUsbSecuZonePin(long id, byte[] oldPass, int oldLen, byte[] newPass, int newLen, int mode) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int UnlockUsbSecuZone(long id, byte[] key, int keyLen, byte[] pin, int pinLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int InitUsbHiddZone(long id) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int GetUsbHiddZoneSize(long id, int[] packetNum) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int ReadUsbHiddZone(long id, int packOffset, byte[] out, int packNum) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int WriteUsbHiddZone(long id, int packOffset, byte[] in, int packNum) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int ExecUsbScsiCmd(long id, byte[] commandBuf, int commandLen, byte[] writeBuf, int writeLen, byte[] readBuf, int[] readLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int If2gKey(long id) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int gKeySign(long id, byte[] usrPin, byte[] msgOld, int msgOldLen, byte[] msgNew, int[] msgNewLen, int pinLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int GetRemainPower(long id, int[] remainPowerPerc) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int GetTFMountPath(long id, byte[] tfmount, int[] tfmountLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int GetTFZoneSize(long id, int[] blockNum) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int ReadTFZone(long id, int sectorAddr, byte[] recvBuf, int dataLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    public int WriteTFZone(long id, int sectorAddr, byte[] dataBuf, int dataLen) {
        return RET_NOT_SUPPORT_METHOD;
    }

    /**
     * Unlike the other cipher methods, this is not an override and takes no handle. It passes the
     * output length array and key id straight to TMCAPI.
     */
    public int SM4(byte[] dataIn, int dataLen, int flag, byte[] dataOut, int[] outLen, byte kID, byte[] IV) {
        return mApi.SM4(dataIn, dataLen, flag, dataOut, outLen, kID, IV);
    }

    //验证一下这个证书对不对
    private void checkCertIsCorrect(final byte[] fid, final byte[] certBuf, final int certLen) {
        // Each call starts its own thread, so the check runs alongside the caller, who has already
        // received the certificate. If parsing gives null or throws, the entry for fid is removed,
        // and the next ReadCert goes back to the card. On a cache hit, certBuf is the cached array
        // itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    X509Certificate x509Certificate = Arithmetic.getX509Certificate(certBuf, certLen);
                    if (x509Certificate != null) {
                        Log.d("CC_cert", "cache cert not null");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("CC_cert", "cache cert >> null or err <<<");
                // 证书 置空
                CCCacheManager.getInstance().removeCert(fid);
            }
        }).start();
    }
}
