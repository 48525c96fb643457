package com.lanbemex.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Tries transports in a fixed order, OMA (high speed 1) then carrier (high speed 2), and reports
 * the first one that works once, through ChannelListener, on this object's handler thread.
 */
public class ChannelManager {
	public final static int MSG_READY = 0;
	public final static int MSG_FAILED = 1;
	public final static int CHANNEL_OMA = 0;
	public final static int CHANNEL_CARRIER = 1;
	public final static int NO_CHANNEL = -1;	
	/**
	 * Static, so these values are shared by every instance in the process. readDeviceInfo only
	 * ever clears flags, so flags turned off stay off. The low-speed transports have no
	 * implementation here, so their flags are only kept.
	 */
	public static String manufacturer;
	public static String model;
	public static int sdkVersion;
	public static boolean highSpeedChannel1Used = true;
	public static boolean highSpeedChannel2Used = true;
	public static boolean lowSpeedChannel1Used = true;
	public static boolean lowSpeedChannel2Used = true;	
	/**
	 * With auto close, each new manager sets keepSession: the OMA channel is then closed after use
	 * and reopened on the session that OmaService keeps.
	 */
	public static boolean highSpeedChannel1AutoClose = false;
	public static boolean keepSession = false;
	/**
	 * The transports clear detecting once the card is found, and clear the two card flags when
	 * another card answers while detecting.
	 */
	public static boolean detecting = true;
	public static boolean cardSupported = true;
	public static boolean cardAvailable = true;
	private Context context;
	private String aid;
	private ChannelListener listener;
	private int channelType = NO_CHANNEL;
	private OmaService omaChannel;
	private CarrierService carrierChannel;
	
	public ChannelManager(Context context, String aid, ChannelListener listener) {
		this.context = context;
		this.aid = aid;
		this.listener = listener;
		keepSession = highSpeedChannel1AutoClose;
	    // Must come before initOmaChannel, which reads manufacturer and the enable flags.
	    readDeviceInfo();
		initOmaChannel();
	}
	
	public int getType() {
		return channelType;
	}
	
	/**
	 * Acts only for OMA with a kept session: the channel is closed, and the next transmit reopens
	 * it.
	 */
	public void closeHighSpeedChannel1() {
		if (channelType == CHANNEL_OMA && keepSession && omaChannel != null) {
			omaChannel.closeChannel();
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {			
			Logger.log("Message What=" + msg.what);
			switch (msg.what) {
			case ChannelManager.MSG_READY:
				if (listener != null) {
					listener.onResult(true);
				}
				break;
			case ChannelManager.MSG_FAILED:
				if (listener != null) {
					listener.onResult(false);
				}
				break;
			}			
    	}
    };

 	public interface ChannelListener {
 		void onResult(boolean ready);
 	}
 	
 	/**
 	 * Blocks the calling thread. Returns null until a transport has been chosen.
 	 */
 	public byte[] transmit(byte[] command) {
 		switch (channelType) {
 		case CHANNEL_OMA:
 			if (omaChannel != null) {
 				return omaChannel.transmit(command);
 			}
 			break;
 		case CHANNEL_CARRIER:
 			if (carrierChannel != null) {
 				return carrierChannel.transmit(command);
 			}
 			break;
 		}		
 		return null;
 	}
 	
	// Channels are tried in turn: OMA, carrier
	private void initOmaChannel() {
		// Devices whose manufacturer matches the excluded name skip OMA. On failure each stage
		// closes its object, clears the field, then starts the next stage. Only the last stage
		// sends MSG_FAILED.
		if (highSpeedChannel1Used && (!manufacturer.toLowerCase().contains("asus"))) {
			omaChannel = new OmaService(context, aid, new OmaService.ServiceListener() {
				@Override
				public void onResult(boolean verified) {
					if (verified) {
						channelType = CHANNEL_OMA;						
						Message.obtain(handler, MSG_READY).sendToTarget();
					} else {
						// The result arrives through a posted message, so omaChannel has already
						// been assigned here.
						omaChannel.closeChannel();
						omaChannel = null;
						initCarrierChannel();
					}	
				}
			});
		} else {
			initCarrierChannel();
		}		
	}
	
	private void initCarrierChannel() {
		if (highSpeedChannel2Used) {
			carrierChannel = new CarrierService(context, aid, new CarrierService.ChannelCallback() {
				@Override
				public void onResult(boolean opened) {
					if (opened) {
						channelType = CHANNEL_CARRIER;
						Message.obtain(handler, MSG_READY).sendToTarget();
					} else {
						carrierChannel.closeChannel();
						carrierChannel = null;
						Message.obtain(handler, MSG_FAILED).sendToTarget();
					}
				}
			});
		} else {
			Message.obtain(handler, MSG_FAILED).sendToTarget();
		}		
	}
	
	public void close() {
		keepSession = false;
		if (omaChannel != null) {
			omaChannel.closeChannel();
		}
		if (carrierChannel != null) {
			carrierChannel.closeChannel();
		}
	}
	
	@SuppressLint("NewApi")
	private void readDeviceInfo() {
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		sdkVersion = Build.VERSION.SDK_INT;
		// Below API 20 both OMA and carrier are skipped. At API 20 the carrier stage still runs
		// but reports failure, since it needs 21.
		if (sdkVersion < 20) {
			highSpeedChannel1Used = false;
			highSpeedChannel2Used = false;
		}
	    Log.i("OTI", "Manufacturer=" + manufacturer);
	    Log.i("OTI", "Modal=" + model);
	    Log.i("OTI", "SDK=" + sdkVersion);		
	}
}
