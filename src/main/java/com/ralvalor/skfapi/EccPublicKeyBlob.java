package com.ralvalor.skfapi;

/**
 * SKF ECCPUBLICKEYBLOB: bit length and the point's coordinates, 64 bytes each (right-aligned).
 */
public class EccPublicKeyBlob {
    public int bitLen;
    public byte[] xCoordinate;
    public byte[] yCoordinate;
}
