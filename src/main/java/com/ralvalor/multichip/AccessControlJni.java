/*
 * Decides whether a caller package may run a given method, returning OK (0) or CAN_NOT_USE (-101).
 * checkByPkgName runs four checks in order and stops at the first one that returns OK. They are:
 * the method is not a guarded name, verification is switched off in config.properties, the package
 * carries the system flag, or the package shares this app's signature. Any exception along the way
 * yields CAN_NOT_USE.
 */
package com.ralvalor.multichip;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralvalor.multichip.utils.GetValueFromProperties;

import java.util.ArrayList;

/**
 * 这个类中通过进行鉴权，验证pin码修改和加载不安全应用层
 */
public class AccessControlJni {
    public static final int OK = 0;
    public static final int CAN_NOT_USE = -101;
    public static final String STR_TRUE = "true";
    public static final String STR_FALSE = "false";

    private Context context;

    public AccessControlJni(Context context) {
        this.context = context;
    }

    /**
     * Only these method names go through the later checks; any other name, including null, passes
     * at once.
     */
    private static ArrayList<String> METHOD_LIST = new ArrayList<>();
    static {
        METHOD_LIST.add("ChangePIN");
        METHOD_LIST.add("ReloadPIN");
    }

    public int checkByPkgName(String pkgName, String method) {
        try {
            // Here CAN_NOT_USE only means "this method is guarded", so the chain goes on to the
            // next check.
            int ret = judgeMethodIsNeedCheck(method);
            if (ret == OK) {
                return ret;
            }

            ret = judgeVerifyFlag(context);
            if (ret == OK) {
                return ret;
            }

            // 判断是否是系统应用
            ret = judgeIsSystemApp(context, pkgName);
            if (ret == OK) {
                return ret;
            }

            // 和部署使用的签名相比较
            ret = judgeSignatures(context, pkgName);
            // Normalises any non-OK result to CAN_NOT_USE, so callers only ever see 0 or -101.
            if (ret != OK) {
                ret = CAN_NOT_USE;
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return CAN_NOT_USE;
        }
    }

    /**
     * 判断是否进行鉴权（配置文件中标记）
     */
    private int judgeVerifyFlag(Context context) {
        String verifyPkgFlag = GetValueFromProperties.getValue(context, "config.properties", "verifyPkgFlag");
        // Verification is skipped when the key is absent, empty or exactly "false"; any other
        // value, e.g. "FALSE", keeps it on.
        if (TextUtils.isEmpty(verifyPkgFlag) || STR_FALSE.equals(verifyPkgFlag)) {
            return OK;
        } else {
            return CAN_NOT_USE;
        }
    }


    /**
     * 判断当前方法是否需要鉴权
     */
    private int judgeMethodIsNeedCheck(String method) {
        // 这里判断当前的method是否需要鉴权
        if (!METHOD_LIST.contains(method)) {
            return OK;
        } else {
            return CAN_NOT_USE;
        }
    }

    /**
     * 判断应用是否是系统应用，但不准确
     */
    private int judgeIsSystemApp(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) !=0){
                //安装在/system/app目录下的软件(系统应用)
                return OK;
            } else {
                //安装在非/system/app目录下的软件
                return CAN_NOT_USE;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package is not installed, which is treated as not being a system
        // app.
        return CAN_NOT_USE;
    }


    /**
     * 判断两个应用是否是同一签名
     */
    private int judgeSignatures(Context context, String pkgName) {
        String selfPkgName = context.getPackageName();
        // The hosting app itself always passes without asking PackageManager.
        if (selfPkgName.equals(pkgName)) {
            return OK;
        }

        PackageManager pm = context.getPackageManager();
        if (pm.checkSignatures(pkgName, selfPkgName) == PackageManager.SIGNATURE_MATCH) {
            // 签名一致
            return OK;
        } else {
            // 签名不一致
            return CAN_NOT_USE;
        }
    }

}
