/*
 * Exercises the net VHSM chip through the main service's IGetMultiJniApi binder. Each call builds
 * a Bundle with a method name, type 1, the current path and one parcelable, marshals it through a
 * Parcel as a client's Bundle would be, and passes it to callMethod. The tests show that the
 * virtual id follows from the server info and init data, that state is kept per custom path, and
 * that getMultiJniApi lists the chip with its id only after phone and storage permissions are
 * granted. Each test starts with a new NetVhsmJniApi and a new temporary folder as its path.
 */
package com.ralvalor.multichip.process.vhsm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.ralvalor.multichip.IGetMultiJniApi;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.param.VhsmInitParam;
import com.ralvalor.multichip.param.VhsmServerInfo;
import com.ralvalor.multichip.process.ChipBinderTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The net VHSM chip through the main Service's GetMultiJniApiBinder.callMethod. */
@RunWith(RobolectricTestRunner.class)
public class NetVhsmProcessProviderTest {
    private Application app;
    private IGetMultiJniApi api;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String path;

    @Before
    public void bindMainService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = ChipBinderTest.bind();
        // Replacing the static instance drops any state left by earlier tests.
        NetVhsmJniApi.jniapi = new NetVhsmJniApi(); // the net VHSM's process starts afresh
        // Each test's path is a new temporary folder, which the rule deletes afterwards.
        path = folder.getRoot().getPath();
    }

    /** Calls the method with the Bundle marshalled as a client's Bundle crosses the binder. */
    private Bundle call(String method, String key, Parcelable value) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putInt("type", 1);
        bundle.putString("path", path);
        bundle.putParcelable(key, value);
        // Writing the Bundle to a Parcel and reading it back makes the service receive
        // unmarshalled copies, as it would in a real binder call, instead of the test's own
        // objects.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        Bundle sent = parcel.readBundle();
        parcel.recycle();
        return api.callMethod(sent);
    }

    private static VhsmInitParam user() {
        VhsmInitParam param = new VhsmInitParam();
        // Every init in these tests sends the same user data, so the id can change only with the
        // server info and the path.
        param.initType = 1;
        param.name = "Li Lei".getBytes();
        param.phone = "13800000000".getBytes();
        param.dept = "R&D".getBytes();
        param.signature = new byte[0];
        param.certSN = "0A1B".getBytes();
        return param;
    }

    private String initOn(int port) throws Exception {
        // Server info is set before init, then the id is read back; an empty id means this path
        // has not been initialised.
        assertEquals(0, call("setServerInfo", "VhsmServerInfo", new VhsmServerInfo("127.0.0.1", "localhost", port, 0, 1)).getInt("ret"));
        assertEquals(0, call("initVhsm", "VhsmInitParam", user()).getInt("ret"));
        return call("getVhsmVirtuallyId", "", null).getString("cardId");
    }

    @Test
    public void serverInfoAndInitGiveTheVirtualIdThatFollowsFromThem() throws Exception {
        String id = initOn(8443);
        // The id is 32 uppercase hex digits.
        assertTrue(id, id.matches("[0-9A-F]{32}"));
        // Moving to port 9443 changes the id, and initialising again on 8443 restores the first
        // id, so the same inputs give the same id.
        assertEquals(0, call("updateServerInfo", "VhsmServerInfo", new VhsmServerInfo("", "localhost", 9443, 1, 1)).getInt("ret"));
        String onOtherServer = call("getVhsmVirtuallyId", "", null).getString("cardId");
        assertNotEquals(id, onOtherServer);
        assertEquals(id, initOn(8443));
    }

    @Test
    public void customPathKeepsTheStateOfEachPath() throws Exception {
        String first = path;
        // Selecting a path stores it under "path" in the net_vhsm preferences.
        assertEquals(0, call("SetvhsmCustomPath", "", null).getInt("ret"));
        assertEquals(first, app.getSharedPreferences("net_vhsm", Context.MODE_PRIVATE).getString("path", null));
        String id = initOn(8443);
        path = folder.newFolder().getPath();
        assertEquals(0, call("SetvhsmCustomPath", "", null).getInt("ret"));
        // On a new folder nothing has been initialised, so the id reads as empty; switching back
        // to the first path restores that path's id.
        assertEquals("", call("getVhsmVirtuallyId", "", null).getString("cardId"));
        assertNotEquals(id, initOn(9443));
        path = first;
        assertEquals(0, call("SetvhsmCustomPath", "", null).getInt("ret"));
        assertEquals(id, call("getVhsmVirtuallyId", "", null).getString("cardId"));
    }

    @Test
    public void chipIsListedWithItsIdOnlyWithPhoneAndStoragePermissions() throws Exception {
        String id = initOn(8443);
        // Waiting over a second stops the next getMultiJniApi call from returning the earlier
        // shared result.
        SystemClock.sleep(1100); // getMultiJniApi shares one result within a second
        // Without the permissions, no entry with this id and chip type 32 is listed.
        assertFalse(listedIds().contains(id + "/32"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemClock.sleep(1100);
        assertTrue(listedIds().contains(id + "/32"));
    }

    private List<String> listedIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (Bundle chip : api.getMultiJniApi()) {
            JniApiParam param = chip.getParcelable("JniApiParam");
            // Entries are written as cardId/chipType, the same form as the id + "/32" the test
            // looks for.
            ids.add(param.cardId + "/" + param.chipType);
        }
        return ids;
    }
}
