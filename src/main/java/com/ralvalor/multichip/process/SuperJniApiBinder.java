/*
 * Serves one chip over Binder. Every IJniApi operation is wrapped as an Operation lambda and run
 * by call, which runs it a second time if isDevOnline reports the device back after the returned
 * error. The device handle lives in mHandle, filled by openDev. Subclasses supply the JNIAPI
 * instance and the chip type, and may change which device selfOpenDev opens. getJniApiBundle
 * packages this binder with its card id for clients, and Messengers registered through
 * addClientProxy are told when notifyClientProxyDeath runs.
 */
package com.ralvalor.multichip.process;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.param.JniApiParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 芯片的binder：客户端经它调用芯片的 JNIAPI 操作和 callMethod。
 * Each operation runs on getApi() with this binder's own handle mHandle (the handle that a client
 * passes is not used); when isDevOnline says that the device is back after a failure, it runs
 * once more. callMethod goes to SuperHandleMethod.
 */
public abstract class SuperJniApiBinder extends IJniApi.Stub {
    private static final String TAG = "SuperJniApiBinder";
    /** The Message that each client proxy gets when this binder no longer serves its chip. */
    public static final int MSG_CLIENT_PROXY_DEATH = 0;

    protected Context mContext;
    /**
     * 0 means no device is open; openDev clears it before each attempt, so a failed reopen leaves
     * 0 instead of the old handle.
     */
    protected long mHandle;
    /**
     * Guarded by synchronizing on the list itself in both addClientProxy and
     * notifyClientProxyDeath.
     */
    private final List<Messenger> clientProxies = new ArrayList<>();

    public SuperJniApiBinder(Context context) {
        mContext = context;
    }

    /**
     * Asked for afresh on every operation and by openDev; OnboardJniApiBinder returns one static
     * instance.
     */
    protected abstract JNIAPI getApi();

    /**
     * Opens the device and keeps its handle in mHandle: here the first JNIAPI device of the chip's
     * type.
     */
    protected int selfOpenDev() throws RemoteException {
        // Index 0 picks the first device that EnumDev counts for the type; OnboardJniApiBinder
        // overrides this to pass its own index.
        return openDev(getChipType(), 0);
    }

    /**
     * @return true when the device answers again after the error errcode, so the call is retried:
     * here, after -2 (no such handle), when the device opens again
     */
    protected boolean isDevOnline(int errcode) throws RemoteException {
        // Only -2 leads to a reopen. Any other code returns false, so call hands the first result
        // back unchanged.
        if (errcode != -2) {
            return false;
        }
        // The reopen's return code is dropped. A nonzero mHandle is the only test, which works
        // because openDev zeroes it before trying.
        selfOpenDev();
        return mHandle != 0;
    }

    /**
     * Enumerates the JNIAPI devices of devType and opens the one at index into mHandle, which
     * stays 0 when it fails; -97 when there is no such device.
     */
    protected int openDev(int devType, int index) {
        JNIAPI api = getApi();
        // Locking on the JNIAPI object keeps enumeration and opening from interleaving with other
        // openDev calls on binders that share the instance, and with
        // OnboardJniApiBinder.getDevNum, which locks the same object.
        synchronized (api) {
            // Cleared first, so every early return below leaves the binder without a handle.
            mHandle = 0;
            int[] devNum = new int[1];
            int ret = api.EnumDev(devType, devNum);
            if (ret != 0) {
                return ret;
            }
            // index is zero-based: with devNum[0] = 2, index 1 opens the second device and index 2
            // returns -97.
            if (devNum[0] <= index) {
                return -97;
            }
            long[] handle = new long[1];
            ret = api.OpenDev(index, handle);
            if (ret == 0) {
                // handle[0] is stored only when OpenDev returns 0; otherwise mHandle stays 0.
                mHandle = handle[0];
            }
            return ret;
        }
    }

    /**
     * Passed to EnumDev through selfOpenDev and stored in JniApiParam; the onboard binder uses 1.
     */
    protected abstract int getChipType();

    /**
     * @return the chip's card id and type, or null when the chip does not give its device info
     */
    public JniApiParam getJniApiParam() {
        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
        try {
            // The call goes through call, so a -2 reopens the device and retries before the card
            // id is read; any nonzero result after that gives null.
            int ret = GetDevInfo(mHandle, devInfo);
            if (ret != 0) {
                Log.e(TAG, "chip " + getChipType() + " GetDevInfo ret " + ret);
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        // cardid is a byte array decoded with the platform default charset; trim strips leading
        // and trailing characters at or below space, which includes NUL bytes.
        return new JniApiParam(new String(devInfo.cardid).trim(), getChipType());
    }

    /**
     * The Bundle that a client gets for this chip: "JniApiParam" and this binder as "Binder";
     * null when the chip does not answer.
     */
    public Bundle getJniApiBundle() {
        JniApiParam param = getJniApiParam();
        if (param == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("JniApiParam", param);
        // The binder object itself goes into the Bundle, so a client in another process receives a
        // proxy to it.
        bundle.putBinder("Binder", this);
        return bundle;
    }

    /**
     * A client's Messenger, told by notifyClientProxyDeath when this binder no longer serves.
     */
    public void addClientProxy(IBinder binder) {
        // A null binder is ignored. Adding the same binder twice makes two Messengers, so that
        // client gets two death messages.
        if (binder == null) {
            return;
        }
        synchronized (clientProxies) {
            clientProxies.add(new Messenger(binder));
        }
    }

    public void notifyClientProxyDeath() {
        synchronized (clientProxies) {
            for (Messenger messenger : clientProxies) {
                try {
                    // A failed send is only logged, so one dead client does not stop the others
                    // from being told; the list is emptied afterwards either way.
                    messenger.send(Message.obtain(null, MSG_CLIENT_PROXY_DEATH));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            clientProxies.clear();
        }
    }

    @Override
    public Bundle callMethod(Bundle bundle) throws RemoteException {
        // Requests that are not JNIAPI operations go to the shared SuperHandleMethod, which
        // receives this binder so it can act on the chip.
        return SuperHandleMethod.getInstance().callMethod(this, bundle);
    }

    /**
     * "SpiConfig" of the chip's process: the request's settings go to the chip through its driver.
     */
    public Bundle spiConfig(Bundle settings) {
        Bundle result = new Bundle();
        try {
            // SpiConfig runs through call like the other operations, so a -2 can reopen and retry.
            // A RemoteException from that path is reported as ret -10001.
            result.putInt("ret", call(() -> getApi().SpiConfig(mHandle, settings)));
        } catch (RemoteException e) {
            e.printStackTrace();
            result.putInt("ret", -10001);
        }
        return result;
    }

    /**
     * Lets one retry wrapper serve every operation. The lambdas capture the caller's arguments,
     * including output arrays, so a retry writes into the same buffers.
     */
    private interface Operation {
        int run() throws RemoteException;
    }

    private int call(Operation operation) throws RemoteException {
        int ret = operation.run();
        // Example: Transmit returns -2; isDevOnline reopens the device, mHandle becomes nonzero,
        // and the operation runs again. The lambda reads mHandle afresh, so the second run uses
        // the new handle, and its code is returned instead of -2.
        if (isDevOnline(ret)) {
            ret = operation.run();
        }
        return ret;
    }

    @Override
    public int CloseDev(long handle) throws RemoteException {
        // CloseDev leaves mHandle unchanged, so later operations still pass the closed handle, and
        // a -2 from them would reopen through isDevOnline.
        return call(() -> getApi().CloseDev(mHandle));
    }

    @Override
    public int Transmit(long handle, byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) throws RemoteException {
        // The operations below share this shape. Output arguments such as dataOut and outLen are
        // written by the JNIAPI call, and a second run writes them again.
        return call(() -> getApi().Transmit(mHandle, cmd, cmdLen, dataOut, outLen));
    }

    @Override
    public int GetDevInfo(long handle, XDJA_DEVINFO devInfo) throws RemoteException {
        return call(() -> getApi().GetDevInfo(mHandle, devInfo));
    }

    @Override
    public int ActivateCard(long handle, byte[] param, int paramLen) throws RemoteException {
        return call(() -> getApi().ActivateCard(mHandle, param, paramLen));
    }

    @Override
    public int GetActivateState(long handle) throws RemoteException {
        return call(() -> getApi().GetActivateState(mHandle));
    }

    @Override
    public int ChangePIN(long handle, int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) throws RemoteException {
        return call(() -> getApi().ChangePIN(mHandle, pinRole, oldPin, oldLen, newPin, newLen));
    }

    @Override
    public int GetPinTryCount(long handle, int pinRole) throws RemoteException {
        return call(() -> getApi().GetPinTryCount(mHandle, pinRole));
    }

    @Override
    public int VerifyPIN(long handle, int pinRole, byte[] pin, int pinLen) throws RemoteException {
        return call(() -> getApi().VerifyPIN(mHandle, pinRole, pin, pinLen));
    }

    @Override
    public int ReloadPIN(long handle, int pinRole, byte[] key, int keyLen, byte[] newPin, int newPinLen) throws RemoteException {
        return call(() -> getApi().ReloadPIN(mHandle, pinRole, key, keyLen, newPin, newPinLen));
    }

    @Override
    public int SelectFile(long handle, byte[] dirName) throws RemoteException {
        return call(() -> getApi().SelectFile(mHandle, dirName));
    }

    @Override
    public int DeleteFile(long handle, byte[] fileName) throws RemoteException {
        return call(() -> getApi().DeleteFile(mHandle, fileName));
    }

    @Override
    public int CreateFile(long handle, XDJA_FILE cfile) throws RemoteException {
        return call(() -> getApi().CreateFile(mHandle, cfile));
    }

    @Override
    public int GetFileInfo(long handle, byte[] fileName, XDJA_FILE cfile) throws RemoteException {
        return call(() -> getApi().GetFileInfo(mHandle, fileName, cfile));
    }

    @Override
    public int ReadFile(long handle, byte[] fileName, int pos, int len, byte[] dataBuf) throws RemoteException {
        return call(() -> getApi().ReadFile(mHandle, fileName, pos, len, dataBuf));
    }

    @Override
    public int WriteFile(long handle, byte[] fileName, int pos, int len, byte[] dataBuf) throws RemoteException {
        return call(() -> getApi().WriteFile(mHandle, fileName, pos, len, dataBuf));
    }

    @Override
    public int ReadRsaPubKey(long handle, byte[] fileName, XDJA_RSA_PUBKEY pubKey) throws RemoteException {
        return call(() -> getApi().ReadRsaPubKey(mHandle, fileName, pubKey));
    }

    @Override
    public int WriteRsaPubKey(long handle, byte[] fileName, XDJA_RSA_PUBKEY pubKey) throws RemoteException {
        return call(() -> getApi().WriteRsaPubKey(mHandle, fileName, pubKey));
    }

    @Override
    public int WriteRsaPriKey(long handle, byte[] fileName, XDJA_RSA_PRIKEY priKey) throws RemoteException {
        return call(() -> getApi().WriteRsaPriKey(mHandle, fileName, priKey));
    }

    @Override
    public int ReadSm2PubKey(long handle, byte[] fileName, XDJA_SM2_PUBKEY pubKey) throws RemoteException {
        return call(() -> getApi().ReadSm2PubKey(mHandle, fileName, pubKey));
    }

    @Override
    public int WriteSm2PubKey(long handle, byte[] fileName, XDJA_SM2_PUBKEY pubKey) throws RemoteException {
        return call(() -> getApi().WriteSm2PubKey(mHandle, fileName, pubKey));
    }

    @Override
    public int WriteSm2PriKey(long handle, byte[] fileName, XDJA_SM2_PRIKEY priKey) throws RemoteException {
        return call(() -> getApi().WriteSm2PriKey(mHandle, fileName, priKey));
    }

    @Override
    public int ReadCert(long handle, byte[] fileName, byte[] dataBuf, int[] dataLen) throws RemoteException {
        return call(() -> getApi().ReadCert(mHandle, fileName, dataBuf, dataLen));
    }

    @Override
    public int WriteCert(long handle, byte[] fileName, byte[] dataBuf, int dataLen) throws RemoteException {
        return call(() -> getApi().WriteCert(mHandle, fileName, dataBuf, dataLen));
    }

    @Override
    public int GenRandom(long handle, int maxLen, byte[] outBuf) throws RemoteException {
        return call(() -> getApi().GenRandom(mHandle, maxLen, outBuf));
    }

    @Override
    public int SM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) throws RemoteException {
        return call(() -> getApi().SM1(mHandle, dataIn, inLen, flag, dataOut, kID, IV));
    }

    @Override
    public int SM1KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) throws RemoteException {
        return call(() -> getApi().SM1KEY(mHandle, tmpKey, dataIn, inLen, flag, dataOut, IV));
    }

    @Override
    public int SM4KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) throws RemoteException {
        return call(() -> getApi().SM4KEY(mHandle, tmpKey, dataIn, inLen, flag, dataOut, IV));
    }

    @Override
    public int GenRSAKeyPair(long handle, int bits, byte[] pubKeyName, byte[] priKeyName, XDJA_RSA_PUBKEY pub_key, XDJA_RSA_PRIKEY pri_key) throws RemoteException {
        return call(() -> getApi().GenRSAKeyPair(mHandle, bits, pubKeyName, priKeyName, pub_key, pri_key));
    }

    @Override
    public int RSAPubKeyCalc(long handle, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return call(() -> getApi().RSAPubKeyCalc(mHandle, pubKeyName, pubKey, dataIn, inLen, dataOut, outLen));
    }

    @Override
    public int RSAPriKeyCalc(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return call(() -> getApi().RSAPriKeyCalc(mHandle, priKeyName, dataIn, inLen, dataOut, outLen));
    }

    @Override
    public int RSASign(long handle, int bits, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] siglen) throws RemoteException {
        return call(() -> getApi().RSASign(mHandle, bits, priKeyName, alg, dataIn, inLen, dataOut, siglen));
    }

    @Override
    public int RSASignVerify(long handle, int bits, byte[] pubKeyName, XDJA_RSA_PUBKEY pubKey, int alg, byte[] dataIn, int inLen, byte[] signData) throws RemoteException {
        return call(() -> getApi().RSASignVerify(mHandle, bits, pubKeyName, pubKey, alg, dataIn, inLen, signData));
    }

    @Override
    public int SetSM2Id(long handle, byte[] ucID, int ucID_len) throws RemoteException {
        return call(() -> getApi().SetSM2Id(mHandle, ucID, ucID_len));
    }

    @Override
    public int GetSM2Id(long handle, byte[] ucID, int[] ucID_len) throws RemoteException {
        return call(() -> getApi().GetSM2Id(mHandle, ucID, ucID_len));
    }

    @Override
    public int SetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) throws RemoteException {
        return call(() -> getApi().SetSM2Param(mHandle, sm2_param));
    }

    @Override
    public int GetSM2Param(long handle, XDJA_SM2_PARAM sm2_param) throws RemoteException {
        return call(() -> getApi().GetSM2Param(mHandle, sm2_param));
    }

    @Override
    public int GenSM2KeyPair(long handle, byte[] pubKeyName, byte[] priKeyName, XDJA_SM2_PUBKEY pub_key, XDJA_SM2_PRIKEY pri_key) throws RemoteException {
        return call(() -> getApi().GenSM2KeyPair(mHandle, pubKeyName, priKeyName, pub_key, pri_key));
    }

    @Override
    public int SM2Encrypt(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return call(() -> getApi().SM2Encrypt(mHandle, pubKeyName, pubKey, dataIn, inLen, dataOut, outLen));
    }

    @Override
    public int SM2EncryptGM(long handle, byte[] pubKeyName, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return call(() -> getApi().SM2EncryptGM(mHandle, pubKeyName, pubKey, dataIn, inLen, dataOut, outLen));
    }

    @Override
    public int SM2Decrypt(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return call(() -> getApi().SM2Decrypt(mHandle, priKeyName, dataIn, inLen, dataOut, outLen));
    }

    @Override
    public int SM2DecryptGM(long handle, byte[] priKeyName, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return call(() -> getApi().SM2DecryptGM(mHandle, priKeyName, dataIn, inLen, dataOut, outLen));
    }

    @Override
    public int SM2Sign(long handle, byte[] pubKeyName, byte[] priKeyName, int alg, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) throws RemoteException {
        return call(() -> getApi().SM2Sign(mHandle, pubKeyName, priKeyName, alg, dataIn, inLen, dataOut, outLen));
    }

    @Override
    public int SM2SignVerify(long handle, byte[] pubKeyName, int alg, XDJA_SM2_PUBKEY pubKey, byte[] dataIn, int inLen, byte[] signData) throws RemoteException {
        return call(() -> getApi().SM2SignVerify(mHandle, pubKeyName, alg, pubKey, dataIn, inLen, signData));
    }

    @Override
    public int SM3(long handle, byte[] dataIn, int inLen, byte[] dataOut) throws RemoteException {
        return call(() -> getApi().SM3(mHandle, dataIn, inLen, dataOut));
    }
}
