package com.ralvalor.tmc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanbemex.model.Card;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.covercard.BaseCard;
import com.ralvalor.covercard.CoverCardApi;
import com.ralvalor.covercard.CardInfo;
import com.ralvalor.covercard.CardInfo2;
import com.ralvalor.covercard.RsaKeyParts;
import com.ralvalor.covercard.PublicKey;
import com.ralvalor.covercard.CoverCardKeys;
import com.ralvalor.covercard.Key32;
import com.ralvalor.covercard.KeyPair32;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton adapter that maps the TmcInterface calls onto CoverCardApi. It converts between the
 * XDJA_* structures and the covercard types, and copies fixed-size fields in and out.
 */
public class TmcCard extends BaseCard implements TmcInterface {

	private CoverCardApi driver;
	private Handler handler;
	private Set<Integer> supportedTypes;
	
	private static TmcCard instance;

	private TmcCard(Handler handler) {
		this.handler = handler;
		driver = new CoverCardApi();
		// PIN相关接口接受的安全芯片类型
		supportedTypes = new HashSet<Integer>();
		supportedTypes.add(1);
		supportedTypes.add(2);
		supportedTypes.add(3);
		supportedTypes.add(4);
		supportedTypes.add(5);
		supportedTypes.add(17);
	}

	/**
	 * Only the handler given on the first call is kept. Later calls return the existing instance
	 * and ignore their argument.
	 */
	public static TmcCard getInstance(Handler handler) {
		if (null == instance) {
			instance = new TmcCard(handler);
		}
		return instance;
	}

    @Override
    public void SetLogFlag(boolean bPrint)
    {
    	driver.setPrintLog(bPrint);
    }
    
    @Override
    public String GetOtiType()
    {
    	return driver.getOtiType();
    }
    
	/**
	 * 打开安全连接，建立安全控制点的访问管道。
	 * 结果通过Handler通知：10表示成功，11表示失败。
	 * @param context
	 * @param callback 回调（未使用）
	 */
	@Override
	public void OpenSEService(Context context, TMCAPI.TMCAPICallBack callback)
	{
		driver.openSEWithCallback(context, new SupportCallback(this));
	}
	
	class SupportCallback implements Card.SCSupported
	{
		TmcCard owner;
		TMCAPI.TMCAPICallBack callback;
		SupportCallback(TmcCard owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void isSupported(boolean success) {
			if(success) {
				// 10: 连接成功
				Message.obtain(owner.handler, TMCAPI.MSG_PRIMARY_READY).sendToTarget();
			} else {
				// On failure the session is closed before message 11 is posted, so the receiver
				// sees a closed connection.
				if(null != owner) {
					owner.CloseSEService();
				}
				// 11: 连接失败
				Message.obtain(owner.handler, TMCAPI.MSG_RETRY_SECONDARY).sendToTarget();
			}
		}
	}
	/**
	 * 关闭安全连接
	 */
	@Override
	public void CloseSEService()
	{
		driver.closeSE();
	}
	

	/**
	 * 验证口令
	 * @param cardId - 安全芯片类型，须为支持的类型.
	 * @param pCode - 口令.
	 * @param nCodeLen - 口令长度.
	 * @return 成功返回0; 类型不支持时返回-6; 其他失败返回错误码.
	 */
	@Override
	public int VerifyPIN(int cardId, byte[] pCode, int nCodeLen)
	{
		if(!supportedTypes.contains(cardId)) {
			return XKR_NO_ROLE;
		}
		
		// cardId only gates the call. The driver always receives 1, whichever supported type was
		// passed.
		return driver.verifyPin(1, pCode, nCodeLen);
	}

	/**
	 * 获取当前口令错误次数 
	 * @param cardId - 安全芯片类型，须为支持的类型.
	 * @return 类型不支持时返回-6; 否则返回驱动的结果.
	 */
	@Override
	public int GetPINTryCount(int cardId) {
		if(!supportedTypes.contains(cardId)) {
			return XKR_NO_ROLE;
		}
		// The same fixed value 1 is passed as in the other PIN methods.
		return driver.getPinTryCount(1);
	}


	/**
	 * 修改个人口令
	 * @param cardId - 安全芯片类型，须为支持的类型.
	 * @param oldCode - 旧口令.
	 * @param in_oldCodelen - 旧口令长度.
	 * @param newCode - 新口令.
	 * @param newCodelen - 新口令长度.
	 * @return 成功返回0; 类型不支持时返回-6; 其他失败返回错误码.
	 */
	@Override
	public int ChangePIN(int cardId, byte[] oldCode,int in_oldCodelen, byte[] newCode, int newCodelen)
	{
		if(!supportedTypes.contains(cardId)) {
			return XKR_NO_ROLE;
		}
		
		return driver.changePin(1, oldCode, in_oldCodelen, newCode, newCodelen);
	}


	/**  
	 * 使用超级口令重装计数，并更改个人口令
	 * @param cardId - 安全芯片类型，须为支持的类型.
	 * @param lpCheckCode - 超级口令.
	 * @param nCheckCodeLen - 超级口令长度.
	 * @param lpNewCode - 新口令.
	 * @param nNewCodeLen - 新口令长度.
	 * @return 成功返回0; 类型不支持时返回-6; 其他失败返回错误码.
	 */
	@Override
	public int ReloadPIN(int cardId, byte[] lpCheckCode, int nCheckCodeLen, byte[] lpNewCode, int nNewCodeLen) {
		if(!supportedTypes.contains(cardId)) {
			return XKR_NO_ROLE;
		}
		return driver.reloadPin(1, lpCheckCode, nCheckCodeLen, lpNewCode, nNewCodeLen);
	}


	/**
	 * 获取随机数
	 * @param nDataLen - 产生数据的长度.
	 * @param lpOutData - 存放产生的随机数.
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int GenRandom(int nDataLen, byte[] lpOutData) {
		return driver.genRandom(nDataLen, lpOutData);
	}

	/**
	 *
	 * 获取卡的基本信息
	 * @param z_DevInfo - 存放设备信息
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int GetDevInfo(XDJA_DEVINFO z_DevInfo) {
		CardInfo dev = new CardInfo();
		int ret = driver.getDevInfo(dev);
		if(0 == ret) {
			// Each string is truncated to the size of the destination field. No terminator is
			// added and bytes past the copied length keep their old values.
			int arrayMaxLen = dev.getCardId().length() < z_DevInfo.cardid.length ? dev.getCardId().length() : z_DevInfo.cardid.length;
			System.arraycopy(dev.getCardId().getBytes(), 0, z_DevInfo.cardid, 0, arrayMaxLen);
			arrayMaxLen = dev.getVersion().length() < z_DevInfo.cosver.length ? dev.getVersion().length() : z_DevInfo.cosver.length;
			System.arraycopy(dev.getVersion().getBytes(), 0, z_DevInfo.cosver, 0, arrayMaxLen);
			// The output fields are only filled when the driver returns 0.
			z_DevInfo.cardtype = dev.getCardType();
		}
		return ret;
	}


	/**
	 * 创建文件信息
	 * @param z_File 文件属性
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int CreateFile(XDJA_FILE z_File) {

		// The XDJA_FILE fields are passed in order: id, type, room, then the read, write and use
		// ACLs.
		CardInfo2 fileInfo = new CardInfo2(z_File.id, z_File.type, z_File.room, z_File.read_Acl, z_File.write_Acl, z_File.use_Acl);
		return driver.createFile(fileInfo);
	}

	/**
	 * 删除文件
	 * @param sFID 文件标识
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int DeleteFile(byte[] sFID) {
		return driver.deleteFile(sFID);
	}

	/**
	 * 获取文件信息
	 * @param sFID   文件标识
	 * @param o_Z_File 文件属性
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int GetFileInfo(byte[] sFID, XDJA_FILE o_Z_File) {
		CardInfo2 fileInfo = new CardInfo2();
		int ret = driver.getFileInfo(sFID, fileInfo);
		if(ret == 0) {
			// The file id is always copied as 2 bytes, so o_Z_File.id must hold at least 2.
			System.arraycopy(fileInfo.id, 0, o_Z_File.id, 0, 2);
			o_Z_File.type = fileInfo.type;
			o_Z_File.room = fileInfo.room;
			o_Z_File.read_Acl = fileInfo.readAccess;
			o_Z_File.write_Acl = fileInfo.writeAccess;
			// use_Acl receives the driver's updateAccess value.
			o_Z_File.use_Acl = fileInfo.updateAccess;
		}
		return ret;
	}

	/**
	 * 选取文件
	 * @param sFID 文件标识
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SelectFile(byte[] sFID) {
		return driver.selectFile(sFID);
	}


	/**
	 * 读取文件内容
	 * @param sFID 文件标识
	 * @param Fileoff 文件内的偏移值
	 * @param FileAsk 读取数据的长度
	 * @param FileData 存放读取到的数据
	 * @return 驱动返回的结果.
	 */
	@Override
	public int ReadFile(byte[] sFID, int Fileoff, int FileAsk, byte[] FileData) {
		return driver.readFile(sFID, Fileoff, FileAsk,FileData);
	}


	/**
	 * 写文件内容
	 * @param sFID 文件标识
	 * @param Fileoff 文件内的偏移值
	 * @param FileAsk 写入数据的长度
	 * @param FileData 待写入的数据
	 */
	@Override
	public int WriteFile(byte[] sFID, int Fileoff, int FileAsk, byte[] FileData) {
		return driver.writeFile(sFID, Fileoff, FileAsk,FileData);
	}


	/**
	 * 读取证书
	 * @param lpCertID 证书FID
	 * @param pCert 存放获取到的证书值
	 * @param CertLen 证书的长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int ReadCert(byte[] lpCertID, byte[] pCert, int[] CertLen) {
		return driver.readCert(lpCertID,pCert,CertLen);
	}


	/**
	 * 写证书
	 * @param sCertFID 证书FID
	 * @param lpcert 待写的证书值
	 * @param nCertLen 待写证书的长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int WriteCert(byte[] sCertFID, byte[] lpcert, int nCertLen) {
		return driver.writeCert(sCertFID,lpcert, nCertLen);
	}


	/**
	 * 读取RSA公钥
	 * @param lpCertID
	 * @param z_XJDA_RSA_PUBKEY
	 * @return 成功返回0,并获取公钥参数; 失败返回错误码.
	 */
	@Override
	public int ReadRsaPubKey(byte[] lpCertID, XDJA_RSA_PUBKEY z_XJDA_RSA_PUBKEY) {
		PublicKey key = new PublicKey();
		int ret = driver.readRsaPublicKey(lpCertID, key);

		// On a non-zero result the output structure is left unchanged.
		if(ret == 0) {
			z_XJDA_RSA_PUBKEY.bits = key.bitLength;
			z_XJDA_RSA_PUBKEY.e = key.exponent;
			// Exactly 256 bytes of modulus are copied whatever the bit length, so both key.data
			// and m must be at least 256 bytes long.
			System.arraycopy(key.data, 0, z_XJDA_RSA_PUBKEY.m, 0, 256);
		}

		return ret;
	}


	/**
	 * 写RSA公钥
	 * @param sCertFID 证书FID
	 * @param z_RSA_PUBKEY
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int WriteRsaPubKey(byte[] sCertFID, XDJA_RSA_PUBKEY z_RSA_PUBKEY) {
		// The bits, modulus and exponent are passed as given, with no length checks here.
		PublicKey key = new PublicKey(z_RSA_PUBKEY.bits, z_RSA_PUBKEY.m, z_RSA_PUBKEY.e);
		return driver.writeRsaPublicKey(sCertFID, key);
	}


	/**
	 * 写RSA私钥
	 * @param sCertFID 证书FID
	 * @param z_Rsa_PriKey
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int WriteRsaPriKey(byte[] sCertFID, XDJA_RSA_PRIKEY z_Rsa_PriKey) {
		// The private key is passed as its CRT parts (p, q, dp, dq, ce) rather than as a full
		// exponent.
		RsaKeyParts keys = new RsaKeyParts(z_Rsa_PriKey.bits, z_Rsa_PriKey.p, z_Rsa_PriKey.q, z_Rsa_PriKey.dp, z_Rsa_PriKey.dq, z_Rsa_PriKey.ce);
		return driver.writeRsaPrivateKey(sCertFID, keys);
	}


	/**
	 * 读取SM2公钥
	 * @param CertID 证书FID
	 * @param z_XDJA_SM2_PUBKEY
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int ReadSm2PubKey(byte[] CertID, XDJA_SM2_PUBKEY z_XDJA_SM2_PUBKEY) {

		KeyPair32 keys = new KeyPair32();
		int ret = driver.readSm2PublicKey(CertID, keys);
		if(ret == 0) {
			// x and y are copied as exactly 32 bytes each and only on success.
			System.arraycopy(keys.x, 0, z_XDJA_SM2_PUBKEY.x, 0, 32);
			System.arraycopy(keys.y, 0, z_XDJA_SM2_PUBKEY.y, 0, 32);
		}
		return ret;
	}


	/**
	 * 写sm2公钥
	 * @param sCertFID 证书FID
	 * @param z_XDJA_SM2_PUBKEY
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int WriteSm2PubKey(byte[] sCertFID,XDJA_SM2_PUBKEY z_XDJA_SM2_PUBKEY) {
		KeyPair32 keys = new KeyPair32(z_XDJA_SM2_PUBKEY.x, z_XDJA_SM2_PUBKEY.y);
		return driver.writeSm2PublicKey(sCertFID, keys);
	}



	/**
	 * 写sm2私钥
	 * @param sCertFID
	 * @param z_SM2Pri_Key
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int WriteSm2PriKey(byte[] sCertFID, XDJA_SM2_PRIKEY z_SM2Pri_Key) {
		Key32 key32 = new Key32(z_SM2Pri_Key.d);
		return driver.writeSm2PrivateKey(sCertFID, key32);
	}




	/**
	 *  指定公钥分量进行RSA加密 ，密文放于res，长度放于key_res_len中
	 * @param z_XJDA_RSA_PUBKEY
	 * @param INData
	 * @param InDatalen
	 * @param res
	 * @param key_res_len
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int RSAPubKeyCalc(XDJA_RSA_PUBKEY z_XJDA_RSA_PUBKEY, byte[] INData, int InDatalen, byte[] res, int[] key_res_len)
	{
		PublicKey key = new PublicKey(z_XJDA_RSA_PUBKEY.bits, z_XJDA_RSA_PUBKEY.m, z_XJDA_RSA_PUBKEY.e);
		return driver.rsaPublicCalc(key, INData, InDatalen, res, key_res_len);
	}


	/**
	 * 使用卡内密钥进行RSA公钥计算
	 * @param FID
	 * @param bits
	 * @param INData
	 * @param InDatalen
	 * @param res
	 * @param key_res_len
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int RSAPubKeyCalc(byte[] FID, int bits, byte[] INData, int InDatalen, byte[] res, int[] key_res_len)
	{
		return driver.rsaPublicOp(FID, bits, INData, InDatalen, res, key_res_len);
	}


	/**
	 * 使用卡内私钥进行RSA运算
	 * @param FID 卡内的秘钥文件地址
	 * @param bits 秘钥的比特位数
	 * @param INData 进行RSA运算的数据
	 * @param InDataLen 要运算的数据长度
	 * @param res RSA计算的结果
	 * @param key_res_len 计算结果的长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int RSAPriKeyCalc(byte[] FID, int bits, byte[] INData, int InDataLen, byte[] res, int[] key_res_len)
	{
		return driver.rsaPublicCalcChecked(FID, bits, INData, InDataLen, res, key_res_len);
	}

	/**
	 *  利用卡中的RSA密钥进行签名
	 * @param SFID 密钥文件的ID
	 * @param bits 密钥的比特位数
	 * @param dataType
	 * @param INdata
	 * @param indatalen
	 * @param res
	 * @param key_res_len
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int RSASign(byte[] SFID, int bits, int dataType, byte[] INdata, int indatalen, byte[] res, int[] key_res_len)
	{
		return driver.rsaSign(SFID, bits, dataType, INdata, indatalen, res, key_res_len);
	}

	/**
	 * RSA验签
	 * @param SFID 密钥文件ID字节数组
	 * @param bits 密钥的比特位数
	 * @param dataType
	 * @param INdata
	 * @param indatalen
	 * @param res
	 * @param key_res_len
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int RSASignVerify(byte[] SFID, int bits, int dataType, byte[] INdata, int indatalen, byte[] res, int key_res_len)
	{
		return driver.rsaVerify(SFID, bits, dataType, INdata, indatalen, res, key_res_len);
	}





	/**
	 * 产生一个RSA的密钥对
	 * @param RSA_key_Bits_num 指定生成密钥对比特位数
	 * @param z_pRSA_ComKey 生成的公钥值
	 * @param z_SRSA_PriKey 生成的私钥值
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int GenRSAKeyPair(int RSA_key_Bits_num, byte[] z_pRSA_ComKey, byte[] z_SRSA_PriKey)
	{
		return driver.genRsaKeyPair(RSA_key_Bits_num, z_pRSA_ComKey, z_SRSA_PriKey);
	}



	/**产生一个SM2的密钥对
	 * @param z_pSM2_ComKey 生成的公钥值
	 * @param z_SSM2_PriKey 生成的私钥值
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int GenSM2KeyPair(byte[] z_pSM2_ComKey, byte[] z_SSM2_PriKey)
	{
		return driver.genSm2KeyPair(z_pSM2_ComKey, z_SSM2_PriKey);
	}



	/**
	 * 设置SM2ID
	 * @param SM2Id SM2ID值
	 * @param SM2_length SM2ID的长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SetSM2Id(byte[] SM2Id, int SM2_length)
	{

		return driver.setSm2Id(SM2Id, SM2_length);
	}


	/**
	 * 获取SM2ID
	 * @param SM2Id --SM2ID值
	 * @param SM2_length -- SM2ID的值的长度.
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int GetSM2Id(byte[] SM2Id, int[] SM2_length)
	{
		return driver.getSm2Id(SM2Id, SM2_length);
	}

	/**
	 * 设置SM2算法所需的公共参数
	 * @param z_XDJA_CPK_PARAM SM2参数值
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SetSM2Param(XDJA_SM2_PARAM z_XDJA_CPK_PARAM)
	{
		// The six SM2 curve parameters are passed in the order p, a, b, n, x, y.
		CoverCardKeys param = new CoverCardKeys(z_XDJA_CPK_PARAM.p, z_XDJA_CPK_PARAM.a, z_XDJA_CPK_PARAM.b, z_XDJA_CPK_PARAM.n, z_XDJA_CPK_PARAM.x, z_XDJA_CPK_PARAM.y);
		return driver.setSm2Param(param);
	}

	/**
	 * 获取SM2算法的公共参数
	 * @param z_XDJA_CPK_PARAM（SM2的参数值）
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int GetSM2Param(XDJA_SM2_PARAM z_XDJA_CPK_PARAM)
	{
		CoverCardKeys param = new CoverCardKeys();
		int nRet = driver.getSm2ParamChecked(param);

		if(0 == nRet) {
			// Each of the six parameters is copied as exactly 32 bytes, in the same p, a, b, n, x,
			// y order used by SetSM2Param.
			System.arraycopy(param.p, 0, z_XDJA_CPK_PARAM.p, 0, 32);
			System.arraycopy(param.a, 0, z_XDJA_CPK_PARAM.a, 0, 32);
			System.arraycopy(param.b, 0, z_XDJA_CPK_PARAM.b, 0, 32);
			System.arraycopy(param.n, 0, z_XDJA_CPK_PARAM.n, 0, 32);

			System.arraycopy(param.x, 0, z_XDJA_CPK_PARAM.x, 0, 32);
			System.arraycopy(param.y, 0, z_XDJA_CPK_PARAM.y, 0, 32);
		}
		return nRet;
	}

	/**
	 * 利用公钥加密(用户直接指定输入的公钥)
	 * @param PubKey 特定的公钥
	 * @param INData --待加密的明文
	 * @param InDatalen----待加密的明文长度
	 * @param res --加密后的密数组
	 * @param reslen---用于返回加密后的数据长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2Encrypt(XDJA_SM2_PUBKEY PubKey, byte[] INData, int InDatalen, byte[] res, int[] reslen)
	{
		// The caller's x and y are copied as exactly 32 bytes each into the key pair. The output
		// is the driver's native format with no rearranging.
		KeyPair32 key = new KeyPair32();
		System.arraycopy(PubKey.x, 0, key.x, 0, 32);
		System.arraycopy(PubKey.y, 0, key.y, 0, 32);
		return driver.sm2EncryptSoft(key, INData, InDatalen, res, reslen);
	}

	/**
	 *  国密要求加密的格式
	 * @param PubKey 特定的公钥
	 * @param INData --待加密的明文
	 * @param InDatalen----待加密的明文长度
	 * @param res --加密后的密数组
	 * @param reslen---用于返回加密后的数据长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2EncryptGM(XDJA_SM2_PUBKEY PubKey, byte[] INData, int InDatalen, byte[] res, int [] reslen)
	{
		// This method converts the soft-encryption output from prefix | x | y | cipher | hash into
		// the GM layout, with x placed at offset 32, the hash at 128, a 4-byte length at 160 and
		// the cipher at 164.
		int[] len = new int[1];
		// The buffer holds the 1 prefix byte, the 64-byte point, the 32-byte hash and a ciphertext
		// equal in length to the plaintext.
		byte[] tmp = new byte[InDatalen+1+64+32];

		KeyPair32 key = new KeyPair32();
		System.arraycopy(PubKey.x, 0, key.x, 0, 32);
		System.arraycopy(PubKey.y, 0, key.y, 0, 32);
		int ret = driver.sm2EncryptSoft(key, INData, InDatalen, tmp, len);
		// On failure res and reslen are left untouched.
		if(0 != ret) {
			return ret;
		}

		//[x]
		System.arraycopy(tmp, 1, res, 32, 32);
		reslen[0] = 64;
		//[y]
		System.arraycopy(tmp, 33, res, 64+32, 64);
		reslen[0] += 64;

		//[hash]
		System.arraycopy(tmp, len[0]-32, res, reslen[0], 32);
		reslen[0] += 32;

		//[cipher length]
		res[reslen[0]] = (byte)(len[0] - 1 - 64 - 32);
		res[reslen[0]+1] = (byte)((len[0] - 1 - 64 - 32) >> 8);
		res[reslen[0]+2] = (byte)((len[0] - 1 - 64 - 32) >> 16);
		res[reslen[0]+3] = (byte)((len[0] - 1 - 64 - 32) >> 24);
		reslen[0] += 4;


		//[cipher]
		System.arraycopy(tmp, 1+64, res, reslen[0], len[0] - (1+64+32));
		reslen[0] += (len[0] - (1+64+32));
		return ret;
	}


	/**
	 *  SM2加密(使用卡内密钥进行加密)
	 * @param PubKey_FID 公钥的FID值，
	 * @param INData要加密的值
	 * @param InDatalen要加密的值的长度
	 * @param res----加密后的数据
	 * @param reslen-加密后的数据长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2Encrypt(byte[] PubKey_FID, byte[] INData, int InDatalen, byte[] res, int[] reslen)
	{
		return driver.sm2Encrypt(PubKey_FID, INData, InDatalen, res, reslen);
	}

	/**国密使用卡内密钥加密(修改密文格式)
	 * @param PubKey_FID 公钥的FID值
	 * @param INData要加密的值
	 * @param InDatalen要加密的值的长度
	 * @param res----加密后的数据
	 * @param reslen-加密后的数据长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2EncryptGM(byte[] PubKey_FID, byte[] INData, int InDatalen, byte[] res, int[]reslen)
	{
		// This method turns the card's output into the GM layout. The driver writes prefix(1) |
		// x(32) | y(32) | cipher | hash(32) into tmp. It is rearranged into res as: x at 32, y at
		// 96, hash at 128, a 4-byte length at 160 and the cipher at 164. Bytes 0-31 and 64-95 of
		// res are not written. For example, 16 bytes of plaintext give len 113, cipher 16, and
		// reslen 180.
		int[] len = new int[1];
		// The buffer holds the prefix byte, the 64-byte point, the 32-byte hash and a ciphertext
		// as long as the plaintext. For example, InDatalen 16 gives 113 bytes.
		byte[] tmp = new byte[InDatalen+1+64+32];

		int ret = driver.sm2Encrypt(PubKey_FID, INData, InDatalen, tmp, len);
		if(0 != ret) {
			return ret;
		}

		//[x]
		System.arraycopy(tmp, 1, res, 32, 32);
		reslen[0] = 64;
		//[y]
		System.arraycopy(tmp, 33, res, 64+32, 32);
		reslen[0] += 64;

		//[hash]
		System.arraycopy(tmp, len[0]-32, res, reslen[0], 32);
		reslen[0] += 32;

		//[cipher length]
		res[reslen[0]] = (byte)(len[0] - 1 - 64 - 32);
		res[reslen[0]+1] = (byte)((len[0] - 1 - 64 - 32) >> 8);
		res[reslen[0]+2] = (byte)((len[0] - 1 - 64 - 32) >> 16);
		res[reslen[0]+3] = (byte)((len[0] - 1 - 64 - 32) >> 24);
		reslen[0] += 4;


		//[cipher]
		System.arraycopy(tmp, 1+64, res, reslen[0], len[0] - (1+64+32));
		reslen[0] += (len[0] - (1+64+32));
		return ret;
	}


	/**
	 *  利用卡内产生的密钥对进行SM2解密
	 * @param private_key_id 解密使用的密钥对的FID值
	 * @param INData---待解密的密文
	 * @param INDataLen--待解密的密文的长度
	 * @param res---解密后的数据
	 * @param reslen--解密后的数据长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2Decrypt(byte[] private_key_id, byte[] INData, int INDataLen, byte[] res, int[]reslen)
	{
		return driver.sm2Decrypt(private_key_id, INData, INDataLen, res, reslen);
	}

	/** 卡内密钥进行SM2解密（国密密文格式）
	 * @param private_key_id
	 * @param INData
	 * @param indatalen
	 * @param res
	 * @param reslen
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2DecryptGM(byte[] private_key_id, byte[] INData, int indatalen, byte[] res, int[]reslen)
	{

		// This method rebuilds the card's format, 0x04 | X1 | Y1 | cipher | hash, from GM-layout
		// input. It reads X1 at 32, Y1 at 96, hash at 128 and the cipher from 164. The 4-byte
		// length field at 160 is skipped, and the cipher length is always indatalen - 164.
		// indatalen must be at least 164, or the cipher copy gets a negative length and throws.
		int offset = 0;
		// indatalen is larger than needed. The rebuilt data is 97 + cipher bytes, so 180 input
		// bytes give 113.
		byte[] tmp = new byte[indatalen];
		tmp[offset++] = 0x04;
		//[X1]
		System.arraycopy(INData, 32, tmp, offset, 32);
		offset += 32;
		//[Y1]
		System.arraycopy(INData, 32+64, tmp, offset, 32);
		offset += 32;
		//[cipher]
		System.arraycopy(INData, 32+64+32+32+4, tmp, offset, indatalen-32-64-32-32-4);
		offset += (indatalen-32-64-32-32-4);
		//[hash]
		System.arraycopy(INData, 32+64+32, tmp, offset, 32);
		offset += 32;
		// The length passed is offset, the rebuilt size, not indatalen.
		return driver.sm2Decrypt(private_key_id, tmp, offset, res, reslen);
	}


	/**
	 *  使用卡内密钥进行SM2签名
	 * @param public_key 公钥
	 * @param private_key_id 签名使用的密钥对在安全芯片中的ID
	 * @param dataType
	 * @param in_data 待签名的数据
	 * @param in_data_length 待签名的数据长度
	 * @param signature 生成的签名
	 * @param signature_length 生成的签名的长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2Sign(byte[] public_key, byte[] private_key_id, int dataType, byte[] in_data, int in_data_length, byte[] signature, int[] signature_length)
	{
		return driver.sm2SignDispatch(public_key, private_key_id, dataType, in_data, in_data_length, signature, signature_length);
	}



	/**
	 *  SM2验签名
	 * @param public_key 验签名使用的公钥
	 * @param dataType
	 * @param in_data 原数据
	 * @param in_data_length 原数据长度
	 * @param signature 签名
	 * @param signature_length 签名长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2SignVerify(byte[] public_key, int dataType, byte[] in_data, int in_data_length, byte[] signature, int signature_length)
	{
		return driver.sm2VerifyDispatch(public_key, dataType, in_data, in_data_length, signature, signature_length);
	}

	/**
	 * SM2验签名（用户直接指定公钥）
	 * @param public_key 公钥
	 * @param dataType
	 * @param in_data 原数据
	 * @param in_data_length 原数据长度
	 * @param signature 签名
	 * @param signaturelen 签名长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM2SignVerify(XDJA_SM2_PUBKEY public_key, int dataType, byte[] in_data, int in_data_length, byte[] signature,int signaturelen)
	{
		// x and y are copied as 32 bytes each before verifying with the given key.
		KeyPair32 key = new KeyPair32();
		System.arraycopy(public_key.x, 0, key.x, 0, 32);
		System.arraycopy(public_key.y, 0, key.y, 0, 32);
		return driver.sm2VerifyDispatchByKey(key, dataType, in_data, in_data_length, signature, signaturelen);
	}


	/**
	 * 使用卡内对称密钥进行运算
	 * @param INData 进行对称算法的数据
	 * @param InDatalen 进行对称算法的数据的长度
	 * @param encryption_mode
	 * @param res 对称算法计算后结果
	 * @param reslen
	 * @param flag
	 * @param Iv
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM4(byte[] INData, int InDatalen, int encryption_mode, byte[] res, int[] reslen, byte flag, byte Iv[])
	{
		return driver.symCrypt(INData, InDatalen, encryption_mode, res, reslen, flag, Iv);
	}

	/**
	 * 用户直接指定密钥的对称算法计算（不使用安全芯片中的密钥）
	 * @param Key 密钥
	 * @param INData 待运算的数据
	 * @param InDataLen 待运算的数据长度
	 * @param encryption_mode
	 * @param res 对称算法计算后结果
	 * @param Iv
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM4KEY(byte[] Key, byte[] INData, int InDataLen, int encryption_mode, byte[] res, byte[] Iv)
	{
		return driver.symCryptWithKey(Key, INData, InDataLen, encryption_mode, res, Iv);
	}

	/**
	 * 使用卡内对称密钥(SM1算法)进行运算
	 * @param INData 进行对称算法的数据
	 * @param InDataLen 进行对称算法的数据的长度
	 * @param encryption_mode
	 * @param res 对称算法计算后结果
	 * @param flag
	 * @param Iv
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM1(byte[] INData, int InDataLen, int encryption_mode, byte[] res, byte flag, byte Iv[])
	{
		return driver.sm1Crypt(INData, InDataLen, encryption_mode, res, flag, Iv);
	}

	/**
	 * 用户直接指定密钥的SM1运算
	 * @param Key 密钥
	 * @param INData 进行对称算法的数据
	 * @param InDataLen 进行对称算法的数据的长度
	 * @param encryption_mode
	 * @param res 对称算法计算后结果
	 * @param Iv
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM1KEY(byte[] Key, byte[] INData, int InDataLen, int encryption_mode, byte[] res, byte[] Iv)
	{
		return driver.sm1CryptWithKey(Key, INData, InDataLen, encryption_mode, res, Iv);
	}


	/**
	 *  创建容器
	 * @param Container_Type
	 * @param ContainerName
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int CreateContainer(int Container_Type, String ContainerName)
	{
		return driver.createContainer(Container_Type, ContainerName);
	}

	/**
	 *更新容器中密钥(添加到容器)
	 * @param Container_Type
	 * @param KeyID
	 * @param SignKey_FID_KeyExchange_Fid
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int UpdateContainer(int Container_Type, int KeyID, int SignKey_FID_KeyExchange_Fid)
	{
		return driver.updateContainer(Container_Type, KeyID, SignKey_FID_KeyExchange_Fid);
	}

	/**
	 * sm3函数，对原生数据进行哈希计算
	 * @param INData
	 * @param InDataLen
	 * @param Out_Hash_res
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int SM3(byte[] INData, int InDataLen, byte[] Out_Hash_res)
	{
		return driver.sm3Digest(INData, InDataLen, Out_Hash_res);
	}

	/**
	 *  透传接口(直接向安全芯片下发指令，返回指令的结果)
	 * @param request_apdu = 请求
	 * @param request_apdu_len = 请求长度
	 * @param response_apdu =响应
	 * @param response_apdu_len =响应长度
	 * @return 成功返回0; 失败返回错误码.
	 */
	@Override
	public int Transmit(byte[] request_apdu, int request_apdu_len, byte[] response_apdu, int[] response_apdu_len)
	{
		return driver.transmitApdu(request_apdu, request_apdu_len, response_apdu, response_apdu_len);
	}

}
