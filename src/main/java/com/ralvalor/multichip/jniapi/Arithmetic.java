package com.ralvalor.multichip.jniapi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 容器文件的文件ID与证书解析。
 * Container n owns seven files from 0x28 + 7n: its name, then the exchange certificate, public
 * and private key, then the signature certificate, public and private key
 * (SuperHandleContainer.createContainer creates them in this order).
 */
public class Arithmetic {

    private static byte[] containerFid(int containerId, int offset) {
        return new byte[] {0x00, (byte) (0x28 + containerId * 7 + offset)};
    }

    public static byte[] getExchangeCertFid(int containerId) {
        return containerFid(containerId, 1);
    }

    public static byte[] getExchangePubKeyFid(int containerId) {
        return containerFid(containerId, 2);
    }

    public static byte[] getExchangePriKeyFid(int containerId) {
        return containerFid(containerId, 3);
    }

    public static byte[] getSignCertFid(int containerId) {
        return containerFid(containerId, 4);
    }

    public static byte[] getSignPubKeyFid(int containerId) {
        return containerFid(containerId, 5);
    }

    public static byte[] getSignPriKeyFid(int containerId) {
        return containerFid(containerId, 6);
    }

    /**
     * Parses the first certLen bytes as an X.509 certificate.
     */
    public static X509Certificate getX509Certificate(byte[] certBuf, int certLen) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBuf, 0, certLen));
    }
}
