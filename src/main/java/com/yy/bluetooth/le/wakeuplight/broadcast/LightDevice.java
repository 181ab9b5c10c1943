package com.yy.bluetooth.le.wakeuplight.broadcast;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One lamp and its GATT link. The link carries one write at a time, so
 * commands wait in a queue; a colour still waiting is replaced by a newer one.
 */
public class LightDevice extends DeviceInfo {

	BluetoothGatt gatt;

	BluetoothGattService service;

	private LinkedList<Object[]> queue = new LinkedList<Object[]>();

	private boolean writing;

	LightDevice(BluetoothDevice device) {
		super(device.getName(), device.getAddress());
	}

	synchronized void write(UUID uuid, String command) {
		if (uuid.equals(BleController.COLOR)) {
			for (Iterator<Object[]> it = queue.iterator(); it.hasNext();) {
				if (uuid.equals(it.next()[0])) {
					it.remove();
				}
			}
		}
		queue.add(new Object[] { uuid, command.getBytes() });
		if (!writing) {
			writeNext();
		}
	}

	/** Sends the next command; called again when the lamp has taken the last one. */
	synchronized void writeNext() {
		Object[] next;
		while ((next = queue.poll()) != null) {
			BluetoothGattCharacteristic c = service.getCharacteristic((UUID) next[0]);
			writing = true;
			if (c != null && c.setValue((byte[]) next[1]) && gatt.writeCharacteristic(c)) {
				return;
			}
		}
		writing = false;
	}
}
