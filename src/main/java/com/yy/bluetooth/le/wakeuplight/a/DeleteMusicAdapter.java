/*
 * Lists DelightMusic entries as DeleteMusicItem rows. A recycled row is reused when one is given,
 * and the entry and shared handler are bound to it each time.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.yy.bluetooth.le.wakeuplight.adapteritem.DeleteMusicItem;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;

public class DeleteMusicAdapter extends BaseDataAdapter<DelightMusic> {

	public DeleteMusicAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DeleteMusicItem itemView = (DeleteMusicItem) convertView;
		if (itemView == null) {
			itemView = new DeleteMusicItem(context);
		}
		DelightMusic item = getItem(position);
		itemView.bind(item, handler);
		return itemView;
	}
}
