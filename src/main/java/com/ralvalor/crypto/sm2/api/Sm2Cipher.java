package com.ralvalor.crypto.sm2.api;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * 该接口提供使用 SM2 算法的密码引擎的抽象
 */
public interface Sm2Cipher {
	
	/**
	 * 使用 SM2 算法加密数据。
	 * 
	 * @param pubKey 公钥字符串，解码后为 64 字节、带 04 头的 65 字节或更长的编码公钥
	 * @param data 待加密数据
	 * @return 返回加密密文，data 为空时返回 null
	 */
	byte[] encrypt(String pubKey, byte[] data);
	
	
	/**
	 * 使用 SM2 算法解密数据。
	 * 
	 * @param priKey 私钥字符串，解码后为 32 或 33 字节
	 * @param data 待解密数据
	 * @return 返回解密后的数据
	 */
	byte[] decrypt(String priKey, byte[] data);
	
	
	/**
	 * 使用 SM2 算法对数据进行签名
	 * @param priKey 私钥字符串
	 * @param data 待签名数据
	 * @return 返回数字签名：BigInteger[] {r, s}
	 */
	BigInteger[] sign(String priKey, byte[] data);
	
	/**
	 * SM2 数字验签
	 * @param pubKey 公钥字符串
	 * @param signDate 签名值 {r, s}, 长度等于 2
	 * @param message 待验签数据 
	 * @return 返回验签结果
	 */
	boolean verify(String pubKey, BigInteger[] signDate, byte[] message);
	
	
	/**
	 * 使用 SM2 算法加密数据，密文顺序为 C1 | C3 | C2
	 * 
	 * @param pubKey 公钥字符串，解码后为 64 字节、带 04 头的 65 字节或更长的编码公钥
	 * @param data 待加密数据
	 * @return 返回加密密文，data 为空时返回 null
	 */
	byte[] encryptC1C3C2(String pubKey, byte[] data);
	
	
	/**
	 * 使用 SM2 算法解密数据，密文顺序为 C1 | C3 | C2
	 * 
	 * @param priKey 私钥字符串，解码后为 32 字节
	 * @param data 待解密数据
	 * @return 返回解密后的数据
	 */
	byte[] decryptC1C3C2(String priKey, byte[] data);
	
	/**
	 * 使用 SM2 算法对数据进行签名
	 * @param privateKey 私钥
	 * @param data 待签名数据
	 * @return 返回 64 字节的数字签名 r | s
	 */
	byte[] sign(ECPrivateKey privateKey, byte[] data);
	
	/**
	 * SM2 数字验签
	 * @param publicKey 公钥
	 * @param signDate 签名值 r | s, 长度等于 64 字节
	 * @param message 待验签数据
	 * @return 返回验签结果
	 */
	boolean verify(ECPublicKey publicKey, byte[] signDate, byte[] message);
}
