/*
 * Converts the app's VHSM init and server parameter objects into native structures and passes them
 * to the shared NetVhsmJniApi instance, logging each step. initVhsm and setServerInfo both convert
 * first, so a null parameter reaches the native call as null. getNetVhsmCardId reads the serial
 * number and then resolves it to a card id through one shared buffer.
 */
package com.ralvalor.multichip.process.vhsm.net;

import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.multichip.param.VhsmInitParam;
import com.ralvalor.multichip.param.VhsmServerInfo;
import com.ralvalor.vhsm.base.VHSM_INIT_PARAM_EX;
import com.ralvalor.vhsm.base.VHSM_SERVER_INFO;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class VhsmInit {
    private static final String TAG = "VhsmInit";

    /**
     * A zero native result is replaced by the state the native call left in the converted
     * structure. A non-zero result, or a null structure, returns the native code unchanged.
     */
    public static int initVhsm(int type, VhsmInitParam initParam) {
        Log.d(TAG, "start init vhsm");
        VHSM_INIT_PARAM_EX param_ex = convertInitParam(initParam);
        int ret = NetVhsmJniApi.jniapi.InitVHSMEx(type, param_ex);
        Log.d(TAG, "vhsm init ret=" + ret);
        if (ret == 0 && param_ex != null) {
            Log.e(TAG, "vhsm init state=" + param_ex.state);
            return param_ex.state;
        }
        return ret;
    }

    /**
     * 设置vhsm的服务器信息
     *
     * @param vhsmServerInfo 服务器信息
     * @return 设置结果
     */
    public static int setServerInfo(VhsmServerInfo vhsmServerInfo) {
        Log.d(TAG, "start set vhsm server info ");
        VHSM_SERVER_INFO vhsm_server_info = convertToServerInfo(vhsmServerInfo);
        int ret = NetVhsmJniApi.jniapi.SetServerInfo(vhsm_server_info);
        Log.d(TAG, "vhsm init set server info ret=" + ret);
        return ret;
    }

    /**
     * 通过序列号读取卡号
     *
     * @return 网虚通卡号
     */
    public static String getNetVhsmCardId() {
        // One 1024-byte buffer serves as serial-number output, lookup input and card-id output,
        // with len carrying the current length. The card id is decoded with the platform default
        // charset.
        byte[] buf = new byte[1024];
        int[] len = new int[1];
        //获取序列号
        NetVhsmJniApi.jniapi.GetSerialNumber(buf, len);
        //根据序列号获取卡号
        NetVhsmJniApi.jniapi.GetCardIdBySerialNumber(buf, len[0], buf, len);
        //读取卡号信息
        return new String(Arrays.copyOf(buf, len[0]));
    }

    private static VHSM_INIT_PARAM_EX convertInitParam(VhsmInitParam initParam) {
        if (initParam == null) {
            return null;
        }
        Log.e(TAG, "vhsm init initType=" + initParam.initType + " name=" + new String(initParam.name));
        VHSM_INIT_PARAM_EX param = new VHSM_INIT_PARAM_EX();
        param.state = initParam.state;
        param.initType = initParam.initType;
        param.name = initParam.name;
        System.arraycopy(initParam.name, 0, param.name, 0, initParam.name.length);
        // phone, dept, signature and certSN are copied from index 0 over the source length into
        // arrays the structure already holds, so each source must fit its target or arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy(initParam.phone, 0, param.phone, 0, initParam.phone.length);
        System.arraycopy(initParam.dept, 0, param.dept, 0, initParam.dept.length);
        System.arraycopy(initParam.signature, 0, param.signature, 0, initParam.signature.length);
        System.arraycopy(initParam.certSN, 0, param.certSN, 0, initParam.certSN.length);
        return param;
    }

    private static VHSM_SERVER_INFO convertToServerInfo(VhsmServerInfo vhsmServerInfo) {
        if (vhsmServerInfo == null) {
            return null;
        }
        Log.e(TAG, "set vhsm server Ip=" + vhsmServerInfo.getIp() + " port=" + vhsmServerInfo.getPort()
                + " addrType=" + vhsmServerInfo.getAddrType() + " serverType=" + vhsmServerInfo.getServerType());
        VHSM_SERVER_INFO info = new VHSM_SERVER_INFO();
        info.addrType = vhsmServerInfo.getAddrType();

        String ip = vhsmServerInfo.getIp();
        // Null or empty ip and dn become empty strings, so the byte conversion below never sees
        // null.
        if (TextUtils.isEmpty(ip)) {
            ip = "";
        }
        String dn = vhsmServerInfo.getDn();
        if (TextUtils.isEmpty(dn)) {
            dn = "";
        }

        byte[] ipBytes = ip.getBytes(StandardCharsets.UTF_8);
        // ip bytes are cut to the fixed field size. For example, with a 16-byte field a 20-byte
        // address keeps its first 16 bytes, while a 10-byte one fills only the first 10.
        if (ipBytes.length < info.ip.length) {
            System.arraycopy(ipBytes, 0, info.ip, 0, ipBytes.length);
        } else {
            System.arraycopy(ipBytes, 0, info.ip, 0, info.ip.length);
        }

        byte[] dnBytes = dn.getBytes(StandardCharsets.UTF_8);
        // dn is cut the same way, so a value that fills the whole field leaves no trailing zero
        // byte.
        if (dnBytes.length < info.dn.length) {
            System.arraycopy(dnBytes, 0, info.dn, 0, dnBytes.length);
        } else {
            System.arraycopy(dnBytes, 0, info.dn, 0, info.dn.length);
        }

        info.port = vhsmServerInfo.getPort();
        info.serverType = vhsmServerInfo.getServerType();
        return info;
    }
}
