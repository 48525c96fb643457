/*
 * Integer codes for BLE link states: connect-cycle values run 3 to 5, service discovery uses
 * 0x0102.
 */
package com.ralvalor.blesafekey;

public class BleStateDefine {
	
	public static final int BLE_STATE_CONNECTING					= 0x0003;
	public static final int BLE_STATE_CONNECTED					= 0x0004;
	public static final int BLE_STATE_DISCONNECT					= 0x0005;
	public static final int BLE_STATE_SERVICE_DISCOVERED			= 0x0102;
}
