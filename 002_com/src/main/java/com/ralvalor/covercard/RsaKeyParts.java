package com.ralvalor.covercard;

/**
 * Five fixed 128-byte buffers plus a bit length that is stored without any check.
 */
public class RsaKeyParts {
	public byte[] partOne;
	public byte[] partTwo;
	public byte[] partThree;
	public byte[] partFour;
	public byte[] partFive;
	public int bitLength;
	public static final int PART_LENGTH = 128;
	public static final int HALF_LENGTH = PART_LENGTH/2;
	public RsaKeyParts(){
		partOne = new byte[PART_LENGTH];
		partTwo = new byte[PART_LENGTH];
		partThree = new byte[PART_LENGTH];
		partFour = new byte[PART_LENGTH];
		partFive = new byte[PART_LENGTH];
	}
	
	public RsaKeyParts(int bitLength, byte[] p1,byte[] p2,byte[] p3,
			byte[] p4,byte[] p5){		
		this.bitLength = bitLength;
		partOne = new byte[PART_LENGTH];
		partTwo = new byte[PART_LENGTH];
		partThree = new byte[PART_LENGTH];
		partFour = new byte[PART_LENGTH];
		partFive = new byte[PART_LENGTH];
		
		// Exactly 128 bytes are copied from each source. Shorter arrays throw, and extra bytes are
		// ignored.
		System.arraycopy(p1, 0, this.partOne, 0, PART_LENGTH);
		System.arraycopy(p2, 0, this.partTwo, 0, PART_LENGTH);
		System.arraycopy(p3, 0, this.partThree, 0, PART_LENGTH);
		System.arraycopy(p4, 0, this.partFour, 0, PART_LENGTH);
		System.arraycopy(p5, 0, this.partFive, 0, PART_LENGTH);
		
	}
}
