/*
 * Single shared dispatcher for the multi-chip service calls. callMethod picks a handler by the
 * "method" string, and each handler returns a Bundle whose "ret" holds a status code, zero on
 * success. Container creation and clearing verify a PIN before touching files. Key-pair handlers
 * map a container id to file ids through Arithmetic. Names with no built-in handler go to an
 * optional extra class named in MultiChipExtra.properties, which is loaded by reflection once and
 * cached in this instance's fields.
 */
package com.ralvalor.multichip.process;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.ralvalor.multichip.JNIPinManager;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.utils.GetValueFromProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * @desc : 本类用于多模中间件的接口的实现
 */
public class SuperHandleMethod {

    // 双重检查的单例
    private static volatile SuperHandleMethod instance;
    private SuperHandleMethod() {}
    public static SuperHandleMethod getInstance() {
        // The volatile field plus the second check inside the lock mean that at most one instance
        // is built even when threads race, and each thread sees it fully constructed.
        if (instance == null) {
            synchronized (SuperHandleMethod.class) {
                if (instance == null) {
                    instance = new SuperHandleMethod();
                }
            }
        }
        return instance;
    }

    public Bundle callMethod(SuperJniApiBinder binder, Bundle bundle) {
        Bundle result = new Bundle();
        try {
            // A null request yields null rather than a Bundle with "ret", so callers must handle
            // both.
            if (bundle == null) {
                return null;
            }
            if (bundle.containsKey("method")) {
                String method = bundle.getString("method");
                if ("UnlockPinUseUsn".equals(method)) {
                    return UnlockPinUseUsn(binder, bundle);
                } else if ("importCert".equals(method)) {
                    // A new importer object is created for every importCert call.
                    return (new SupertImportCert()).importCert(binder, bundle);
                } else if ("createContainer".equals(method)) {
                    return createContainer(binder, bundle);
                } else if ("genSM2KeyPair".equals(method)) {
                    // The plain names "genSM2KeyPair" and "genRSAKeyPair" go to the sign-key
                    // variants.
                    return genSignSM2KeyPair(binder, bundle);
                } else if ("genExchangeSM2KeyPair".equals(method)) {
                    return genExchangeSM2KeyPair(binder, bundle);
                } else if ("genRSAKeyPair".equals(method)) {
                    return genSignRSAKeyPair(binder, bundle);
                } else if ("genExchangeRSAKeyPair".equals(method)) {
                    return genExchangeRSAKeyPair(binder, bundle);
                } else if ("clearContainer".equals(method)) {
                    return clearContainer(binder, bundle);
                } else if ("SendClientProxy".equals(method)) {
                    return addClientProxy(binder, bundle);
                } else {
                    // If the extra handler is missing, fails or returns null, control falls
                    // through to -10027.
                    Bundle extraResult = extraMethodHandle(binder.mContext, binder, bundle);
                    if (extraResult != null) {
                        return extraResult;
                    }
                }
            }
            // -10027 covers both a missing "method" key and a name that no handler accepted.
            result.putInt("ret", -10027);
        } catch (Exception e) {
            e.printStackTrace();
            // Any unchecked exception from a handler, such as a null parameter, is reported as
            // -10001, the same code the handlers use for RemoteException.
            result.putInt("ret", -10001);
        }
        return result;
    }

    public Bundle UnlockPinUseUsn(SuperJniApiBinder binder, Bundle bundle) {
        int role = bundle.getInt("role");
        byte[] usn = bundle.getByteArray("usn");
        byte[] usnlockCode = bundle.getByteArray("usnlockCode");
        byte[] newPin = bundle.getByteArray("newPin");
        // Parameters are passed on as read, and the native status code is returned unchanged.
        int ret = JNIPinManager.getInstance().XdjaUnlockPinUseUsn(binder.getApi(), binder.mHandle, role, usn, usnlockCode, newPin);
        Bundle result = new Bundle();
        result.putInt("ret", ret);
        return result;
    }

    /**
     * 创建容器
     * @return Bundle : {"ret":0}
     * @params : "role","containerId","pin","containerName"
     */
    public Bundle createContainer(SuperJniApiBinder binder, Bundle bundle) {
        Bundle result = new Bundle();
        int ret;
        int role, containerId;
        String pin, containerName;

        try {
            role = bundle.getInt("role");
            pin = bundle.getString("pin");
            // Missing integer keys read as 0.
            containerId = bundle.getInt("containerId");
            // 4 6 号容器只能使用角色4或17创建，其他用户无法创建
            if (containerId == 4 || containerId == 6) {
                if (role != 4 && role != 17) {
                    ret = -15;
                    result.putInt("ret", ret);
                    return result;
                }
            }
            // 验证pin
            ret = binder.VerifyPIN(binder.mHandle, role, pin.getBytes(), pin.length());
            if (ret != 0) {
                result.putInt("ret", ret);
                return result;
            }

            containerName = bundle.getString("containerName");

            // 创建容器
            ret = new SuperHandleContainer().createContainer(binder, containerId, containerName);
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = -10001;
        }
        result.putInt("ret", ret);

        return result;
    }
    public Bundle genSignSM2KeyPair(SuperJniApiBinder binder, Bundle bundle) {
        int containerId = bundle.getInt("containerId");
        byte[] pubFid = Arithmetic.getSignPubKeyFid(containerId);
        byte[] priFid = Arithmetic.getSignPriKeyFid(containerId);
        return genSM2KeyPair(binder, pubFid, priFid);
    }
    public Bundle genExchangeSM2KeyPair(SuperJniApiBinder binder, Bundle bundle) {
        int containerId = bundle.getInt("containerId");
        byte[] pubFid = Arithmetic.getExchangePubKeyFid(containerId);
        byte[] priFid = Arithmetic.getExchangePriKeyFid(containerId);
        return genSM2KeyPair(binder, pubFid, priFid);
    }

    private Bundle genSM2KeyPair(SuperJniApiBinder binder, byte[] pubFid, byte[] priFid) {
        int ret;
        try {
            // The last two arguments are passed as null.
            ret = binder.GenSM2KeyPair(binder.mHandle, pubFid, priFid, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = -10001;
        }
        Bundle result = new Bundle();
        result.putInt("ret", ret);
        return result;
    }

    public Bundle genSignRSAKeyPair(SuperJniApiBinder binder, Bundle bundle) {

        int containerId = bundle.getInt("containerId");
        // Bits are not checked here; a missing key reads as 0 and is passed to the device as is.
        int bits = bundle.getInt("bits");
        byte[] signPubFid = Arithmetic.getSignPubKeyFid(containerId);
        byte[] signPriFid = Arithmetic.getSignPriKeyFid(containerId);
        return genRsaKeyPair(binder, bits, signPubFid, signPriFid);
    }

    public Bundle genExchangeRSAKeyPair(SuperJniApiBinder binder, Bundle bundle) {
        int containerId = bundle.getInt("containerId");
        int bits = bundle.getInt("bits");
        byte[] exchangePubFid = Arithmetic.getExchangePubKeyFid(containerId);
        byte[] exchangePriFid = Arithmetic.getExchangePriKeyFid(containerId);
        return genRsaKeyPair(binder, bits, exchangePubFid, exchangePriFid);
    }

    private Bundle genRsaKeyPair(SuperJniApiBinder binder, int bits, byte[] pubFid, byte[] priFid) {
        int ret;
        try {
            ret = binder.GenRSAKeyPair(binder.mHandle, bits, pubFid, priFid, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = -10001;
        }
        Bundle result = new Bundle();
        result.putInt("ret", ret);
        return result;
    }

    public Bundle clearContainer(SuperJniApiBinder binder, Bundle bundle) {
        Bundle result = new Bundle();
        // A missing containerId reads as -1, and a missing pin as an empty string.
        int containerId = bundle.getInt("containerId", -1);
        int role = bundle.getInt("role");
        String pin = bundle.getString("pin", "");
        try {

            byte[] exchangeCertFid = Arithmetic.getExchangeCertFid(containerId);
            byte[] signCertFid = Arithmetic.getSignCertFid(containerId);
            byte[] exPubFid = Arithmetic.getExchangePubKeyFid(containerId);
            byte[] exPriFid = Arithmetic.getExchangePriKeyFid(containerId);
            byte[] sigPubFid = Arithmetic.getSignPubKeyFid(containerId);
            byte[] sigPriFid = Arithmetic.getSignPriKeyFid(containerId);

            // 1: 证书文件, 2: 密钥文件
            ArrayList<Pair<byte[], Integer>> fids = new ArrayList<>();
            fids.add(Pair.create(exchangeCertFid, 1));
            fids.add(Pair.create(exPubFid, 2));
            fids.add(Pair.create(exPriFid, 2));
            fids.add(Pair.create(signCertFid, 1));
            fids.add(Pair.create(sigPubFid, 2));
            fids.add(Pair.create(sigPriFid, 2));

            // Both fill buffers hold 200 bytes of 0xFF, so the type tag in each pair only chooses
            // which of two identical arrays is written.
            byte[] certBytes = new byte[200];
            byte[] keyBytes = new byte[200];
            Arrays.fill(certBytes, (byte) 0xFF);
            Arrays.fill(keyBytes, (byte) 0xFF);

            // The PIN is verified before any of the six files is overwritten.
            int r = binder.VerifyPIN(binder.mHandle, role, pin.getBytes(), pin.length());
            if (r != 0) {
                result.putInt("ret", r);
                return result;
            }
            // Files are overwritten in the listed order, and the first failing write stops the
            // loop; files already written stay overwritten.
            for (Pair<byte[], Integer> pair : fids) {
                byte[] fillBytes  = pair.second.intValue() == 1 ? certBytes : keyBytes;
                r = binder.WriteFile(binder.mHandle,  pair.first, 0, fillBytes.length, fillBytes);
                if (r != 0) {
                    result.putInt("ret", r);
                    return result;
                }
            }
            // clear container info
            byte[] containerInfo =  new byte[5];
            Arrays.fill(containerInfo, (byte) 0);
            byte[] containerInfoFid = new byte[]{0x00, 0x03};
            int start = containerId * 5;
            // Zeroing the slot at containerId * 5 clears the entry that createContainer wrote, and
            // this last write's status becomes the result.
            r = binder.WriteFile(binder.mHandle, containerInfoFid, start, 5, containerInfo);
            result.putInt("ret", r);
        } catch (RemoteException e) {
            e.printStackTrace();
            result.putInt("ret", -10001);
        }
        return result;
    }

    private Bundle addClientProxy(SuperJniApiBinder binder, Bundle bundle) {
        IBinder messengerBinder = bundle.getBinder("messenger");
        // The messenger binder is handed to the service binder, and success is always reported.
        binder.addClientProxy(messengerBinder);
        Bundle result = new Bundle();
        result.putInt("ret", 0);
        return result;
    }


    /**
     * Lock that serialises the reflective loading in preHandleInit.
     */
    private static final Object PRE_HANDLE_OBJ = new Object();
    /**
     * Null means the properties file has not been read yet; false permanently disables extra
     * handling for this instance.
     */
    private Boolean isCanHandleExtraMethod = null; // 是否可以处理额外的方法
    private String extraMethodClassName = null; // 额外方法类路径
    private Method extraCallMethod = null; // 额外反射方法
    private Object extraObject = null; // 额外对象
    private Bundle extraMethodHandle(Context context, SuperJniApiBinder binder, Bundle bundle) {
        // The class name is read from the properties only on the first call; later calls reuse the
        // cached flag and name.
        if (isCanHandleExtraMethod == null) { // 只读取一次
            extraMethodClassName = GetValueFromProperties.getValue(context, "MultiChipExtra.properties", "className");
            if (TextUtils.isEmpty(extraMethodClassName)) {
                isCanHandleExtraMethod = false;
            } else {
                isCanHandleExtraMethod = true;
            }
        }
        if (!isCanHandleExtraMethod) {
            return null;
        }
        try {
            // Loading can turn the flag false, so it is checked again right after.
            preHandleInit(context, extraMethodClassName);
            if (!isCanHandleExtraMethod) {
                return null;
            }
            // The extra class must provide a static getInstance(Context) and
            // callMethod(SuperJniApiBinder, Bundle). An exception thrown inside callMethod arrives
            // as InvocationTargetException and yields null. A non-Bundle return value throws
            // ClassCastException, which callMethod above turns into -10001.
            return (Bundle) extraCallMethod.invoke(extraObject, binder, bundle);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }
    private void preHandleInit(Context context, String className) {
        synchronized (PRE_HANDLE_OBJ) {
            // A non-null method means loading already succeeded, so the work is done at most once.
            if (extraCallMethod != null) { // 如果已经存在了，就直接返回
                return;
            }
            try {
                // getDeclaredMethod finds only methods declared in that class itself, not
                // inherited ones.
                Class<?> aClass = Class.forName(className);
                Method getInstance = aClass.getDeclaredMethod("getInstance", Context.class);
                extraObject = getInstance.invoke(null, context);
                extraCallMethod = aClass.getDeclaredMethod("callMethod", SuperJniApiBinder.class, Bundle.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including getInstance throwing, turns extra handling off for the
                // life of this instance.
                isCanHandleExtraMethod = false;
            }
        }
    }
}
