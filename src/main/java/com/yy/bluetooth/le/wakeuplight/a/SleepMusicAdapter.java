/*
 * Lists sleep Media entries and keeps the shared row state: the code and progress of the current
 * download, the set of downloading URLs, the playing code and the chosen code. Changes to playing
 * or downloading state notify the list so visible rows are bound again. updateProgress patches
 * only the one visible row of the download, and it needs setListView to have been called first.
 * Items are matched by code with equals, so item codes must be non-null.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.yy.bluetooth.le.wakeuplight.adapteritem.SleepMusicItem;
import com.yy.bluetooth.le.wakeuplight.model.Media;

import java.util.HashMap;
import java.util.List;

public class SleepMusicAdapter extends BaseDataAdapter<Media> {

	private ListView listView;

	/**
	 * Empty until a download reports progress, so at first no item counts as downloading.
	 */
	private String downloadingCode = "";
	private int downloadProgress = 0;
	private HashMap<String, String> downloadingUrls = new HashMap<String, String>();

	private String playingCode;
	private String chosenCode;
	
	public SleepMusicAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Maps the matching item's position to a ListView child by subtracting the first visible
	 * position; e.g. item 6 with row 4 at the top is child 2. A row off screen gives no child and
	 * is skipped until it is bound again.
	 */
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
			int top = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(index - top);
			if (v != null && v instanceof SleepMusicItem) {
				SleepMusicItem itemView = (SleepMusicItem) v;
				itemView.updateProgress(progress);
			}
		}
	}

	public void setPlayingCode(String playingCode) {
		this.playingCode = playingCode;
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike setPlayingCode, this does not notify, so the chosen mark changes only on the next
	 * bind.
	 */
	public void setChosenCode(String choosenCode) {
		this.chosenCode = choosenCode;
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
	 * True unless the item's code is the current download and its URL is also in the downloading
	 * set.
	 */
	public boolean isNotDownloading(Media item) {
		return !item.code.equals(downloadingCode)
				|| !downloadingUrls.containsKey(item.url);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SleepMusicItem itemView = (SleepMusicItem) convertView;
		if (itemView == null) {
			itemView = new SleepMusicItem(context);
		}
		Media item = getItem(position);
		itemView.bindMedia(handler, item, downloadingCode, downloadProgress,
				playingCode, chosenCode, downloadingUrls);
		return itemView;
	}
}
