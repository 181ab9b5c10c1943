/*
 * Row view for downloaded ghost stories: bindMedia fills the icon, name, length and size from a
 * Media. One listener, attached in the constructor to both the row and its remove button, turns
 * taps into Handler messages. It tells the two apart by view id, sending 101 for the remove button
 * and 100 for the rest of the row, each with the bound Media. Taps made before bindMedia sets a
 * handler are ignored.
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

public class GhostStoryDownloadItem extends RelativeLayout {

	private Media media;
	private Handler handler;
	
	private ImageView iconView;
	private TextView nameText;
	private TextView lengthText;
	private TextView sizeText;
	private ImageView removeButton;

	public GhostStoryDownloadItem(Context context) {
		this(context, null);
	}

	public GhostStoryDownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.item_ghost_story_download, this);

		iconView = (ImageView) findViewById(R.id.item_ghost_story_download_icon);
		nameText = (TextView) findViewById(R.id.item_ghost_story_download_name);
		lengthText = (TextView) findViewById(R.id.item_ghost_story_download_length);
		sizeText = (TextView) findViewById(R.id.item_ghost_story_download_size);
		removeButton = (ImageView) findViewById(R.id.item_ghost_story_download_remove);
		
		// Attached once here rather than in bindMedia, so rebinding a recycled row only swaps the
		// media and handler that the listener reads.
		setOnClickListener(clickListener);
		removeButton.setOnClickListener(clickListener);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (handler != null) {
				if (v.getId() == R.id.item_ghost_story_download_remove) {
					handler.sendMessage(handler.obtainMessage(101, media));
				} else {
					handler.sendMessage(handler.obtainMessage(100, media));
				}
			}
		}
	};
	
	public void bindMedia(Media media, Handler handler) {
		this.media = media;
		this.handler = handler;
		
		// A story without an icon URL gets the default drawable. Otherwise ImageLoader loads the
		// URL into the view, passing 50 dp converted to pixels.
		if (TextUtils.isEmpty(media.iconUrl)) {
			iconView.setImageResource(R.drawable.icon_ghost_default);
		} else {
			ImageLoader.getInstance().displayImage(media.iconUrl, iconView, Utils.dpToPx(50));
		}
		
		nameText.setText(media.name);
		lengthText.setText(media.length);
		sizeText.setText(media.fileSize);
	}
}
