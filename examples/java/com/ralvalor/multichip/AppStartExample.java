/*
 * Starts the multi-chip service under Robolectric and uses its binders as a client would. The test
 * waits until three card-status broadcasts from onCreate's start-up have appeared. It then lists
 * the chips, gets random bytes from each chip's binder, queries the unified PIN binder, and sends
 * named calls through callMethod bundles. Each bundle carries a "method" key and its arguments,
 * and the reply is a Bundle holding "ret" and, for some calls, other keys.
 */
package com.ralvalor.multichip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.param.VhsmInitParam;
import com.ralvalor.multichip.param.VhsmServerInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the middleware app as Android does: binds its main Service and calls the binder as a
 * client would, printing what the client gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants the app its permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = new Intent(app, MultiChipService.class);
        // create() runs onCreate, which starts the chip loading that the broadcasts below report.
        MultiChipService service = Robolectric.buildService(MultiChipService.class, intent).create().get();
        // onBind returns the raw binder, and asInterface wraps it as the client-side interface.
        IGetMultiJniApi api = IGetMultiJniApi.Stub.asInterface(service.onBind(intent));

        // MultiChipService.onCreate sent the start-up broadcast: each chip's process loads its chip
        // and tells its card's status.
        List<Intent> statuses = new ArrayList<>();
        // The loop polls up to 1000 times at 20 ms, about 20 s, stopping once three status
        // broadcasts exist. Each pass rebuilds the list from every broadcast sent so far, so
        // clearing it first avoids counting one twice.
        for (int i = 0; i < 1000 && statuses.size() < 3; i++) {
            // Idling runs the work posted to the main looper, and the sleep gives the chip
            // processes time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            statuses.clear();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (JarMultiChipStatusManager.ACTION_CARD_STATUS.equals(sent.getAction())) {
                    statuses.add(sent);
                }
            }
        }
        for (Intent status : statuses) {
            System.out.println("card status: chip type " + status.getIntExtra("chipType", 0) + ", card id "
                    + status.getStringExtra("cardId") + ", status " + status.getIntExtra("status", 0));
        }

        SystemClock.sleep(1100); // getMultiJniApi shares one result within a second
        List<Bundle> chips = api.getMultiJniApi();
        System.out.println("getMultiJniApi(): " + chips.size() + " chips");
        for (Bundle chip : chips) {
            // Each chip's bundle holds its JniApiParam and its own binder under "Binder".
            JniApiParam param = chip.getParcelable("JniApiParam");
            IJniApi binder = IJniApi.Stub.asInterface(chip.getBinder("Binder"));
            byte[] random = new byte[8];
            // Only random.length bytes are asked for, so the 8-byte buffer is filled in full.
            int ret = binder.GenRandom(0, random.length, random);
            System.out.println("  chip type " + param.chipType + ", card id " + param.cardId
                    + ": GenRandom ret " + ret + ", " + new BigInteger(1, random).toString(16));
        }
        // The unified PIN service, bound with its own action: a card's USN.
        IMultiChipUnitePin pins = IMultiChipUnitePin.Stub.asInterface(service.onBind(new Intent(IMultiChipUnitePin.class.getName())));
        // This needs at least one chip; an empty list would throw IndexOutOfBoundsException here.
        String cardId = ((JniApiParam) chips.get(0).getParcelable("JniApiParam")).cardId;
        System.out.println("getUsn " + cardId + ": " + pins.getUsn(cardId).getString("usn"));
        for (String chipName : new String[] {"coveredcard", "tfkey", "onboard", "netVhsm"}) {
            System.out.println("getProvideCardFlag " + chipName + ": " + call(api, "getProvideCardFlag", chipName).getBoolean("flag"));
        }
        // setProvideCard is sent with value UNABLE, and the flag is read again right after so the
        // printed result shows its effect.
        System.out.println("setProvideCard tfkey UNABLE: ret " + call(api, "setProvideCard", "tfkey").getInt("ret")
                + ", tfkey usable: " + call(api, "getProvideCardFlag", "tfkey").getBoolean("flag"));
        // An unknown method name with a null chipName shows what ret comes back for an unhandled
        // call.
        System.out.println("unknown method: ret " + call(api, "noSuchMethod", null).getInt("ret"));

        // The net VHSM: server info (only stored, no network), init with the user, then its id.
        VhsmInitParam user = new VhsmInitParam();
        user.name = "Li Lei".getBytes();
        // The chained assignment makes phone, dept, signature and certSN share one empty array.
        user.phone = user.dept = user.signature = user.certSN = new byte[0];
        Bundle vhsm = new Bundle();
        vhsm.putParcelable("VhsmServerInfo", new VhsmServerInfo("127.0.0.1", "localhost", 8443, 0, 1));
        vhsm.putParcelable("VhsmInitParam", user);
        // The same bundle is reused, so the three calls see the same server info and user and
        // differ only in "method". Only replies that contain cardId print an id.
        for (String method : new String[] {"setServerInfo", "initVhsm", "getVhsmVirtuallyId"}) {
            vhsm.putString("method", method);
            Bundle result = api.callMethod(vhsm);
            System.out.println(method + ": ret " + result.getInt("ret") + (result.containsKey("cardId") ? ", id " + result.getString("cardId") : ""));
        }
    }

    /**
     * This builds a callMethod request; value is always UNABLE, so callers choose only the method
     * and chipName.
     */
    private static Bundle call(IGetMultiJniApi api, String method, String chipName) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putString("chipName", chipName);
        bundle.putString("value", "UNABLE");
        return api.callMethod(bundle);
    }
}
