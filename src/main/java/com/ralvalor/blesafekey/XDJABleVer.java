package com.ralvalor.blesafekey;

/** Versions of a BLE key: card id (hex text, 32 bytes), COS version (128 bytes), BLE module version (42 bytes). */
public class XDJABleVer {
	public byte[] cardid = new byte[32];
	public byte[] cosver = new byte[128];
	public byte[] blever = new byte[42];
}
