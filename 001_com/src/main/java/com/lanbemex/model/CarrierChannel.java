/*
 * Opens a logical channel through TelephonyManager to the applet named by the given AID, checks it
 * with CardUtil.checkApdu, and reports the outcome once to the listener through a Handler. The
 * constructor starts the open, so the listener must be given up front. transmit then splits each
 * APDU for iccTransmitApduLogicalChannel, and close releases the channel. The field channel is the
 * shared state: -1 means no usable channel, and transmit returns null while it holds -1.
 */
package com.lanbemex.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

@SuppressLint("NewApi")
public class CarrierChannel {
	private static final int MSG_FAILED = 0;
	private static final int MSG_OPENED = 1;
	private Context context;
	private CarrierChannelListener listener;
	private int channel;
	private TelephonyManager telephonyManager;
	
	public CarrierChannel(Context context, String aid, CarrierChannelListener listener) {
		this.context = context;
		this.listener = listener;
		this.channel = -1;	
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// handler is a field initializer, so it already exists here; the result is posted rather
		// than called directly, so the listener hears it only after the constructor returns.
		openChannel(aid);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case MSG_FAILED:
				if (listener != null) listener.onResult(false);
				break;
			case MSG_OPENED:
				if (listener != null) listener.onResult(true);
				break;
			}
		}
	};
	
	// Logical channels through TelephonyManager need API 21
	private void openChannel(String aid) {
		if (Build.VERSION.SDK_INT < 21) {
			Message.obtain(handler, MSG_FAILED).sendToTarget();
		} else {
			openLogicalChannel(aid);
		}
	}
	
	public void close() {
		CardUtil.log("CarrierService close channel");
		if (this.channel != -1) {
			try {
				telephonyManager.iccCloseLogicalChannel(this.channel);;
			} catch(Exception e) {
				CardUtil.logStackTrace(e.getStackTrace());
			}
			this.channel = -1;
		}
	}
	
	private void openLogicalChannel(String aid) {
		IccOpenLogicalChannelResponse response;
		Message message;
		CardUtil.log("CS Open Channel");
		// Failure is the default message, swapped for MSG_OPENED only if channel ends at 0 or
		// more, so exactly one result is sent even when an exception skips the rest of the try.
		message = Message.obtain(handler, MSG_FAILED);
		try {
			response = null;
			response = telephonyManager.iccOpenLogicalChannel(aid);
			if (response != null && response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
				channel = response.getChannel();
				CardUtil.log("CS Channel=" + channel);
				// A channel that opened but gets no valid reply to the check APDU is closed again.
				if (!verifyChannel()) {
					telephonyManager.iccCloseLogicalChannel(channel);
					channel = -1;
				}				
			} else {
				if (response != null) {
					// On an error status the response's channel number is still passed to close.
					telephonyManager.iccCloseLogicalChannel(response.getChannel());
					channel = -1;
				} else {
					channel = -1;
				}				
			}
			if (channel >= 0) {
				message = Message.obtain(handler, MSG_OPENED);
			}			
		} catch(Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
			channel = -1;
		}
		message.sendToTarget();
	}
	
	public byte[] stripStatusWord(byte[] response) {
		byte[] result;
		byte[] slimDuet;
		int length;
		
		result = null;
		
		if (response == null) return null;
		CardUtil.log("CS Slimduet:" + CardUtil.bytesToHex(response));
		// Only when CardUtil reports status "9000" are the last two bytes dropped, so a 5-byte
		// response gives its first 3 bytes; any other status gives null.
		if (CardUtil.getStatusWord(response).equals("9000")) {
			length = response.length - 2;
			slimDuet = new byte[length];
			System.arraycopy(response, 0, slimDuet, 0, length);
			result = slimDuet;
		} 		
		return result;
	}

	private boolean verifyChannel() {
		byte[] respData;
		boolean verified;

		verified = false;
		CardUtil.log("CS Send Apdu=" + CardUtil.bytesToHex(CardUtil.checkApdu));
		respData = transmit(CardUtil.checkApdu);
		if (respData != null && CardUtil.isValidResponse(respData)) {
			verified = true;
		}

		return verified;
	}
	
	public byte[] transmit(byte[] data) {
		int cla;
		int ins;
		int p1;
		int p2;
		int p3;
		byte[] command;
		String hcommand;
		String hresponse;
		
		if (channel != -1) {
			// The first five bytes are the header CLA, INS, P1, P2, P3, each masked to 0..255 so
			// 0xA4 becomes 164, not -92; the rest goes as hex, so a 7-byte APDU sends 4 hex
			// characters and a 5-byte one sends null.
			if (data.length >= 5) {
				cla = data[0] & 0xff;
				ins = data[1] & 0xff;
				p1 = data[2] & 0xff;
				p2 = data[3] & 0xff;
				p3 = data[4] & 0xff;
				if (data.length > 5) {
					command = new byte[data.length-5];
					System.arraycopy(data, 5, command, 0, command.length);
					hcommand = CardUtil.bytesToHex(command);
				} else {
					hcommand = null;
				}
				hresponse = null;
				try {
					hresponse = telephonyManager.iccTransmitApduLogicalChannel(channel, cla, ins, p1, p2, p3, hcommand);
				} catch(Exception e) {
					CardUtil.logStackTrace(e.getStackTrace());
				}				
				return CardUtil.hexToBytes(hresponse);
			}
		}		
		return null;
	}
	
	public interface CarrierChannelListener {
		void onResult(boolean ready);
	}	

}
