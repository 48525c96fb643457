/*
 * Opens a logical channel to a secure-element applet through the Open Mobile API and exchanges
 * framed, optionally scrambled command APDUs with it. The constructor binds an SEService, and its
 * serviceConnected callback starts ReaderOpenThread. That thread searches the readers for one that
 * opens the AID and posts the result to OmapiHandler, which stores the SessionHolder and reports
 * to the caller's OmapiCallback. sendSecure splits a payload into envelope frames, scrambling it
 * with the shared SecurityCipher once initSecureSession has loaded an IV, and transmitApdu sends
 * each frame. When SecureSmsClient.allowExtra is set, the session is kept and only the channel is
 * closed after a finished exchange; the next send reopens the channel.
 */
package com.ralvalor.tmcjar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * Serves as the SEService callback. handler, holder and opened are shared between the reader
 * thread's result message, transmitApdu and sendSecure, so transmitApdu returns null until
 * OmapiHandler has stored a holder.
 */
public class OmapiApduChannel implements SEService.CallBack {
    private static final String AID_TAG = "OTI";
    public static final int MSG_SUCCESS = 0;
    public static final int MSG_FAILURE = 1;

    public interface OmapiCallback {
        void onResult(boolean success);
    }

    /**
     * Runs on the thread whose Looper the handler was bound to, so holder is assigned and the
     * callback fires there rather than on ReaderOpenThread.
     */
    class OmapiHandler extends Handler {
        final OmapiApduChannel owner;

        OmapiHandler(OmapiApduChannel owner) {
            this.owner = owner;
        }

        /**
         * MSG_SUCCESS carries the SessionHolder in msg.obj. MSG_FAILURE tears down whatever was
         * opened before reporting false. Any other code is ignored.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SUCCESS:
                owner.holder = (SessionHolder) msg.obj;
                if (owner.callback != null) {
                    owner.callback.onResult(true);
                }
                return;
            case MSG_FAILURE:
                owner.closeChannel();
                if (owner.callback != null) {
                    owner.callback.onResult(false);
                }
                return;
            }
        }
    }

    /**
     * Groups the session and logical channel found by ReaderOpenThread; either may be null while a
     * reader is being tried.
     */
    private class SessionHolder {
        final OmapiApduChannel owner;
        Session session;
        Channel channel;

        public SessionHolder(OmapiApduChannel owner) {
            this.owner = owner;
            session = null;
            channel = null;
        }
    }

    /**
     * Probes the readers off the handler's thread and sends a single message at the end of run:
     * MSG_SUCCESS with a holder, or MSG_FAILURE.
     */
    private class ReaderOpenThread extends Thread {
        final OmapiApduChannel owner;
        private Handler handler;
        private SEService service;
        private String aid;

        public ReaderOpenThread(OmapiApduChannel owner, Handler handler, SEService service,
                String aid) {
            this.owner = owner;
            this.handler = handler;
            this.service = service;
            this.aid = aid;
        }

        /**
         * Closes existing sessions on every reader before probing. Errors are ignored per reader,
         * so one failing reader does not stop the rest.
         */
        private void closeSessions(Reader[] readers) {
            if (null == readers) {
                return;
            }

            Utils.log("close all session");
            for (Reader reader : readers) {
                try {
                    reader.closeSessions();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void run() {
            Reader[] readers = null;

            // Failure is the default message; it is replaced only when a reader yields an open
            // channel.
            Message message = Message.obtain(handler, MSG_FAILURE);
            Utils.log("OMA Open AID=" + aid);

            // Any failure while listing readers leaves readers null, which skips the probe and
            // sends MSG_FAILURE.
            try {
                readers = service.getReaders();
            } catch (NullPointerException e) {
                Utils.logStackTrace(e.getStackTrace());
                readers = null;
            } catch (IllegalArgumentException e) {
                Utils.logStackTrace(e.getStackTrace());
                readers = null;
            } catch (Exception e) {
                Utils.logStackTrace(e.getStackTrace());
                readers = null;
            }

            closeSessions(readers);

            if ((null != readers) && (readers.length > 0)) {
                // One holder is reused across readers; each attempt overwrites its session field.
                SessionHolder holder = new SessionHolder(owner);

                for (int i = 0; i < readers.length; i++) {
                    try {
                        Utils.log(readers[i].getName() + " open session");
                        Session session = readers[i].openSession();
                        holder.session = session;

                        if (session != null) {
                            Utils.log(readers[i].getName() + " open logic channel:" + aid);
                            Channel channel = session.openLogicalChannel(Utils.hexToBytes(aid));
                            holder.channel = channel;
                            // The first reader whose channel is open wins and the loop stops. A
                            // channel that came back already closed is dropped, and the next
                            // reader is tried.
                            if (channel != null && !channel.isClosed()) {
                                Utils.log(readers[i].getName() + " open logic channel success");
                                message = Message.obtain(handler, MSG_SUCCESS, holder);
                                break;
                            } else if (channel != null) {
                                Utils.log(readers[i].getName() + " logic channel closed!!");
                                holder.channel = null;
                            }
                        }
                    } catch (Exception e) {
                        Utils.log(readers[i].getName() + "  open failed!");
                        // On an exception, any channel opened on this reader is closed so it is
                        // not left open while later readers are tried.
                        if (holder.channel != null) {
                            holder.channel.close();
                            holder.channel = null;
                        }
                        Utils.logStackTrace(e.getStackTrace());
                    }
                }
            }
            // Queued to the handler, so the result is processed on the handler's thread.
            message.sendToTarget();
        }
    }

    private Context context;
    /**
     * CLA, INS, P1 and P2 of every envelope frame; sendSecure overwrites P1 and P2 on each call.
     */
    private static byte[] envelopeHeader = { 0x00, (byte)0xE0, 0x00, 0x00 };
    // Placeholder key material
    private static byte[] verifyKey = { 0x00, 0x00, 0x00 };
    private SEService seService;
    /**
     * The field initializer runs before the constructor body, so initService can already post
     * failures. Handler() binds to the constructing thread's Looper.
     */
    private Handler handler = new OmapiHandler(this);
    /**
     * Null until MSG_SUCCESS arrives, and null again after a full-teardown closeChannel.
     */
    private SessionHolder holder;
    private OmapiCallback callback;
    private String aid;
    private SecurityCipher security;
    /**
     * True once initSecureSession has loaded an IV. transmitApdu clears it when it auto-closes the
     * channel, which forces a new IV before the next scrambled send.
     */
    boolean opened;

    /**
     * Returns before the channel exists; the outcome arrives later through callback.
     */
    public OmapiApduChannel(Context context, String aid, OmapiCallback callback) {
        this.context = context;
        this.callback = callback;
        this.aid = aid;
        this.holder = null;
        this.security = SecurityCipher.getInstance();
        opened = false;
        initService();
    }

    /**
     * On success, the SEService constructor reports readiness through serviceConnected. If the
     * constructor throws, failure is posted straight away instead.
     */
    private void initService() {
        Boolean success = false;

        Utils.log("init HS1 Service");
        try {
            seService = new SEService(context, this);
            success = true;
        } catch (SecurityException e) {
            Utils.logStackTrace(e.getStackTrace());
        } catch (Exception e) {
            Utils.logStackTrace(e.getStackTrace());
        }

        if (!success) {
            notifyFailure();
        }
    }

    private void notifyFailure() {
        Message msg = Message.obtain(handler, MSG_FAILURE);
        msg.sendToTarget();
    }

    /**
     * Called by SEService once bound. A null service is reported as failure; otherwise reader
     * probing starts on a new thread.
     */
    public void serviceConnected(SEService service) {
        seService = service;
        if (service != null) {
            new ReaderOpenThread(this, handler, service, aid).start();
        } else {
            notifyFailure();
        }
    }

    /**
     * Treats a missing holder or channel as closed, so callers need no null checks.
     */
    public boolean isChannelClosed() {
        if (holder != null && holder.channel != null) {
            return holder.channel.isClosed();
        } else {
            return true;
        }
    }

    /**
     * With allowExtra false this is a full teardown: the channel is closed, session and holder are
     * dropped, and the service is shut down. With allowExtra true only the channel is closed and
     * nulled; the session and service are kept so transmitApdu can reopen a channel on the same
     * session.
     */
    public void closeChannel() {
        Utils.log("HS1 close channel");
        try {
            if (seService != null && seService.isConnected()) {
                if (holder != null) {
                    if (isChannelClosed() == false) {
                        holder.channel.close();
                    }

                    if (SecureSmsClient.allowExtra == false) {
                        holder.session = null;
                    }
                    holder.channel = null;
                }

                if (SecureSmsClient.allowExtra == false) {
                    seService.shutdown();
                }
            }
        } catch (Exception e) {
            Utils.logStackTrace(e.getStackTrace());
        }

        // Runs even if the steps above threw, so in full-teardown mode holder and seService end up
        // null in every case.
        if (SecureSmsClient.allowExtra == false) {
            holder = null;
            seService = null;
        }
    }

    /**
     * Judges from the frame just sent whether it can end an exchange. An E0 frame with P2 0 gives
     * false, an E2 fetch with P1 and P2 0 gives true, an E0 frame whose count byte (6) differs
     * from its sequence byte (7) gives false, and anything else gives true. Example: two scrambled
     * frames carry count 2, so seq 1 returns false and seq 2 returns true.
     */
    private boolean isExemptCommand(byte[] command) {
        if (command == null) {
            return true;
        }

        if (command[1] == (byte) 0xe0 && command[3] == 0x00) {
            return false;
        } else if (command[1] == (byte) 0xe2 && command[3] == 0x00 && command[2] == 0x00) {
            return true;
        } else if (command[1] == (byte) 0xe0 && command[6] != command[7]) {
            return false;
        }

        return true;
    }

    /**
     * Returns false when byte 1 of the data is A4, D6 or B0, or is C6 or C8 with byte 2 equal to 1
     * or 2. Any other data, and null, returns true.
     */
    private boolean isSensitiveCommand(byte[] command) {
        if (command == null) {
            return true;
        }

        if (command[1] == (byte) 0xa4 || command[1] == (byte) 0xd6 || command[1] == (byte) 0xb0
                || (command[1] == (byte) 0xc6 && (command[2] == (byte) 1 || command[2] == (byte) 2))
                || (command[1] == (byte) 0xc8 && (command[2] == (byte) 1 || command[2] == (byte) 2))) {
        } else {
            return true;
        }

        return false;
    }

    /**
     * True for exactly the two bytes 90 05. False when SW1 (the second-to-last byte) is 63,
     * meaning sendSecure still has to fetch more. True for any other status.
     */
    private boolean isEndOfSequence(byte[] response) {
        if (response.length == 2 && response[0] == (byte) 0x90 && response[1] == 5) {
            return true;
        } else if (response[response.length - 2] == 0x63) {
        } else {
            return true;
        }
        return false;
    }

    /**
     * Sends one APDU and returns the raw response including its status bytes. Returns null when no
     * channel is available or the transmit throws before a reply. sensitive is the payload copy
     * that sendSecure passes for scrambled sends, and null otherwise.
     */
    public byte[] transmitApdu(byte[] apdu, byte[] sensitive) {
        byte[] response = null;

        try {
            // In keep-session mode, a channel closed earlier is reopened on the stored session
            // with up to three attempts; if all of them return null, the send is abandoned.
            if (SecureSmsClient.allowExtra == true && holder != null && holder.channel == null) {
                for (int i = 0; i < 3; i++) {
                    holder.channel = holder.session.openLogicalChannel(Utils.hexToBytes(aid));
                    if (holder.channel != null) {
                        Utils.log(" open logic channel success");
                        break;
                    }
                }

                if (holder.channel == null) {
                    return null;
                }
            }

            if (holder != null && holder.channel != null) {
                Utils.log("HS1 send:" + HexDump.toHexString(apdu));
                response = holder.channel.transmit(apdu);
                Utils.log("HS1 recv:" + HexDump.toHexString(response));
                // All three checks must pass for the exchange to count as finished. The channel is
                // then closed and opened is cleared, so the next scrambled send starts with a
                // fresh initSecureSession.
                if (SecureSmsClient.allowExtra == true && this.isExemptCommand(apdu)
                        && isSensitiveCommand(sensitive)
                        && isEndOfSequence(response)) {
                    closeChannel();
                    opened = false;
                }
            }
        } catch (IOException e) {
            Utils.logStackTrace(e.getStackTrace());
        } catch (IllegalArgumentException e) {
            Utils.logStackTrace(e.getStackTrace());
        } catch (Exception e) {
            Utils.logStackTrace(e.getStackTrace());
        }

        return response;
    }

    /**
     * Sends the unscrambled request P1 02, P2 00, data 00 and takes reply bytes 2 to 9 as the
     * cipher IV. On a null reply, opened stays false: the current send goes on with the previous
     * IV, and the next scrambled send retries the handshake.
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
     * Frames data into one or more E0 envelope APDUs, sends them in order, and returns the reply
     * payload without status bytes, or null. P2 0 sends the data as is. Any other P2 first ensures
     * an IV, scrambles the data with an appended checksum byte, then verifies that byte in the
     * reply and strips it.
     */
    public byte[] sendSecure(byte p1, byte p2, byte[] data) {
        byte[] res = null;
        byte[] raw = null;
        byte[] sensitive = null;

        // initSecureSession itself calls sendSecure with P2 0, so this check does not recurse.
        if (opened == false && p2 != 0x00) {
            initSecureSession();
        }

        if (p2 != 0x00) {
            // This copy keeps a trailing zero byte and is used only for transmitApdu's close
            // check.
            sensitive = new byte[data.length + 1];
            System.arraycopy(data, 0, sensitive, 0, data.length);

            raw = new byte[data.length + 1];
            System.arraycopy(data, 0, raw, 0, data.length);
            // raw gets one spare byte because scrambleWithChecksum writes the checksum just past
            // the scrambled range.
            security.scrambleWithChecksum(raw, (short) 0, (short) (raw.length - 1));
        } else {
	        // Unscrambled sends use the caller's array directly, which is only read.
	        raw = data;
        }

        int remain = raw.length;
        int index = 0;
        // The frame count, raw.length / 251 rounded up. Example: 300 bytes gives (300 + 250) / 251
        // = 2 frames, of 251 and 49 bytes.
        byte max = (byte) ((raw.length + 0xfa) / 0xfb);
        // A nonzero tag for this call, between 1 and 255, repeated in byte 5 of every frame of the
        // payload.
        byte rnd = (byte) (1 + (Math.random() * 0xff));
        byte seq = 1;
        byte[] frame = null;

        // Split the payload into frames of at most 251 data bytes
        while (remain > 0) {
            // A full frame is 260 bytes: 4 header bytes, Lc FF, then tag, count, sequence and
            // length, then 251 data bytes. Lc 255 covers the 4 prefix bytes plus the 251 data
            // bytes.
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
                // Lc also counts the four prefix bytes; for the 49-byte tail above, Lc is 53 and
                // the frame is 58 bytes.
                frame[4] = (byte) (remain + 4);
                frame[5] = rnd;
                frame[6] = max;
                frame[7] = seq;
                frame[8] = (byte) remain;
                System.arraycopy(raw, index, frame, 9, remain);
                index += remain;
                remain -= remain;
            }

            // Only the reply to the last frame is kept; earlier replies are overwritten unchecked.
            res = transmitApdu(frame, sensitive);
        }

        // A null reply, or exactly the two bytes 90 05, gives null. Any other reply has its two
        // status bytes removed.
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
                tmp = transmitApdu(apdu, null);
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

        if (p2 != 0x00) {
            byte[] result = new byte[res.length - 1];
            // Descrambles from offset 2, leaving the first two reply bytes as received, and checks
            // the trailing checksum over that range. On a match, the checksum byte is dropped from
            // the returned copy.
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
