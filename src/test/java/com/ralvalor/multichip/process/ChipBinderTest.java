package com.ralvalor.multichip.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.GetMultiJniApiBinder;
import com.ralvalor.multichip.IGetMultiJniApi;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.MultiChipService;
import com.ralvalor.multichip.MultiJniApiConfig;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.board.OnboardJniApiHandle;
import com.ralvalor.multichip.process.tfcard.TFJniApiHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** M5 and M6 on the TF card and the onboard chip (the JNIAPI stand-in), from the main Service's chip Bundles. */
@RunWith(RobolectricTestRunner.class)
public class ChipBinderTest {
    static final byte[] PIN = "111111".getBytes();

    /** Drops the singletons that hold an earlier test's state (Robolectric keeps static state). */
    public static void reset(Class<?>... more) throws Exception {
        List<Class<?>> reset = new ArrayList<>(List.of(GetMultiJniApiBinder.class, MultiJniApiConfig.class,
                TFJniApiHandle.class, OnboardJniApiHandle.class));
        reset.addAll(List.of(more));
        for (Class<?> c : reset) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Binds the main Service afresh, as a client does. */
    public static IGetMultiJniApi bind(Class<?>... more) throws Exception {
        reset(more);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MultiChipService.class);
        return IGetMultiJniApi.Stub.asInterface(
                Robolectric.buildService(MultiChipService.class, intent).create().get().onBind(intent));
    }

    /** Binds the main Service afresh and lists the chips as a client does. */
    public static List<Bundle> chips(Class<?>... more) throws Exception {
        IGetMultiJniApi api = bind(more);
        SystemClock.sleep(1100); // getMultiJniApi shares one result within a second
        return api.getMultiJniApi();
    }

    /** Runs the main looper until done, for at most about 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    public static IJniApi chip(List<Bundle> chips, int chipType) {
        for (Bundle chip : chips) {
            if (((JniApiParam) chip.getParcelable("JniApiParam")).chipType == chipType) {
                return IJniApi.Stub.asInterface(chip.getBinder("Binder"));
            }
        }
        throw new AssertionError("no chip of type " + chipType);
    }

    public static Bundle call(IJniApi chip, String method, Object... keyValues) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                bundle.putInt((String) keyValues[i], (Integer) value);
            } else if (value instanceof Byte) {
                bundle.putByte((String) keyValues[i], (Byte) value);
            } else if (value instanceof String) {
                bundle.putString((String) keyValues[i], (String) value);
            } else {
                bundle.putByteArray((String) keyValues[i], (byte[]) value);
            }
        }
        return chip.callMethod(bundle);
    }

    /** A client's Messenger whose messages go to heard, on the main looper. */
    public static Messenger messenger(Consumer<Message> heard) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.accept(msg);
            }
        });
    }

    static byte[] createFile(IJniApi chip, int fid, int room) throws Exception {
        XDJA_FILE file = new XDJA_FILE();
        file.id = new byte[] {0x0A, (byte) fid};
        file.room = (short) room;
        file.type = 1;
        assertEquals(0, chip.CreateFile(0, file));
        return file.id;
    }

    @Test
    public void tfCardAndOnboardChipRunTheirOperations() throws Exception {
        List<Bundle> chips = chips();
        for (int type : new int[] {2, 1}) {
            IJniApi chip = chip(chips, type);
            XDJA_DEVINFO info = new XDJA_DEVINFO();
            assertEquals(0, chip.GetDevInfo(0, info));
            assertEquals(type == 2 ? "0F0C0A0D000000000000000000000002" : "0B0A0D00000000000000000000000001",
                    new String(info.cardid).trim());
            assertEquals(0, chip.CloseDev(0));
            assertEquals(0, chip.GetDevInfo(0, info)); // the binder opens its device again

            int tries = chip.GetPinTryCount(0, 1);
            assertEquals(tries - 1, chip.VerifyPIN(0, 1, "000000".getBytes(), 6));
            assertEquals(0, chip.VerifyPIN(0, 1, PIN, 6));
            assertEquals(tries, chip.GetPinTryCount(0, 1));

            byte[] fid = createFile(chip, 1, 8);
            XDJA_FILE again = new XDJA_FILE();
            again.id = fid;
            again.room = 8;
            assertEquals(-23, chip.CreateFile(0, again));
            assertEquals(0, chip.WriteFile(0, fid, 2, 3, new byte[] {1, 2, 3}));
            byte[] read = new byte[5];
            assertEquals(0, chip.ReadFile(0, fid, 0, 5, read));
            assertArrayEquals(new byte[] {0, 0, 1, 2, 3}, read);
            assertEquals(-12, chip.ReadFile(0, fid, 4, 5, read));

            byte[] pubFid = createFile(chip, 2, 64);
            byte[] priFid = createFile(chip, 3, 32);
            XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
            assertEquals(0, chip.GenSM2KeyPair(0, pubFid, priFid, pub, null));
            byte[] data = "signed by the chip".getBytes();
            byte[] sig = new byte[64];
            assertEquals(0, chip.SM2Sign(0, pubFid, priFid, 1, data, data.length, sig, new int[1]));
            assertEquals(0, chip.SM2SignVerify(0, new byte[2], 1, pub, data, data.length, sig));
            sig[5] ^= 1;
            assertEquals(1, chip.SM2SignVerify(0, pubFid, 1, null, data, data.length, sig));

            byte[] random1 = new byte[16];
            byte[] random2 = new byte[16];
            assertEquals(0, chip.GenRandom(0, 16, random1));
            assertEquals(0, chip.GenRandom(0, 16, random2));
            assertFalse(Arrays.equals(random1, random2));
        }
    }

    @Test
    public void callMethodMakesContainersAndKeyPairsInThem() throws Exception {
        IJniApi chip = chip(chips(), 1);
        assertEquals(-15, call(chip, "createContainer", "role", 1, "containerId", 4, "pin", "111111").getInt("ret"));
        assertEquals(-15, call(chip, "createContainer", "role", 1, "containerId", 6, "pin", "111111").getInt("ret"));
        assertEquals(9, call(chip, "createContainer", "role", 17, "containerId", 4, "pin", "000000").getInt("ret"));
        assertEquals(0, call(chip, "createContainer", "role", 17, "containerId", 4, "pin", "111111").getInt("ret"));
        assertEquals(0, call(chip, "createContainer", "role", 1, "containerId", 2, "pin", "111111",
                "containerName", "two").getInt("ret"));
        byte[] entry = new byte[5];
        assertEquals(0, chip.ReadFile(0, new byte[] {0, 3}, 2 * 5, 5, entry));
        assertArrayEquals(new byte[] {0, 0x28 + 14, 0, 0x24, 0x40}, entry);
        XDJA_FILE priFile = new XDJA_FILE();
        assertEquals(0, chip.GetFileInfo(0, Arithmetic.getSignPriKeyFid(2), priFile));
        assertEquals(3, priFile.type);
        assertEquals(0x11, priFile.write_Acl);

        assertEquals(0, call(chip, "genSM2KeyPair", "containerId", 2).getInt("ret"));
        byte[] data = "into container 2".getBytes();
        byte[] sig = new byte[64];
        assertEquals(0, chip.SM2Sign(0, Arithmetic.getSignPubKeyFid(2), Arithmetic.getSignPriKeyFid(2), 1, data,
                data.length, sig, new int[1]));
        assertEquals(0, chip.SM2SignVerify(0, Arithmetic.getSignPubKeyFid(2), 1, null, data, data.length, sig));

        assertEquals(0, call(chip, "genRSAKeyPair", "containerId", 2, "bits", 1024).getInt("ret"));
        XDJA_RSA_PUBKEY rsa = new XDJA_RSA_PUBKEY();
        assertEquals(0, chip.ReadRsaPubKey(0, Arithmetic.getSignPubKeyFid(2), rsa));
        assertEquals(1024, rsa.bits);
        assertEquals(65537, rsa.e);
        assertEquals(-10027, call(chip, "noSuchMethod").getInt("ret"));
    }

    @Test
    public void importCertThenClearContainer() throws Exception {
        IJniApi chip = chip(chips(), 2);
        byte[] cert = {0x30, 0x03, 0x02, 0x01, 0x07};
        Object[] request = {"version", 1, "certType", 1, "certAlg", 2, "signCert", cert, "dataType", 2,
                "pin", "111111", "role", 1, "containerNo", 3};
        assertEquals(0, call(chip, "importCert", request).getInt("ret"));
        byte[] read = new byte[16];
        int[] len = new int[1];
        assertEquals(0, chip.ReadCert(0, Arithmetic.getSignCertFid(3), read, len));
        assertEquals(5, len[0]);
        byte[] entry = new byte[5];
        chip.ReadFile(0, new byte[] {0, 3}, 3 * 5, 5, entry);
        assertEquals(0x78, entry[4]); // an SM2 container holding a signature certificate
        request[1] = 2;
        assertEquals(-2002, call(chip, "importCert", request).getInt("ret"));

        assertEquals(0, call(chip, "clearContainer", "containerId", 3, "role", 1, "pin", "111111").getInt("ret"));
        assertEquals(-42, chip.ReadCert(0, Arithmetic.getSignCertFid(3), read, len));
        chip.ReadFile(0, new byte[] {0, 3}, 3 * 5, 5, entry);
        assertArrayEquals(new byte[5], entry);
    }

    @Test
    public void unlockPinUseUsnAndClientProxy() throws Exception {
        IJniApi chip = chip(chips(), 1);
        for (int tries = 9; tries > 0; tries--) {
            assertEquals(tries, chip.VerifyPIN(0, 4, "000000".getBytes(), 6));
        }
        assertEquals(-16, chip.VerifyPIN(0, 4, "000000".getBytes(), 6));
        assertEquals(-12, call(chip, "UnlockPinUseUsn", "role", 4, "usnlockCode", PIN, "newPin", PIN).getInt("ret"));
        assertEquals(0, call(chip, "UnlockPinUseUsn", "role", 4, "usn", "12345678901234".getBytes(),
                "usnlockCode", PIN, "newPin", PIN).getInt("ret"));
        assertEquals(0, chip.VerifyPIN(0, 4, PIN, 6));

        List<Integer> heard = new ArrayList<>();
        Messenger proxy = messenger(msg -> heard.add(msg.what));
        Bundle bundle = new Bundle();
        bundle.putString("method", "SendClientProxy");
        bundle.putBinder("messenger", proxy.getBinder());
        assertEquals(0, chip.callMethod(bundle).getInt("ret"));
        ((SuperJniApiBinder) chip).notifyClientProxyDeath();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SuperJniApiBinder.MSG_CLIENT_PROXY_DEATH), heard);
    }
}
