/*
 * Stand-in for the diaper sensor, a Bluetooth LE device that is not rebuilt here. Through
 * Robolectric's Bluetooth shadows it does the device's part only: Bluetooth LE present and on,
 * adverts while the app scans, a GATT link offering the services that BtDev looks for, and an
 * answer in libddiaper's layout (src/main/jni/ddiaper.c) to each frame written to it, made from
 * the sensor's own state.
 */
package com.zenveDex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class DiaperSensor {
	static final UUID SERVICE = UUID.fromString("00001900-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("00002b00-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY = UUID.fromString("00002b01-0000-1000-8000-00805f9b34fb");
	static final UUID UPGRADE_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
	static final UUID UPGRADE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1913");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Flags, then the maker's data that BtService.isKindOfDiaper looks for, then service 0x1900. */
	static final byte[] ADVERT = {2, 0x01, 0x06, 5, (byte) 0xFF, 0x69, 0x69, 0x02, 0x01, 3, 0x03, 0x00, 0x19, 0};

	public final BluetoothAdapter adapter;
	public final BluetoothDevice device;

	public int battery = 15200;
	public int firmwareVersion = 2;
	public int usageCount = 1;
	public int xData = 16383;
	public int bData = 12000;
	public long utc;
	/** Stored data packets; a record's index is its place here. */
	public final List<byte[]> records = Collections.synchronizedList(new ArrayList<byte[]>());
	/** Every frame the app wrote, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	/** The image of the last upgrade that arrived whole. */
	public volatile byte[] upgradedImage;
	/** Out of range, the device never answers a connection. */
	public volatile boolean inRange = true;

	private final Map<Integer, byte[]> upgradeParts = new TreeMap<Integer, byte[]>();
	private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "diaper-sensor");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean stopSending;
	/** Like a BLE device, it notifies only after the app enables it in the CCC descriptor. */
	private volatile boolean notifying;
	private long lastAdvert = -1;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;

	public DiaperSensor(Context context, String mac, String name) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connect);
		// One diaper measured over three hours: its utc, a pee sample each hour, its duration.
		long start = System.currentTimeMillis() / 1000 - 3 * 3600;
		record(0x1F, 1, 0, -1, -1, start);
		record(0x19, 1, 600, 16383, 12000, 0);
		record(0x19, 1, 4200, 16383, 11000, 0);
		record(0x19, 1, 7800, 16383, 10000, 0);
		record(0x20, 1, 180, -1, -1, 0);
	}

	/** Stores a data record of the given kind under the next index. */
	public void record(int kind, int bubuID, long time, int x, int b, long recordUtc) {
		int index = records.size();
		records.add(new byte[] {(byte) kind, (byte) index, (byte) (index >> 8), (byte) bubuID,
				(byte) (bubuID >> 8), (byte) time, (byte) (time >> 8), (byte) (time >> 16),
				(byte) (time >> 24), (byte) x, (byte) (x >> 8), (byte) b, (byte) (b >> 8),
				(byte) recordUtc, (byte) (recordUtc >> 8), (byte) (recordUtc >> 16), (byte) (recordUtc >> 24)});
	}

	/** Advertises once a second of Robolectric's clock while the app scans and no link is up. */
	public void advertise() {
		long now = SystemClock.uptimeMillis();
		if (connected() || (lastAdvert >= 0 && now - lastAdvert < 1000)) {
			return;
		}
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			lastAdvert = now;
			callback.onLeScan(device, -60, ADVERT.clone());
		}
	}

	private synchronized boolean connected() {
		return gatt != null && !shadowOf(gatt).isClosed();
	}

	/** Whether the app's last link to the device was closed. */
	public synchronized boolean linkClosed() {
		return gatt != null && shadowOf(gatt).isClosed();
	}

	private synchronized void connect(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		gatt = newGatt;
		app = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		notifying = false;
		service.addCharacteristic(notify);
		BluetoothGattService upgrade = new BluetoothGattService(UPGRADE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		upgrade.addCharacteristic(new BluetoothGattCharacteristic(UPGRADE,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		shadow.addDiscoverableService(upgrade);
		shadow.allowCharacteristicNotification(notify);
		final BluetoothGattCallback toApp = app;
		// Sees each frame the app writes, and hands everything else to the app's callback.
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				toApp.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				toApp.onServicesDiscovered(g, status);
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				toApp.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				if (d.getUuid().equals(CCC) && d.getCharacteristic() == notify) {
					notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
				toApp.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				receive(c.getValue());
				toApp.onCharacteristicWrite(g, c, status);
			}
		});
		if (inRange) {
			// The link comes up a moment after connectGatt returns, as over the air.
			new Handler(Looper.getMainLooper()).post(() -> toApp.onConnectionStateChange(
					newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
		}
	}

	private void receive(byte[] value) {
		if (value == null || value.length == 0) {
			return;
		}
		final byte[] frame = value.clone();
		frames.add(frame);
		if ((frame[0] & 0xFF) == 0x11) {
			stopSending = frame.length < 2 || frame[1] == 0;
		}
		radio.execute(() -> answer(frame));
	}

	private void answer(byte[] f) {
		switch (f[0] & 0xFF) {
		case 0x10:
			utc = (f[1] & 0xFFL) | (f[2] & 0xFFL) << 8 | (f[3] & 0xFFL) << 16 | (f[4] & 0xFFL) << 24;
			send(0x11, (int) utc, 4);
			break;
		case 0x11:
			if (f.length >= 7 && f[1] == 1) {
				sendRecords(u16(f, 2), u16(f, 4), f[6] & 0xFF);
			}
			break;
		case 0x12:
			send(0x12, usageCount, 2);
			break;
		case 0x13:
			upgrade(f);
			break;
		case 0x15:
			send(0x15, xData & 0xFFFF | bData << 16, 4);
			break;
		case 0x21:
			send(0x21, battery, 2);
			break;
		case 0x23:
			send(0x23, firmwareVersion, 2);
			break;
		case 0x26:
			records.clear();
			break;
		default:
			// 0x14, 0x27 and 0x29 are taken without an answer.
			break;
		}
	}

	private static int u16(byte[] f, int at) {
		return (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8;
	}

	/** Sends kind followed by the low `bytes` bytes of value, little-endian. */
	private void send(int kind, int value, int bytes) {
		byte[] packet = new byte[1 + bytes];
		packet[0] = (byte) kind;
		for (int i = 0; i < bytes; i++) {
			packet[1 + i] = (byte) (value >> (8 * i));
		}
		notifyApp(packet);
	}

	private void sendRecords(int start, int end, int perSecond) {
		for (int i = start; i <= end && i < records.size() && !stopSending; i++) {
			notifyApp(records.get(i));
			if (perSecond > 0) {
				try {
					Thread.sleep(1000 / perSecond);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private synchronized void notifyApp(byte[] packet) {
		if (!connected() || !notifying) {
			return;
		}
		notify.setValue(packet);
		app.onCharacteristicChanged(gatt, notify);
	}

	/** Upgrade frames, each perhaps sent twice: 13 kind len seq payload; the end frame holds the total. */
	private void upgrade(byte[] f) {
		int kind = f[1];
		if (kind == 0) {
			upgradeParts.clear();
		} else if (kind == 1) {
			upgradeParts.put(f[3] & 0xFF, Arrays.copyOfRange(f, 4, 4 + f[2]));
		} else if (kind == 2) {
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			for (byte[] part : upgradeParts.values()) {
				image.write(part, 0, part.length);
			}
			int total = (f[4] & 0xFF) << 24 | (f[5] & 0xFF) << 16 | (f[6] & 0xFF) << 8 | (f[7] & 0xFF);
			if (image.size() == total) {
				upgradedImage = image.toByteArray();
			}
		}
	}
}
