package com.ralvalor.skfapi;

/**
 * SKF ECCCIPHERBLOB: C1's coordinates (64 bytes each, right-aligned), the SM3 hash C3 and the
 * cipher text C2 with its length.
 */
public class EccCipherBlob {
    public byte[] xCoordinate;
    public byte[] yCoordinate;
    public byte[] hash;
    public int cipherLen;
    public byte[] cipher;
}
