package com.ralvalor.blesafekey;

public class BleConstParam {
	
	
	public final static int BLE_TRS_PROTOCOL_SIZE				= 512; 	// 协议包缓存大小
	public final static int BLE_TRS_PACKAGE_SIZE				= 16;  	// 蓝牙一包的字节数
	public final static int BLE_TRS_PKGBUF_SIZE					= 20;  	//发送buf大小
	public final static char BLE_TRS_PROTOCAL_VER             = '\u0001'; //传输协议版本号
	public final static int BLE_TRS_PROTOCOL_HEADER_LEN			= 4;    //传输协议头长度
	public final static int BLE_TRS_PROTOCOL_PKG_LEN_POS		= 0;	//传输协议，包长度所在偏移，当前长度
	public final static int BLE_TRS_PROTOCOL_SPLIT_COUNT_POS	= 1;	//传输协议，包长度所在偏移, 分包总数
	public final static int BLE_TRS_PROTOCOL_SPLIT_NO_POS		= 2;	//传输协议，包长度所在偏移, 当前分包序号
	public final static int BLE_TRS_PROTOCOL_VERSION_POS		= 3;	//传输协议，当前协议版本号	

	
	
	
}
