/*
 * Declares native SM ECB and CBC encrypt and decrypt calls that write into a caller-supplied
 * output buffer. They are backed by the smcrypt library, which is loaded when the class is
 * initialized.
 */
package com.ralvalor.covercard;

public class CoverCard {
    public native int CryptSmEcbEncrypt(byte[] key, byte[] datain, int datainlen, byte[] dataout);

    public native int CryptSmEcbDecrypt(byte[] key, byte[] datain, int datainlen, byte[] dataout);

    public native int CryptSmCbcEncrypt(byte[] key, byte[] iv, byte[] datain, int datainlen, byte[] dataout);

    public native int CryptSmCbcDecrypt(byte[] key, byte[] iv, byte[] datain, int datainlen, byte[] dataout);

    static {
        System.loadLibrary("smcrypt");
    }
}
