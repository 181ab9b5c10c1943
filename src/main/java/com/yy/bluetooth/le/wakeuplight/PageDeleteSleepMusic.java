/*
 * Lists the stored media of one album so the user can remove entries. onCreate gives a Handler to
 * the list adapter, then loads the rows off the UI thread with LoadMediaTask on the executor from
 * AppSession. A message 100 carrying a Media reaches DeleteMediaHandler, which asks for
 * confirmation, broadcasts the deletion and drops the row from mediaList. mediaList is the state
 * that the load task and the delete path share; it is replaced only when loading returns a
 * non-null list.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.yy.bluetooth.le.wakeuplight.a.DeleteSleepMusicAdapter;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.ArrayList;

public class PageDeleteSleepMusic extends BaseActivity {
	private static final String TAG = PageDeleteSleepMusic.class.getSimpleName();

	private View backButton;
	private ListView musicList;

	private Handler handler;
	/**
	 * Starts empty and is swapped for the loaded list in showMedia; deleteMedia then edits that
	 * list in place and hands it back to the adapter.
	 */
	private ArrayList<Media> mediaList;
	private DeleteSleepMusicAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.reportAction(1, "delete_sleep_music", "");
		setContentView(R.layout.page_sleep_delete_music);

		backButton = findViewById(R.id.page_sleep_delete_music_back);
		musicList = (ListView) findViewById(R.id.page_sleep_delete_music_list);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The handler must exist before the adapter, because the adapter is built with it and
		// reports row actions back through it.
		handler = new Handler(new DeleteMediaHandler());
		mediaList = new ArrayList<Media>();
		adapter = new DeleteSleepMusicAdapter(this, handler);
		musicList.setAdapter(adapter);

		// The database read runs in doInBackground, off the UI thread, and the result is applied
		// on the UI thread in onPostExecute.
		new LoadMediaTask().executeOnExecutor(AppSession.getInstance().getExecutor());
	}

	private class DeleteMediaHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 100:
					showDeleteConfirm((Media) msg.obj);
					break;
			}
			// Returning false also lets the Handler run its own handleMessage, which adds nothing
			// here.
			return false;
		}

		private void showDeleteConfirm(final Media media) {
			// A message without a Media object is ignored, and no dialog appears.
			if (media != null) {
				DialogTxt dlg = new DialogTxt(PageDeleteSleepMusic.this, R.style.Time_Theme_dialog);
				dlg.setMessageResId(R.string.delight_delete_music_tip);
				dlg.setButtonListener(new DialogTxt.ButtonListener() {
					@Override
					public void onConfirm() {
						// Only confirming deletes; cancelling leaves the list and the stored media
						// untouched.
						deleteMedia(media);
					}

					@Override
					public void onCancel() {
					}
				});
				dlg.show();
			}
		}

		private void deleteMedia(Media media) {
			AnalyticsTracker.trackEvent(PageDeleteSleepMusic.this, "sleep_musice_delete", media.name);
			Utils.reportAction(3, "sleep_music_remove", media.name);
			// The broadcast carries the Media under the "media" key, and other components act on
			// it; this page only updates its own rows.
			BroadcastSender.send(PageDeleteSleepMusic.this,
					"com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_SLEEP_MUSIC", "media", media);
			int pos = 0;
			// Rows are matched by their code value, not by object reference, and the loop stops at
			// the first match.
			for (int i = 0, size = mediaList.size(); i < size; i++) {
				if (media.code.equals(mediaList.get(i).code)) {
					pos = i;
					break;
				}
			}
			mediaList.remove(pos);
			adapter.setItems(mediaList);
		}
	}

	private class LoadMediaTask extends AsyncTask<Void, Void, ArrayList<Media>> {
		@Override
		protected ArrayList<Media> doInBackground(Void... params) {
			ArrayList<Media> medias = null;
			// Any database exception is logged and turns into a null result, which showMedia
			// treats as "keep the current list".
			try {
				medias = DatabaseManager.getInstance().getStoredMediaByAlbum("001");
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
			return medias;
		}

		@Override
		protected void onPostExecute(ArrayList<Media> result) {
			showMedia(result);
		}

		protected void showMedia(ArrayList<Media> result) {
			// On a null result the empty starting list stays, and the page shows no rows.
			if (result != null) {
				mediaList = result;
				adapter.setItems(mediaList);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
