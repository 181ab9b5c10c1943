/*
 * Row view for choosing a music file: bindMusic shows the name, shows the choose icon when the
 * row's path equals the selected path, and keeps both for the click listener. A tap sends message
 * 100 with the Music only when the row is not already selected and a handler is set, so tapping
 * the chosen file again does nothing.
 */
package com.yy.bluetooth.le.wakeuplight.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.model.Music;

public class MusicItem extends LinearLayout {
	
	private Music music;
	private Handler handler;
	private String selectedPath;
	
	private ImageView chooseIcon;
	private TextView nameText;
	
	public MusicItem(Context context) {
		this(context, null);
	}

	public MusicItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.item_music, this);

		chooseIcon = (ImageView) findViewById(R.id.item_music_choose);
		nameText = (TextView) findViewById(R.id.item_music_name);
		
		setOnClickListener(clickListener);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// bindMusic must have run before the first tap, and getMusicPath() must be non-null.
			if (!music.getMusicPath().equals(selectedPath) && handler != null) {
				handler.sendMessage(handler.obtainMessage(100, music));
			}
		}
	};
	
	public void bindMusic(Music music, Handler handler, String musicPath) {
		this.music = music;
		this.handler = handler;
		this.selectedPath = musicPath;
		
		nameText.setText(music.getMusicName());
		if (music.getMusicPath().equals(musicPath)) {
			chooseIcon.setVisibility(VISIBLE);
		} else {
			chooseIcon.setVisibility(GONE);
		}
	}
}
