/*
 * Stand-in for the VHSM native library (the net virtual HSM) and the VHSM server behind it, which
 * can't be had. No network: it keeps the server info and the init parameter it is given (a server
 * address is only stored), computes the serial number from them and the card id from the serial
 * number.
 */
package com.ralvalor.multichip.process.vhsm.net;

import com.ralvalor.covercard.HexUtils;
import com.ralvalor.vhsm.base.VHSM_INIT_PARAM_EX;
import com.ralvalor.vhsm.base.VHSM_SERVER_INFO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetVhsmJniApi {
    public static final int ERR_PARAM = -2;
    public static final int ERR_NOT_INIT = -3;

    public static NetVhsmJniApi jniapi = new NetVhsmJniApi();

    private String server = "";
    private String user;

    /** Keeps who is initialised; writes back state 0 (initialised). */
    public synchronized int InitVHSMEx(int type, VHSM_INIT_PARAM_EX param) {
        if (param == null) {
            return ERR_PARAM;
        }
        user = type + "|" + param.initType + "|" + text(param.name) + "|" + text(param.phone) + "|"
                + text(param.dept) + "|" + text(param.certSN);
        param.state = 0;
        return 0;
    }

    public synchronized int SetServerInfo(VHSM_SERVER_INFO info) {
        if (info == null) {
            return ERR_PARAM;
        }
        server = info.serverType + "|" + info.addrType + "|" + text(info.ip) + "|" + text(info.dn) + "|" + info.port;
        return 0;
    }

    /** The serial number of the VHSM that this user has on this server. */
    public synchronized int GetSerialNumber(byte[] serialNumber, int[] len) {
        if (user == null) {
            return ERR_NOT_INIT;
        }
        byte[] sn = HexUtils.bytesToHex(sha256(user + "@" + server), 8).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sn, 0, serialNumber, 0, sn.length);
        len[0] = sn.length;
        return 0;
    }

    public int GetCardIdBySerialNumber(byte[] serialNumber, int len, byte[] cardId, int[] cardIdLen) {
        if (serialNumber == null || len <= 0) {
            return ERR_PARAM;
        }
        byte[] id = HexUtils.bytesToHex(sha256(new String(serialNumber, 0, len, StandardCharsets.US_ASCII)), 16)
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, cardId, 0, id.length);
        cardIdLen[0] = id.length;
        return 0;
    }

    /** A fixed-size field up to its first zero byte. */
    private static String text(byte[] field) {
        int n = 0;
        while (n < field.length && field[n] != 0) {
            n++;
        }
        return new String(field, 0, n, StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
