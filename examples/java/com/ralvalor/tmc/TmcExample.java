/*
 * Runs TMCAPI end to end twice against the card, first on the primary applet and then on the
 * fallback path once that applet is removed. Each pass opens the SE service, waits for its
 * callback by polling the main looper, then runs PIN checks, device info, random bytes, SM2 key
 * files with signing, and SM3. The SM4 and file checks run only on the primary pass. Each pass
 * closes the service, and the primary applet is installed again before the assertions. The file
 * helper builds every XDJA_FILE with the same ACL bytes.
 */
package com.ralvalor.tmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import simcard.PrimaryApplet;
import simcard.SimCard;

/**
 * README example: TMCAPI on the primary path, over the OMAPI replacement, on the card stand-in
 * (PIN 123456): open, PIN, device info, random, a file, SM2 on the card, SM3 and SM4; then the
 * same SDK on its fallback path, with the primary applet taken off the card.
 */
@RunWith(RobolectricTestRunner.class)
public class TmcExample {

	@Test
	public void run() throws Exception {
		TMCAPI api = new TMCAPI();
		boolean[] supported = new boolean[1];
		// The callback writes into a one-element array because a lambda can only capture
		// effectively final variables.
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> supported[0] = ok);
		// The service connects on its own thread and reports through the main looper.
		for (int i = 0; i < 2000 && !supported[0]; i++) {
			// The loop polls up to 2000 times at 10 ms, about 20 s, and stops as soon as the
			// callback reports support.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("OpenSEService: supported " + supported[0] + ", channel " + api.GetOtiType()
				+ ", TMCAPI " + api.GetVersion());
		assertTrue(supported[0]);

		// PIN 123456 is checked for role 1, and role 2's try count is printed for comparison.
		System.out.println("VerifyPIN(1, 123456) = " + api.VerifyPIN(1, "123456".getBytes(), 6)
				+ ", tries left " + api.GetPINTryCount(1) + ", role 2 gives " + api.GetPINTryCount(2));

		XDJA_DEVINFO dev = new XDJA_DEVINFO();
		byte[] random = new byte[16];
		System.out.println("GetDevInfo = " + api.GetDevInfo(dev) + ": card " + new String(dev.cardid)
				+ ", " + new String(dev.cosver).trim() + "; GenRandom = " + api.GenRandom(16, random) + ": "
				+ Hex.toHexString(random));

		byte[] fid = {0x01, 0x01};
		byte[] text = "hello card".getBytes();
		byte[] back = new byte[text.length];
		// CreateFile must come before WriteFile and ReadFile on fid; room 0x100 (256) leaves space
		// for the 10-byte text, and back is sized to read it all.
		System.out.println("CreateFile = " + api.CreateFile(file(fid, 1, 0x100)) + ", WriteFile = "
				+ api.WriteFile(fid, 0, text.length, text) + ", ReadFile = " + api.ReadFile(fid, 0, text.length, back)
				+ ": \"" + new String(back) + "\"");

		byte[] pub = {0x03, 0x01};
		byte[] pri = {0x03, 0x02};
		// Room 0x40 (64) fits an SM2 public key's x and y at 32 bytes each, and the private file's
		// 0x20 (32) fits d.
		api.CreateFile(file(pub, 2, 0x40));
		api.CreateFile(file(pri, 3, 0x20));
		byte[] msg = "pay 100 to card 42".getBytes();
		// The signature is 64 bytes, and the same length is passed to SM2SignVerify.
		byte[] sig = new byte[64];
		int[] len = new int[1];
		// The key pair must be generated into both files before SM2Sign reads them.
		System.out.println("GenSM2KeyPair = " + api.GenSM2KeyPair(pub, pri) + ", SM2Sign = "
				+ api.SM2Sign(pub, pri, 1, msg, msg.length, sig, len) + ": " + Hex.toHexString(sig)
				+ ", SM2SignVerify = " + api.SM2SignVerify(pub, 1, msg, msg.length, sig, 64));

		byte[] digest = new byte[32];
		byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
		byte[] block = new byte[16];
		// The key also serves as the 16-byte input block, so the result can be checked against the
		// fixed value asserted at the end.
		System.out.println("SM4KEY(standard key and block) = " + api.SM4KEY(key, key, 16, 1, block, null) + ": "
				+ Hex.toHexString(block));
		System.out.println("SM3(\"abc\") = " + api.SM3("abc".getBytes(), 3, digest) + ": " + Hex.toHexString(digest));
		// The service is closed so the next OpenSEService starts again and chooses its path afresh
		// once the applet is gone.
		api.CloseSEService();

		// The fallback: with the primary applet off the card, TMCAPI opens TmcCardService, whose
		// CardManager reaches the card's secondary applet through tmcjar.JCard. Its key files are 00xx.
		SimCard.install(PrimaryApplet.AID, null);
		boolean[] fallback = new boolean[1];
		// A separate flag keeps this pass's callback apart from the first pass's result.
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> fallback[0] = ok);
		for (int i = 0; i < 2000 && !fallback[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("fallback OpenSEService: supported " + fallback[0] + ", channel " + api.GetOtiType());
		System.out.println("VerifyPIN(1, 123456) = " + api.VerifyPIN(1, "123456".getBytes(), 6)
				+ ", tries left " + api.GetPINTryCount(1));
		dev = new XDJA_DEVINFO();
		System.out.println("GetDevInfo = " + api.GetDevInfo(dev) + ": card " + new String(dev.cardid)
				+ ", " + new String(dev.cosver).trim() + "; GenRandom = " + api.GenRandom(16, random) + ": "
				+ Hex.toHexString(random));
		// The fallback pass uses new 00xx key file ids, with rooms 0x44 and 0x22.
		pub = new byte[] {0x00, 0x31};
		pri = new byte[] {0x00, 0x32};
		api.CreateFile(file(pub, 2, 0x44));
		api.CreateFile(file(pri, 3, 0x22));
		System.out.println("GenSM2KeyPair = " + api.GenSM2KeyPair(pub, pri) + ", SM2Sign = "
				+ api.SM2Sign(pub, pri, 1, msg, msg.length, sig, len) + ": " + Hex.toHexString(sig)
				+ ", SM2SignVerify = " + api.SM2SignVerify(pub, 1, msg, msg.length, sig, 64));
		System.out.println("SM3(\"abc\") = " + api.SM3("abc".getBytes(), 3, digest) + ": " + Hex.toHexString(digest));
		api.CloseSEService();
		// Reinstalling the primary applet before the assertions restores the card even if an
		// assertion then fails.
		SimCard.install(PrimaryApplet.AID, PrimaryApplet.newCard());
		assertTrue(fallback[0]);
		// This is the SM4 result of the key encrypting itself, computed on the primary pass.
		assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(block));
	}

	/**
	 * type and room are narrowed to a byte and a short, so larger values wrap.
	 */
	private static XDJA_FILE file(byte[] fid, int type, int room) {
		XDJA_FILE file = new XDJA_FILE();
		file.id = fid;
		file.type = (byte) type;
		file.room = (short) room;
		file.read_Acl = (byte) 0xF0;
		file.write_Acl = 0x11;
		file.use_Acl = 0x11;
		return file;
	}
}
