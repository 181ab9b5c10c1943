/*
 * Lists BDevice entries and passes each row the shared handler and a connecting flag common to all
 * rows.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.yy.bluetooth.le.wakeuplight.adapteritem.DeviceItem;
import com.yy.bluetooth.le.wakeuplight.service.BDevice;

public class DeviceAdapter extends BaseDataAdapter<BDevice> {

	private boolean isConnecting = false;

	public DeviceAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceItem itemView = (DeviceItem) convertView;
		if (itemView == null) {
			itemView = new DeviceItem(context);
		}
		BDevice device = getItem(position);
		itemView.bindDevice(device, handler, isConnecting);
		return itemView;
	}

	/**
	 * Does not notify the list, so the new flag reaches rows only when they are next bound.
	 */
	public void setConnecting(boolean isConnecting) {
		this.isConnecting = isConnecting;
	}
}
