/*
 * Shows one DelightMusic's name as a list row. When the row is tapped, it posts message 100, with
 * that music object as obj, to the handler supplied in bind.
 */
package com.yy.bluetooth.le.wakeuplight.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;

public class DeleteMusicItem extends RelativeLayout {
	private DelightMusic music;

	private Handler handler;

	private TextView nameText;

	public DeleteMusicItem(Context context) {
		this(context, null);
	}

	public DeleteMusicItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.item_delete_music, this);
		nameText = (TextView) findViewById(R.id.item_delete_music_name);
		// The whole row is the click target. A click before bind, or with a null handler, posts
		// nothing.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(
							100, music));
				}
			}
		});
	}

	/**
	 * music must be non-null, since its name is read at once. The row can be rebound to another
	 * track, and later clicks then carry the new object.
	 */
	public void bind(DelightMusic music, Handler handler) {
		this.music = music;
		this.handler = handler;

		nameText.setText(this.music.musicName);
	}
}
