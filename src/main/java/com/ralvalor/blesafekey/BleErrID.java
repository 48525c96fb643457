/*
 * Integer status codes returned by the BLE layer: XKR_OK is zero and every failure is negative.
 * Callers compare results against these constants. LOG_TAG supplies the tag for every log line in
 * BleInterfaceApi.
 */
package com.ralvalor.blesafekey;

public class BleErrID {

	/**
	 * This field is static but not final, so assigning it changes the tag for all later log
	 * output.
	 */
	public static String LOG_TAG = "xdjable";

	public static final int XKR_OK = 0;
	/**
	 * Returned when there is no characteristic or GATT handle, for example before service
	 * discovery or after disconnection.
	 */
	public static final int XKR_NO_HANDLE					= 	-1;
	/**
	 * Returned on a failed characteristic write, on a wrong protocol version byte, or when
	 * execSafeCommand times out waiting for a response.
	 */
	public static final int XKR_IO_FAILED					= 	-2;
	public static final int XKR_BACK_LENGTH				= 	-3;
	public static final int XKR_BACK_DATA 					=	-4;
	public static final int XKR_NO_ROLE						= 	-6;
	/**
	 * Returned for bad arguments, a send that is still unfinished, data that is too large, short
	 * packets, or a full reassembly buffer.
	 */
	public static final int XKR_INVALID_PARA 				=	-9;
	public static final int XKR_PASSWORD 					=	-10;
	public static final int XKR_EEPROM_WRITE 				=	-11;
	public static final int XKR_PARAMETER 					= -12;
	public static final int XKR_CMD_NOTMATCH_LINE			= -13;
	public static final int XKR_CMD_NOTMATCH_FAT			= -14;
	public static final int XKR_NO_POWER						= -15;
	public static final int XKR_KEY_LOCKED 					=-16;        /*  密钥被锁定    */
	public static final int XKR_DATA_PARAMETER 				=-18;   /* 数据中的参数错误 */	
	public static final int XKR_APP_LOCKED 					=-19;   /* 应用被锁        */	
	public static final int XKR_FILE_NOT_EXIST 				=-20;   /* 文件不存在 */	
	public static final int XKR_NO_FILE_SPACE 				=-21;   /* 加密机存储空间不足 */
	public static final int XKR_NOT_GET_RANDOM 				=-22;   /* 没有获得8字节随机数*/		
	public static final int XKR_FILE_EXIST 					=-23;    /* 文件已存在*/
	public static final int XKR_FILE_CONTENT 				=-24;    /* 文件内容错*/
	public static final int XKR_WRONG_STATE 					=-25;    /* 前面命令未执行, 不应该执行这个命令*/
	public static final int XKR_CARD_LOCKED 					=-26;    /* 卡已被锁*/
	public static final int XKR_WRONG_LE 					=-27;    /* Le错*/
	public static final int XKR_NO_THIS_CMD 					=-28;    /* 没有这条指令*/
	public static final int XKR_INVALID_DATA 				=-29;    /* 无效数据*/
	public static final int XKR_WRONG_MAC 					=-30;    /* MAC错*/
	public static final int XKR_KEYFILE_NOT_EXIST 			=-31;    /* 密钥文件不存在*/
	public static final int XKR_KEY_NOT_EXIST 				=-32;    /* 文件中密钥不存在*/
	public static final int XKR_WRONG_KEY_TYPE 				=-33;    /* 密钥错误*/

	public static final int XKR_BAD_PUBKEY 					=-34;
	public static final int XKR_HASH_FAILED                   =-35;
	public static final int XKR_RSAPUBLIC_FAILED              =-36;
	public static final int XKR_BAD_PRIKEY                    =-37;
	public static final int XKR_CONDITION 					=-40;


	public static final int XKR_RSA_NOT_FIND					= -46;   /* 无RSA算法  */

	public static final int XKR_BAD_CERT 					=-49;           /*  错误的证书*/

	public static final int XKR_COSERR 						=-60;
	public static final int XKR_COSERR1 						=-61;
	public static final int XKR_NEEDRETRY 					= -62;

	/**
	 * ConnectBleService returns this when the Bluetooth service, an enabled adapter or the remote
	 * device is unavailable.
	 */
	public static final int XKR_NO_KEY 						= -97;
	public static final int XKR_NOT_SUPPORT 					= -98;
	public static final int XKR_NOT_ACTIVATED 				= -99;
	public static final int XKR_CONNECTING 					= -100;

}
