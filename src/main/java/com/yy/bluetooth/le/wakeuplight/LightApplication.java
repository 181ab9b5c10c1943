/*
 * Sets up process-wide state once when the app process starts. It records the version and device
 * id into AppSession, installs a crash handler, initializes image loading, sizes an in-memory LRU
 * cache to a fifth of the heap limit, and starts the BLE and alarm services unless they are
 * already running. Static helpers report external storage and network state. getInstance returns
 * null until onCreate has assigned the static instance.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.umeng.analytics.MobclickAgent;
import com.yy.bluetooth.le.wakeuplight.crash.LoggingCrashHandler;
import com.yy.bluetooth.le.wakeuplight.image.AppInitializer;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.BleService;

import java.util.ArrayList;

public class LightApplication extends Application {
	/**
	 * Assigned in onCreate; getInstance and isNetworkConnected depend on it being set first.
	 */
	private static LightApplication instance = null;
	/**
	 * Shared static flags rewritten by updateStorageState on every isExternalStorageWritable call,
	 * so they only hold the state from the most recent check.
	 */
	private static boolean sdCardAvailable = false;
    private static boolean sdCardWritable = false;
    private LRULimitedMemoryCache memoryCache;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		
		// Installed before loadAppInfo, AppInitializer and startServices, so uncaught exceptions
		// thrown later in this method reach the handler.
		Thread.setDefaultUncaughtExceptionHandler(new LoggingCrashHandler());
		
        loadAppInfo();
        AppInitializer.init(this);
        long availableMemory = Runtime.getRuntime().maxMemory();
        // The cache limit is 20% of the heap ceiling, cast to int bytes. For example, a 128 MB
        // maxMemory (134,217,728 bytes) gives about 26,843,545 bytes.
        memoryCache = new LRULimitedMemoryCache((int) ( availableMemory * 0.2));
        startServices();
	}
	
	public static LightApplication getInstance() {
	    return instance != null ? (LightApplication)instance.getApplicationContext() : null;
	}
	
	/**
	 * Only NameNotFoundException is caught. In that case neither the version nor the device id is
	 * stored, because getPackageInfo fails before either is set.
	 */
	private void loadAppInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                            0);
            AppSession.getInstance().setAppVersion(pInfo.versionName);
            AppSession.getInstance().setAppVersionCode(pInfo.versionCode);
            
            TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE); 
            String imei = tm.getDeviceId();
            // A null or empty device id is replaced with a fixed string, so AppSession always gets
            // a non-empty value once this point is reached.
            if (TextUtils.isEmpty(imei)) {
            	imei = "123456789";
            }
            AppSession.getInstance().setImei(imei);
		} catch (PackageManager.NameNotFoundException e) {
        }
	}
	
	/**
	 * Scans the currently running services so that neither service is started a second time when
	 * the process is recreated while they are still alive.
	 */
	private void startServices() {
	    boolean bleServiceStart = false;
	    boolean alarmServiceStart = false;
	    String bleClass = BleService.class.getName();
        String alarmClass = AlarmService.class.getName();
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0, size = runningService.size(); i < size; i++) {
            if(runningService.get(i).service.getClassName().equals(bleClass)){
                bleServiceStart = true;
                break;
            }
        }
        for (int i = 0, size = runningService.size(); i < size; i++) {
            if(runningService.get(i).service.getClassName().equals(alarmClass)){
                alarmServiceStart = true;
                break;
            }
        }
        
	    // BleService is started only when Utils.isApi18OrLater reports true. AlarmService has no
	    // such condition.
	    if (!bleServiceStart && Utils.isApi18OrLater()) {
	        BleService.actionStart(this);
	    }
	    
	    if (!alarmServiceStart) {
	        AlarmService.actionStart(this);
	    }
	}
	
	/**
	 * Re-reads the storage state on each call. A read-only mount counts as available but not
	 * writable, so it returns false.
	 */
	public static boolean isExternalStorageWritable() {
	    updateStorageState();
	    return sdCardAvailable && sdCardWritable;
	}
	private static void updateStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            sdCardWritable = true;
            sdCardAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            sdCardAvailable = true;
            sdCardWritable = false;
        } else {
            sdCardWritable = false;
            sdCardAvailable = false;
        }
    }
	
	/**
	 * Reads through the static instance, so it must not be called before onCreate. It returns
	 * false when there is no active network.
	 */
	public boolean isNetworkConnected() {  
	    ConnectivityManager conn = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo net = conn.getActiveNetworkInfo();  
	    return (net != null && net.isConnected());  
	}
	
	public LRULimitedMemoryCache getMemoryCache() {
	    return memoryCache;
	}
}
