/*
 * Drives the BLE key API through one session: a BleKey is built for a fixed address and name,
 * XDJABleAPI connects to it, and each call's return code and output are printed. The steps run in
 * order, and every later call needs the connection made first. The main looper is idled after
 * connecting and after disconnecting so that work posted there runs before the results are read.
 */
package com.ralvalor.blesafekey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import blekey.BleKey;

/** README example: XDJABleAPI connects to the BLE key stand-in and runs a few jobs, printing what it gets. */
@RunWith(RobolectricTestRunner.class)
public class BleExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The BleKey object is not kept; it is built before the API is used, with the same address
		// and name that info passes to ConnectService.
		new BleKey(context, "C0:FF:EE:00:00:02", XDJABleAPI.XDJABLE_NAME);
		XDJABleAPI api = XDJABleAPI.getInstance();

		XDJABleInfo info = new XDJABleInfo();
		info.strAddr = "C0:FF:EE:00:00:02";
		info.strName = XDJABleAPI.XDJABLE_NAME;
		int ret = api.ConnectService(context, info, state -> System.out.println("BLE state 0x" + Integer.toHexString(state)));
		// Robolectric queues posted work on the main looper, so idling runs the state callbacks
		// and any connect steps posted there.
		shadowOf(Looper.getMainLooper()).idle();
		// A return code of 0 is what this example takes as a successful connection.
		assertEquals(0, ret);
		System.out.println("ConnectService: " + ret + ", connected to " + api.GetConnectedDev().strName + " " + api.GetConnectedDev().strAddr);

		XDJA_DEVINFO dev = new XDJA_DEVINFO();
		System.out.println("GetDevInfo: " + api.GetDevInfo(dev) + ", card id " + new String(dev.cardid) + ", " + new String(dev.cosver).trim());
		System.out.println("GetBattery: " + api.GetBattery() + " %");
		// The label reads this return as the number of tries left after the wrong PIN.
		System.out.println("VerifyPIN(role 1, wrong): " + api.VerifyPIN(1, "000000".getBytes(), 6) + " tries left");
		System.out.println("VerifyPIN(role 1, 111111): " + api.VerifyPIN(1, "111111".getBytes(), 6));

		byte[] random = new byte[16];
		System.out.println("GenRandom: " + api.GenRandom(16, random) + ", " + BleUtils.ByteToHexString(random, 16));
		// The buffer has 34 bytes, but only the first 32, the SM3 digest length, are printed.
		byte[] digest = new byte[34];
		System.out.println("SM3Ex(abc): " + api.SM3Ex("abc".getBytes(), 3, digest) + ", " + BleUtils.ByteToHexString(digest, 32));

		XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
		XDJA_SM2_PRIKEY pri = new XDJA_SM2_PRIKEY();
		System.out.println("GenSM2KeyPair: " + api.GenSM2KeyPair(new byte[2], new byte[2], pub, pri) + ", x " + BleUtils.ByteToHexString(pub.x, 32));

		byte[] out = new byte[64];
		// len is a one-element array so that Transmit can write back how many response bytes it
		// put in out.
		int[] len = new int[1];
		// The APDU is the ISO 7816 GET CHALLENGE command asking for 8 bytes.
		System.out.println("Transmit(00 84 00 00 08): " + api.Transmit(new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, out, len)
				+ ", " + BleUtils.ByteToHexString(out, len[0]));

		api.DisConnectService();
		// Idling again lets the disconnect's state change land before GetBleState is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("GetBleState after DisConnectService: 0x" + Integer.toHexString(api.GetBleState()));
	}
}
