/*
 * Row view for the ghost story list that shows each story's download or playback state and turns
 * taps into Handler messages carrying the bound Media. bindMedia sets the fields the click
 * listener reads (state, hasPlayed, magicShare, handler, media) and wires the action button for
 * each state, so it must run before any tap and on each reuse. A downloaded story that has been
 * played shows a share button, and a downloaded story that has not been played shows play or
 * pause. A story that is not downloaded shows a percentage, a waiting label or a download button.
 * updateProgress rewrites only the percentage text.
 */
package com.yy.bluetooth.le.wakeuplight.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.image.ImageLoader;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.util.HashMap;

public class GhostStoryItem extends RelativeLayout {
	
	private Handler handler;
	// 0: not downloaded, 1: downloading, 2: downloaded
	private int state;
	private boolean magicShare;
	private boolean hasPlayed;

	private ImageView iconView;
	private ImageView newBadge;
	private ImageView actionButton;
	private TextView nameText;
	private TextView lengthText;
	private TextView sizeText;
	private TextView updateTimeText;
	private TextView progressText;
	
	private Context context;
	private Media media;

	public GhostStoryItem(Context context) {
		this(context, null);
	}

	public GhostStoryItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		LayoutInflater.from(context).inflate(R.layout.item_ghost_story, this);
		
		iconView = (ImageView) findViewById(R.id.item_ghost_story_icon);
		newBadge = (ImageView) findViewById(R.id.item_ghost_story_new);
		actionButton = (ImageView) findViewById(R.id.item_ghost_story_btn);
		nameText = (TextView) findViewById(R.id.item_ghost_story_name);
		lengthText = (TextView) findViewById(R.id.item_ghost_story_length);
		sizeText = (TextView) findViewById(R.id.item_ghost_story_size);
		updateTimeText = (TextView) findViewById(R.id.item_ghost_story_update_time);
		progressText = (TextView) findViewById(R.id.item_ghost_story_progress);
		
		setOnClickListener(clickListener);
	}
	
	/**
	 * When a handler is set, a played story under magicShare sends 102 from any tap. Otherwise the
	 * action button sends 102, and a row tap sends 101 when the story is not downloaded (0), 100
	 * when it is downloaded (2), and nothing while it is downloading (1).
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (handler == null) return;
			if (hasPlayed && magicShare) {
				handler.sendMessage(handler.obtainMessage(102, media));
			} else {
				// The action button gets this listener only in the played branch, so this id check
				// decides the outcome there when magicShare is false.
				if (v.getId() == R.id.item_ghost_story_btn) {
					handler.sendMessage(handler.obtainMessage(102, media));
				} else {
					switch (state) {
					case 0:
						handler.sendMessage(handler.obtainMessage(101, media));
						
						break;
					case 2:
						handler.sendMessage(handler.obtainMessage(100, media));
						
						break;
					}
				}
			}
		}
	};
	
	public void updateProgress(int progress) {
		progressText.setText(progress + "%");
		progressText.invalidate();
	}
	
	public void bindMedia(Media media, Handler handler, String downloadingCode, int progress, HashMap<String, String> waitingMap, int position, int newCount, String playingCode, boolean isPlaying, boolean magicShare) {
		this.handler = handler;
		this.media = media;
		this.magicShare = magicShare;
		
		if (TextUtils.isEmpty(media.iconUrl)) {
			iconView.setImageResource(R.drawable.icon_ghost_default);
		} else {
			ImageLoader.getInstance().displayImage(media.iconUrl, iconView, Utils.dpToPx(50));
		}

		lengthText.setText(media.length);
		sizeText.setText(media.fileSize);
		String name = media.name;
		if (media.isNew) {
			newBadge.setVisibility(VISIBLE);
			updateTimeText.setVisibility(VISIBLE);
			updateTimeText.setText(context.getString(R.string.ghost_story_update_date, media.releaseDate));
		} else {
			newBadge.setVisibility(GONE);
			updateTimeText.setVisibility(GONE);
			// Numbering leaves out the new entries: position 5 with newCount 2 gives the prefix
			// "4.". New stories get no number and show a badge and a release date instead.
			name = (position + 1 - newCount) + "." + name;
		}
		nameText.setText(name);
		
		// Cleared first because a recycled row may still carry the previous story's button and
		// listener.
		actionButton.setVisibility(GONE);
		actionButton.setOnClickListener(null);
		progressText.setVisibility(GONE);
		
		hasPlayed = false;
		if (TextUtils.isEmpty(media.storePath)) {
			// media.code must be non-null here. A match on downloadingCode shows the percentage
			// and leaves the button hidden.
			if (media.code.equals(downloadingCode)) {
				state = 1;
				progressText.setVisibility(VISIBLE);
				progressText.setText(progress + "%");
			} else {
				state = 0;
				if (waitingMap.containsKey(media.url)) {
					progressText.setVisibility(VISIBLE);
					progressText.setText(R.string.waiting_download);
				} else {
					actionButton.setVisibility(VISIBLE);
					actionButton.setImageResource(R.drawable.icon_download);
					// This listener sends 101 directly, the same message that a row tap sends for
					// a story that is not downloaded.
					actionButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (handler != null) {
								handler.sendMessage(handler.obtainMessage(101, GhostStoryItem.this.media));
							}
						}
					});
				}
			}
		} else {
			state = 2;
			actionButton.setVisibility(VISIBLE);
			if (media.hasPlay) {
				hasPlayed = true;
				actionButton.setImageResource(R.drawable.icon_ghost_story_share_small);
				actionButton.setOnClickListener(clickListener);
			} else {
				if (media.code.equals(playingCode) && isPlaying) {
					actionButton.setImageResource(R.drawable.icon_pause);
				} else {
					actionButton.setImageResource(R.drawable.icon_play);
				}
				actionButton.setClickable(false); // the tap goes to the row, which plays the story
			}
		}
	}
}
