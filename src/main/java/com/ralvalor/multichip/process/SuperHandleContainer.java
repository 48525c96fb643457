/*
 * Lays out a key container as files on the device through SuperJniApiBinder calls. createContainer
 * creates a name file and six certificate and key files with consecutive file ids, then writes a
 * 5-byte entry for the container into the info file 0x0003 at offset containerId * 5.
 * updateContainer reads that same 5-byte entry back and rewrites only the algorithm and key-length
 * bits of its last byte. One file descriptor object is reused across all the create helpers. Each
 * step stops at the first nonzero status and returns it, leaving files already created in place.
 */
package com.ralvalor.multichip.process;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.covercard.HexUtils;

import java.nio.ByteBuffer;

/**
 * @desc : 本类用于处理多模中间件容器相关接口
 */
public class SuperHandleContainer {

    /**
     * Log tag for every error message in this class.
     */
    public static final String TAG = SuperHandleContainer.class.getSimpleName();

    /**
     * 创建容器，交换容器和签名容器
     * @param callback   binder对象
     * @param containerId 容器序号
     * @param containerName 容器名称
     */
    public int createContainer(SuperJniApiBinder callback, int containerId, String containerName) throws RemoteException {
        // A missing or empty name becomes "content " plus the id, e.g. containerId 2 gives
        // "content 2"; this also keeps the name-encoding loop below from running on an empty
        // string.
        if (TextUtils.isEmpty(containerName)) {
            containerName = "content " + containerId; // 采用默认名称
        }
        int r = 0;
        // 容器信息文件
        byte[] fid_ctn_info = new byte[] { 0x00, 0x03 };
        // 容器名称文件
        byte[] fid_ctn_name = new byte[] { 0x00, 0x00 };

        // Each container reserves seven consecutive low-byte file ids: the name file plus six
        // files. E.g. containerId 1 gives 0x28 + 7 = 0x2F for the name and 0x30 to 0x35 for the
        // others, and containerId 2 starts at 0x36. The byte cast keeps only the low eight bits.
        byte nameFidByte = (byte) (0x28 + containerId * 0x7);

        fid_ctn_name[1] = nameFidByte;

        // This single descriptor is mutated and passed to every create helper, so any field a
        // helper does not set keeps the previous step's value. The cert helpers never set use_Acl,
        // so the sign cert file inherits the value the exchange private key step set.
        XDJA_FILE fileCreator = new XDJA_FILE();

        fileCreator.id = new byte[2];
        fileCreator.id[0] = 0x00;
        fileCreator.id[1] = nameFidByte;
        fileCreator.room = 0x0100;
        fileCreator.read_Acl = (byte) 0xF0;
        // Write access depends on the container id; see convertPermission.
        fileCreator.write_Acl = (byte) convertPermission(containerId);
        fileCreator.type = 0x01;

        r = callback.CreateFile(callback.mHandle, fileCreator);
        // Accepting -23 lets a repeated call over existing files continue and rewrite the name
        // record instead of failing.
        if (0 != r && -23/* ERR_ENTITY_EXISTED */ != r) {
            Log.e(TAG, "[erro] CreateContainer Create Container name File failed r=" + r);
            return r;
        }

        // 获取设备信息
        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
        // The device-info record supplies the cardid text that goes into the name record.
        r = callback.GetDevInfo(callback.mHandle, devInfo);
        if (0 != r) {
            Log.e(TAG, "[erro] CreateContainer GetDevInfo File failed r=" + r);
            return r;
        }
        // The buffer holds at least 32 bytes for the decoded id and time bytes, and grows to hold
        // a length byte plus two bytes per name character. E.g. the name "ab" needs 5, so 32 is
        // used; a 20-character name needs 41.
        byte[] temp = new byte[Math.max(32, 1 + containerName.length() * 2)];
        int[] tempLen = new int[1];
        // The first 32 characters of cardid are decoded as hex text into temp starting at index 0.
        HexUtils.hexToBytesInto(new String(devInfo.cardid, 0, 32), temp, tempLen);
        long time = System.currentTimeMillis();
        ByteBuffer timeBuffer = ByteBuffer.allocate(8);
        // The current millisecond time is stored big-endian, so index 0 is the most significant
        // byte.
        timeBuffer.putLong(0, time);
        // 从高到底(big endian)，第0字节是高字节
        System.arraycopy(timeBuffer.array(), 2, temp, 18, 4);

        // temp[14] is XORed first, and temp[15..17] are then derived from the updated temp[14],
        // replacing their decoded id bytes. E.g. temp[14]=0x10 and temp[18]=0x01 give 0x11; then
        // temp[19]=0x8F gives temp[15]=0x9E.
        temp[14] = (byte) (temp[14] ^ temp[18]);
        temp[15] = (byte) (temp[14] ^ temp[19]);
        temp[16] = (byte) (temp[14] ^ temp[20]);
        temp[17] = (byte) (temp[14] ^ temp[21]);
        // The first 18 bytes, meaning 14 id bytes plus the 4 mixed bytes, become 36 hex
        // characters. This string is taken before temp is overwritten by the name below.
        String cardIdTimeHex = HexUtils.bytesToHex(temp, 0, 18);

        // 名称长度，后接每个字符两字节（UTF-16LE，ASCII字符后补0）的名称
        temp[0] = (byte) (containerName.length() * 2);
        int j = 0;
        int i = 0;
        // Even i stores the low byte of character j and odd i stores its high byte, e.g. "A"
        // (0x0041) gives temp[1]=0x41 and temp[2]=0x00. The do-while needs at least one character,
        // which the default name guarantees.
        do {
            if (0 == i % 2) {
                temp[1 + i] = (byte) containerName.charAt(j++);
            } else {
                temp[1 + i] = (byte) (containerName.charAt(j - 1) >> 8);
            }
            i++;
        } while (containerName.length() * 2 != i);

        // The record is 36 hex characters, then the length byte, then 2 bytes per character, so a
        // 3-character name needs 36 + 1 + 6 = 43 bytes.
        byte[] cnf = new byte[18 + 1 + 18 + containerName.length() * 2];

        tempLen[0] = cardIdTimeHex.length();
        // Hex digits are ASCII, so each character becomes one byte and the 36 characters fill
        // cnf[0..35].
        System.arraycopy(cardIdTimeHex.getBytes(), 0, cnf, 0, tempLen[0]);
        System.arraycopy(temp, 0, cnf, tempLen[0], 1 + containerName.length() * 2);
        tempLen[0] += 1 + containerName.length() * 2;

        // write name to Name file
        r = callback.WriteFile(callback.mHandle, fid_ctn_name, 0, tempLen[0], cnf);
        if (0 != r) {
            Log.e(TAG, "[erro] CreateContainer Write Container name failed r=" + r);
            return r;
        }

        /**
         * create exchange cert file
         */
        nameFidByte++;
        r = createExchangeCertFile(callback, containerId, nameFidByte, fileCreator);
        if (r != 0) {
            return r;
        }

        /**
         * create exchange public key file
         */
        nameFidByte++;
        r = createExchangePubFile(callback, containerId, nameFidByte, fileCreator);
        if (r != 0) {
            return r;
        }

        /**
         * create exchange private key file
         */
        nameFidByte++;
        r = createExchangePriFile(callback, containerId, nameFidByte, fileCreator);
        if (r != 0) {
            return r;
        }

        /**
         * create sign cert file
         */
        nameFidByte++;
        r = createSignCertFile(callback, containerId, nameFidByte, fileCreator);
        if (r != 0) {
            return r;
        }

        /**
         * create sign public key file
         */
        nameFidByte++;
        r = createSignPubFile(callback, containerId, nameFidByte, fileCreator);
        if (r != 0) {
            return r;
        }

        /**
         * create sign private key file
         */
        nameFidByte++;
        r = createSignPriFile(callback, containerId, nameFidByte, fileCreator);
        if (r != 0) {
            return r;
        }

        // set container entry in container info file

        temp[0] = 0x00;
        // Bytes 0 and 1 of the entry are the name file id, so the entry points back to the name
        // record written above.
        temp[1] = fid_ctn_name[1];
        temp[2] = 0x00;
        temp[3] = 0x24; // 36
        temp[4] = 0x40; // 0100 0000 普通用户名容器：ECC SM2

        // Each container owns one 5-byte slot in the info file, e.g. containerId 3 writes bytes 15
        // to 19. Only the first 5 bytes of the reused temp buffer are sent.
        r = callback.WriteFile(callback.mHandle, fid_ctn_info, containerId * 5, 5, temp);
        if (0 != r) {
            Log.e(TAG, "[erro] CreateContainer Update Container info failed r=" + r);
            return r;
        }

        // Zero signals that all eight file operations succeeded.
        return 0;
    }

    /**
     * Private key file: size 0x0400, type 0x03, with use and write gated by convertPermission and
     * read set to 0x0F. It ignores an existing file just as createContainer does.
     */
    private int createSignPriFile(SuperJniApiBinder callback, int containerId, byte nameFidByte, XDJA_FILE fileCreator) throws RemoteException {
        int r;
        fileCreator.id[0] = 0x00;
        fileCreator.id[1] = nameFidByte;
        fileCreator.room = 0x0400;
        fileCreator.use_Acl = (byte) convertPermission(containerId);
        fileCreator.read_Acl = 0xf;
        fileCreator.write_Acl = (byte) convertPermission(containerId);
        fileCreator.type = 0x03;

        r = callback.CreateFile(callback.mHandle, fileCreator);
        if (0 != r && -23/* ERR_ENTITY_EXISTED */ != r) {
            Log.e(TAG, "[erro] CreateContainer Create signature pirvate File failed r=" + r);
            return r;
        }
        return 0;
    }

    /**
     * Public key file: size 0x0200, type 0x02, use and read 0xF0, and write gated by
     * convertPermission.
     */
    private int createSignPubFile(SuperJniApiBinder callback, int containerId, byte nameFidByte, XDJA_FILE fileCreator) throws RemoteException {
        int r;
        fileCreator.id[0] = 0x00;
        fileCreator.id[1] = nameFidByte;
        fileCreator.room = 0x0200;
        fileCreator.use_Acl = (byte) 0xF0;
        fileCreator.read_Acl = (byte) 0xf0;
        fileCreator.write_Acl = (byte) convertPermission(containerId);
        fileCreator.type = 0x02;

        r = callback.CreateFile(callback.mHandle, fileCreator);
        if (0 != r && -23/* ERR_ENTITY_EXISTED */ != r) {
            Log.e(TAG, "[erro] CreateContainer Create signature public File failed r=" + r);
            return r;
        }
        return 0;
    }

    /**
     * Cert file: size 0x0600, type 0x01, read 0xF0, and write gated by convertPermission. use_Acl
     * is left as the previous step set it.
     */
    private int createSignCertFile(SuperJniApiBinder callback, int containerId, byte nameFidByte, XDJA_FILE fileCreator) throws RemoteException {
        int r;
        fileCreator.id[0] = 0x00;
        fileCreator.id[1] = nameFidByte;
        fileCreator.room = 0x0600;
        fileCreator.read_Acl = (byte) 0xf0;
        fileCreator.write_Acl = (byte) convertPermission(containerId);
        fileCreator.type = 0x01;

        r = callback.CreateFile(callback.mHandle, fileCreator);
        if (0 != r && -23/* ERR_ENTITY_EXISTED */ != r) {
            Log.e(TAG, "[erro] CreateContainer Create signature cert File failed r=" + r);
            return r;
        }
        return 0;
    }

    /**
     * Same settings as createSignPriFile; only the log text differs, and the caller passes a
     * different file id.
     */
    private int createExchangePriFile(SuperJniApiBinder callback, int containerId, byte nameFidByte, XDJA_FILE fileCreator) throws RemoteException {
        int r;
        fileCreator.id[0] = 0x00;
        fileCreator.id[1] = nameFidByte;
        fileCreator.room = 0x0400;
        fileCreator.use_Acl = (byte) convertPermission(containerId);
        fileCreator.read_Acl = 0x0f;
        fileCreator.write_Acl = (byte) convertPermission(containerId);
        fileCreator.type = 0x03;

        r = callback.CreateFile(callback.mHandle, fileCreator);
        if (0 != r && -23/* ERR_ENTITY_EXISTED */ != r) {
            Log.e(TAG, "[erro] CreateContainer Create exchange pirvate File failed r=" + r);
            return r;
        }
        return 0;
    }

    /**
     * Same settings as createSignPubFile, applied to the exchange public key id.
     */
    private int createExchangePubFile(SuperJniApiBinder callback, int containerId, byte nameFidByte, XDJA_FILE fileCreator) throws RemoteException {
        int r;
        fileCreator.id[0] = 0x00;
        fileCreator.id[1] = nameFidByte;
        fileCreator.room = 0x0200;
        fileCreator.use_Acl = (byte) 0xF0;
        fileCreator.read_Acl = (byte) 0xf0;
        fileCreator.write_Acl = (byte) convertPermission(containerId);
        fileCreator.type = 0x02;

        r = callback.CreateFile(callback.mHandle, fileCreator);
        if (0 != r && -23/* ERR_ENTITY_EXISTED */ != r) {
            Log.e(TAG, "[erro] CreateContainer Create exchange public File failed r=" + r);
            return r;
        }
        return 0;
    }

    /**
     * Same settings as createSignCertFile. As the first helper called, it sees the descriptor
     * exactly as createContainer set it for the name file.
     */
    private int createExchangeCertFile(SuperJniApiBinder callback, int containerId, byte nameFidByte, XDJA_FILE fileCreator) throws RemoteException {
        int r;
        fileCreator.id[0] = 0x00;
        fileCreator.id[1] = nameFidByte;
        fileCreator.room = 0x0600;
        fileCreator.read_Acl = (byte) 0xf0;
        fileCreator.write_Acl = (byte) convertPermission(containerId);
        fileCreator.type = 0x01;

        r = callback.CreateFile(callback.mHandle, fileCreator);
        if (0 != r && -23/* ERR_ENTITY_EXISTED */ != r) {
            Log.e(TAG, "[erro] CreateContainer Create exchange cert File failed r=" + r);
            return r;
        }
        return 0;

    }

    /**
     * update Container, change container flag
     * 
     * @param callback
     * @param containerId
     * @param algType  0:SM2/1:RSA
     * @param keyLength 0/1/2
     * @throws RemoteException
     */
    public int updateContainer(SuperJniApiBinder callback, int containerId, int algType, int keyLength) throws RemoteException {
        // Works on the slot createContainer writes. Bit 7 of byte 4 holds the algorithm, and bits
        // 0 to 5 hold the key length: 0 gives 0x38, 1 gives 0x07 and 2 gives 0x3F. Bit 6 is never
        // touched. E.g. a freshly created 0x40 with algType 1 and keyLength 1 becomes 0xC7.
        int r = 0;
        // 容器信息文件
        byte[] fid_ctn_info = new byte[] { 0x00, 0x03 };

        byte[] temp = new byte[5];

        // Reading first keeps bytes 0 to 3 and bit 6 as they were.
        r = callback.ReadFile(callback.mHandle, fid_ctn_info, containerId * 5, 5, temp);
        if (0 != r) {
            Log.e(TAG, "[erro] updateContainer Read Container info failed r=" + r);
            return r;
        }

        if (0 == algType) {// SM2
            temp[4] = changeBitTo0(temp[4], 7);
        } else if (1 == algType) {// RSA

            temp[4] = changeBitTo1(temp[4], 7);
        } else {
            // An unknown algorithm returns before any write, so the file is unchanged.
            return -12; // 参数错误
        }

        if (0 == keyLength) {
            temp[4] = changeBitTo1(temp[4], 3);
            temp[4] = changeBitTo1(temp[4], 4);
            temp[4] = changeBitTo1(temp[4], 5);
            temp[4] = changeBitTo0(temp[4], 0);
            temp[4] = changeBitTo0(temp[4], 1);
            temp[4] = changeBitTo0(temp[4], 2);
        } else if (1 == keyLength) {
            temp[4] = changeBitTo1(temp[4], 0);
            temp[4] = changeBitTo1(temp[4], 1);
            temp[4] = changeBitTo1(temp[4], 2);
            temp[4] = changeBitTo0(temp[4], 3);
            temp[4] = changeBitTo0(temp[4], 4);
            temp[4] = changeBitTo0(temp[4], 5);
        } else if (2 == keyLength) {
            temp[4] = changeBitTo1(temp[4], 0);
            temp[4] = changeBitTo1(temp[4], 1);
            temp[4] = changeBitTo1(temp[4], 2);
            temp[4] = changeBitTo1(temp[4], 3);
            temp[4] = changeBitTo1(temp[4], 4);
            temp[4] = changeBitTo1(temp[4], 5);
        } else {
            // temp was already modified, but the early return skips the write, so an invalid key
            // length also leaves the file unchanged.
            return -12; // 参数错误
        }

        r = callback.WriteFile(callback.mHandle, fid_ctn_info, containerId * 5, 5, temp);
        if (0 != r) {
            Log.e(TAG, "[erro] updateContainer Write Container info failed r=" + r);
            return r;
        }

        return 0;
    }

    /**
     * 根据容器信息，转换为文件相关的权限
     */
    private int convertPermission(int containerId) {
        // Containers 4 and 6 get access value 0x44, and every other id gets 0x11;
        // SuperHandleMethod lets only roles 4 and 17 create containers 4 and 6.
        if (containerId == 0x04 || containerId == 0x06)
            return 0x44;
        return 0x11;
    }

    private byte changeBitTo0(byte temp, int nIndex) {
        byte ret = temp;
        // The mask is 0xFF minus the bit, computed in signed bytes: for index 3, -1 - 8 = -9,
        // which is 0xF7; for index 7, -1 - (-128) = 127, which is 0x7F.
        int val = (int) Math.pow(2, nIndex);
        byte mask = (byte) ((byte) 0xFF - (byte) val);
        ret = (byte) (temp & mask);
        return ret;
    }

    private byte changeBitTo1(byte temp, int nIndex) {
        byte ret = temp;
        int val = (int) Math.pow(2, nIndex);
        // For index 7 the cast gives -128 (0x80), and OR with 0x40 yields 0xC0 once narrowed back
        // to a byte.
        ret = (byte) (temp | ((byte) val));
        return ret;
    }
}
