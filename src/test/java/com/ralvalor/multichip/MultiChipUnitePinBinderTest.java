/*
 * Tests the IMultiChipUnitePin binder that the main Service returns when it is bound with that
 * interface's name as the action. Setup resets the singletons, builds the Service, lists the chips
 * through its IGetMultiJniApi binder and keeps the onboard chip's card id and IJniApi.
 * handlePinResult reports a VerifyPIN outcome, and getPin then gives back or withholds the kept
 * PIN. The tests cover which results keep, replace or delete that PIN, which calling uid is
 * refused, the net VHSM's card id and getUsn, and which safepin broadcasts go out.
 */
package com.ralvalor.multichip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import com.ralvalor.datapersistence.DataPersistence;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.param.VhsmInitParam;
import com.ralvalor.multichip.process.ChipBinderTest;
import com.ralvalor.multichip.process.vhsm.net.VhsmInit;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** The unified PIN service that the main Service hands out for its own action, on the onboard chip. */
@RunWith(RobolectricTestRunner.class)
public class MultiChipUnitePinBinderTest {
    private static final byte[] PIN = "111111".getBytes();
    private Application app;
    private IMultiChipUnitePin pins;
    private IJniApi chip;
    private String cardId;

    @Before
    public void bindMainService() throws Exception {
        // Resets the main Service singletons plus the PIN binder, access control and persistence
        // ones, so no PIN kept by an earlier test carries over.
        ChipBinderTest.reset(MultiChipUnitePinBinder.class, AccessControlManager.class, DataPersistence.class);
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MultiChipService.class);
        MultiChipService service = Robolectric.buildService(MultiChipService.class, intent).create().get();
        // Binding with the interface name as the action selects the PIN binder instead of the
        // chip-listing one.
        pins = IMultiChipUnitePin.Stub.asInterface(service.onBind(new Intent(IMultiChipUnitePin.class.getName())));
        SystemClock.sleep(1100); // getMultiJniApi shares one result within a second
        for (Bundle bundle : IGetMultiJniApi.Stub.asInterface(service.onBind(intent)).getMultiJniApi()) {
            JniApiParam param = bundle.getParcelable("JniApiParam");
            // Keeps the chip whose chipType is 1, the onboard chip.
            if (param.chipType == 1) {
                cardId = param.cardId;
                chip = IJniApi.Stub.asInterface(bundle.getBinder("Binder"));
            }
        }
        assertEquals(0, chip.VerifyPIN(0, 1, PIN, PIN.length)); // the chip has all its tries
    }

    /**
     * Reports a VerifyPIN outcome for role 1 as coming from this process's uid and pid, with
     * fromInterface naming the calling API, and returns handlePinResult's own status.
     */
    private int verified(int result, String pin, String fromInterface) throws Exception {
        return pins.handlePinResult(cardId, 1, pin.getBytes(), result, "VerifyPIN", Process.myUid(), Process.myPid(), fromInterface);
    }

    /**
     * Joins getPin's ret and pin, so "-1:null" means no PIN is kept and "0:111111" means that PIN
     * is.
     */
    private String pin() throws Exception {
        Bundle bundle = pins.getPin(cardId, 1);
        return bundle.getInt("ret") + ":" + bundle.getString("pin");
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the safepin actions and strips their 28-character prefix, so each entry
            // reads like SAFEPIN_ADD/1 with the role extra appended.
            if (intent.getAction().startsWith("com.ralvalor.safepin.action.")) {
                actions.add(intent.getAction().substring(28) + "/" + intent.getIntExtra("role", 0));
            }
        }
        return actions;
    }

    @Test
    public void verifiedPinIsKeptWithTheTryCountAndGivenBack() throws Exception {
        assertEquals(0, verified(0, "111111", "JNIAPI"));
        // The try count kept with the PIN must equal the chip's current count for role 1.
        assertEquals(chip.GetPinTryCount(0, 1), SharedPreferencesUtil.getPinTryCount(app, cardId, 1));
        assertEquals("0:111111", pin());

        verified(0, "111111", "JNIAPI"); // the same PIN again: no broadcast
        // A different PIN, even from SkfApi, replaces the kept one and sends SAFEPIN_CHANGED
        // instead of a second ADD.
        verified(0, "222222", "SkfApi");
        assertEquals("0:222222", pin());
        assertEquals("[SAFEPIN_ADD/1, SAFEPIN_CHANGED/1]", broadcasts().toString());
    }

    @Test
    public void cardFaultOrLostTryDeletesThePin() throws Exception {
        verified(0, "111111", "JNIAPI");
        verified(-10, "", "SkfApi"); // only JNIAPI's results count
        verified(-20, "", "JNIAPI"); // not a card fault
        assertEquals("0:111111", pin());
        // -10 from JNIAPI counts as a card fault and deletes the PIN.
        verified(-10, "", "JNIAPI");
        assertEquals("-1:null", pin());

        verified(0, "111111", "JNIAPI");
        verified(4, "", "JNIAPI"); // 4 tries left of 5
        assertEquals("-1:null", pin());

        // A try lost on the chip since the PIN was kept: getPin drops it.
        verified(0, "111111", "JNIAPI");
        // A wrong PIN sent straight to the chip returns the 4 tries left, without any
        // handlePinResult call.
        assertEquals(4, chip.VerifyPIN(0, 1, "999999".getBytes(), 6));
        assertEquals("-1:null", pin());
        // Verifying correctly on the chip restores its tries, but the PIN dropped by getPin stays
        // gone.
        assertEquals(0, chip.VerifyPIN(0, 1, PIN, PIN.length));
        assertEquals("-1:null", pin());
        // Each of the three kept PINs is followed by its own delete, all for role 1.
        assertEquals("[SAFEPIN_ADD/1, SAFEPIN_DEL/1, SAFEPIN_ADD/1, SAFEPIN_DEL/1, SAFEPIN_ADD/1, SAFEPIN_DEL/1]",
                broadcasts().toString());
    }

    @Test
    public void refusedCallerNeitherGetsNorSetsThePin() throws Exception {
        verified(0, "111111", "JNIAPI");
        ShadowBinder.setCallingUid(Process.myUid() + 1000); // a uid with no package
        assertEquals("-1:null", pin());
        // The refused caller gets -1. Its fault report at -10 does not delete the PIN either, as
        // the check after the uid is restored shows.
        assertEquals(-1, verified(0, "222222", "JNIAPI"));
        verified(-10, "", "JNIAPI");
        ShadowBinder.setCallingUid(Process.myUid());
        assertEquals("0:111111", pin());
    }

    @Test
    public void pinResultForTheNetVhsmWhichHasNoChipBinder() throws Exception {
        // The permissions are granted before initVhsm, which is called through the shared main
        // binder's callMethod.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VhsmInitParam user = new VhsmInitParam();
        // Every user field is empty; only the success of initVhsm is checked.
        user.name = user.phone = user.dept = user.signature = user.certSN = new byte[0];
        Bundle init = new Bundle();
        init.putString("method", "initVhsm");
        init.putParcelable("VhsmInitParam", user);
        assertEquals(0, GetMultiJniApiBinder.getInstance(app).callMethod(init).getInt("ret"));
        SystemClock.sleep(1100); // the net VHSM is listed from now on
        String vhsmId = VhsmInit.getNetVhsmCardId();
        // The net VHSM's card id has no chip Binder in the listing, yet handlePinResult must still
        // return 0 for it.
        assertEquals(0, pins.handlePinResult(vhsmId, 1, PIN, 0, "VerifyPIN", Process.myUid(), Process.myPid(), "JNIAPI"));
    }

    @Test
    public void usnForACardIdAndNoneForAnEmptyOne() throws Exception {
        Bundle usn = pins.getUsn(cardId);
        assertEquals(0, usn.getInt("ret"));
        // The USN for the onboard chip's card id is 14 characters long; an empty card id answers
        // ERROR_PARAM.
        assertEquals(14, usn.getString("usn").length());
        assertEquals(MultiChipUnitePinBinder.ERROR_PARAM, pins.getUsn("").getInt("ret"));
    }
}
