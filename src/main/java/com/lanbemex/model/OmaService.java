/*
 * Opens a logical channel to an applet through the Open Mobile API and reports the outcome to a
 * listener. The constructor creates an SEService. Its serviceConnected callback starts
 * ConnectThread, which closes existing reader sessions, tries the readers in order and posts
 * MSG_OPENED with the first SessionHolder whose channel opened, or MSG_FAILED. The handler keeps
 * that holder, runs a test APDU and passes the result to the listener. ChannelManager.keepSession
 * changes the lifetime: when set, the session and service stay alive, and transmit reopens the
 * channel as needed and closes it after any command outside a fixed instruction list.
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

public class OmaService  implements org.simalliance.openmobileapi.SEService.CallBack{

	/**
	 * Codes understood by this class's handler; MSG_OPENED carries a SessionHolder in msg.obj.
	 */
	public static final int MSG_OPENED = 0;
	public static final int MSG_FAILED = 1;

	private static final String LOG_TAG = "OTI";
	private Context context;
	private ServiceListener listener;
	private String aid;
	
	private class SessionHolder {
		Session session = null;
		Channel channel = null;

		public SessionHolder() {
			session = null;
			channel = null;
		}
	}
	
	/**
	 * Set only by the handler on MSG_OPENED; cleared by closeChannel unless
	 * ChannelManager.keepSession is set.
	 */
	private SessionHolder session = null;
	private SEService seService = null;
	
	public interface ServiceListener{
		public void onResult(boolean bOpened);
	}
	
	
	public OmaService(Context context, String aid, ServiceListener listener){
		this.context = context;
		this.listener = listener;
		this.aid = aid;
		session = null;
		seService = null;
		// If SEService construction throws, MSG_FAILED is posted, so the listener still hears back
		// asynchronously.
		initService();
	}

	private void initService(){
		Logger.debug("init Smartcard Service");
		boolean bInit = false;
		try{
			seService = new SEService(context, this);
			bInit = true;
		}catch(SecurityException e){
			Logger.printStackTrace(e.getStackTrace());
		}catch (Exception e){
			Logger.printStackTrace(e.getStackTrace());
		}
		if(!bInit){
			notifyFailure();
		}
	}
		
	/**
	 * Bound to the constructing thread's looper, so the test APDU and the listener call run there,
	 * not on ConnectThread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case OmaService.MSG_OPENED:
				session = (SessionHolder) msg.obj;
				if (listener != null) {
					// Success is reported only if the test APDU passes on the new channel.
					listener.onResult(sendTestApdu());
				}
				break;
			case OmaService.MSG_FAILED:
				// Releases the channel, and the service unless keepSession is set, before
				// reporting failure.
				closeChannel();
				if (listener != null) {
					listener.onResult(false);
				}
				break;
			}
		}

	};
	
	private void notifyFailure(){
		Message msg = Message.obtain(handler, OmaService.MSG_FAILED);
		msg.sendToTarget();
	}
	
	@Override
	public void serviceConnected(SEService service) {
		this.seService = service;
		if(seService != null){
			new ConnectThread(handler, service, this.aid).start();
		}else{
			notifyFailure();
		}
	}

	private class ConnectThread extends Thread {
		private Handler handler;
		private SEService seService;
		private String aid;

		public ConnectThread(Handler handler, SEService seService, String aid) {
			this.handler = handler;
			this.seService = seService;
			this.aid = aid;
		}

		@Override
		public void run() {
			// Stays MSG_FAILED unless some reader opens a channel.
			Message msg = Message.obtain(handler, OmaService.MSG_FAILED);
			Reader[] readers = null;
			Logger.debug("OMA Open AID="+aid);
			try {
				readers = seService.getReaders();
			} catch (NullPointerException e) {
				Logger.printStackTrace(e.getStackTrace());
			} catch (IllegalArgumentException e) {
				Logger.printStackTrace(e.getStackTrace());
			} catch (Exception e) {
				Logger.printStackTrace(e.getStackTrace());
			}
			// Closes sessions already open on each reader before any new session is opened.
			closeSessions(readers);
			if (readers != null && readers.length > 0) {
				for (Reader reader : readers) {
					SessionHolder session = new SessionHolder();
					String readerName = reader.getName();
					try {
						Logger.debug(reader.getName()+" open session");
						session.session = reader.openSession();
						if (session.session != null) {
							Logger.debug(readerName+" open logic channel");
							String strAtr = Logger.bytesToHex(session.session.getATR());
							Logger.debug("ATR="+strAtr);
							session.channel = session.session.openLogicalChannel(Logger.hexToBytes(aid));
							if(session.channel != null){
								Logger.debug(readerName+" open logic channel success");
								msg = Message.obtain(handler, OmaService.MSG_OPENED, session);
								// Leaving the loop here skips the session close below, so the
								// successful session stays open for the handler.
								break;
							}else{
								Logger.debug(readerName+" logic channel closed!!");
								session.channel = null;
								// Lets the ATR decide whether detection ends or the card is marked
								// unsupported.
								checkAtr(session, readerName);
							}
						}
					} catch (Exception e) {
						checkAtr(session, readerName);
						Logger.debug(readerName+" open fail");
						if(session.channel != null){
							session.channel.close();
							session.channel = null;
						}
						Logger.printStackTrace(e.getStackTrace());
					}
					// Sessions from readers that did not yield a channel are closed; close errors
					// are ignored.
					if(session.session != null){
						try {
							session.session.close();
						} catch (Exception e) {}
					}
				}
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Also true when no holder or channel exists yet.
	 */
	public boolean isChannelClosed(){
		if(session == null || session.channel == null){
			return true;
		}
		return session.channel.isClosed();
	}

	/**
	 * With keepSession, only the channel is closed and cleared, so transmit can reopen it on the
	 * kept session. Without it, the session is dropped and the service is shut down, and both
	 * fields are cleared even if the service was not connected.
	 */
	public void closeChannel(){

		Logger.debug("OMA close channel");
		try{
			if(seService != null && seService.isConnected()){
				if(session != null){
					if(!isChannelClosed()){
						session.channel.close();
					}
					if(!ChannelManager.keepSession){
						session.session = null;
					}
					session.channel = null;
				}
				if(!ChannelManager.keepSession){
					seService.shutdown();
				}
				
			}
		}catch (Exception e) {
			Logger.printStackTrace(e.getStackTrace());
		}
		if(!ChannelManager.keepSession){
			session = null;
			seService = null;
		}
	}
	
	private void closeSessions(Reader[] readers) {
		if(readers != null){
			Logger.debug("OMA close session");
			for(Reader reader : readers){
				try {
					reader.closeSessions();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Unlike the carrier path, a "9000" response is copied at full length, status word included;
	 * any other status word gives null.
	 */
	public byte[] unwrapResponse(byte[] resp){
		if(resp == null)
			return null;
		byte[] buf = null;
		String str = Logger.getStatusWord(resp);
		if(str.equals("9000")){
			buf = new byte[resp.length];
			System.arraycopy(resp, 0, buf, 0, buf.length);
		}

		return buf;
	}
	
	private boolean sendTestApdu(){
		byte[] response = unwrapResponse(transmit(Logger.testApdu));
		if(response != null ){
			if(Logger.checkResponse(response)){
				return true;
			}
		}
		return false;
	}
	
	// true for commands after which the channel is closed when the session is kept
	private boolean closesChannelAfter(byte[] apdu){
		// apdu[1] is a signed byte, so instruction values of 0x80 and above appear as negatives.
		// The listed values keep the channel open.
		if(apdu[1] == -92 || 
				apdu[1] == -80 ||
				apdu[1] == -42 ||
				apdu[1] == 24 ||
				apdu[1] == 23 ||
				apdu[1] == 42 ||
				apdu[1] == -64 ||
				apdu[1] == -63){
			return false;
		}
		return true;
	}
	
	public byte[] transmit(byte[] apdu){
		byte[] ret = null;
		try {
			// With keepSession, a channel closed after the previous command is reopened on the
			// kept session; null is returned if that fails.
			if(ChannelManager.keepSession && session != null && session.channel == null){
				session.channel = session.session.openLogicalChannel(Logger.hexToBytes(aid));
				if(session.channel == null)
					return null;
			}
			if(session != null && session.channel != null){
				ret = session.channel.transmit(apdu);
				if(ChannelManager.keepSession){
					// ret is already set, so the response is returned even though the channel is
					// closed afterwards.
					if(closesChannelAfter(apdu)){
						closeChannel();
					}
				}
			}
		} catch (IOException e) {
			Logger.printStackTrace(e.getStackTrace());	
		} catch (IllegalArgumentException e) {
			Logger.printStackTrace(e.getStackTrace());
		} catch (Exception e) {
			Logger.printStackTrace(e.getStackTrace());	
		}
		// Exceptions are only logged, so callers get null, or the response if the failure came
		// after transmit.
		return ret;
	}
	
	private void checkAtr(SessionHolder session, String readerName){
		// get ATR code
		try {
			String strAtr = Logger.bytesToHex(session.session.getATR());
			
			// Acts only for readers whose name contains "SIM" in any case. A matching ATR ends
			// detection. Any other ATR, while detecting, marks the card unsupported and
			// unavailable.
			if(strAtr != null && readerName.toUpperCase().indexOf("SIM") >= 0){
				if(strAtr.indexOf("8031E073FA211B67") >= 0 || strAtr.indexOf("8031E073FA210067") >= 0){
					ChannelManager.detecting = false;
				}else{
					if(ChannelManager.detecting){
						ChannelManager.cardSupported = false;
						ChannelManager.cardAvailable = false;
					}
				}
				Logger.debug(readerName+" ATR: " + strAtr);
			}
		} catch (Exception e) {
			// Covers a null session and failures to read the ATR; the detection flags stay as they
			// were.
			Logger.debug(readerName+" get ATR fail");
		}
	}
}
