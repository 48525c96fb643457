/*
 * Holds the card model that card operations use, along with shared constants: result codes,
 * signing modes, file types, permission bytes and cipher modes. It also turns the four-hex-digit
 * status words from card responses into those codes. A caller first cuts the status word out of a
 * response with lastFourChars or firstFourChars. It then passes that word to parseSw1Sw2 or to
 * parseApduStatus. The two parsers use different lookup tables, so the same word can give
 * different codes.
 */
package com.ralvalor.covercard;

import com.lanbemex.model.Card;

import java.util.HashMap;

public class BaseCard {
    /**
     * Shared with subclasses. The no-argument constructor creates a fresh Card, and the other
     * constructor keeps the Card it is given.
     */
    protected Card card;
    protected static final String TAG = "CoverCard";

    /**
     * Result codes: zero is success and negative values are failures. The parsers also return
     * plain positive numbers for some status words (see parseSw1Sw2), so a positive result is not
     * always XKR_FAIL.
     */
    public static final int XKR_OK = 0;
    public static final int XKR_FAIL = 1;
    public static final int XKR_IO_FAILED = -2;
    public static final int XKR_PASSWORD = -10;           //Password error
    public static final int XKR_PARAMETER = -12;
    public static final int XKR_NO_POWER = -15;
    public static final int XKR_KEY_LOCKED = -16;
    public static final int XKR_FILE_NOT_EXIST = -20;
    public static final int XKR_FILE_EXIST = -23;
    public static final int XKR_CARD_LOCKED = -26;
    public static final int XKR_WRONG_LE = -27;
    public static final int XKR_NOT_FIND_DATA = -42; //Data not find
    public static final int XKR_WRONG_MAC = -30;
    public static final int XKR_NOT_SUPPORT = -98;
    public static final int XKR_UNKNOWN = -100;
    public static final int XKR_KEYFILE_NOT_EXIST = -31;
    public static final int XKR_KEY_NOT_EXIST = -32;
    public static final int XKR_WRONG_KEY_TYPE = -33;
    public static final int XKR_NO_FILE_SPACE = -21;
    public static final int XKR_NOT_GET_RANDOM = -22;
    public static final int XKR_FILE_CONTENT = -24;
    public static final int XKR_WRONG_STATE = -25;
    public static final int XKR_NO_THIS_CMD = -28;
    public static final int XKR_INVALID_DATA = -29;
    public static final int XKR_CMD_NOTMATCH_LINE = -13;
    public static final int XKR_CMD_NOTMATCH_FAT = -14;

    public static final int SIGN_HASH = 0;
    public static final int SIGN_NOHASH = 1;

    public static final byte FILE_TYPE_BINARY = 0x01;
    public static final byte FILE_TYPE_PUBLIC = 0x02;
    public static final byte FILE_TYPE_PRIVATE = 0x03;

    public static final byte FOP_PERMIT = (byte) 0xF0;
    public static final byte FOP_FORBID = 0x0F;
    public static final byte FOP_PERMISSION = 0x11;

    public BaseCard() {
        super();
        card = new Card();
    }

    public BaseCard(Card acard) {
        super();
        card = acard;
    }

    /**
     * Keys are uppercase four-character status words. The lookup compares the whole uppercased
     * string, so a response that still carries data bytes matches no key and falls to XKR_UNKNOWN.
     */
    private static HashMap<String, Integer> statusWordCodes = new HashMap<>();

    static {
        statusWordCodes.put("9000", XKR_OK); //9000 成功
        statusWordCodes.put("6700", XKR_PARAMETER);
        statusWordCodes.put("6A86", XKR_PARAMETER);
        statusWordCodes.put("6F01", XKR_UNKNOWN);
        statusWordCodes.put("6CXX", XKR_WRONG_LE);
        statusWordCodes.put("6983", XKR_KEY_LOCKED);
        statusWordCodes.put("6982", XKR_NO_POWER);
        statusWordCodes.put("6989", XKR_NOT_FIND_DATA);
        statusWordCodes.put("6F00", XKR_UNKNOWN);
        statusWordCodes.put("6F88", XKR_FILE_EXIST);
        statusWordCodes.put("698F", XKR_NO_POWER);
        statusWordCodes.put("6A82", XKR_FILE_NOT_EXIST);
        statusWordCodes.put("6A83", XKR_NOT_SUPPORT);
        statusWordCodes.put("6985", XKR_WRONG_MAC);
    }

    /**
     * Each encrypt value is its mode base plus one, and each decrypt value equals its base:
     * CBC_ENCRYPT 17 = CBC_MODE 16 + 1, and ECB_DECRYPT 0 = ECB_MODE 0.
     */
    public static final int ECB_MODE = 0;
    public static final int CBC_MODE = 16;
    public static final int ECB_DECRYPT = 0;
    public static final int ECB_ENCRYPT = 1;
    public static final int CBC_DECRYPT = 16;
    public static final int CBC_ENCRYPT = 17;

    /**
     * Prefix rules are checked before the table. "6C10" and "6610" both give 16, the low byte read
     * as hex. "63C3" gives 3. "9000" gives XKR_OK. A lowercase "6a82" is uppercased and gives
     * XKR_FILE_NOT_EXIST. A null input gives XKR_IO_FAILED, and fewer than four characters give
     * XKR_UNKNOWN.
     */
    protected int parseSw1Sw2(String strSw) {
        if (strSw == null) {
            return XKR_IO_FAILED;
        }
        if (strSw.length() < 4) {
            return XKR_UNKNOWN;
        }

        String sw = strSw.toUpperCase();
        // sw1 == 6c
        if (sw.substring(0, 2).equals("6C")) {
            return Integer.parseInt(sw.substring(2), 16);
        }

            // sw1 == 66
        else if (sw.substring(0, 2).equals("66")) {
            return Integer.parseInt(sw.substring(2), 16);
        }
        // 63C0
        else if (sw.substring(0, 4).equals("63C0")) {
            return XKR_KEY_LOCKED;
        } else if (sw.substring(0, 3).equals("63C")) {
            return Integer.parseInt(sw.substring(3), 16);
        } else if (statusWordCodes.containsKey(sw)) {
            return statusWordCodes.get(sw);
        } else {
            return XKR_UNKNOWN;
        }
    }

    /**
     * Takes the trailing status word, e.g. "01029000" gives "9000". A null or short input comes
     * back unchanged, so the parsers then report XKR_IO_FAILED or XKR_UNKNOWN.
     */
    protected String lastFourChars(String resp) {
        if (resp == null || resp.length() < 4) {
            return resp;
        }

        return resp.substring(resp.length() - 4);
    }

    protected static int maxApduLength = 128;
    protected static int maxDataLength = 245;

    /**
     * Some entries differ from statusWordCodes. Here 6A86 maps to XKR_FILE_EXIST rather than
     * XKR_PARAMETER, and 6F00 maps to XKR_INVALID_DATA rather than XKR_UNKNOWN. The result for the
     * same word therefore depends on which parser is called.
     */
    private static HashMap<String, Integer> apduStatusCodes = new HashMap<>();

    static {
        //强制写死
        apduStatusCodes.put("9000", XKR_OK); //9000 成功
        apduStatusCodes.put("6581", XKR_UNKNOWN); //6581 EEPROM写失败
        apduStatusCodes.put("6700", XKR_PARAMETER); //6700 长度不正确
        apduStatusCodes.put("6900", XKR_CMD_NOTMATCH_LINE); //6900 不适合当前生命周期
        apduStatusCodes.put("6981", XKR_CMD_NOTMATCH_FAT); //6981 不适合文件结构
        apduStatusCodes.put("6983", XKR_KEY_LOCKED); //6983 密钥被锁
        apduStatusCodes.put("6982", XKR_NO_POWER); //6982 权限不满足
        apduStatusCodes.put("6988", XKR_PASSWORD); //6988 修改密码错误
        apduStatusCodes.put("6A80", XKR_PARAMETER); //6A80 参数错误
        apduStatusCodes.put("6A81", XKR_KEY_LOCKED); //6A81 尝试次数用完
        apduStatusCodes.put("6A82", XKR_FILE_NOT_EXIST); //6A82 文件未找到
        apduStatusCodes.put("6A84", XKR_NO_FILE_SPACE); //6A84 没有足够的空间
        apduStatusCodes.put("6A85", XKR_NOT_GET_RANDOM); //6A85 没有获取随机数
        apduStatusCodes.put("6A86", XKR_FILE_EXIST); //6A86 创建文件时相同ID已存在
        apduStatusCodes.put("6A87", XKR_FILE_CONTENT); //6A87 文件内容不正确
        apduStatusCodes.put("6A88", XKR_WRONG_STATE); //6A88 状态不正确
        apduStatusCodes.put("6A89", XKR_CARD_LOCKED); //6A89 卡片被锁
        apduStatusCodes.put("6F00", XKR_INVALID_DATA); //6F00 非法数据
        apduStatusCodes.put("6CXX", XKR_WRONG_LE); //6c 产生新的Le
        apduStatusCodes.put("9402", XKR_KEYFILE_NOT_EXIST);
        apduStatusCodes.put("9403", XKR_KEY_NOT_EXIST);
        apduStatusCodes.put("9404", XKR_WRONG_KEY_TYPE);
        apduStatusCodes.put("9302", XKR_WRONG_MAC);
        apduStatusCodes.put("6D00", XKR_NO_THIS_CMD);
    }

    /**
     * Same rules as parseSw1Sw2, plus 61xx, and it uses apduStatusCodes.
     */
    protected int parseApduStatus(String apduResp) {
        if (apduResp == null) {
            return XKR_IO_FAILED;
        }

        if (apduResp.length() < 4) {
            return XKR_UNKNOWN;
        }

        String sw = apduResp.toUpperCase();
        // sw1 == 6c
        if (sw.substring(0, 2).equals("6C")) {
            return Integer.parseInt(sw.substring(2), 16);
        }
        // sw1 == 66
        else if (sw.substring(0, 2).equals("66")) {
            return Integer.parseInt(sw.substring(2), 16);
        }
        // 63C0
        else if (sw.substring(0, 4).equals("63C0")) {
            return XKR_KEY_LOCKED;
        } else if (sw.substring(0, 3).equals("63C")) {
            return Integer.parseInt(sw.substring(3), 16);
        }
        // 61 需要后续获取数据
        else if (sw.substring(0, 2).equals("61")) {
            return Integer.parseInt(sw.substring(2), 16);
        }
        else if (apduStatusCodes.containsKey(sw)) {
            return apduStatusCodes.get(sw);
        } else {
            return XKR_UNKNOWN;
        }
    }

    /**
     * Counterpart of lastFourChars for responses whose status word comes first. It has the same
     * unchanged return for null or short input.
     */
    protected String firstFourChars(String resp) {
        if (resp == null || resp.length() < 4) {
            return resp;
        }

        return resp.substring(0, 4);
    }

    protected static final int INT_BYTES = 4;

    //Some other preset values
    public static final int XDJA_CARD_DEVICE_TYPE = 0x0601;

}
