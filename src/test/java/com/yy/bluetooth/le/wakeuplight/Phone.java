package com.yy.bluetooth.le.wakeuplight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.yy.bluetooth.le.wakeuplight.api.ApiClient;
import com.yy.bluetooth.le.wakeuplight.broadcast.BleController;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.image.ImageLoader;
import com.yy.bluetooth.le.wakeuplight.server.MakerServer;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BleService;
import com.yy.bluetooth.le.wakeuplight.widget.AudioCapture;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;

import lamp.YeelightBlue;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part, which Robolectric doesn't do by itself (../shared/ANDROID-BUILD.md), for the start
 * and every test: it runs BleService and AlarmService and hands their binders to bindService, gives
 * every media source a duration, puts the lamp in range and the maker's server on the net. After the
 * test the app's process ends as on a phone: its work under way finishes and its singletons go, which
 * Robolectric keeps from test to test.
 */
public class Phone extends ExternalResource {

	public YeelightBlue lamp;
	public MakerServer server;
	public IBinder bleBinder, alarmBinder;

	@Override
	protected void before() throws Throwable {
		lamp = new YeelightBlue();
		// Port 0 lets the system choose a free port; getUrl carries the one chosen.
		server = MakerServer.start(0);
		System.setProperty("lightapp.api.url", server.getUrl());
		// Every media source reports a 60000 ms duration and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the phone's accelerometer, which BleService's ShakeListener looks for when it is created
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before BleService is created, since its listener looks for the sensor then.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		bleBinder = run(BleService.class);
		alarmBinder = run(AlarmService.class);
	}

	private static IBinder run(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		// The binder from onBind is what later bindService calls for this service receive.
		IBinder binder = Robolectric.buildService(type).create().get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
		return binder;
	}

	@Override
	protected void after() {
		try {
			// Up to 30 real seconds: the app's threads post their results to the main looper, so
			// it is run every 20 ms until both executors are idle.
			long end = System.currentTimeMillis() + 30000;
			do {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			} while ((busy(ApiClient.getInstance()) || busy(AppSession.getInstance())) && System.currentTimeMillis() < end);
			// The ORMLite helper is released before DatabaseManager's fields are cleared.
			OpenHelperManager.releaseHelper();
			for (Class<?> type : new Class<?>[] { AppSession.class, BleController.class, DatabaseManager.class, SettingsPrefs.class,
					ImageLoader.class, AudioCapture.class, cn.bong.android.sdk.BongManager.class }) {
				for (Field field : type.getDeclaredFields()) {
					// Only static fields that aren't final are cleared; reflection cannot set
					// static finals.
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while cleaning up fails the test.
			throw new AssertionError(e);
		} finally {
			// The property is cleared and the server stopped even if cleanup fails.
			System.clearProperty("lightapp.api.url");
			server.stop();
		}
	}

	/** whether the app's threads of this object still run or wait */
	private static boolean busy(Object owner) throws Exception {
		// The owner's class must declare a ThreadPoolExecutor field named executor; otherwise the
		// lookup throws and the test fails.
		Field field = owner.getClass().getDeclaredField("executor");
		field.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(owner);
		// Busy means a task is running or one is still waiting in the queue.
		return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
	}
}
