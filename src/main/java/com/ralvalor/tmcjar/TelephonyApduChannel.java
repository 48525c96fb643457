/*
 * Opens a logical channel to a UICC applet through TelephonyManager and runs the same envelope
 * framing and scramble protocol as the OMAPI channel over it. The constructor opens the channel
 * synchronously but reports the outcome by posting to ChannelHandler, so the callback runs after
 * the constructor returns. The open channel id is saved in default SharedPreferences, so a later
 * open can close a leftover channel first. sendSecure sends every frame through transmitWithLe,
 * which handles 61 and 6C status words, and ensures an IV through initSecureSession before
 * scrambled sends.
 */
package com.ralvalor.tmcjar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

public class TelephonyApduChannel {
    public interface ChannelCallback {
        void onResult(boolean success);
    }

    /**
     * Message 0 reports failure and 1 reports success, the reverse of OmapiApduChannel's
     * constants.
     */
    class ChannelHandler extends Handler {
        final TelephonyApduChannel owner;

        ChannelHandler(TelephonyApduChannel owner) {
            this.owner = owner;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            case 1:
                if (callback != null) {
                    callback.onResult(true);
                }
                return;
            }
        }
    }

    private Context context;
    private TelephonyManager telephony;
    /**
     * -1 means no channel; transmitApdu returns null in that state.
     */
    private int channelId;
    private static byte[] envelopeHeader = { 0x00, (byte)0xE0, 0x00, 0x00 };
    private ChannelCallback callback;
    private SecurityCipher security;
    protected boolean opened;
    /**
     * Initialized before the constructor body, so openChannel can post to it; bound to the
     * constructing thread's Looper.
     */
    private Handler handler = new ChannelHandler(this);

    public TelephonyApduChannel(Context context, String aid, ChannelCallback callback) {
        this.context = context;
        this.callback = callback;
        channelId = -1;
        security = SecurityCipher.getInstance();
        opened = false;
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        openChannel(aid);
    }

    /**
     * Below API 21 the open fails at once. On API 21 the carrier-privilege check is skipped; above
     * it, a missing privilege fails the open.
     */
    private void openChannel(String aid) {
        if (Build.VERSION.SDK_INT < 21) {
            Utils.log("sdk < 21 , not support HS2!");
            Message msg = Message.obtain(handler, 0);
            msg.sendToTarget();
            return;
        }
        if (Build.VERSION.SDK_INT > 21) {
            if (telephony.hasCarrierPrivileges() != true) {
                Utils.log("HS2 privilege failed");
                Message msg = Message.obtain(handler, 0);
                msg.sendToTarget();
                return;
            } else {
                Utils.log("HS2 privilege ok");
                doOpenChannel(aid);
            }
        } else {
            doOpenChannel(aid);
        }
    }

    /**
     * Clears the saved id even when closing throws, so the next open does not retry a failed
     * close.
     */
    public void closeChannel() {
        Utils.log("HS2 close channel");
        if (channelId != -1) {
            try {
                Utils.log("HS2 close channel iccChannelId：" + channelId);
                telephony.iccCloseLogicalChannel(channelId);
            } catch (Exception e) {
                Utils.logStackTrace(e.getStackTrace());
            }
        }
        saveChannelId(-1);
        channelId = -1;
    }

    private void doOpenChannel(String aid) {
        Utils.log("HS2 Open Channel");
        Message msg = Message.obtain(handler, 0);

        try {
            // An id left from an earlier open is closed first; closeChannel also resets the saved
            // value to -1.
            channelId = loadChannelId();
            Utils.log("PreSaveChannelId:" + channelId);
            if (channelId >= 0) {
                closeChannel();
            }

            // Only status 1 (STATUS_NO_ERROR) counts as success. Any other status closes the
            // returned channel and leaves the id at -1.
            IccOpenLogicalChannelResponse response = telephony.iccOpenLogicalChannel(aid);
            int status = response.getStatus();
            int channel = response.getChannel();
            Utils.log("HS2 Open Channel,Status:" + status + "channelid:" + channel);

            if ((response == null) || (status != 1)) {
                if (null != response) {
                    telephony.iccCloseLogicalChannel(response.getChannel());
                    channelId = -1;
                } else {
                    channelId = -1;
                }
            } else {
                channelId = response.getChannel();
                Utils.log("HS2 Channel=" + channelId);
            }
            // Only a successful open is saved and turns the pending failure message into success.
            // An exception leaves the failure message in place.
            if (channelId >= 0) {
                saveChannelId(channelId);
                msg = Message.obtain(handler, 1);
            }

        } catch (Exception e) {
            Utils.logStackTrace(e.getStackTrace());
            channelId = -1;
        }
        msg.sendToTarget();
    }

    /**
     * Splits the APDU into CLA, INS, P1, P2 and P3 as unsigned ints and passes any bytes after the
     * fifth as a hex string. A 5-byte APDU sends no data, with P3 acting as Le. An APDU shorter
     * than 5 bytes, or no channel, gives null.
     */
    public byte[] transmitApdu(byte[] apdu) {
        String response = null;
        if (channelId == -1 || (apdu.length < 5)) {
            return null;
        }
        int cls = 0xff & apdu[0];
        int ins = 0xff & apdu[1];
        int p1 = 0xff & apdu[2];
        int p2 = 0xff & apdu[3];
        int p3 = 0xff & apdu[4];
        String data = null;

        if (apdu.length > 5) {
            byte[] actual = new byte[apdu.length - 5];
            System.arraycopy(apdu, 5, actual, 0, actual.length);
            data = Utils.bytesToHex(actual);
        }
        // An exception leaves response null before it is converted to bytes.
        try {
            response = telephony.iccTransmitApduLogicalChannel(channelId, cls, ins, p1, p2,
                    p3, data);
        } catch (Exception e) {
            Utils.logStackTrace(e.getStackTrace());
        }
        return Utils.hexToBytes(response);
    }

    /**
     * commit writes synchronously, so the id is stored before the open is reported.
     */
    private void saveChannelId(int channel) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("Channel", channel).commit();
    }

    private int loadChannelId() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("Channel", -1);
    }

    /**
     * Handles one ISO 7816-4 follow-up. 61 XX issues GET RESPONSE (00 C0 00 00 XX), and 6C XX
     * resends the first four header bytes with Le XX and no data. The follow-up's reply is
     * returned as is, even if it also asks for more.
     */
    public byte[] transmitWithLe(byte[] apdu) {
        byte[] resp = transmitApdu(apdu);
        if (resp == null) {
            return null;
        }
        if (resp.length == 2 && resp[0] == 0x61) {
            byte[] getResponse = new byte[5];
            getResponse[0] = 0x00;
            getResponse[1] = (byte) 0xc0;
            getResponse[2] = 0x00;
            getResponse[3] = 0x00;
            getResponse[4] = resp[1];
            resp = transmitApdu(getResponse);
        } else if (resp.length == 2 && resp[0] == 0x6c) {
            byte[] retry = new byte[5];
            System.arraycopy(apdu, 0, retry, 0, 4);
            retry[4] = resp[1];
            resp = transmitApdu(retry);
        }
        return resp;
    }

    /**
     * Same handshake as the OMAPI channel: an unscrambled P1 02, P2 00, data 00, with reply bytes
     * 2 to 9 becoming the shared IV.
     */
    protected void initSecureSession() {
        byte[] payload = new byte[1];
        payload[0] = 0;
        byte[] res = sendSecure((byte) 0x02, (byte) 0, payload);
        if (res == null) {
            return;
        }
        security.initWithData(res, 2);
        opened = true;
    }

    /**
     * Same framing and reply handling as OmapiApduChannel.sendSecure, except that every frame goes
     * through transmitWithLe and there is no auto-close check. The data is always copied, so the
     * caller's array is never scrambled.
     */
    public byte[] sendSecure(byte p1, byte p2, byte[] data) {
        byte[] res = null;
        byte[] raw = null;

        if (!opened && p2 != 0) {
            initSecureSession();
        }

        if (p2 != 0x00) {
            raw = new byte[data.length + 1];
            System.arraycopy(data, 0, raw, 0, data.length);
            security.scrambleWithChecksum(raw, (short) 0, (short) (raw.length - 1));
        } else {
            raw = new byte[data.length];
            System.arraycopy(data, 0, raw, 0, data.length);
        }

        int remain = raw.length;
        int index = 0;
        // Frame count rounded up: 251 bytes gives 1 frame, 252 gives 2.
        byte max = (byte) ((raw.length + 0xfa) / 0xfb);
        byte rnd = (byte) (1 + (Math.random() * 0xff));
        byte seq = 1;
        byte[] frame = null;

        // Split the payload into frames of at most 251 data bytes
        while (remain > 0) {
            // Full frames carry 251 data bytes with Lc FF; the last frame's Lc is its length plus
            // the four prefix bytes.
            if (remain > 0xfb) {
                frame = new byte[260];
                System.arraycopy(envelopeHeader, 0, frame, 0, 4);
                frame[2] = p1;
                frame[3] = p2;
                frame[4] = (byte) 0xff;
                frame[5] = rnd;
                frame[6] = max;
                frame[7] = seq;
                frame[8] = (byte) 0xfb;
                System.arraycopy(raw, index, frame, 9, 0xfb);
                index += 0xfb;
                remain -= 0xfb;
                seq += 1;
            } else {
                frame = new byte[remain + 9];
                System.arraycopy(envelopeHeader, 0, frame, 0, 4);
                frame[2] = p1;
                frame[3] = p2;
                frame[4] = (byte) (remain + 4);
                frame[5] = rnd;
                frame[6] = max;
                frame[7] = seq;
                frame[8] = (byte) remain;
                System.arraycopy(raw, index, frame, 9, remain);
                index += remain;
                remain -= remain;
            }

            // Only the last frame's reply is processed.
            res = transmitWithLe(frame);
        }

        // A null reply, or exactly 90 05, gives null. Otherwise the status bytes are stripped;
        // with SW1 63, the rest is fetched once through E2 with Le SW2 and appended.
        if (res != null && (res.length != 2 || res[0] != (byte) 0x90 || res[1] != 5)) {
            byte[] tmp = null;
            // 0x63 status: the rest of the response has to be fetched separately
            if (res[res.length - 2] == 0x63) {
                byte[] first = new byte[res.length - 2];
                System.arraycopy(res, 0, first, 0, res.length - 2);
                byte[] apdu = new byte[5];
                apdu[0] = (byte) 0;
                apdu[1] = (byte) 0xe2;
                apdu[2] = (byte) 0;
                apdu[3] = (byte) 0;
                apdu[4] = res[res.length - 1];
                tmp = transmitWithLe(apdu);
                if (tmp != null && tmp.length > 2) {
                    byte[] second = new byte[tmp.length - 2];
                    System.arraycopy(tmp, 0, second, 0, tmp.length - 2);
                    res = new byte[first.length + second.length];
                    System.arraycopy(first, 0, res, 0, first.length);
                    System.arraycopy(second, 0, res, first.length, second.length);
                } else {
                    return null;
                }
            } else {
                tmp = new byte[res.length - 2];
                System.arraycopy(res, 0, tmp, 0, res.length - 2);
                res = tmp;
            }
        } else {
            return null;
        }

        if (p2 != 0) {
            byte[] result = new byte[res.length - 1];
            // Descrambles from offset 2 and checks the checksum. A mismatch gives null; otherwise
            // the checksum byte is dropped from the returned copy.
            short rs = security.unscrambleAndVerify(res, (short) 2, (short) (res.length - 2));
            if (rs == -1) {
                return null;
            }
            System.arraycopy(res, 0, result, 0, res.length - 1);
            return result;
        } else {
            return res;
        }
    }
}
