/*
 * Carries a device's name, address and state across Binder as a Parcelable. writeToParcel writes
 * name, address, then state, and the private Parcel constructor reads them back in that order, so
 * a new field must go at the same position in both.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth LE device as the service hands it to the pages: name, address and
 * the state the bind page shows (1 found, 2 connecting).
 */
public class BDevice implements Parcelable {

	private String name;

	private String address;

	private int state;

	public BDevice() {
	}

	/**
	 * CREATOR calls this for each element when a reply's device list is read back.
	 */
	private BDevice(Parcel in) {
		name = in.readString();
		address = in.readString();
		state = in.readInt();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(address);
		dest.writeInt(state);
	}

	public static final Parcelable.Creator<BDevice> CREATOR = new Parcelable.Creator<BDevice>() {

		@Override
		public BDevice createFromParcel(Parcel source) {
			return new BDevice(source);
		}

		@Override
		public BDevice[] newArray(int size) {
			return new BDevice[size];
		}
	};
}
