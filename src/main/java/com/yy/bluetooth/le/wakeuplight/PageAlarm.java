/*
 * Runs the wake-up alarm screen: it reads an alarm id and time from the launching intent and loads
 * the matching alarm record. It binds the alarm playback service, and on API 18 and later the BLE
 * light service, then FadeTask slowly raises music volume and steps the light colour and
 * brightness. At alarmTime an ALARM_DOZE broadcast, scheduled here or sent at once when
 * directMaxAlarm is set, switches to full white light and a fast volume ramp in VolumeRampTask.
 * Snooze (doze) silences the music but keeps the page open, while get-up or back closes the
 * current sleep record and finishes. Boolean fields shared between the UI thread and the
 * background loops coordinate the tasks, and onPause while finishing releases the receiver, tasks
 * and services and restores the music stream volume.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bong.android.sdk.BongManager;
import cn.bong.android.sdk.event.TouchEvent;
import cn.bong.android.sdk.event.TouchEventListener;

import com.umeng.analytics.MobclickAgent;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.LightConstants;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.BitmapUtil;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.model.SleepInfo;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BDevice;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;
import com.yy.bluetooth.le.wakeuplight.service.IBleServiceCallback;

import java.util.Date;
import java.util.HashMap;

import org.apache.http.impl.cookie.DateUtils;

/**
 * Launched with the extras alarmTime, alarmId and directMaxAlarm. With no extras bundle, an id
 * below 0 or an id with no database record, startAlarm finishes the page at once.
 */
public class PageAlarm extends Activity {
	
	private static final String TAG = PageAlarm.class.getSimpleName();
	
	/**
	 * Each task is kept so it can be cancelled later. A finished AsyncTask cannot run again, so
	 * every restart creates a new instance.
	 */
	private WallpaperTask wallpaperTask;
	private FadeTask fadeTask;
	private VolumeRampTask volumeTask;
	private TimeTickTask timeTask;
	
	private View rootView;
	private TextView timeText, tipText;
	private ImageView greetingsImage, animView, animLeft, animRight, napButton, getupButton, getupMidButton;
	/**
	 * Screen size in pixels, used by WallpaperTask to crop the wallpaper to one screen.
	 */
	private int screenWidth, screenHeight;

	/**
	 * Set true only in the matching onServiceConnected and cleared in onPause when finishing.
	 * Every remote call checks these first, because binding completes asynchronously and the
	 * services may not be connected yet.
	 */
	private boolean alarmBound, bleBound;
	private IBleService bleService;
	private IAlarmService alarmService;
	
	private Handler handler;
	/**
	 * Music stream volume read in onCreate and written back in onPause when finishing, so the
	 * ramps here do not leave the device at alarm volume.
	 */
	private int originalVolume;
	/**
	 * Epoch milliseconds at which the ALARM_DOZE broadcast is scheduled to switch to maximum light
	 * and sound.
	 */
	private long alarmTime;
	private AlarmInfo alarmInfo;
	private boolean directMaxAlarm;
	private Animation leftAnim, rightAnim;
	/**
	 * Recreated on each startAlarm. An acquire followed at once by a release only uses
	 * ACQUIRE_CAUSES_WAKEUP to turn the screen on; the lock is never held.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * fading is true while FadeTask runs, and clearing it makes the fade loop return at its next
	 * step. playing gates volume writes inside that loop. dozing becomes true after snooze.
	 */
	private boolean fading = false;
	private boolean playing = false;
	private boolean dozing = false;
	/**
	 * Loop conditions for TimeTickTask and VolumeRampTask; setting them false ends the loop at its
	 * next check, even if no cancel interrupt arrives.
	 */
	private boolean timeRunning;
	private boolean volumeRunning;
	
	/**
	 * Forwards bracelet touches as a BONG_TOUCH broadcast with type 1 for a short touch and 2 for
	 * a long one. alarmReceiver acts only on type 1.
	 */
	private TouchEventListener bongListener = new TouchEventListener(){

		@Override
		public void onLongTouch(TouchEvent event) {
			BroadcastSender.send(
					LightApplication.getInstance(),
					"com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH"
					, "type", 2
					);
		}

		@Override
		public void onTouch(TouchEvent event) {
			BroadcastSender.send(
					LightApplication.getInstance(),
					"com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH"
					, "type", 1
					);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.reportAction(1, "alarm", "");
		setContentView(R.layout.page_alarm);
		
		rootView = findViewById(R.id.page_alarm_layout);
		timeText = (TextView)findViewById(R.id.page_alarm_time);
		tipText = (TextView)findViewById(R.id.page_alarm_tip);
		greetingsImage = (ImageView)findViewById(R.id.page_alarm_greetings);
		animView = (ImageView)findViewById(R.id.page_alarm_anim);
		animLeft = (ImageView)findViewById(R.id.page_alarm_anim_left);
		animRight = (ImageView)findViewById(R.id.page_alarm_anim_right);
		napButton = (ImageView)findViewById(R.id.page_alarm_nap);
		getupButton = (ImageView)findViewById(R.id.page_alarm_getup);
		getupMidButton = (ImageView)findViewById(R.id.page_alarm_getup_mid);
		
		leftAnim = AnimationUtils.loadAnimation(this, R.anim.alarm_left);
		rightAnim = AnimationUtils.loadAnimation(this, R.anim.alarm_right);
		
		napButton.setOnClickListener(clickListener);
		getupButton.setOnClickListener(clickListener);
		getupMidButton.setOnClickListener(clickListener);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		
		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Captured before any ramp changes the stream, so onPause can restore it.
		originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		greetingsImage.setImageResource(Utils.getTimeOfDayIcon());
		tipText.setVisibility(View.GONE);
		
		handler = new Handler();
		wallpaperTask = new WallpaperTask();
		// The blurred wallpaper is built on the shared executor and applied on the UI thread in
		// onPostExecute.
		wallpaperTask.executeOnExecutor(AppSession.getInstance().getExecutor());
		
		// onPause checks the same setting to decide whether to turn the bong listener off again.
		if(!SettingsPrefs.isCreateHome()){
			registerBong();
		}
		
		startAlarm();
	}
	
	private void registerBong(){
		BongManager.initialize(this, "YOUR_BONG_APP_KEY");
		BongManager.turnOnTouchEventListen(bongListener);
	}
	
	private void unregisterBong(){
		BongManager.turnOffTouchEventListen();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes startAlarm read the new extras. The receiver is unregistered first
		// because startAlarm registers it again, which keeps one registration for each unregister
		// in onPause.
		setIntent(intent);
		unregisterReceiver(alarmReceiver);
		startAlarm();
	}

	private void startAlarm() {
		registerReceiver(alarmReceiver, buildIntentFilter());
		
		Window win = getWindow();
		// These flags let the page show over the lock screen and switch the screen on when the
		// alarm starts.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		
		// On re-entry through onNewIntent, the pending ALARM_DOZE of the previous alarm is
		// cancelled before a new one is scheduled. alarmInfo is null on the first call, so this is
		// skipped then.
		if(alarmInfo != null) Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_DOZE", null, alarmInfo.id);
		
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null){
			
			alarmTime = bundle.getLong("alarmTime", 0);
			// The default of -1 takes the finish branch below.
			int alarmId = bundle.getInt("alarmId", -1);
			directMaxAlarm = bundle.getBoolean("directMaxAlarm", false);
			
			if(alarmId > -1){
				alarmInfo = DatabaseManager.getInstance().getAlarm(alarmId);
				
				if(alarmInfo == null){
					// The rest of the setup is skipped, so nothing is bound or scheduled for a
					// missing record.
					finish();
				} else {

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("StartAlarm", DateUtils.formatDate(new Date(), "HH:mm"));
					map.put("AlarmDelay", String.valueOf(alarmInfo.delay));
					map.put("AlarmBright", String.valueOf(alarmInfo.bright));
					map.put("AlarmVolume", String.valueOf(alarmInfo.volume));
					map.put("AlarmRepeat", alarmInfo.days);
					AnalyticsTracker.trackEvent(this, "alarm_start_noise", map);
					
					dozing = false;
					String hour = Utils.formatHour(alarmInfo.hour);
					String min = Utils.formatMinute(alarmInfo.minute);
					tipText.setText(getString(R.string.alarm_doze_tip, hour + ":" + min));
					// The snooze tip is filled in now but stays hidden until doze() shows it.
					tipText.setVisibility(View.GONE);
					
					// Start alarm anim
					animView.setVisibility(View.VISIBLE);
					animLeft.setVisibility(View.VISIBLE);
					animRight.setVisibility(View.VISIBLE);
					
					handler.postDelayed(new Runnable(){
						public void run(){
							AnimationDrawable animationDrawable = (AnimationDrawable)animView.getBackground();
							animationDrawable.start();
							
							animLeft.startAnimation(leftAnim);
							animRight.startAnimation(rightAnim);
						}
					}, 100);
					
					updateTime();
					// Stops a clock ticker left from an earlier startAlarm before starting a new
					// one. Clearing timeRunning ends its loop even if the interrupt lands outside
					// the sleep.
					if(timeTask != null && timeTask.getStatus() != AsyncTask.Status.FINISHED){
						timeRunning = false;
						timeTask.cancel(true);
					}
					timeTask = new TimeTickTask();
					timeTask.executeOnExecutor(AppSession.getInstance().getExecutor());
					
					// Bound once per page; alarmBound stays true across onNewIntent until the page
					// finishes.
					if(!alarmBound){
						Intent alarmIntent = new Intent(this, AlarmService.class);
						bindService(alarmIntent, alarmConnection, Context.BIND_AUTO_CREATE);
					}
					
					// On devices below API 18 bleBound stays false, so every light write in this
					// class is skipped.
					if(Utils.isApi18OrLater() && !bleBound){
						Intent bleIntent = new Intent(this, BleService.class);
						bindService(bleIntent, bleConnection, Context.BIND_AUTO_CREATE);
					}
					
					// Clears any ramp, playback or fade left from an earlier run before the new
					// one starts.
					stopAlarmSound();
					
					// Fade only when not starting at max directly
					if(directMaxAlarm){
						BroadcastSender.send(this, "com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_DOZE", "alarmId", alarmInfo.id);
						
					} else {
						
						napButton.setVisibility(View.VISIBLE);
						getupButton.setVisibility(View.VISIBLE);
						getupMidButton.setVisibility(View.GONE);
						
						// If the alarm service has not connected by the time FadeTask starts, the
						// music start is retried inside the fade loop through musicStarted.
						handler.postDelayed(new Runnable(){
							public void run(){
								fadeTask = new FadeTask(alarmInfo);
								fadeTask.executeOnExecutor(AppSession.getInstance().getExecutor());
							}
						}, 500);
						
						LogUtils.log(TAG, "===> max alarm time :" + alarmTime + "  " + LocalDateUtils.formatDate(new Date(alarmTime),"yyyy-MM-dd HH:mm:ss")  + "  alarmId:" + alarmInfo.id);
						// Keyed by the alarm id, so cancelAlarm with the same id in startAlarm or
						// onPause removes it.
						Utils.scheduleAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_DOZE", null, alarmInfo.id, alarmTime, "alarmId", alarmInfo.id);
					}
				}
				
			} else finish();
		} else finish();
	}

	/**
	 * restartVolumeTask(true) only cancels the ramp. Clearing fading before the cancel makes the
	 * fade loop stop at its next step even if the interrupt is missed.
	 */
	private void stopAlarmSound() {
		restartVolumeTask(true);
		if(alarmBound){
			try {
				alarmService.stopPlay(false);
			} catch (Exception e){}
		}
		fading = false;
		playing = false;
		if(fadeTask != null && fadeTask.getStatus() != AsyncTask.Status.FINISHED){
			fadeTask.cancel(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
	    MobclickAgent.onResume(this);
		// Wakes the screen each time the page resumes without keeping the lock held.
		wakeLock.acquire();
		wakeLock.release();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
		// Cleanup runs only when finishing, so an ordinary pause such as the screen turning off
		// leaves the alarm running.
		if(isFinishing()){
			LogUtils.log(TAG, "===> page alarm on finishing");
			
			unregisterReceiver(alarmReceiver);
			if(alarmInfo != null) {
				Utils.cancelAlarm("com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_DOZE", null, alarmInfo.id);
			}
			
			if(timeTask != null && timeTask.getStatus() != AsyncTask.Status.FINISHED){
				timeRunning = false;
				timeTask.cancel(true);
			}
			cancelVolumeTask();
			
			// Before unbinding, shake mode is turned back on with the four saved colour values and
			// auto-connect is stopped. bleBound is cleared even if one of these remote calls
			// throws.
			if(bleBound){
				try {
					int[] color = SettingsPrefs.getLastColor();
					bleService.openShake(true, color[0], color[1], color[2], color[3]);
					bleService.stopAutoBle();
					bleService.unregisterCallback(TAG);
					unbindService(bleConnection);
				} catch (Exception e){}
				bleBound = false;
			}
			
			if(alarmBound){
				try {
					alarmService.stopPlay(false);
					unbindService(alarmConnection);
				} catch (Exception e){}
				alarmBound = false;
			}
			
			AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Puts back the music volume captured in onCreate.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			
			// Without the create-home setting this page opens PageHome with auto_close_light.
			// Otherwise it broadcasts a BLE mode change and an auto-close-light request.
			if(!SettingsPrefs.isCreateHome()){
				unregisterBong();
				Intent intent = new Intent(this, PageHome.class);
				intent.putExtra("auto_close_light", true);
				startActivity(intent);
			} else {
				BroadcastSender.send(
						LightApplication.getInstance(), 
						"com.yy.bluetooth.le.wakeuplight.intent.action.SET_BLE_MODE", 
						"mode", 1, 
						"strategy", 2
						);
				BroadcastSender.send(
						LightApplication.getInstance(),
						"com.yy.bluetooth.le.wakeuplight.intent.action.START_AUTO_CLOSE_LIGHT"
						);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Getting up while the fade is still running is tracked as early and stops the sound here.
		// After the max alarm, fading is already false, and the sound stops in onPause through
		// stopPlay and cancelVolumeTask.
		if(fading){
			AnalyticsTracker.trackEvent(this, "alarm_early_getup");
			stopAlarmSound();
		}
		
		try{
			// Leaves the light at full white and brightness 100 when the user gets up.
			if(bleBound) bleService.writeColor("", 255, 255, 255, 100);
		} catch (Exception e){}
		
		// Closes the current sleep record by stamping its wake-up time and resetting the stored id
		// to 0, so a later get-up finds no record and logs nothing.
		int sleepId = SettingsPrefs.getSleepInfoId();
		SleepInfo si = DatabaseManager.getInstance().getSleepById(sleepId);
		if(si != null){
			si.wakeupTime = System.currentTimeMillis();
			DatabaseManager.getInstance().saveSleep(si);
			SettingsPrefs.setSleepInfoId(0);
			
			logSleepDuration(si.sleepTime, si.wakeupTime);
		}
		
		finish();
	}
	

	/**
	 * Buckets the sleep length into 10-minute bands. Example: 7 h 25 min is 26,700,000 ms, so hour
	 * is 7, the remainder is 1,500,000 ms, min is 25, min / 10 is 2, and the text is "7hour
	 * 20min-7hour 30min". For a non-negative duration min is 0..59, so one case matches.
	 */
	private void logSleepDuration(long sleep, long wakeup){
		long deltaTime = wakeup - sleep;
		int hour = (int)deltaTime / 3600000;
		int min = (int)(deltaTime - hour * 60*60*1000) / 60000;
		String text = "";
		switch(min / 10){
		case 0:
			text = hour + "hour 0min-" + hour + "hour 10min";
			break;
		case 1:
			text = hour + "hour 10min-" + hour + "hour 20min";
			break;
		case 2:
			text = hour + "hour 20min-" + hour + "hour 30min";
			break;	
		case 3:
			text = hour + "hour 30min-" + hour + "hour 40min";
			break;	
		case 4:
			text = hour + "hour 40min-" + hour + "hour 50min";
			break;	
		case 5:
			text = hour + "hour 50min-" + hour + "hour 60min";
			break;	
		}
		AnalyticsTracker.trackEvent(this, "sleep_time", text);
		Utils.reportAction(3, "sleep_time", text);
	}
	
	/**
	 * Called on the UI thread from startAlarm and from TimeTickTask.onProgressUpdate.
	 */
	private synchronized void updateTime(){
		Date now = new Date();
		String hour = Utils.formatHour(LocalDateUtils.getHour(now));
		String min = Utils.formatMinute(LocalDateUtils.getMinute(now));
		String text = hour + ":" + min;
		timeText.setText(text);
	}
	
	/**
	 * Clearing playing stops FadeTask's volume writes, but fading stays true, so the light keeps
	 * fading. The ALARM_DOZE schedule is left in place, so the max alarm still fires at alarmTime.
	 */
	private void doze(){
		AnalyticsTracker.trackEvent(this, "alarm", "doze");
		Utils.reportAction(2, "alarm_doze", "");
		playing = false;
		if(alarmBound){
			try {
				alarmService.stopPlay(false);
			} catch (Exception e){}
		}
		tipText.setVisibility(View.VISIBLE);
		napButton.setVisibility(View.GONE);
		
		AnimationDrawable animationDrawable = (AnimationDrawable)animView.getBackground();
		animationDrawable.stop();
		animView.setVisibility(View.GONE);
		
		animLeft.setVisibility(View.GONE);
		animLeft.clearAnimation();
		animRight.setVisibility(View.GONE);
		animRight.clearAnimation();
		
		getupButton.setVisibility(View.GONE);
		getupMidButton.setVisibility(View.VISIBLE);
		
		dozing = true;
	}
	
	/**
	 * Both get-up buttons take the same path as the back key: they close the sleep record and
	 * finish.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.page_alarm_nap:
				doze();
				break;
			case R.id.page_alarm_getup:
			case R.id.page_alarm_getup_mid:
				AnalyticsTracker.trackEvent(PageAlarm.this, "alarm", "getup");
				Utils.reportAction(2, "alarm_getup", "");
				onBackPressed();
				break;
			}
		}
	};
	
	/**
	 * On connect it registers the callback, switches to auto-connect with auto-reboot, starts auto
	 * BLE only when a device address is saved, and turns shake off; onPause turns it back on.
	 * bleBound is set only after registerCallback succeeds.
	 */
	private ServiceConnection bleConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				bleService = IBleService.Stub.asInterface(service);
				bleService.registerCallback(TAG, bleCallback);
				bleBound = true;
				LogUtils.log(TAG, "===> BleService connected");
				
				bleService.setMode(BleService.MODE_AUTO_CONNECT, BleService.STRATEGY_AUTO_REBOOT_BLE);
				String address = SettingsPrefs.getDeviceAddress();
				if(!TextUtils.isEmpty(address)){
					bleService.startAutoBle(address);
				}
				bleService.openShake(false, 0, 0, 0, 0);
				
			} catch(Exception e){
				LogUtils.logError(TAG, e.toString(), e);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {}
	};
	
	/**
	 * Only deviceConnected acts, setting gradual mode 1 on the light that connected. The other
	 * callbacks log or do nothing.
	 */
	private IBleServiceCallback.Stub bleCallback = new IBleServiceCallback.Stub() {
		
		@Override
		public void deviceFound(BDevice device) throws RemoteException {}
		
		@Override
		public void deviceConnectFail(String address) throws RemoteException {
			LogUtils.log(TAG, "===> alarm device connect fail : " + address);
		}
		
		@Override
		public void isBleSupported(boolean bSupported) throws RemoteException {}
		
		@Override
		public void deviceDisconnected(String address) throws RemoteException {
			LogUtils.log(TAG, "===> alarm device not connected");
		}
		
		@Override
		public void deviceConnected(String address) throws RemoteException {
			bleService.setGradual(address, 1);
			LogUtils.log(TAG, "===>PageAlarm device is connected");
		}

		@Override
		public void displayRebootBleDialog(String message)
                throws RemoteException {

		}

		@Override
		public void displayOpenLightDialog() throws RemoteException {
		}

		@Override
		public void hasScanLight(boolean bValue) throws RemoteException {
		}

		@Override
		public void isBleAdapterError() throws RemoteException {

		}
	};
	
	/**
	 * Stops any earlier playback. If the volume ramp is already running because the max alarm
	 * fired before the bind completed, it starts the music at volume 0 so the ramp's setVolume
	 * calls have a stream to change.
	 */
	private ServiceConnection alarmConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				alarmService = IAlarmService.Stub.asInterface(service);
				alarmBound = true;
				alarmService.stopPlay(false);
				if(volumeRunning) alarmService.playMusic(alarmInfo.music, 0);
				LogUtils.log(TAG, "===> AlarmService connected");
				
			} catch(Exception e){
				LogUtils.logError(TAG, e.toString(), e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {}
	};
	
	/**
	 * Centres the crop horizontally: a 1440 px wide wallpaper on a 1080 px screen gives x = 180.
	 * Any exception, such as a wallpaper that is not a BitmapDrawable or a bitmap smaller than the
	 * screen, or running out of memory, returns null and leaves the background unchanged.
	 */
	private class WallpaperTask extends AsyncTask<Void, Void, Drawable>{
		
		@Override
		protected Drawable doInBackground(Void... params) {
			try {
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(PageAlarm.this);
				Drawable wallpagerDrawable = wallpaperManager.getDrawable();
				Bitmap bm = ((BitmapDrawable)wallpagerDrawable).getBitmap();
				int width = bm.getWidth();
				int x = 0;
				if(width > screenWidth){
					x = (width -screenWidth) / 2;
				}
				return BitmapUtil.toBlurredDrawable(Bitmap.createBitmap(bm, x, 0, screenWidth, screenHeight), 20, 20, 3);
				
			} catch (Exception e){
				LogUtils.logError(TAG, e.toString(), e);
			} catch (OutOfMemoryError e){
				LogUtils.logError(TAG, e.toString(), e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			applyBackground(result);
		}
		
		protected void applyBackground(Drawable result){
			if(result != null){
				rootView.setBackgroundDrawable(result);
			}
		}
	}
	
	/**
	 * Publishes at once, then sleeps to the next whole minute. At 42,300 ms past the minute it
	 * sleeps 60,000 - 42,300 = 17,700 ms. cancel(true) interrupts the sleep, the exception is
	 * swallowed and the loop ends.
	 */
	private class TimeTickTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			timeRunning = true;
		};
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				while(timeRunning){
					publishProgress();
					Thread.sleep(60000 - System.currentTimeMillis() % 60000);
				}
			} catch (Exception e){}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			updateTime();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			timeRunning = false;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			timeRunning = false;
		}
	}
	
	private class FadeTask extends AsyncTask<Void, Void, Void>{
		
		private String music;
		private int delay;
		private int bright;
		private int volume;
		private int periodTime;
		private float curVolume;
		private float volumeStep;
		private boolean musicStarted;

		/**
		 * totalStep is the sum of stepLevels, and the fade spreads delay minutes evenly over those
		 * steps. If delay is 30 and totalStep is 180, periodTime is 1,800,000 / 180 = 10,000 ms.
		 * With volume 60, volumeStep is 0.333 per step, so the volume reaches 60 at the last step.
		 */
		public FadeTask(AlarmInfo alarmInfo){
			music = alarmInfo.music;
			bright = alarmInfo.bright;
			volume = alarmInfo.volume;
			delay = alarmInfo.delay;
			
			int totalStep = 0;
			for(int level : LightConstants.stepLevels){
				totalStep += level;
			}
			
			curVolume = 0;
			volumeStep = (float)volume / (float)totalStep;
			periodTime = (delay * 60 * 1000) / totalStep;
			musicStarted = false;
			
			LogUtils.log(TAG, "===> period time :" + periodTime);
		}
		
		/**
		 * Treats step as a percentage of the alarm's brightness setting: with bright 80, step 50
		 * gives 40.
		 */
		private float brightnessAt(float step){
			return bright * step / 100;
		}
		
		@Override
		protected void onPreExecute() {
			fading = true;
			playing = true;
			
			if(alarmBound){
				try {
					LogUtils.log(TAG, "===> play music :" + music + " curVolume:" + curVolume);
					alarmService.playMusic(music, Math.round(curVolume));
					musicStarted = true;
				} catch (Exception e){}
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				long mistakeTime = 0;
				// Walks six colour segments in order. Each LightConstants range table and
				// stepLevels need at least six entries.
				for(int i = 0; i < 6; i++){
					// Per-step increments for the segment: red going from 0 to 120 over 40 steps
					// rises by 3 per step.
					float redStep = (float)(LightConstants.redRanges[i][1] - LightConstants.redRanges[i][0]) / (float)LightConstants.stepLevels[i];
					float greenStep = (float)(LightConstants.greenRanges[i][1] - LightConstants.greenRanges[i][0]) / (float)LightConstants.stepLevels[i];
					float blueStep = (float)(LightConstants.blueRanges[i][1] - LightConstants.blueRanges[i][0]) / (float)LightConstants.stepLevels[i];
					float brightStep = (float)(LightConstants.brightRanges[i][1] - LightConstants.brightRanges[i][0]) / (float)LightConstants.stepLevels[i];
					
					float curRed = LightConstants.redRanges[i][0];
					float curGreen = LightConstants.greenRanges[i][0];
					float curBlue = LightConstants.blueRanges[i][0];
					float curBright = LightConstants.brightRanges[i][0];
					
					for(int j = 0; j < LightConstants.stepLevels[i]; j++){
						
						// 对时间进行矫正
						long startTime = System.currentTimeMillis();
						
						// Checked before every step, so stopAlarmSound, the max alarm or
						// cancellation ends the fade within one period.
						if(!fading) {
							return null;
						}
						
						// If playback did not start in onPreExecute because the service was not
						// yet bound, it is started here once, at the current volume.
						if(alarmBound && playing){
							LogUtils.log(TAG, "===> play music curVolume:" + curVolume);
							if(!musicStarted){
								alarmService.playMusic(music, Math.round(curVolume));
								musicStarted = true;
								LogUtils.log(TAG, "===> play music again : " + music);
							}
							alarmService.setVolume(Math.round(curVolume));
						}
						
						curVolume += volumeStep;
						if(curVolume > volume) { curVolume = volume; }
						
						if(bleBound){
							int br = Math.round(brightnessAt(curBright));
							// Brightness is held at 5 or more so the light never goes fully dark
							// during the fade.
							if(br < 5) { br = 5; }
							LogUtils.log(TAG, "===> change color: R:"+curRed+" G:"+curGreen+" B:"+curBlue+" br:"+curBright);
							bleService.writeColor("", Math.round(curRed), Math.round(curGreen), Math.round(curBlue), br);
						}
						
						curRed += redStep;
						curGreen += greenStep;
						curBlue += blueStep;
						curBright += brightStep;
						
						// 最后一步取该段的结束值
						if(j == LightConstants.stepLevels[i] -1){
							curRed = LightConstants.redRanges[i][1];
							curGreen = LightConstants.greenRanges[i][1];
							curBlue = LightConstants.blueRanges[i][1];
							curBright = LightConstants.brightRanges[i][1];
						}
						
						// things to do cost time, so need modify
						long endTime = System.currentTimeMillis();
						long executeTime = endTime - startTime;
						// Sleeps for the period minus a 70 ms margin minus the work time. An
						// overrun is carried forward to shorten the next sleep: with period 10,000
						// and work 12,000, delta is -2,070, so there is no sleep; with work 30 on
						// the next step, delta is 10,000 - 70 - 30 - 2,070 = 7,830.
						long deltaTime = periodTime - 70 - executeTime + mistakeTime;
						
						LogUtils.log(TAG, "===> execute time : " + executeTime + " mistakeTime : " + mistakeTime + " deltaTime : " + deltaTime);
						if(deltaTime > 0) {
							mistakeTime = 0;
							Thread.sleep(deltaTime);
						} else {
							mistakeTime = deltaTime;
						}
					}
				}
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			fading = false;
			playing = false;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			fading = false;
			playing = false;
		}
	}
	
	/**
	 * Starts the music at 0, then raises it by 6 every 2 seconds, capped at 100: after 16 ticks it
	 * is 96, and the 17th tick clamps 102 to 100, about 34 s in. It keeps writing 100 until
	 * volumeRunning is cleared.
	 */
	private class VolumeRampTask extends AsyncTask<Void, Void, Void>{

		private int volume;
		private int volumeStep;
		
		@Override
		protected void onPreExecute() {
			try {
				if(alarmBound) alarmService.playMusic(alarmInfo.music, 0);
			} catch (Exception e){}
			
			volume = 0;
			volumeStep = 6;
			volumeRunning = true;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				while(volumeRunning){
					volume += volumeStep;
					if(volume > 100){ volume = 100; }
					
					if(alarmBound) alarmService.setVolume(volume);
					Thread.sleep(2000);
				}
			} catch (Exception e){}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			volumeRunning = false;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			volumeRunning = false;
		}
	}
	
	/**
	 * Always cancels the current ramp; only stop == false starts a fresh one.
	 */
	private void restartVolumeTask(boolean stop){
		cancelVolumeTask();
		if(!stop){
			volumeTask = new VolumeRampTask();
			volumeTask.executeOnExecutor(AppSession.getInstance().getExecutor());
		}
	}
	
	/**
	 * The flag is cleared before cancel so the loop exits even if the interrupt misses the sleep.
	 */
	private void cancelVolumeTask(){
		volumeRunning = false;
		if(volumeTask != null && volumeTask.getStatus() != AsyncTask.Status.FINISHED){
			volumeTask.cancel(true);
		}
	}
	
	/**
	 * ALARM_DOZE acts only when its alarmId matches the current alarm; a missing extra reads as 0.
	 * It stops the fade, sets full white light and starts the volume ramp. Animations are
	 * restarted only after a snooze on the fade path, because doze() hid them. A short bong touch
	 * snoozes only when not already snoozed, so repeated touches do nothing.
	 */
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_DOZE")) {
				AnalyticsTracker.trackEvent(PageAlarm.this, "alarm_start_max_noise",
						DateUtils.formatDate(new Date(), "HH:mm"));
				
				int alarmId = intent.getIntExtra("alarmId", 0);
				LogUtils.log(TAG, "===> receiver last alarm wakeup id : " + alarmId + "  alarmInfo.id : " + alarmInfo.id);
				
				if (alarmId == alarmInfo.id) {
					LogUtils.log(TAG, "===> start last alarm wakeup : " + alarmId);
					
					if (wakeLock != null) {
						wakeLock.acquire();
						wakeLock.release();
					}
					
					playing = false;
					if(alarmBound){
						try {
							alarmService.stopPlay(false);
						} catch (Exception e){}
					}
					
					// Start alarm anim
					tipText.setVisibility(View.GONE);
					if(dozing && !directMaxAlarm){
						animView.setVisibility(View.VISIBLE);
						AnimationDrawable animationDrawable = (AnimationDrawable)animView.getBackground();
						animationDrawable.start();
						
						animLeft.setVisibility(View.VISIBLE);
						animRight.setVisibility(View.VISIBLE);
						animLeft.startAnimation(leftAnim);
						animRight.startAnimation(rightAnim);
					}
					
					napButton.setVisibility(View.GONE);
					getupButton.setVisibility(View.GONE);
					getupMidButton.setVisibility(View.VISIBLE);
					
					fading = false;
					if(fadeTask != null && fadeTask.getStatus() != AsyncTask.Status.FINISHED){
						fadeTask.cancel(true);
					}
					
					try {
						if(bleBound){
							bleService.writeColor("", 255, 255, 255, 100);
						}
						restartVolumeTask(false);
						LogUtils.log(TAG, "===> last alarm wakeup max music max color");
					} catch (Exception e){
						LogUtils.logError(TAG, e.toString(), e);
					}
				}
				
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH")){
				int type = intent.getIntExtra("type", 0);
				if(type == 1){
					if(!dozing){
						doze();
						Toast.makeText(PageAlarm.this, R.string.bong_short_touch, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	};
	
	/**
	 * The only two actions alarmReceiver handles; it is registered with this filter in startAlarm.
	 */
	private IntentFilter buildIntentFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.ALARM_DOZE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
		return filter;
	}
}
