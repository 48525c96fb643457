/*
 * A singleton that maps the calling uid to its package names and returns OK as soon as one of them
 * passes AccessControlJni; the pid is not used.
 */
package com.ralvalor.multichip;

import android.content.Context;

/**
 * 按调用者的uid查出其应用包名，再用 AccessControlJni 逐个鉴权；有一个包名通过即可。
 */
public class AccessControlManager {
    private static AccessControlManager instance;

    private final Context context;
    private final AccessControlJni accessControlJni;

    private AccessControlManager(Context context) {
        this.context = context;
        this.accessControlJni = new AccessControlJni(context);
    }

    public static synchronized AccessControlManager getInstance(Context context) {
        if (instance == null) {
            // The context from the first call is kept for the singleton's lifetime.
            instance = new AccessControlManager(context);
        }
        return instance;
    }

    public int checkByUidPid(int uid, int pid, String method) {
        // Apps sharing a uid give several names; an unknown uid gives null, which is refused.
        String[] pkgArray = context.getPackageManager().getPackagesForUid(uid);
        if (pkgArray == null) {
            return AccessControlJni.CAN_NOT_USE;
        }
        for (String pkg : pkgArray) {
            // The first package that passes ends the loop; if none pass, the call is refused.
            if (accessControlJni.checkByPkgName(pkg, method) == AccessControlJni.OK) {
                return AccessControlJni.OK;
            }
        }
        return AccessControlJni.CAN_NOT_USE;
    }
}
