/*
 * Exposes one process-wide binder that gathers JNI API descriptors from several chip handlers and
 * answers a small set of commands keyed by a "method" string in a Bundle. Each incoming
 * transaction is dispatched only if one of the calling uid's packages is on a fixed allow list.
 * Chip queries run in parallel on a cached thread pool with a ten-second wait. Only bundles
 * carrying a "JniApiParam" parcelable are kept, and their card id and chip type are written to
 * shared preferences in the background. Per-chip usability flags are stored through
 * MultiJniApiConfig and applied by enabling or disabling every manifest component that runs in the
 * process named after the chip.
 */
package com.ralvalor.multichip;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.SuperChipForCall;
import com.ralvalor.multichip.process.bluetooth.BluetoothKeyChipForCall;
import com.ralvalor.multichip.process.board.OnboardChipForCall;
import com.ralvalor.multichip.process.coveredcard.CCChipForCall;
import com.ralvalor.multichip.process.tfcard.TFChipForCall;
import com.ralvalor.multichip.process.vhsm.VhsmChipForCall;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 获取全部芯片的JniApi类
 */
public class GetMultiJniApiBinder extends IGetMultiJniApi.Stub{

    /**
     * Holds the application context so the singleton does not keep a shorter-lived context alive.
     * If getApplicationContext returns null, the context that was passed in is kept instead.
     */
    private Context context;
    private GetMultiJniApiBinder(Context context){
        this.context = context.getApplicationContext();
        if (this.context==null){
            this.context = context;
        }
        // Filling chipForCallList in the constructor guarantees the handlers exist before any
        // binder method can reach them.
        init(this.context);
    }

    private static GetMultiJniApiBinder instance;
    /**
     * Lazy singleton using double-checked locking. Only the context passed on the first call is
     * used; contexts passed on later calls are ignored.
     */
    public static GetMultiJniApiBinder getInstance(Context context){
        if (instance==null){
            synchronized (GetMultiJniApiBinder.class){
                if (instance==null){
                    instance = new GetMultiJniApiBinder(context);
                }
            }
        }
        return instance;
    }
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // One uid can map to several packages when they share a user id, so the call is accepted
        // if any of them is on the list. Returning false without calling super leaves the
        // transaction code unhandled, so no stub method runs.
        String[] pkgNames = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        ArrayList<String> list = new ArrayList<>();
        list.add("com.ralvalor.safekeyservice");
        list.add("com.ralvalor.safeclient");
        list.add("com.ralvalor.uaac");
        list.add("com.ssl");

        // getPackagesForUid can return null for an unknown uid, and in that case the call is
        // rejected.
        if (pkgNames != null){
            for (String pkgName : pkgNames) {
                if (list.contains(pkgName)){
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        return false;
    }

    /**
     * 初始化全部芯片类
     */
    private ArrayList<SuperChipForCall> chipForCallList = new ArrayList<>();
    /**
     * Insertion order is the order findChipForCallByCardType searches, so the first handler with a
     * matching chip type wins.
     */
    private void init(Context context){
        chipForCallList.clear();
        chipForCallList.add(new OnboardChipForCall(context));
        chipForCallList.add(new TFChipForCall(context));

        chipForCallList.add(new BluetoothKeyChipForCall(context));
        chipForCallList.add(new CCChipForCall(context));
        chipForCallList.add(new VhsmChipForCall(context)); //增加VHSM
    }


    private ActivityInfo[] activities;
    private ProviderInfo[] providers;
    private ActivityInfo[] receivers;
    private ServiceInfo[] services;

    /**
     * Shared by getMultiJniApi and makeByType. After this many seconds the caller gets only the
     * handlers that have already finished.
     */
    private static final int WAIT_TIMEOUT = 10; //超时时间（秒）
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * lastCall and lastResult form a one-second cache for getMultiJniApi. The same list object is
     * cleared and refilled on each fresh query.
     */
    private long lastCall = 0;
    List<Bundle> lastResult = new ArrayList<>();

    @Override
    public synchronized List<Bundle> getMultiJniApi() throws RemoteException {
        Log.w("GetAll","getMultiJniApi start: " );
        long curCall = SystemClock.elapsedRealtime();
        if (curCall - lastCall < 1000L){
            return lastResult;
        }

        lastResult.clear();
        ArrayList<SuperChipForCall> list = new ArrayList<>();
        for (SuperChipForCall chipForCall : chipForCallList) {
            // The vhsm handler is left out of the full query. It can still be reached through
            // makeByType with its card type, or through the CreateDefaultVhsm command.
            if (chipForCall.getChipName().equals("vhsm")){
                continue;
            }
            list.add(chipForCall);
        }
         lastResult.addAll(getJniApiBinder(list));

        // The timestamp is taken after the query finishes, so the one-second window starts from
        // completion, not from the start of the call.
        lastCall = SystemClock.elapsedRealtime();
        Log.w("GetAll"," getMultiJniApi end: " );
        saveJniApiParam(lastResult);
        return lastResult;
    }
    /**
     * Starts one pool task per handler. Because countDown sits in a finally block, a handler that
     * is disabled, returns null or throws still releases the wait. Results arrive in completion
     * order, not list order.
     */
    private ArrayList<Bundle> getJniApiBinder(ArrayList<SuperChipForCall> chipForCallList){
        final ArrayList<Bundle> resultList = new ArrayList<Bundle>();
        final CountDownLatch latch = new CountDownLatch(chipForCallList.size());
        for (final SuperChipForCall chipForCall : chipForCallList) {
            cachedThreadPool.execute(new Runnable() {
                public void run() {
                    try {
                        if (!judgeChipCanUse(chipForCall)) return;
                        List<Bundle> bundles = chipForCall.GetJniApiBinder();
                        if (bundles==null){
                            return;
                        }
                        for (Bundle singleBundle : bundles) {
                            // The class loader must be set before getParcelable so that
                            // JniApiParam, a class of this app, can be unparcelled.
                            singleBundle.setClassLoader(JniApiParam.class.getClassLoader());
                            if (singleBundle.getParcelable("JniApiParam")!=null){
                                // Several pool threads add to this ArrayList at once. The same
                                // lock guards the final copy, so tasks that finish after the
                                // timeout cannot change the list already handed to the caller.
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
            // The return value of await is ignored. On timeout or interrupt, whatever results have
            // been collected so far are returned.
            latch.await(WAIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (resultList) {
            return new ArrayList<Bundle>(resultList);
        }
    }


    @Override
    public Bundle callMethod(Bundle bundle) throws RemoteException {
        if (bundle==null){
            return null;
        }
        if (bundle.containsKey("method")){
            String method = bundle.getString("method");
            if ("makeByType".equals(method)) {
                return makeByType(bundle);
            }else  if ("setProvideCard".equals(method)){
                return setSingleChipCanUse(bundle);
            }else  if ("getProvideCardFlag".equals(method)){
                return getSingleChipCanUseFlag(bundle);
            }else  if ("CreateDefaultVhsm".equals(method)){
                // A new VhsmChipForCall is created here instead of reusing the one in
                // chipForCallList. The bundle it returns is cached in shared preferences the same
                // way as query results.
                VhsmChipForCall forCall = new VhsmChipForCall(context);
                Bundle vhsm = forCall.createDefaultVhsm();
                if (vhsm!=null){
                    vhsm.setClassLoader(JniApiParam.class.getClassLoader());
                    ArrayList<Bundle> list = new ArrayList<>();
                    list.add(vhsm);
                    saveJniApiParam(list);
                }
                return vhsm;
            }
        }
        Bundle result = new Bundle();
        result.putInt("ret", -10027);
        return result;
    }

    /**
     * getInt returns 0 when cardType is absent. ret is always 0, even when no handler matches; in
     * that case BundleList is an empty list.
     */
    private Bundle makeByType(Bundle callBundle){
        Bundle result = new Bundle();
        int cardType = callBundle.getInt("cardType");
        SuperChipForCall chipForCall = findChipForCallByCardType(cardType);
        ArrayList<Bundle> resultList = new ArrayList<>();
        if (chipForCall!=null){
            ArrayList<SuperChipForCall> list = new ArrayList<>();
            list.add(chipForCall);
            resultList = getJniApiBinder(list);
        }
        result.putInt("ret",0);
        result.putParcelableArrayList("BundleList",resultList);
        return result;
    }

    /**
     * Linear search that returns the first handler whose chip type equals cardType, or null if
     * none matches.
     */
    private SuperChipForCall findChipForCallByCardType(int cardType){
        if (chipForCallList==null){
            return null;
        }
        for (SuperChipForCall chipForCall : chipForCallList) {
            if (chipForCall.getChipType()==cardType){
                return chipForCall;
            }
        }
        return null;
    }

    /**
     * Only callers running under this app's own uid may change flags; any other caller gets
     * -10028. An empty chipName or value gives -10000. Any value other than "enable" or "unable"
     * maps to defaulted. The method is synchronized so that flag writes and component toggles from
     * concurrent calls do not interleave.
     */
    private synchronized Bundle setSingleChipCanUse(Bundle bundle){
        Bundle result = new Bundle();
        int uid = Binder.getCallingUid();
        if (uid!=Process.myUid()){
            result.putInt("ret", -10028);
            return result;
        }
        String  chipName = bundle.getString("chipName","");
        String value = bundle.getString("value","");
        if (TextUtils.isEmpty(chipName) || TextUtils.isEmpty(value)){
            result.putInt("ret", -10000);
            return result;
        }else {
            MultiJniApiConfig.CanUseFlag flag;
            if (MultiJniApiConfig.CanUseFlag.enable.name().equals(value)){
                flag = MultiJniApiConfig.CanUseFlag.enable;
            } else if (MultiJniApiConfig.CanUseFlag.unable.name().equals(value)){
                flag = MultiJniApiConfig.CanUseFlag.unable;
            }else {
                flag = MultiJniApiConfig.CanUseFlag.defaulted;
            }
            // The flag is persisted first, so setChipStatus sees the new state when it needs it.
            MultiJniApiConfig.getInstance(context).setChipCanUseFlag(chipName,flag);
            setChipStatus(chipName,flag);
            result.putInt("ret", 0);
            return result;
        }
    }

    /**
     * Uses the same own-uid check as setSingleChipCanUse. A missing chipName is passed to
     * judgeChipCanUse as an empty string.
     */
    private Bundle getSingleChipCanUseFlag(Bundle bundle){
        Bundle result = new Bundle();
        int uid = Binder.getCallingUid();
        if (uid!=Process.myUid()){
            result.putInt("ret", -10028);
            return result;
        }
        String  chipName = bundle.getString("chipName","");
        boolean flag = MultiJniApiConfig.getInstance(context).judgeChipCanUse(chipName);

        result.putInt("ret", 0);
        result.putBoolean("flag",flag);
        result.putString("chipName",chipName);
        return result;
    }

    //缓存卡id和卡类型到sp中
    private void saveJniApiParam(final List<Bundle> list ){
        // The copy is needed because the caller may pass lastResult, which the next getMultiJniApi
        // clears before this background task might run.
        final List<Bundle> saveList = new ArrayList<>();
        saveList.addAll(list);
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                for (Bundle bundle : saveList) {
                    JniApiParam param = bundle.getParcelable("JniApiParam");
                    if (param!=null){
                        SharedPreferencesUtil.saveCardIdAndType(context,param.cardId,param.chipType);
                    }
                }
            }
        });
    }

    /**
     * Caches component names per process name. Each list is computed once and never refreshed. The
     * map is reached only through setSingleChipCanUse, which is synchronized.
     */
    private HashMap<String,List<String>> processClassMap = new HashMap<>(5);
    private List<String> getClassInProcessList(String processName){
        List<String> processClassList = processClassMap.get(processName);
        if (processClassList!=null){
            return processClassList;
        }
        List<String> classInProcessListBySearch = getClassInProcessListBySearch(processName);
        processClassMap.put(processName,classInProcessListBySearch);
        return classInProcessListBySearch;

    }
    /**
     * 获取指定进程下的全部组件列表
     */
    private List<String> getClassInProcessListBySearch(String processName){
        PackageManager pm = context.getPackageManager();
        ArrayList<String> result = new ArrayList<>();
        try {
            // Each component kind is fetched once, cached in a field and reused afterwards.
            // GET_DISABLED_COMPONENTS ensures components this class has already disabled are still
            // found, so they can be enabled again.
            if (activities==null){
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_ACTIVITIES |
                        PackageManager.GET_DISABLED_COMPONENTS);
                activities = pi.activities;
            }
            if (providers==null){
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PROVIDERS |
                        PackageManager.GET_DISABLED_COMPONENTS);
                providers = pi.providers;
            }

            if (receivers==null){
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_RECEIVERS |
                        PackageManager.GET_DISABLED_COMPONENTS);
                receivers = pi.receivers;
            }

            if (services==null){
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SERVICES |
                        PackageManager.GET_DISABLED_COMPONENTS);
                services = pi.services;
            }

            String pkgName = context.getPackageName();
            // For example, package "a.b" with chip name "tf" matches components declared in
            // process "a.b:tf". Components in the default process never match.
            processName = pkgName +":"+processName;

            if (providers!=null){
                for (ProviderInfo info : providers) {
                    if (info.processName.equals(processName)){
                        result.add(info.name);
                    }
                }
            }
            if (receivers!=null){
                for (ActivityInfo info : receivers) {
                    if (info.processName.equals(processName)){
                        result.add(info.name);
                    }
                }
            }

            if (activities!=null){
                for (ActivityInfo info : activities) {
                    if (info.processName.equals(processName)){
                        result.add(info.name);
                    }
                }
            }
            if (services!=null){
                for (ServiceInfo info : services) {
                    if (info.processName.equals(processName)){
                        result.add(info.name);
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the names collected so far are returned, which may be none.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 设置芯片可用状态（通过 设置组件启停状态实现 ）
     */
    private void setChipStatus(String chipName,MultiJniApiConfig.CanUseFlag flag){
        List<String> classInProcessList = getClassInProcessList(chipName);
        PackageManager pm = context.getPackageManager();

        // enable and unable map directly to the component states. The defaulted flag falls back to
        // the properties setting.
        int setFlag;
        if (flag== MultiJniApiConfig.CanUseFlag.enable){
            setFlag =PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }else if (flag== MultiJniApiConfig.CanUseFlag.unable){
            setFlag =PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }else {
            //默认时，采用properties配置的状态
            boolean b = MultiJniApiConfig.getInstance(context).judgeChipCanUseFromProperties(chipName);
            if (b){
                setFlag= PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }else {
                setFlag=PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
        }

        // Every component in the chip's process is switched to the same state. DONT_KILL_APP keeps
        // the app running while each change is applied.
        for (String process : classInProcessList) {
            ComponentName cn = new ComponentName(context, process);
            pm.setComponentEnabledSetting(cn, setFlag,PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Delegates to the persisted configuration and is checked by each pool task before its handler
     * is queried.
     */
    private boolean judgeChipCanUse(SuperChipForCall chipForCall){
        boolean flag = MultiJniApiConfig.getInstance(context).judgeChipCanUse(chipForCall.getChipName());
        return flag ? true:false;
    }


}
