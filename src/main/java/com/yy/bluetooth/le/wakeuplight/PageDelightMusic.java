/*
 * Shows downloadable music grouped into three types and lets the user play, pause, replay or
 * download tracks, or open the delete page. The grouped map arrives in the launching Intent under
 * "musics", and refreshList flattens it into rows for DelightMusicAdapter. User actions come back
 * from the adapter as Handler messages 100 to 103 and are sent out as broadcasts. Download and
 * playback updates return through the registered BroadcastReceiver, which edits musicMap and the
 * adapter. A bound AlarmService supplies the downloads already waiting when the page opens.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.yy.bluetooth.le.wakeuplight.a.DelightMusicAdapter;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageDelightMusic extends BaseActivity {
	private static final String TAG = PageDelightMusic.class.getSimpleName();

	private View backButton;
	private View deleteButton;
	private ListView musicList;
	private Handler handler;
	private DelightMusicAdapter adapter;
	/**
	 * Keyed by type string; refreshList reads "foreplay", "climax" and "followup", and the
	 * receiver looks up items by type and id.
	 */
	private HashMap<String, ArrayList<DelightMusic>> musicMap;

	private IAlarmService alarmService;
	/**
	 * Set when the service connects; onPause unbinds only while it is true.
	 */
	private boolean bound = false;
	private ServiceConnection alarmConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				alarmService = IAlarmService.Stub.asInterface(service);
				bound = true;

				// Downloads queued before this page opened are handed to the adapter so their rows
				// show as pending; a failing remote call is only logged.
				List<String> waitings = alarmService.getWaitingDownload();
				adapter.addAllDownloading(waitings);
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; alarmService keeps its last reference.
			bound = false;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.page_delight_music_back:
					onBackPressed();
					break;
				case R.id.page_delight_music_delete:
					Intent intent = new Intent(PageDelightMusic.this, PageDeleteDelightMusic.class);
					startActivity(intent);
					break;
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each branch matches one action added in buildFilter, so the receiver sees no other
			// actions.
			if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY_NEXT")) {
				String musicPath = intent.getStringExtra("currentMusicPath");
				// The track now playing is identified by its stored file path, the same key used
				// by the play, pause and replay handlers.
				adapter.setPlaying(musicPath, true);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_DELIGHT_MUSIC_COMPLETE")) {
				int musicId = intent.getIntExtra("musicId", 0);
				String type = intent.getStringExtra("type");
				// Searches the deleted track's type list for its id, empties its musicStorePath at
				// the first match, then rebuilds the rows.
				for (int i = 0, size = musicMap.get(type).size(); i < size; i++) {
					if (musicMap.get(type).get(i).id == musicId) {
						musicMap.get(type).get(i).musicStorePath = "";
						break;
					}
				}
				refreshList();
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE")) {
				// Only download broadcasts with type 2 are handled; other types, or a missing
				// extra read as 0, are ignored.
				int mediaType = intent.getIntExtra("type", 0);
				if (mediaType == 2) {
					DelightMusic music = (DelightMusic) intent.getSerializableExtra("data");
					String path = intent.getStringExtra("path");
					for (int i = 0, size = musicMap.get(music.type).size(); i < size; i++) {
						if (musicMap.get(music.type).get(i).id == music.id) {
							// Records where the finished file was stored on the matching item, so
							// the rebuilt rows reflect the download.
							musicMap.get(music.type).get(i).musicStorePath = path;
							break;
						}
					}
					// Progress is reset to id 0, progress 0 before rebuilding, the same reset used
					// when a download fails.
					adapter.updateProgress(0, 0);
					refreshList();
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_START")) {
				int mediaType = intent.getIntExtra("type", 0);
				if (mediaType == 2) {
					DelightMusic music = (DelightMusic) intent.getSerializableExtra("data");
					adapter.updateProgress(music.id, 0);
					// Progress for this id starts at 0, and its URL leaves the waiting set filled
					// by startDownload or addAllDownloading.
					adapter.removeDownloading(music.musicUrl);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_PROGRESS")) {
				int mediaType = intent.getIntExtra("type", 0);
				if (mediaType == 2) {
					DelightMusic music = (DelightMusic) intent.getSerializableExtra("data");
					int progress = intent.getIntExtra("progress", 0);
					adapter.updateProgress(music.id, progress);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_FAIL")) {
				int mediaType = intent.getIntExtra("type", 0);
				if (mediaType == 2) {
					DelightMusic music = (DelightMusic) intent.getSerializableExtra("data");
					// A failure shows a toast naming the track, resets the progress and redraws,
					// and leaves musicMap unchanged.
					showToast(getString(R.string.media_download_fail, music.musicName));
					adapter.updateProgress(0, 0);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.reportAction(1, "delight_music", "");
		setContentView(R.layout.page_delight_music);

		backButton = findViewById(R.id.page_delight_music_back);
		musicList = (ListView) findViewById(R.id.page_delight_music_list);
		deleteButton = findViewById(R.id.page_delight_music_delete);

		backButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);

		handler = new Handler(new DelightMusicHandler());
		adapter = new DelightMusicAdapter(this, handler);
		musicList.setAdapter(adapter);
		adapter.setListView(musicList);

		Bundle extras = getIntent().getExtras();
		// The map and the current playback state come from the launching Intent; currentMusicPath
		// defaults to an empty string.
		if (extras != null) {
			musicMap = (HashMap<String, ArrayList<DelightMusic>>) extras.getSerializable("musics");
			String currentMusicPath = extras.getString("currentMusicPath", "");
			boolean isPlaying = extras.getBoolean("isPlaying");
			adapter.setPlaying(currentMusicPath, isPlaying);
		}

		Intent alarmIntent = new Intent(this, AlarmService.class);
		// Binding is asynchronous: the waiting downloads are applied later in onServiceConnected,
		// after the first list has been built.
		bindService(alarmIntent, alarmConnection, Context.BIND_AUTO_CREATE);

		refreshList();
		// The receiver is registered after the first refreshList, so every broadcast edits an
		// existing row list.
		registerReceiver(receiver, buildFilter());
	}

	// Each group is preceded by a header item that only carries the type.
	private void refreshList() {
		// The row order is fixed: each header followed by its items, foreplay, then climax, then
		// followup. For example, 2 foreplay tracks, 0 climax tracks and 1 followup track give 3 +
		// 1 + 2 = 6 rows.
		ArrayList<DelightMusic> musics = new ArrayList<DelightMusic>();

		ArrayList<DelightMusic> foreplayList = new ArrayList<DelightMusic>();
		for (DelightMusic music : musicMap.get("foreplay")) {
			foreplayList.add(music);
		}
		DelightMusic foreplay = new DelightMusic();
		foreplay.type = "foreplay";
		if (!foreplayList.isEmpty() && foreplayList.size() > 1) {
			foreplay.updateTime = foreplayList.get(1).updateTime;
		}
		musics.add(foreplay);
		musics.addAll(foreplayList);

		ArrayList<DelightMusic> climaxList = new ArrayList<DelightMusic>();
		for (DelightMusic music : musicMap.get("climax")) {
			climaxList.add(music);
		}
		DelightMusic climax = new DelightMusic();
		climax.type = "climax";
		if (!climaxList.isEmpty() && climaxList.size() > 1) {
			climax.updateTime = climaxList.get(1).updateTime;
		}
		musics.add(climax);
		musics.addAll(climaxList);

		ArrayList<DelightMusic> followupList = new ArrayList<DelightMusic>();
		for (DelightMusic music : musicMap.get("followup")) {
			followupList.add(music);
		}
		DelightMusic followup = new DelightMusic();
		followup.type = "followup";
		if (!followupList.isEmpty() && followupList.size() > 1) {
			followup.updateTime = followupList.get(1).updateTime;
		}
		musics.add(followup);
		musics.addAll(followupList);

		// The adapter gets the whole flattened list at once, so every change made through musicMap
		// goes through a full rebuild here.
		adapter.setItems(musics);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleanup happens only when finishing, so the receiver and the binding stay active while
		// another page, such as PageDeleteDelightMusic, is on top. DELETE_DELIGHT_MUSIC_COMPLETE
		// can then still update this list.
		if (isFinishing()) {
			unregisterReceiver(receiver);
			if (bound) {
				try {
					// Any exception from unbinding is swallowed, and the flag is cleared either
					// way.
					unbindService(alarmConnection);
				} catch (Exception e) {
				}
				bound = false;
			}
		}
	}

	private class DelightMusicHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// The message object is cast to DelightMusic before dispatch; codes other than 100 to
			// 103 fall through and are ignored.
			DelightMusic music = (DelightMusic) msg.obj;
			switch (msg.what) {
				case 100:
					playMusic(music);
					break;
				case 101:
					pauseMusic(music);
					break;
				case 102:
					replayMusic(music);
					break;
				case 103:
					downloadMusic(music);
					break;
			}
			return false;
		}

		private void playMusic(DelightMusic music) {
			if (music != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("musicName", music.musicName);
				params.put("action", "play");
				AnalyticsTracker.trackEvent(PageDelightMusic.this, "music", params);

				// The adapter's playing marker is set first, keyed by stored path, and then the
				// request goes out with the track under the "music" key.
				adapter.setPlaying(music.musicStorePath, true);
				BroadcastSender.send(LightApplication.getInstance(),
						"com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY", "music", music);

				Utils.reportAction(3, "music_play", music.musicName);
			}
		}

		private void pauseMusic(DelightMusic music) {
			if (music != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("musicName", music.musicName);
				params.put("action", "pause");
				AnalyticsTracker.trackEvent(PageDelightMusic.this, "music", params);

				// Pausing clears the playing flag for this path in the adapter before the pause
				// request is broadcast.
				adapter.setPlaying(music.musicStorePath, false);
				BroadcastSender.send(LightApplication.getInstance(),
						"com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PAUSE", "music", music);
			}
		}

		private void replayMusic(DelightMusic music) {
			if (music != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("musicName", music.musicName);
				params.put("action", "replay");
				AnalyticsTracker.trackEvent(PageDelightMusic.this, "music", params);

				// Replay marks the path as playing, the same as play, but broadcasts a separate
				// action and sends no reportAction.
				adapter.setPlaying(music.musicStorePath, true);
				BroadcastSender.send(LightApplication.getInstance(),
						"com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_REPLAY", "music", music);
			}
		}

		private void downloadMusic(final DelightMusic music) {
			// A track the adapter already counts as downloading is skipped, so repeated taps don't
			// queue it twice.
			if (adapter.isNotDownloading(music)) {
				// On Wi-Fi the download starts at once and is logged with style "wifi". Otherwise
				// a dialog asks first, and only confirming starts it, logged with style "no_wifi".
				if (Utils.isWifiConnected()) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("musicName", music.musicName);
					params.put("style", "wifi");
					AnalyticsTracker.trackEvent(PageDelightMusic.this, "music_download", params);

					startDownload(music);
					Utils.reportAction(3, "music_download", music.musicName);
				} else {
					DialogTxt dialog = new DialogTxt(PageDelightMusic.this, R.style.Time_Theme_dialog);
					dialog.setMessageResId(R.string.delight_download_music_wifi);
					dialog.setButtonListener(new DialogTxt.ButtonListener() {
						@Override
						public void onConfirm() {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("musicName", music.musicName);
							params.put("style", "no_wifi");
							AnalyticsTracker.trackEvent(PageDelightMusic.this, "music_download", params);

							startDownload(music);
							Utils.reportAction(3, "music_download", music.musicName);
						}

						@Override
						public void onCancel() {
						}
					});
					dialog.show();
				}
			}
		}

		private void startDownload(DelightMusic music) {
			// The download request carries the track under "data". Its URL is then marked as
			// downloading, so isNotDownloading rejects it until MEDIA_DOWNLOAD_START removes it.
			BroadcastSender.send(LightApplication.getInstance(),
					"com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD", "data", music);
			adapter.addDownloading(music.musicUrl);
		}
	}

	private IntentFilter buildFilter() {
		// Must list every action that onReceive branches on; an action left out here never reaches
		// the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY_NEXT");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_DELIGHT_MUSIC_COMPLETE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_FAIL");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_START");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_PROGRESS");
		return filter;
	}
}
