/*
 * Lists DelightMusic entries and keeps the shared state each row needs to draw itself: the playing
 * path and flag, the id of the current download and its progress, and the set of URLs being
 * downloaded. Setters that change playing or downloading state call notifyDataSetChanged, so every
 * visible row is bound again. updateProgress instead patches only the visible row of the
 * downloading item. setListView must be called before updateProgress finds a matching item.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.yy.bluetooth.le.wakeuplight.adapteritem.DelightMusicItem;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;

import java.util.HashMap;
import java.util.List;

public class DelightMusicAdapter extends BaseDataAdapter<DelightMusic> {

	private ListView listView;

	private int downloadingId = 0;
	/**
	 * Used as a set: each URL maps to itself, and only the keys are checked.
	 */
	private HashMap<String, String> downloadingUrls = new HashMap<String, String>();
	private int downloadProgress = 0;

	private String playingPath;
	private boolean isPlaying;

	public DelightMusicAdapter(Context context, Handler handler) {
		super(context, handler);		
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Finds the position of the item with this id and turns it into a ListView child index by
	 * subtracting the first visible position; e.g. item 7 with row 5 at the top is child 2. If the
	 * row is off screen, no child is found and nothing is drawn now; the stored progress is used
	 * the next time the row is bound.
	 */
	public void updateProgress(int downloadingId, int progress) {
		this.downloadingId = downloadingId;
		this.downloadProgress = progress;
		int index = -1;
		for (int i = 0; i < items.size(); i++) {
			DelightMusic item = items.get(i);
			if (item.id == downloadingId) {
				index = i;
				break;
			}
		}
		if (index > -1) {
			int top = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(index - top);
			if (v != null && v instanceof DelightMusicItem) {
				DelightMusicItem itemView = (DelightMusicItem) v;
				itemView.updateProgress(progress);
			}
		}
	}

	public void setPlaying(String playingPath, boolean isPlaying) {
		this.playingPath = playingPath;
		this.isPlaying = isPlaying;
		notifyDataSetChanged();
	}

	public void addAllDownloading(List<String> urls) {
		for (String url : urls) {
			downloadingUrls.put(url, url);
		}
		notifyDataSetChanged();
	}
	
	public void addDownloading(String url) {
		downloadingUrls.put(url, url);
		notifyDataSetChanged();
	}

	public void removeDownloading(String url) {
		downloadingUrls.remove(url);
		notifyDataSetChanged();
	}

	/**
	 * True unless the item is the current download by id and its URL is also in the downloading
	 * set.
	 */
	public boolean isNotDownloading(DelightMusic item) {
		return item.id != downloadingId
				|| !downloadingUrls.containsKey(item.musicUrl);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		DelightMusicItem itemView = (DelightMusicItem) convertView;
		if (itemView == null) {
			itemView = new DelightMusicItem(context);
		}
		DelightMusic item = getItem(position);
		itemView.bindMusic(handler, item, playingPath, isPlaying, downloadingId,
				downloadProgress, downloadingUrls);
		return itemView;
	}
}
