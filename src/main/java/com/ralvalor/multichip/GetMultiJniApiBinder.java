/*
 * Binder service that gathers JNI API bundles from four chip handlers and forwards named calls to
 * them. getMultiJniApi and makeByType query the usable chips on pooled threads and wait at most
 * ten seconds. They keep only bundles carrying a JniApiParam, and the card id and type are saved
 * in the background. getAllAsync streams each chip's first bundle to a caller's Messenger instead.
 * setProvideCard stores a chip's use flag and applies it by enabling or disabling every manifest
 * component that runs in the process named after that chip. The single instance is built through
 * getInstance, and its constructor fills the chip list before any call can use it.
 */
package com.ralvalor.multichip;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.multichip.MultiJniApiConfig.CanUseFlag;
import com.ralvalor.multichip.anno.AutoWriteList;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.IChipForCall;
import com.ralvalor.multichip.process.board.OnboardChipForCall;
import com.ralvalor.multichip.process.coveredcard.CCChipForCall;
import com.ralvalor.multichip.process.tfcard.TFChipForCall;
import com.ralvalor.multichip.process.vhsm.net.NetVhsmChipForCall;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GetMultiJniApiBinder extends IGetMultiJniApi.Stub {
    private static final String TAG = "GetMultiJniApiBinder" ;
    private static volatile GetMultiJniApiBinder instance = null;
    private ExecutorService cachedThreadPool;
    /**
     * Seconds that getJniApiBinder waits for all chips before returning what it has so far.
     */
    private static final int WAIT_TIMEOUT = 10;
    // 与各个芯片的IChipForCall实现类都保持一个联系。
    @AutoWriteList
    private ArrayList<IChipForCall> chipForCallList;
    private Context context;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Adds nothing beyond the generated stub's dispatch.
        return super.onTransact(code, data, reply, flags);
    }

    private long lastCall = 0;
    /**
     * Synchronized, so concurrent callers queue and the second one usually receives the cached
     * list.
     */
    public synchronized List<Bundle> getMultiJniApi() throws RemoteException {
        Log.w(TAG,"getMultiJniApi start: ");
        // 短时间多次调用时，共用一次返回结果。
        long curCall = SystemClock.elapsedRealtime();
        // lastCall is stamped after the previous collection finished, so the one-second window
        // starts from its end. A call 800 ms later gets the same list object back, while a call at
        // 1200 ms rebuilds it.
        if (curCall - lastCall < 1000) {
            return lastResult;
        }
        lastResult.clear();
        lastResult.addAll(getJniApiBinder(chipForCallList));
        lastCall = SystemClock.elapsedRealtime();
        Log.w(TAG," getMultiJniApi end: ");

        // 保存当前方法返回的JniApiParam。
        saveJniApiParam(lastResult);
        return lastResult;
    }

    private ArrayList<Bundle> getJniApiBinder(ArrayList<IChipForCall> chipForCallList) {
        // 直接返回各个芯片中的所有JniApiBander存入result
        final ArrayList<Bundle> resultList = new ArrayList<>();
        // One count per chip; every task counts down in its finally block, so chips that are
        // disabled, return null or throw still release the wait.
        CountDownLatch latch = new CountDownLatch(chipForCallList.size());
        for (final IChipForCall chipForCall : chipForCallList) {
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!judgeChipCanUse(chipForCall)) {
                            Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " false");
                            return;
                        }
                        Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " true");
                        List<Bundle> bundles = chipForCall.getJniApiBinder();
                        if (bundles == null) {
                            Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " bundles = null");
                            return;
                        }
                        Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " bundles size:" + bundles.size());
                        for (Bundle singleBundle : bundles) {
                            // 这里是另一个进程中传递过来的Bandle进行解析，需要设置Loader重新加载类
                            singleBundle.setClassLoader(JniApiParam.class.getClassLoader());
                            // Bundles without a JniApiParam are dropped, so each returned bundle
                            // can be read back for cardId and chipType.
                            if (singleBundle.getParcelable("JniApiParam") != null) {
                                synchronized (resultList) {
                                    resultList.add(singleBundle);
                                }
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // The boolean result of await is ignored. After a timeout the chips that have already
            // finished are returned, and later additions to this local list are lost.
            latch.await(WAIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (resultList) {
            // Copies under the same lock the workers use, so the returned list cannot change while
            // a late worker is still adding.
            return new ArrayList<>(resultList);
        }
    }

    @Override
    public Bundle callMethod(Bundle bundle) throws RemoteException {
        // A missing request yields null instead of a ret code.
        if (bundle == null) {
            return null;
        }

        // Lets parcelables in the incoming bundle be unpacked with this app's classes.
        bundle.setClassLoader(this.getClass().getClassLoader());
        if (bundle.containsKey("method")) {
            String method = bundle.getString("method");
            if ("makeByType".equals(method)) {
                return makeByType(bundle);
            } else if ("setProvideCard".equals(method)) {
                return setSingleChipCanUse(bundle);
            } else if ("getProvideCardFlag".equals(method)) {
                return getSingleChipCanUseFlag(bundle);
            } else if ("SpiConfig".equals(method)) {
                return setChipSpiConfig(bundle);
            } else if ("GetAllAsync".equals(method)) {
                return getAllAsync(bundle);
            } else if ("CcSetLogFlag".equals(method)) {
                return handleCcSetLogFlag(bundle);
            } else if ("SetvhsmCustomPath".equals(method)) {
                return handleVhsm(bundle);
            } else if ("initVhsm".equals(method)) {
                return handleVhsm(bundle);
            } else if ("setServerInfo".equals(method)) {
                return handleVhsm(bundle);
            } else if ("getVhsmVirtuallyId".equals(method)) {
                return handleVhsm(bundle);
            } else if ("updateServerInfo".equals(method)) {
                return handleVhsm(bundle);
            }
        }
        // A missing "method" key or an unknown name both answer with ret -10027.
        Bundle result = new Bundle();
        result.putInt("ret", -10027);
        return result;
    }

    private Bundle makeByType(Bundle callBundle) {
        Bundle result = new Bundle();
        int cardType = callBundle.getInt("cardType");
        IChipForCall chipForCall = findChipForCallByCardType(cardType);
        ArrayList<Bundle> resultList = new ArrayList<>();
        if (chipForCall != null) {
            ArrayList<IChipForCall> list = new ArrayList<>();
            list.add(chipForCall);
            resultList = getJniApiBinder(list);

            // 保存当前方法返回的JniApiParam。
            saveJniApiParam(resultList);

        }
        // The ret is 0 even when no chip matches cardType; the caller then receives an empty
        // BundleList.
        result.putInt("ret", 0);
        result.putParcelableArrayList("BundleList", resultList);
        return result;
    }

    private Bundle setChipSpiConfig(Bundle bundle) {
        // 这里对于bundle中包含的信息是否正确进行检查，包括IChipForCall的类型不检查了。
        int chipType = bundle.getInt("spiconfig_support_chiptype", 1);
        IChipForCall iChipForCall = findChipForCallByCardType(chipType);

        if (iChipForCall == null) {
            Log.e(TAG, "spiConfig find Chip ForCall fail By CardType " + chipType);
            // An unknown chip type yields null, not a ret code.
            return null;
        }
        return iChipForCall.callMethod("SpiConfig", "", bundle);
    }

    /**
     * Returns the first handler whose getChipType equals the given value, searched in init's
     * order: CC, TF, onboard, network vHSM.
     */
    private IChipForCall findChipForCallByCardType(int cardType) {
        if (chipForCallList == null) {
            return null;
        }
        for (IChipForCall chipForCall : chipForCallList) {
            if (chipForCall.getChipType() == cardType) {
                return chipForCall;
            }
        }
        return null;
    }

    private synchronized Bundle setSingleChipCanUse(Bundle bundle) {
        // 设置芯片状态使用的接口，仅限同一uid调用。
        Bundle result = new Bundle();
        // Only callers running under this app's own uid may change the flag; others get -10028.
        int uid = getCallingUid();
        if (uid != Process.myUid()) {
            result.putInt("ret", -10028);
            return result;
        }
        String chipName = bundle.getString("chipName", "");
        String value = bundle.getString("value", "");
        // Empty chipName or value gives -10000 before anything is stored.
        if (TextUtils.isEmpty(chipName) || TextUtils.isEmpty(value)) {
            result.putInt("ret", -10000);
            return result;
        }
        CanUseFlag flag = null;
        // Only the exact names ENABLE and UNABLE are recognised; any other text, e.g. "enable",
        // resets the chip to DEFAULTED.
        if (CanUseFlag.ENABLE.name().equals(value)) {
            flag = CanUseFlag.ENABLE;
        } else if (CanUseFlag.UNABLE.name().equals(value)) {
            flag = CanUseFlag.UNABLE;
        } else {
            flag = CanUseFlag.DEFAULTED;
        }
        // The flag is persisted first, then the components are switched to match it.
        MultiJniApiConfig.getInstance(context).setChipCanUseFlag(chipName, flag);
        setChipStatus(chipName, flag);
        result.putInt("ret", 0);
        return result;
    }

    private Bundle getSingleChipCanUseFlag(Bundle bundle) {
        Bundle result = new Bundle();
        // Same uid rule as setSingleChipCanUse: any other uid gets -10028.
        int uid = getCallingUid();
        if (uid != Process.myUid()) {
            result.putInt("ret", -10028);
            return result;
        }
        String chipName = bundle.getString("chipName", "");
        // An empty chipName is passed through unchanged and echoed back with the flag.
        boolean flag = MultiJniApiConfig.getInstance(context).judgeChipCanUse(chipName);
        result.putInt("ret", 0);
        result.putBoolean("flag", flag);
        result.putString("chipName", chipName);
        return result;
    }

    private Bundle getAllAsync(Bundle bundle) {
        Log.w(TAG,"getAllAsync start: ");
        IBinder binder = bundle.getBinder("Binder");
        // Results travel back through this Messenger instead of the returned bundle.
        final Messenger messenger = new Messenger(binder);

        final CountDownLatch latch = new CountDownLatch(chipForCallList.size());
        for (final IChipForCall chipForCall : chipForCallList) {
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle result = null;
                    try {
                        // 判断单个芯片是否可用
                        if (!judgeChipCanUse(chipForCall)) {
                            Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " false");
                            return;
                        }
                        Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " true");
                        // 在这里将结果存入result。
                        List<Bundle> bundles = chipForCall.getJniApiBinder();
                        // An empty list is treated like null here, since only the first bundle is
                        // forwarded.
                        if (bundles == null || bundles.size() == 0) {
                            Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " bundles = null");
                            return;
                        }

                        Log.e(TAG, TAG_CHIPFORCALL + chipForCall.getChipName() + " bundles size:" + bundles.size());
                        // Only the first bundle of each chip is sent, and it is not filtered for
                        // JniApiParam as in getJniApiBinder.
                        result = bundles.get(0);
                    } finally {
                        if (result != null) {
                            Message msg = Message.obtain();
                            // what = 1 marks one chip's bundle; the caller may receive zero to
                            // four of these.
                            msg.what = 1;
                            msg.obj = result;
                            try {
                                messenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted down in finally so the completion task below is released even
                        // when this chip is skipped or throws.
                        latch.countDown();
                    }
                }
            });
        }

        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits with no timeout, unlike getJniApiBinder, so the what = 2 end message
                    // follows every what = 1 message from these tasks.
                    latch.await();
                    Message msg = Message.obtain();
                    msg.what = 2;
                    messenger.send(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Log.w(TAG, " getAllAsync end: ");
        // Returns ret 0 at once, before any chip has answered.
        Bundle result = new Bundle();
        result.putInt("ret", 0);
        return result;
    }

    private GetMultiJniApiBinder(Context context) {
        chipForCallList = new ArrayList<>();
        cachedThreadPool = Executors.newCachedThreadPool();
        // The application context is kept instead of the caller's, falling back to the given
        // context when it is null.
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
        init(this.context);
    }

    private void saveJniApiParam(List<Bundle> list) {
        final List<Bundle> saveList = new ArrayList<>();
        // Works on a copy because lastResult is cleared and refilled by later getMultiJniApi calls
        // while this task may still be iterating.
        saveList.addAll(list);

        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                for (Bundle bundle : saveList) {
                    JniApiParam param = bundle.getParcelable("JniApiParam");
                    if (param != null) {
                        // Each bundle's card id is stored together with its chip type.
                        SharedPreferencesUtil.saveCardIdAndType(context, param.cardId, param.chipType);
                    }
                }
            }
        });
    }

    private void init(Context context) {
        // The list order fixed here decides which handler findChipForCallByCardType matches first.
        chipForCallList.clear();
        chipForCallList.add(new CCChipForCall());
        chipForCallList.add(new TFChipForCall());
        chipForCallList.add(new OnboardChipForCall());
        chipForCallList.add(new NetVhsmChipForCall());

        for (IChipForCall chipForCall : chipForCallList) {
            // Every handler gets the same application context before any query reaches it.
            chipForCall.setContext(context);
        }
    }

    public static GetMultiJniApiBinder getInstance(Context context) {
        // Double-checked locking; the volatile field makes a fully built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (GetMultiJniApiBinder.class) {
                if (instance == null) {
                    instance = new GetMultiJniApiBinder(context);
                }
            }
        }
        return instance;
    }
    List<Bundle> lastResult = new ArrayList<>();

    private static final String TAG_CHIPFORCALL = "chipForCall: ";

    private ActivityInfo[] activities;
    private ProviderInfo[] providers;
    private ActivityInfo[] receivers;
    private ServiceInfo[] services;

    /**
     * Caches component class names per chip name. An entry is never refreshed, including an empty
     * or partial list stored after a lookup failure.
     */
    private HashMap<String, List<String>> processClassMap = new HashMap<>(5);

    private List<String> getClassInProcessList(String processName) {
        List<String> processClassList = processClassMap.get(processName);
        if (processClassList != null) {
            return processClassList;
        }
        List<String> classInProcessListBySearch = getClassInProcessListBySearch(processName);
        processClassMap.put(processName, classInProcessListBySearch);
        return classInProcessListBySearch;
    }

    private List<String> getClassInProcessListBySearch(String processName) {
        PackageManager pm = context.getPackageManager();
        ArrayList<String> result = new ArrayList<>();
        try {
            // 查询对应进程中的组件
            String pkgName = context.getPackageName();
            // 使用完整的进程名称
            processName = pkgName + ":" + processName;

            searchForActivity(processName, pm, result);

            searchForProvider(processName, pm, result);

            searchForReceiver(processName, pm, result);

            searchForService(processName, pm, result);

        } catch (PackageManager.NameNotFoundException e) {
            // Components found before the failure are still returned, and getClassInProcessList
            // caches them.
            e.printStackTrace();
        }

        return result;
    }

    private void searchForService(String processName, PackageManager pm, ArrayList<String> result) throws PackageManager.NameNotFoundException {
        if (services == null) {
            // GET_DISABLED_COMPONENTS also lists components that are already disabled, so a chip
            // switched off earlier can be switched back on.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
            services = pi.services;
        }
        // PackageInfo leaves the array null when the package declares no services; the query is
        // then repeated on each search.
        if (services != null) {
            for (ServiceInfo info : services) {
                if (info.processName.equals(processName)) {
                    result.add(info.name);
                }
            }
        }
    }

    private void searchForReceiver(String processName, PackageManager pm, ArrayList<String> result) throws PackageManager.NameNotFoundException {
        if (receivers == null) {
            // Queried once and kept in the receivers field for later searches.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
            receivers = pi.receivers;
        }
        if (receivers != null) {
            for (ActivityInfo info : receivers) {
                if (info.processName.equals(processName)) {
                    result.add(info.name);
                }
            }
        }
    }

    private void searchForProvider(String processName, PackageManager pm, ArrayList<String> result) throws PackageManager.NameNotFoundException {
        if (providers == null) {
            // Queried once and kept in the providers field for later searches.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
            providers = pi.providers;
        }
        if (providers != null) {
            for (ProviderInfo info : providers) {
                if (info.processName.equals(processName)) {
                    result.add(info.name);
                }
            }
        }
    }

    private void searchForActivity(String processName, PackageManager pm, ArrayList<String> result) throws PackageManager.NameNotFoundException {
        if (activities == null) {
            // Queried once and kept in the activities field for later searches.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
            activities = pi.activities;
        }
        if (activities != null) {
            for (ActivityInfo info : activities) {
                if (info.processName.equals(processName)) {
                    result.add(info.name);
                }
            }
        }
    }

    private void setChipStatus(String chipName, CanUseFlag flag) {
        // 调用setComponentEnabledSetting()设置芯片进程中每个组件的可用状态。
        List<String> classInProcessList = getClassInProcessList(chipName);
        PackageManager pm = context.getPackageManager();
        // Starts as ENABLED, so a null flag enables the components.
        int setFlag = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (flag == CanUseFlag.ENABLE) {
            setFlag = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else if (flag == CanUseFlag.UNABLE) {
            setFlag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } else if (flag == CanUseFlag.DEFAULTED) {
            // DEFAULTED defers to the chip's state in the properties file, e.g. false there
            // disables every component of that process.
            boolean enabledInProperties = MultiJniApiConfig.getInstance(context).judgeStateFromProperties(chipName);
            if (enabledInProperties) {
                setFlag = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                setFlag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
        }

        for (String className : classInProcessList) {
            ComponentName cn = new ComponentName(context, className);
            // 同步调用。
            // 需要权限：android.permission.CHANGE_COMPONENT_ENABLED_STATE
            pm.setComponentEnabledSetting(cn, setFlag, PackageManager.DONT_KILL_APP);
        }
    }

    // 判断单个芯片是否可用
    private boolean judgeChipCanUse(IChipForCall chipForCall) {
        // 根据设置判断是否可以使用
        boolean flag = MultiJniApiConfig.getInstance(context).judgeChipCanUse(chipForCall.getChipName());
        if (!flag) {
            return false;
        }

        return true;
    }

    private ArrayList<IChipForCall> getChipForCallList() {
        return chipForCallList;
    }


    private Bundle handleCcSetLogFlag(Bundle bundle) {
        // A new handler is made for each call rather than reusing the CC instance held in
        // chipForCallList.
        CCChipForCall ccChipForCall = new CCChipForCall();
        ccChipForCall.setContext(context);
        String method = bundle.getString("method");
        return ccChipForCall.callMethod(method, "", bundle);
    }

    private Bundle handleVhsm(Bundle bundle) {
        // Serves all five vHSM method names by passing the requested name through, on a new
        // handler for each call.
        NetVhsmChipForCall netVhsmChipForCall = new NetVhsmChipForCall();
        netVhsmChipForCall.setContext(context);
        String method = bundle.getString("method");
        return netVhsmChipForCall.callMethod(method, "", bundle);
    }
}
