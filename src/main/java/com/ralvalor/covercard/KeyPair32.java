package com.ralvalor.covercard;

import java.util.Arrays;

public class KeyPair32 {
	public byte[] x;
	public byte[] y;
	
	public static final int KEY_LENGTH = 32;	
	
	public KeyPair32(){
		x = new byte[KEY_LENGTH];	
		y = new byte[KEY_LENGTH];	
	}
	
	/**
	 * Both coordinates are copied, so later changes to the caller's arrays do not show here. Each source
	 * needs at least 32 bytes.
	 */
	public KeyPair32(byte[] x, byte[] y){
		this.x = new byte[KEY_LENGTH];	
		this.y = new byte[KEY_LENGTH];	
		
		System.arraycopy(x, 0, this.x, 0, KEY_LENGTH);
		System.arraycopy(y, 0, this.y, 0, KEY_LENGTH);
	}
	
	public boolean matches(KeyPair32 other){
		if (other == null)
			return false;
		
		if (other == this)
			return true;
		
		// Keys match by content, not by array identity.
		if(Arrays.equals(x, other.x) && Arrays.equals(y, other.y))
			return true;
		else
			return false;
		
	}
	
	
}
