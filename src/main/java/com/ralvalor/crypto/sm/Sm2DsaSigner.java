/*
 * Produces and checks SM2 signatures over a message bound to a user identity. computeHash forms
 * SM3(Z || message), where computeZ hashes the identity length, the identity, the curve
 * coefficients, the base point and the public key. sign and verifySignature then apply the signing
 * and verification equations modulo the group order n. The key pair is instance state set by init,
 * and Z depends on publicKey, so init must run before sign, verify or computeZ. sign and verify
 * always use defaultUserId, a public static field shared by every instance.
 */
package com.ralvalor.crypto.sm;

import com.ralvalor.crypto.sm2.ec.ECCurve;
import com.ralvalor.crypto.sm2.ec.ECDomainParameters;
import com.ralvalor.crypto.sm2.ec.ECPoint;
import com.ralvalor.crypto.sm2.ec.KeyRandom;
import com.ralvalor.crypto.sm2.ec.SignerEngine;

import java.math.BigInteger;
import java.security.SecureRandom;

//按照标准文档实现SM2的数字签名算法
public class Sm2DsaSigner implements SignerEngine {
	/**
	 * The key buffers have fixed sizes: a signing key is right-aligned into 32 bytes, and a
	 * verifying key is the 65-byte encoded point.
	 */
	byte[] privateKey = new byte[32];
	byte[] publicKey = new byte[65];
	
	SecureRandom random = new SecureRandom();
	public static String defaultUserId="1234567812345678";
	
	private ECDomainParameters domainParams = new ECDomainParameters();
	public Sm2DsaSigner(ECDomainParameters domainParams) {
		if(domainParams==null)
			domainParams = new ECDomainParameters();
		
		this.domainParams = domainParams;
    }
	
	/**
	 * 公钥密钥装载接口
	 * @param forSigning 密钥类型
	 * @param keyValue 公钥或者私钥
	 */
	public void init(boolean forSigning, byte[] keyValue){
		if(forSigning ){
			// A key shorter than 32 bytes is right-aligned, leaving the leading bytes zero, and a
			// longer one makes arraycopy throw. The matching public key d·G is then derived and
			// stored, so a signer can also compute Z.
			System.arraycopy(keyValue, 0, this.privateKey, 32-keyValue.length, keyValue.length);
			publicKey = this.getBasePoint().multiply(new BigInteger(1, this.privateKey)).getEncoded();
		}else {
			// Only the first 65 bytes are copied; a shorter array makes arraycopy throw.
			System.arraycopy(keyValue, 0, this.publicKey, 0, 65);
		}
	}
	
	/**
	 * 使用默认用户ID对消息签名
	 * @param message
	 * @return 签名值 {r, s}，出错时返回 null
	 */
	public BigInteger[] sign(byte[] message)   {
		try {
			byte[] hashValue = computeHash(message, defaultUserId.getBytes());
			
			BigInteger n = domainParams.getOrder();
			BigInteger e = truncate(n, hashValue);
			BigInteger r = null;
			BigInteger s = null;
			// Each attempt draws a new k and computes r = (e + x1) mod n from the point k·G. If r
			// is 0 or r + k equals n, s is set to zero so the loop draws again. Otherwise s = (1 +
			// d)^-1 · (k − r·d) mod n, and a zero s also repeats the loop.
			do {
				BigInteger k = KeyRandom.next(); //生成一个随机数，k
				// Negative values from KeyRandom.next are discarded and drawn again.
				while(k.signum()<0){
					k = KeyRandom.next();
				}
				BigInteger x1 = this.getBasePoint().multiply(k).getX().toBigInteger();   //求点
				
				r = e.add(x1).mod(n);
				if(!r.equals(ZERO) && !r.add(k).equals(n)) {  //r 不为 0 且 r + k 不等于 n
				    BigInteger d = new BigInteger(1, privateKey);                         //d就是私钥
				    BigInteger onePlusD = ONE.add((d)).mod(n);  //取的模
				    
				    BigInteger v =	k.subtract(r.multiply(d).mod(n)).mod(n);
				    
					s =  (onePlusD.modInverse(n)).multiply(v).mod(n);      //求s的数值
				} else {
					s = ZERO;             //重新生成随机数
				}
	    	} while (s.equals(ZERO));
			BigInteger[] signValue = new BigInteger[2];
			signValue[0] = r;
			signValue[1] = s;
			return signValue;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 验证签名
	 * @param message
	 * @param r
	 * @param s
	 * @return
	 */
	public boolean verify(byte[] message, BigInteger r, BigInteger s) {
		return verifySignature(computeHash(message, defaultUserId.getBytes()), r, s);
	}

	/**
	 * Verifies a signature over the digest e as given, the way a card signs a digest: no Z is
	 * computed and nothing is hashed here.
	 */
	public boolean verifySignature(byte[] hashValue, BigInteger r, BigInteger s) {
		ECCurve.EcCurveFp curve= new ECCurve.EcCurveFp(domainParams.getPrime(), domainParams.getCurveA(), domainParams.getCurveB());
		
		BigInteger n = domainParams.getOrder();
		BigInteger e = truncate(n, hashValue);
		ECPoint g = this.getBasePoint();    //基点
		
		//1.先验证r和s是否正确
		if (r.compareTo(ONE) < 0 || r.compareTo(n) >= 0)
			return false;

		if (s.compareTo(ONE) < 0 || s.compareTo(n) >= 0)
			return false;
		
		//2进行验证操作
		BigInteger t = r.add(s).mod(n);
		// t = (r + s) mod n must be nonzero. The point s·G + t·Q is then recomputed, and the
		// signature is accepted only if (e + x1) mod n equals r.
		if (t.compareTo(ZERO) == 0)
			return false;
		
		ECPoint Q = curve.decodePoint(publicKey);  //是通过公钥publicKey计算得出的
		ECPoint x1Y1 = g.multiply(s);
		x1Y1 = x1Y1.add(Q.multiply(t));

		BigInteger actualR = e.add(x1Y1.getX().toBigInteger()).mod(n);

		if (actualR.compareTo(r) == 0) {
			return true;
		}
		
		return false;
	}
	
	
	public byte[] computeHash(byte[] message, byte[] id) {
		byte[] z = computeZ(id);
		byte[] mBuff = new byte[z.length + message.length];
		System.arraycopy(z, 0, mBuff, 0, z.length);
		System.arraycopy(message, 0, mBuff, z.length, message.length);
        
        Sm3Digest sm3 = new Sm3Digest();        
    	sm3.update(mBuff);
		return sm3.getDigest();
	}
	
	/**
	 * 计算Z部分
	 * @param id
	 * @return
	 */
	public byte[] computeZ(byte[] id) {
		if(id==null || id.length<1) throw new RuntimeException("id is needed when computer z");
		// ENTL is the identity length in bits, written as a big-endian 16-bit value. The default
		// 16-byte ID gives 128, written as 0x00, 0x80.
		int entla = id.length * 8;
				
		ECCurve.EcCurveFp curve = new ECCurve.EcCurveFp(domainParams.getPrime(), domainParams.getCurveA(), domainParams.getCurveB());
		byte[] a = domainParams.getCurveA().toByteArray();
		byte[] b = domainParams.getCurveB().toByteArray();
		byte[] gx = domainParams.getGx().toByteArray();
		byte[] gy = domainParams.getGy().toByteArray();
		
		ECPoint  point = curve.decodePoint(publicKey);
		byte[] px = point.getX().toBigInteger().toByteArray();
		byte[] py = point.getY().toBigInteger().toByteArray();
		
		// 2 字节 ENTL + ID + 6 个 32 字节的值
		byte[] withId = new byte[194 + id.length];
		withId[0] = (byte) ((entla & 0xFF00) >> 8);
		withId[1] = (byte) (entla & 0xFF);

		System.arraycopy(id, 0, withId, 2, id.length);

		// Slot k (1..6) covers bytes 2 + idLen + 32(k−1) through 2 + idLen + 32k − 1. With the
		// 16-byte default ID, the a coefficient fills bytes 18..49 and the buffer is 194 + 16 =
		// 210 bytes.
		writeCoordinate(withId, a, id.length, 1);
		writeCoordinate(withId, b, id.length, 2);
		writeCoordinate(withId, gx, id.length, 3);
		writeCoordinate(withId, gy, id.length, 4);
		writeCoordinate(withId, px, id.length, 5);
		writeCoordinate(withId, py, id.length, 6);
		
		Sm3Digest sm3 = new Sm3Digest();
		sm3.update(withId);
		return (sm3.getDigest());
	}	
	
	// 将 src 的低 32 字节右对齐写入第 slot 个 32 字节槽
	private void writeCoordinate(byte[] dst, byte[] src, int idl, int slot) {
		int offSet = 2 + idl;
		int len = 32 * slot;
		int s = src.length;
		// Copies from the end of src backwards, at most 32 bytes. A 33-byte toByteArray result
		// loses its leading sign byte, and a shorter one ends up right-aligned with its unwritten
		// leading bytes left zero from allocation.
		for(int i=0; i<src.length && i<32; offSet--,i++){
			dst[len + offSet -1] = src[s-i -1];
		}
		// For a 31-byte source, offSet has moved to the slot's first byte, which is written as
		// zero explicitly.
		if(s==31){
			dst[len + offSet -1] = 0;
		}
	}
	
	private ECPoint getBasePoint() {
		// A new curve and base point are built from the domain parameters on every call.
		ECCurve.EcCurveFp curve = new ECCurve.EcCurveFp(domainParams.getPrime(), domainParams.getCurveA(), domainParams.getCurveB());
		return new ECPoint.Fp(curve, domainParams.getGxElement(), domainParams.getGyElement());
	}
	
	private BigInteger truncate(BigInteger n, byte[] e) {
        // If n has more bits than the digest, the digest is used whole; otherwise it is shifted
        // right to keep its leftmost n.bitLength() bits. With a 256-bit n and a 32-byte SM3 digest
        // the shift is 256 − 256 = 0, so the value is unchanged.
        if (n.bitLength() > e.length * 8) {
            return new BigInteger(1, e);
        } else {
        	int eLen = e.length * 8;
        	BigInteger r= new BigInteger(1, e);
            if((eLen - n.bitLength())>0)
            	r = r.shiftRight(eLen - n.bitLength());
            return r;
        }
    }
	
}
