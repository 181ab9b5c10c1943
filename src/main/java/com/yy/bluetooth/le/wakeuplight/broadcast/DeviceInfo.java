package com.yy.bluetooth.le.wakeuplight.broadcast;

/**
 * A Bluetooth LE device known to the controller: its name and address.
 */
public class DeviceInfo {

	private String name;

	private String address;

	public DeviceInfo(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
