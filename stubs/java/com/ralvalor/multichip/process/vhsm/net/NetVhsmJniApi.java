/*
 * Stand-in for the VHSM native library (the net virtual HSM) and the VHSM server behind it, which
 * can't be had. No network: it keeps the server info and the init parameter it is given (a server
 * address is only stored), in memory or, once SetCustomPath has named a folder, in a file there;
 * computes the serial number from them and the card id from the serial number.
 */
package com.ralvalor.multichip.process.vhsm.net;

import com.ralvalor.covercard.HexUtils;
import com.ralvalor.vhsm.base.VHSM_INIT_PARAM_EX;
import com.ralvalor.vhsm.base.VHSM_SERVER_INFO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class NetVhsmJniApi {
    public static final int ERR_PARAM = -2;
    public static final int ERR_NOT_INIT = -3;
    public static final int ERR_IO = -4;

    public static NetVhsmJniApi jniapi = new NetVhsmJniApi();

    private String server;
    private String user;
    private File stateFile;

    /** Keeps the state from now on in a file in the folder path, and takes up what that file holds. */
    public synchronized int SetCustomPath(String path) {
        if (path == null || path.isEmpty()) {
            return ERR_PARAM;
        }
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return ERR_IO;
        }
        stateFile = new File(folder, "vhsm.properties");
        Properties state = new Properties();
        if (stateFile.isFile()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            } catch (IOException e) {
                return ERR_IO;
            }
        }
        server = state.getProperty("server");
        user = state.getProperty("user");
        return 0;
    }

    private int save() {
        if (stateFile == null) {
            return 0;
        }
        Properties state = new Properties();
        if (server != null) {
            state.setProperty("server", server);
        }
        if (user != null) {
            state.setProperty("user", user);
        }
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, null);
            return 0;
        } catch (IOException e) {
            return ERR_IO;
        }
    }

    /** Keeps who is initialised; writes back state 0 (initialised). */
    public synchronized int InitVHSMEx(int type, VHSM_INIT_PARAM_EX param) {
        if (param == null) {
            return ERR_PARAM;
        }
        user = type + "|" + param.initType + "|" + text(param.name) + "|" + text(param.phone) + "|"
                + text(param.dept) + "|" + text(param.certSN);
        param.state = 0;
        return save();
    }

    public synchronized int SetServerInfo(VHSM_SERVER_INFO info) {
        if (info == null) {
            return ERR_PARAM;
        }
        server = info.serverType + "|" + info.addrType + "|" + text(info.ip) + "|" + text(info.dn) + "|" + info.port;
        return save();
    }

    /** The serial number of the VHSM that this user has on this server. */
    public synchronized int GetSerialNumber(byte[] serialNumber, int[] len) {
        if (user == null || server == null) {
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
