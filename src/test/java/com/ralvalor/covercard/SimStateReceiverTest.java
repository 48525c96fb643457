/*
 * Checks under Robolectric that SimStateReceiver runs its callback once for a SIM_STATE_CHANGED
 * broadcast while the shadowed TelephonyManager reports a ready SIM, not while the SIM is absent,
 * and no longer after unregister.
 */
package com.ralvalor.covercard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A SIM_STATE_CHANGED broadcast calls onSimReady while the SIM is ready, and only then. */
@RunWith(RobolectricTestRunner.class)
public class SimStateReceiverTest {

	@Test
	public void callsBackWhenTheSimIsReady() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A one-element array lets the lambda count calls, since a captured local int could not be
		// changed from inside it.
		int[] calls = new int[1];
		SimStateReceiver receiver = new SimStateReceiver(app, () -> calls[0]++);
		receiver.register();
		// Registering twice must still give a single callback per broadcast: the count after the
		// ready broadcast is 1, not 2.
		receiver.register();

		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		// Broadcasts are delivered on the main looper, so it must be idled before the count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, calls[0]);

		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls[0]);

		// The SIM is still ready here, so a count still at 1 shows the receiver stopped hearing
		// the broadcast.
		receiver.unregister();
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls[0]);
	}
}
