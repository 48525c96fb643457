package com.ralvalor.blesafekey;

/** Told of each change of the BLE link's state (values of BleStateDefine). */
public interface BleCallback {
	void OnBleStateChange(int state);
}
