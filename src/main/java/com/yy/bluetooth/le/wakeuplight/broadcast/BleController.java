/*
 * Owns every Bluetooth LE link to the lamps as one lazily created instance. startScan reports each
 * newly seen address once per scan, connectDevice opens a GATT link, and the GATT callback makes a
 * link ready only after the lamp's service is found. links holds every link by address, pending or
 * ready, and connectedDevices holds the ready subset; drop removes from both so they stay
 * consistent. Outcomes leave as broadcasts named by the package prefix plus a word such as
 * DEVICE_CONNECTED, and commands are text written to four characteristics and queued per lamp.
 */
package com.yy.bluetooth.le.wakeuplight.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.service.BDevice;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

/**
 * Drives the Yeelight Blue lamps over Bluetooth LE: scans, connects, writes the
 * lamp's commands, and tells BleService what happened by broadcasts.
 */
public class BleController {

	private static final String TAG = BleController.class.getSimpleName();

	private static final String ACTION = "com.yy.bluetooth.le.wakeuplight.";

	/**
	 * Short 16-bit UUIDs expanded into the Bluetooth base UUID. A link becomes ready only if
	 * SERVICE is present; the other four are the characteristics that commands are written to.
	 */
	static final UUID SERVICE = uuid(0xfff0);
	static final UUID COLOR = uuid(0xfff1);
	static final UUID DELAY = uuid(0xfff2);
	static final UUID FLOW = uuid(0xfff7);
	static final UUID EFFECT = uuid(0xfffc);

	private static BleController instance = null;

	/** links by address, still connecting or ready */
	private HashMap<String, LightDevice> links = new HashMap<String, LightDevice>();

	/**
	 * Ready lamps only, in the order their services were found. Each one is also in links, and
	 * write sends only to lamps listed here.
	 */
	private Vector<DeviceInfo> connectedDevices = new Vector<DeviceInfo>();

	/** devices seen by the running scan */
	private HashMap<String, BDevice> found = new HashMap<String, BDevice>();

	private ScanCallback scanCallback;

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			deviceFound(device);
		}
	};

	public synchronized static BleController getInstance() {
		if (instance == null) {
			instance = new BleController();
		}
		return instance;
	}

	private static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	private Context getContext() {
		return LightApplication.getInstance();
	}

	/** the adapter, or null when the phone has no Bluetooth LE */
	private BluetoothAdapter getAdapter() {
		Context context = getContext();
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return null;
		}
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	private void send(String action, String address) {
		if (address == null) {
			BroadcastSender.send(getContext(), ACTION + action);
		} else {
			BroadcastSender.send(getContext(), ACTION + action, "address", address);
		}
	}

	/** 1: adapter error, 2: turning on, 3: ready */
	public int checkBleState() {
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null) {
			return 1;
		}
		if (adapter.isEnabled()) {
			return 3;
		}
		// enable() only starts switching Bluetooth on, so an accepted request yields 2 and a
		// refused one yields 1.
		return adapter.enable() ? 2 : 1;
	}

	public void powerOffBle() {
		BluetoothAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.disable();
		}
	}

	public boolean isDisconnected() {
		BluetoothAdapter adapter = getAdapter();
		// True only when Bluetooth is present and on with no ready lamp; with Bluetooth off or
		// absent it answers false.
		return adapter != null && adapter.isEnabled() && connectedDevices.isEmpty();
	}

	public synchronized void startScan() {
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null) {
			send("BLE_NOT_SUPPORTED", null);
			return;
		}
		if (!adapter.isEnabled()) {
			return;
		}
		// Any running scan is stopped and the seen set cleared first, so a repeat call reports
		// every device again.
		stopScan();
		found.clear();
		boolean started;
		if (Build.VERSION.SDK_INT >= 21) {
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			// Created once and reused, because stopScan must pass the same callback instance that
			// the scan was started with.
			if (scanCallback == null) {
				scanCallback = new ScanCallback() {

					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						deviceFound(result.getDevice());
					}
				};
			}
			// getBluetoothLeScanner can return null; that case is reported below as an adapter
			// error.
			started = scanner != null;
			if (started) {
				scanner.startScan(scanCallback);
			}
		} else {
			started = adapter.startLeScan(leScanCallback);
		}
		if (!started) {
			send("BLE_ADAPTER_ERROR", null);
		}
	}

	public synchronized void stopScan() {
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return;
		}
		if (Build.VERSION.SDK_INT < 21) {
			adapter.stopLeScan(leScanCallback);
		} else if (scanCallback != null && adapter.getBluetoothLeScanner() != null) {
			adapter.getBluetoothLeScanner().stopScan(scanCallback);
		}
	}

	private synchronized void deviceFound(BluetoothDevice device) {
		// Runs from the scan callback. The lock orders it against startScan's clear, and the found
		// map makes SERVICE_FOUND fire once per address per scan.
		if (!found.containsKey(device.getAddress())) {
			BDevice d = new BDevice();
			d.setName(device.getName());
			d.setAddress(device.getAddress());
			found.put(d.getAddress(), d);
			BroadcastSender.send(getContext(), ACTION + "SERVICE_FOUND", "device", d);
		}
	}

	public synchronized void connectDevice(String address) {
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null) {
			send("BLE_NOT_SUPPORTED", null);
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			send("DEVICE_CONNECT_FAIL", address);
		} else if (adapter.isEnabled() && !links.containsKey(address)) {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			LightDevice light = new LightDevice(device);
			// The link is registered before connectGatt so that getLink can find it when callbacks
			// arrive; those callbacks wait on this lock until the method returns.
			links.put(address, light);
			light.gatt = device.connectGatt(getContext(), false, gattCallback);
			if (light.gatt == null) {
				links.remove(address);
				send("BLE_ADAPTER_ERROR", null);
			}
		}
	}

	public synchronized void connectAnyDevice() {
		// found is a HashMap, so which matching device is tried first is not defined; only the
		// first match is connected.
		for (BDevice d : found.values()) {
			if ("yeelight blu".equalsIgnoreCase(d.getName())) {
				connectDevice(d.getAddress());
				return;
			}
		}
	}

	/** cancels a connect that is still pending */
	public synchronized void stopConnectDevice(String address) {
		LightDevice light = links.get(address);
		if (light != null && !connectedDevices.contains(light)) {
			drop(light);
		}
	}

	public synchronized void stopConnectAnyDevice() {
		// Iterates over a copy of the keys because drop removes entries from links during the
		// loop.
		for (String address : new ArrayList<String>(links.keySet())) {
			stopConnectDevice(address);
		}
	}

	/** drops every link, pending or ready, without telling anyone */
	public synchronized void disconnectAll() {
		for (LightDevice light : new ArrayList<LightDevice>(links.values())) {
			drop(light);
		}
	}

	/**
	 * Removes the link from both collections and closes its GATT. Callers send any broadcast
	 * themselves, and getLink ignores later callbacks from this gatt.
	 */
	private void drop(LightDevice light) {
		links.remove(light.getAddress());
		connectedDevices.remove(light);
		light.gatt.disconnect();
		light.gatt.close();
	}

	public synchronized DeviceInfo getDevice(String address) {
		LightDevice light = links.get(address);
		// An unknown address gives null from links, and contains(null) is false, so only ready
		// lamps are returned.
		return connectedDevices.contains(light) ? light : null;
	}

	public Vector<DeviceInfo> getConnectedDevices() {
		return new Vector<DeviceInfo>(connectedDevices);
	}

	private synchronized LightDevice getLink(BluetoothGatt gatt) {
		LightDevice light = links.get(gatt.getDevice().getAddress());
		// Also compares the gatt object: after a lamp is dropped and connected again, callbacks
		// from its old gatt find no link and are ignored.
		return light != null && light.gatt == gatt ? light : null;
	}

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			synchronized (BleController.this) {
				LightDevice light = getLink(gatt);
				LogUtils.log(TAG, "connection state " + newState + " status " + status);
				// Returns early for an unknown link, or for a successful connect whose service
				// discovery has started. Every other case (a disconnect, an error status, or
				// discovery refused) tears the link down.
				if (light == null || (newState == BluetoothProfile.STATE_CONNECTED
						&& status == BluetoothGatt.GATT_SUCCESS && gatt.discoverServices())) {
					return;
				}
				// Readiness is read before drop clears it, to tell a lost lamp
				// (DEVICE_DISCONNECTED) from a connect that never finished (DEVICE_CONNECT_FAIL).
				boolean established = connectedDevices.contains(light);
				drop(light);
				send(established ? "DEVICE_DISCONNECTED" : "DEVICE_CONNECT_FAIL", light.getAddress());
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized (BleController.this) {
				LightDevice light = getLink(gatt);
				if (light == null) {
					return;
				}
				light.service = gatt.getService(SERVICE);
				// The lamp becomes ready only if discovery succeeded and the lamp offers SERVICE;
				// otherwise the link is dropped as a failed connect.
				if (status == BluetoothGatt.GATT_SUCCESS && light.service != null) {
					connectedDevices.add(light);
					send("DEVICE_CONNECTED", light.getAddress());
				} else {
					drop(light);
					send("DEVICE_CONNECT_FAIL", light.getAddress());
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Not locked on the controller. LightDevice.writeNext locks the lamp itself and sends
			// the next queued command whatever the write status was.
			LightDevice light = getLink(gatt);
			if (light != null) {
				light.writeNext();
			}
		}
	};

	/** writes a command, padded with ',' to its length, to one lamp or (device null) to all */
	private synchronized void write(LightDevice device, UUID uuid, String command, int length) {
		// e.g. setColor(50, 255, 0, 0) builds 255,0,0,50, which is ten characters, and pads it
		// with eight commas to 18. A longer command is sent whole, and length 0 means no padding.
		StringBuilder sb = new StringBuilder(command);
		while (sb.length() < length) {
			sb.append(',');
		}
		for (DeviceInfo d : connectedDevices) {
			if (device == null || device == d) {
				((LightDevice) d).write(uuid, sb.toString());
			}
		}
	}

	public void setColor(int bright, int red, int green, int blue) {
		setDeviceColor(bright, red, green, blue, null);
	}

	public void setDeviceColor(int bright, int red, int green, int blue, LightDevice device) {
		write(device, COLOR, red + "," + green + "," + blue + "," + bright, 18);
	}

	/** the lamp's own timer: after time minutes switch on (state 1) or off (state 0); 0 cancels */
	public void setTurnDelay(int time, int state, LightDevice device) {
		write(device, DELAY, time + "," + state, 8);
	}

	/** 1: colour changes at once, 2: smoothly */
	public void setGradualMode(int mode) {
		write(null, EFFECT, mode == 2 ? "TS" : "TE", 0);
	}

	public synchronized void setDeviceGradualMode(int mode, String address) {
		LightDevice light = (LightDevice) getDevice(address);
		if (light != null) {
			write(light, EFFECT, mode == 2 ? "TS" : "TE", 0);
		}
	}

	public void addColorFlowStep(int index, int red, int green, int blue, int bright, int time, LightDevice device) {
		write(device, FLOW, index + "," + red + "," + green + "," + blue + "," + bright + "," + time, 20);
	}

	public void startColorFlow(LightDevice device) {
		write(device, FLOW, "CB", 0);
	}

	public void stopColorFlow(LightDevice device) {
		write(device, FLOW, "CE", 0);
	}

	/**
	 * beginEffect sends CE and endEffect sends CB to every ready lamp. Steps added between them
	 * use the same FLOW characteristic and are not replaced in the queue, so each lamp receives
	 * them in call order.
	 */
	public void beginEffect() {
		stopColorFlow(null);
	}

	public void addEffectStep(int index, int red, int green, int blue, int bright, int time) {
		addColorFlowStep(index, red, green, blue, bright, time, null);
	}

	public void endEffect() {
		startColorFlow(null);
	}
}
