/*
 * Tests the covered card, chip type 8, through its IJniApi: PIN checks, file I/O, SM2 keys and
 * signatures, random numbers, envelope import, and SM4 and a card change listener through
 * callMethod. Before each test, newCard() installs a fresh applet in the SIM slot and resets the
 * covered-card classes, so PIN counters and files never carry over from one test to the next.
 * Other tests call newCard() to get the same clean card before a chip process starts.
 */
package com.ralvalor.multichip.process.coveredcard;

import static com.ralvalor.multichip.process.ChipBinderTest.call;
import static com.ralvalor.multichip.process.ChipBinderTest.chip;
import static com.ralvalor.multichip.process.ChipBinderTest.chips;
import static com.ralvalor.multichip.process.ChipBinderTest.importEnvelope;
import static com.ralvalor.multichip.process.ChipBinderTest.messenger;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.tmc.TMCAPITest;
import com.ralvalor.tmc.TmcCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import simcard.PrimaryApplet;
import simcard.SimCard;

/** Chip operations and callMethod on the covered card: CCJniApi through TMCAPI on the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CCJniApiBinderTest {
    /**
     * On a new card this PIN verifies with code 0 for PIN type 1; the same digits are passed as
     * text to importEnvelope.
     */
    static final byte[] PIN = "123456".getBytes();

    /** A new card in the SIM slot, and a covered-card process that has not opened it yet. */
    public static void newCard() throws Exception {
        SimCard.install(PrimaryApplet.AID, PrimaryApplet.newCard());
        // Resetting these classes leaves a process that has not yet opened the newly installed
        // card.
        TMCAPITest.reset(CCJniApi.class, CCJniApiBinder.class, CCJniApiHandle.class, CCCacheManager.class, TmcCard.class);
        // The permissions are granted before any chip is listed, so the listing in open() runs
        // with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
    }

    private IJniApi cc;
    private String cardId;

    @Before
    public void open() throws Exception {
        newCard();
        List<Bundle> chips = chips(CCJniApiHandle.class);
        cc = chip(chips, 8);
        // Every listed chip is scanned and the cardId of the chipType 8 entry is kept; other
        // entries leave cardId unchanged.
        for (Bundle chip : chips) {
            JniApiParam param = chip.getParcelable("JniApiParam");
            cardId = param.chipType == 8 ? param.cardId : cardId;
        }
    }

    private byte[] createFile(int fid, int type, int room) throws Exception {
        XDJA_FILE file = new XDJA_FILE();
        // A file id is two bytes, 0x0B followed by fid; for example, fid 2 gives {0x0B, 0x02}.
        file.id = new byte[] {0x0B, (byte) fid};
        file.type = (byte) type;
        file.room = (short) room;
        file.read_Acl = (byte) 0xF0;
        file.write_Acl = 0x11;
        file.use_Acl = 0x11;
        // Checking for 0 here makes a test fail at the creating call rather than at a later read
        // or write.
        assertEquals(0, cc.CreateFile(0, file));
        return file.id;
    }

    @Test
    public void coveredCardRunsItsOperationsThroughTmcapi() throws Exception {
        XDJA_DEVINFO info = new XDJA_DEVINFO();
        assertEquals(0, cc.GetDevInfo(0, info));
        assertEquals(cardId, new String(info.cardid).trim());

        // A new card reports 15 tries for PIN type 1, and one wrong PIN lowers the count to 14,
        // which VerifyPIN returns.
        assertEquals(15, cc.GetPinTryCount(0, 1));
        assertEquals(14, cc.VerifyPIN(0, 1, "654321".getBytes(), 6));
        // The correct PIN under type 2 is refused with -6, while under type 1 it returns 0.
        assertEquals(-6, cc.VerifyPIN(0, 2, PIN, 6));
        assertEquals(0, cc.VerifyPIN(0, 1, PIN, 6));

        byte[] fid = createFile(1, 1, 0x20);
        // 3 bytes are written at offset 4, and reading 8 bytes from offset 0 returns them at
        // indexes 4 to 6 with zeros elsewhere, so unwritten bytes of a new file read as 0.
        assertEquals(0, cc.WriteFile(0, fid, 4, 3, new byte[] {7, 8, 9}));
        byte[] read = new byte[8];
        assertEquals(0, cc.ReadFile(0, fid, 0, 8, read));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 7, 8, 9, 0}, read);

        byte[] pub = createFile(2, 2, 0x40);
        byte[] pri = createFile(3, 3, 0x20);
        // With a file id that was never created, key generation returns -1001; with the created
        // public file it succeeds.
        assertEquals(-1001, cc.GenSM2KeyPair(0, new byte[2], pri, null, null));
        assertEquals(0, cc.GenSM2KeyPair(0, pub, pri, null, null));
        byte[] data = "signed on the covered card".getBytes();
        byte[] sig = new byte[64];
        int[] sigLen = new int[1];
        // sigLen receives the signature's length, and only that prefix of the 64-byte buffer is
        // verified.
        assertEquals(0, cc.SM2Sign(0, pub, pri, 1, data, data.length, sig, sigLen));
        assertEquals(0, cc.SM2SignVerify(0, pub, 1, null, data, data.length, Arrays.copyOf(sig, sigLen[0])));
        // Flipping one bit of the signature must make verification return a nonzero code.
        sig[7] ^= 1;
        assertNotEquals(0, cc.SM2SignVerify(0, pub, 1, null, data, data.length, Arrays.copyOf(sig, sigLen[0])));

        byte[] random1 = new byte[16];
        byte[] random2 = new byte[16];
        assertEquals(0, cc.GenRandom(0, 16, random1));
        assertEquals(0, cc.GenRandom(0, 16, random2));
        // Two draws of 16 bytes must differ.
        assertFalse(Arrays.equals(random1, random2));
    }

    @Test
    public void importCertWithAnSkfEnvelope() throws Exception {
        // Runs the shared envelope import with the PIN, once with 1 and 1025 and once with 2 and
        // 257.
        importEnvelope(cc, "123456", 1, 1025);
        importEnvelope(cc, "123456", 2, 257);
    }

    @Test
    public void sm4AndCardChangeListener() throws Exception {
        byte[] data = "sixteen byte blk".getBytes();
        // A dataLen of 32 with only 16 bytes of input is refused with ret -10001.
        assertEquals(-10001, call(cc, "SM4", "dataIn", data, "dataLen", 32, "flag", 1).getInt("ret"));
        // Data encrypted with kID 8 and then decrypted with kID 9 comes back as the original 16
        // bytes.
        Bundle enc = call(cc, "SM4", "dataIn", data, "dataLen", 16, "flag", 1, "kID", (byte) 8);
        assertEquals(0, enc.getInt("ret"));
        assertFalse(Arrays.equals(data, enc.getByteArray("dataOut")));
        Bundle dec = call(cc, "SM4", "dataIn", enc.getByteArray("dataOut"), "dataLen", 16, "flag", 0, "kID", (byte) 9);
        assertArrayEquals(data, dec.getByteArray("dataOut"));

        List<String> heard = new ArrayList<>();
        Bundle listener = new Bundle();
        listener.putString("method", "SetCardChangeListener");
        // Each message is recorded as what:cardid, with the card id taken from the XDJA_DEVINFO in
        // msg.obj.
        listener.putBinder("Binder", messenger(msg -> heard.add(msg.what + ":"
                + new String(((XDJA_DEVINFO) msg.obj).cardid).trim())).getBinder());
        cc.callMethod(listener);
        // A PIN in a wrong format makes the binder reopen the card; the card id read there is the
        // first that the binder has seen, so it counts as a change.
        assertEquals(-12, cc.VerifyPIN(0, 1, "123".getBytes(), 3));
        // The listener's message is posted to the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1:" + cardId), heard);
        // An unknown method name gives ret -10027 instead of throwing.
        assertEquals(-10027, call(cc, "noSuchMethod").getInt("ret"));
    }
}
