/*
 * Drives the main Service's IGetMultiJniApi binder as a client would. Each test binds a fresh one
 * through ChipBinderTest.bind, then waits past the one-second window in which getMultiJniApi
 * shares its result. Discovery is checked through the card ids that answer, the card types saved
 * for them, makeByType and the messages GetAllAsync sends. setProvideCard is checked for its
 * effect on the TF card's provider component, the flag and the listing, and for its error codes.
 * callMethod's SpiConfig, CcSetLogFlag and unknown methods are checked by their ret.
 */
package com.ralvalor.multichip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.SystemClock;

import com.lanbemex.model.Logger;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.ChipBinderTest;
import com.ralvalor.multichip.process.tfcard.TFProcessProvider;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;
import com.ralvalor.tmc.TMCAPITest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetMultiJniApiBinderTest {
    private Application app;
    private IGetMultiJniApi api;

    @Before
    public void bindMainService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = ChipBinderTest.bind();
        SystemClock.sleep(1100); // getMultiJniApi shares one result within a second
    }

    /**
     * Card ids as the chips report them; the TF card's type is saved as 2 and the onboard chip's
     * as 1.
     */
    private static final String TF = "0F0C0A0D000000000000000000000002";
    private static final String ONBOARD = "0B0A0D00000000000000000000000001";

    /**
     * Builds the method, chipName and value Bundle that callMethod's named methods read; a null
     * value is stored as a null string.
     */
    private Bundle call(String method, String chipName, String value) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putString("chipName", chipName);
        bundle.putString("value", value);
        return api.callMethod(bundle);
    }

    @Test
    public void discoveryListsUsableChipsSavesTheirIdsAndMakesByType() throws Exception {
        // The TF card and the onboard chip answer; the covered card has no SMS and contacts permissions.
        List<String> ids = new ArrayList<>();
        for (Bundle chip : api.getMultiJniApi()) {
            ids.add(((JniApiParam) chip.getParcelable("JniApiParam")).cardId);
        }
        // Sorting removes any dependence on the order in which the chips answer.
        Collections.sort(ids);
        assertEquals(List.of(ONBOARD, TF), ids);
        // The test polls until both card types are saved rather than reading them once, since they
        // may be written after getMultiJniApi returns.
        TMCAPITest.await(() -> SharedPreferencesUtil.getCardType(app, TF) == 2
                && SharedPreferencesUtil.getCardType(app, ONBOARD) == 1);

        Bundle byType = new Bundle();
        byType.putString("method", "makeByType");
        byType.putInt("cardType", 1);
        // makeByType returns the chip Bundles under BundleList, and for cardType 1 the first one
        // is the onboard chip.
        List<Bundle> made = api.callMethod(byType).getParcelableArrayList("BundleList");
        assertEquals(ONBOARD, ((JniApiParam) made.get(0).getParcelable("JniApiParam")).cardId);

        List<Integer> whats = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        };
        Bundle async = new Bundle();
        async.putString("method", "GetAllAsync");
        // GetAllAsync answers through the Messenger passed under Binder, so its messages reach the
        // handler on the main looper.
        async.putBinder("Binder", new Messenger(handler).getBinder());
        assertEquals(0, api.callMethod(async).getInt("ret"));
        TMCAPITest.await(() -> whats.contains(2));
        // The order is checked exactly: two messages with what 1, then the single what 2 the await
        // waited for.
        assertEquals("[1, 1, 2]", whats.toString());
    }

    @Test
    public void setProvideCardSwitchesTheChipsProcessAndListing() throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName tfProvider = new ComponentName(app, TFProcessProvider.class);

        // UNABLE disables the TF card's provider component, the flag reads false and the listing
        // drops to one chip.
        assertEquals(0, call("setProvideCard", "tfkey", "UNABLE").getInt("ret"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(tfProvider));
        assertFalse(call("getProvideCardFlag", "tfkey", null).getBoolean("flag"));
        assertEquals(1, api.getMultiJniApi().size()); // the onboard chip

        assertEquals(0, call("setProvideCard", "tfkey", "ENABLE").getInt("ret"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(tfProvider));
        // Waits past the sharing window so the listing is computed again rather than taken from
        // the earlier call's result.
        SystemClock.sleep(1100);
        assertEquals(2, api.getMultiJniApi().size());

        // Another value goes back to MultiCard.properties (tfkey=true).
        call("setProvideCard", "tfkey", "UNABLE");
        // DEFAULT, coming after UNABLE, must enable the component again and make the flag read
        // true.
        assertEquals(0, call("setProvideCard", "tfkey", "DEFAULT").getInt("ret"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(tfProvider));
        assertTrue(call("getProvideCardFlag", "tfkey", null).getBoolean("flag"));

        // An empty chipName is refused with -10000.
        assertEquals(-10000, call("setProvideCard", "", "ENABLE").getInt("ret"));
        // A calling uid other than the test's own is refused with -10028, both when setting and
        // when reading the flag.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertEquals(-10028, call("setProvideCard", "tfkey", "UNABLE").getInt("ret"));
        assertEquals(-10028, call("getProvideCardFlag", "tfkey", null).getInt("ret"));
    }

    @Test
    public void chipMethodsReachTheirChips() throws Exception {
        Bundle spi = new Bundle();
        spi.putString("method", "SpiConfig");
        // The speed is the same on every call; only spiconfig_support_chiptype changes which chip
        // is asked.
        spi.putInt("spi_speed", 8000000);
        spi.putInt("spiconfig_support_chiptype", 1);
        assertEquals(0, api.callMethod(spi).getInt("ret")); // the onboard chip's process hands the settings on
        spi.putInt("spiconfig_support_chiptype", 2);
        assertEquals(0, api.callMethod(spi).getInt("ret"));
        spi.putInt("spiconfig_support_chiptype", 8);
        // Type 64 gets no Bundle at all, unlike type 8, which answers -10027.
        assertEquals(-10027, api.callMethod(spi).getInt("ret")); // the covered card has no SPI
        spi.putInt("spiconfig_support_chiptype", 64);
        assertNull(api.callMethod(spi));
        Bundle logFlag = new Bundle();
        logFlag.putString("method", "CcSetLogFlag");
        // Logger.printLog must follow the flag both ways, so switching logging off is checked too.
        for (boolean flag : new boolean[] {true, false}) {
            logFlag.putBoolean("flag", flag);
            assertEquals(0, api.callMethod(logFlag).getInt("ret"));
            assertEquals(flag, Logger.printLog); // the covered card's SDK logs or not
        }
        // An unknown method name answers -10027 here as well.
        assertEquals(-10027, call("noSuchMethod", null, null).getInt("ret"));
    }
}
