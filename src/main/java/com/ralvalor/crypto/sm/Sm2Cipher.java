/*
 * Encrypts and decrypts with SM2 public-key encryption over the curve in params. Ciphertext is
 * laid out as C1 (the 65-byte point 0x04 || x || y), then C2 (the message XOR a derived key
 * stream), then C3 (a 32-byte SM3 digest). encrypt multiplies the base point by a random scalar to
 * get C1 and the public point by the same scalar to get (x2, y2), derives the key stream from
 * those coordinates and hashes x2 || M || y2 for C3. decrypt recovers (x2, y2) as the private
 * scalar times C1, repeats the derivation and returns the plaintext only if its digest equals C3.
 */
package com.ralvalor.crypto.sm;

import com.ralvalor.crypto.sm2.ec.ECCurve;
import com.ralvalor.crypto.sm2.ec.ECDomainParameters;
import com.ralvalor.crypto.sm2.ec.ECEncoder;
import com.ralvalor.crypto.sm2.ec.ECPoint;
import com.ralvalor.crypto.sm2.ec.KeyRandom;

import java.math.BigInteger;

/**
 * @Description: sm2加解密实现
 */
public class Sm2Cipher
{

	/**
	 * Replaced in the constructor; a null argument falls back to a default ECDomainParameters.
	 */
	private ECDomainParameters params = new ECDomainParameters();

	/**
	 * Shared by encrypt, decrypt, hash and every KeyDerivation they build, so each
	 * update/getDigest pair must finish before another starts on the same instance.
	 */
	private Sm3Digest digest;

	/**
	 * 构造函数
	 * 
	 * @param ecDomainParameters
	 */
	public Sm2Cipher(
			ECDomainParameters ecDomainParameters)
	{
		if (null == ecDomainParameters)
		{
			ecDomainParameters = new ECDomainParameters();
		}
		params = ecDomainParameters;
		digest = new Sm3Digest();
	}

	public byte[] encrypt(
			byte[] data, byte[] publicKey)
	{
		// Null or empty input returns null rather than throwing, unlike decrypt.
		if (null == data || 0 >= data.length)
		{
			return null;
		}
		// 加密字节数组
		byte[] encryptedData = null;
		// 生成sm2曲线参数
		ECCurve curve = new ECCurve.EcCurveFp(params.getPrime(),
				params.getCurveA(), params.getCurveB());
		// 生成密钥扩展算法
		KeyDerivation kdf = new KeyDerivation(digest);
		ECEncoder ecEncoder = new ECEncoder();
		int klen = data.length;
		BigInteger k = null;
		// 返回的密文算子C1
		byte[] c1Buffer = null;
		// 要计算C1的时候使用的随机数
		BigInteger random = null;
		// 根据随机数计算出来的椭圆曲线点C1
		ECPoint c = null;
		// 计算出来的t值，注意，不是矩阵T
		byte[] t = null;
		// 拼装x2,y2
		byte[] x2y2 = null;
		// 计算出来的C2密文数组
		byte[] c2 = null;
		// 根据C2计算出来的C3算子
		byte[] c3 = null;
		// 根据生成元 计算出来的点P1
		ECPoint p = null;
		// 根据公钥 计算出来的点Q
		ECPoint q = null;
		// 开始计算
		klen = data.length;
		// Unsigned value of the message; leading zero bytes vanish here, but C2 is later copied
		// out as exactly klen bytes.
		k = new BigInteger(1, data);
		c1Buffer = new byte[65];
		random = null;
		// 计算p1
		p = new ECPoint.ECPointImpl(curve, params
				.getGxElement(), params.getGyElement());
		// 计算q值 即是公钥对应的椭圆曲线上的点
		q = curve.decodePoint(publicKey);
		// Uncompressed-point prefix, so C1 takes 1 + 32 + 32 = 65 bytes.
		c1Buffer[0] = 0x04;
		do
		{
			// 如果生成的随机数小于0 则重新循环，知道大于0
			while ((random = KeyRandom.nextRandom()).signum() < 0)
			{
				;
			}
			// 根据生成的随机数 计算出来C1值
			c = p.multiply(random);
			// 获得计算的c1值的x值
			System.arraycopy(ecEncoder.toFixedLengthBytes(c.getX().toBigInteger(), 32), 0,
					c1Buffer, 1, 32);
			// 获得计算的c1值的y值
			System.arraycopy(ecEncoder.toFixedLengthBytes(c.getY().toBigInteger(), 32), 0,
					c1Buffer, 33, 32);
			// 计算椭圆曲线上的点 S 当h为1的时候 不能为无限远点
			if (q.multiply(params.getCofactor()).isInfinity())
			{
				throw new RuntimeException("fatal error when encrypt data. reason: S is infinity point");
			}
			// 根据椭圆曲线算法计算出来(x2,y2)的坐标
			byte[] cImage = q.multiply(random).getEncoded();
			// Drops the first byte of the encoding so the buffer holds x2 followed by y2 as its
			// two halves.
			x2y2 = new byte[cImage.length - 1];
			System.arraycopy(cImage, 1, x2y2, 0, x2y2.length);

			// 使用kdf生成密钥密文
			try
			{
				// Key stream as long as the message; a CryptoException from the derivation is
				// rethrown as an unchecked exception.
				t = kdf.deriveKey(x2y2, klen);
			}
			catch (CryptoException e)
			{
				e.printStackTrace();
				throw new RuntimeException(
						"fatal error when encrypt data. reason: data to be encrypted is too large, the max length can only be 1024 * 4 byte");
			}

			// t全为0 重新循环
		}
		while (isAllZero(t));
		// 计算k 与 t 异或得到c2的密文
		BigInteger kt = k.xor(new BigInteger(1, t));
		c2 = ecEncoder.toFixedLengthBytes(kt, klen);

		// C3 input is x2 || M || y2: for a 64-byte x2y2 and a 10-byte message this is 32 + 10 + 32
		// = 74 bytes.
		byte[] c3data = new byte[x2y2.length + klen];
		System.arraycopy(x2y2, 0, c3data, 0, x2y2.length / 2);
		System.arraycopy(data, 0, c3data, x2y2.length / 2, klen);
		System.arraycopy(x2y2, x2y2.length / 2, c3data, x2y2.length / 2 + klen,
				x2y2.length / 2);
		digest.update(c3data);

		// c3为摘要
		c3 = digest.getDigest();

		// 计算加密出来的密文数组，可以按照实际需要进行拼装修改
		encryptedData = new byte[c1Buffer.length + klen + digest.getDigestLength()];
		// Output is C1 || C2 || C3, so a 10-byte message gives 65 + 10 + 32 = 107 bytes.
		System.arraycopy(c1Buffer, 0, encryptedData, 0, c1Buffer.length);
		System.arraycopy(c2, 0, encryptedData, c1Buffer.length, klen);
		System.arraycopy(c3, 0, encryptedData, c1Buffer.length + klen,
				digest.getDigestLength());
		return encryptedData;
	}

	public byte[] decrypt(
			byte[] enData, byte[] privateKey)
	{
		// Needs 65 bytes of C1 and 32 of C3 plus at least one byte of C2, hence more than 97
		// bytes.
		if (null == enData || enData.length <= 97)
		{
			throw new RuntimeException(
					"fatal error when decrypt data. reason: cipher data is empty");
		}
		byte[] decryptedData = null;

		ECCurve curve = new ECCurve.EcCurveFp(params.getPrime(),
				params.getCurveA(), params.getCurveB());
		KeyDerivation kdf = new KeyDerivation(digest);
		ECEncoder ecEncoder = new ECEncoder();
		// 这里度的长度，以byte为单位
		int klen = enData.length - 65 - 32;

		// Private key read as an unsigned big-endian integer.
		BigInteger d = new BigInteger(1, privateKey);
		// 数据的image
		byte[] c1 = new byte[65];
		byte[] c2 = new byte[klen];
		byte[] c3 = new byte[32];

		byte[] t = null;

		// 需要进行hash计算的buffer
		byte[] sourceHasBuffer = new byte[klen];
		// 经过hash得到的结果数组
		byte[] hashData = new byte[klen];

		byte[] kdfBuffer = new byte[64];

		System.arraycopy(enData, 0, c1, 0, 65);
		System.arraycopy(enData, 65, c2, 0, klen);
		System.arraycopy(enData, 65 + klen, c3, 0, 32);

		// 第一步，计算椭圆曲线点 c1
		ECPoint c = curve.decodePoint(c1);

		// Rejects C1 when its cofactor multiple is the point at infinity, before the private key
		// is applied.
		if (c.multiply(params.getCofactor()).isInfinity())
		{
			throw new RuntimeException(
					"fatal error when decrypt data. reason: S is infinity point");
		}

		// 计算 d*c
		c = c.multiply(d);

		// 计算得到的结果异或c2就是解密出来的结果
		byte[] cImage = c.getEncoded();
		// Skips the prefix byte of the encoding, leaving x2 || y2 in 64 bytes, the same bytes
		// encrypt fed to the derivation.
		System.arraycopy(cImage, 1, kdfBuffer, 0, 64);
		try
		{
			t = kdf.deriveKey(kdfBuffer, klen);
		}
		catch (CryptoException e)
		{
			e.printStackTrace();
			throw new RuntimeException("atal error when encrypt data. reason: data to be decrypted is too large");
		}
		// encrypt retries until the key stream is not all zero, so an all-zero one cannot come
		// from a ciphertext it produced.
		if (isAllZero(t))
		{
			throw new RuntimeException("fatal error when decrypt data. reason: t is all zero");
		}
		BigInteger tValue = new BigInteger(1, t);
		BigInteger plain = new BigInteger(1, c2).xor(tValue);
		decryptedData = ecEncoder.toFixedLengthBytes(plain, klen);

		// Rebuilds x2 || M' || y2 exactly as encrypt did, so the digest matches C3 only if C1, C2
		// and the private key all fit together.
		sourceHasBuffer = new byte[64 + klen];
		System.arraycopy(kdfBuffer, 0, sourceHasBuffer, 0, 32);
		System.arraycopy(decryptedData, 0, sourceHasBuffer, 32, klen);
		System.arraycopy(kdfBuffer, 32, sourceHasBuffer, 32 + klen, 32);
		digest.update(sourceHasBuffer);
		// Both values are 32-byte digests, so the unsigned numeric comparison below acts as an
		// equality test.
		hashData = digest.getDigest();
		// 判断c3是否一致
		if (new BigInteger(1, hashData)
				.compareTo(new BigInteger(1, c3)) != 0)
		{
			throw new RuntimeException(
					"fatal error when decrypt data. reason: decrypt data failure");
		}

		return decryptedData;
	}

	/**
	 * One-shot SM3 of the given bytes; it also clears the shared digest's pending message.
	 */
	public byte[] hash(
			byte[] hashData)
	{
		digest.update(hashData);
		return digest.getDigest();
	}

	private boolean isAllZero(
			byte[] bt)
	{
		// Linear scan; an empty array counts as all zero.
		for (int i = 0; i < bt.length; ++i)
		{
			if (bt[i] != 0)
			{
				return false;
			}
		}
		return true;
	}
}
