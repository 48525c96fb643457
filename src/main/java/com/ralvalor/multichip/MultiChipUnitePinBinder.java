/*
 * Implements a Binder service that caches and returns smart-card PIN codes per card and role, and
 * converts card IDs to USN values. handlePinResult is fed verification outcomes: it stores a
 * verified PIN and its try count, and deletes the cached PIN after certain failures. getPin checks
 * the caller and the card's current try count before handing back the cached PIN. Cached PINs are
 * kept in DataPersistence under the key "cardId#role", and add, change and delete events are sent
 * as broadcasts carrying the role. The getPin and getUsn bodies lock on the class object, so they
 * run one at a time across all callers.
 */
package com.ralvalor.multichip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.datapersistence.DataPersistence;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;
import com.ralvalor.multichip.utils.FuncUtils;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;
import com.ralvalor.unlockcode.UnlockCode;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 双证融合 pin获取 实现
 */

public class MultiChipUnitePinBinder extends IMultiChipUnitePin.Stub {
    /**
     * 安全模块广播 用来通知pin码已添加
     */
    private static final String ACTION_SAFEPIN_ADD = "com.ralvalor.safepin.action.SAFEPIN_ADD";

    /**
     * 安全模块广播 用来通知pin码已删除
     */
    private static final String ACTION_SAFEPIN_DEL = "com.ralvalor.safepin.action.SAFEPIN_DEL";

    /**
     * 安全模块广播 用来通知pin码变更
     */
    private static final String ACTION_SAFEPIN_CHANGED = "com.ralvalor.safepin.action.SAFEPIN_CHANGED";

    /**
     * 调用者来源 jniapi
     */
    public static final String KEY_INTERFACE_JNIAPI = "JNIAPI";

    /**
     * 调用者来源 skfapi
     */
    public static final String KEY_INTERFACE_SKFAPI = "SkfApi";

    /**
     * Log files older than this many milliseconds are removed: 3 × 24 × 60 × 60 × 1000 =
     * 259,200,000 ms, which is three days and still fits in an int.
     */
    private final long MAX_TIME_LOG_DEL = 3 * 24 * 60 * 60 * 1000;
    /**
     * Size in bytes (1,048,576) at which FileSizeBackupStrategy rolls the current log file over.
     */
    private final long MAX_LOG_FILE_SIZE = 1024 * 1024;

    /**
     * Set by initXlog when the log directory exists or was created; logMsg reads it to choose XLog
     * over android.util.Log.
     */
    private boolean log_file_create = false;

    /**
     * Empty until initXlog fills it from the app's external files directory.
     */
    private String xlogPath = "";

    private static final String TAG = "MultiChipUnitePinBinder";

    /**
     * Holds the application context when one is available, so the singleton does not keep the
     * context of a single caller.
     */
    private Context context;
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile MultiChipUnitePinBinder instance;

    /**
     * Lazily built table from the key cardType followed by role (as a string) to the maximum PIN
     * try count.
     */
    private Map<String, Integer> cardPinCountMap = null;


    /**
     * Construction is reached only through getInstance, and a failure in log setup is swallowed so
     * the binder is still created.
     */
    private MultiChipUnitePinBinder(Context context) {
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
        try {
            initXlog();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets up XLog to print to logcat and to dated files in the log directory, but only when that
     * directory is available.
     */
    private void initXlog() {
        if (TextUtils.isEmpty(xlogPath)) {
            xlogPath = context.getExternalFilesDir("xdja/unitpinlog/").getAbsolutePath();
        }
        File logDirFile = new File(xlogPath);
        if (!logDirFile.exists()) {
            log_file_create = logDirFile.mkdirs();
        } else {
            log_file_create = true;
        }

        // When the directory could not be made, XLog is left uninitialised and every message goes
        // to logcat through logMsg.
        if (log_file_create) {
            // 创建 Printer。
            FilePrinter filePrinter = new FilePrinter                              // 创建使用文件打印日志的 Printer。
                    .Builder(xlogPath)                // 指定保存日志文件的路径。
                    .fileNameGenerator(new DateFileNameGenerator())        // 指定日志文件名生成器。
                    .backupStrategy(new FileSizeBackupStrategy(MAX_LOG_FILE_SIZE))       // 指定备份数据策略。
                    .cleanStrategy(new FileLastModifiedCleanStrategy(MAX_TIME_LOG_DEL))  // 指定清除数据策略。
                    .build();

            // A log level of Integer.MIN_VALUE lets messages of every level through.
            LogConfiguration logConfig = new LogConfiguration.Builder()
                    .logLevel(Integer.MIN_VALUE) // 设置日志级别。
                    .tag(TAG)                                         // 指定日志标签。
                    .build();
            XLog.init(logConfig, new Printer[]{                      // 初始化 XLog。
                    new AndroidPrinter(),                            // Printer 可以传入多个。
                    filePrinter});
        }

    }

    /**
     * Only the context of the first successful call is kept; later callers get the same instance
     * whatever context they pass.
     */
    public static MultiChipUnitePinBinder getInstance(Context context) {
        if (context == null) {
            throw new InvalidParameterException("context is null");
        }
        if (instance == null) {
            synchronized (MultiChipUnitePinBinder.class) {
                if (instance == null) {
                    instance = new MultiChipUnitePinBinder(context);
                }
            }
        }
        return instance;
    }

    /**
     * XLog.d ignores the tag argument and uses the TAG set in the log configuration.
     */
    private void logMsg(String tag, String msg) {
        if (log_file_create) {
            XLog.d(msg);
        } else {
            Log.d(tag, msg);
        }
    }

    /**
     * Records the result of a PIN check done elsewhere: a success caches the PIN, and some
     * failures reported by the JNI interface clear it. Always returns 0 once the caller passes the
     * access check.
     */
    @Override
    public int handlePinResult(String cardId, int role, byte[] pin,
                               int verifyResult, String method, int callingUid, int callingPid, String fromInterface) {
        logMsg(TAG, "getPin,handlePinResult ret: " + verifyResult);
        // The access check uses the real Binder caller identity, not the callingUid and callingPid
        // parameters.
        int ret = checkCallApp(context, Binder.getCallingUid(), Binder.getCallingPid());
        if (ret != 0) {
            return ret;
        }

        // A null or empty card ID, method or source interface is ignored quietly with a return of
        // 0.
        if (isEmpty(cardId, method, fromInterface)) {
            logMsg(TAG, "getPin,handlePinResult data null ");
            return 0;
        }

        cardId = cardId.trim();
        //pin验证正确 ret值为0
        if (verifyResult == 0) {
            // A success with no PIN bytes leaves the cache unchanged.
            if (pin == null || pin.length == 0) {
                return 0;  //返回0
            }
            savePinToFile(cardId, role, pin);

            //获取并保存pin重试次数
            savePinTryCount(cardId, role);

        } else if (KEY_INTERFACE_JNIAPI.equalsIgnoreCase(fromInterface)) {
            // For example, with a maximum of 5 tries, a result of 3 deletes the cached PIN while 5
            // does not. When the maximum is unknown (0), no positive result deletes it.
            if (verifyResult == -10 || verifyResult == -16 || verifyResult == -31 || verifyResult == -32  //卡片异常
                    || (verifyResult > 0 && verifyResult < getPinTryMax(cardId, role))) {  //重试失败
                delPinFromFile(cardId, role);
            }
        }
        return 0;
    }

    /**
     * Reads the card's current try count and stores it only when it is positive. getPinTryMax
     * later reads that stored count back as the card's maximum.
     */
    private void savePinTryCount(String cardId, int role) {
        JarJniApiProxy proxy = getJarJniApiProxy(cardId);
        if (proxy == null) {
            return;
        }
        int ret = proxy.GetPinTryCount(role);
        if (ret > 0) {
            SharedPreferencesUtil.setPinTryCount(context, cardId, role, ret);
        }
        logMsg(TAG, "savePin,getTryCount = " + ret);
    }

    /**
     * Default ret value placed in the getUsn bundle before its input is checked.
     */
    public static final int ERROR_PARAM = -20003;

    /**
     * Returns a Bundle whose "ret" is 0 with the cached PIN under "pin", or a nonzero code.
     * Virtual cards skip the try-count check, and cards of type 8 are still served when the card
     * cannot be queried.
     */
    @Override
    public Bundle getPin(String cardId, int role) throws RemoteException {
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        int ret = checkCallApp(context, callingUid, callingPid);
        logMsg(TAG, "getPin,checkByUidPid =" + ret);
        Bundle bundle = null;
        if (ret != 0) {
            bundle = new Bundle();
            bundle.putInt("ret", ret);
            return bundle;
        }
        // The class lock serialises PIN reads and deletions with getUsn and with any other
        // instance.
        synchronized (MultiChipUnitePinBinder.class) {
            try {


                // A non-null bundle means the card was treated as virtual, and its cached PIN, or
                // -1, is returned without asking the card.
                bundle = handleForVhsm(cardId, role);
                if (bundle != null) {
                    return bundle;
                }
                Pair<Integer, Boolean> pair = judgePinEnable(context, cardId, role);

                logMsg(TAG, "getPin,judgePinEnable =" + pair.second);
                Pair<String, byte[]> cachedPin = getCachePin(cardId, role);
                bundle = new Bundle();
                //重试次数未满或卡片操作异常时清除缓存pin码并返回失败；类型为8的卡片操作异常时仍返回缓存pin码
                if (pair.first != 0 || !Objects.equals(pair.second, true)) {
                    // The cached PIN is cleared and -1 returned in two cases: the try count is
                    // below the maximum, or the card query failed for any card type except 8.
                    boolean notCoveredCard = true;
                    if (pair.first != 0) {
                        int type = SharedPreferencesUtil.getCardType(context, cardId);
                        if (type == 8) {
                            notCoveredCard = false;
                        }
                    }
                    if (notCoveredCard) {
                        bundle.putInt("ret", -1);
                        // The delete broadcast is sent only if a PIN was actually cached.
                        if (cachedPin.second != null) {
                            //清pin码文件
                            delPinFromFile(cachedPin.first);
                            //广播
                            safePinDelBroadcast(role);
                        }
                        return bundle;
                    }
                }

                // Reached when the card is at full try count, or is of type 8 after a failed
                // query; the PIN is then returned only if one is cached.
                if (cachedPin.second == null) {
                    bundle.putInt("ret", -1);
                    logMsg(TAG, "getPin,getData failed");
                } else {
                    bundle.putInt("ret", 0);
                    bundle.putString("pin", new String(cachedPin.second));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception after the bundle was made keeps its contents and only overrides ret
                // to -1.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("ret", -1);
            }
            return bundle;
        }
    }

    /**
     * Returns null for cards that are not virtual, which tells getPin to go on with the normal
     * path.
     */
    private Bundle handleForVhsm(String cardId, int role) {
        Bundle bundle = null;
        int cardType = SharedPreferencesUtil.getCardType(context, cardId);
        // A card counts as virtual if its stored type is 16 or its ID has the fixed hex prefix
        // checked by judgeIsVhsmCardId.
        if (cardType == 16 || judgeIsVhsmCardId(cardId)) {
            //vhsm卡片直接返回缓存的pin码
            Pair<String, byte[]> cachedPin = getCachePin(cardId, role);
            if (cachedPin.second == null) {
                bundle = new Bundle();
                bundle.putInt("ret", -1);
                logMsg(TAG, "getPin,getData failed");
            } else {
                bundle = new Bundle();
                bundle.putInt("ret", 0);
                bundle.putString("pin", new String(cachedPin.second));
            }
        }

        return bundle;
    }

    /**
     * Grants access (0) if AccessControlManager accepts the caller under "getPin"; otherwise the
     * package-name check decides.
     */
    private int checkCallApp(Context context, int callingUid, int callingPid) {
        int ret = AccessControlManager.getInstance(context).checkByUidPid(callingUid, callingPid, "getPin");
        if (ret != 0) {
            ret = checkCallAppByPkgName(context, callingUid, callingPid);
        }
        return ret;
    }

    /**
     * Returns 0 when one of the caller UID's packages equals the allowed package and that
     * package's certificate fingerprint matches the stored value, ignoring case. Returns -2 on a
     * fingerprint mismatch and -1 in all other cases.
     */
    private int checkCallAppByPkgName(Context context, int callingUid, int callingPid) {
        logMsg(TAG, "checkCallAppByPkgName ");
        String pkg_white = "com.tencent.weworklocal";
        String pkg_white_zwwx = "B2:E0:B6:4D:75:36:E4:AF:83:63:B4:02:2A:9F:74:72:D5:80:FA:0B";
        if (context == null || callingUid < 0 || callingPid < 0) {
            return -1;
        }
        String pkgName = "";
        PackageManager pm = context.getPackageManager();

        // A UID can be shared by several packages, so every package name is compared.
        String[] pkgArray = pm.getPackagesForUid(callingUid);
        if (pkgArray == null || pkgArray.length <= 0) {
            logMsg(TAG, "checkCallAppByPkgName ret -1");
            return -1;
        }
        int ret = -1;
        for (String pkg : pkgArray) {
            if (pkg_white.equals(pkg)) {
                ret = 0;
                break;
            }
        }
        if (ret == 0) {
            // The fingerprint is looked up for the allowed package name, not for the caller's
            // package list.
            String certFingerStr = FuncUtils.getCertFingerStr(context, pkg_white);
            if (!pkg_white_zwwx.equalsIgnoreCase(certFingerStr)) {
                ret = -2;
            }
        }
        logMsg(TAG, "checkCallAppByPkgName ret " + ret);
        return ret;
    }

    /**
     * Deletes only when a PIN is currently cached, so the delete broadcast is not sent for a PIN
     * that is already gone. Returns 0 if nothing was deleted.
     */
    private int delPinFromFile(String cardId, int role) {
        int ret = 0;
        Pair<String, byte[]> pair = getCachePin(cardId, role);
        if (pair != null && !TextUtils.isEmpty(pair.first) && pair.second != null) {
            ret = delPinFromFile(pair.first);
            safePinDelBroadcast(role);
        }
        logMsg(TAG, "delPinFromFile ret = " + ret);
        return ret;
    }

    /**
     * 保存pin码到文件
     * 1. pin码第一次存入文件进行广播
     * 2. pin码变更进行广播
     */
    private int savePinToFile(String cardId, int role, byte[] pin) {
        // The existing entry is read before the write so the code can tell a first save (add
        // broadcast) from a changed PIN (changed broadcast). Saving the same bytes again sends
        // nothing.
        int ret = 0;
        Pair<String, byte[]> pair = getCachePin(cardId, role);
        if (pair != null && !TextUtils.isEmpty(pair.first)) {
            ret = savePinToFile(pair.first, pin);
            if (pair.second == null) {
                //广播
                safePinAddBroadcast(role);
            } else {
                if (!Arrays.equals(pair.second, pin)) {
                    safePinChangedBroadcast(role);
                }
            }
        }
        logMsg(TAG, "save pin ret: " + ret);
        return ret;
    }

    /**
     * 发送pin添加广播
     */
    private void safePinAddBroadcast(int role) {
        sendBroadcast(role, ACTION_SAFEPIN_ADD);
    }

    /**
     * 发送pin码删除广播
     */
    private void safePinDelBroadcast(int role) {
        sendBroadcast(role, ACTION_SAFEPIN_DEL);
    }

    /**
     * 广播pin变更
     */
    private void safePinChangedBroadcast(int role) {
        sendBroadcast(role, ACTION_SAFEPIN_CHANGED);
    }

    /**
     * 发送广播
     */
    private void sendBroadcast(int role, String action) {
        // The intent has no target component or package, only the action and a "role" int extra.
        Intent intent = new Intent();
        intent.putExtra("role", role);
        intent.setAction(action);
        logMsg(TAG, "sendBroadcast: " + action + " role: " + role);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the storage key and the cached bytes, or (null, null) for an empty card ID; the
     * bytes are null when nothing is stored under the key.
     */
    private Pair<String, byte[]> getCachePin(String cardId, int role) {
        // The card ID is used as the platform-default bytes and turned back into a string by
        // getPinKey.
        String key = getPinKey(role, cardId.getBytes());
        if (key == null) {
            return Pair.create(null, null);
        }
        byte[] pin = getPinFromFile(key);
        return Pair.create(key, pin);
    }

    /**
     * 获取缓存数据
     */
    private byte[] getPinFromFile(String key) {
        return DataPersistence.getInstance(context).getData(key);
    }

    private int savePinToFile(String key, byte[] pin) {
        return DataPersistence.getInstance(context).addData(key, pin);
    }

    private int delPinFromFile(String key) {
        return DataPersistence.getInstance(context).deleteData(key);
    }

    /**
     * 获取pinKey值，用于保存pin码
     */
    private String getPinKey(int role, byte[] cardId) {
        // Example: card ID "A1B2" with role 17 gives the key "A1B2#17".
        if (cardId == null || cardId.length == 0) {
            return null;
        }
        String result = null;
        result = new String(cardId);
        result = result + "#" + role;
        return result;
    }

    /**
     * Returns true at the first argument that is null, a zero-length byte array or String, or an
     * empty List. Other types are never counted as empty, and zero arguments give false.
     */
    private boolean isEmpty(Object... objects) {
        Object object = null;
        for (int i = 0; i < objects.length; i++) {
            object = objects[i];
            if (object == null) {
                return true;
            }
            if (object instanceof byte[] && ((byte[]) object).length == 0) {
                return true;
            }
            if (object instanceof String && ((String) object).length() == 0) {
                return true;
            }
            if (object instanceof List && ((List) object).size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the lower-cased card ID to a UID and then the UID to a USN, returning "ret" and
     * "usn" in a Bundle.
     */
    @Override
    public Bundle getUsn(String cardId) {
        Bundle retBundle = new Bundle();
        retBundle.putInt("ret", ERROR_PARAM);// 返回错误参数
        if (TextUtils.isEmpty(cardId)) {
            return retBundle;
        }
        synchronized (MultiChipUnitePinBinder.class) {
            try {
                // Fixed output buffers filled by the native conversion: 10 bytes for the UID and
                // 14 for the USN.
                byte[] usn = new byte[14];
                byte[] uid = new byte[10];


                UnlockCode unlockCode = new UnlockCode();
                logMsg(TAG, "card id : " + cardId.toLowerCase());
                int ret = unlockCode.CID2UID(cardId.toLowerCase().getBytes(), uid);
                if (ret != 0) {
                    logMsg(TAG, "CID2UID failed");
                    retBundle.putInt("ret", ret);
                } else {

                    logMsg(TAG, "uid: " + new String(uid));


                    ret = unlockCode.UID2USN(uid, usn);

                    logMsg(TAG, "UID2USN ret: " + ret);

                    // The "usn" string is stored whatever UID2USN returned, so callers must check
                    // "ret" before using it.
                    retBundle.putString("usn", new String(usn));
                    retBundle.putInt("ret", ret);
                }
                // If an exception is thrown, the bundle is returned with the last ret set, which
                // is still ERROR_PARAM if CID2UID never returned.
                return retBundle;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retBundle;
    }


    /**
     * Prefers the try count saved by savePinTryCount. Otherwise it reads the card type from the
     * device info and looks up the table, and returns 0 when the proxy, the device query or the
     * table cannot give a value.
     */
    private int getPinTryMax(String cardId, int role) {

        int count = SharedPreferencesUtil.getPinTryCount(context, cardId, role);
        if (count > 0) {
            return count;
        }
        JarJniApiProxy proxy = getJarJniApiProxy(cardId);
        if (proxy == null) {
            return 0;
        }
        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
        int ret = proxy.GetDevInfo(devInfo);
        if (ret != 0) {
            return 0;
        }
        int cardtype = devInfo.cardtype;
        return getPinTryCountByIdAndRole(role, cardtype);
    }

    private JarJniApiProxy getJarJniApiProxy(String cardId) {
        Pair<Integer, JarJniApiProxy> makePair = JarMultiJniApiManager
                .getInstance().make(context, cardId);
        // Both a nonzero status and a null proxy count as failure and give null.
        if (makePair.first != 0 || makePair.second == null) {
            return null;
        }
        return makePair.second;
    }

    /**
     * first is -1 when the card cannot be reached or reports an error, and 0 otherwise. second is
     * true only when the current try count equals the maximum, meaning no failed attempts remain
     * uncounted.
     */
    private Pair<Integer, Boolean> judgePinEnable(Context context, String cardId, int role) {
        Pair<Integer, Boolean> pair = null;
        Pair<Integer, JarJniApiProxy> makePair = JarMultiJniApiManager.getInstance().make(context, cardId);

        if (makePair == null || makePair.first != 0) {
            logMsg(TAG, "getPin,pinTryCount ret = " + (makePair == null ? -6666 : makePair.first));
            pair = Pair.create(-1, false);
            return pair;
        }
        int pinTryCount = makePair.second.GetPinTryCount(role);

        // Codes -10 and -16 are not treated as errors here; they fall through to the comparison,
        // which cannot match a maximum of 0 or more and so yields (0, false).
        if (pinTryCount < 0) {
            if (pinTryCount != -10 && pinTryCount != -16) {
                logMsg(TAG, "getPin,pinTryCount ret =" + pinTryCount);
                pair = Pair.create(-1, false);
                return pair;
            }
        }

        int maxCount = getPinTryMax(cardId, role);
        logMsg(TAG, "getPin,maxCount = " + maxCount);
        logMsg(TAG, "getPin,pinTryCount = " + pinTryCount);
        if (pinTryCount == maxCount) {
            pair = Pair.create(0, true);
        } else {
            // 重试次数未满
            pair = Pair.create(0, false);
        }
        return pair;
    }

    /**
     * The key is the card type and role concatenated as text, for example type 535 and role 17
     * give "53517", which maps to 10. Unknown pairs give 0.
     */
    private int getPinTryCountByIdAndRole(int role, int cardType) {

        if (cardPinCountMap == null) {
            initCardPinCountMap();
        }

        if (cardPinCountMap.containsKey("" + cardType + role)) {
            return cardPinCountMap.get("" + cardType + role);
        }
        return 0;
    }

    /**
     * Roles 1 and 17 get their own entries for each listed card type. The null check keeps an
     * existing table.
     */
    private void initCardPinCountMap() {
        int role_0x01 = 1;
        int role_0x11 = 17;
        if (cardPinCountMap == null) {
            cardPinCountMap = new HashMap<>();
            cardPinCountMap.put("535" + role_0x01, 5);
            cardPinCountMap.put("535" + role_0x11, 10);

            cardPinCountMap.put("531" + role_0x01, 5);
            cardPinCountMap.put("531" + role_0x11, 10);

            cardPinCountMap.put("512" + role_0x01, 5);
            cardPinCountMap.put("512" + role_0x11, 10);

            cardPinCountMap.put("528" + role_0x01, 5);
            cardPinCountMap.put("528" + role_0x11, 10);

            cardPinCountMap.put("1536" + role_0x01, 6);
            cardPinCountMap.put("1536" + role_0x11, 6);

            cardPinCountMap.put("1792" + role_0x01, 5);
            cardPinCountMap.put("1792" + role_0x11, 10);
        }
    }

    /**
     * Builds an uppercase hex string, two digits per byte, from a fixed byte string, and reports
     * whether the card ID begins with it. The match is case-sensitive.
     */
    private boolean judgeIsVhsmCardId(String cardId) {
        byte[] data = "xdjavhsm".getBytes();

        char[] arr = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(arr[(data[i] & 0xf0) >> 4]);
            sb.append(arr[data[i] & 0xf]);
        }
        String id = sb.toString();
        if (cardId.startsWith(id)) {
            return true;
        }
        return false;
    }
}
