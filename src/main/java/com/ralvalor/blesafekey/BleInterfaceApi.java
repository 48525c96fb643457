/*
 * Drives one BLE link to a device that executes commands. ConnectBleService opens a GATT
 * connection, and the callback then discovers the command service, enables notifications on its
 * characteristic and reports each state change through the static BleCallback. execSafeCommand
 * splits a request into 16-byte chunks, each behind a 4-byte header, and writes one chunk per
 * completed write callback. It then blocks until the notifications have been reassembled into
 * bleRecvBuf. The GATT handle, characteristic, state and callback are static and shared by every
 * instance, while the buffers and counters belong to each instance.
 */
package com.ralvalor.blesafekey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class BleInterfaceApi {

	private final static String uuidCoscmdService = "0000fff0-0000-1000-8000-00805f9b34fb";
	private final static String uuidCoscmdCharacteristic = "0000fff6-0000-1000-8000-00805f9b34fb";
	private final static String uuidCharacteristicConfig = "00002902-0000-1000-8000-00805f9b34fb";

	private static Context applicationContext = null;

	private BluetoothManager mManager;
	private BluetoothAdapter mAdapter;
	private static BluetoothGatt mBluetoothGatt;
	private static BluetoothGattCharacteristic mCharacteristic;

	/**
	 * Shared by all instances. Only DISCONNECT lets ConnectBleService start a connection, and
	 * execSafeCommand needs CONNECTED or SERVICE_DISCOVERED.
	 */
	private static int currentState = BleStateDefine.BLE_STATE_DISCONNECT;
	/**
	 * Volatile because RecvDataPkg sets it on the GATT callback thread while execSafeCommand polls
	 * it on the caller's thread.
	 */
	private static volatile boolean recvFlag = false;

	private static BleCallback  bleCallback = null;

	private static String strConnBleAddr;
	private static String strConnBleName;

	BleDataStruct bleRecDataBuf;
	byte[] sendDataBuf = new byte[BleConstParam.BLE_TRS_PROTOCOL_SIZE];	//需要发送的协议包缓存
	byte[] bleRecvBuf = new byte[BleConstParam.BLE_TRS_PROTOCOL_SIZE];
	/**
	 * Written before any data packet; in response mode, the write-completion callback for this tag
	 * triggers the first SendData.
	 */
	byte[] clearDevTag = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	/**
	 * One outgoing packet: a 4-byte header (length, packet count, packet number, version) followed
	 * by up to 16 payload bytes.
	 */
	byte[] pBuf = new byte[BleConstParam.BLE_TRS_PKGBUF_SIZE];
	int dataLen = 0;
	boolean recEnd = true;
	boolean sendEnd = true;
	/**
	 * When true, SendData sends one packet per call and onCharacteristicWrite calls it again; when
	 * false, it loops over all packets at once.
	 */
	boolean sendRespMode = false;
	int recDataSize = 0;
	int recPkgCount = 0;
	int recPkgNo = 0;
	int sendPkdSize = 0;
	int sendDataSize = 0;
	int sendPkgCount = 0;
	int sendPkgNo = 0;
	int sendPos = 0;
	
	
	/**
	 * The application context is stored statically for ConnectBleService, so an instance must be
	 * built with a non-null context before connecting.
	 */
	public BleInterfaceApi(Context Ctx) {
		if (Ctx != null) {
			applicationContext = Ctx.getApplicationContext();
		}
		recEnd = true;
		sendEnd = true;
		sendDataSize = 0;
		recDataSize = 0;
		sendRespMode = true;

		if (bleRecDataBuf == null) {
			bleRecDataBuf = new BleDataStruct();
		}
	}

	public XDJABleInfo GetConnectedDev() {
		XDJABleInfo devInfo = null;

		if (currentState != BleStateDefine.BLE_STATE_SERVICE_DISCOVERED) {
			return null;
		}

		devInfo = new XDJABleInfo();
		devInfo.strAddr = strConnBleAddr;
		devInfo.strName = strConnBleName;

		return devInfo;
	}

	public int getCurrentState() {
		return currentState;
	}

	/**
	 * Stores the characteristic even if it cannot notify. Only when it has the notify property
	 * does this enable notifications locally and on its configuration descriptor, returning 0;
	 * otherwise it returns -1. Needs mBluetoothGatt to be set.
	 */
	public int setBleCharacteristic(BluetoothGattCharacteristic characteristic) {
		int chara_properties = 0;

		chara_properties = characteristic.getProperties();
		mCharacteristic = characteristic;

		if (0 != (chara_properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
			mBluetoothGatt.setCharacteristicNotification(mCharacteristic, true);

			BluetoothGattDescriptor clientConfig = mCharacteristic
					.getDescriptor(UUID.fromString(uuidCharacteristicConfig));
			clientConfig
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(clientConfig);
			Log.d(BleErrID.LOG_TAG, "set bleCharacteristic notify...");
			return 0;
		}

		return -1;

	}

	/**
	 * Calls bleCallback without a null check, so SetCallBack must be given a callback before
	 * connecting.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.d(BleErrID.LOG_TAG, "onConnectionStateChange, newstate="
					+ newState + ",gatt=" + gatt);
			super.onConnectionStateChange(gatt, status, newState);

			if (newState == BluetoothGatt.STATE_CONNECTED) {
				currentState = BleStateDefine.BLE_STATE_CONNECTED;
				boolean ret = gatt.discoverServices();
				Log.d(BleErrID.LOG_TAG, "gatt.discoverServices ret=" + ret);
				bleCallback.OnBleStateChange(currentState);

			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				// Nulling the shared handle and characteristic makes later sends return
				// XKR_NO_HANDLE and lets ConnectBleService open a fresh connection.
				currentState = BleStateDefine.BLE_STATE_DISCONNECT;
				gatt.close();
				mBluetoothGatt = null;
				mCharacteristic = null;
				Log.d(BleErrID.LOG_TAG, "gatt close");
				bleCallback.OnBleStateChange(currentState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(BleErrID.LOG_TAG, "onServicesDiscovered");

			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService coscmdSvr = gatt.getService(UUID
						.fromString(uuidCoscmdService));
				// Retries once after 500 ms; if the service is still missing, the state stays
				// CONNECTED and no callback is made.
				if (coscmdSvr == null) {
					// try again
					Log.d(BleErrID.LOG_TAG, "retry to get coscmd service");
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					};
					coscmdSvr = gatt.getService(UUID
							.fromString(uuidCoscmdService));
					if (coscmdSvr == null) {
						Log.d(BleErrID.LOG_TAG, "get coscmd services failed");
						return;
					}
				}

				BluetoothGattCharacteristic coscmdChar = coscmdSvr
						.getCharacteristic(UUID
								.fromString(uuidCoscmdCharacteristic));
				if (coscmdChar == null) {
					Log.d(BleErrID.LOG_TAG,
							"get coscmd characteristic failed");
					return;
				}

				setBleCharacteristic(coscmdChar);

				// The state becomes SERVICE_DISCOVERED only after this pause that follows the
				// descriptor write, whatever setBleCharacteristic returned.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				};

				currentState = BleStateDefine.BLE_STATE_SERVICE_DISCOVERED;
				bleCallback.OnBleStateChange(currentState);
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d(BleErrID.LOG_TAG, "Ble onCharacteristicWrite..."
					+ String.valueOf(status));
			// Each successful write completion, first for clearDevTag and then for each packet,
			// sends the next packet. After the last packet, SendData returns XKR_INVALID_PARA,
			// which is ignored here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (sendRespMode == true) {
					SendData();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.d(BleErrID.LOG_TAG, "onCharacteristicChanged");
			byte[] bBuf = mCharacteristic.getValue();
			if (bBuf != null) {
				RecvDataPkg(bBuf);
				Log.d(BleErrID.LOG_TAG, "Recv Pack:\n" +
						BleUtils.ByteToHexString(bBuf, bBuf.length));
			}
		}
	};

	/**
	 * Fetches the manager and adapter on first use, then starts an asynchronous GATT connection
	 * whose outcome arrives in mGattCallback. XKR_OK only means the attempt started, or that the
	 * state was already something other than DISCONNECT.
	 */
	public int ConnectBleService(String strAddr, String strName) {
		BluetoothDevice device = null;

		Log.d(BleErrID.LOG_TAG, "ConnectBleService");
		if (mManager == null) {
			mManager = (BluetoothManager) applicationContext.getSystemService(
					Context.BLUETOOTH_SERVICE);
			if (mManager == null) {
				Log.d(BleErrID.LOG_TAG,
						"getSystemService of Context.BLUETOOTH_SERVICE failed");
				return BleErrID.XKR_NO_KEY;
			}
		}

		if (mAdapter == null) {
			mAdapter = mManager.getAdapter();
			if (mAdapter == null || !mAdapter.isEnabled()) {
				Log.d(BleErrID.LOG_TAG, "bleManger.getAdapter failed");
				return BleErrID.XKR_NO_KEY;
			}
		}

		if (strAddr == null || strAddr.equals("")) {
			Log.d(BleErrID.LOG_TAG, "bleAddress is null");
			return BleErrID.XKR_INVALID_PARA;
		}

		if (currentState != BleStateDefine.BLE_STATE_DISCONNECT) {
			Log.d(BleErrID.LOG_TAG,
					"currentState is connecting or connected");
			return BleErrID.XKR_OK;
		}

		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

		device = mAdapter.getRemoteDevice(strAddr);
		if (device == null) {
			Log.d(BleErrID.LOG_TAG, "bleAdapter.getRemoteDevice of "
					+ strAddr + " failed");
			return BleErrID.XKR_NO_KEY;
		}			

		mBluetoothGatt = device.connectGatt(applicationContext, false, mGattCallback);
				
		currentState = BleStateDefine.BLE_STATE_CONNECTING;
		Log.d(BleErrID.LOG_TAG, "connect gatt...");

		strConnBleAddr = strAddr;
		strConnBleName = strName;

		return BleErrID.XKR_OK;
	}

	public static void SetCallBack(BleCallback bc) {
		bleCallback = bc;
	}

	/**
	 * Only requests the disconnection; the cleanup happens when DISCONNECTED reaches the callback.
	 * Does nothing if this instance never obtained an adapter.
	 */
	public void DisConnectService() {
		if (mAdapter == null) {
			return;
		}
		
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}

	}

	/**
	 * Copies the request and sets up the packet counters, but writes only clearDevTag; the data
	 * packets follow from write callbacks. Rejects a request while a previous send is unfinished,
	 * or when dataLen is 512 or more.
	 */
	public int SetSendData(byte[] pSendData, int dataLen) {
		if (mCharacteristic == null) {
			return BleErrID.XKR_NO_HANDLE;
		}

		if (sendEnd == false || dataLen >= BleConstParam.BLE_TRS_PROTOCOL_SIZE) {
			return BleErrID.XKR_INVALID_PARA;
		}

		System.arraycopy(pSendData, 0, sendDataBuf, 0, dataLen);
		sendEnd = false;

		sendDataSize = dataLen;
		sendPkdSize = 0;
		sendPkgNo = 0;
		sendPos = 0;
		// Ceiling division: 40 bytes gives 40/16 = 2 remainder 8, so 3 packets of 16, 16 and 8
		// bytes, with headers (16,3,1), (16,3,2) and (8,3,3).
		if (sendDataSize <= BleConstParam.BLE_TRS_PACKAGE_SIZE) {
			sendPkgCount = 1;
		} else {
			sendPkgCount = sendDataSize / BleConstParam.BLE_TRS_PACKAGE_SIZE;
			if ((sendDataSize % BleConstParam.BLE_TRS_PACKAGE_SIZE) != 0) {
				sendPkgCount++;
			}
		}

		mCharacteristic.setValue(clearDevTag);

		boolean bRet = false;
		bRet = mBluetoothGatt.writeCharacteristic(mCharacteristic);
		if (bRet == false) {
			Log.d(BleErrID.LOG_TAG,"writeCharacteristic of clearDevTag failed!");
			return BleErrID.XKR_IO_FAILED;
		}
		return BleErrID.XKR_OK;
	}

	/**
	 * Fills pBuf with the header and the next slice of sendDataBuf, then advances sendPos. After
	 * the last packet it resets the counters and sets sendEnd so that SetSendData accepts a new
	 * request.
	 */
	public int SendData() {
		int len = 0;
		if ((sendDataSize <= 0) || (sendPkgCount <= 0)) {
			return BleErrID.XKR_INVALID_PARA;
		}
		while ((sendDataSize > 0) && (sendPkgCount > 0)) {
			if (sendDataSize > BleConstParam.BLE_TRS_PACKAGE_SIZE) {
				len = BleConstParam.BLE_TRS_PACKAGE_SIZE;
			} else {
				len = sendDataSize;
			}

			// 设置协议头的内容
			pBuf[BleConstParam.BLE_TRS_PROTOCOL_PKG_LEN_POS] = (byte) len;
			pBuf[BleConstParam.BLE_TRS_PROTOCOL_SPLIT_COUNT_POS] = (byte) sendPkgCount;
			sendPkgNo++;
			pBuf[BleConstParam.BLE_TRS_PROTOCOL_SPLIT_NO_POS] = (byte) (sendPkgNo);
			pBuf[BleConstParam.BLE_TRS_PROTOCOL_VERSION_POS] = (byte) (BleConstParam.BLE_TRS_PROTOCAL_VER);

			System.arraycopy(sendDataBuf, sendPos, pBuf,
					BleConstParam.BLE_TRS_PROTOCOL_HEADER_LEN, len);

			if (mBluetoothGatt == null || mCharacteristic == null) {
				return BleErrID.XKR_NO_HANDLE;
			}

			// If the write fails, the send stops with XKR_IO_FAILED and sendEnd stays false until
			// execSafeCommand times out and resets it.
			sendPos += len;
			sendDataSize -= len;

			mCharacteristic.setValue(pBuf);
			boolean bRet = mBluetoothGatt.writeCharacteristic(mCharacteristic);
			if (bRet == false) {
				Log.d(BleErrID.LOG_TAG,
						"writeCharacteristic of pBuf failed!");
				return BleErrID.XKR_IO_FAILED;
			}

			if ((sendPkgNo >= sendPkgCount) || (sendDataSize <= 0)) {
				sendDataSize = 0;
				sendPkgCount = 0;
				sendPkgNo = 0;
				sendPos = 0;
				sendEnd = true;
				break;
			}

			if (sendRespMode == true)
				break;
		}

		return BleErrID.XKR_OK;
	}

	/**
	 * Needs more than 4 bytes and version byte 1. The packet count is taken from the first packet
	 * after a reset, and the response is complete when a packet's number equals that count.
	 */
	public int RecvDataPkg(byte[] pData) {
		if (pData == null) {
			return BleErrID.XKR_INVALID_PARA;
		}

		if (pData.length <= BleConstParam.BLE_TRS_PROTOCOL_HEADER_LEN) {
			Log.d(BleErrID.LOG_TAG, "rec data less...");
			return BleErrID.XKR_INVALID_PARA;
		}

		if (pData[BleConstParam.BLE_TRS_PROTOCOL_VERSION_POS] != BleConstParam.BLE_TRS_PROTOCAL_VER) {
			Log.d(BleErrID.LOG_TAG, "BLE_GATT_PROTOCAL_VER_FALIED");
			return BleErrID.XKR_IO_FAILED;
		}

		// A lone packet (payload length 2, count 1, number 1) whose first payload byte is 0x8a is
		// logged and dropped without touching the reassembly state.
		if ((pData[0] == 0x2) && (pData[1] == 0x1) && (pData[2] == 0x1)) {
			if (pData[4] == (byte) 0x8a) {
				Log.d(BleErrID.LOG_TAG, "recv 8A");
				return BleErrID.XKR_OK;
			}
		}

		if (recPkgCount <= 0) {
			// 第一包,设置共用参数
			bleRecDataBuf.inUse = true;
			recPkgCount = pData[BleConstParam.BLE_TRS_PROTOCOL_SPLIT_COUNT_POS];
		}

		if (pData[BleConstParam.BLE_TRS_PROTOCOL_SPLIT_NO_POS] >= recPkgNo) {
			bleRecDataBuf.appendData(pData,
					BleConstParam.BLE_TRS_PROTOCOL_HEADER_LEN,
					pData[BleConstParam.BLE_TRS_PROTOCOL_PKG_LEN_POS]);
			recPkgNo = pData[BleConstParam.BLE_TRS_PROTOCOL_SPLIT_NO_POS];
		}

		// Example: with a count of 3, packets 1 and 2 are appended, and packet 3 copies the result
		// to bleRecvBuf, clears the reassembly state and raises recvFlag.
		if (recPkgNo == recPkgCount) {
			bleRecDataBuf.getDataBuf(bleRecvBuf, 0, bleRecDataBuf.dataLen);
			dataLen = bleRecDataBuf.dataLen;
			recPkgCount = 0;
			recPkgNo = 0;
			bleRecDataBuf.clearDataBuf();
			recEnd = true;
			recvFlag = true;
		}

		return BleErrID.XKR_OK;
	}
	
	/**
	 * Blocks the calling thread until a full response arrives or the wait expires, so it must not
	 * run on the GATT callback thread. Copies the response into outBuf, which must be large
	 * enough, and its length into outLen[0].
	 */
	public int execSafeCommand(byte[] data, int len, byte[] outBuf, int[] outLen,
			int waitType) {
		int ret = -1;
		int maxLoops = 0;

		if (getCurrentState() != BleStateDefine.BLE_STATE_CONNECTED
				&& getCurrentState() != BleStateDefine.BLE_STATE_SERVICE_DISCOVERED) {
			return -1;
		}

		recvFlag = false;
		recPkgCount = 0;
		recPkgNo = 0;
		bleRecDataBuf.clearDataBuf();
		ret = SetSendData(data, len);
		if (ret != BleErrID.XKR_OK) {
			sendEnd = true;
			return ret;
		}
		
		Log.d(BleErrID.LOG_TAG, "SendData:\n" + BleUtils.ByteToHexString(data, len));

		// Polling every 10 ms, 500 loops take about 5 s and 1500 loops about 15 s; any non-zero
		// waitType selects the longer wait.
		if (waitType == 0) {
			// 约5s超时
			maxLoops = 500;
		} else
			maxLoops = 1500; // 约15s超时

		int loop = 0;
		while (recvFlag == false) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (loop++ > maxLoops) {
				sendEnd = true;
				Log.d(BleErrID.LOG_TAG, "recv data timeout");
				return BleErrID.XKR_IO_FAILED;
			}
		}

		System.arraycopy(bleRecvBuf, 0, outBuf, 0, dataLen);
		outLen[0] = dataLen;
		recvFlag = false;
		
		Log.d(BleErrID.LOG_TAG, "RecvData:\n" + BleUtils.ByteToHexString(outBuf, outLen[0]));

		return BleErrID.XKR_OK;
	}

}
