/*
 * Runs a restartable Android service that passes a bound client's light commands to the
 * BleController singleton and keeps reconnecting to a light on its own. Broadcasts from the
 * Bluetooth layer reach bleReceiver, which updates mLightState and forwards each event to the
 * registered IBleServiceCallback clients. Most binder calls are posted to mHandler, so controller
 * work runs in order on the thread that created the service. The reconnect loop is the
 * cycleCheckConnect runnable: doStartAutoBle or handleDeviceDisconnect start it, it reposts
 * itself, and each time it runs onlyScanDevice or onlyConnectDevice according to mCurrentMode, so
 * setMode must come first. Shake toggling, sounds and a JSON-driven effect task drive the light
 * from shared color state.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.broadcast.BleController;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.broadcast.DeviceInfo;
import com.yy.bluetooth.le.wakeuplight.broadcast.LightDevice;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleService extends Service {

	/**
	 * Delay in milliseconds between loop checks after a scan or connect has been started, so each
	 * attempt gets 5 seconds.
	 */
	private static final long SCAN_PERIOD = 5000;

	/**
	 * Values of mLightState. getCurrentBleState reports BLE_READY, CONNECTING and SCANNING all as
	 * "connecting".
	 */
	private static final int STATE_BLE_TURNNING_ON = 0;
	private static final int STATE_BLE_READY = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_CONNECTING = 3;
	private static final int STATE_NOT_CONNECT = 4;
	private static final int STATE_SCANNING = 5;

	private static final String TAG = BleService.class.getSimpleName();

	private Handler mHandler;

	/**
	 * Clients keyed by the string they chose. Binder threads add and remove entries while the main
	 * thread iterates, so a concurrent map is used.
	 */
	private ConcurrentHashMap<String, IBleServiceCallback> callbackList;

	/**
	 * RGB that a shake applies when it switches the light on, set by openShake.
	 */
	private int[] shakeColor = new int[] { 255, 255, 255 };

	/**
	 * Last known on/off state, written by the TURN_LIGHT_ON_OFF broadcast and flipped by each
	 * shake.
	 */
	private boolean isTurnOn;

	private int shakeBright;

	private ShakeListener shakeListener;

	private Vibrator vibrator;

	/**
	 * Starts at NOT_CONNECT. The receiver, the binder and the loop all write it, and the loop
	 * reads it to tell whether the previous attempt is still pending.
	 */
	private int mLightState = STATE_NOT_CONNECT;

	/**
	 * mReScanAndConnect counts connects started after a scan match, mReScanNoDevice counts scans
	 * started without a match, and mReConnectDevice counts direct connects. doStartAutoBle and a
	 * successful connection reset all three.
	 */
	private int mReScanAndConnect = 0;
	private int mReScanNoDevice = 0;
	private int mReConnectDevice = 0;
	/**
	 * The scan loop gives up once mReScanNoDevice exceeds this, and the connect limits give up
	 * once their counter reaches MAX_CONNECT_COUNT.
	 */
	private static final int MAX_SCAN_COUNT = 6;
	private static final int MAX_CONNECT_COUNT = 3;

	/**
	 * Gate for the loop: onlyScanDevice and onlyConnectDevice do nothing while it is false.
	 */
	private boolean mIsAutoBleRunning = false;
	/**
	 * While true, the scan loop starts no scans and checks again every second.
	 */
	private boolean mIsWifiConnecting = false;

	/**
	 * In MODE_SCAN the loop does nothing and a disconnect does not trigger a reconnect.
	 */
	public static final int MODE_AUTO_SCAN_CONNECT = 1;
	public static final int MODE_AUTO_CONNECT = 2;
	public static final int MODE_SCAN = 3;
	private int mCurrentMode;

	/**
	 * What the loop does after giving up: power-cycle the adapter and retry, or ask clients to
	 * show a dialog.
	 */
	public static final int STRATEGY_AUTO_REBOOT_BLE = 1;
	public static final int STRATEGY_POP_DIALOG = 2;
	private int mCurrentBleStrategy;

	private BroadcastReceiver bleReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.yy.bluetooth.le.wakeuplight.DEVICE_CONNECTED")) {
				final String address = intent.getStringExtra("address");

				// Set before the callbacks run, so clients that query getCurrentBleState during
				// deviceConnected see "connected".
				mLightState = STATE_CONNECTED;
				handleDeviceConnected(address);

				try {
					for (String key : callbackList.keySet()) {
						callbackList.get(key).deviceConnected(address);
					}
				} catch (RemoteException re) {
					LogUtils.logError(TAG, re.toString(), re);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.DEVICE_DISCONNECTED")) {
				final String address = intent.getStringExtra("address");

				// Only CONNECTED falls back. SCANNING or CONNECTING are left as they are, so the
				// loop still treats the pending attempt as timed out.
				if (mLightState == STATE_CONNECTED) {
					mLightState = STATE_NOT_CONNECT;
				}
				// Reconnects only in the two auto modes, and only while at least one client is
				// registered.
				if (mCurrentMode != MODE_SCAN
						&& callbackList.keySet().size() > 0) {
					handleDeviceDisconnect(address);
				}

				try {
					for (String key : callbackList.keySet()) {
						callbackList.get(key).deviceDisconnected(address);
					}
				} catch (RemoteException re) {
					LogUtils.logError(TAG, re.toString(), re);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.DEVICE_CONNECT_FAIL")) {
				final String address = intent.getStringExtra("address");

				try {
					for (String key : callbackList.keySet()) {
						callbackList.get(key).deviceConnectFail(address);
					}
				} catch (RemoteException re) {
					LogUtils.logError(TAG, re.toString(), re);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.SERVICE_FOUND")) {
				final BDevice d = (BDevice) intent.getParcelableExtra("device");

				// Only scan-then-connect mode uses found devices to connect. Every mode still
				// forwards them to clients.
				if (mCurrentMode == MODE_AUTO_SCAN_CONNECT) {
					handleDeviceFound(d);
				}

				try {
					for (String key : callbackList.keySet()) {
						callbackList.get(key).deviceFound(d);
					}
				} catch (RemoteException re) {
					LogUtils.logError(TAG, re.toString(), re);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.BLE_NOT_SUPPORTED")) {
				try {
					for (String key : callbackList.keySet()) {
						callbackList.get(key).isBleSupported(false);
					}
				} catch (RemoteException re) {
					LogUtils.logError(TAG, re.toString(), re);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.BLE_ADAPTER_ERROR")) {
				// An adapter error ends the loop. doStartAutoBle can start it again because the
				// running flag is cleared.
				mHandler.removeCallbacks(cycleCheckConnect);
				mIsAutoBleRunning = false;

				try {
					for (String key : callbackList.keySet()) {
						callbackList.get(key).isBleAdapterError();
					}
				} catch (RemoteException re) {
					LogUtils.logError(TAG, re.toString(), re);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.TURN_LIGHT_ON_OFF")) {
				isTurnOn = intent.getBooleanExtra("onOff", false);

				// sound key 2: open light, 1: close light
				int sound;
				if (isTurnOn) {
					sound = soundMap.get((short) 2);
				} else {
					sound = soundMap.get((short) 1);
				}

				// Playback volume follows the ring stream as a fraction of its maximum. For
				// example, a ring volume of 5 out of 7 plays both channels at about 0.71.
				int max = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_RING);
				int current = audioManager
						.getStreamVolume(AudioManager.STREAM_RING);
				float rate = (float) current / (float) max;
				if (sound > 0) {
					soundPool.play(sound, rate, rate, 0, 0, 1);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT")) {
				int loop = intent.getIntExtra("loop", 0);
				String act = intent.getStringExtra("act");
				if (loop > 0 && !TextUtils.isEmpty(act)) {

					// Only one effect runs at a time. cancel(true) interrupts the old task's
					// sleep, and a cancelled AsyncTask skips onPostExecute.
					if (mEffectTask != null
							&& mEffectTask.getStatus() != AsyncTask.Status.FINISHED) {
						mEffectTask.cancel(true);
					}

					mEffectTask = new EffectTask();
					mEffectTask.setAct(act, loop);
					// Runs on the cached pool instead of the default serial AsyncTask executor, so
					// long effects do not queue behind other tasks.
					mEffectTask.executeOnExecutor(mFullTaskExecutor, new Void[0]);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.SET_LAST_COLOR")) {
				// Stored as r, g, b, brightness for the story color flow. Missing extras default
				// to white at brightness 80.
				mLastChangeColor[0] = intent.getIntExtra("r", 255);
				mLastChangeColor[1] = intent.getIntExtra("g", 255);
				mLastChangeColor[2] = intent.getIntExtra("b", 255);
				mLastChangeColor[3] = intent.getIntExtra("br", 80);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.SET_LIGHT_COLOR")) {
				// Missing extras default to 0 and are sent straight to the controller.
				int r = intent.getIntExtra("r", 0);
				int g = intent.getIntExtra("g", 0);
				int b = intent.getIntExtra("b", 0);
				int br = intent.getIntExtra("br", 0);
				BleController.getInstance().setColor(br, r, g, b);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW")) {
				mIsOpenStoryColorFlow = intent.getBooleanExtra("storyColorFlow",
						false);
				// When enabled, builds a two-step effect on the last stored color: brightness 100,
				// then brightness 10, each step given the value 10 as its last argument.
				BleController.getInstance().beginEffect();
				if (mIsOpenStoryColorFlow) {
					BleController.getInstance().setGradualMode(2);
					BleController.getInstance().addEffectStep(0, mLastChangeColor[0],
							mLastChangeColor[1], mLastChangeColor[2], 100, 10);
					BleController.getInstance().addEffectStep(1, mLastChangeColor[0],
							mLastChangeColor[1], mLastChangeColor[2], 10, 10);
					BleController.getInstance().endEffect();
				}
			}
		}

	};

	private IBleService.Stub mBinder = new IBleService.Stub() {

		@Override
		public void registerCallback(String key, IBleServiceCallback cb)
				throws RemoteException {
			// An empty key or a null callback is ignored. Registering the same key again replaces
			// the earlier callback.
			if (!TextUtils.isEmpty(key) && cb != null) {
				callbackList.put(key, cb);
			}
		}

		@Override
		public void unregisterCallback(String key) throws RemoteException {
			if (!TextUtils.isEmpty(key)) {
				callbackList.remove(key);
			}
		}

		@Override
		public void startBleScan() throws RemoteException {
			// Posted so that scans run on the handler thread, in order with the loop's own scan
			// calls.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					BleController.getInstance().startScan();
				}
			});
		}

		@Override
		public void stopBleScan() throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					BleController.getInstance().stopScan();
				}
			});
		}

		@Override
		public void connectDevice(final String address) throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// An empty or null address means connect to any device rather than a
					// particular one.
					if (TextUtils.isEmpty(address)) {
						BleController.getInstance().connectAnyDevice();
					} else {
						BleController.getInstance().connectDevice(address);
					}
				}
			});
		}

		@Override
		public void stopConnectDevice(final String address)
				throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (TextUtils.isEmpty(address)) {
						BleController.getInstance().stopConnectAnyDevice();
					} else {
						BleController.getInstance().stopConnectDevice(address);
					}
				}
			});
		}

		@Override
		public void writeColor(final String address, final int red,
				final int green, final int blue, final int bright)
				throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// device stays null when no address is given, and the controller receives that
					// null.
					LightDevice device = null;
					if (!TextUtils.isEmpty(address)) {
						device = (LightDevice) BleController.getInstance().getDevice(address);
					}
					BleController.getInstance().setDeviceColor(bright, red, green,
							blue, device);
				}
			});
		}

		@Override
		public void turnDelay(final String address, final int time,
				final int state) throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					LightDevice device = null;
					if (!TextUtils.isEmpty(address)) {
						device = (LightDevice) BleController.getInstance().getDevice(address);
					}
					BleController.getInstance().setTurnDelay(time, state, device);
				}
			});
		}

		@Override
		public void colorFlow(final String address, final int[] red,
				final int[] green, final int[] blue, final int[] bright,
				final int[] time) throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					LightDevice device = null;
					if (!TextUtils.isEmpty(address)) {
						device = (LightDevice) BleController.getInstance().getDevice(address);
					}

					// Stops the current flow before adding new steps, then starts the flow again.
					// Step i uses element i of each array, so every array must be at least as long
					// as red.
					BleController.getInstance().stopColorFlow(device);

					int size = red.length;
					for (int i = 0; i < size; i++) {
						BleController.getInstance().addColorFlowStep(i, red[i],
								green[i], blue[i], bright[i], time[i], device);
					}
					BleController.getInstance().startColorFlow(device);
				}
			});
		}

		@Override
		public void clear() throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The state is reset before disconnecting, so a later disconnect broadcast
					// finds it already not CONNECTED.
					mLightState = STATE_NOT_CONNECT;
					BleController.getInstance().disconnectAll();
				}
			});
		}

		@Override
		public void stopColorFlow(final String address) throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					LightDevice device = null;
					if (!TextUtils.isEmpty(address)) {
						device = (LightDevice) BleController.getInstance().getDevice(address);
					}
					BleController.getInstance().stopColorFlow(device);
				}
			});
		}

		@Override
		public List<BDevice> getConnectedDevice() throws RemoteException {
			// Unlike most binder calls this one is not posted. It reads the controller directly on
			// the binder thread and copies only address and name into each BDevice.
			Vector<DeviceInfo> list = BleController.getInstance()
					.getConnectedDevices();
			ArrayList<BDevice> result = new ArrayList<BDevice>();
			for (DeviceInfo device : list) {
				BDevice bd = new BDevice();
				bd.setAddress(device.getAddress());
				bd.setName(device.getName());
				result.add(bd);
			}
			return result;
		}

		@Override
		public void setGradual(final String address, final int mode)
				throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (TextUtils.isEmpty(address)) {
						BleController.getInstance().setGradualMode(mode);
					} else {
						BleController.getInstance().setDeviceGradualMode(mode,
								address);
					}
				}
			});
		}

		@Override
		public void openShake(boolean open, int red, int green, int blue,
				int bright) throws RemoteException {
			// Colors are stored only when opening. Closing keeps the last values for the next
			// open.
			if (open) {
				shakeListener.start();
				shakeBright = bright;
				shakeColor[0] = red;
				shakeColor[1] = green;
				shakeColor[2] = blue;
			} else {
				shakeListener.stop();
			}
		}

		@Override
		public void startAutoBle(final String address) throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					doStartAutoBle(address);
				}
			});
		}

		@Override
		public void stopAutoBle() throws RemoteException {
			// Removes any pending loop run and clears the gate, so an iteration already queued
			// elsewhere returns at once.
			mHandler.removeCallbacks(cycleCheckConnect);
			mIsAutoBleRunning = false;
		}

		@Override
		public void isWifiConnecting(boolean wifiConnecting)
				throws RemoteException {
			mIsWifiConnecting = wifiConnecting;
		}

		@Override
		public void resumeAutoBle() throws RemoteException {
			// Unlike doStartAutoBle, this keeps the counters and the stored address and runs the
			// loop at once. The loop needs this after it paused for a dialog.
			mIsAutoBleRunning = true;
			mHandler.post(cycleCheckConnect);
		}

		@Override
		public void rebootBle() throws RemoteException {
			BleController.getInstance().powerOffBle();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mLightState = STATE_BLE_TURNNING_ON;
					BleController.getInstance().checkBleState();
				}
			}, 500);
		}

		@Override
		public void setMode(int mode, int startegy) throws RemoteException {
			// Read by the receiver and by each loop iteration, so a change takes effect at the
			// next event or check.
			mCurrentMode = mode;
			mCurrentBleStrategy = startegy;
		}

		@Override
		public String getCurrentBleState() throws RemoteException {
			// Returns an empty string if mLightState holds a value outside the listed states.
			String state = "";
			switch (mLightState) {
			case STATE_BLE_TURNNING_ON:
				state = "ble_turnning_on";
				break;

			case STATE_CONNECTING:
			case STATE_SCANNING:
			case STATE_BLE_READY:
				state = "connecting";
				break;

			case STATE_CONNECTED:
				state = "connected";
				break;

			case STATE_NOT_CONNECT:
				state = "not_connect";
				break;
			}

			return state;
		}

	};

	/**
	 * At most this many sounds play at the same time.
	 */
	private static final int SOUND_MAX_NUM = 5;
	private AudioManager audioManager;
	private SoundPool soundPool;
	private HashMap<Short, Integer> soundMap;

	/**
	 * Each shake flips isTurnOn. Off is sent as brightness 0 with black. When no device is
	 * connected, the phone vibrates for at most three shakes in a row, and the count resets once a
	 * shake happens while connected. The on/off sound plays only when connected.
	 */
	private ShakeListener.OnShakeListener onShakeListener = new ShakeListener.OnShakeListener() {

		@Override
		public void onShake() {
			if (isTurnOn) {
				isTurnOn = false;
				BleController.getInstance().setColor(0, 0, 0, 0);
			} else {
				isTurnOn = true;
				BleController.getInstance().setColor(shakeBright,
						shakeColor[0], shakeColor[1], shakeColor[2]);
			}
			if (BleController.getInstance().getConnectedDevices().isEmpty()) {
				if (mVibratorCount < 3) {
					vibrator.vibrate(VIBRATOR_TIME);
					mVibratorCount++;
				}
			} else {
				mVibratorCount = 0;

				int sound;
				if (isTurnOn) {
					sound = soundMap.get((short) 2);
				} else {
					sound = soundMap.get((short) 1);
				}
				if (sound > 0) {
					soundPool.play(sound, 1, 1, 0, 0, 1);
				}
			}
		}
	};

	private static final int VIBRATOR_TIME = 300;
	private int mVibratorCount = 0;

	private ExecutorService mFullTaskExecutor;

	/**
	 * Indices 0 to 2 are RGB and index 3 is brightness. Filled in onCreate and by SET_LAST_COLOR,
	 * and read by the story color flow.
	 */
	private int[] mLastChangeColor;
	private boolean mIsOpenStoryColorFlow = false;

	/**
	 * Address the loop targets. When empty, scan mode instead connects to the first device whose
	 * name matches. A successful connection overwrites it.
	 */
	private String mDeviceAddress;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.log(TAG, "======== Create Bluetooth Service======");

		// Created on the thread that runs onCreate, so every posted runnable and the loop run
		// there.
		mHandler = new Handler();

		callbackList = new ConcurrentHashMap<String, IBleServiceCallback>();

		// From API 33 a runtime receiver must declare whether it is exported. Older releases
		// restrict senders with a permission string instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(bleReceiver, initFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bleReceiver, initFilter(),
					getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

		// The listener is created here but only starts detecting when openShake(true) is called.
		shakeListener = new ShakeListener(this);
		shakeListener.setOnShakeListener(onShakeListener);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		mFullTaskExecutor = Executors.newCachedThreadPool();

		isTurnOn = false;
		shakeBright = 0;

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		soundPool = new SoundPool(SOUND_MAX_NUM, AudioManager.STREAM_MUSIC, 0);
		soundMap = new HashMap<Short, Integer>();
		// If a load fails the error is only logged, and soundMap may then lack keys 1 and 2.
		try {
			int off = soundPool.load(getAssets().openFd("audio/close_light.wav"),
					1);
			soundMap.put((short) 1, off);
			int on = soundPool.load(getAssets().openFd("audio/open_light.wav"), 1);
			soundMap.put((short) 2, on);
		} catch (Exception e) {
			LogUtils.logError(TAG, e.toString(), e);
		}

		mLastChangeColor = new int[] { 255, 255, 255, 80 };
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtils.log(TAG, "======== Bluetooth Service destroy======");

		unregisterReceiver(bleReceiver);
		// Clears every pending runnable, including the loop and delayed reboot steps.
		mHandler.removeCallbacksAndMessages(null);
		shakeListener.stop();
		mFullTaskExecutor.shutdownNow();

		soundPool.release();
		soundMap.clear();

		// restart the service after it is destroyed
		Intent intent = new Intent();
		intent.setClass(this, BleService.class);
		intent.setAction(ACTION_SERVICE_START);
		startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service with a null intent, so null is
		// handled. Either way the only work is making sure the controller singleton exists.
		if (intent == null) {
			BleController.getInstance();
		} else if (intent.getAction().equals(ACTION_SERVICE_START)) {
			BleController.getInstance();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private static final String ACTION_SERVICE_START = "SERVICE.START";

	/**
	 * Helper for callers to start the service with the action that onStartCommand checks.
	 */
	public static void actionStart(Context ctx) {
		Intent intent = new Intent(ctx, BleService.class);
		intent.setAction(ACTION_SERVICE_START);
		ctx.startService(intent);
	}

	/**
	 * Must list every action that bleReceiver handles, or that branch never fires.
	 */
	private IntentFilter initFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.DEVICE_CONNECTED");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.DEVICE_DISCONNECTED");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.DEVICE_CONNECT_FAIL");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.SERVICE_FOUND");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.BLE_NOT_SUPPORTED");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.BLE_ADAPTER_ERROR");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.TURN_LIGHT_ON_OFF");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.SET_LAST_COLOR");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.SET_LIGHT_COLOR");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW");
		return filter;
	}

	private void doStartAutoBle(String address) {

		// The address is stored even when the loop is already running, so a running loop picks up
		// the new target.
		mDeviceAddress = address;

		if (!mIsAutoBleRunning) {
			mIsAutoBleRunning = true;

			// When the adapter reports an error, clients are told but mLightState is not changed,
			// and the loop below still starts.
			if (mLightState != STATE_CONNECTED) {
				// 1: adapter error, 2: turning on, 3: ready
				int bleState = BleController.getInstance().checkBleState();
				switch (bleState) {
				case 3:
					mLightState = STATE_BLE_READY;
					break;

				case 2:
					mLightState = STATE_BLE_TURNNING_ON;
					break;

				case 1:
					try {
						for (String key : callbackList.keySet()) {
							callbackList.get(key).isBleAdapterError();
						}
					} catch (RemoteException re) {
						LogUtils.logError(TAG, re.toString(), re);
					}
					break;
				}
			}

			// Each start begins a fresh round of attempts.
			mReScanAndConnect = 0;
			mReScanNoDevice = 0;
			mReConnectDevice = 0;

			boolean needDelay = false;
			// In scan mode with wifi busy, the first check waits 500 ms.
			if (mCurrentMode == MODE_AUTO_SCAN_CONNECT && (mIsWifiConnecting)) {
				needDelay = true;
			}
			if (needDelay) {
				mHandler.postDelayed(cycleCheckConnect, 500);
			} else {
				mHandler.post(cycleCheckConnect);
			}
		}
	}

	/**
	 * One shared instance, so removeCallbacks(cycleCheckConnect) cancels every pending run no
	 * matter who posted it.
	 */
	private Runnable cycleCheckConnect = new Runnable() {

		@Override
		public void run() {
			LogUtils.log(TAG, "===> start check runnable");
			if (mCurrentMode == MODE_AUTO_SCAN_CONNECT) {
				onlyScanDevice();
			} else if (mCurrentMode == MODE_AUTO_CONNECT) {
				onlyConnectDevice();
			}
		}
	};

	private void onlyScanDevice() {
		if (mIsAutoBleRunning) {
			// While the adapter is turning on, the controller's disconnected report is taken as
			// the adapter being usable again.
			if (mLightState == STATE_BLE_TURNNING_ON) {
				if (BleController.getInstance().isDisconnected()) {
					mLightState = STATE_NOT_CONNECT;
				}
			}

			if (mLightState == STATE_CONNECTED) {
				LogUtils.log(TAG, "===> onlyScantDevice has connected");

				mIsAutoBleRunning = false;
				BroadcastSender
						.send(LightApplication.getInstance(),
								"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState",
								"connected");
			} else {
				// Reaching a new check while still scanning or connecting means the last attempt
				// got no result within its period, so it is stopped first.
				if (mLightState == STATE_SCANNING
						|| mLightState == STATE_CONNECTING) {
					BleController.getInstance().disconnectAll();
					BleController.getInstance().stopScan();

					LogUtils.log(TAG,
							"===> onlyScantDevice stop scan or stop connect");
				}

				// Three devices matched but none connected.
				if (mReScanAndConnect >= MAX_CONNECT_COUNT) {
					mReScanAndConnect = 0;
					mReScanNoDevice = 0;

					mLightState = STATE_NOT_CONNECT;

					BroadcastSender
							.send(LightApplication.getInstance(),
									"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState",
									"not_connect");
					// Under the dialog strategy the loop is not reposted and the running flag
					// stays true, so only resumeAutoBle continues it.
					if (mCurrentBleStrategy == STRATEGY_POP_DIALOG) {
						try {
							for (String key : callbackList.keySet()) {
								callbackList.get(key).displayRebootBleDialog(
										getString(R.string.light_state_must_reboot_ble));
							}
						} catch (Exception ex) {
						}
					} else if (mCurrentBleStrategy == STRATEGY_AUTO_REBOOT_BLE) {
						// Powers off, marks the adapter as turning on 500 ms later, and runs the
						// loop again after 1000 ms with counters just reset.
						BleController.getInstance().powerOffBle();
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mLightState = STATE_BLE_TURNNING_ON;
								BleController.getInstance().checkBleState();
							}
						}, 500);

						mHandler.postDelayed(cycleCheckConnect, 1000);
					}
				} else {
					try {
						// With no match and no wifi wait, scans start at counts 0 through 6, 5 s
						// apart. The check at count 7 gives up, about 35 s after the first scan.
						if (mReScanNoDevice > MAX_SCAN_COUNT) {
							mReScanAndConnect = 0;
							mReScanNoDevice = 0;

							mLightState = STATE_NOT_CONNECT;

							BroadcastSender
									.send(LightApplication.getInstance(),
											"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE",
											"lightState", "not_connect");
							if (mCurrentBleStrategy == STRATEGY_POP_DIALOG) {
								for (String key : callbackList.keySet()) {
									callbackList
											.get(key)
											.displayRebootBleDialog(
													getString(R.string.bind_must_reboot_ble));
								}
							} else if (mCurrentBleStrategy == STRATEGY_AUTO_REBOOT_BLE) {
								BleController.getInstance().powerOffBle();
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										mLightState = STATE_BLE_TURNNING_ON;
										BleController.getInstance()
												.checkBleState();
									}
								}, 500);

								mHandler.postDelayed(cycleCheckConnect, 1000);
							}
						} else {
							// After three empty scans, clients are asked to have the light
							// switched on. Under the dialog strategy the loop pauses, and the
							// count is bumped to 4 so that resuming does not hit this branch
							// again.
							if (mReScanNoDevice == 3) {
								BroadcastSender
										.send(LightApplication.getInstance(),
												"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE",
												"lightState", "reboot_light");
								if (mCurrentBleStrategy == STRATEGY_POP_DIALOG) {
									for (String key : callbackList.keySet()) {
										callbackList.get(key)
												.displayOpenLightDialog();
									}
									mIsAutoBleRunning = false;
									mReScanNoDevice++;
									return;
								}
							} else {
								BroadcastSender
										.send(LightApplication.getInstance(),
												"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE",
												"lightState", "connecting");
							}

							// While wifi is busy, no scan starts and nothing is counted, so
							// waiting never uses up attempts.
							long nextScanTime = SCAN_PERIOD;
							if (mIsWifiConnecting) {
								LogUtils.log(TAG,
										"===> onlyScantDevice wait for wifi IO");
								nextScanTime = 1000;
							} else {
								LogUtils.log(TAG,
										"===> onlyScantDevice start scan");
								BleController.getInstance().startScan();
								mReScanNoDevice++;
							}
							// Set even while only waiting, so the next check stops any scan first.
							mLightState = STATE_SCANNING;
							mHandler.postDelayed(cycleCheckConnect, nextScanTime);
						}
					} catch (Exception e) {
						LogUtils.logError(TAG, e.toString(), e);
					}
				}
			}
		}
	}

	/**
	 * Connects directly to mDeviceAddress with no scan. Connects start at counts 0 to 2, 5 s
	 * apart, and the check at count 3 gives up about 15 s after the first connect.
	 */
	private void onlyConnectDevice() {
		if (mIsAutoBleRunning) {
			if (mLightState == STATE_BLE_TURNNING_ON) {
				if (BleController.getInstance().isDisconnected()) {
					mLightState = STATE_NOT_CONNECT;
				}
			}

			if (mLightState == STATE_CONNECTED) {
				LogUtils.log(TAG, "===> onlyConnectDevice has connected");

				mIsAutoBleRunning = false;
				BroadcastSender
						.send(LightApplication.getInstance(),
								"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState",
								"connected");
			} else {
				// The previous connect did not finish within SCAN_PERIOD, so it is cancelled
				// before the count is checked.
				if (mLightState == STATE_CONNECTING) {
					BleController.getInstance().stopConnectDevice(mDeviceAddress);
					LogUtils.log(TAG,
							"===> onlyConnectDevice stop connect device : "
									+ mDeviceAddress);
				}

				if (mReConnectDevice >= MAX_CONNECT_COUNT) {
					mReConnectDevice = 0;

					mLightState = STATE_NOT_CONNECT;

					BroadcastSender
							.send(LightApplication.getInstance(),
									"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState",
									"not_connect");
					if (mCurrentBleStrategy == STRATEGY_POP_DIALOG) {
						try {
							for (String key : callbackList.keySet()) {
								callbackList.get(key).displayRebootBleDialog(
										getString(R.string.light_state_must_reboot_ble));
							}
						} catch (Exception ex) {
						}
					} else if (mCurrentBleStrategy == STRATEGY_AUTO_REBOOT_BLE) {
						BleController.getInstance().powerOffBle();
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mLightState = STATE_BLE_TURNNING_ON;
								BleController.getInstance().checkBleState();
							}
						}, 500);

						mHandler.postDelayed(cycleCheckConnect, 1000);
					}
				} else {
					mReConnectDevice++;
					BleController.getInstance().connectDevice(mDeviceAddress);
					mLightState = STATE_CONNECTING;

					LogUtils.log(TAG,
							"===> onlyConnectDevice start connect device : "
									+ mDeviceAddress);
					mHandler.postDelayed(cycleCheckConnect, SCAN_PERIOD);
				}
			}
		}
	}

	/**
	 * Called only in scan-then-connect mode. Devices with an empty name are skipped entirely, even
	 * when their address matches mDeviceAddress.
	 */
	private void handleDeviceFound(BDevice device) {
		try {
			// A result that arrives while a connect is pending or done only stops the scan.
			if (mLightState == STATE_CONNECTING || mLightState == STATE_CONNECTED) {
				BleController.getInstance().stopScan();
				return;
			}

			String deviceName = device.getName();
			if (!TextUtils.isEmpty(deviceName)) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("found", deviceName + "-" + device.getAddress());
				AnalyticsTracker.trackEvent(this, "device", params);

				LogUtils.log(TAG, "===> service found name:" + device.getName());

				String connectAddress = "";
				if (TextUtils.isEmpty(mDeviceAddress)) {
					// 只连接蓝牙灯
					if (deviceName.toLowerCase().equals("yeelight blu")) {
						connectAddress = device.getAddress();
					}
				} else {
					// 连接保存的地址
					if (mDeviceAddress.equals(device.getAddress())) {
						connectAddress = mDeviceAddress;
					}
				}
				// Resets the empty-scan count and counts a connect attempt, so repeated matches
				// without a connection reach MAX_CONNECT_COUNT.
				if (!TextUtils.isEmpty(connectAddress)) {
					for (String key : callbackList.keySet()) {
						callbackList.get(key).hasScanLight(true);
					}
					mReScanNoDevice = 0;
					mLightState = STATE_CONNECTING;

					BleController.getInstance().connectDevice(connectAddress);
					mReScanAndConnect++;
				}
			}
		} catch (Exception e) {
			LogUtils.logError(TAG, e.toString(), e);
		}
	}

	/**
	 * Stores the connected address, so a later disconnect in auto-connect mode reconnects to this
	 * device.
	 */
	private void handleDeviceConnected(String address) {
		mDeviceAddress = address;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("connect", address);
		AnalyticsTracker.trackEvent(this, "device", params);

		LogUtils.log(TAG, "===> device is connected:" + address);

		BleController.getInstance().stopScan();

		mReScanNoDevice = 0;
		mReScanAndConnect = 0;
		mReConnectDevice = 0;

		LogUtils.log(TAG, "===> remove runnable");
		// Ends the loop at once instead of waiting for its next check to notice CONNECTED.
		mHandler.removeCallbacks(cycleCheckConnect);
		BroadcastSender
				.send(LightApplication.getInstance(),
						"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "connected");
		mIsAutoBleRunning = false;
	}

	/**
	 * Runs the first loop check right away, on the receiver's thread, rather than posting it. The
	 * counters are not reset here; the earlier successful connection already zeroed them.
	 */
	private void handleDeviceDisconnect(String address) {
		BroadcastSender
				.send(LightApplication.getInstance(),
						"com.yy.bluetooth.le.wakeuplight.intent.action.LIGHT_STATE", "lightState", "not_connect");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("dis_connect", address);
		AnalyticsTracker.trackEvent(this, "device", params);

		LogUtils.log(TAG, "===> device not connected:" + address);
		mHandler.removeCallbacks(cycleCheckConnect);
		LogUtils.log(TAG, "===> disconnect and connect right now");
		BleController.getInstance().disconnectAll();

		if (mCurrentMode == MODE_AUTO_SCAN_CONNECT) {
			mIsAutoBleRunning = true;
			onlyScanDevice();
		} else if (mCurrentMode == MODE_AUTO_CONNECT) {
			mIsAutoBleRunning = true;
			onlyConnectDevice();
		}
	}

	/**
	 * The latest effect task, kept so that a new MEDIA_LIGHT_EFFECT can cancel it.
	 */
	private EffectTask mEffectTask;

	/**
	 * Plays a JSON array of steps loops times. et 1 sets a color and then sleeps t ms. et 2
	 * vibrates for t ms and then pauses a fixed 1000 ms. For example, one step
	 * {"et":1,"r":255,"g":0,"b":0,"br":100,"t":500} with loop 2 shows red twice for 500 ms each.
	 */
	private class EffectTask extends AsyncTask<Void, Void, Void> {

		private String action;
		private int loops;

		public void setAct(String act, int loop) {
			action = act;
			loops = loop;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work and puts the controller into
			// effect mode with gradual mode 1.
			BleController.getInstance().beginEffect();
			BleController.getInstance().setGradualMode(1);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Bad JSON, a step that is not an object, or an interrupt from cancel ends the
				// whole playback through the catch below.
				JSONArray effect = new JSONArray(action);
				for (int i = 0; i < loops; i++) {
					int size = effect.length();
					for (int j = 0; j < size; j++) {
						JSONObject e = effect.optJSONObject(j);
						int et = e.optInt("et");
						if (et == 1) {
							int r = e.optInt("r");
							int g = e.optInt("g");
							int b = e.optInt("b");
							int br = e.optInt("br");
							int t = e.optInt("t");

							BleController.getInstance().setColor(br, r, g, b);
							Thread.sleep(t);
						} else if (et == 2) {
							int t = e.optInt("t");
							vibrator.vibrate(t);
							Thread.sleep(1000);
						}
					}
				}
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs only if the task was not cancelled. It tells listeners the effect ended and,
			// when story color flow is on, rebuilds that flow from mLastChangeColor.
			BroadcastSender.send(LightApplication.getInstance(),
					"com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT_COMPLETE");
			if (mIsOpenStoryColorFlow) {
				BleController.getInstance().setGradualMode(2);
				BleController.getInstance().addEffectStep(0, mLastChangeColor[0],
						mLastChangeColor[1], mLastChangeColor[2], 100, 10);
				BleController.getInstance().addEffectStep(1, mLastChangeColor[0],
						mLastChangeColor[1], mLastChangeColor[2], 10, 10);
				BleController.getInstance().endEffect();
			}
		}
	}
}
