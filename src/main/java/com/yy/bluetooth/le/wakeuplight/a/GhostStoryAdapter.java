/*
 * Lists Media stories and keeps the shared row state: the code and progress of the current
 * download, the set of URLs being downloaded, the playing code and flag, the newCount value and a
 * magic-share switch. Setters for playing, downloading and the share switch call
 * notifyDataSetChanged so all visible rows are bound again. updateProgress patches only the one
 * visible row, and it needs setListView to have been called first. Items are matched by code with
 * equals, so every item code must be non-null.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.yy.bluetooth.le.wakeuplight.adapteritem.GhostStoryItem;
import com.yy.bluetooth.le.wakeuplight.model.Media;

import java.util.HashMap;

public class GhostStoryAdapter extends BaseDataAdapter<Media> {

	private PullToRefreshListView listView;
	private int newCount;

	/**
	 * Empty until a download reports progress, so at first no item counts as downloading.
	 */
	private String downloadingCode = "";
	private int downloadProgress = 0;
	private HashMap<String, String> downloadingUrls = new HashMap<String, String>();

	private String playingCode = "";
	private boolean isPlaying;

	private boolean magicShareEnabled = true;

	public GhostStoryAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	/**
	 * Stored without notifying the list; rows get it, with their position, the next time they are
	 * bound.
	 */
	public void setNewCount(int count) {
		newCount = count;
	}

	public void setMagicShare(boolean magicShareEnabled) {
		this.magicShareEnabled = magicShareEnabled;
		notifyDataSetChanged();
	}

	public void setListView(PullToRefreshListView listView) {
		this.listView = listView;
	}

	public void updateProgress(String downloadingCode, int progress) {
		this.downloadingCode = downloadingCode;
		this.downloadProgress = progress;
		int index = -1;
		for (int i = 0; i < items.size(); i++) {
			Media item = items.get(i);
			if (item.code.equals(downloadingCode)) {
				index = i;
				break;
			}
		}
		if (index > -1) {
			// 由于header的存在
			int top = listView.getRefreshableView().getFirstVisiblePosition() - 1;
			View v = listView.getRefreshableView().getChildAt(index - top);
			if (v != null && v instanceof GhostStoryItem) {
				GhostStoryItem itemView = (GhostStoryItem) v;
				itemView.updateProgress(progress);
			}
		}
	}

	public void setPlaying(String playingCode, boolean isPlaying) {
		this.playingCode = playingCode;
		this.isPlaying = isPlaying;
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
	 * True unless the item's code matches the current download and its URL is also in the
	 * downloading set.
	 */
	public boolean isNotDownloading(Media item) {
		return !item.code.equals(downloadingCode)
				|| !downloadingUrls.containsKey(item.url);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GhostStoryItem itemView = (GhostStoryItem) convertView;
		if (itemView == null) {
			itemView = new GhostStoryItem(context);
		}
		Media item = getItem(position);
		itemView.bindMedia(item, handler, downloadingCode, downloadProgress,
				downloadingUrls, position, newCount, playingCode, isPlaying,
				magicShareEnabled);
		return itemView;
	}
}
