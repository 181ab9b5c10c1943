/*
 * Lists Music entries and passes each row the shared handler and the path that is playing, so a
 * row can mark itself as the one playing.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.yy.bluetooth.le.wakeuplight.adapteritem.MusicItem;
import com.yy.bluetooth.le.wakeuplight.model.Music;

public class MusicAdapter extends BaseDataAdapter<Music> {

	private String playingPath;
	
	
	public MusicAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	/**
	 * Does not notify the list; the new path shows only when rows are next bound.
	 */
	public void setPlayingPath(String playingPath) {
		this.playingPath = playingPath;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		MusicItem itemView = (MusicItem) convertView;
		if (itemView == null) {
			itemView = new MusicItem(context);
		}
		Music item = getItem(position);
		itemView.bindMusic(item, handler, playingPath);
		return itemView;
	}
}
