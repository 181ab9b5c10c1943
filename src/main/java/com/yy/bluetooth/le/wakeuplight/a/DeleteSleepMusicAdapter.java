/*
 * Lists Media entries as DeleteSleepMusicItem rows. A recycled row is reused when one is given,
 * and the item and shared handler are bound to it on every call.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.yy.bluetooth.le.wakeuplight.adapteritem.DeleteSleepMusicItem;
import com.yy.bluetooth.le.wakeuplight.model.Media;

public class DeleteSleepMusicAdapter extends BaseDataAdapter<Media> {

	public DeleteSleepMusicAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DeleteSleepMusicItem itemView = (DeleteSleepMusicItem) convertView;
		if (itemView == null) {
			itemView = new DeleteSleepMusicItem(context);
		}
		Media item = getItem(position);
		itemView.bind(item, handler);
		return itemView;
	}
}
