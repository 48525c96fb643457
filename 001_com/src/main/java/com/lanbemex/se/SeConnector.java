/*
 * Opens a logical channel to an applet through the Open Mobile API and sends APDUs over it. The
 * constructor starts an SEService. When the service connects, a worker thread tries each reader in
 * turn and posts the first session and channel that open. The handler stores them and gives the
 * channel, or null on failure, to the ChannelCallback on its own thread. transmitBytes and
 * transmitHex use the stored channel. An IllegalArgumentException during a send triggers
 * openChannel, which reopens synchronously, and on success the send is repeated.
 */
package com.lanbemex.se;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SeConnector implements SEService.CallBack {

    private static final int MSG_CLEAR = 0;
    private static final int MSG_CHANNEL_OPENED = 1;

    private Context context;
    private ChannelCallback callback = null;
    private SEService seService = null;
    private byte aid[] = null;
    private Session session = null;
    private Channel channel = null;

    /**
     * Carries the session and channel from the worker thread to the handler in one message object.
     */
    private class ChannelHolder {
        Session session = null;
        Channel channel = null;
    }

    private StringBuilder logBuffer = new StringBuilder();
    /**
     * Bound to the constructing thread's Looper. Both outcomes end in callback.onChannel, so the
     * callback always runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR:
                    notifyChannel(null);
                    break;

                case MSG_CHANNEL_OPENED:
                    ChannelHolder channelHolder = (ChannelHolder) msg.obj;
                    session = channelHolder.session;
                    channel = channelHolder.channel;
                    notifyChannel(channel);
                    break;
            }
        }
    };

    private void logDebug(String msg) {
        Log.d("SC", msg);
    }

    public String getLogBuffer() {
        return logBuffer.toString();
    }


    public SeConnector(Context context, byte aid[], ChannelCallback callback) {
        this.context = context;
        this.callback = callback;
        this.aid = aid;
        connect();
    }

    /**
     * A failure while constructing SEService is reported as a null channel through the handler,
     * not thrown to the caller.
     */
    private void connect() {
        try {
            seService = new SEService(context, this);
        } catch (java.lang.SecurityException securityException) {
            Message.obtain(handler, MSG_CLEAR).sendToTarget();
        } catch (Exception ex) {
            // other unexpected errors
            Message.obtain(handler, MSG_CLEAR).sendToTarget();
        }
    }

    /**
     * Readers are opened on a worker thread, not on the thread that delivers this callback.
     */
    @Override
    public void serviceConnected(SEService service) {
        seService = service;
        if (seService != null) {
            logDebug("SEService connected");
            new ReaderOpenThread(handler, seService).start();
        }
        else {
            Message.obtain(handler, MSG_CLEAR).sendToTarget();
        }
    }

    private class ReaderOpenThread extends Thread {

        private Handler handler;
        private SEService service;

        public ReaderOpenThread(Handler handler, SEService service) {
            this.handler = handler;
            this.service = service;
        }

        // Try to open all available readers one by one
        @Override
        public void run() {
            // The message defaults to MSG_CLEAR, so an empty reader list, a getReaders failure or
            // a failure on every reader all report null.
            Reader readers[] = null;
            try {
                readers = service.getReaders();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = Message.obtain(handler, MSG_CLEAR);
            if (readers != null && readers.length > 0) {
                ChannelHolder channelHolder = new ChannelHolder();
                for (int i = 0; i < readers.length ; i++) {
                    try {
                        channelHolder.session = readers[i].openSession();
                        channelHolder.channel = channelHolder.session.openLogicalChannel(aid);
                        logDebug(readers[i].getName() + " open logic channel success");
                        msg = Message.obtain(handler, MSG_CHANNEL_OPENED, channelHolder);
                        break;
                    } catch (Exception e) {
                        logDebug(readers[i].getName() + " open fail");
                        e.printStackTrace();
                    }
                }
            }
            msg.sendToTarget();
        }
    }

    /**
     * Counts synchronous reopen attempts over this object's lifetime. The third and later calls
     * return false without trying.
     */
    private int openAttempts = 0;
    public boolean openChannel() {
        if(openAttempts > 1) return false;
        openAttempts++;
        Reader[] readers = null;
        readers = seService.getReaders();
        if(readers.length==0) { // no readers found
            return false;
        }
        // Cleared first, so if every reader fails the method returns false instead of keeping an
        // old channel.
        channel = null;
        for (int i = 0; i < readers.length ; i++) {
            try {
                session = readers[i].openSession();
                channel = session.openLogicalChannel(aid);
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(channel != null) {
            return true;
        }
        return false;
    }

    public void close() {
        if (seService != null) {
            seService.shutdown();
        }
    }

    private void notifyChannel(Channel channel) {
        callback.onChannel(channel);
    }

    /**
     * Returns null for a null channel or an IOException. On IllegalArgumentException it reopens
     * and resends on the new stored channel; openAttempts bounds how often that can happen.
     */
    public byte[] transmit(Channel channel, byte[] command) {
        if (channel == null) {
            return null;
        }
        try {
            return channel.transmit(command);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if(!openChannel()) {
                return null;
            }else{
                return transmitBytes(command);
            }
        }
        return null;
    }

    /**
     * Uses the channel field, which the handler or openChannel sets. It returns null until one of
     * them has.
     */
    public byte[] transmitBytes(byte[] command) {
        return transmit(channel, command);
    }

    public byte[] transmitHex(String command) {
        return transmitBytes(HexCodec.fromHex(command));
    }
}
