/*
 * Opens an Open Mobile API channel to the applet named by a hex AID and reports once to the
 * listener whether it answers CardUtil.checkApdu. The constructor creates an SEService, whose
 * serviceConnected callback starts OpenChannelThread. That thread walks the readers and posts
 * either a SessionHolder or a failure to handler. handler stores the holder and runs the check, or
 * on failure shuts everything down; transmit and closeChannel then work on the stored
 * sessionHolder.
 */
package com.lanbemex.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class OmaChannel implements SEService.CallBack {
	private static final String LOG_TAG = "OTI";
	public static final int MSG_SUCCESS = 0;
	public static final int MSG_FAILURE = 1;
	private Context context;
	private OmaChannelListener listener;
	private String aid;
	private SEService seService;
	/**
	 * Null until handler accepts a holder from OpenChannelThread and again after closeChannel;
	 * transmit and isClosed treat null as no channel.
	 */
	private SessionHolder sessionHolder;
	
	private class SessionHolder {
		Session session;
		Channel channel;
		public SessionHolder() {
			session = null;
			channel = null;
		}
	}

	public OmaChannel(Context context, String aid, OmaChannelListener listener) {		
		this.context = context;
		this.listener = listener;
		this.aid = aid;
		sessionHolder = null;
		connect();
	}
	
	private void connect() {
		boolean connected;
		
		connected = false;
		
		CardUtil.log("init Smartcard Service");
		try {			
			seService = new SEService(this.context, this);
			connected = true;
		} catch (SecurityException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}
		
		// Only construction failures land here; a later connection is reported through
		// serviceConnected.
		if (!connected) notifyFailure();
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// Stored before verifyChannel runs, since transmit reads the channel from this
				// field.
				sessionHolder = (SessionHolder) msg.obj;
				
				if (listener != null) {
					listener.onResult(verifyChannel());										
				}
				break;
			case MSG_FAILURE:
				// Releases the service before reporting, so a failed attempt leaves no connected
				// SEService behind.
				closeChannel();
				if (listener != null) {
					listener.onResult(false);
				}
				break;				
			}
		}
	};
	
	private void notifyFailure() {		
		Message.obtain(handler, MSG_FAILURE).sendToTarget();
	}
	
	@Override
	public void serviceConnected(SEService seService) {
		this.seService = seService;
		if (seService != null) {
			// The reader walk runs on its own thread; its only way back is one message to handler.
			new OpenChannelThread(handler, seService, this.aid).start();
		} else {
			notifyFailure();
		}
	}
	
	public boolean isClosed() {
		if (sessionHolder != null && sessionHolder.channel != null) {
			return sessionHolder.channel.isClosed();
		} else {
			return true;
		}
	}
	
	/**
	 * Closes the channel only if still open, then shuts the service down; both fields are cleared
	 * even if a step throws, so later calls see no channel.
	 */
	public void closeChannel() {
		CardUtil.log("OMA close channel");
		try {
			if ((seService != null) && seService.isConnected()) {
				if (sessionHolder != null) {
					if (!isClosed()) {
						sessionHolder.channel.close();
					}					
					sessionHolder.session = null;
					sessionHolder.channel = null;
				}
				seService.shutdown();
			}
		} catch(Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}
		sessionHolder = null;
		seService = null;
	}	
	
	// Tries each reader in turn until a logical channel to the applet opens
	private class OpenChannelThread extends Thread {
		private Handler handler;
		private SEService seService;
		private String aid;
		
		public OpenChannelThread(Handler handler, SEService seService, String aid) {
			super();
			this.handler = handler;
			this.seService = seService;
			this.aid = aid;
		}
		
		@Override
		public void run() {
			SessionHolder holder;
			Reader[] readers;		
			Message message;
			
			// Failure is the default message, replaced only when a reader yields a non-null
			// channel, so exactly one message is sent.
			message = Message.obtain(handler, MSG_FAILURE);
			readers = null;
			try { readers = seService.getReaders();
			} catch (NullPointerException e) { CardUtil.logStackTrace(e.getStackTrace());
			} catch (IllegalArgumentException e) { CardUtil.logStackTrace(e.getStackTrace());
			} catch (Exception e) { CardUtil.logStackTrace(e.getStackTrace());
			}
			if (readers != null && readers.length > 0) {
				// One holder is shared by all readers; the first reader whose session gives a
				// non-null channel ends the loop, and later readers are not tried.
				holder = new SessionHolder();
				for (int i=0; i<readers.length; i++) {
					try {
						CardUtil.log(readers[i].getName() + " open session");
						holder.session = readers[i].openSession();
						if (holder.session != null) {
							CardUtil.log(readers[i].getName() + " open logic channel: " + aid);
							holder.channel = holder.session.openLogicalChannel(CardUtil.hexToBytes(aid));
							if (holder.channel != null) {
								CardUtil.log(readers[i].getName() + " open logic channel success");
								message = Message.obtain(handler, MSG_SUCCESS, holder);
								break;
							} 
							if (holder.channel.isClosed()) {
								CardUtil.log(readers[i].getName() + " logic channel closed!!");
								holder.channel = null;
							}							
						}
					} catch (Exception e) {
						CardUtil.log(readers[i].getName() + " open fail");
						if (holder.channel != null) {
							holder.channel.close();
							holder.channel = null;
						}
						CardUtil.logStackTrace(e.getStackTrace());
					}
				}
			}
			message.sendToTarget();
		}
	}

	public interface OmaChannelListener {
		void onResult(boolean result);
	}
	
	public byte[] stripStatusWord(byte[] response) {
		byte[] result;
		byte[] slimDuet;
		int length;
		
		result = null;
		
		if (response == null) return null;
		if (CardUtil.getStatusWord(response).equals("9000")) {
			length = response.length ;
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
		// The check APDU's reply must carry status 9000 to reach isValidResponse; any other status
		// makes verification fail.
		respData = stripStatusWord(transmit(CardUtil.checkApdu));
		if (respData != null && CardUtil.isValidResponse(respData)) {
			verified = true;
		}

		return verified;
	}
	
	/**
	 * Returns null both without a stored channel and when transmit throws, so callers cannot tell
	 * the two apart.
	 */
	public byte[] transmit(byte[] command) {
		byte[] result;
		
		result = null;		
		try {
			if (sessionHolder != null && sessionHolder.channel != null) {
				result = sessionHolder.channel.transmit(command);
			}
		} catch (IOException e) { CardUtil.logStackTrace(e.getStackTrace());
		} catch (IllegalArgumentException e) { CardUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) { CardUtil.logStackTrace(e.getStackTrace());
		}
		return result;
	}	
}
