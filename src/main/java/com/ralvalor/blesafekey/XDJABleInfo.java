package com.ralvalor.blesafekey;

/** A BLE key device: its address and its advertised name. */
public class XDJABleInfo {
	public String strAddr;
	public String strName;
}
