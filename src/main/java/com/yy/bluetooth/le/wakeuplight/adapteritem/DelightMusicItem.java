/*
 * Row view for the delight music list: bindMusic shows either a section header or a track row, and
 * taps on a track row become Handler messages that carry the bound DelightMusic. bindMusic stores
 * the handler, the music and the clickAction code that the shared listener reads, so it must run
 * before any tap and again each time the view is reused. A track's state depends on four checks:
 * whether it has a store path, whether its id matches downloadMusicId, whether its URL is a
 * waitingMap key, and whether its path matches currentMusicPath.
 */
package com.yy.bluetooth.le.wakeuplight.adapteritem;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;

import java.util.HashMap;

public class DelightMusicItem extends FrameLayout {

	private TextView tagText;
	private View mainView;
	private ImageView noteIcon;
	private TextView nameText;
	private ImageView actionIcon;
	private TextView progressText;
	
	private DelightMusic music;
	private Handler handler;
	// 0: not downloaded or idle, 1: playing, 2: paused, 3: downloading
	private int clickAction;
	
	public DelightMusicItem(Context context) {
		this(context, null);
	}
	
	public DelightMusicItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.item_delight_music, this);
		
		mainView = findViewById(R.id.item_delight_music_main);
		noteIcon = (ImageView) findViewById(R.id.item_delight_music_note);
		nameText = (TextView) findViewById(R.id.item_delight_music_name);
		actionIcon = (ImageView) findViewById(R.id.item_delight_music_btn);
		progressText = (TextView) findViewById(R.id.item_delight_music_progress);
		tagText = (TextView) findViewById(R.id.item_delight_music_tag);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (handler == null) return;
			switch (clickAction) {
			// An idle row sends 103 when the track has no store path yet and 100 when it is
			// stored. A playing row (1) sends 101 and a paused row (2) sends 102. A downloading
			// row (3) matches no case and sends nothing.
			case 0:
				if (TextUtils.isEmpty(music.musicStorePath)) {
					handler.sendMessage(handler.obtainMessage(103, music));
				} else {
					handler.sendMessage(handler.obtainMessage(100, music));
				}
				
				break;
			case 1:
				handler.sendMessage(handler.obtainMessage(101, music));
				
				break;
			case 2:
				handler.sendMessage(handler.obtainMessage(102, music));
				
				break;
			}
		}
	};
	
	/**
	 * Rewrites only the text, so 42 shows "42%". Visibility is not changed here, so the caller
	 * must target the row that bindMusic marked as downloading.
	 */
	public void updateProgress(int progress) {
		progressText.setText(progress + "%");
		progressText.invalidate();
	}
	
	/**
	 * Hides or resets each part of the row before choosing a state, because the view may be
	 * recycled from another entry.
	 */
	public void bindMusic(Handler handler, DelightMusic music, String currentMusicPath, boolean isPlaying, int downloadMusicId, int progress, HashMap<String, String> waitingMap) {
		this.handler = handler;
		this.music = music;
		
		if (TextUtils.isEmpty(music.musicName)) {
			// an entry without a name is a section header
			setOnClickListener(null);
			mainView.setVisibility(GONE);
			tagText.setVisibility(VISIBLE);
			
			String tag = "";
			// music.type must be non-null on header entries. A type outside the three checked
			// gives an empty tag, and an empty updateTime leaves the name followed by two spaces.
			if (music.type.equals("foreplay")) {
				String name = LightApplication.getInstance().getString(R.string.delight_music_list_foreplay);
				String time = "";
				if (!TextUtils.isEmpty(music.updateTime)) {
					time = LightApplication.getInstance().getString(R.string.delight_music_update_time, music.updateTime);
				}
				tag = name + "  " + time;
			} else if (music.type.equals("climax")) {
				String name = LightApplication.getInstance().getString(R.string.delight_music_list_climax);
				String time = "";
				if (!TextUtils.isEmpty(music.updateTime)) {
					time = LightApplication.getInstance().getString(R.string.delight_music_update_time, music.updateTime);
				}
				tag = name + "  " + time;
			} else if (music.type.equals("followup")) {
				String name = LightApplication.getInstance().getString(R.string.delight_music_list_followup);
				String time = "";
				if (!TextUtils.isEmpty(music.updateTime)) {
					time = LightApplication.getInstance().getString(R.string.delight_music_update_time, music.updateTime);
				}
				tag = name + "  " + time;
			}
			tagText.setText(tag);
		} else {
			clickAction = 0;
			setOnClickListener(clickListener);
			tagText.setVisibility(GONE);
			mainView.setVisibility(VISIBLE);
			nameText.setText(music.musicName);
			noteIcon.setVisibility(GONE);
			actionIcon.setVisibility(GONE);
			progressText.setVisibility(GONE);
			
			if (TextUtils.isEmpty(music.musicStorePath)) {
				// A download beats the queue: a track that matches downloadMusicId shows its
				// percentage even if its URL is also in waitingMap.
				if (music.id == downloadMusicId) {
					clickAction = 3;
					progressText.setVisibility(VISIBLE);
					progressText.setText(progress + "%");
				} else if (waitingMap.containsKey(music.musicUrl)) {
					progressText.setVisibility(VISIBLE);
					progressText.setText(R.string.waiting_download);
				} else {
					actionIcon.setVisibility(VISIBLE);
					actionIcon.setImageResource(R.drawable.icon_download);
				}
			} else {
				// Only the stored track whose path equals currentMusicPath shows pause or play
				// state. Other stored tracks show a play icon and stay idle (0).
				if (music.musicStorePath.equals(currentMusicPath)) {
					actionIcon.setVisibility(VISIBLE);
					if (isPlaying) {
						clickAction = 1;
						noteIcon.setVisibility(VISIBLE);
						// Relies on the layout giving noteIcon an AnimationDrawable background,
						// otherwise the cast fails.
						AnimationDrawable anim = (AnimationDrawable) noteIcon.getBackground();
						anim.start();
						actionIcon.setImageResource(R.drawable.icon_pause);
					} else {
						clickAction = 2;
						actionIcon.setImageResource(R.drawable.icon_play);
					}
				} else {
					actionIcon.setVisibility(VISIBLE);
					actionIcon.setImageResource(R.drawable.icon_play);
				}
			}
		}
	}
}
