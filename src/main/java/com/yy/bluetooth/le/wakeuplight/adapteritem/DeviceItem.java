/*
 * Row view for the device scan list that shows a device name and, for one recognised device name,
 * a connect button. Tapping the button sends message 100 with the BDevice to the bound Handler.
 * bindDevice must run first to set the device and handler that the click listener reads.
 * isConnecting disables both the button and the row while a connection is under way.
 */
package com.yy.bluetooth.le.wakeuplight.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.service.BDevice;

public class DeviceItem extends LinearLayout {
	
	private BDevice device;
	private Handler handler;

	private TextView nameText;
	private TextView stateText;
	private TextView bandButton;
	
	public DeviceItem(Context context) {
		this(context, null);
	}

	public DeviceItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.item_bind, this);

		nameText = (TextView) findViewById(R.id.item_bind_name);
		stateText = (TextView) findViewById(R.id.item_bind_state);
		bandButton = (TextView) findViewById(R.id.item_bind_band);
	}
	
	/**
	 * Attached to both the row and the button, so either tap sends the same message.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(100, device));
			}
		}
	};
	
	public void bindDevice(BDevice device, Handler handler, boolean isConnecting) {
		this.device = device;
		this.handler = handler;

		// A null or empty name falls back to the unknown-device string. Other names are lowercased
		// so that the comparison below ignores case.
		String deviceName = device.getName();
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = LightApplication.getInstance().getString(R.string.unknow_device);
		} else {
			deviceName = deviceName.toLowerCase();
		}
		if (deviceName.equals("yeelight blu")) {
			// show the app name followed by the last two characters of the address
			String name = LightApplication.getInstance().getString(R.string.app_name);
			// For an address such as 11:22:33:44:55:AB (length 17), substring(15, 17) appends
			// "AB". Addresses of two characters or fewer add nothing.
			if (device.getAddress() != null && device.getAddress().length() > 2) {
				int length = device.getAddress().length();
				name += device.getAddress().substring(length - 2, length);
			}
			nameText.setText(name);
			// State 2 shows the connecting label; any other state hides it.
			if (device.getState() == 2) {
				stateText.setText(R.string.bind_connect_ing);
				stateText.setVisibility(VISIBLE);
			} else {
				stateText.setVisibility(GONE);
			}

			bandButton.setVisibility(VISIBLE);
			if (isConnecting) {
				bandButton.setBackgroundResource(R.drawable.shape_bind_disable);
				bandButton.setOnClickListener(null);
				setOnClickListener(null);
			} else {
				bandButton.setBackgroundResource(R.drawable.shape_bind);
				bandButton.setOnClickListener(clickListener);
				setOnClickListener(clickListener);
			}
		} else {
			// Any other device shows its lowercased name and no button.
			nameText.setText(deviceName);
			stateText.setVisibility(GONE);
			bandButton.setVisibility(GONE);
		}
	}
}
