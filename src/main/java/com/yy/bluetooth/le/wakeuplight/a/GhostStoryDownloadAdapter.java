/*
 * Lists downloaded Media entries as GhostStoryDownloadItem rows. A recycled row is reused when
 * given, and the item and shared handler are bound to it on every call.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.yy.bluetooth.le.wakeuplight.adapteritem.GhostStoryDownloadItem;
import com.yy.bluetooth.le.wakeuplight.model.Media;

public class GhostStoryDownloadAdapter extends BaseDataAdapter<Media> {

	public GhostStoryDownloadAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GhostStoryDownloadItem itemView = (GhostStoryDownloadItem) convertView;
		if (itemView == null) {
			itemView = new GhostStoryDownloadItem(context);
		}
		Media item = getItem(position);
		itemView.bindMedia(item, handler);
		return itemView;
	}
}
