/*
 * Row view for the sleep music list, which includes a no-music entry marked by an empty code.
 * bindMedia sets the clickAction, handler and media that the row's click listener reads. It shows
 * a download percentage, a waiting label, a download icon or a chosen/not-chosen icon. A tap sends
 * 100 for the no-music entry or a downloaded track, 101 for a track not yet downloaded, and
 * nothing while a download is running. updateProgress only rewrites the percentage text.
 */
package com.yy.bluetooth.le.wakeuplight.adapteritem;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.model.Media;

import java.util.HashMap;

public class SleepMusicItem extends RelativeLayout {

	private Media media;
	private Handler handler;
	// 0: not downloaded, 1: downloading, 2: downloaded
	private int clickAction;
	
	private ImageView noteIcon;
	private TextView nameText;
	private TextView fileSizeText;
	private ImageView actionIcon;
	private TextView progressText;
	private Context context;
	
	public SleepMusicItem(Context context) {
		this(context, null);
	}
	
	public SleepMusicItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		LayoutInflater.from(context).inflate(R.layout.item_sleep_music, this);
		
		noteIcon = (ImageView) findViewById(R.id.item_sleep_music_note);
		nameText = (TextView) findViewById(R.id.item_sleep_music_name);
		fileSizeText = (TextView) findViewById(R.id.item_sleep_music_file_size);
		actionIcon = (ImageView) findViewById(R.id.item_sleep_music_btn);
		progressText = (TextView) findViewById(R.id.item_sleep_music_progress);
		
		setOnClickListener(clickListener);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps made before bindMedia supplies a handler are ignored. The empty-code check
			// comes first because bindMedia does not set clickAction for the no-music entry.
			if (handler == null) return;
			if (TextUtils.isEmpty(media.code)) {
				handler.sendMessage(handler.obtainMessage(100, media));
			} else {
				switch (clickAction) {
				case 0:
					handler.sendMessage(handler.obtainMessage(101, media));
					
					break;
				case 2:
					handler.sendMessage(handler.obtainMessage(100, media));
					
					break;
				}
			}
		}
	};
	
	public void updateProgress(int progress) {
		progressText.setText(progress + "%");
		progressText.invalidate();
	}
	
	public void bindMedia(Handler handler, Media media, String downloadingCode, int progress, String playingCode, String choosenCode, HashMap<String, String> waitingMap) {
		this.handler = handler;
		this.media = media;
		
		if (TextUtils.isEmpty(media.code)) {
			// entry without a code stands for "no music"
			noteIcon.setVisibility(GONE);
			progressText.setVisibility(GONE);
			fileSizeText.setVisibility(GONE);
			nameText.setText(R.string.sleep_music_none);
			actionIcon.setVisibility(VISIBLE);
			// The no-music entry shows as chosen exactly when choosenCode is empty.
			if (TextUtils.isEmpty(choosenCode)) {
				actionIcon.setImageResource(R.drawable.icon_music_choosen);
			} else {
				actionIcon.setImageResource(R.drawable.icon_music_no_choose);
			}
		} else {
			noteIcon.setVisibility(GONE);
			nameText.setText(media.name);
			fileSizeText.setText(context.getString(R.string.sleep_music_file_size, media.fileSize));
			actionIcon.setVisibility(GONE);
			progressText.setVisibility(GONE);
			
			if (TextUtils.isEmpty(media.storePath)) {
				// A download beats the queue: a code equal to downloadingCode shows the percentage
				// even if its URL is in waitingMap, and clickAction 1 makes taps send nothing.
				if (media.code.equals(downloadingCode)) {
					clickAction = 1;
					progressText.setVisibility(VISIBLE);
					progressText.setText(progress + "%");
				} else {
					clickAction = 0;
					if (waitingMap.containsKey(media.url)) {
						progressText.setVisibility(VISIBLE);
						progressText.setText(R.string.waiting_download);
					} else {
						actionIcon.setVisibility(VISIBLE);
						actionIcon.setImageResource(R.drawable.icon_download);
					}
				}
			} else {
				clickAction = 2;
				actionIcon.setVisibility(VISIBLE);
				// The note animation runs only for a track that is both chosen and playing, so a
				// playing track that is not chosen shows none. The cast relies on noteIcon having
				// an AnimationDrawable background.
				if (media.code.equals(choosenCode)) {
					actionIcon.setImageResource(R.drawable.icon_music_choosen);
					if (media.code.equals(playingCode)) {
						noteIcon.setVisibility(VISIBLE);
						AnimationDrawable anim = (AnimationDrawable) noteIcon.getBackground();
						anim.start();
					}
				} else {
					actionIcon.setImageResource(R.drawable.icon_music_no_choose);
				}
			}
		}
	}
}
