package com.lanbemex.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Tries transports in a fixed order and reports the first one that works once, through
 * ReadyListener, on this object's handler thread.
 */
public class ChannelManager {
	public final static int MSG_READY = 0;
	public final static int MSG_FAILED = 1;
	public final static int MSG_DATA = 10;
	public final static int MSG_SYNC = 20;
	public final static int CHANNEL_OMA = 0;
	public final static int CHANNEL_CARRIER = 1;
	public final static int CHANNEL_ICC = 2;
	public final static int CHANNEL_UICC = 3;
	public final static int CHANNEL_SE = 4;
	public final static int NO_CHANNEL = -1;	
	/**
	 * Static, so these values are shared by every instance in the process. readDeviceInfo only
	 * ever clears flags, so flags turned off stay off.
	 */
	public static String manufacturer;
	public static String model;
	public static int sdkVersion;
	public static boolean omaEnabled = true;
	public static boolean carrierEnabled = true;
	public static boolean iccEnabled = true;
	public static boolean seEnabled = true;	
	private Context context;
	private String aid;
	private ReadyListener listener;
	private int channelType = NO_CHANNEL;
	private OmaChannel omaChannel;
	private CarrierChannel carrierChannel;
	private HceChannel iccChannel;
	private ReaderConfig uiccChannel;
	private SeChannel seChannel;
	private ResponseCallback responseCallback;
	private Object lock = new Object();
	private byte[] syncData;
	
	public ChannelManager(Context context, String aid, ReadyListener listener) {
		this.context = context;
		this.aid = aid;
		this.listener = listener;
	    CardUtil.state = 0;
	    // Must come before initOmaChannel, which reads manufacturer and the enable flags.
	    readDeviceInfo();
		if (CardUtil.getSimCount(context) > 0) {
			initOmaChannel();
		} else {
			CardUtil.log("no sim");
			// Reported through the handler so the listener runs after the constructor returns.
			handler.sendEmptyMessage(MSG_FAILED);
		}
	}
	
	public int getChannelType() {
		return channelType;
	}
	
	/**
	 * These getters return -1 when the active transport does not supply the value, including when
	 * the type is NO_CHANNEL.
	 */
	public int getCardStatus() {
		if (channelType == CHANNEL_UICC) {
			return uiccChannel.getCardStatus();
		} else if (channelType == CHANNEL_SE) {
			return seChannel.getCardStatus();
		}
		return -1;
	}
	
	public int getCardMode() {
		if (channelType == CHANNEL_UICC) {
			return uiccChannel.getCardMode();
		} else if (channelType == CHANNEL_SE) {
			return seChannel.getCardMode();
		}
		return -1;		
	}
	
	public int getIccStatus() {
		if (channelType == CHANNEL_ICC) {
			return iccChannel.getStatus();
		}
		return -1;		
	}
	
	public int getConnectionState() {
		if (channelType == CHANNEL_ICC) {
			return iccChannel.getConnectionState();
		} else if (channelType == CHANNEL_SE) {
			return seChannel.getConnectionState();
		}
		return -1;		
	}	
	
	/**
	 * Only acts for UICC and SE; the other transports are closed through shutdown().
	 */
	public void closeChannel() {
		if (channelType == CHANNEL_UICC) {
			uiccChannel.closeChannel();
		} else if (channelType == CHANNEL_SE) {
			seChannel.closeChannel();
		}		
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {			
			CardUtil.log("Message What=" + msg.what);
			switch (msg.what) {
			case ChannelManager.MSG_DATA:
				if (responseCallback != null) {
					responseCallback.onResponse((byte[]) msg.obj);
				}				
				break;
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
			// Sync data is only stored; nothing is passed to a listener.
			case ChannelManager.MSG_SYNC:
				CardUtil.log("received Sync Data");
				syncData = (byte[]) msg.obj;
				break;
			}			
    	}
    };

 	/**
 	 * Runs the transmit off the calling thread and posts the result as MSG_DATA. The result is
 	 * null for OMA, carrier or no channel.
 	 */
 	private class TransmitThread extends Thread {
 		private Handler handler;
 		private byte[] command;
 		
 		public TransmitThread(Handler handler, byte[] command) {
 			super();
			this.handler = handler;
			this.command = command;
		}
 		
		public void run( ) {
 			Message message;
 			
 			message = Message.obtain(handler, MSG_DATA);
 			
 			byte[] result;
 			
 			result = null;
 			
 			switch (channelType) {
 			case CHANNEL_ICC:
 				if (iccChannel != null) {
 					result = iccChannel.transmit(command);
 				}	 				
 				break;
 			case CHANNEL_UICC:
 				if (uiccChannel != null) {
 					result = uiccChannel.transmit(command);
 				}
 				break;
 			case CHANNEL_SE:
 				if (seChannel != null) {
 					result = seChannel.transmit(command);
 				}

 				break;
 			}
 			
             message.obj = result;
             message.sendToTarget();
 			
 		}
 	}

 	public interface ReadyListener {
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
 		case CHANNEL_ICC:
 			if (iccChannel != null) {
 				return iccChannel.transmit(command);
 			}	 				
 			break;
 		case CHANNEL_UICC:
 			if (uiccChannel != null) {
 				return uiccChannel.transmit(command);
 			}
 			break;
 		case CHANNEL_SE:
 			if (seChannel != null) {
 				return seChannel.transmit(command);
 			}
 			break; 		 			
 		}		
 		return null;
 	}
 	
	// OMA and carrier channels answer synchronously; the others run on a worker thread
	public void transmitAsync(byte[] command, ResponseCallback callback) {
		
		// For OMA and carrier the callback runs inline before this returns; otherwise it runs
		// later on the handler thread. Only one callback is kept, so a second async call made
		// before a reply arrives replaces it.
		if (channelType == CHANNEL_OMA || channelType == CHANNEL_CARRIER) { 
			callback.onResponse(transmit(command));
		} else {
			responseCallback = callback;
			new TransmitThread(handler, command).start();
		}

	}
	
 	/**
 	 * The response, if any, is discarded.
 	 */
 	public void sendOnly(byte[] command) {
 		switch (channelType) {
 		case CHANNEL_OMA:
 			if (omaChannel != null) {
 				omaChannel.transmit(command);
 			}
 			break;
 		case CHANNEL_CARRIER:
 			if (carrierChannel != null) {
 				carrierChannel.transmit(command);
 			}
 			break;
 		case CHANNEL_ICC:
 			if (iccChannel != null) {
 				iccChannel.send(command);
 			}	 				
 			break;
 		case CHANNEL_UICC:
 			if (uiccChannel != null) {
 				uiccChannel.send(command);
 			}
 			break;
 		case CHANNEL_SE:
 			if (seChannel != null) {
 				seChannel.send(command);
 			}
 			break; 		 			
 		}		
 	}	 	
 	
 	/**
 	 * OMA and carrier transports never supply an ATR, so null comes back for them.
 	 */
 	public byte[] getAtr() {
 		byte[] atr;
 		
 		atr = null;		
 		switch (channelType) {
 		case CHANNEL_OMA:
 			if (omaChannel != null) {
 				atr = null;
 			}
 			break;
 		case CHANNEL_CARRIER:
 			if (carrierChannel != null) {
 				atr = null;
 			}
 			break;
 		case CHANNEL_ICC:
 			if (iccChannel != null) {
 				atr = iccChannel.getAtr();
 			}	 				
 			break;
 		case CHANNEL_UICC:
 			if (uiccChannel != null) {
 				atr = uiccChannel.getAtr();
 			}
 			break;
 		case CHANNEL_SE:
 			if (seChannel != null) {
 				atr = seChannel.getAtr();
 			}
 			break; 		 			
 		}		
 		return atr;
 	}	 			
 	
	// Channels are tried in turn: OMA, carrier, ICC, UICC, SE
	private void initOmaChannel() {
		// Devices whose manufacturer matches the excluded name skip OMA. On failure each stage
		// closes its object, clears the field, then starts the next stage. Only the last stage
		// sends MSG_FAILED.
		if (omaEnabled && CardUtil.isOmaAvailable(context) && (!manufacturer.toLowerCase().contains("asus"))) {
			omaChannel = new OmaChannel(context, aid, new OmaChannel.OmaChannelListener() {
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
		if (carrierEnabled) {
			carrierChannel = new CarrierChannel(context, aid, new CarrierChannel.CarrierChannelListener() {
				@Override
				public void onResult(boolean opened) {
					if (opened) {
						channelType = CHANNEL_CARRIER;
						Message.obtain(handler, MSG_READY).sendToTarget();
					} else {
						carrierChannel.close();
						carrierChannel = null;
						initIccChannel();
					}
				}
			});
		} else {
			initIccChannel();
		}		
	}
	
	private void initIccChannel() {
		if (iccEnabled) {
			iccChannel = new HceChannel(context, new HceChannel.HceChannelListener() {
				@Override
				public void onResult(boolean seen) {
					if (seen) {
						channelType = CHANNEL_ICC;
						Message.obtain(handler, MSG_READY).sendToTarget();
					} else {
						iccChannel = null;
						initUiccChannel();
					}
				}
			});		
		} else {
			initUiccChannel();
		}		
	}
	
	private void initUiccChannel() {		
		// The UICC stage uses the same flag as the SE stage, so clearing seEnabled skips both.
		if (seEnabled) {
			uiccChannel = new ReaderConfig(context, new ReaderConfig.UiccChannelListener() {
				@Override
				public void onResult(boolean available) {
					Message message = Message.obtain(handler, MSG_FAILED);
					if (available) {
						channelType = CHANNEL_UICC;
						Message.obtain(handler, MSG_READY).sendToTarget();
					} else {
						uiccChannel.shutdown();
						uiccChannel = null;
						initSeChannel();
					}					
				}
			});
		} else {
			initSeChannel();
		}	
	}
	
	private void initSeChannel() {
		if (seEnabled) {
				seChannel = new SeChannel(context, new SeChannel.SeChannelListener() {
				@Override
				public void onResult(boolean available) {
					Message message = Message.obtain(handler, MSG_FAILED);
					if (available) {
						channelType = CHANNEL_SE;
						message = Message.obtain(handler, MSG_READY);
					} else {
						seChannel.shutdown();
						seChannel = null;
					}
					message.sendToTarget();
				}
			});
		} else {
			Message.obtain(handler, MSG_FAILED).sendToTarget();
		}	
	}
	
	public void shutdown() {
		if (omaChannel != null) {
			omaChannel.closeChannel();
		}
		if (carrierChannel != null) {
			carrierChannel.close();
		}
		if (uiccChannel != null) {
			uiccChannel.shutdown();
		}
		if (seChannel != null) {
			seChannel.shutdown();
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
			omaEnabled = false;
			carrierEnabled = false;
		}
	    Log.i("OTI", "Manufacturer=" + manufacturer);
	    Log.i("OTI", "Modal=" + model);
	    Log.i("OTI", "SDK=" + sdkVersion);		
	}
}
