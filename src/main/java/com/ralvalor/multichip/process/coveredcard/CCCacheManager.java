package com.ralvalor.multichip.process.coveredcard;

import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_DEVINFO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 覆盖卡的缓存：设备信息和按文件ID保存的证书。
 */
public class CCCacheManager {
    private static CCCacheManager instance;

    private XDJA_DEVINFO devInfo;
    private final Map<String, Pair<byte[], Integer>> certs = new HashMap<>();

    private CCCacheManager() {
    }

    public static synchronized CCCacheManager getInstance() {
        if (instance == null) {
            instance = new CCCacheManager();
        }
        return instance;
    }

    public synchronized XDJA_DEVINFO getDevInfo() {
        return devInfo;
    }

    /**
     * Keeps a copy, so later changes to the caller's object do not reach the cache.
     */
    public synchronized void setDevInfo(XDJA_DEVINFO info) {
        devInfo = new XDJA_DEVINFO();
        devInfo.cardid = Arrays.copyOf(info.cardid, info.cardid.length);
        devInfo.cosver = Arrays.copyOf(info.cosver, info.cosver.length);
        devInfo.cardtype = info.cardtype;
        devInfo.reserve = info.reserve;
    }

    /**
     * @return the certificate and its length, or null when none is kept for this file id
     */
    public synchronized Pair<byte[], Integer> getCert(byte[] fid) {
        return certs.get(Arrays.toString(fid));
    }

    public synchronized void setCert(byte[] fid, byte[] cert, int len) {
        certs.put(Arrays.toString(fid), Pair.create(cert, len));
    }

    public synchronized void removeCert(byte[] fid) {
        certs.remove(Arrays.toString(fid));
    }

    public synchronized void clear() {
        devInfo = null;
        certs.clear();
    }
}
