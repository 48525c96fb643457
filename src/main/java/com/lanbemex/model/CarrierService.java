/*
 * Opens a logical channel to a SIM applet through TelephonyManager's carrier-privilege calls and
 * reports the outcome asynchronously. The constructor starts the open at once. Below API 21 it
 * posts failure right away. Otherwise a background thread closes any channel number persisted by
 * an earlier run, opens a channel for the AID and checks it with a test APDU. It then stores the
 * resulting number (or -1) in the default shared preferences and posts a message that the handler
 * turns into a listener callback. transmit and closeChannel then work on the `channel` field,
 * which is -1 whenever no channel is open.
 */
package com.lanbemex.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class CarrierService {
	
	public interface ChannelCallback{
		public void onResult(boolean bOpened);	
	}

	/**
	 * The handler maps MSG_SUCCESS to onResult(true) and MSG_FAILURE to onResult(false), and
	 * ignores any other code.
	 */
	private static final int MSG_SUCCESS 	= 1;
	private static final int MSG_FAILURE 	= 0;
	
	private Context context;
	private TelephonyManager telephony = null;
	private ChannelCallback listener;
	/**
	 * Written by OpenThread and read by transmit and closeChannel from other threads; -1 means no
	 * open channel.
	 */
	private int channel = -1;
	
	public CarrierService(Context context, String aid, ChannelCallback listener){
		this.context = context;
		this.listener = listener;
		this.channel = -1;
		telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The open runs after the constructor returns, so the listener is always called later,
		// through the handler, never from inside this constructor.
		startOpen(aid);
	}
	
	/**
	 * Created with the constructing thread's looper, so onResult runs on that thread rather than
	 * on OpenThread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case MSG_SUCCESS:
					if(listener != null){
						listener.onResult(true);
					}
					break;
				case MSG_FAILURE:
					if(listener != null){
						listener.onResult(false);
					}
					break;
				default:
					break;
			}
		};
	};
	
	private void startOpen(String aid){
		// iccOpenLogicalChannel exists only from API 21, so older devices fail without trying.
		if (Build.VERSION.SDK_INT < 21){
			Message msg = Message.obtain(handler, MSG_FAILURE);
			msg.sendToTarget();
		}else{
			new OpenThread(handler, aid).start();
		}
	}
	
	public void closeChannel(){
		Logger.debug("CarrierService close channel");
		// The field and the stored number are reset only when the platform reports a successful
		// close; otherwise the stored number stays, and the next openChannel closes it first.
		if(channel != -1){
			try {
				if(telephony.iccCloseLogicalChannel(channel)){
					saveChannel(-1);
					channel = -1;
				}
			} catch (Exception e) {
				Logger.printStackTrace(e.getStackTrace());
			}
		}
	}
	
	private class OpenThread extends Thread{
		private Handler handler;
		private String aid;
		public OpenThread(Handler handler, String aid){
			this.handler = handler;
			this.aid = aid;
		}
		@Override
		public void run() {
			openChannel(handler, aid);
		}
	}

	/**
	 * Looks up the first method name by reflection and falls back to the second; returns -99 when
	 * neither exists or the call fails, otherwise the raw status after logging its label.
	 */
	private int checkCarrierPrivilege(){
		int status = -99;
		try {
			Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
			Method method = null;
			try {
				method = telephonyClass.getMethod("checkCarrierPrivilegesForPackage",String.class);
			} catch (NoSuchMethodException nme) {
				try {
					method = telephonyClass.getMethod("hasCarrierPrivileges",String.class);
				} catch (NoSuchMethodException nme2) {}
			}
			if (method == null) {
				return status;
			}
			status = (int)method.invoke(telephony, context.getPackageName());
			Logger.debug("Carrier Privilege status="+status);
			switch(status){
				case -2:
					Logger.debug("CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES");
					break;
				case -1:
					Logger.debug("CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED");
					break;
				case 0:
					Logger.debug("CARRIER_PRIVILEGE_STATUS_NO_ACCESS");
					break;
				case 1:
					Logger.debug("CARRIER_PRIVILEGE_STATUS_HAS_ACCESS");
					break;
				default:
					Logger.debug("CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR");
					break;
				
			}
		} catch (ClassNotFoundException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			status =  -99;
		}
		return status;
	}

	private void logStatus(int status){
		switch(status){
			case IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE:
				Logger.debug("STATUS_MISSING_RESOURCE");
				break;
			case IccOpenLogicalChannelResponse.STATUS_NO_ERROR:
				Logger.debug("STATUS_NO_ERROR");
				break;
			case IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT:
				Logger.debug("STATUS_NO_SUCH_ELEMENT");
				break;
			case IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR:
				Logger.debug("STATUS_UNKNOWN_ERROR");
				break;
			case IccOpenLogicalChannelResponse.INVALID_CHANNEL:
				Logger.debug("INVALID_CHANNEL");
				break;
			default:
				break;
		}
	}
	/**
	 * msg starts as failure and is replaced by success only when a channel is open and has passed
	 * the test APDU.
	 */
	private void openChannel(Handler handler, String aid){
		
		Logger.debug("CS Open AID="+aid);
		Logger.debug("CS Open Channel");
		Message msg = Message.obtain(handler, MSG_FAILURE);
		try {
			IccOpenLogicalChannelResponse response = null;
			// close a channel left open by a previous run
			int preChannel = loadChannel();
			// loadChannel returns -1 when nothing is stored, so only real channel numbers are
			// closed.
			if(preChannel >= 0){
				Logger.debug("CS prv no close channel="+preChannel);
				telephony.iccCloseLogicalChannel(preChannel);
			}

			// From Android O the overload with a P2 argument is used, with P2 = 0.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				response = telephony.iccOpenLogicalChannel(aid, 0);
			}else{
				response = telephony.iccOpenLogicalChannel(aid);
			}

			if(response != null){
				Logger.debug("Carrier Response Status="+response.getStatus());
				logStatus(response.getStatus());
				Logger.debug("CS select response="+Logger.bytesToHex(response.getSelectResponse()));
				if(response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR){
					channel = response.getChannel();
					Logger.debug("CS Channel="+channel);
					boolean bOpen = sendTestApdu();
					if(!bOpen){
						telephony.iccCloseLogicalChannel(channel);
						channel = -1;
					}
				}else{
					// While ChannelManager is still detecting, "no such element" marks the card as
					// unsupported and unavailable.
					if(response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT){
						if(ChannelManager.detecting){
							ChannelManager.cardSupported = false;
							ChannelManager.cardAvailable = false;
						}
					}
					Logger.debug("CS Response="+response.getStatus());
					// Closes the channel number given in the response even though its status was
					// an error.
					telephony.iccCloseLogicalChannel(response.getChannel());
					channel = -1;
				}
			}else{
				Logger.debug("Carrier Response Status is NULL");
				channel = -1;
			}
			// channel is still >= 0 here only after STATUS_NO_ERROR and a passing test APDU.
			if(channel >= 0){
				saveChannel(channel);
				ChannelManager.detecting = false;
				msg = Message.obtain(handler, MSG_SUCCESS);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e.getStackTrace());
			channel = -1;
		}
		// Runs on every path, so after a failure or an exception the stored value becomes -1.
		saveChannel(channel);
		msg.sendToTarget();	
	}
	
	/**
	 * When the status word is "9000", it drops the final two bytes: for example, a 6-byte response
	 * yields its first 4 bytes. Any other status word gives null.
	 */
	public byte[] unwrapResponse(byte[] resp){
		if(resp == null) 
			return null;
		byte[] buf = null;
		Logger.debug("CS Slimduet:"+Logger.bytesToHex(resp));
		String str = Logger.getStatusWord(resp);
		if(str.equals("9000")){
			buf = new byte[resp.length - 2];
			System.arraycopy(resp, 0, buf, 0, buf.length);
		}
		return buf;
	}
	
	/**
	 * Sends the raw transmit result to Logger.checkResponse without unwrapping, so the status word
	 * is still attached.
	 */
	private boolean sendTestApdu(){
		Logger.debug("CS Send Apdu="+Logger.bytesToHex(Logger.testApdu));
		byte[] response = transmit(Logger.testApdu);
		if(response != null ){
			if(Logger.checkResponse(response)){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Returns null without a channel or for fewer than 5 bytes. Bytes 0–4 become CLA, INS, P1, P2
	 * and P3 as ints in 0..255, and any remaining bytes are passed as a hex string. For example, a
	 * 7-byte APDU sends 2 data bytes, while a 5-byte one sends null data.
	 */
	public byte[] transmit(byte[] apdu){
		if(channel == -1 || apdu.length < 5)
			return null;
		String data = null;
		int cla = (apdu[0] & 0xff);
		int ins = (apdu[1] & 0xff);
		int p1 = (apdu[2] & 0xff);
		int p2 = (apdu[3] & 0xff);
		int p3 = (apdu[4] & 0xff);
		if(apdu.length > 5){
			byte[] cmdBuf = new byte[apdu.length - 5];
			System.arraycopy(apdu, 5, cmdBuf, 0, cmdBuf.length);
			data = Logger.bytesToHex(cmdBuf);
		}
		String response = null;
		try {
			response = telephony.iccTransmitApduLogicalChannel(channel, cla, ins, p1, p2, p3, data);
			// retry with the channel bits cleared from the class byte
			if(response != null && response.equals("0000")){
				// For example, CLA 0x91 becomes 0x91 & 0x8f = 0x81.
				response = telephony.iccTransmitApduLogicalChannel(channel, cla&0x8f, ins, p1, p2, p3, data);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e.getStackTrace());
			response = null;
		}
		// response is null after an exception, and that null goes to hexToBytes as is.
		return Logger.hexToBytes(response);
	}
	
	private void saveChannel(int channel){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a later openChannel reads the updated number.
		prefs.edit().putInt("csChannel", channel).commit();
	}
	
	public int loadChannel(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("csChannel", -1);
	}
}
