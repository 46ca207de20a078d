/*
 * Models one BLE device: it holds the device's identity fields, opens a GATT connection, and
 * discovers its services to pick the read, notify, write and upgrade characteristics. It then
 * sends command frames and turns incoming notifications into JSON. Progress and received packets
 * are posted as Messages to the static main-looper handler mCallbackHandle, which turns them into
 * EUExTestObject callbacks. connectState, bluetoothGatt and the two stored characteristics are
 * written by the GATT callbacks, by the timeout runnable and by worker threads. connect() must run
 * first, because the command methods can only write once service discovery has stored a
 * characteristic. A static per-MAC failure counter is bumped on each failed attempt and cleared
 * after a successful setup.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so the timeout runnable can put this instance into a Bundle with putSerializable,
 * from which the main handler removes it from BtDevManager.
 */
@SuppressLint({ "NewApi", "HandlerLeak" }) public class BtDev implements Serializable {
	public interface writeDataCallBack {
		public void writeOperation(boolean result);
	}

	public static final int TYPE_OLD_HW = 0;
	public static final int TYPE_NEW_HW_H = 1;
	public static final int TYPE_NEW_HW_NH = 2;

	// Message.what codes; each one has a case in mCallbackHandle.handleMessage, and any other
	// value is ignored there.
	public static final int MSG_TYPE_CONNECTION = 1;
	public static final int MSG_TYPE_RECV_PKG = 2;
	public static final int MSG_TYPE_INIT_CB = 3;
	public static final int MSG_TYPE_SCAN_CB = 4;

	// Bundle keys shared between the senders in this class and the handler that reads them back.
	public static final String KEY_DEVTYPE = "devType";
	public static final String KEY_DEV_MAC = "devMac";
	public static final String KEY_CONNECT_STATE = "connectState";
	public static final String KEY_DEV_LIST = "devList";
	public static final String KEY_SCAN_STATE = "scanState";
	public static final String KEY_DATA = "data";
	public static final String KEY_SUPPORT_BLE = "supportBle";

	// Maps a MAC string to its count of consecutive failed connections; static, so every BtDev
	// instance shares it, and this class reaches it only through the two synchronized static
	// methods.
	public static HashMap<String, Integer> connectRecord = new HashMap<String, Integer>();
	// Count at which loopconnectFailedDevCount resets a device's stored count to 0 and returns
	// this value instead.
	public static final int rebootBleConnectFailedCount = 3;
	private static final long serialVersionUID = 1L;
	private String devMac = null;
	private String devName = null;
	private int devVer = 0;
	private int devRssi = 0;
	private long onlineTime = 0;
	private int devType = 0;
	// Starts as DISCONNECT so the first connect() takes the branch that actually calls
	// connectGatt.
	private BtConnectState connectState = BtConnectState.DISCONNECT;
	private BluetoothGatt bluetoothGatt = null;
	private BluetoothGattCharacteristic btWriteCharacter = null;
	private BluetoothGattCharacteristic btUpgradeCharacter = null;
	// Milliseconds the post-discovery thread waits before sending its first command.
	private int SLEEP_FOR_GET_UTC = 500;

	// Created lazily on the main looper in connect(); the GATT callbacks call removeCallbacks on
	// it, so connect() must have run before any callback arrives.
	private Handler handler = null;
	// Connection timeout in milliseconds (18 s), covering both the link setup and the service
	// discovery.
	private final int CONNECT_TIMEOUT = 18000;
	private Runnable runnable = null;
	// Lets the anonymous timeout Runnable put the enclosing instance into its Bundle.
	private BtDev mThis = null;
	private NotifyDataHandle notifyDataHandle = null;

	// Runs on the main looper so every EUExTestObject callback arrives on the UI thread whichever
	// thread posted the message.
	public static Handler mCallbackHandle = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			// Defaults to "" so the RECV_PKG case can compare with equals without a null check.
			String devMac = bundle.getString(KEY_DEV_MAC, "");
			EUExTestObject obj = EUExTestObject.getInstance();

			switch (msg.what) {
			case MSG_TYPE_CONNECTION:
				int connectState = bundle.getInt(KEY_CONNECT_STATE);
				// A value matching none of the four states below falls through as CONNECTED.
				BtConnectState state = BtConnectState.CONNECTED;
				if (connectState == (BtConnectState.CONNECT_TIMEOUT.getValue())) {
					state = BtConnectState.CONNECT_TIMEOUT;
				} else if (connectState == (BtConnectState.CONNECTED.getValue())) {
					state = BtConnectState.CONNECTED;
				} else if (connectState == (BtConnectState.CONNECTING.getValue())) {
					state = BtConnectState.CONNECTING;
				} else if (connectState == (BtConnectState.DISCONNECT.getValue())) {
					state = BtConnectState.DISCONNECT;
				}
				int devType = bundle.getInt(KEY_DEVTYPE);
				obj.connectStateCallback(devMac, state, devType);

				// Only the timeout runnable puts "BTDEV" into the bundle, so only a timed-out
				// device is removed from the manager.
				if (state == BtConnectState.CONNECT_TIMEOUT) {
					BtDev mDev = (BtDev) bundle.getSerializable("BTDEV");
					BtDevManager devManager = BtDevManager.getInstance();
					devManager.removeDev(mDev);
				}
				break;
			case MSG_TYPE_RECV_PKG:
				String data = bundle.getString(KEY_DATA, "");
				// A packet with an empty MAC or empty JSON is dropped without a callback.
				if (!devMac.equals("") && !data.equals("")) {
					obj.devRecPktCallback(devMac, data);
				}
				break;
			case MSG_TYPE_INIT_CB:
				boolean supportBle = bundle.getBoolean(KEY_SUPPORT_BLE);
				obj.initSDKCallback(supportBle);
				break;
			case MSG_TYPE_SCAN_CB:
				int scanState = bundle.getInt(KEY_SCAN_STATE);
				String devList = bundle.getString(KEY_DEV_LIST);
				obj.scanBtDevsCallback(scanState, devList);
				break;

			default:
				break;
			}

		}
	};

	// Bumps the failure count for devMac and returns it. A new MAC is stored as 1. A stored 1
	// becomes 2. A stored 2 gives 3, which reaches the threshold, so the stored value goes back to
	// 0 and 3 is returned. The callers in this file ignore the result.
	private static synchronized int loopconnectFailedDevCount(String devMac) {

		int counts = 1;
		// Linear scan of the map; the method returns on the first key equal to devMac.
		for (Map.Entry<String, Integer> entry : connectRecord.entrySet()) {
			if (!(entry.getKey().equals(devMac))) {
				continue;
			}
			counts = entry.getValue();
			counts += 1;
			if (counts >= rebootBleConnectFailedCount) {
				counts = 0;
				entry.setValue(counts);
				Log.i("qjp", "rebootBLE1");
				counts = rebootBleConnectFailedCount;
			} else {
				entry.setValue(counts);
			}

			return counts;
		}
		// No entry matched, so this is the device's first recorded failure.
		connectRecord.put(devMac, counts);
		return counts;
	}

	// Clears the counts of every device, not just the one that triggered the call.
	private static synchronized void cleanConnectHash() {
		connectRecord.clear();
	}

	// devVer stays 0 and connectState stays DISCONNECT until a connection or a setter changes
	// them.
	public BtDev(String devMac, String devName, int devRssi, int devType,
			long onlineTime) {
		this.devMac = devMac;
		this.devName = devName;
		this.devRssi = devRssi;
		this.devType = devType;
		this.onlineTime = onlineTime;
		notifyDataHandle = NotifyDataHandle.getInstance();
		mThis = this;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public int getDevVer() {
		return devVer;
	}

	public void setDevVer(int devVer) {
		this.devVer = devVer;
	}

	public int getDevRssi() {
		return devRssi;
	}

	public void setDevRssi(int devRssi) {
		this.devRssi = devRssi;
	}

	public void setOnlineTime(long onlineTime) {
		this.onlineTime = onlineTime;
	}

	public long getOnlineTime() {
		return this.onlineTime;
	}

	public BtConnectState getConnectState() {
		return connectState;
	}

	// The state is written as its numeric value. If a put throws JSONException, the object
	// returned holds only the keys added before the failure.
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", devType);
			obj.put("name", devName);
			obj.put("mac", devMac);
			obj.put("ver", devVer);
			obj.put("rssi", devRssi);
			obj.put("state", connectState.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @return Return true if the connection is initiated successfully or is
	 *         already established or in progress. The connection result is
	 *         reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */

	public boolean connect() {
		boolean result = false;
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		BtDevManager btDevManager = BtDevManager.getInstance();
		final BluetoothAdapter bluetoothAdapter = btDevManager.getBtAdapter();
		// A missing adapter or MAC fails at once and leaves the state unchanged.
		if (bluetoothAdapter == null || this.devMac == null) {
			Log.e("qjp",
					"BluetoothAdapter not initialized or unspecified address.");
			result = false;
			return result;
		} else if (connectState == BtConnectState.CONNECTED) {
			result = true;
			return result;
		} else if (connectState == BtConnectState.DISCONNECT
				|| connectState == BtConnectState.CONNECT_TIMEOUT) {

			// A new connection is attempted only from DISCONNECT or CONNECT_TIMEOUT.
			final BluetoothDevice device = bluetoothAdapter
					.getRemoteDevice(this.devMac);

			if (device != null) {
				// The Runnable is built once and reused, so every removeCallbacks(runnable)
				// elsewhere cancels this same pending timeout.
				if (runnable == null) {
					runnable = new Runnable() {
						@Override
						public void run() {
							// When the timer fires it acts only if the device is still CONNECTING;
							// once discovery has finished or failed, the state has moved on and it
							// does nothing.
							if (connectState == BtConnectState.CONNECTING) {
								disconnect(BtConnectState.CONNECT_TIMEOUT);
								Message msg = new Message();
								msg.what = MSG_TYPE_CONNECTION;
								Bundle bundle = new Bundle();
								bundle.putString(KEY_DEV_MAC, devMac);
								bundle.putInt(KEY_CONNECT_STATE,
										connectState.getValue());
								bundle.putSerializable("BTDEV", mThis);
								bundle.putInt(KEY_DEVTYPE, devType);
								msg.setData(bundle);
								mCallbackHandle.sendMessage(msg);
								// A timeout counts as one failed attempt for this MAC.
								loopconnectFailedDevCount(devMac);
							}
						}

					};
				}

				// The timer is armed before connectGatt, so an attempt that never reports back is
				// ended after CONNECT_TIMEOUT ms.
				handler.postDelayed(runnable, CONNECT_TIMEOUT);
				// Setting CONNECTING before connectGatt makes a repeated connect() fall to the
				// final else and return true without opening a second GATT client.
				connectState = BtConnectState.CONNECTING;
				final Context context = BtDevManager.getInstance()
						.getContext();
				// autoConnect false asks for a direct connection attempt rather than a background
				// one.
				bluetoothGatt = device.connectGatt(context, false,
						mGattCallback);
				Log.e("qjp", "====Trying to create a new connection.");
				result = true;
			}
		} else {
			// Any other state, such as CONNECTING, is treated as a connection already in progress.
			result = true;
		}
		return result;
	}

	// These callbacks arrive off the main thread, so every result for the app is posted to
	// mCallbackHandle rather than delivered directly.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.e("qjp", "=======Connected to GATT server.");
				// The timeout keeps running through discovery; it is cancelled only once
				// onServicesDiscovered or getAvailableGattServices reaches a result.
				bluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.e("qjp",
						"=======Disconnected from GATT server.");

				// A drop at any point cancels the timer, marks DISCONNECT, closes the stored GATT
				// client, reports the state and counts a failure.
				handler.removeCallbacks(runnable);
				connectState = BtConnectState.DISCONNECT;

				bluetoothGatt.disconnect();
				bluetoothGatt.close();

				Message msg = new Message();
				msg.what = MSG_TYPE_CONNECTION;
				Bundle bundle = new Bundle();
				bundle.putString(KEY_DEV_MAC, devMac);
				bundle.putInt(KEY_CONNECT_STATE, connectState.getValue());
				bundle.putInt(KEY_DEVTYPE, devType);
				msg.setData(bundle);
				mCallbackHandle.sendMessage(msg);
				loopconnectFailedDevCount(devMac);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// On success the services are filtered and the characteristics wired up; the connected
			// state is decided inside getAvailableGattServices.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServices = getSupportedGattServices(gatt);
				getAvailableGattServices(gattServices);

			} else {
				// A failed discovery cancels the timer and closes the link. disconnect records
				// DISCONNECT, and that value is what gets reported.
				handler.removeCallbacks(runnable);
				Log.e("qjp", "======onServicesDiscovered fail!!!disconnect status:" + status);
				disconnect(BtConnectState.DISCONNECT);
				Log.e("qjp", "======onServicesDiscovered fail !!! callback disconnect status:" + status);
				Message msg = new Message();
				msg.what = MSG_TYPE_CONNECTION;
				Bundle bundle = new Bundle();
				bundle.putString(KEY_DEV_MAC, devMac);
				bundle.putInt(KEY_CONNECT_STATE,
						connectState.getValue());
				bundle.putInt(KEY_DEVTYPE, devType);
				msg.setData(bundle);
				mCallbackHandle.sendMessage(msg);
				// Status 129 clears every device's failure count and, on SDK levels below 23,
				// calls BtService.rebootBLE. Every other failing status adds one failure for this
				// MAC.
				if (status == 129) {
					cleanConnectHash();
					int compVersion = Build.VERSION.SDK_INT;
					if (compVersion < 23) {
						BtService.rebootBLE();
					}
				} else {
					loopconnectFailedDevCount(devMac);
				}
				
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic
						characteristic, int status) {

			// A successful read result is handled like a notification.
			if (status == BluetoothGatt.GATT_SUCCESS) { // 这里对接收的数据进行分析
				handleNotifyData(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications from characteristics enabled in setCharacteristicNotification arrive
			// here.
			handleNotifyData(characteristic);
		}

		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e("qjp","=====onCharacteristicWrite callback status:" + status);

		}


		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			Log.e("qjp", "=====onReadRemoteRssi:"
					+ gatt.getDevice().getName()
					+ " address:" + gatt.getDevice().getAddress() + " rssi:"
					+ rssi + " status:" + status);
		}
	};

	// Walks the list built by getSupportedGattServices, whose entries may be null when a service
	// is absent. The upgrade service is searched only for the upgrade characteristic. Other
	// services contribute only characteristics whose short UUID matches AConfig or BConfig, and
	// each of those is read, subscribed to and/or stored for writing according to its properties.
	// At least one match yields CONNECTED; none yields DISCONNECT.
	private void getAvailableGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		boolean foundServer = false;
		Log.e("qjp", "=============getAvailableGattServices");
		for (BluetoothGattService gattService : gattServices) {
			if (gattService == null) {
				Log.e("qjp", "=============@@@@@error gattService == null no handle");
				continue;
			}
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			if (gattService.getUuid().toString()
					.equals(GattAttributes.DIAPER_UPGRADE_SERVICE_UUID)) {
				for (final BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristics) {
					Log.i("qjp", " gattService carraytaer .getUuid().toString():"
							+ bluetoothGattCharacteristic.getUuid().toString());
					if (bluetoothGattCharacteristic.getUuid().toString()
							.equals(GattAttributes.DIAPER_UPGRADE_CHARACTER_UUID)) {
						setUpgradeCharacteristic(bluetoothGattCharacteristic);
						break;
					}
				}
				// The upgrade service never sets foundServer, so it alone does not make the
				// connection succeed.
				continue;
			}

			if (gattCharacteristics == null)
				continue; // 空特征值table 结束
			Log.i("qjp", " gattService.getUuid().toString():"
					+ gattService.getUuid().toString());
			for (final BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristics) {
				Log.e("qjp",
						"==========charater item:"
								+ bluetoothGattCharacteristic.getUuid()
										.toString());
				// Characters 4 to 7 of the UUID string are compared; for example
				// "0000abcd-0000-1000-8000-00805f9b34fb" gives "abcd".
				if (!bluetoothGattCharacteristic.getUuid().toString()
						.substring(4, 8).equals(GattAttributes.AConfig)
						&& !bluetoothGattCharacteristic.getUuid().toString()
								.substring(4, 8).equals(GattAttributes.BConfig))
					continue;
				foundServer = true;
				Log.e("qjp", "==========foundServer:" + foundServer);
				final int charaProp = bluetoothGattCharacteristic
						.getProperties();
				// The three property checks are independent, so one characteristic can be read,
				// subscribed to and stored as the writer.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) { // 2
					// Read
					readCharacteristic(bluetoothGattCharacteristic);
				}

				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {// 16
					setCharacteristicNotification(bluetoothGattCharacteristic, true);
				}

				// If several matching characteristics are writable, the last one visited stays in
				// btWriteCharacter.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) { // 8
					// Write
					setWriteCharacteristic(bluetoothGattCharacteristic);
				}

				Log.e("qjp",
						"============BluetoothGattCharacteristic every:"
								+ bluetoothGattCharacteristic.getUuid().toString());
			}
		}
		// The timeout is cancelled whatever the outcome, so the timer cannot override the result
		// decided below.
		handler.removeCallbacks(runnable);
		// No matching characteristic: the device is reported as DISCONNECT and one failure is
		// counted.
		if (foundServer != true) {
			connectState = BtConnectState.DISCONNECT;

			Message msg = new Message();
			msg.what = MSG_TYPE_CONNECTION;
			Bundle bundle = new Bundle();
			bundle.putString(KEY_DEV_MAC, devMac);
			bundle.putInt(KEY_CONNECT_STATE, connectState.getValue());
			bundle.putInt(KEY_DEVTYPE, devType);
			msg.setData(bundle);
			mCallbackHandle.sendMessage(msg);
			loopconnectFailedDevCount(devMac);
			return;
		}
		// A successful setup clears the failure counts and marks CONNECTED before the startup
		// commands are sent.
		cleanConnectHash();
		connectState = BtConnectState.CONNECTED;
		// After 500 ms the thread runs three steps, 100 ms apart: i = 0 and 1 send the UTC time,
		// and i = 2 asks for the firmware version. The CONNECTED message therefore reaches the app
		// about 800 ms after discovery.
		Thread initializeThread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					Thread.sleep(SLEEP_FOR_GET_UTC);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for (int i = 0; i < 3; i++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (i < 2)
						setUTCTime();
					else
						getFirmwareVersion();
				}

				Message msg = new Message();
				msg.what = MSG_TYPE_CONNECTION;
				Bundle bundle = new Bundle();
				bundle.putString(KEY_DEV_MAC, devMac);
				bundle.putInt(KEY_CONNECT_STATE, connectState.getValue());
				bundle.putInt(KEY_DEVTYPE, devType);
				msg.setData(bundle);
				mCallbackHandle.sendMessage(msg);

			}

		});
		initializeThread.start();
	}

	// Whole seconds since the epoch are formatted as 8 hex digits and stored least significant
	// byte first. For example, 0x12345678 gives datas[1..4] = 78 56 34 12 after the command byte.
	// The frame is sent without a response.
	public boolean setUTCTime() {
		long time = System.currentTimeMillis();
		String str2 = String.format("%08x", time / 1000);
		byte[] datas = new byte[5];
		datas[0] = CMDHead.CMD_UTC;
		datas[4] = (byte) Integer.parseInt(str2.substring(0, 2), 16);
		datas[3] = (byte) Integer.parseInt(str2.substring(2, 4), 16);
		datas[2] = (byte) Integer.parseInt(str2.substring(4, 6), 16);
		datas[1] = (byte) Integer.parseInt(str2.substring(6, 8), 16);
		return writeData(false, datas, false);
	}

	// Command methods that pass response = true use WRITE_TYPE_DEFAULT; those that pass false use
	// WRITE_TYPE_NO_RESPONSE.
	public boolean getBattery() {
		byte[] datas = { CMDHead.CMD_BATTERY };
		return writeData(false, datas, true);
	}

	public boolean getFirmwareVersion() {
		byte[] datas = { CMDHead.CMD_FIRMWARE_VER, 0x02, 0, 0, 0 };
		return writeData(false, datas, true);
	}

	// Upgrade chunks go to the upgrade characteristic without a response.
	public boolean loopUpgradeFirmware(byte datas[]) {
		return writeData(true, datas, false);
	}

	// The request bytes come from NotifyDataHandle; the write result is discarded.
	public void getStatus() {
		byte[] requestPkt = notifyDataHandle.getDiaperStatePacket();
		writeData(false, requestPkt, true);
	}

	public void startGetData(int startIndex, int endIndex, int rate) {

		byte requestPkt[] = notifyDataHandle.getDiaperDataPacket(startIndex,
				endIndex, rate);
		writeData(false, requestPkt, true);
	}

	public void stopNotifyData() { // 定位 停止上传数据
		byte[] requestPkt = notifyDataHandle.getDiaperStopNotifyPacket();
		writeData(false, requestPkt, false);
	}

	public void getFlashCount() { // 定位 获取有效数据长度
		byte[] datas = { CMDHead.CMD_FLASH_USE_COUNT };
		writeData(false, datas, true);
	}

	// Drops heart-rate measurement data, null or empty values, and any packet whose first byte is
	// 0. The rest is logged as hex, converted to JSON by NotifyDataHandle and posted to the main
	// handler with this device's MAC.
	private void handleNotifyData(BluetoothGattCharacteristic characteristic) {
		// Heart Rate Measurement notifications are ignored.
		if (GattAttributes.UUID_HEART_RATE_MEASUREMENT.equals(characteristic
				.getUuid())) {
			return;
		}
		byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			if (data[0] == 0)
				return;
		} else {
			return;
		}

		// ========test 打印所有收到的值
		if (data != null && data.length > 0) {
		    final StringBuilder stringBuilder = new StringBuilder();
		    for (int i = 0; i < data.length; i++) {
		    	stringBuilder.append(String.format("%02X ", data[i]));
		    }
		    Log.i("qjp", "notify data:" + stringBuilder.toString());
		}

		// notifyDataHandle is set in the constructor; this refetches the singleton only if it is
		// null.
		if (notifyDataHandle == null)
			notifyDataHandle = NotifyDataHandle.getInstance();
		String retJson = notifyDataHandle.getJsonWithNotifyData(data);
		Message msg = new Message();
		msg.what = MSG_TYPE_RECV_PKG;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_DEV_MAC, devMac);
		bundle.putString(KEY_DATA, retJson);
		msg.setData(bundle);
		mCallbackHandle.sendMessage(msg);

	}

	private void setWriteCharacteristic(
			final BluetoothGattCharacteristic blWriteCharacter) {
		this.btWriteCharacter = blWriteCharacter;
	}

	private void setUpgradeCharacteristic(
			final BluetoothGattCharacteristic blUpgradeCharacter) {
		this.btUpgradeCharacter = blUpgradeCharacter;
	}

	// Skipped with a log when there is no adapter or GATT client; the result arrives later in
	// onCharacteristicRead.
	private void readCharacteristic(
			final BluetoothGattCharacteristic characteristic) {
		BtDevManager btDevManager = BtDevManager.getInstance();
		final BluetoothAdapter bluetoothAdapter = btDevManager.getBtAdapter();
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.e("qjp",
					"============adapter == null || bluetoothGatt == null");
			return;
		}
		bluetoothGatt.readCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(
			BluetoothGattCharacteristic blCharacteristic, boolean enabled) {
		final BluetoothAdapter bluetoothAdapter = BtDevManager.getInstance()
				.getBtAdapter();

		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.e("qjp",
					"===bluetoothAdapter == null || bluetoothGatt == null");
			return;
		}
		// This enables delivery only on the phone side; the descriptor write below asks the device
		// to send.
		bluetoothGatt.setCharacteristicNotification(blCharacteristic, enabled);
		// The device sends notifications only once its CCC descriptor 0x2902 is written.
		BluetoothGattDescriptor descriptor = blCharacteristic
				.getDescriptor(UUID
						.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		// If the characteristic has no CCC descriptor, only the local flag is set.
		if (descriptor != null) {
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	// Stores the callback's gatt into the field so later reads and writes use the client that
	// completed discovery. It logs every service, then returns a two-entry list: the main service
	// first, then the upgrade service. Either entry is null when getService finds no match.
	private List<BluetoothGattService> getSupportedGattServices(
			BluetoothGatt gatt) {
		this.bluetoothGatt = gatt;
		if (this.bluetoothGatt == null) {
			return null;
		}
		List<BluetoothGattService> services = this.bluetoothGatt
				.getServices();
		if (services != null && services.size() > 0) {
			for (int i = 0; i < services.size(); i++) {
				Log.e("qjp", "name:" + devName + "=====service item uuid==:"
						+ services.get(i).getUuid().toString());
			}
		} else {
			Log.e("qjp", "=====services==null");
		}

		List<BluetoothGattService> gattServices = new ArrayList<BluetoothGattService>();
		gattServices.add(this.bluetoothGatt.getService(UUID.fromString(GattAttributes.DIAPER_UUID)));
		gattServices.add(this.bluetoothGatt.getService(UUID.fromString(GattAttributes.DIAPER_UPGRADE_SERVICE_UUID)));
		return gattServices;
	}

	/**
	 * Disconnects an existing connection or cancels a pending connection,
	 * closes the GATT client and records the given state.
	 */
	public void disconnect(BtConnectState disconnectState) {
		final BluetoothAdapter bluetoothAdapter = BtDevManager.getInstance()
				.getBtAdapter();
		// With no GATT client, nothing changes, including connectState.
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}

		bluetoothGatt.disconnect();
		bluetoothGatt.close();
		// Clearing the field makes later writeData(boolean, ...) calls return false and reads log
		// and return, until connect() creates a new client.
		bluetoothGatt = null;
		connectState = disconnectState;
	}

	/**
	 * Writes a frame asynchronously through the write characteristic and logs
	 * its first 20 bytes.
	 * 
	 * @param frameLen
	 * @param frameIndex
	 * @param data
	 * @return always true
	 */
	public boolean writeData(final int frameLen, final int frameIndex, final byte[] data) {
		Thread writeThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// This overload checks only btWriteCharacter and always uses the write
				// characteristic with WRITE_TYPE_DEFAULT.
				if (btWriteCharacter != null) {

					btWriteCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					btWriteCharacter.setValue(data);
					Log.e("qjp", "blueWriteCharacter != null  writeCharacteristic1");
					Log.e("qjp",
						"====len:" + frameLen + " index:" + frameIndex
							+ " data:"
							+ String.format("%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x",
								data[0],data[1],data[2],data[3],data[4],data[5],data[6],data[7],data[8],data[9],data[10],data[11],data[12],data[13],data[14],data[15],data[16],data[17],data[18],data[19]));
					bluetoothGatt.writeCharacteristic(btWriteCharacter);

					Log.e("qjp", "blueWriteCharacter != null  writeCharacteristic2");


				} else {
					Log.e("qjp", "blueWriteCharacter == null");
				}
			}
		});
		writeThread.start();

		// Returns before the worker thread has written anything.
		return true;
	}

	/**
	 * write Data to device
	 * 
	 * @param isUpgrade
	 *            :whether to write through the upgrade characteristic
	 * @param data
	 *            :the data which send to device
	 * @param response
	 *            :whether the write expects a response
	 * @return whether the write data to characteristic success
	 */
	public boolean writeData(boolean isUpgrade, final byte[] data, boolean response) {
		boolean result = true;
		BluetoothGattCharacteristic btC;
		if (isUpgrade)
			btC = this.btUpgradeCharacter;
		else
			btC = this.btWriteCharacter;
		// Needs both the chosen characteristic and a live GATT client. The returned value reflects
		// only that check; the boolean from writeCharacteristic is logged but not returned.
		if (btC != null && bluetoothGatt != null) {
	
			this.printWriteData(data);// log

			btC.setValue(data);
			// Each call sets the write type again, because the same characteristic object serves
			// both acknowledged and unacknowledged commands.
			if (response == false)
				btC.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			else
				btC.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean writeSuccess = bluetoothGatt.writeCharacteristic(btC);
			Log.e("qjp", btC.getUuid().toString() + "========blueWriteCharacter writeSuccess:" + writeSuccess);

		} else {
			result = false;
			Log.e("qjp", "========blueWriteCharacter == null");
		}

		return result;
	}

	// Builds one log line such as "writeData====len:3 data:01-0a-ff"; null data logs nothing.
	private void printWriteData(byte[] data) {
		if (data != null) {
			String writeData = "";
			writeData += "writeData====len:" + data.length + " data:";
			for (int i = 0; i < data.length; i++) {
				writeData += String.format("%02x", data[i]);
				if (i != data.length - 1) {
					writeData += "-";
				}
			}
			Log.e("qjp", writeData);
		} else {
			return;
		}

	}

	// The upgrade runs in BtAsyncTask, which receives the job code, this device's MAC and the file
	// path.
	public void upgrade(String upgradePath) {
		BtAsyncTask btAsyncTask = new BtAsyncTask();
		btAsyncTask.execute(BtAsyncTask.JOB_UPGRADE, devMac, upgradePath);
	}

	public boolean getDevRtVersion() {
		byte[] datas = { CMDHead.CMD_VERSION };
		Log.e("qjp",
			String.format("dev name:" + devName + "dev mac:" + devMac + "xxxxgetDevVersionxxx:%02x", datas[0]));

		return writeData(false, datas, true);
	}

	public boolean getUsageCount() {
		byte[] datas = { CMDHead.CMD_USAGE_COUNT };
		Log.e("qjp",
			String.format("dev name:" + devName + "dev mac:" + devMac + "xxxxgetUsageCountxxx:%02x", datas[0]));
		return writeData(false, datas, true);
	}

	public boolean getSensorRTValue() {
		byte[] datas = { CMDHead.CMD_SENSOR_RT_VALUE };
		Log.e("qjp",
			String.format("dev name:" + devName + "dev mac:" + devMac + "xxxxgetSensorRTValuexxx:%02x", datas[0]));
		return writeData(false, datas, true);
	}

	// Closes the link without posting a callback or counting a failure, unlike manualDisconnect.
	public void release() {
		disconnect(BtConnectState.DISCONNECT);
	}

	public boolean cleanDeviceData() {
		byte[] datas = { CMDHead.CMD_RESET_FLASH };
		return writeData(false, datas, true);
	}

	// testType 1, 2 and 3 select the device-state, ADC and sleep test functions; any other value
	// returns false without writing.
	public boolean startTest(int testType) {

		boolean result = false;
		byte[] data = new byte[2];
		data[0] = CMDHead.CMD_TEST_MODE;

		if (testType == 1) {
			data[1] = CMDHead.TEST_MODE_FUN_DEV_STATE;
		} else if (testType == 2) {
			data[1] = CMDHead.TEST_MODE_FUN_ADC;
		} else if (testType == 3) {
			data[1] = CMDHead.TEST_MODE_FUN_SLEEP;
		} else {
			return result;
		}
		result = writeData(false, data, true);
		return result;
	}

	// Closes the link, reports the resulting state to the app, and counts the call as one failure
	// for this MAC.
	public void manualDisconnect() {
		disconnect(BtConnectState.DISCONNECT);
		Message msg = new Message();
		msg.what = MSG_TYPE_CONNECTION;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_DEV_MAC, devMac);
		bundle.putInt(KEY_CONNECT_STATE, connectState.getValue());
		bundle.putInt(KEY_DEVTYPE, devType);
		msg.setData(bundle);
		mCallbackHandle.sendMessage(msg);
		loopconnectFailedDevCount(devMac);
	}

}
