/*
 * Lists the downloaded stories of album "002" and shows a bottom bar that mirrors playback in the
 * bound AlarmService. Playback news arrives as broadcasts, which update currentMedia, playState,
 * progress and total. Bar buttons and device touch broadcasts go out as calls on the IAlarmService
 * binder, followed by a MEDIA_PLAY_STATE broadcast. List rows talk back through a Handler whose
 * messages open the detail page or remove a story. The detail page is started for result with
 * request code 100, and detailOpened stays true until that result returns.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.bluetooth.le.wakeuplight.a.GhostStoryDownloadAdapter;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.image.ImageLoader;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.ArrayList;

public class PageGhostStoryDownload extends BaseActivity {

	private static final String LOG_TAG = PageGhostStoryDownload.class.getSimpleName();
	
	private View backView;
	private ListView listView;
	private View bottomView;
	private ImageView bottomIcon;
	private ImageView playButton;
	private TextView bottomName;
	private TextView bottomInfo;
	private ProgressBar progressBar;
	
	/**
	 * Story shown in the bottom bar, set from the launching intent or a MEDIA_PLAY_START
	 * broadcast; openDetail and confirmRemove compare row codes against it.
	 */
	private Media currentMedia;
	// 1 = playing, 2 = paused, 3 = stopped
	private int playState;
	/**
	 * Position and length, in the units the service broadcasts, fed to formatDuration and the
	 * progress bar; the bar's max is reset to total on each update.
	 */
	private int progress;
	private int total;
	
	private Handler handler;
	private ArrayList<Media> mediaList;
	private GhostStoryDownloadAdapter adapter;
	/**
	 * True between launching the detail page and getting its result; touch broadcasts are ignored
	 * while it is set.
	 */
	private boolean detailOpened = false;
	
	/**
	 * Usable only while serviceBound is true; every call on it below is guarded by that flag.
	 */
	private IAlarmService alarmService;
	private boolean serviceBound;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				alarmService = IAlarmService.Stub.asInterface(service);
				serviceBound = true;
			} catch (Exception e) {
				
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Later play, pause and next actions skip their service calls once this is false,
			// though the icon and playState still change.
			serviceBound = false;
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			
			case R.id.page_ghost_story_download_back:
				finish();
				break;
				
			case R.id.page_ghost_story_download_bottom_btn:
				togglePlay();
				break;
				
			case R.id.page_ghost_story_download_bottom:
				// Reopens the current story with restart false and passes the live state along, so
				// the detail page does not start it over.
				Intent intent = new Intent(PageGhostStoryDownload.this, PageGhostStoryDetail.class);
				intent.putExtra("media", currentMedia);
				intent.putExtra("restart", false);
				intent.putExtra("playState", playState);
				intent.putExtra("progress", progress);
				intent.putExtra("total", total);
				startActivityForResult(intent, 100);
				detailOpened = true;
				break;
			}
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_START")) {
				bottomView.setVisibility(View.VISIBLE);
				String code = intent.getStringExtra("code");
				total = intent.getIntExtra("total", 0);
				// The broadcast carries only the code, so the name and icon come from the database
				// entry.
				currentMedia = DatabaseManager.getInstance().getMediaByCode(code);
				bottomName.setText(currentMedia.name);
				if(TextUtils.isEmpty(currentMedia.iconUrl)) {
					bottomIcon.setImageResource(R.drawable.icon_ghost_default_big);
				} else {
					ImageLoader.getInstance().displayImage(currentMedia.iconUrl, bottomIcon, Utils.dpToPx(75));
				}
				// A new start resets progress to 0, so the text reads "00:00/" followed by the
				// formatted total.
				bottomInfo.setText("00:00/" + Utils.formatDuration(total));
				progressBar.setMax(total);
				progress = 0;
				progressBar.setProgress(progress);
				playState = 1;
				playButton.setImageResource(R.drawable.icon_story_pause);
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS")) {
				bottomView.setVisibility(View.VISIBLE);
				progress = intent.getIntExtra("progress", 0);
				progressBar.setMax(total);
				progressBar.setProgress(progress);
				bottomInfo.setText(Utils.formatDuration(progress) + "/" + Utils.formatDuration(total));
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_COMPLETE")) {
				// When finish is true the bar is pinned to the end by setting progress to total;
				// togglePlay later sees progress == total and replays from 0.
				boolean isFinish = intent.getBooleanExtra("finish", false);
				if(isFinish) {
					progress = total;
					progressBar.setProgress(progress);
					bottomInfo.setText(Utils.formatDuration(progress) + "/" + Utils.formatDuration(total));
				}
				bottomView.setVisibility(View.VISIBLE);
				playState = 3;
				playButton.setImageResource(R.drawable.icon_story_play);
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM")) {
				bottomView.setVisibility(View.VISIBLE);
				playState = 3;
				playButton.setImageResource(R.drawable.icon_story_play);
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE")) {
				// Only states 1 and 2 change the icon; any other value is still stored in
				// playState.
				playState = intent.getIntExtra("state", 0);
				if(playState == 2) {
					playButton.setImageResource(R.drawable.icon_story_play);
				} else if(playState == 1) {
					playButton.setImageResource(R.drawable.icon_story_pause);
				}
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE")) {
				int type = intent.getIntExtra("type", 0);
				// Only type 1 downloads from album "002" are added, at index 0, so the newest
				// story appears first.
				if(type == 1) {
					Media media = (Media) intent.getSerializableExtra("data");
					if(media.albumCode.equals("002")) {
						mediaList.add(0, media);
						adapter.setItems(mediaList);
					}
				}
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH")) {
				// A type 1 short touch toggles play and a type 2 long touch skips to the next
				// story.
				if(!detailOpened) {
					int type = intent.getIntExtra("type", 0);
					if(type == 1) {
						togglePlay();
						showToast(R.string.bong_short_touch);
					} else if(type == 2) {
						playNext();
						showToast(R.string.bong_long_touch);
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.reportActionNoCheck(1, "ghost_story_download", "");
		setContentView(R.layout.page_ghost_story_download);
		backView = findViewById(R.id.page_ghost_story_download_back);
		listView = (ListView) findViewById(R.id.page_ghost_story_download_list);
		bottomView = findViewById(R.id.page_ghost_story_download_bottom);
		bottomIcon = (ImageView) findViewById(R.id.page_ghost_story_download_bottom_icon);
		playButton = (ImageView) findViewById(R.id.page_ghost_story_download_bottom_btn);
		bottomName = (TextView) findViewById(R.id.page_ghost_story_download_bottom_name);
		bottomInfo = (TextView) findViewById(R.id.page_ghost_story_download_bottom_info);
		progressBar = (ProgressBar) findViewById(R.id.page_ghost_story_download_bottom_progress);
		backView.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		bottomView.setOnClickListener(clickListener);
		
		// From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps from
		// delivering these actions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, buildIntentFilter());
		}
		Intent intent = new Intent(this, AlarmService.class);
		// Binding is asynchronous, so serviceBound stays false until onServiceConnected runs.
		// BIND_AUTO_CREATE creates the service if it is not running.
		this.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		
		handler = new Handler(new MediaMessageHandler());
		mediaList = new ArrayList<Media>();
		adapter = new GhostStoryDownloadAdapter(this, handler);
		listView.setAdapter(adapter);
		
		// The bar stays hidden unless a current story is known, either from the extras below or
		// from a later broadcast.
		bottomView.setVisibility(View.GONE);
		// Extras carry the same keys this page sends to the detail page; a missing playState reads
		// as 0.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			currentMedia = (Media) bundle.getSerializable("media");
			progress = bundle.getInt("progress", 0);
			total = bundle.getInt("total", 0);
			playState = bundle.getInt("playState", 0);
		}
		if(currentMedia != null) {
			bottomView.setVisibility(View.VISIBLE);
			bottomName.setText(currentMedia.name);
			bottomInfo.setText(Utils.formatDuration(progress) + "/" + Utils.formatDuration(total));
			if(TextUtils.isEmpty(currentMedia.iconUrl)) {
				bottomIcon.setImageResource(R.drawable.icon_ghost_default);
			} else {
				ImageLoader.getInstance().displayImage(currentMedia.iconUrl, bottomIcon, Utils.dpToPx(50));
			}
			// Only state 1 shows the pause icon; states 0, 2 and 3 show play.
			if(playState == 1) {
				playButton.setImageResource(R.drawable.icon_story_pause);
			} else {
				playButton.setImageResource(R.drawable.icon_story_play);
			}
			progressBar.setMax(total);
			progressBar.setProgress(progress);
		}
		loadDownloadedList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Receiver and binding are released here when the activity is finishing, and in onDestroy
		// only when it is not, so exactly one callback releases them.
		if(isFinishing()) {
			unregisterReceiver(receiver);
			try {
				if(serviceBound) {
					unbindService(connection);
				}
			} catch(Exception e) {
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(!isFinishing()) {
			unregisterReceiver(receiver);
			try {
				if(serviceBound) {
					unbindService(connection);
				}
			} catch(Exception e) {
				
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both ways of opening the detail page use request code 100.
		if(requestCode == 100) {
			detailOpened = false;
		}
	}

	private class MediaMessageHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj carries the Media of the row that sent the message.
			Media media = (Media) msg.obj;
			// 100 = open detail, 101 = remove
			switch(msg.what) {
			case 100:
				openDetail(media);
				break;
			case 101:
				confirmRemove(media);
				break;
			}
			return false;
		}
		
		private void openDetail(Media media) {
			// Example: tapping the row whose code equals currentMedia.code sends restart false;
			// any other row sends true.
			boolean restart = true;
			if(currentMedia != null && media.code.equals(currentMedia.code)) {
				restart = false;
			}
			Intent intent = new Intent(PageGhostStoryDownload.this, PageGhostStoryDetail.class);
			intent.putExtra("media", media);
			intent.putExtra("restart", restart);
			intent.putExtra("playState", playState);
			intent.putExtra("progress", progress);
			intent.putExtra("total", total);
			startActivityForResult(intent, 100);
			detailOpened = true;
			
			Utils.reportActionNoCheck(3, "ghost_story", media.name);
			AnalyticsTracker.trackEvent(PageGhostStoryDownload.this, 
					"ghost_story_download_play", media.name);
		}
		
		private void confirmRemove(final Media media) {
			// The story now in the bottom bar cannot be removed; a tip is shown instead of the
			// dialog.
			if(currentMedia != null && media.code.equals(currentMedia.code)) {
				showToast(R.string.ghost_story_cannot_remove_tip);
			} else {
				DialogTxt dlg = new DialogTxt(PageGhostStoryDownload.this, R.style.Time_Theme_dialog);
				dlg.setMessageResId(R.string.ghost_story_remove_tip);
				dlg.setButtonListener(new DialogTxt.ButtonListener() {
					@Override
					public void onConfirm() {
						removeMedia(media);
					}
					@Override
					public void onCancel() {
						
					}
				});
				dlg.show();
			}
		}
		
		private void removeMedia(Media media) {
			Utils.reportActionNoCheck(3, "ghost_story_remove", media.name);
			AnalyticsTracker.trackEvent(PageGhostStoryDownload.this, 
					"ghost_story_download_remove", media.name);
			// Deletion is requested by broadcast with the Media as extra, and the local list is
			// updated right away without waiting for a reply.
			BroadcastSender.send(PageGhostStoryDownload.this, 
					"com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_GHOST_STORY", "media", media);
			// Finds the row by matching code.
			int index = 0;
			int size = mediaList.size();
			for(int i = 0; i < size; i++) {
				if(media.code.equals(mediaList.get(i).code)) {
					index = i;
					break;
				}
			}
			mediaList.remove(index);
			adapter.setItems(mediaList);
		}
	}
	
	/**
	 * Picks the story after the current one in album "002", or the first stored story when there
	 * is no current story or no next one. Playback and the progress tracking are stopped before
	 * the new story starts at position 0.
	 */
	private void playNext() {
		Media media = null;
		if(currentMedia != null) {
			media = DatabaseManager.getInstance().getNextMedia("002", currentMedia.code);
		}
		if(media == null) {
			media = DatabaseManager.getInstance().getFirstStoredMedia("002");
		}
		if(media == null) {
			showToast(R.string.ghost_story_no_next);
		} else {
			try {
				if(serviceBound) {
					alarmService.stopPlay(false);
					alarmService.stopStoryProgress();
					alarmService.playStory(media.code, media.storePath, media.rule, 0);
				}
			} catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Moves between states: 1 (playing) pauses and becomes 2, 2 resumes and becomes 1, and 3
	 * (stopped) replays and becomes 1. Any exception, including one from the binder, is swallowed.
	 */
	private void togglePlay() {
		try {
			switch(playState) {
			case 1:
				playButton.setImageResource(R.drawable.icon_story_play);
				if(serviceBound) {
					alarmService.pauseMusic();
				}
				playState = 2;
				break;
				
			case 2:
				playButton.setImageResource(R.drawable.icon_story_pause);
				if(serviceBound) {
					alarmService.restartMusic();
				}
				playState = 1;
				break;
				
			case 3:
				playButton.setImageResource(R.drawable.icon_story_pause);
				if(serviceBound) {
					alarmService.stopStoryProgress();
					alarmService.stopPlay(false);
					// resume from the last position unless the story had finished
					int startPosition = 0;
					// Example: with progress 120 and total 300, playback resumes at 120; after a
					// finished story, progress equals total and playback starts at 0.
					if(progress != total) {
						startPosition = progress;
					}
					alarmService.playStory(currentMedia.code, currentMedia.storePath, currentMedia.rule, startPosition);
				}
				playState = 1;
				break;
			}
			// Announces the new state with the story code so other listeners can update.
			BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE",
					"code", currentMedia.code, "state", playState);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Runs once from onCreate after the adapter is set, appending the stored stories of album
	 * "002".
	 */
	private void loadDownloadedList() {
		ArrayList<Media> list = DatabaseManager.getInstance().getStoredMediaByAlbum("002");
		mediaList.addAll(list);
		adapter.setItems(mediaList);
	}
	
	/**
	 * Holds every action that onReceive branches on; a new branch there needs its action added
	 * here too.
	 */
	private IntentFilter buildIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_START");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_COMPLETE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
		return filter;
	}
}
