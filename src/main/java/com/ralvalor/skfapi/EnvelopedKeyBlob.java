package com.ralvalor.skfapi;

/**
 * SKF ENVELOPEDKEYBLOB: a private key encrypted with a symmetric key (algorithm ulSymmAlgID),
 * its public key, and the symmetric key encrypted with SM2.
 */
public class EnvelopedKeyBlob {
    public int version;
    public int ulSymmAlgID;
    public int ulBits;
    public byte[] cbEncryptedPriKey;
    public EccPublicKeyBlob pubKey;
    public EccCipherBlob eccCipherBlob;
}
