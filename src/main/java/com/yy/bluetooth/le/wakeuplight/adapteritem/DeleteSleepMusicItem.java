/*
 * Shows one Media item's name as a list row. When the row is tapped, it posts message 100, with
 * that media object as obj, to the handler supplied in bind.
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
import com.yy.bluetooth.le.wakeuplight.model.Media;

public class DeleteSleepMusicItem extends RelativeLayout {
	private Media media;

	private Handler handler;

	private TextView nameText;

	public DeleteSleepMusicItem(Context context) {
		this(context, null);
	}

	public DeleteSleepMusicItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.item_delete_sleep_music,
				this);
		nameText = (TextView) findViewById(R.id.item_delete_sleep_music_name);
		// The whole row is the click target. A click before bind, or with a null handler, posts
		// nothing.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(
							100, media));
				}
			}
		});
	}

	/**
	 * media must be non-null, since its name is read immediately. Rebinding replaces both the
	 * object and the handler used by later clicks.
	 */
	public void bind(Media media, Handler handler) {
		this.media = media;
		this.handler = handler;

		nameText.setText(this.media.name);
	}
}
