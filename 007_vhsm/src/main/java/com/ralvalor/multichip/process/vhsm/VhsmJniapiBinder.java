/*
 * Keeps at most one binder per card id, each backed by a VHSM data file and a password from its
 * VhsmBean. make returns a cached binder or an uninitialized new one, while create evicts the
 * card's old binder, initializes the module, resets PIN state and caches the result. An evicted
 * binder is marked unable and its client proxy is notified, after which onTransact answers every
 * call with -10002. selfOpenDev reinitializes, enumerates and opens device 0, and stores the
 * handle in mHandle, which isDevOnline reads. The API object and the binder map are static and
 * shared by all instances.
 */
package com.ralvalor.multichip.process.vhsm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.multichip.InsideMultiChipUnitePinManager;
import com.ralvalor.multichip.process.SupperJniApiBinder;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VhsmJniapiBinder extends SupperJniApiBinder {
    private static final String TAG = "vhsm";

    /**
     * jniapi 实现
     */
    private static VhsmJniApi jniApi = new VhsmJniApi();

    /**
     * vhsmBean：vhsm的描述
     */
    private VhsmBean vhsmBean;

    private VhsmJniapiBinder(Context context, VhsmBean bean) {
        super(context);
        if (bean == null) {
            throw new NullPointerException("VhsmBean is null!");
        }
        vhsmBean = bean;
    }

    /**
     * 为了保证同一cardId上只有一个VHSM binder
     */
    private static HashMap<VhsmBean, VhsmJniapiBinder> mapBinder = new HashMap<VhsmBean, VhsmJniapiBinder>();

    /**
     * Unlike create, this never calls init, so a new binder starts uninitialized. It returns null
     * when either argument is null.
     */
    public static VhsmJniapiBinder make(Context context, VhsmBean bean) throws VhsmBean.VhsmBeanException {
        if (context == null || bean == null) {
            return null;
        }

        VhsmJniapiBinder binder = getBinderInMap(bean);
        if (binder == null) {
            binder = new VhsmJniapiBinder(context, bean);
            putBinderToMap(bean, binder);
        }
        return binder;
    }

    /**
     * Returns the pair (code, binder), with -10000 for null arguments. The old binder on this card
     * is disabled before init runs, so it is gone even when init fails; on failure nothing is
     * cached and init's code comes back with a null binder.
     */
    public static Pair<Integer, VhsmJniapiBinder> create(Context context, VhsmBean bean)
            throws VhsmBean.VhsmBeanException {
        if (context == null || bean == null) {
            return Pair.create(-10000, null /* binder */);
        }

        // 重新插入时，将map的key删除，然后再Map里创建
        removeBinderInMap(bean);

        VhsmJniapiBinder binder = new VhsmJniapiBinder(context, bean);
        int ret = binder.init();
        if (ret == 0) {
            // If clearPin throws, the binder is never cached and the exception propagates to the
            // caller.
            binder.clearPin(context, bean);
            putBinderToMap(bean, binder);
            return Pair.create(0, binder);
        } else {
            return Pair.create(ret, null /* binder */);
        }
    }

    /**
     * 当发现卡插入时，清除pin
     *
     * @param context :
     * @param bean    :
     */
    private void clearPin(Context context, VhsmBean bean) throws VhsmBean.VhsmBeanException {

        InsideMultiChipUnitePinManager.getInstance()
                                      .handlePinResult(context, bean.getCardId(),
                                                       1, "".getBytes(),
                                                       -32, "init",
                                                       android.os.Process.myUid(),
                                                       android.os.Process.myPid(), "JNIAPI");
        InsideMultiChipUnitePinManager.getInstance()
                                      .handlePinResult(context, bean.getCardId(),
                                                       17, "".getBytes(),
                                                       -32, "init",
                                                       android.os.Process.myUid(),
                                                       android.os.Process.myPid(), "JNIAPI");
    }

    /**
     * Null arguments are silently ignored. Example: card "c1" is cached under bean A, then make is
     * called with bean B on "c1" but a different password. The lookup misses, and this call
     * disables A's binder before storing B's.
     */
    private static void putBinderToMap(VhsmBean bean, VhsmJniapiBinder binder)
            throws VhsmBean.VhsmBeanException {
        if (bean == null || binder == null) {
            return;
        }
        // 先删除同一cardId上已有的binder，再放入新的binder
        removeBinderInMap(bean);
        mapBinder.put(bean, binder);
    }

    private static VhsmJniapiBinder getBinderInMap(VhsmBean bean) throws VhsmBean.VhsmBeanException {
        if (bean == null) {
            return null;
        }
        String cardId = bean.getCardId();
        String id = bean.getId();
        String filePath = bean.getVhsmDatFile().getAbsolutePath();
        String pwd = bean.getVhsmPwd();
        // The key set is copied because removeBinderInMap inside the loop changes the map, and
        // iterating the live key set would throw ConcurrentModificationException.
        Set<VhsmBean> vhsmSet = new HashSet<VhsmBean>(mapBinder.keySet());
        for (VhsmBean vhsmBean : vhsmSet) {
            try {
                if (vhsmBean.getCardId().equals(cardId) && vhsmBean.getId().equals(id)
                        && vhsmBean.getVhsmDatFile().getAbsolutePath().equals(filePath)
                        && vhsmBean.getVhsmPwd().equals(pwd)) {
                    return mapBinder.get(vhsmBean);
                }
            } catch (VhsmBean.VhsmBeanException e) {
                removeBinderInMap(vhsmBean);
            }
        }
        return null;
    }

    /**
     * 删除同一cardId上的binder，并使其失效
     */
    private static void removeBinderInMap(VhsmBean bean) throws VhsmBean.VhsmBeanException {
        if (bean == null) {
            return;
        }
        String cardId = bean.getCardId();
        // Removing through the iterator allows entries to be dropped mid-loop. Every entry with a
        // matching card id is removed, not just the first.
        Iterator<Map.Entry<VhsmBean, VhsmJniapiBinder>> iterator = mapBinder.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<VhsmBean, VhsmJniapiBinder> entry = iterator.next();
            if (entry.getKey().getCardId().equals(cardId)) {
                VhsmJniapiBinder removeBinder = entry.getValue();
                iterator.remove();
                removeBinder.setUnable(FLAG_UNABLE);
                removeBinder.notifyClientProxyDeath();
            }
        }
    }

    @Override
    protected JNIAPI getApi() {
        return jniApi;
    }

    @Override
    protected int selfOpenDev() throws RemoteException {
        int ret = init();

        // If any later step fails, mHandle stays 0, which isDevOnline reads as offline.
        mHandle = 0L; // 将句柄先置为空，若ret为0，再用本次的句柄

        if (ret != 0) {
            return -97;
        }

        // 枚举设备后打开设备
        int[] devNum = new int[1];
        // EnumDev writes the device count into devNum[0]. A zero call result with no devices is
        // still treated as failure (-97).
        ret = getApi().EnumDev(0, devNum);
        if (ret != 0) {
            return ret;
        } else if (devNum[0] <= 0) {
            return -97;
        }

        long[] handleArray = new long[1];
        // The handle is stored only when OpenDev returns 0, and OpenDev's own code is returned
        // either way.
        ret = getApi().OpenDev(0, handleArray);
        if (ret == 0) {
            mHandle = handleArray[0];
        }

        return ret;
    }

    @Override
    protected int getChipType() {
        return 16;
    }

    /**
     * Only the result codes -1, -101 and -9 trigger a reopen; any other code returns false without
     * touching the device. The device counts as online when the reopen leaves a nonzero handle.
     */
    @Override
    protected boolean isDevOnline(int ret) throws RemoteException {
        if (ret == -1 || ret == -101
                || ret == -9) {

            // 判断设备是否是在线,如果在线返回true,不在线则返回false
            selfOpenDev();
            if (mHandle == 0L) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("MissingPermission")
    private int init() {

        try {
            // 自动生成VHSM，如果VHSM已经存在，则无影响
            File vhsmFile = vhsmBean.getVhsmDatFile();
            byte[] datFilePath = vhsmFile.getAbsolutePath()
                                         .getBytes();
            String vhsmFilePwd = vhsmBean.getVhsmPwd();
            String appName = vhsmBean.getId();

            // The parent directory is created first so the module can create the data file at this
            // path; an existing file is left as is.
            if (!vhsmFile.getParentFile().exists()) {
                vhsmFile.getParentFile().mkdirs();
            }

            // Path, password and id are passed as bytes in the platform default charset, each with
            // its byte length.
            return ((VhsmJniApi) getApi()).InitModule(datFilePath, datFilePath.length,
                                                      vhsmFilePwd.getBytes(),
                                                      vhsmFilePwd.getBytes().length,
                                                      appName.getBytes(), appName.getBytes().length);
        } catch (VhsmBean.VhsmBeanException e) {
            e.printStackTrace();
            // Bean lookup failures are turned into a return code by the bean itself instead of
            // being thrown.
            return vhsmBean.handleVhsmBeanException(e);
        }
    }

    /**
     * Only removeBinderInMap sets this to FLAG_UNABLE, and nothing resets it, so eviction is
     * permanent.
     */
    int unableFlag = 0;
    private static final int FLAG_UNABLE = -1;
    /**
     * Filled lazily by getVhsmFile and then reused.
     */
    File vhsmFile;

    private void setUnable(int flag) {
        this.unableFlag = flag;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Once disabled, or when the VHSM data file is gone or cannot be looked up, every call gets
        // -10002 as a normal reply. The client proxy is told the binder died, and the parent
        // transaction is never reached.
        if (unableFlag == FLAG_UNABLE || getVhsmFile() == null || !getVhsmFile().exists()) {
            reply.writeNoException();
            reply.writeInt(-10002);

            notifyClientProxyDeath();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    private File getVhsmFile() {
        // A failed lookup leaves the field null, so it is tried again on the next call, and
        // onTransact treats null as disabled meanwhile.
        if (vhsmFile == null) {
            try {
                vhsmFile = vhsmBean.getVhsmDatFile();
            } catch (VhsmBean.VhsmBeanException e) {
                e.printStackTrace();
            }
        }
        return vhsmFile;
    }

}
