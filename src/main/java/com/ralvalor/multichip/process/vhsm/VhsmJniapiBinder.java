/*
 * Ties each virtual-HSM dat-file session to the shared SuperJniApiBinder transaction path, and
 * keeps at most one live binder per card id in a static map keyed by VhsmBean. make reuses a
 * stored binder only when card id, id, dat file path and password all match, and otherwise builds
 * and stores a new one. create drops any binder for the same card id, runs init, and only on a
 * zero result clears cached PINs and stores the binder. A binder pushed out of the map is flagged
 * unusable and its client proxy is told of its death, after which onTransact answers every call
 * with an error code.
 */
package com.ralvalor.multichip.process.vhsm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.multichip.InsideMultiChipUnitePinManager;
import com.ralvalor.multichip.process.SuperJniApiBinder;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class VhsmJniapiBinder extends SuperJniApiBinder {

    /**
     * One native API instance is shared by every binder, and getApi hands it to the superclass.
     */
    private static VhsmJniApi jniApi = new VhsmJniApi();

    private VhsmBean vhsmBean;
    private File vhsmFile;

    private VhsmJniapiBinder(Context context, VhsmBean vhsmBean) {
        super(context);

        if (vhsmBean == null) {
            throw new NullPointerException("VhsmBean is null!");
        }
        this.vhsmBean = vhsmBean;
    }

    /**
     * Keys are matched by VhsmBean's own equals and hashCode on put and remove, while
     * getBinderInMap compares bean fields over a copy of the key set.
     */
    private static HashMap<VhsmBean, VhsmJniapiBinder> mapBinder = new HashMap<>();

    /**
     * Returns null when either argument is null. Unlike create, make never calls init, so a found
     * or new binder is returned without being initialised.
     */
    public static VhsmJniapiBinder make(Context context, VhsmBean vhsmBean) throws VhsmBean.VhsmBeanException {
        if (context == null || vhsmBean == null) {
            return null;
        }
        VhsmJniapiBinder binder;
        //先找现成有没有已经使用过的同类型的dat，有的话，就用已有的binder
        binder = getBinderInMap(vhsmBean);
        //如果没有 再生成并存储
        if (binder == null) {
            binder = new VhsmJniapiBinder(context, vhsmBean);
            putBinderToMap(vhsmBean, binder);
        }
        return binder;
    }

    /**
     * Missing arguments give the code -10000 with no binder. Any binder for the same card id is
     * invalidated before the new one is built, so even a failed init leaves no binder for that
     * card.
     */
    public static Pair<Integer, VhsmJniapiBinder> create(Context context, VhsmBean vhsmBean) throws VhsmBean.VhsmBeanException {
        if (context == null || vhsmBean == null) {
            return Pair.create(-10000, null);
        }
        //先销毁之前对同类型的dat，有的话，就删掉匹配到的binder
        removeBinderInMap(vhsmBean);
        VhsmJniapiBinder binder = new VhsmJniapiBinder(context, vhsmBean);
        //初始化，若成功则清理pin缓存并进行存储，失败则返回错误码
        int ret = binder.init();
        // Only a zero result stores the binder; any other init code is passed back with a null
        // binder.
        if (ret == 0) {
            binder.clearPin(context, vhsmBean);
            putBinderToMap(vhsmBean, binder);
            return Pair.create(0, binder);
        }
        return Pair.create(ret, null);
    }

    private void clearPin(Context context, VhsmBean vhsmBean) throws VhsmBean.VhsmBeanException {
        //初始化后 并不会调用有关于修改pin的调用 需要手动清理缓存 保证获取到的pin不是错误的
        InsideMultiChipUnitePinManager.getInstance().handlePinResult(context, vhsmBean.getCardId(), 1, "".getBytes(), -32, "init", "JNIAPI");
        // Both calls report code -32 with an empty PIN under the same tags and differ only in the
        // second argument, 1 then 17, so each of those cache entries is reset.
        InsideMultiChipUnitePinManager.getInstance().handlePinResult(context, vhsmBean.getCardId(), 17, "".getBytes(), -32, "init", "JNIAPI");
    }

    //持有--> 执行 逻辑为 移除同卡号的已有binder
    private static void putBinderToMap(VhsmBean newVhsmBean, VhsmJniapiBinder binder) throws VhsmBean.VhsmBeanException {
        // Null arguments are ignored and nothing is stored.
        if (newVhsmBean == null || binder == null) {
            return;
        }
        String cardId = newVhsmBean.getCardId();
        // The key set is copied because removeBinderInMap changes mapBinder inside this loop;
        // iterating the live key set would throw ConcurrentModificationException.
        Set<VhsmBean> vhsmSet = new HashSet<>(mapBinder.keySet());
        for (VhsmBean vhsmBean : vhsmSet) {
            try {
                if (vhsmBean.getCardId().equals(cardId)) {
                    // A match removes every entry with the new bean's card id. For example, with
                    // two stored beans for card A, the first match removes both and the second
                    // iteration finds nothing left to remove.
                    removeBinderInMap(newVhsmBean);
                }
            } catch (VhsmBean.VhsmBeanException e) {
                //调用出现异常的 需要将其删除
                removeBinderInMap(vhsmBean);
            }
        }
        // The put comes after the sweep, so the binder being stored is never flagged unusable by
        // it.
        mapBinder.put(newVhsmBean, binder);
    }

    //持有--> 执行 逻辑为 没有就返回null
    private static VhsmJniapiBinder getBinderInMap(VhsmBean newVhsmBean) throws VhsmBean.VhsmBeanException {
        if (newVhsmBean == null) {
            return null;
        }
        // All four values are read from the new bean first, so an exception here reaches the
        // caller, whereas one thrown by a stored bean is caught below.
        String cardId = newVhsmBean.getCardId();
        String vhsmId = newVhsmBean.getId();
        String vhsmFilePath = newVhsmBean.getVhsmDatFile().getAbsolutePath();
        String vhsmPwd = newVhsmBean.getVhsmPwd();
        Set<VhsmBean> vhsmSet = new HashSet<>(mapBinder.keySet());
        for (VhsmBean vhsmBean : vhsmSet) {
            try {
                // For example, the same card with a changed password falls through and returns
                // null, so make builds a new binder, which then replaces the old one for that
                // card.
                if (vhsmBean.getCardId().equals(cardId)) {
                    if (vhsmBean.getId().equals(vhsmId)) {
                        if (vhsmBean.getVhsmDatFile().getAbsolutePath().equals(vhsmFilePath)) {
                            if (vhsmBean.getVhsmPwd().equals(vhsmPwd)) {
                                return mapBinder.get(vhsmBean);
                            }
                        }
                    }
                }
            } catch (VhsmBean.VhsmBeanException e) {
                //调用出现异常的 需要将其删除
                removeBinderInMap(vhsmBean);
            }
        }
        return null;
    }

    //持有--> 执行 逻辑为 删除相同卡号的binder
    private static void removeBinderInMap(VhsmBean newVhsmBean) throws VhsmBean.VhsmBeanException {
        if (newVhsmBean == null) {
            return;
        }
        String cardId = newVhsmBean.getCardId();
        Set<VhsmBean> vhsmSet = new HashSet<>(mapBinder.keySet());
        for (VhsmBean vhsmBean : vhsmSet) {
            // Each removed binder is flagged unusable and its proxy notified, so later
            // transactions on it fail at once.
            if (vhsmBean.getCardId().equals(cardId)) {
                VhsmJniapiBinder removedBinder = mapBinder.remove(vhsmBean);
                removedBinder.setUnable(VhsmJniapiBinder.FLAG_UNABLE);
                removedBinder.notifyClientProxyDeath();
            }
        }
    }

    @Override
    protected JNIAPI getApi() {
        return jniApi;
    }

    @Override
    protected int selfOpenDev() throws RemoteException {
        //打开设备
        mHandle = 0;
        int[] devNum = new int[1];

        int openRet = getApi().EnumDev(0, devNum);
        if (openRet != 0) {
            return openRet;
        }
        // A successful enumeration that reports no devices yields -97 without trying to open one.
        if (devNum[0] <= 0) {
            return -97;
        }
        long[] handle = new long[1];
        openRet = getApi().OpenDev(0, handle);
        if (openRet != 0) {
            return openRet;
        }

        mHandle = handle[0];
        return openRet;
    }

    @Override
    protected int getChipType() {
        return 16;
    }

    @Override
    protected boolean isDevOnline(int errCode) throws RemoteException {
        //对这些错误码重新打开设备，以判断是否在线
        if (errCode == -1 || errCode == -101 || errCode == -9 || errCode == -103) {
            selfOpenDev();
            // Online is decided by the handle alone: a failed open leaves mHandle at 0.
            if (mHandle == 0L) {
                return false;
            }
        } else {
            // Any other error code counts as offline, with no reopen attempt.
            return false;
        }
        return true;
    }


    @SuppressLint("MissingPermission")
    private int init() {
        //初始化不可用，直接返回失败
        return -101;
    }

    /**
     * Defaults to 0. Only setUnable with FLAG_UNABLE, called from removeBinderInMap, makes
     * onTransact refuse calls.
     */
    int unableFlag;
    private static final int FLAG_UNABLE = -1;

    private void setUnable(int unableFlag) {
        this.unableFlag = unableFlag;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        //远程调用前判断是否已不可用或文件是否被删除，是则返回错误码并通知客户端代理死亡
        File vhsmFile = getVhsmFile();
        // A binder whose dat file is gone is refused even while it is still in the map. The reply
        // carries no exception, so the client reads -10002 as a normal result.
        if (unableFlag == FLAG_UNABLE || vhsmFile == null || !vhsmFile.exists()) {
            reply.writeNoException();
            reply.writeInt(-10002);
            notifyClientProxyDeath();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }


    /**
     * Resolves the dat file lazily from the bean and caches it. If the bean throws, null is
     * returned and the next call tries again.
     */
    public File getVhsmFile() {
        if (vhsmFile == null && vhsmBean != null) {
            try {
                vhsmFile = vhsmBean.getVhsmDatFile();
            } catch (VhsmBean.VhsmBeanException e) {
                e.printStackTrace();
            }
        }
        return vhsmFile;
    }
}
