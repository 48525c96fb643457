/*
 * Checks, under Robolectric, the broadcast receivers of the chip processes. A start of the main
 * service makes each chip report a card status, a CC_HANDLE broadcast sets the card SDK's log
 * flag, and media broadcasts drive the status of chip type 2 only while the tfkey chip is enabled.
 * The tests read results back from the application's record of card status broadcasts, so within a
 * test the statuses pile up in the order they were sent.
 */
package com.ralvalor.multichip.process;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanbemex.model.Logger;
import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.multichip.MultiChipService;
import com.ralvalor.multichip.MultiJniApiConfig;
import com.ralvalor.multichip.MultiJniApiConfig.CanUseFlag;
import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.multichip.process.coveredcard.CCJniApiBinderTest;
import com.ralvalor.multichip.process.coveredcard.CCJniApiHandle;
import com.ralvalor.multichip.process.tfcard.TFJniApiBinder;
import com.ralvalor.tmc.TMCAPITest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The chips' processes recover on the main process's start-up broadcast; TF media events. */
@RunWith(RobolectricTestRunner.class)
public class ChipReceiversTest {
    /**
     * The shadow of this application records each broadcast sent through it, and statuses() reads
     * that record back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The card status broadcasts so far, as "chipType:status". */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // The whole record is read each time, so later assertions compare the full history of one
        // test rather than only the newest entry.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (JarMultiChipStatusManager.ACTION_CARD_STATUS.equals(intent.getAction())) {
                // A missing extra reads as 0, so such an intent would appear as "0:0".
                statuses.add(intent.getIntExtra("chipType", 0) + ":" + intent.getIntExtra("status", 0));
            }
        }
        return statuses;
    }

    @Test
    public void startUpBroadcastMakesEachChipProcessLoadItsChip() throws Exception {
        // A new card and a reset covered-card handle are set up before the service starts, so the
        // covered chip has a card to load.
        CCJniApiBinderTest.newCard();
        ChipBinderTest.reset(CCJniApiHandle.class);
        Robolectric.buildService(MultiChipService.class).create(); // the main process starts
        // The chips load asynchronously, so the test waits until types 8, 2 and 1 have each
        // reported status 1; their order is not checked.
        TMCAPITest.await(() -> statuses().containsAll(List.of("8:1", "2:1", "1:1")));
    }

    @Test
    public void ccHandleReceiverSetsTheCardSdksLogFlag() {
        // Setting true and then false shows that each broadcast wrote the flag, rather than a
        // value left over from before.
        for (boolean flag : new boolean[] {true, false}) {
            app.sendBroadcast(new Intent("com.ralvalor.multichip.action.CC_HANDLE").putExtra("method", "SetLogFlag")
                    .putExtra("flag", flag));
            // Registered receivers run on the main looper; idling it delivers the broadcast before
            // the assertion.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(flag, Logger.printLog);
        }
    }

    /** Without the medium's file: URI, as Robolectric registers manifest receivers by action only. */
    private void media(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tfMediaEventsAreHandledOnlyWhileTfkeyIsEnabled() throws Exception {
        // Starting from reset binders means the first mount after enabling adds exactly one
        // status.
        ChipBinderTest.reset();
        MultiJniApiConfig config = MultiJniApiConfig.getInstance(app);
        config.setChipCanUseFlag("tfkey", CanUseFlag.UNABLE);
        media(Intent.ACTION_MEDIA_MOUNTED);
        // While tfkey is UNABLE, a mount sends no card status broadcast at all.
        assertEquals(List.of(), statuses());

        config.setChipCanUseFlag("tfkey", CanUseFlag.ENABLE);
        media(Intent.ACTION_MEDIA_MOUNTED);
        assertEquals(List.of("2:1"), statuses());
        List<Integer> heard = new ArrayList<>();
        // A client messenger is registered so that the eject below can be seen as a proxy-death
        // message delivered to it.
        TFJniApiBinder.getInstance(app).addClientProxy(ChipBinderTest.messenger(msg -> heard.add(msg.what)).getBinder());
        media(Intent.ACTION_MEDIA_REMOVED); // another medium: the TF card still answers
        assertEquals(List.of("2:1"), statuses());
        try {
            // Chip 2 is marked absent so the eject finds no card and broadcasts status -1; the
            // finally block restores it so the later mount sees the card again.
            JNIAPI.setPresent(2, false);
            media(Intent.ACTION_MEDIA_EJECT);
            assertEquals(List.of("2:1", "2:-1"), statuses());
            assertEquals(List.of(SuperJniApiBinder.MSG_CLIENT_PROXY_DEATH), heard);
        } finally {
            JNIAPI.setPresent(2, true);
        }
        // With the card present again, a mount loads it and adds a third status.
        media(Intent.ACTION_MEDIA_MOUNTED);
        assertEquals(List.of("2:1", "2:-1", "2:1"), statuses());
    }
}
