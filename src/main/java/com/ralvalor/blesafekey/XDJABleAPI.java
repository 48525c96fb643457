/*
 * Gives callers one place to reach a connected Bluetooth security key: connection, PIN handling,
 * on-device files and cryptographic operations. Every method forwards to a single static
 * XDJAKeyCmd and returns what it returns, mostly int codes, after writing a log line. The connect
 * calls first check the device name. All other device commands run under one static ReentrantLock
 * taken around a single delegated call. The version, callback, connected-device and state queries
 * take no lock. Both the command object and the lock are static, so every instance shares them.
 */
package com.ralvalor.blesafekey;

import android.content.Context;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XDJABleAPI {
    /**
     * Created during class initialization, before instance. Static fields initialize top to
     * bottom, so lock, declared further down, is still null while the instance is being built;
     * that would only matter if a constructor ever used it.
     */
    private static final XDJAKeyCmd mXdjaKeyCmd = new XDJAKeyCmd();
    /**
     * Built once when the class loads, so getInstance needs no synchronization and never returns
     * null.
     */
    private static final XDJABleAPI instance = new XDJABleAPI();

    public static XDJABleAPI getInstance()
    {
        return instance;
    }
    /**
     * Shared by every locked wrapper. A thread blocks here until any other thread's command
     * through mXdjaKeyCmd has finished. Because it is reentrant, a thread that already holds it
     * can take it again without deadlocking.
     */
    private static Lock  lock = new ReentrantLock();

    /** 蓝牙名称  ***/
    public final static String XDJABLE_NAME_OLD = "SimpleBLEPeripheral";
    /**
     * ConnectService accepts only this name or XDJABLE_NAME_OLD. It compares them exactly with
     * String.equals, so a different letter case or a trailing space is rejected.
     */
    public final static String XDJABLE_NAME     = "iBKey";
    /** 容器名称  ***/
    public final static int CT_XDJABLE = 0x700;


    /** PIN码长度限制  ***/
    public final static int PIN_MAX_LEN = 16;
    /**
     * Bounds for PIN lengths. Nothing in this class checks them; XDJAKeyCmd checks them for the PINs
     * that ChangePIN and ReloadPIN send, and only the upper one in VerifyPIN.
     */
    public final static int PIN_MIN_LEN = 3;
    /** 数据加密解密模式  ***/
    public final static int ECB_MODE            = 0x0000;
    /**
     * Mode words combine two bits: 0x0010 picks CBC over ECB and 0x0001 picks encrypt over
     * decrypt. That gives ECB_DECRYPT 0x00, ECB_ENCRYPT 0x01, CBC_DECRYPT 0x10 and CBC_ENCRYPT
     * 0x11.
     */
    public final static int CBC_MODE            = 0x0010;
    public final static int ECB_DECRYPT         = ECB_MODE | 0x0000;
    public final static int ECB_ENCRYPT         = ECB_MODE | 0x0001;
    public final static int CBC_DECRYPT         = CBC_MODE | 0x0000;
    public final static int CBC_ENCRYPT         = CBC_MODE | 0x0001;
    /** 文件类型  ***/
    public final static int FILE_BINARY         = 0x01;
    public final static int FILE_PUBLIC         = 0x02;
    public final static int FILE_PRIVATE        = 0x03;
    /** 申请、验证签名方式  ***/
    public final static int SIGN_HASH           = 0x00;         //已求HASH值
    public final static int SIGN_NOHASH         = 0x01;         //未求HASH值



    /** 返回当前库版本号  ***/
    public String GetLibVerison(){
        // Hard-coded and returned without the lock or any device call, so it works before a
        // connection exists.
        return "1.0.0.2";
    }

    /** 蓝牙设备服务连接  ***/
    public int ConnectService(Context context,String connBleDevAddr,String connBleDevName){
        // The log text is built on every call, including a full stack-trace capture, even when
        // info logging is filtered out. Like the other connect, callback and state methods, this
        // one runs without the lock.
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        // A name other than the two accepted ones returns XKR_INVALID_PARA before mXdjaKeyCmd is
        // touched. A null name throws NullPointerException instead.
        if(!( connBleDevName.equals(XDJABLE_NAME_OLD) || connBleDevName.equals(XDJABLE_NAME) )) return BleErrID.XKR_INVALID_PARA;
        return mXdjaKeyCmd.ConnectService(context, connBleDevAddr, connBleDevName);
    }

    /** 蓝牙设备服务连接  ***/
    public int ConnectService(Context context,XDJABleInfo bleInfo,BleCallback callback){
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        // Same name rule as the address-and-name overload, but read from bleInfo. A null bleInfo
        // or a null strName throws.
        if(!( bleInfo.strName.equals(XDJABLE_NAME_OLD) || bleInfo.strName.equals(XDJABLE_NAME) )) return BleErrID.XKR_INVALID_PARA;
        int ret = mXdjaKeyCmd.ConnectService(context, bleInfo.strAddr, bleInfo.strName);
        // The callback is installed after the connect call returns, whatever ret is. A failed
        // connect therefore still replaces the callback registered before.
        mXdjaKeyCmd.SetCallBack(callback);
        return ret;
    }

    /** 注册回调函数  ***/
    public void SetCallBack(BleCallback callback) {
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        mXdjaKeyCmd.SetCallBack(callback);
    }

    /** 蓝牙服务断开  ***/
    public void DisConnectService(){
        // Taken before the try so that unlock in finally only runs once the lock is held.
        // Disconnecting therefore waits for any command another thread is running.
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            mXdjaKeyCmd.DisConnectService();
        }finally {
            lock.unlock();
        }
    }

    /** 蓝牙模块切换为USB模式  ***/
    public int ChangeToUsbmode()
    {
        // The 0 is only a placeholder. If the delegated call throws, finally releases the lock and
        // the exception propagates, so the returned value is always the one mXdjaKeyCmd produced.
        // Every locked wrapper below follows this pattern.
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.ChangeToUsbmode();
        }finally {
            lock.unlock();
        }
        return ret;
    }

    /** 蓝牙模块切换为SPI模式  ***/
    public int ChangeToSpimode()
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.ChangeToSpimode();
        }finally {
            lock.unlock();
        }
        return ret;
    }

    /** 获取当前已连接设备信息  ***/
    public XDJABleInfo GetConnectedDev(){
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        // Not locked, so it can run while another thread's command is in progress and reads
        // whatever XDJAKeyCmd reports at that moment.
        return mXdjaKeyCmd.GetConnectedDev();
    }

    /** 获取当前服务、连接状态  ***/
    public int GetBleState(){
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        // Also unlocked; the state value comes straight from XDJAKeyCmd with no translation here.
        return mXdjaKeyCmd.GetBleServiceState();
    }

    /** 获取电池电量  ***/
    public int GetBattery()
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Returns XDJAKeyCmd's int unchanged; this wrapper does not tell a battery level apart
            // from an error code.
            ret = mXdjaKeyCmd.GetBattery();
        }finally {
            lock.unlock();
        }
        return ret;
    }

    /** 透传指令  ***/
    public int Transmit(byte[] pCmd,int cmdLen,byte[] outBuf,int[] outlen){
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // The raw command bytes pass through untouched. cmdLen is forwarded without being
            // compared to pCmd.length. outlen is an array so the callee can hand a length back,
            // since Java has no out-parameters for int.
            ret = mXdjaKeyCmd.Transmit(pCmd, cmdLen, outBuf, outlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }

    /**获取设备信息：设备厂商信息-设备编码-硬件版本信息-软件版本信息  ***/
    public int GetDevInfo(XDJA_DEVINFO devInfo)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // devInfo is passed by reference; any fields set in it are set by XDJAKeyCmd, not by
            // this class.
            ret = mXdjaKeyCmd.GetDevInfo(devInfo);
        }finally {
            lock.unlock();
        }
        return ret;
    }

    /** 获取蓝牙模块版本信息  ***/
    public int GetBleInfo(XDJABleVer bleInfo){
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.GetBleInfo(bleInfo);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 获取激活状态  ***/
    public int GetActivateState()
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.GetActivateState();
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 修改PIN码  ***/
    public int ChangePIN(int pinRole,byte[] oldpin,int oldlen,byte[] newpin,int newlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Both lengths travel separately from their arrays and are not checked against them
            // here; the length-bound checks live in XDJAKeyCmd.
            ret = mXdjaKeyCmd.ChangePIN(pinRole, oldpin, oldlen, newpin, newlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 获取PIN码剩余次数  ***/
    public int GetPinTryCount(int pinRole)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // pinRole is forwarded without validation; this wrapper adds no range check on the
            // role.
            ret = mXdjaKeyCmd.GetPinTryCount(pinRole);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 验证PIN码  ***/
    public int VerifyPIN(int pinRole,byte[] pin,int pinlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // The lock is held for the whole verification, so no other thread's command can
            // interleave with it. It is released before returning, so it does not cover any later
            // call made on the strength of this result.
            ret = mXdjaKeyCmd.VerifyPIN(pinRole, pin, pinlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 重置PIN码  ***/
    public int ReloadPIN(int pinRole,byte[] key,int keylen,byte[] newpin,int newlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.ReloadPIN(pinRole, key, keylen, newpin, newlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }

    /** 创建文件  ***/
    public int CreateFile(XDJA_FILE pFile)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.CreateFile(pFile);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 选择文件  ***/
    public int SelectFile(byte[] fid)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Each file call takes and releases the lock on its own. A SelectFile followed by
            // ReadFile or WriteFile from one thread is therefore not atomic: another thread's
            // command may run between the two.
            ret = mXdjaKeyCmd.SelectFile(fid);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 读取文件内容  ***/
    public int ReadFile(byte[] fid,int readPos,int readLen,byte[] pDataout)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // readPos, readLen and pDataout are forwarded with no range check here. Fitting
            // readLen bytes into pDataout is left to XDJAKeyCmd and the caller.
            ret = mXdjaKeyCmd.ReadFile(fid, readPos, readLen, pDataout);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 写入文件内容  ***/
    public int WriteFile(byte[] fid,int writePos,int writeLen,byte[] pDatain)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Writes are forwarded the same way; writeLen is not compared with pDatain.length in
            // this wrapper.
            ret = mXdjaKeyCmd.WriteFile(fid, writePos, writeLen, pDatain);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** RSA读取公钥  ***/
    public int ReadRsaPubKey(byte[] fid, XDJA_RSA_PUBKEY pPub)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.ReadRsaPubKey(fid, pPub);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 国密SM2读取公钥-国密  ***/
    public int ReadSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pPub)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.ReadSm2PubKey(fid, pPub);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 读取证书  ***/
    public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // certBuf is allocated by the caller, and certLen carries a length between caller and
            // XDJAKeyCmd through an array.
            ret = mXdjaKeyCmd.ReadCert(fid, certBuf, certLen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 获取随机数  ***/
    public int GenRandom(int len,byte[] pRandom)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // len and pRandom.length are not compared here, so sizing the buffer is the caller's
            // job unless XDJAKeyCmd checks it.
            ret = mXdjaKeyCmd.GenRandom(len, pRandom);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM1加解密数据(国密)  ***/
    public int SM1(byte[] pDataIn,int dataLen,int flag, byte[] pDataOut,byte kID,byte[] pIV)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // kID selects a key with a single byte, and pIV is forwarded as given. The wrapper
            // does not check that flag is one of the mode constants above.
            ret = mXdjaKeyCmd.SM1(pDataIn, dataLen, flag, pDataOut, kID, pIV);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM1加解密数据-通过密钥  ***/
    public int SM1KEY(byte[] tmpkey,byte[] pDataIn,int dataLen,int flag, byte[] pDataOut,byte[] pIV)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Same call shape as SM1, except the key bytes come from tmpkey rather than a key id
            // byte.
            ret = mXdjaKeyCmd.SM1KEY(tmpkey, pDataIn, dataLen, flag, pDataOut, pIV);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM4加解密数据-通过密钥Ex  ***/
    public int SM4KEYEx(byte[] tmpkey,byte[] pDataIn,int dataLen,int flag, byte[] pDataOut,byte[] pIV)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Same argument order as SM1KEY; the SM4 variant adds nothing beyond the lock and the
            // log line.
            ret = mXdjaKeyCmd.SM4KEYEx(tmpkey, pDataIn, dataLen, flag, pDataOut, pIV);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 计算SHA1摘要Ex  ***/
    public int SHA1Ex(byte[] pDataIn,int dataLen,byte[] pDataOut)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.SHA1Ex(pDataIn, dataLen, pDataOut);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 计算SM3摘要(国密)  ***/
    public int SM3(byte[] pDatain,int dataLen,byte[] pDataOut)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // SM3 and SM3Ex are separate calls into XDJAKeyCmd with identical signatures; this
            // class handles both the same way.
            ret = mXdjaKeyCmd.SM3(pDatain, dataLen, pDataOut);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 计算SM3摘要Ex(国密)  ***/
    public int SM3Ex(byte[] pDatain,int dataLen,byte[] pDataOut)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.SM3Ex(pDatain, dataLen, pDataOut);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** RSA产生密钥对  ***/
    public int GenRSAKeyPair(int bits,byte[] pubfid, byte[] prifid,XDJA_RSA_PUBKEY pPub,XDJA_RSA_PRIKEY pPri)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // bits goes to XDJAKeyCmd unchecked. The two file-id arrays and the two key objects
            // are forwarded as given.
            ret = mXdjaKeyCmd.GenRSAKeyPair(bits, pubfid, prifid, pPub, pPri);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** RSA公钥运算  ***/
    public int RSAPubKeyCalc(byte[] fid,XDJA_RSA_PUBKEY pPub,byte[] pDataIn,int dlen,byte[] pDataOut,int[] outLen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // The result length comes back through outLen, an array, just as in the other calls
            // that return variable-length data.
            ret = mXdjaKeyCmd.RSAPubKeyCalc(fid, pPub, pDataIn, dlen, pDataOut, outLen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** RSA私钥运算  ***/
    public int RSAPriKeyCalc(byte[] fid,byte[] pDataIn,int dlen,byte[] pDataOut,int[] outLen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.RSAPriKeyCalc(fid, pDataIn, dlen, pDataOut, outLen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 获取SM2USER ID(国密)  ***/
    public int GetSM2Id(byte[] sm2id,int[] outlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.GetSM2Id(sm2id, outlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 设置SM2USER ID(国密)  ***/
    public int SetSM2Id(byte[] sm2id,int dlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.SetSM2Id(sm2id, dlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 获取SM2参数(国密)  ***/
    public int GetSM2Param(XDJA_SM2_PARAM sm2param)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.GetSM2Param(sm2param);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** 设置SM2参数(国密)  ***/
    public int SetSM2Param(XDJA_SM2_PARAM sm2param)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.SetSM2Param(sm2param);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2产生密钥对  ***/
    public int GenSM2KeyPair(byte[] pubkeyid, byte[] prikeyid,XDJA_SM2_PUBKEY sm2pubkey,XDJA_SM2_PRIKEY sm2prikey)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.GenSM2KeyPair(pubkeyid, prikeyid, sm2pubkey, sm2prikey);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2加密-公钥  ***/
    public int SM2Encrypt(byte[] pubkeyid,XDJA_SM2_PUBKEY sm2pubkey, byte[] pDatain,int dlen,byte[] pDataout,int[] outLen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.SM2Encrypt(pubkeyid, sm2pubkey, pDatain, dlen, pDataout, outLen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2解密-私钥  ***/
    public int SM2Decrypt(byte[] prikeyid, byte[] pDatain,int dlen,byte[] pDataout,int[] outlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            ret = mXdjaKeyCmd.SM2Decrypt(prikeyid, pDatain, dlen, pDataout, outlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2签名  **/
    public int SM2Sign(byte[] pubkeyid,byte[] prikeyid, int datatype,byte[] pDatain,int dlen,byte[] signData,int[] outlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // datatype is forwarded as given; SIGN_HASH and SIGN_NOHASH above are this class's two
            // values for the signing mode.
            ret = mXdjaKeyCmd.SM2Sign(pubkeyid, prikeyid, datatype, pDatain, dlen, signData, outlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2签名验证  ***/
    public int SM2SignVerify(byte[] pubkeyid,int datatype,XDJA_SM2_PUBKEY sm2pubkey,byte[] pDatain,int dlen,byte[] signData)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Uses the same datatype convention as SM2Sign. signData has no length argument, so
            // its size is left to XDJAKeyCmd.
            ret = mXdjaKeyCmd.SM2SignVerify(pubkeyid, datatype, sm2pubkey, pDatain, dlen, signData);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2密钥交换初始化  ***/
    public int SM2KeyGenInit(byte[] pubkeyid,byte[] pdataout,int[] outlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Key agreement spans SM2KeyGenInit, SM2KeyGenCompute and SM2KeyGenVerify. Each step
            // takes the lock separately, so another thread's command can run between the steps.
            ret = mXdjaKeyCmd.SM2KeyGenInit(pubkeyid, pdataout, outlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2协商密钥生成  ***/
    public int SM2KeyGenCompute(byte[] pubkeyid,byte[] prikeyid,byte[] pDatain,int dlen,
                                byte[] pDataout,int[] outlen,byte dictflag, byte keyflag)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // dictflag and keyflag are single bytes forwarded as given; this wrapper does not
            // interpret them.
            ret = mXdjaKeyCmd.SM2KeyGenCompute(pubkeyid, prikeyid, pDatain, dlen, pDataout, outlen, dictflag, keyflag);
        }finally {
            lock.unlock();
        }
        return ret;
    }
    /** SM2协商密钥验证  ***/
    public int SM2KeyGenVerify(byte[] pDatain,int dlen)
    {
        int ret = 0;
        lock.lock();
        Log.i(BleErrID.LOG_TAG, "call "+ Thread.currentThread().getStackTrace()[2].getMethodName());
        try{
            // Only the data and its length are passed; no key ids are given to this step.
            ret = mXdjaKeyCmd.SM2KeyGenVerify(pDatain, dlen);
        }finally {
            lock.unlock();
        }
        return ret;
    }
}
