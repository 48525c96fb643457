/*
 * Serves a covered-card chip through SuperJniApiBinder, with CCJniApi as its backend. Calls arrive
 * through callMethod, which handles SM4 and listener registration here and forwards the rest to
 * the parent. SM4 and the recovery path use isDevOnline, which for certain error codes reopens the
 * card via selfOpenDev, probes it with GetDevInfoPri and reports whether one retry is worthwhile.
 * selfOpenDev runs at most once per two seconds through canUse, and when the card id changes it
 * sends the new device info to each live registered Messenger. handleSimAbsent closes the SE
 * service, reports the card status and ends the process.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.SuperJniApiBinder;
import com.ralvalor.multichip.utils.ChipLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CCJniApiBinder extends SuperJniApiBinder {
    public static final String TAG = "CCJniApiBinderTag";
    private Context context;
    private CCJniApi ccJniApi = null;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile CCJniApiBinder instance;

    /**
     * Returns null for a null context; otherwise the first caller's context is kept for the life
     * of the singleton and later contexts are ignored.
     */
    public static CCJniApiBinder getInstance(Context context) {

        if (context == null) {
            return null;
        }

        if (instance == null) {
            synchronized (CCJniApiBinder.class) {
                if (instance == null) {
                    instance = new CCJniApiBinder(context);
                }
            }
        }
        return instance;
    }

    private CCJniApiBinder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected JNIAPI getApi() {

        ccJniApi = CCJniApi.getInstance(context);
        return ccJniApi;
    }

    @Override
    public JniApiParam getJniApiParam() {

        // Opens the card before the parent collects parameters; any nonzero return yields null
        // instead of parameters.
        int ret = CCJniApi.getInstance(context).syncOpenCoveredCard();
        if (ret != 0) {
            return null;
        }

        //调用父函数，执行 getJniApiParam()
        return super.getJniApiParam();
    }

    /**
     * lastDevInfo holds the device info last reported to listeners and is the object placed in
     * each notification.
     */
    XDJA_DEVINFO lastDevInfo = new XDJA_DEVINFO();
    XDJA_DEVINFO mDevInfo = new XDJA_DEVINFO();

    /**
     * 自定义处理jniapi 操作
     */
    @Override
    protected int selfOpenDev() throws RemoteException {


        //限制频繁重新打开设备
        if (canUse()) {
            // Reached only when canUse grants the slot; a call within two seconds of the previous
            // run skips reopening entirely.
            ChipLog.e(TAG, "start selfOpenDev", "selfOpenDev");
            int ret = CCJniApi.getInstance(context).syncOpenCoveredCard();
            if (ret == 0) {
                XDJA_DEVINFO ccDevInfo = new XDJA_DEVINFO();
                CCJniApi.getInstance(context).GetDevInfoPri(-1, ccDevInfo);
                // Listeners are notified only when the card id differs from the last one seen; the
                // arrays are copied so lastDevInfo does not share ccDevInfo's arrays.
                if (!Arrays.equals(lastDevInfo.cardid, ccDevInfo.cardid)) {
                    lastDevInfo.cardid = Arrays.copyOf(ccDevInfo.cardid, ccDevInfo.cardid.length);
                    lastDevInfo.cardtype = ccDevInfo.cardtype;
                    lastDevInfo.cosver = Arrays.copyOf(ccDevInfo.cosver, ccDevInfo.cosver.length);
                    lastDevInfo.reserve = ccDevInfo.reserve;
                    notifyListenerChange();
                }
            }
            ChipLog.e(TAG, "end selfOpenDev ret " + ret, "selfOpenDev");
        }
        // Returns 0 whether the open was skipped, failed or succeeded; isDevOnline learns the real
        // state from its own GetDevInfoPri probe.
        return 0;
    }

    /**
     * 根据错误码判断是否需要重新打开设备
     * 返回true表示设备已恢复，可以重试
     */
    @Override
    protected boolean isDevOnline(int errcode) throws RemoteException {


        if (errcode != 0) {
            ChipLog.e(TAG, "isDevOnline errcode " + errcode, "isDevOnline");
        }
        switch (errcode) {

            // For -100 and -2 the card is reopened (still throttled) and probed; true only when
            // the probe returns 0, so the caller retries once, and an exception from the probe
            // gives false.
            case -100:
            case -2:
                selfOpenDev();

                CCJniApi ccJniApi = CCJniApi.getInstance(context);
                if (ccJniApi != null) {
                    try {
                        int ret = ccJniApi.GetDevInfoPri(0, new XDJA_DEVINFO());
                        if (ret != 0) {
                            return false;
                        }
                        return true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                } else {
                    // Without a CCJniApi instance the CCCacheManager cache is dropped before
                    // reporting false.
                    CCCacheManager.getInstance().clear();
                    return false;
                }

            // -12 counts as recoverable only when the call came through VerifyPIN; see
            // handleParameterError.
            case -12:
                return handleParameterError();
        }

        // Any other code, including 0, gives false, so callers do not retry.
        return false;
    }

    /**
     * 根据堆栈 判断是否是 jniapi基础接口调用的
     * 主要是 VerifyPIN 接口
     *
     * @return 重新打开设备后可用返回true
     */
    private boolean handleParameterError() throws RemoteException {
        // Scans the current thread's stack; the first frame whose method name contains "VerifyPIN"
        // decides the result, and with no such frame it returns false without reopening.
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();

        for (StackTraceElement ste : stes) {
            if (ste.getMethodName().contains("VerifyPIN")) {
                selfOpenDev();

                CCJniApi ccJniApi = CCJniApi.getInstance(context);
                if (ccJniApi != null) {
                    int rc = ccJniApi.GetDevInfoPri(0, new XDJA_DEVINFO());
                    if (rc == 0) {
                        return true;
                    }
                }
                // A failed probe clears the CCCacheManager cache before reporting false.
                CCCacheManager.getInstance().clear();
                return false;
            }
        }
        return false;
    }

    @Override
    protected int getChipType() {
        return 8;
    }




    @Override
    public Bundle callMethod(Bundle in) throws RemoteException {

        if (in == null) {
            return null;
        }

        if (in.containsKey("method")) {
            String method = in.getString("method");

            // UnlockPinUseUsn goes straight to the parent, the same as any unmatched method or a
            // bundle with no "method" key.
            if ("UnlockPinUseUsn".equals(method)) {
                return super.callMethod(in);
            }

            if ("SM4".equals(method)) {
                return SM4(in);
            }
            if ("SetCardChangeListener".equals(method)) {
                return setCardChangeListener(in);
            }

            // clearContainer is forwarded first; the local cache is cleared only when the parent's
            // result holds ret 0.
            if ("clearContainer".equals(method)) {
                Bundle result = super.callMethod(in);
                if (result.getInt("ret") == 0) {
                    CCCacheManager.getInstance().clear();
                }
                return result;
            }

        }
        return super.callMethod(in);


    }


    /**
     * Reads dataIn, dataLen, flag, kID and IV from the bundle and rejects a dataLen outside
     * 0..dataIn.length with -10001 before any native call. Example: a 32-byte dataIn with dataLen
     * 48 is rejected, while a null dataIn with dataLen 0 passes.
     */
    private Bundle SM4(Bundle in) {

        Bundle result = new Bundle();
        byte[] dataIn = in.getByteArray("dataIn");
        int dataLen = in.getInt("dataLen");
        int flag = in.getInt("flag");
        byte kID = in.getByte("kID");
        byte[] IV = in.getByteArray("IV");
        int ret = -10001;
        if (dataLen < 0 || dataLen > (dataIn == null ? 0 : dataIn.length)) {
            result.putInt("ret", ret);
            return result;
        }
        byte[] dataOut = new byte[dataLen];
        // outLen is filled by the call but never put in the result; dataOut is returned at its
        // full dataLen size.
        int[] outLen = new int[2];
        try {
            ret = CCJniApi.getInstance(context).SM4(dataIn, dataLen, flag, dataOut, outLen, kID, IV);
            // Retries once, with the same buffers, when isDevOnline reports the card recovered.
            if (isDevOnline(ret)) {
                ret = CCJniApi.getInstance(context).SM4(dataIn, dataLen, flag, dataOut, outLen, kID, IV);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a RemoteException from the recovery path, maps to -10001.
            ret = -10001;

        }
        result.putInt("ret", ret);
        result.putByteArray("dataOut", dataOut);
        // The IV array handed to SM4 is put back into the result.
        result.putByteArray("IV", IV);
        return result;
    }

    /**
     * Guarded by this object's lock in setCardChangeListener and notifyListenerChange; dead
     * binders are pruned only during a notification.
     */
    ArrayList<Messenger> messengerList = new ArrayList<>();

    private synchronized Bundle setCardChangeListener(Bundle in) {

        Bundle result = new Bundle();
        // A bundle without "Binder" is ignored and the result is always an empty bundle; the same
        // binder registered twice is notified twice.
        IBinder binder = in.getBinder("Binder");
        if (binder != null) {
            Messenger messenger = new Messenger(binder);
            messengerList.add(messenger);
        }
        return result;

    }


    /**
     * 限制2秒内只能使用一次
     */
    private volatile boolean flagCanUse = true;

    /**
     * Example: calls at 0 ms and 1500 ms return true then false; after the background thread
     * resets the flag at about 2000 ms, a call at 2100 ms returns true again.
     */
    synchronized boolean canUse() {

        if (flagCanUse) {
            flagCanUse = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(2000);
                    flagCanUse = true;
                }
            }).start();
            return true;
        } else {
            return false;
        }
    }



    /**
     * 卡对象改变
     * 通知监听器
     */
    private synchronized void notifyListenerChange() {

        // An iterator lets dead messengers be removed while walking; a failed send is only printed
        // and that messenger stays registered.
        Iterator<Messenger> iterator = messengerList.iterator();
        while (iterator.hasNext()) {
            Messenger messenger = iterator.next();
            if (messenger.getBinder().isBinderAlive()) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = lastDevInfo;
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                iterator.remove();
            }
        }
    }




    /**
     * sim卡被移除
     */
    void handleSimAbsent() {
        // Steps run in order: close the SE service, report status -1 with an empty string, then
        // exit; an exception at any step skips the later steps, including exit.
        try {

            CCJniApi.getInstance(context).getTMCAPI().CloseSEService();
            JarMultiChipStatusManager.getInstance().sendCardStatus(context, "", getChipType(), -1);
            Log.w("CCJniApiBinderTag", "Sim state change to absent!Process exit!!!!");
            exitProcess();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops CCProcessService, then on a new thread waits for CCProcessProvider's calling flag to
     * reach 0, polling every 50 ms for at most 61 sleeps, about three seconds, before killing the
     * process.
     */
    private void exitProcess() {
        Intent intent = new Intent(context, CCProcessService.class);
        context.stopService(intent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //如果正在与客户端连接，则先等到它正常断开
                int count = 0;
                while (CCProcessProvider.getCallingFlag() != 0) {
                    if (count++ > 60) {
                        break;
                    }
                    SystemClock.sleep(50);
                }
                // killProcess ends the process; System.exit follows as a second way to stop the
                // VM.
                android.os.Process.killProcess(android.os.Process.myPid());
                //结束当前虚拟机
                System.exit(0);
            }
        }).start();
    }
}
