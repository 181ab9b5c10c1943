/*
 * Lists AlarmInfo entries. A recycled row is reused when the list supplies one; otherwise a new
 * AlarmClockAdapterItem is created. The entry and the shared handler are bound to the row on every
 * call. Casting convertView works because this adapter makes only one kind of row.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.yy.bluetooth.le.wakeuplight.adapteritem.AlarmClockAdapterItem;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;

public class AlarmClockAdapter extends BaseDataAdapter<AlarmInfo> {

	public AlarmClockAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AlarmClockAdapterItem itemView = (AlarmClockAdapterItem) convertView;
		if (itemView == null) {
			itemView = new AlarmClockAdapterItem(context);
		}
		AlarmInfo ai = getItem(position);
		itemView.bind(ai, handler);
		return itemView;
	}
}
