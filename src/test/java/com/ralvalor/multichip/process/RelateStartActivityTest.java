/*
 * Checks that RelateStartActivity finishes in onCreate in both cases. It calls the client's
 * IRelateStart binder back, with an empty message, only when the intent carries stop=true and a
 * bundle holding that binder under "Binder".
 */
package com.ralvalor.multichip.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.multichip.IRelateStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelateStartActivityTest {

    @Test
    public void stopCallsTheClientBackAndFinishes() {
        List<String> calls = new ArrayList<>();
        Bundle bundle = new Bundle();
        // The callback records each message, so the test can tell whether the activity called back
        // and with what text.
        bundle.putBinder("Binder", new IRelateStart.Stub() {
            @Override
            public void callback(String msg) {
                calls.add(msg);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelateStartActivity.class);
        // Without extras the activity still finishes, and no callback is made.
        RelateStartActivity plain = Robolectric.buildActivity(RelateStartActivity.class, intent).create().get();
        assertTrue(plain.isFinishing());
        assertTrue(calls.isEmpty());

        intent.putExtra("stop", true).putExtra("bundle", bundle);
        assertTrue(Robolectric.buildActivity(RelateStartActivity.class, intent).create().get().isFinishing());
        assertEquals(Collections.singletonList(""), calls);
    }
}
