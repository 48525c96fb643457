/*
 * Holds a key of bitLength bits in a fixed 256-byte buffer, together with an exponent. The
 * constructor copies bitLength/8 bytes, so 1024 bits fill 128 bytes and leave the rest zero.
 * matches and describe use all 256 bytes, including the unused tail.
 */
package com.ralvalor.covercard;

import java.util.Arrays;

public class PublicKey {
	public byte[] data;
	public int bitLength; 
	public int exponent;
	
	public static final int DATA_LENGTH=256;
	public static final int KEY_BITS=128;	
	
	public PublicKey(){
		data = new byte[DATA_LENGTH];
	}
	
	public PublicKey(int bitLength, byte[] key, int e){
		this.bitLength = bitLength;
		data = new byte[DATA_LENGTH];
		System.arraycopy(key, 0, data, 0, bitLength/8);
		exponent = e;
	}
	
	public boolean matches(PublicKey other){
		if (this == other)
			return true;
		
		if ((this.exponent != other.exponent) ||
			(this.bitLength != other.bitLength))
			return false;
		
		if (!Arrays.equals(other.data, this.data))
			return false;
		
		return true;		
	}
	
	public String describe() {
		
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<DATA_LENGTH; i++){
			sb.append(String.format("%02x", data[i]));
		}
		
		return	String.format("bits %d, e %d, m [%s]", bitLength, exponent, sb.toString());
	}
}
