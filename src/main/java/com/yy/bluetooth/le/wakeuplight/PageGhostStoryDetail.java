/*
 * Shows the detail screen for one story and drives its playback through the bound AlarmService.
 * onCreate reads the media, the play state and the progress from the launching intent, fills the
 * views, binds the service and registers playReceiver. Buttons, the seek bar and BONG_TOUCH
 * broadcasts call into the service. Service broadcasts flow back through playReceiver to update
 * the shared fields media, playState, progress and total. Every remote call is guarded by
 * serviceBound, because the service only arrives asynchronously in onServiceConnected.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.BitmapUtil;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;

public class PageGhostStoryDetail extends BaseActivity {
	private static final String TAG = PageGhostStoryDetail.class.getSimpleName();

	private View backView, timeSettingView, shareView;
	private View previousView, nextView;
	private SeekBar seekBar;
	private TextView titleView, startTimeView, endTimeView;
	private ImageView playView;

	private Media media;
	private Handler handler;

	/**
	 * Becomes true only in onServiceConnected and false in onServiceDisconnected; until then, taps
	 * and touches update local state but make no remote calls.
	 */
	private boolean serviceBound;
	private IAlarmService alarmService;
	// 是否重新开始播放
	private boolean restartOnConnect;

	/**
	 * playState is 1 after playStory or restartMusic (pause icon shown), 2 after pauseMusic (play
	 * icon shown), and 3 after completion or the timer alarm (play icon shown). progress and total
	 * are in the same units the seek bar and formatDuration use.
	 */
	private int playState, progress, total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.reportAction(1, "ghost_story_detail", "");

		// Lets the screen appear over the lock screen and dismiss the keyguard, so it can show
		// when the device is locked.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.page_ghost_story_detail);

		backView = findViewById(R.id.page_ghost_story_detail_back);
		titleView = (TextView) findViewById(R.id.page_ghost_story_detail_title);
		timeSettingView = findViewById(R.id.page_ghost_story_detail_time_setting);
		shareView = findViewById(R.id.page_ghost_story_detail_share);
		previousView = findViewById(R.id.page_ghost_story_detail_previou);
		nextView = findViewById(R.id.page_ghost_story_detail_next);
		seekBar = (SeekBar) findViewById(R.id.page_ghost_story_detail_seekbar);
		startTimeView = (TextView) findViewById(R.id.page_ghost_story_detail_start_time);
		endTimeView = (TextView) findViewById(R.id.page_ghost_story_detail_end_time);
		playView = (ImageView) findViewById(R.id.page_ghost_story_detail_play);

		handler = new Handler();

		backView.setOnClickListener(clickListener);
		timeSettingView.setOnClickListener(clickListener);
		shareView.setOnClickListener(clickListener);
		previousView.setOnClickListener(clickListener);
		nextView.setOnClickListener(clickListener);
		playView.setOnClickListener(clickListener);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek is sent only when the finger lifts, so dragging does not issue a remote
				// seek for every step.
				int progress = seekBar.getProgress();
				try {
					if (serviceBound)
						alarmService.storySeekTo(progress);
				} catch (Exception e) {
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags update the label here; service progress broadcasts set the label
				// themselves in playReceiver.
				if (fromUser) {
					startTimeView.setText(Utils.formatDuration(progress));
				}
			}
		});

		Bundle mediaBundle = getIntent().getExtras();
		if (mediaBundle != null) {
			media = (Media) mediaBundle.getSerializable("media");
			restartOnConnect = mediaBundle.getBoolean("restart");
			playState = mediaBundle.getInt("playState");
			progress = mediaBundle.getInt("progress", 0);
			total = mediaBundle.getInt("total", 0);
		}
		// Assumes the intent carried a "media" extra; without extras, media stays null.
		titleView.setText(media.name);
		if (media.hasPlay)
			shareView.setVisibility(View.VISIBLE);
		else
			shareView.setVisibility(View.GONE);
		if (playState == 1) {
			playView.setImageResource(R.drawable.icon_story_pause_big);
		} else {
			playView.setImageResource(R.drawable.icon_story_play_big);
		}
		startTimeView.setText(Utils.formatDuration(progress));
		endTimeView.setText(Utils.formatDuration(total));
		// Max is set before progress, so a progress larger than the old max is not clamped.
		seekBar.setMax(total);
		seekBar.setProgress(progress);

		Intent alarmIntent = new Intent(this, AlarmService.class);
		bindService(alarmIntent, serviceConnection, BIND_AUTO_CREATE);
		registerReceiver(playReceiver, createIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When finishing, the receiver and binding are released in onPause; onDestroy skips them
		// in that case, so they are released exactly once either way.
		if (isFinishing()) {
			unregisterReceiver(playReceiver);
			try {
				if (serviceBound)
					unbindService(serviceConnection);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers destruction without finishing, for example a configuration change, where onPause
		// did not release them.
		if (!isFinishing()) {
			unregisterReceiver(playReceiver);
			try {
				if (serviceBound)
					unbindService(serviceConnection);
			} catch (Exception e) {
			}
		}
	}

	// 开启声音定时关闭闹钟
	private void scheduleTimeAlarm() {
		// Types 0 and 1 only cancel the timer. Types 2 to 5 map to a delay, for example type 3
		// gives 20 * 60 * 1000 = 1,200,000 ms. Any other value leaves the delay at 0, so it only
		// cancels.
		int settingType = AppSession.getInstance().getStorySettingType();
		if (settingType == 0 || settingType == 1) {
			Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM", null, 1000);
		} else {
			int alarmDelay = 0;
			switch (settingType) {
			case 2:
				alarmDelay = 10 * 60 * 1000;
				break;
			case 3:
				alarmDelay = 20 * 60 * 1000;
				break;
			case 4:
				alarmDelay = 30 * 60 * 1000;
				break;
			case 5:
				alarmDelay = 60 * 60 * 1000;
			}
			// Any pending timer is cancelled with the same action and 1000 arguments as the
			// schedule call, so a new choice replaces the old one rather than adding a second
			// alarm.
			Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM", null, 1000);
			if (alarmDelay > 0) {
				long alarmTime = System.currentTimeMillis() + alarmDelay;
				Utils.scheduleAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM", null,
						1000, alarmTime);
			}
		}
	}

	private void playPrevious() {
		AnalyticsTracker.trackEvent(this, "ghost_story_detail", "previou");
		Utils.reportAction(2, "ghost_story_previous", "");

		// There is no wraparound here: at the start of the list the user gets a toast instead.
		Media previouMedia = DatabaseManager.getInstance().getPreviousMedia("002",
				media.code);
		if (previouMedia == null) {
			showToast(R.string.ghost_story_no_previou);
		} else {
			try {
				if (serviceBound) {
					// The current playback and its progress reporting are stopped before the new
					// story starts at position 0. The service's MEDIA_PLAY_START broadcast then
					// updates the title and times.
					alarmService.stopPlay(false);
					alarmService.stopStoryProgress();
					alarmService.playStory(previouMedia.code, previouMedia.storePath, previouMedia.rule, 0);
				}
			} catch (Exception e) {
			}
		}
	}

	private void playNext() {
		AnalyticsTracker.trackEvent(this, "ghost_story_detail", "next");
		Utils.reportAction(2, "ghost_story_next", "");

		Media nextMedia = DatabaseManager.getInstance().getNextMedia("002", media.code);
		if (nextMedia == null) {
			// At the end of the list, playback wraps to the first stored media; a toast appears
			// only when none is stored.
			nextMedia = DatabaseManager.getInstance().getFirstStoredMedia("002");
			if (nextMedia == null) {
				showToast(R.string.ghost_story_no_next);
			} else {
				try {
					if (serviceBound) {
						alarmService.stopPlay(false);
						alarmService.stopStoryProgress();
						alarmService.playStory(nextMedia.code, nextMedia.storePath, nextMedia.rule, 0);
					}
				} catch (Exception e) {
				}
			}
		} else {
			try {
				if (serviceBound) {
					alarmService.stopPlay(false);
					alarmService.stopStoryProgress();
					alarmService.playStory(nextMedia.code, nextMedia.storePath, nextMedia.rule, 0);
				}
			} catch (Exception e) {
			}
		}
	}

	private void togglePlay() {
		try {
			switch (playState) {
			case 1:
				// The pause and resume cases do not set the icon. The MEDIA_PLAY_STATE broadcast
				// sent below carries the new state, and when it reaches playReceiver, which
				// listens for that action, the icon is updated.
				if (serviceBound) {
					alarmService.pauseMusic();
				}
				playState = 2;
				break;
			case 2:
				if (serviceBound) {
					alarmService.restartMusic();
				}
				playState = 1;
				break;
			case 3:
				// This case sets the icon directly and replays the current media.
				playView.setImageResource(R.drawable.icon_story_pause_big);
				if (serviceBound) {
					alarmService.stopStoryProgress();
					alarmService.stopPlay(false);
					// A finished story restarts from 0; otherwise play resumes at the last
					// position. For example, progress 90000 with total 90000 gives 0, and progress
					// 30000 gives 30000.
					int start = (progress == total ? 0 : progress);
					alarmService.playStory(media.code, media.storePath, media.rule, start);
				}
				playState = 1;
				break;
			}
			// For any other state, such as 0, the state is broadcast unchanged.
			BroadcastSender.send(LightApplication.getInstance(),
					"com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE", "code", media.code, "state",
					Integer.valueOf(playState));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the request code used when opening PageGhostStorySetting. The chosen type is
		// saved first, because scheduleTimeAlarm reads it back from AppSession.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				int storySettingType = data.getIntExtra("setting", 0);
				AppSession.getInstance().setStorySettingType(storySettingType);

				scheduleTimeAlarm();
			}
		}
	}

	/**
	 * These are the actions playReceiver handles; an action missing here would never reach it.
	 */
	private IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_START");
		intentFilter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS");
		intentFilter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_COMPLETE");
		intentFilter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE");
		intentFilter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM");
		intentFilter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
		return intentFilter;
	}

	/**
	 * The share image is built on the AppSession executor thread in doInBackground, and
	 * onPostExecute hands the result back on the main thread.
	 */
	private class ShareStoryTask extends AsyncTask<Void, Void, SendMessageToWX.Req> {
		@Override
		protected SendMessageToWX.Req doInBackground(Void... params) {
			return createShareResult(params);
		}

		@Override
		protected void onPostExecute(SendMessageToWX.Req result) {
			showShareResult(result);
		}

		protected void showShareResult(SendMessageToWX.Req result) {
			// A null result means building the image failed, including running out of memory, so
			// the user sees the failure toast.
			if (result != null) {
				shareStory(media.code, result);
			} else {
				showToast(R.string.share_story_fail);
			}
		}

		protected SendMessageToWX.Req createShareResult(Void... params) {
			try {
				// The played count from the database is drawn onto the background image, and a
				// 280x294 thumbnail is scaled from it for the request.
				Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_share_story);
				int hasPlayCount = DatabaseManager.getInstance().countPlayedMedia("002");
				String content = getString(R.string.share_story_has_play_count, hasPlayCount);
				Bitmap imageBitmap = BitmapUtil.drawText(background, content);
				Bitmap thumbBitmap = BitmapUtil.scale(imageBitmap, 280, 294);
				return Utils.buildWeChatImageRequest(imageBitmap, thumbBitmap);
			} catch (OutOfMemoryError error) {
				Log.e(TAG, error.toString(), error);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			return null;
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.page_ghost_story_detail_back:
				finish();
				break;
			case R.id.page_ghost_story_detail_time_setting: {
				AnalyticsTracker.trackEvent(PageGhostStoryDetail.this, "ghost_story_detail", "setting");
				Intent intent = new Intent(PageGhostStoryDetail.this, PageGhostStorySetting.class);
				startActivityForResult(intent, 100);
				break;
			}
			case R.id.page_ghost_story_detail_share:
				AnalyticsTracker.trackEvent(PageGhostStoryDetail.this, "ghost_story_detail", "share");
				Utils.reportAction(2, "ghost_story_share", "");

				new ShareStoryTask().executeOnExecutor(AppSession.getInstance().getExecutor());
				break;
			case R.id.page_ghost_story_detail_previou:
				playPrevious();
				break;
			case R.id.page_ghost_story_detail_play:
				togglePlay();
				break;
			case R.id.page_ghost_story_detail_next:
				playNext();
				break;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// The flag is set before the restart check, so remote calls made from taps after
				// this point go through.
				alarmService = IAlarmService.Stub.asInterface(service);
				serviceBound = true;
				// The "restart" extra makes the screen start the given media from 0 once the
				// service is ready, and also broadcasts STORY_COLOR_FLOW.
				if (restartOnConnect) {
					alarmService.stopStoryProgress();
					alarmService.stopPlay(false);
					alarmService.playStory(media.code, media.storePath, media.rule, 0);
					BroadcastSender.send(LightApplication.getInstance(),
							"com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow",
							Boolean.valueOf(true));
				}
			} catch (Exception e) {
				Log.d(TAG, e.toString(), e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private void shareStory(final String code, SendMessageToWX.Req request) {
		AppSession.getInstance().sendWxRequest(new AppSession.ResultCallback() {
			@Override
			public void onError() {
				// Toasts are posted through handler, which was created on the main thread in
				// onCreate, so they show there whatever thread runs the callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToast(R.string.share_story_fail);
					}
				});
			}

			@Override
			public void onSuccess() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToast(R.string.share_story_success);
					}
				});
				// The media is recorded as shared only on success, and on the callback's own
				// thread.
				DatabaseManager.getInstance().markMediaShared(code);
			}

			@Override
			public void onCancel() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToast(R.string.share_story_cancel);
					}
				});
			}
		}, request);
	}

	private BroadcastReceiver playReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A start broadcast can be for different media, for example after previous or next.
			// media is reloaded by the code it carries, so later replays and shares use the
			// playing story.
			if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_START")) {
				String code = intent.getStringExtra("code");
				total = intent.getIntExtra("total", 0);

				media = DatabaseManager.getInstance().getMediaByCode(code);
				titleView.setText(media.name);
				startTimeView.setText("00:00");
				endTimeView.setText(Utils.formatDuration(total));
				progress = 0;
				seekBar.setProgress(progress);
				seekBar.setMax(total);
				playView.setImageResource(R.drawable.icon_story_pause_big);
				playState = 1;
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS")) {
				progress = intent.getIntExtra("progress", 0);
				total = intent.getIntExtra("total", 0);
				startTimeView.setText(Utils.formatDuration(progress));
				endTimeView.setText(Utils.formatDuration(total));
				seekBar.setProgress(progress);
				seekBar.setMax(total);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_COMPLETE")) {
				// If the "finish" extra is set, the bar is moved to the end, so progress == total
				// and the next play tap restarts from 0. Without it, progress keeps its last value
				// and play resumes there.
				boolean finish = intent.getBooleanExtra("finish", false);
				if (finish) {
					progress = total;
					seekBar.setProgress(progress);
					startTimeView.setText(Utils.formatDuration(progress));
				}

				playView.setImageResource(R.drawable.icon_story_play_big);
				playState = 3;
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM")) {
				playView.setImageResource(R.drawable.icon_story_play_big);
				playState = 3;
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE")) {
				// Only states 1 and 2 change the icon; other values are stored without changing
				// it.
				playState = intent.getIntExtra("state", 0);
				if (playState == 2) {
					playView.setImageResource(R.drawable.icon_story_play_big);
				} else if (playState == 1) {
					playView.setImageResource(R.drawable.icon_story_pause_big);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH")) {
				// Type 1 toggles play and type 2 skips to the next story; other values are
				// ignored.
				int touchType = intent.getIntExtra("type", 0);
				if (touchType == 1) {
					togglePlay();
					showToast(R.string.bong_short_touch);
				} else if (touchType == 2) {
					playNext();
					showToast(R.string.bong_long_touch);
				}
			}
		}
	};
}
