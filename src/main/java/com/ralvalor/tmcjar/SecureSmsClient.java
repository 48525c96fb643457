/*
 * Chooses one of three transports to a SIM applet and exposes one send call over whichever opened.
 * The constructor reads device info, then tries the slot-based telephony channel, on its failure
 * callback the OMAPI channel, and on that failure the SMS-storage channel, each step gated by a
 * static allow flag. A success callback records its mode in state, which send uses for routing.
 * Every outcome reaches the ReadyListener through MessageHandler, so onReady runs on the handler's
 * looper thread rather than inside the transport callbacks.
 */
package com.ralvalor.tmcjar;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

public class SecureSmsClient {

    /**
     * -1 means no channel is open; only a success callback sets a MODE_ value, close resets it,
     * and send returns null while it is -1.
     */
    private int state = -1;

    private Context context;
    private String aid;

    public static final int MODE_PRIMARY = 0;
    public static final int MODE_SECONDARY = 1;
    public static final int MODE_TERTIARY = 2;
    public static final byte VERSION = 2;

    /**
     * Application identifier handed to both APDU channels by every instance.
     */
    private static String defaultAid = "78646A61006D696D6F00000000000101";
    /**
     * Static, so shared by all instances; checkSdk clears allowPrimary and allowSlotBased on old
     * SDKs, and those changes persist for later instances in the same process.
     */
    public static boolean allowPrimary = true;
    public static boolean allowSlotBased = true;
    public static boolean allowLegacy = true;
    public static boolean allowExtra = true;

    /**
     * Filled by checkSdk in the constructor; startPrimaryChannel dereferences manufacturer, so it
     * can only run after checkSdk.
     */
    public static String model;
    public static String manufacturer;
    public static int sdkVersion;

    private SmsDataChannel legacyClient;
    private OmapiApduChannel primaryClient;
    private TelephonyApduChannel slotClient;

    private ReadyListener listener;
    /**
     * Built with the default Handler constructor, so it binds to the constructing thread's Looper;
     * the constructor must run on a thread that has one, since it may post a failure before
     * returning.
     */
    private Handler handler = new MessageHandler(this);

    public SecureSmsClient(Context context, ReadyListener listener) {
        this.context = context;
        this.aid = defaultAid;
        this.listener = listener;
        // On failure no channel is created, state stays -1 and the listener hears onReady(false)
        // later through the handler.
        if (!checkSdk()) {
            CommonUtils.logError("SDK too low, Not support!!!");
            handler.sendEmptyMessage(MESS_TYPE_FAIL);
            return;
        }
        // Only a SIM status of 0 starts the channel chain; any other value reports failure.
        if (CommonUtils.getSimStatus(context) == 0) {
            startChannel();
        } else {
            CommonUtils.logDebug("no sim");
            handler.sendEmptyMessage(MESS_TYPE_FAIL);
        }
    }

    public int getState() {
        return this.state;
    }

    /**
     * Falls to the SMS-storage channel when OMAPI is disallowed, unsupported, or the lower-cased
     * manufacturer contains the excluded substring.
     */
    private void startPrimaryChannel() {
        if (allowPrimary && CommonUtils.isChannelSupported(this.context)) {
            if (!manufacturer.toLowerCase().contains("asus")) {
                // The outcome arrives later through PrimaryCallback; this method returns before it
                // is known.
                primaryClient = new OmapiApduChannel(context, aid, new PrimaryCallback(this));
                return;
            }
        }
        startLegacyChannel();
    }

    /**
     * First step of the fallback chain; SlotCallback moves on to startPrimaryChannel if this
     * channel fails.
     */
    private void startChannel() {
        if (allowSlotBased) {
            slotClient = new TelephonyApduChannel(context, aid, new SlotCallback(this));
            return;
        }
        startPrimaryChannel();
    }

    private void startLegacyChannel() {
        if (allowLegacy) {
            legacyClient = new SmsDataChannel(context, new SmsChannelCallback(this));
            return;
        }
        // With the SMS channel disallowed nothing is left to try, so the listener gets
        // onReady(false).
        CommonUtils.logDebug("Not Support");
        handler.sendEmptyMessage(MESS_TYPE_FAIL);
    }

    public void close() {
        // Only the two APDU channels are closed; the SMS-storage channel object stays, but state
        // -1 makes send return null for every mode.
        if (primaryClient != null) {
            primaryClient.closeChannel();
        }
        if (slotClient != null) {
            slotClient.closeChannel();
        }
        state = -1;
    }

    /**
     * Routes the buffer to the channel matching state, always with class byte 0x02 and flag 0x01;
     * returns null when no mode is active or that channel field is null, so callers must check for
     * null.
     */
    public byte[] send(byte[] buffer) {
        switch (state) {
            case MODE_PRIMARY:
                if (primaryClient != null) {
                    return primaryClient.sendSecure((byte) 0x02, (byte) 0x01, buffer);
                }
                return null;

            case MODE_SECONDARY:
                if (slotClient != null) {
                    return slotClient.sendSecure((byte) 0x02, (byte) 0x01, buffer);
                }
                return null;

            case MODE_TERTIARY:
                if (legacyClient != null) {
                    return legacyClient.sendData((byte) 0x02, (byte) 0x01, buffer);
                }
                return null;
        }
        return null;
    }

    /**
     * Returns false only below SDK 20, which aborts construction; SDK 20 passes but disables the
     * slot-based channel, which needs 21, so the chain starts at OMAPI.
     */
    private boolean checkSdk() {
        boolean result = true;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < 20) {
            allowPrimary = false;
            result = false;
        }
        if (sdkVersion < 21) {
            allowSlotBased = false;
        }
        CommonUtils.logDebug("Modal=" + model);
        CommonUtils.logDebug("SDK=" + sdkVersion);
        return result;
    }

    private static final int MESS_TYPE_SUCCESS = 0;
    private static final int MESS_TYPE_FAIL = 1;

    public interface ReadyListener {
        void onReady(boolean ready);
    }

    class MessageHandler extends Handler {

        SecureSmsClient owner;

        MessageHandler(SecureSmsClient owner) {
            this.owner = owner;
        }

        public void handleMessage(Message msg) {
            CommonUtils.logDebug("Message What=" + msg.what);
            // Code 0 means a channel opened and 1 means every allowed attempt failed; other codes
            // are ignored.
            switch (msg.what) {
                case MESS_TYPE_SUCCESS:
                    if (this.owner.listener != null) {
                        this.owner.listener.onReady(true);
                    }
                    return;
                case MESS_TYPE_FAIL:
                    if (this.owner.listener != null) {
                        this.owner.listener.onReady(false);
                    }
                    return;
                default:
            }
        }
    }

    class PrimaryCallback implements OmapiApduChannel.OmapiCallback {

        SecureSmsClient owner;

        PrimaryCallback(SecureSmsClient owner) {
            this.owner = owner;
        }

        @Override
        public void onResult(boolean success) {
            if (success) {
                // Setting the mode before posting means send already routes to this channel when
                // onReady(true) runs.
                this.owner.state = MODE_PRIMARY;
                Message.obtain(this.owner.handler, MESS_TYPE_SUCCESS).sendToTarget();
                return;
            }
            // The failed channel is closed and dropped so close and send cannot reach it, then the
            // SMS-storage channel is tried if allowed.
            this.owner.primaryClient.closeChannel();
            this.owner.primaryClient = null;
            if (SecureSmsClient.allowLegacy) {
                this.owner.startLegacyChannel();
                return;
            }
            CommonUtils.logDebug("Not Support");
            Message.obtain(this.owner.handler, MESS_TYPE_FAIL).sendToTarget();
        }
    }

    class SlotCallback implements TelephonyApduChannel.ChannelCallback {

        SecureSmsClient owner;

        SlotCallback(SecureSmsClient owner) {
            this.owner = owner;
        }

        @Override
        public void onResult(boolean success) {
            if (success) {
                this.owner.state = MODE_SECONDARY;
                Message.obtain(this.owner.handler, MESS_TYPE_SUCCESS).sendToTarget();
                return;
            }
            // A failed slot channel falls through to OMAPI, which may in turn fall through to the
            // SMS channel.
            this.owner.slotClient.closeChannel();
            this.owner.slotClient = null;
            this.owner.startPrimaryChannel();
        }
    }

    class SmsChannelCallback implements SmsDataChannel.StatusListener {

        SecureSmsClient owner;

        SmsChannelCallback(SecureSmsClient owner) {
            this.owner = owner;
        }

        @Override
        public void onResult(boolean result) {
            if (result) {
                this.owner.state = MODE_TERTIARY;
                Message.obtain(this.owner.handler, MESS_TYPE_SUCCESS).sendToTarget();
            } else {
                // Last link of the chain, so failure here goes straight to the listener.
                this.owner.legacyClient = null;
                CommonUtils.logDebug("Not Support");
                Message.obtain(this.owner.handler, MESS_TYPE_FAIL).sendToTarget();
            }
        }
    }
}
