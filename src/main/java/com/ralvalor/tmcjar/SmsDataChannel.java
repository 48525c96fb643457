/*
 * Tunnels request bytes to a SIM applet by writing framed records into SIM message storage and
 * reading the applet's reply frames back. The constructor starts ChannelOpenThread, which resolves
 * reflective SmsManager methods and subscriptions in loadSlots and then sends an opening request
 * whose reply goes to the SecurityCipher; ResultHandler passes the result to the StatusListener.
 * sendData splits a request into frames of up to 130 payload bytes, writes each to the same
 * storage record, then reads every stored message, keeps frames with its session byte and
 * reassembles them into at most 261 bytes. With a nonzero encryption flag the request is scrambled
 * before sending and the reply verified after receipt.
 */
package com.ralvalor.tmcjar;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SmsDataChannel {

    /**
     * Rebuilt on each loadSlots call and never empty afterwards, because a default entry is added
     * when no subscription is found.
     */
    private List<SubscriptionSlot> slots = null;
    private ResultHandler handler = new ResultHandler(this);
    private StatusListener listener;
    private Context context;
    private SmsManager smsManager;

    private int mode = SecureSmsClient.MODE_PRIMARY;

    private int currentSubId = -1;

    /**
     * Resolved by reflection in loadSlots; invoking them while still null throws inside the catch
     * blocks of readAllSms and updateMessage, giving an empty read or a failed write.
     */
    private Method readAllMethod;
    private Method updateIccMethod;

    // marker that starts every data frame stored on the SIM
    private static byte[] header = {(byte) 0x87, 0x46, (byte) 0xA6};

    /**
     * Fields keep -1 or null when the subscription lookup is unavailable, as in the default
     * fallback entry.
     */
    private class SubscriptionSlot {
        int slotIndex = -1;
        int subId = -1;
        SmsManager manager = null;
        String imsi = null;
    }

    public interface StatusListener {
        void onResult(boolean success);
    }

    /**
     * The opening request uses flag 0, so it is sent unscrambled and skips openSession;
     * mInitialized stays false here, so the first encrypted sendData still runs openSession.
     */
    private boolean openChannel() {
        byte[] resp;
        resp = sendData((byte) 0x02, (byte) 0x00, new byte[8]);//open LS-1
        if (resp == null) {
            CommonUtils.logError("open LS1 fail!");
            return false;
        }
        this.cipher.initWithData(resp, 2);
        return true;
    }

    public SmsDataChannel(Context context, StatusListener listener) {
        // Default manager used for every read and write in sendData.
        this.smsManager = SmsManager.getDefault();
        this.context = context;
        this.listener = listener;

        this.currentSubId = -1;
        this.slots = new ArrayList<>();
        // cipher and mInitialized must be set before the thread starts, because openChannel on
        // that thread uses the cipher.
        this.cipher = SecurityCipher.getInstance();
        this.mInitialized = false;
        // The open runs off the calling thread; handler was bound to the constructing thread's
        // Looper at field initialisation, so results are delivered there.
        new ChannelOpenThread(this, handler).start();
    }

    class ResultHandler extends Handler {

        SmsDataChannel owner;

        ResultHandler(SmsDataChannel owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESS_OPEN_SUCCESS:
                    if (this.owner.listener != null) {
                        this.owner.listener.onResult(true);
                    }
                    break;
                case MESS_OPEN_FAIL:
                    if (this.owner.listener != null) {
                        this.owner.listener.onResult(false);
                    }
                    break;
            }
        }
    }

    public int getMode() {
        return this.mode;
    }

    public int getCurrentSubId() {
        return this.currentSubId;
    }

    /**
     * Calls getSubscriberId reflectively with an int on SDK above 21 or a long on exactly 21;
     * below 21 the empty string is returned, and any exception returns null.
     */
    private String getImsi(int slotIndex, int subId) {
        String imsi = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class telClass = Class.forName("android.telephony.TelephonyManager");
            if (Build.VERSION.SDK_INT > 21) {
                Method getImsi = telClass.getMethod("getSubscriberId", int.class);
                imsi = (String) getImsi.invoke(tm, subId);
            } else if (Build.VERSION.SDK_INT == 21) {
                Method getImsi = telClass.getMethod("getSubscriberId", long.class);
                imsi = (String) getImsi.invoke(tm, new Long(subId));
            }
        } catch (Exception e) {
            CommonUtils.logStackTrace(e.getStackTrace());
            imsi = null;
        }
        CommonUtils.logDebug("IMSI(" + slotIndex + ")=" + imsi);
        return imsi;
    }

    /**
     * Tries getSmsManagerForSubscriptionId, then getSmsManagerForSubscriber if the first lookup
     * throws; a null from either becomes the default manager, but if both throw the result is
     * null.
     */
    private SmsManager getSmsManager(int subId) {
        SmsManager manager = null;
        try {
            Class smsManagerClass = Class.forName("android.telephony.SmsManager");
            Method getManager = smsManagerClass.getMethod("getSmsManagerForSubscriptionId", new Class<?>[]{int.class});
            manager = (SmsManager) getManager.invoke(null, subId);
            CommonUtils.logDebug("Get SmsManager with SubscriptionId >> index=" + subId);
            if (manager == null) {
                CommonUtils.logDebug("SmsManager is null");
                manager = SmsManager.getDefault();
            }
        } catch (Exception e1) {
            CommonUtils.logStackTrace(e1.getStackTrace());
            try {
                Class smsManagerClass = Class.forName("android.telephony.SmsManager");
                Method getManager = smsManagerClass.getMethod("getSmsManagerForSubscriber", new Class<?>[]{int.class});
                manager = (SmsManager) getManager.invoke(null, subId);
                CommonUtils.logDebug("Get SmsManager with Subscriber >> index=" + subId);
                if (manager == null) {
                    CommonUtils.logDebug("SmsManager is null");
                    manager = SmsManager.getDefault();
                }
            } catch (Exception e2) {
                CommonUtils.logStackTrace(e2.getStackTrace());
            }
        }
        return manager;
    }


    /**
     * Returns false only when the two SIM-message methods cannot be resolved; subscription
     * enumeration errors are logged and still return true with the default slot.
     */
    public boolean loadSlots() {
        boolean result = true;
        try {
            Class smsManagerClass = Class.forName("android.telephony.SmsManager");
            readAllMethod = smsManagerClass.getMethod("getAllMessagesFromIcc");
            updateIccMethod = smsManagerClass.getMethod("updateMessageOnIcc",
                    int.class, int.class, byte[].class);
        } catch (ClassNotFoundException e) {
            CommonUtils.logStackTrace(e.getStackTrace());
            result = false;
        } catch (NoSuchMethodException e) {
            CommonUtils.logStackTrace(e.getStackTrace());
            result = false;
        }
        int[] subIds = null;
        slots.clear();
        try {
            Class subManagerClass = Class.forName("android.telephony.SubscriptionManager");
            Class subInfoClass = Class.forName("android.telephony.SubscriptionInfo");
            // from(Context) is static, which is why it is invoked with a null receiver below.
            Method from = subManagerClass.getDeclaredMethod("from", new Class<?>[]{Context.class});
            Method getInfoList = subManagerClass.getMethod("getActiveSubscriptionInfoList");
            Method getSlotIndex = subInfoClass.getMethod("getSimSlotIndex");
            Method getSubId = subInfoClass.getMethod("getSubscriptionId");
            Object manager = from.invoke(null, context);
            List infoList = (List) getInfoList.invoke(manager);
            // If an exception stops the loop partway, slots already added are kept.
            subIds = new int[infoList.size()];
            for (int i = 0; i < infoList.size(); i++) {
                Object subInfo = infoList.get(i);
                int slotIndex = (Integer) getSlotIndex.invoke(subInfo);
                int subId = (Integer) getSubId.invoke(subInfo);
                CommonUtils.logDebug("SlotIndex=" + slotIndex);
                CommonUtils.logDebug("SubId=" + subId);
                subIds[i] = subId;

                SubscriptionSlot slot = new SubscriptionSlot();
                slot.slotIndex = slotIndex;
                slot.subId = subId;
                slot.manager = getSmsManager(subId);
                slot.imsi = getImsi(slotIndex, subId);
                slots.add(slot);
            }
        } catch (Exception e) {
            CommonUtils.logStackTrace(e.getStackTrace());
        }
        // The fallback slot keeps slotIndex and subId at -1 and has no IMSI.
        if (slots.size() == 0) {
            CommonUtils.logDebug("Get SmsManager from Default");
            SubscriptionSlot slot = new SubscriptionSlot();
            slot.manager = SmsManager.getDefault();
            slots.add(slot);
        }
        return result;
    }

    /**
     * Scans each PDU for the 3-byte header and copies 176 bytes from the first match, zero-padded
     * when the PDU ends sooner, e.g. a 100-byte PDU with the header at offset 20 gives 80 copied
     * bytes and 96 zeros. Messages without the header add nothing, and an exception during a scan
     * discards everything and returns null.
     */
    public ArrayList<byte[]> extractData(List<SmsMessage> messages) {
        ArrayList<byte[]> rawList = null;
        rawList = new ArrayList<byte[]>();
        for (int x = 0; x < messages.size(); x++) {
            SmsMessage sms = messages.get(x);
            if (sms != null) {
                byte[] pdu = sms.getPdu();
                if (pdu == null) {

                    String realText = ByteConverter.toText(pdu);
                    CommonUtils.logDebug("getData <<" + realText);
                    continue;
                }
                for(int i = 0; i < pdu.length - SmsDataChannel.header.length; i++) {
                    try {
                        if (HexUtils.compareRange(pdu, i, SmsDataChannel.header, 0, SmsDataChannel.header.length) == 0) {
                            // 176 bytes holds the largest frame sendData writes: 3 header + 6
                            // control + 130 payload = 139.
                            byte[] rawData = new byte[176];
                            System.arraycopy(pdu, i, rawData, 0, Math.min(pdu.length - i, rawData.length));
                            rawList.add(rawData);
                            break;
                        }
                    } catch (Exception e) {
                        CommonUtils.logDebug("Get sms error!");
                        return null;
                    }
                }
            }
        }
        return rawList;
    }

    /**
     * Returns null when the reflective call throws or the platform returns null; receiveData maps
     * both to an empty list.
     */
    private List<SmsMessage> readAllSms(SmsManager manager) {
        List<SmsMessage> messages = null;
        try {
            CommonUtils.logDebug("Start read all sms");
            messages = (List<SmsMessage>) this.readAllMethod.invoke(manager);
            if (messages == null) {
                CommonUtils.logDebug("read sms is null");
                return messages;
            }
            CommonUtils.logDebug("read sms list count=" + messages.size());
        } catch (Exception e) {
            CommonUtils.logStackTrace(e.getStackTrace());
        }
        return messages;
    }

    /**
     * Always returns a non-null list, possibly empty.
     */
    public ArrayList<byte[]> receiveData() {
        ArrayList<byte[]> receiveSms = new ArrayList<byte[]>();
        List<SmsMessage> messageList = readAllSms(this.smsManager);
        if (messageList != null) {
            receiveSms = extractData(messageList);
            if (receiveSms != null) {
                return receiveSms;
            }
        }
        return new ArrayList<byte[]>();
    }

    public boolean updateMessage(byte[] message) {
        // Returns false on any exception or a null manager; otherwise the boolean unboxed from the
        // reflective call.
        boolean result = false;
        try {
            CommonUtils.logDebug("update Message=" + CommonUtils.toHex(message));
            // Every frame overwrites the same record, so each write replaces the previous frame.
            if (this.smsManager != null) {
                // record index 1, status 3 (unread)
                result = (boolean) this.updateIccMethod.invoke(this.smsManager,
                        1, 3, message);
                CommonUtils.logDebug("update Message=" + result);
            }
        } catch (IllegalArgumentException e) {
            CommonUtils.logStackTrace(e.getStackTrace());
        } catch (IllegalAccessException e) {
            CommonUtils.logStackTrace(e.getStackTrace());
        } catch (InvocationTargetException e) {
            CommonUtils.logStackTrace(e.getStackTrace());
        } catch (SecurityException e) {
            CommonUtils.logStackTrace(e.getStackTrace());
        } catch (Exception e) {
            CommonUtils.logStackTrace(e.getStackTrace());
        }
        return result;
    }
    private SecurityCipher cipher;
    /**
     * Set only by openSession; sendData calls openSession for a nonzero flag while this is false,
     * and a failed openSession leaves it false so the next encrypted call retries.
     */
    protected boolean mInitialized;

    protected void openSession() {
        byte[] resp;
        // The session request uses flag 0, so this sendData does not recurse into openSession.
        resp = sendData((byte) 0x02, (byte) 0x00, new byte[]{0});
        if (resp == null) {
            return;
        }
        cipher.initWithData(resp, 2);
        mInitialized = true;
    }

    private static final int MESS_OPEN_SUCCESS = 0;
    private static final int MESS_OPEN_FAIL = 1;

    class ChannelOpenThread extends Thread {

        SmsDataChannel owner;
        private Handler handler;

        public ChannelOpenThread(SmsDataChannel owner, Handler handler) {
            this.owner = owner;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Starts as a failure message so each path posts exactly one result; success needs
            // both loadSlots and openChannel to return true.
            Message message = Message.obtain(this.handler, MESS_OPEN_FAIL);
            CommonUtils.logDebug("open LS1");

            if (this.owner.loadSlots()) {

                CommonUtils.logDebug("open LS1 ok");
                if (this.owner.openChannel()) {
                    message = Message.obtain(this.handler, MESS_OPEN_SUCCESS);
                }
            }
            message.sendToTarget();
        }
    }

    public byte[] sendData(byte classFlag, byte encFlag, byte[] data) {
        if (!mInitialized && encFlag != 0)
            openSession();

        byte[] request;
        int left;
        ArrayList<byte[]> received = null;
        byte[] sendSms;
        int offset = 0;
        byte[] result = null;
        byte[] reply;
        byte[] frame;

        if (encFlag != 0x00) {
            // Encrypted requests get a buffer one byte longer than data; scrambleWithChecksum is
            // given data.length, and on receipt the last byte is dropped again.
            request = new byte[data.length + 1];
            System.arraycopy(data, 0, request, 0, data.length);
        } else
            request = data;

        byte total = 0;
        left = request.length;
        // Ceiling division into 130-byte frames: 300 bytes gives (300+129)/130 = 3 frames of 130,
        // 130 and 40.
        total = (byte) ((request.length + 129) / 130);
        byte index = 1;
        // Random session value from 1 to 255 before the byte cast, used on receipt to skip frames
        // from other exchanges.
        byte session = (byte) (1 + 255 * Math.random());
        if (encFlag != 0x00)
            cipher.scrambleWithChecksum(request, (short) 0, (short) data.length);

        while (left > 0) {
            // Frame layout is header, class, session, total, index, flag, length byte, then
            // payload; full frames carry 130 bytes with the length byte fixed at 0x82, which is
            // 130.
            if (left > 130) //if it's a full sms
            {
                frame = new byte[136 + header.length];
                System.arraycopy(header, 0, frame, 0, header.length);
                sendSms = frame;
                sendSms[header.length] = classFlag;
                sendSms[header.length + 1] = session;
                sendSms[header.length + 2] = total;
                sendSms[header.length + 3] = index;
                sendSms[header.length + 4] = encFlag;
                sendSms[header.length + 5] = (byte) 0x82;
                System.arraycopy(request, offset, sendSms, header.length + 6, 130);
                left -= 130;
                offset += 130;
                index++;
            } else { //If it's the last sms
                frame = new byte[left + 6 + header.length];
                System.arraycopy(header, 0, frame, 0, header.length);
                sendSms = frame;
                sendSms[header.length] = classFlag;
                sendSms[header.length + 1] = session;
                sendSms[header.length + 2] = total;
                sendSms[header.length + 3] = index;
                sendSms[header.length + 4] = encFlag;
                // left is at most 130 here, so it fits the length byte when read back unsigned.
                sendSms[header.length + 5] = (byte) left;
                System.arraycopy(request, offset, sendSms, header.length + 6, left);
                offset += left;
                left -= left;
            }
            // Any failed write aborts with null before replies are read.
            if (!updateMessage(sendSms)) {
                CommonUtils.logDebug("Upate failed in sendData" + sendSms);
                return null;
            }
        }

        // Replies are read through the same default manager; each accepted frame goes to offset
        // 130*(index-1) of a 261-byte buffer.
        received = receiveData();
        byte[] respData = new byte[261];
        int datalen = 0;
        for (int i = 0; i < received.size(); i++) {
            reply = received.get(i);
            // Every frame from extractData is 176 bytes, so these control offsets are in range;
            // index and length are read before the session check.
            int frameIndex = reply[header.length + 3];
            int chunk = 0xFF & reply[header.length + 5];
            if (reply[header.length + 1] != session) {
                continue;
            }
            int destOffset = 130 * (frameIndex - 1);
            // Frames with index below 1, overrunning the 261-byte buffer, or claiming more payload
            // than the frame holds are skipped; e.g. index 3 starts at 260, so a 1-byte chunk fits
            // but a 2-byte chunk is dropped.
            if (frameIndex < 1 || destOffset + chunk > respData.length
                    || header.length + 6 + chunk > reply.length) {
                continue;
            }
            System.arraycopy(reply, header.length + 6, respData, destOffset, chunk);

            // The result is the first datalen bytes of the buffer, the sum of accepted chunk
            // lengths; frames 1 and 2 of 130 and 40 bytes give 170.
            datalen += chunk;
        }
        if (datalen == 0) {
            CommonUtils.logDebug("SendData didn't get any data");
            return null;
        }
        result = new byte[datalen];
        System.arraycopy(respData, 0, result, 0, datalen);
        // A two-byte reply of 0x90 0x05 returns null.
        if ((result.length == 2) && (result[0] == (byte) 0x90) && (result[1] == (byte) 0x05)) {
            return null;
        }
        if (encFlag != 0x00) {
            // Verification covers everything after the first 2 bytes; -1 rejects the reply,
            // otherwise the final byte is dropped so the result is one byte shorter than received.
            if (cipher.unscrambleAndVerify(result, (short) 2, (short) (result.length - 2)) == -1) {
                return null;
            }

            frame = new byte[result.length - 1];
            System.arraycopy(result, 0, frame, 0, result.length - 1);
            result = frame;
        }

        return result;
    }

}
