package com.ralvalor.covercard;

import java.util.Arrays;

public class KeyPair32 {
	public byte[] first;
	public byte[] second;
	
	public static final int KEY_LENGTH = 32;	
	
	public KeyPair32(){
		first = new byte[KEY_LENGTH];	
		second = new byte[KEY_LENGTH];	
	}
	
	/**
	 * Both keys are copied, so later changes to the caller's arrays do not show here. Each source
	 * needs at least 32 bytes.
	 */
	public KeyPair32(byte[] key1, byte[] key2){
		first = new byte[KEY_LENGTH];	
		second = new byte[KEY_LENGTH];	
		
		System.arraycopy(key1, 0, first, 0, KEY_LENGTH);
		System.arraycopy(key2, 0, second, 0, KEY_LENGTH);
	}
	
	public boolean matches(KeyPair32 other){
		if (other == null)
			return false;
		
		if (other == this)
			return true;
		
		// Keys match by content, not by array identity.
		if(Arrays.equals(first, other.first) && Arrays.equals(second, other.second))
			return true;
		else
			return false;
		
	}
	
	
}
