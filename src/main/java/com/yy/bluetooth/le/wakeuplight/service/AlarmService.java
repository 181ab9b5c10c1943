/*
 * Keeps the next wake-up alarm scheduled, plays looping alarm music and one-shot story audio,
 * downloads queued media files, and broadcasts story progress and light-effect steps. An internal
 * broadcast receiver handles four actions: reschedule the alarm, upload logs, queue a download,
 * and clear the current light effect. Bound clients reach the same features through the binder
 * stub. All playback methods and the story progress thread share one MediaPlayer field. It is
 * replaced before each new track and is null after stopPlay releases it. Downloads are drained
 * from a concurrent queue by DownloadTask instances, which are started by the receiver or by the
 * previous task's onPostExecute.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.StreamUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.receiver.AlarmReceiver;
import com.yy.bluetooth.le.wakeuplight.statistics.ActionReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmService extends Service {
	
	private final static String TAG = AlarmService.class.getSimpleName();
	
	
	/**
	 * Used both by actionStart and by the self-restart in onDestroy.
	 */
	private final static String ACTION_ALARM_SERVICE_START = "SERVICE.ALARM.START";
	
	/**
	 * Shared by cancelAlarm and scheduleAlarm, so each new schedule replaces the one pending
	 * alarm.
	 */
	private final static int ALARM_REQUEST_CODE = 0;
	
	
	/**
	 * Holds Media or DelightMusic items. It is concurrent because the receiver offers on the main
	 * thread while a DownloadTask polls on a pool thread.
	 */
	private Queue<Object> mDownloadQueue;
	
	private DownloadTask mDownloadTask;
	
	private ExecutorService mFullTaskExecutor;
	
	private MediaPlayer mPlayer;
	
	/**
	 * Set when stopPlay has released the player, and cleared only after a successful prepare. This
	 * keeps stopPlay from stopping a released player.
	 */
	private boolean mHasRelease = false;
	
	
	/**
	 * The URL being fetched right now, or empty when idle. The receiver compares against it to
	 * drop repeat requests.
	 */
	private String mDownloadingUrl = "";
	
	/**
	 * Type codes sent as the "type" extra in the download broadcasts.
	 */
	public final static int NOMAL_MEDIA = 1;
	
	public final static int DELIGHT_MUSIC = 2;
	
	private final static int BUFFER_SIZE = 8192;
	
	/**
	 * Connect timeout in milliseconds; READ_TIME_OUT below is also in milliseconds.
	 */
	private final static int LOAD_CONNECT_TIME_OUT = 5000;
	
	private final static int READ_TIME_OUT = 20000;
	
	
	/**
	 * Echoed as the "code" extra in play-start, progress and completion broadcasts.
	 */
	private String mCurrentStoryCode;

	
	private Thread mStoryThread;
	
	/**
	 * Maps a whole second of story playback to the light-effect rule that fires at that second.
	 */
	private SparseArray<JSONObject> mLightEffectMap;
	
	/**
	 * The second whose light effect was last broadcast, or -1 when none has been sent since the
	 * last MEDIA_LIGHT_EFFECT_COMPLETE.
	 */
	private int mCurrentLightEffect = -1;
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.log(TAG, "======== Create Alarm Service======");
		mFullTaskExecutor = Executors.newCachedThreadPool();
		mDownloadQueue = new ConcurrentLinkedQueue<Object>();
		mPlayer = new MediaPlayer();
		mLightEffectMap = new SparseArray<JSONObject>();
		/*
		 * update alarm.
		 */
		try {
			// Calls the in-process stub directly, with directMax true, so an alarm is scheduled as
			// soon as the service exists.
			mBinder.updateAlarm(true);
		} catch (RemoteException e) {
		}
		/*
		 * register action receiver.
		 */
		registerReceiver(receiver, initFilter());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.log(TAG, "======== Alarm Service destroy======");
		/*
		 * unregister action receiver.
		 */
		unregisterReceiver(receiver);
		/*
		 * stop download.
		 */
		if (mDownloadTask != null) {
			if (mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
				mDownloadTask.cancel(true);
			}
		}
		// shutdownNow interrupts the pool threads, which also stops a download that is mid-read.
		mFullTaskExecutor.shutdownNow();
		/*
		 * stop story progress and release player.
		 */
		if (mStoryThread != null) {
			mStoryThread.interrupt();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		/*
		 * service restart.
		 */
		Intent intent = new Intent();
		intent.setClass(this, AlarmService.class);
		intent.setAction(ACTION_ALARM_SERVICE_START);
		startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both branches return START_STICKY, so the system recreates the service after a kill
		// whatever the intent was.
		if (intent == null 
				|| !intent.getAction().equals(ACTION_ALARM_SERVICE_START)) {
			return Service.START_STICKY;
		}
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public static void actionStart(Context context) {
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction(ACTION_ALARM_SERVICE_START);
		context.startService(intent);
	}
	
	/**
	 * These four actions are exactly the ones that onReceive branches on.
	 */
	private IntentFilter initFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.NEXT_ALARM");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.UPLOAD_DEVICE_LOG");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT_COMPLETE");
		return filter;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.NEXT_ALARM")) {
				/*
				 * update next alarm time.
				 */
				try {
					// When the extra is absent, directMax is false.
					boolean directMax = intent.getBooleanExtra("directMax", false);
				    mBinder.updateAlarm(directMax);
				} catch (Exception e) {
					LogUtils.logError(TAG, e.toString(), e);
				}
				
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.UPLOAD_DEVICE_LOG")) {
				/*
				 * check whether the app is in background
				 */
				boolean isBackground = isApplicationBroughtToBackground();
				/*
				 * upload device log.
				 */
				if (isBackground) {
					// Logs are uploaded only while the top task belongs to another package.
					ActionReporter.uploadActionLogs();
				}
				
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD")) {
				/*
				 * get download task data.
				 */
				Serializable data = intent.getSerializableExtra("data");
				/*
				 * get url.
				 */
				String url = "";
				if (data instanceof Media) {
					url = ((Media)data).url;
				} else if (data instanceof DelightMusic) {
					url = ((DelightMusic)data).musicUrl;
				}
				/*
				 * compare url.
				 */
				if (!TextUtils.isEmpty(mDownloadingUrl)
						&& (TextUtils.isEmpty(url) || url.equals(mDownloadingUrl))) {
					return;
				}
				/*
				 * offer download queue.
				 */
				mDownloadQueue.offer(data);
				/*
				 * check download task whether running.
				 */
				if (mDownloadTask == null) {
					/*
					 * start download task.
					 */ 
					mDownloadTask = new DownloadTask();
					// A task that is pending or running drains the queue itself, so a new one is
					// started only when there is none or the last one has FINISHED.
					mDownloadTask.executeOnExecutor(mFullTaskExecutor);
				} else {
					/*
					 * check status.
					 */
					if (mDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
						/*
						 * start download task.
						 */ 
						mDownloadTask = new DownloadTask();
						mDownloadTask.executeOnExecutor(mFullTaskExecutor);
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT_COMPLETE")) {
				mCurrentLightEffect = -1;
			}
		}
	};
	
	
	private IAlarmService.Stub mBinder = new IAlarmService.Stub() {
		
		@Override
		public void restartMusic() throws RemoteException {
			try {
				if (mPlayer != null) {
					// Resumes a paused player. An exception from an unprepared or stopped player
					// is only logged.
					mPlayer.start();
				}
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		}
		
		@Override
		public void pauseMusic() throws RemoteException {
			try {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
					}
				}
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
			
		}
		
		@Override
		public void stopPlay(boolean mustRelease) throws RemoteException {
			try {
				if (mPlayer != null) {
					// Without mustRelease, the player is left stopped. The next playMusic or
					// playStory replaces it anyway.
					if (!mHasRelease) {
						mPlayer.stop();
						if (mustRelease) {
							mPlayer.release();
							mHasRelease = true;
							mPlayer = null;
						}
					}
				}
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		}
		
		@Override
		public void setVolume(int volume) throws RemoteException {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// The music stream is muted during a call or ringing, or when no TelephonyManager is
			// available. Example: with max 15 and volume 60, round(15*60/100.0) gives 9.
			if (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE){
				int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int vol = Math.round(maxVolume * volume / 100.0f);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			} else {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
		}
		
		@Override
		public void playMusic(String uri, int volume) throws RemoteException {
			try {
				/*
				 * the player is created first then play.
				 */
				boolean isCreate = false;
				/*
				 * player preparation
				 */
				if (mPlayer == null) {
					mPlayer = new MediaPlayer();
					isCreate = true;
				}
				/*
				 * stop playback
				 */
				try {
					// Any player that already existed is released and replaced, so the new data
					// source always goes to a fresh idle player. If isPlaying throws on a bad
					// player, that player is simply dropped.
					boolean isPlaying = mPlayer.isPlaying();
					if (isPlaying) {
						mPlayer.stop();
					}
					if (!isCreate) {
						mPlayer.release();
						mPlayer = null;
						mPlayer = new MediaPlayer();
					}
				} catch (Exception e) {
					mPlayer = null;
					mPlayer = new MediaPlayer();
				}
				/*
				 * play music.
				 */
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (uri.startsWith("assets://")) {
					String url = uri.substring("assets://".length());
					AssetFileDescriptor afd = getAssets().openFd(url);
					mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				} else {
					mPlayer.setDataSource(uri);
				}
				setVolume(volume);
				mPlayer.setLooping(true);
				mPlayer.setOnCompletionListener(null);
				// Playback begins in the prepared listener rather than directly after prepare().
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mPlayer.prepare();
				// Reached only when prepare succeeded, so stopPlay will act on this player.
				mHasRelease = false;
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		} 
		
		@Override
		public void updateAlarm(boolean directMax) throws RemoteException {
			/*
			 * cancel alarm.
			 */
			Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_PROCESS", AlarmReceiver.class, ALARM_REQUEST_CODE);
			/*
			 * get alarms.
			 */
			List<AlarmInfo> list = DatabaseManager.getInstance().getOpenAlarms();
			Date now = new Date();
			// nearDelayTime is the wake time (element 0 from getNearTime). nearTime is the trigger
			// time, the wake time minus the delay minutes (element 1).
			long nearDelayTime = 0;
			long nearTime = 0;
			AlarmInfo nearAi = null;
			/*
			 * loop all alarm.
			 */
			for (AlarmInfo ai : list) {
				long[] nt = getNearTime(ai, now, directMax);
				// The first alarm is always taken. After that, an alarm replaces it only with an
				// earlier positive trigger time.
				if (nearTime == 0 || (nt[1] < nearTime && nt[1] > 0)) {
					nearDelayTime = nt[0];
					nearTime = nt[1];
					nearAi = ai;
				}
			}
			/*
			 * check alarm whether available.
			 */
			if (nearTime > 0) {
				boolean directMaxAlarm = false;
				// The two times are equal only when getNearTime chose to fire at the wake time
				// itself. Example: wake 7:00, delay 30, now 6:45 and directMax gives both times as
				// 7:00.
				if (nearTime == nearDelayTime) {
					directMaxAlarm = true;
				}
				LogUtils.log(TAG, "===> send alarmTime : " + nearTime +
						"  " + LocalDateUtils.formatDate(new Date(nearTime), "yyyy-MM-dd HH:mm:ss") +
						"  directMaxAlarm : " + directMaxAlarm);
				/*
				 * set next alarm.
				 */
				Utils.scheduleAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_PROCESS", AlarmReceiver.class, ALARM_REQUEST_CODE,
						nearTime, "alarmInfo", nearAi, "alarmTime", nearDelayTime, "directMaxAlarm", directMaxAlarm);
				Utils.sendAlarmChanged(AlarmService.this, true);
			} else {
				LogUtils.log(TAG, "===> AlarmService : not have next alarm");
				Utils.sendAlarmChanged(AlarmService.this, false);
			}
			/*
			 * save show time of next alarm.
			 */
			DatabaseManager.getInstance().saveNextShowTime(nearDelayTime);
			/*
			 * broadcast show time of next alarm.
			 */
			Intent intent = new Intent();
			intent.setAction("com.yy.bluetooth.le.wakeuplight.intent.action.NEXT_SHOW_TIME");
			intent.putExtra("nextShowTime", nearDelayTime);
			sendBroadcast(intent);
		}
		
		// Returns {wake time, trigger time} in epoch milliseconds. Example with no days: 7:00
		// wake, delay 30, now 6:00 gives {7:00, 6:30}. At 6:45 without directMax, it gives the
		// same times tomorrow.
		private long[] getNearTime(AlarmInfo ai, Date now, boolean directMax) {
			
			long[] ls;
			String days = ai.days;
			if (TextUtils.isEmpty(days)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(now);
				calendar.set(Calendar.HOUR_OF_DAY, ai.hour);
				calendar.set(Calendar.MINUTE, ai.minute);
				calendar.set(Calendar.SECOND, 0);
				
				long t = calendar.getTimeInMillis() - (ai.delay * 60 * 1000);
				if (t > now.getTime()) {
					ls = new long[2];
					ls[0] = calendar.getTimeInMillis();
					ls[1] = t;
				} else {
					long getUpTime = calendar.getTimeInMillis();
					if (getUpTime > now.getTime() && directMax) {
						ls = new long[2];
						ls[0] = getUpTime;
						ls[1] = getUpTime;
					} else {
						calendar.add(Calendar.DATE, 1);
						ls = new long[2];
						ls[0] = calendar.getTimeInMillis();
						ls[1] = calendar.getTimeInMillis() - (ai.delay * 60 * 1000);
					}
				}
			} else {
				long nearTime = 0;
				long nearDelayTime = 0;
				// days is a comma list of indices, with 0 for Monday through 6 for Sunday. A
				// non-numeric item throws NumberFormatException.
				String[] dayItem = days.split(",");
				for (String dt : dayItem) {
					int weekday = Integer.parseInt(dt);
					int week = Calendar.MONDAY;
					switch (weekday) {
						case 0: week = Calendar.MONDAY; break;
						case 1: week = Calendar.TUESDAY; break;
						case 2: week = Calendar.WEDNESDAY; break;
						case 3: week = Calendar.THURSDAY; break;
						case 4: week = Calendar.FRIDAY; break;
						case 5: week = Calendar.SATURDAY; break;
						case 6: week = Calendar.SUNDAY; break;
					}
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(now);
					// Moves within the calendar's current week, which follows the locale's first
					// weekday. The date may therefore be in the past, and the 7-day roll below
					// covers that case.
					calendar.set(Calendar.DAY_OF_WEEK, week);
					calendar.set(Calendar.HOUR_OF_DAY, ai.hour);
					calendar.set(Calendar.MINUTE, ai.minute);
					calendar.set(Calendar.SECOND, 0);
					
					long t = calendar.getTimeInMillis() - (ai.delay * 60 * 1000);
					if (t <= now.getTime()) {
						long getUpTime = calendar.getTimeInMillis();
						if (getUpTime > now.getTime() && directMax) {
							t = getUpTime;
						} else {
							calendar.add(Calendar.DATE, 7);
							t = calendar.getTimeInMillis() - (ai.delay * 60 * 1000);
						}
					}
					
					// Keeps the earliest trigger across the listed days. nearDelayTime is taken
					// from the same calendar, so it stays paired with that trigger.
					if (nearTime == 0 || (t < nearTime && nearTime > 0)) {
						nearTime = t;
						nearDelayTime = calendar.getTimeInMillis();
					}
				}
				
				ls = new long[2];
				ls[0] = nearDelayTime;
				ls[1] = nearTime;
			}
			return ls;
		}
		
		@Override
		public List<String> getWaitingDownload() throws RemoteException {
			List<String> waitingList = new ArrayList<String>();
			// Only items still queued are listed. The item being downloaded was already polled, so
			// it is absent.
			for (Object data : mDownloadQueue) {
				if (data instanceof Media) {
					waitingList.add(((Media)data).url);
				} else if (data instanceof DelightMusic) {
					waitingList.add(((DelightMusic)data).musicUrl);
				}
			}
			return waitingList;
		}
		
		@Override
		public void playStory(String code, String uri, String rule, final int position) throws RemoteException {
			try {
				mCurrentStoryCode = code;
				/*
				 * light effect parameter analysis
				 */
				mLightEffectMap.clear();
				if (!TextUtils.isEmpty(rule)) {
					JSONArray array = new JSONArray(rule);
					int size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject json = array.optJSONObject(i);
						int point = json.optInt("point");
						// A rule's "point" is in milliseconds and is bucketed to whole seconds.
						// Example: 12500 becomes key 12. A later rule in the same second
						// overwrites the earlier one.
						int key = point / 1000;
						mLightEffectMap.put(key , json);
					}
				}
				/*
				 * the player is created first then play.
				 */
				boolean isCreate = false;
				/*
				 * player preparation
				 */
				if (mPlayer == null) {
					mPlayer = new MediaPlayer();
					isCreate = true;
				}
				/*
				 * stop playback
				 */
				try {
					boolean isPlaying = mPlayer.isPlaying();
					if (isPlaying) {
						mPlayer.stop();
					}
					if (!isCreate) {
						mPlayer.release();
						mPlayer = null;
						mPlayer = new MediaPlayer();
					}
				} catch (Exception e) {
					mPlayer = null;
					mPlayer = new MediaPlayer();
				}
				/*
				 * play music.
				 */
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDataSource(uri);
				mPlayer.setLooping(false);
				// When the story ends, the progress thread is stopped and a completion broadcast
				// with finish=true is sent.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (null != mStoryThread 
								&& !mStoryThread.isInterrupted()) {
							try {
								mStoryThread.interrupt();
							} catch (Exception ex) {
							}
						}
						BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_COMPLETE", "code", mCurrentStoryCode, "finish", true);
					}
				});
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
						// A new progress thread is started for every prepare. It reads mPlayer
						// directly, so it follows whichever player is current.
						mStoryThread = new Thread(createProgressRunnable());
						mStoryThread.start();
						// position is in milliseconds. The seek happens after start, to resume a
						// story part-way.
						if (position > 0) {
							mp.seekTo(position);
						}
					}
				});
				mPlayer.prepare();
				mHasRelease = false;
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		}
		
		@Override
		public void storySeekTo(int position) throws RemoteException {
			try {
				if (mPlayer != null) {
					// position is in milliseconds on the current player.
					mPlayer.seekTo(position);
				}
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
		}
		
		@Override
		public void stopStoryProgress() throws RemoteException {
			try {
				if (null != mStoryThread 
						&& !mStoryThread.isInterrupted()) {
					// The interrupt breaks the progress loop out of its one-second sleep.
					mStoryThread.interrupt();
				}
			} catch (Exception e) {
			}
		}	
	};
	
	
	/**
	 * Each task polls one item. download() then keeps polling in the same pool thread until the
	 * queue is empty.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// An empty queue gives null, which download() ignores.
			download(mDownloadQueue.poll());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			/*
			 * start again for data queued after the last poll.
			 */
			if (!mDownloadQueue.isEmpty()) {
				// Picks up items offered after the background loop's last poll returned null.
				mDownloadTask = new DownloadTask();
				mDownloadTask.executeOnExecutor(mFullTaskExecutor);
			}
		}
		
		private void download(Object data) {
			if (data != null) {
				int type = 0;
				if (data instanceof Media) {
					type = NOMAL_MEDIA;
				} else if (data instanceof DelightMusic) {
					type = DELIGHT_MUSIC;
				}
				// An empty path means failure; the FAIL broadcast carries the same type and data
				// as the START broadcast.
				String storePath = doDownload(type, data);
				if (TextUtils.isEmpty(storePath)) {
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_FAIL", "type", type, "data", data);
				} else {
					
					if (type == NOMAL_MEDIA) {
						/*
						 * update media file path.
						 */
						Media media = ((Media)data);
						DatabaseManager.getInstance().updateMediaPath(media.code, storePath);
						
					} else if (type == DELIGHT_MUSIC) {
						DelightMusic music = (DelightMusic) data;
						/*
						 * update delight music file path.
						 */
						DatabaseManager.getInstance().updateDelightMusicPath(music.musicId, music.type, storePath);
					}
					
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE", "type", type, "data", data, "path", storePath);
				}
				// Recursion continues with the next queued item until poll returns null.
				download(mDownloadQueue.poll());
			}
		}
		
		
		private String doDownload(int type, Object data) {
			InputStream is = null;
			OutputStream os = null;
			HttpURLConnection conn = null;
			// Sent before any work, so listeners see START even for downloads that then fail.
			BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_START", "type", type, "data", data);
			try {
				
				String downloadUrl = "";
				String storePath = "";
				
				if (type == NOMAL_MEDIA) {
					Media media = (Media)data;
					downloadUrl = media.url;
				} else if (type == DELIGHT_MUSIC) {
					DelightMusic music = (DelightMusic)data;
					downloadUrl = music.musicUrl;
				}
				// Cleared in finally whether the download succeeds or fails.
				mDownloadingUrl = downloadUrl;
				/*
				 * create dest file.
				 */
				File dest = null;
				File destDir = null;
				// Files go to a "song" folder, on external app storage when it is writable and in
				// internal files otherwise.
				if (LightApplication.isExternalStorageWritable()) {
					destDir = new File(
							LightApplication.getInstance().getExternalFilesDir(null), "song");
				} else {
					destDir = new File(LightApplication.getInstance().getFilesDir(), "song");
				}
				
				if (!destDir.exists() || !destDir.isDirectory()) {
					destDir.mkdirs();
				}
				// The file name is the current time in milliseconds.
				dest = new File(destDir, System.currentTimeMillis()+".mp3");
				/*
				 * create httpConnection
				 */
				URL url = new URL(downloadUrl);
				conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(LOAD_CONNECT_TIME_OUT);
				conn.setReadTimeout(READ_TIME_OUT);
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.connect();

				// This is -1 when the length is unknown, and then no progress broadcasts are sent.
				int totalSize = conn.getContentLength();
				String encoding = conn.getContentEncoding();
				is = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
				
				// The stream is unwrapped only when the server reports gzip encoding.
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}
				os = new BufferedOutputStream(new FileOutputStream(dest), BUFFER_SIZE);
				
				byte[] buffer = new byte[BUFFER_SIZE];
				int length = 0;
				int currentSize = 0;
				
				while (-1 != (length = is.read(buffer))) {
					os.write(buffer, 0, length);
					currentSize += length;
					if (totalSize > 0) {
						// The multiplication is done in long to avoid int overflow. Example:
						// 1,500,000 of 3,000,000 bytes gives 50.
						int progress = (int) (currentSize * 100L / totalSize);
						BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_PROGRESS", "type", type, "data", data, "progress", progress);
					}
				}
				
				storePath = dest.getAbsolutePath();
				return storePath;
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			} finally {
				mDownloadingUrl = "";
				StreamUtils.closeQuietly(is);
				StreamUtils.closeQuietly(os);
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Reached only after an exception, and the empty string tells download() to broadcast
			// FAIL.
			return "";
		}
	}
	
	private boolean isApplicationBroughtToBackground() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only the single top task is inspected. An empty list counts as foreground.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	private Runnable createProgressRunnable() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				int lastPosition = 0;
				int currentPosition = 0;
				// The duration in milliseconds is read once at start, and the loop runs until the
				// position reaches it.
				int total = mPlayer.getDuration();
				
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_START", "code", mCurrentStoryCode, "progress", currentPosition, "total", total);
				
				while (currentPosition < total) {
					try {
						Thread.sleep(1000);
						
						currentPosition = mPlayer.getCurrentPosition();
						int second = currentPosition / 1000;
						
						// An unchanged position, as during a pause, sends no light effect, but
						// progress is still broadcast.
						if (currentPosition != lastPosition) {
							if (second != mCurrentLightEffect ) {
								// Example: at 12,340 ms the second is 12. If a rule exists for 12
								// and it was not already sent, it is broadcast once and
								// remembered.
								if (mLightEffectMap.indexOfKey(second) > -1) {
									JSONObject json = mLightEffectMap.get(second);
									int loop = json.optInt("loop");
									JSONArray action = json.optJSONArray("action");
									/*
									 * broadcast light effect parameter.
									 */
									BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT", "loop", loop, "act", action.toString());
									mCurrentLightEffect = second;
								}
							}
						}
						
						BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS", "code", mCurrentStoryCode, "progress", currentPosition, "total", total);
						lastPosition = currentPosition;
					} catch (Exception e) {
						// An interrupt during sleep, or any exception such as one from a released
						// player, ends the thread.
						break;
					}
				}
				
			}
		};
		return run;
	}

}
