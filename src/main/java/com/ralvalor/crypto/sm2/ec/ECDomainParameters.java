/*
 * Holds the curve constants that Sm2DsaSigner reads for signing, verification and the Z hash. The
 * no-argument constructor loads the fixed SM2 curve, and the other constructor takes any values
 * unchecked. Base point field elements are built once in the constructor, so the getters only
 * return stored values.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 定义椭圆曲线的一些域参数
 */
public class ECDomainParameters {
		
	/**
	 * 椭圆曲线参数
	 */
	private BigInteger curveA, curveB;
	/**
	 * 基点的阶
	 */
	private BigInteger order;
	/**
	 * 辅因子
	 */
	private BigInteger cofactor;
	/**
	 * 基点坐标
	 */
	private BigInteger gx, gy;
	/**
	 * 基点坐标的域元素
	 */
	private FieldElement gxElement, gyElement;
	
	/**
	 * 域基数，由于本实现是基于有限域，所以域基数即指有限域的阶
	 */
	private BigInteger prime;
	
	/**
	 *  默认使用标准的SM2曲线域参数
	 */
	public ECDomainParameters() {
		// Fixed SM2 curve values. The cofactor is 1.
		prime = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
		curveA = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",16);
		curveB = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",16);
		order = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",16);  
		cofactor = new BigInteger("01",16);  
		gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",16);  
		gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",16);  

		// Sm2DsaSigner builds its base point from these elements, while computeZ reads the plain
		// gx and gy numbers.
		gxElement = new FieldElement.Fp(prime, gx);                           
		gyElement = new FieldElement.Fp(prime, gy); 
	}
	
	/**
	 * Arguments come in the order gx, gy, a, b, cofactor, order, prime. Nothing is checked, and
	 * the base point elements are built over the given prime.
	 */
	public ECDomainParameters(BigInteger gx, BigInteger gy, BigInteger curveA, BigInteger curveB, BigInteger cofactor, BigInteger order, BigInteger prime) {
		this.gx = gx;
		this.gy = gy;
		this.curveA = curveA;
		this.curveB = curveB;
		this.cofactor = cofactor;
		this.order = order;
		this.prime = prime;
		// The elements are built after the fields are set, so they use the prime given to this
		// constructor.
		gxElement = new FieldElement.Fp(this.prime, this.gx);                           
		gyElement = new FieldElement.Fp(this.prime, this.gy); 
	}

	/**
	 * computeZ writes this value, like b, gx and gy, right-aligned into a 32-byte slot.
	 */
	public BigInteger getCurveA() {
		return curveA;
	}
	
	public BigInteger getCurveB() {
		return curveB;
	}
	
	/**
	 * The order n bounds r and s in verification and sets how many leading hash bits truncate
	 * keeps.
	 */
	public BigInteger getOrder() {
		return order;
	}
	
	public BigInteger getCofactor() {
		return cofactor;
	}
	
	public BigInteger getGx() {
		return gx;
	}
	
	public BigInteger getGy() {
		return gy;
	}
	
	public BigInteger getPrime() {
		return prime;
	}
	
	public FieldElement getGxElement() {
		return gxElement;
	}

	public FieldElement getGyElement() {
		return gyElement;
	}
}
