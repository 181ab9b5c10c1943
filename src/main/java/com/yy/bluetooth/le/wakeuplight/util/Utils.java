/*
 * Static helpers with no state of their own: each call reads the application singleton, the
 * session, stored settings or a system service afresh. The alarm helpers pair up: scheduleAlarm
 * posts a broadcast PendingIntent built by buildPendingIntent, and cancelAlarm rebuilds one with
 * the same action, class and id so the alarm manager can match and drop it. Several pairs convert
 * between stored settings values and slider indexes and should be changed together. Other helpers
 * turn day lists into labels, build a timeline image share request, and hash the app's first
 * signing certificate through reflection.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.api.JsonUtil;
import com.yy.bluetooth.le.wakeuplight.api.RequestParams;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.LightConstants;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.statistics.ActionReporter;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Utils class
 */
public class Utils {


	/**
	 * Returns null, not an empty array, if the MD5 algorithm is unavailable, so callers must
	 * handle null.
	 */
	public static byte[] computeMd5(byte[] data) {
		byte[] result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			result = md.digest();
		} catch (NoSuchAlgorithmException e) {

		}
		return result;
	}

	/**
	 * Encodes data with the platform default charset before hashing, so the same text can hash
	 * differently under another default charset.
	 */
	public static String computeMd5Hex(String data) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5 = md.digest(data.getBytes());
			// Signum 1 makes the digest read as a positive number; toString(16) then drops leading
			// zero nibbles, which the loop below restores so the result is always 32 hex
			// characters.
			BigInteger bi = new BigInteger(1, md5);
			result = bi.toString(16);
			while (result.length() < 32) {
				result = "0" + result;
			}
		} catch (NoSuchAlgorithmException e) {

		}
		return result;
	}

	/**
	 * Collects the fields sent with every request: device and build info from Build, app version
	 * and id from the session, and the channel from a string resource.
	 */
	public static RequestParams buildCommonParams() {
		RequestParams params = new RequestParams();		
		params.put("clientType", 2);
		params.put("versionName", AppSession.getInstance().getAppVersion());
		params.put("versionCode", AppSession.getInstance().getAppVersionCode());
		params.put("uid", AppSession.getInstance().getImei());
		params.put("sdk", Build.VERSION.SDK_INT);
		params.put("model", Build.MODEL);		
		params.put("marketChannel", LightApplication.getInstance().getString(R.string.market_channel));
		return params;
	}

	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		// Scales by the display density and rounds, e.g. 16 dp at density 3.0 gives 48 px.
		int px = Math.round(dp * displayMetrics.density);
		return px;
	}
	
	private static DisplayMetrics getDisplayMetrics() {
		WindowManager wm = (WindowManager) LightApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	
	/**
	 * Copies only resultCode and the data object from the response; any other top-level fields are
	 * not carried into the result.
	 */
	public static ResponseResult parseResponse(JSONObject response) {
		ResponseResult result = new ResponseResult();
		int resultCode = JsonUtil.getInt(response, "resultCode");		
		result.setResultCode(resultCode);
		JSONObject data = JsonUtil.getJSONObject(response, "data");				
		result.setJsonData(data);
		return result;
	}

	public static void sendAlarmChanged(Context context, boolean state) {
		Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
		intent.putExtra("alarmSet", state);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Pads values below 10 with one zero, e.g. 7 becomes "07" and 12 stays "12"; formatMinute does
	 * the same.
	 */
	public static String formatHour(int hour) {
		if (hour < 10) {
			return "0"+String.valueOf(hour);
		} else {
			return String.valueOf(hour);			
		}
	}
	
	public static String formatMinute(int minute) {
		if (minute < 10) {
			return "0"+String.valueOf(minute);
		} else {
			return String.valueOf(minute);			
		}
	}

	/**
	 * Day 0 is Monday and 6 is Sunday; any other value returns an empty string.
	 */
	public static String getWeekdayName(int day) {
		String dayName = "";
		switch (day) {
		case 0:
			dayName = LightApplication.getInstance().getString(R.string.monday);
			break;
		case 1:
			dayName = LightApplication.getInstance().getString(R.string.tuesday);
			break;
		case 2:
			dayName = LightApplication.getInstance().getString(R.string.wednesday);
			break;
		case 3:
			dayName = LightApplication.getInstance().getString(R.string.thursday);
			break;
		case 4:
			dayName = LightApplication.getInstance().getString(R.string.friday);
			break;
		case 5:
			dayName = LightApplication.getInstance().getString(R.string.saturday);
			break;
		case 6:
			dayName = LightApplication.getInstance().getString(R.string.sunday);
			break;
		}
		return dayName;
	}

	public static String describeDays(String days) {
		String result = "";	
		// Whole-string matches, so only the exact ascending forms get the every-day, workday or
		// weekend label; "1,0" falls through to the per-day list.
		if (days.equals("0,1,2,3,4,5,6")) {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_every_day);
		} else if (days.equals("0,1,2,3,4")) {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_working_day);
		} else if (days.equals("5,6")) {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_weekend);
		} else {
			StringBuffer sbuffer = new StringBuffer();			
			String[] item = days.split(",");			
			int size = item.length;
			// Each token maps to a localized day name using the same 0 = Monday scheme as
			// getWeekdayName; a token outside 0 to 6 adds no name but still gets a separator.
			for (int i = 0; i < size; i++) {				
				if (item[i].equals("0")) {
					sbuffer.append(LightApplication.getInstance().getString(R.string.monday));
				} else if (item[i].equals("1")) {
					sbuffer.append(LightApplication.getInstance().getString(R.string.tuesday));
				} else if (item[i].equals("2")) {
					sbuffer.append(LightApplication.getInstance().getString(R.string.wednesday));
				} else if (item[i].equals("3")) {
					sbuffer.append(LightApplication.getInstance().getString(R.string.thursday));
				} else if (item[i].equals("4")) {
					sbuffer.append(LightApplication.getInstance().getString(R.string.friday));
				} else if	(item[i].equals("5")) {
					sbuffer.append(LightApplication.getInstance().getString(R.string.saturday));
				} else if (item[i].equals("6")) {
					sbuffer.append(LightApplication.getInstance().getString(R.string.sunday));
				}
				if (i != size-1) {
					sbuffer.append(",");
				}				
			}			
			result = sbuffer.toString();
		}		
		return result;
	}

	public static String sortDays(String days) {
		String[] items = days.split(",");
		// Sorts the tokens as strings, which orders single digits correctly, e.g. "6,5" becomes
		// "5,6", the form describeDays compares against.
		Arrays.sort(items);
		StringBuffer sbuffer = new StringBuffer();
		int size = items.length;
		for (int i = 0; i < size; i++) {
			sbuffer.append(items[i]);
			if (i != size-1) {
				sbuffer.append(",");
			}
		}
		return sbuffer.toString();
	}
	
	public static HashMap<String, Integer> getNextAlarm() {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		int hour = 0;
		int min = 0;
		try {
			// Any failure while reading or splitting the system's formatted next-alarm text is
			// caught below, leaving the map empty.
			String next = Settings.System.getString(LightApplication.getInstance().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
			if (!TextUtils.isEmpty(next)) {
				// the time is the second space-separated part, as HH:mm
				String[] parts = next.split(" ");
				// For example "Mon 07:30" gives hour 7 and min 30.
				String[] timeParts = parts[1].split(":");
				hour = Integer.parseInt(timeParts[0]);
				min = Integer.parseInt(timeParts[1]);
				// The keys are added only after both numbers parse, so callers must test for them
				// instead of assuming the map is filled.
				result.put("hour", hour);
				result.put("min", min);
			}
		} catch (Exception e) {
			//ignore
		}		
		return result;
	}
	
	/**
	 * Maps delays of 5 to 40 minutes in steps of 5 to indexes 0 to 7; any other delay gives index
	 * 3, which progressToDelay turns back into 20.
	 */
	public static int delayToIndex(int delay) {
		int result = 3;
		switch (delay) {
		case 5:
			result = 0;
			break;
		case 10:
			result = 1;
			break;
		case 15:
			result = 2;
			break;
		case 20:
			result = 3;
			break;
		case 25:
			result = 4;
			break;
		case 30:
			result = 5;
			break;
		case 35:
			result = 6;
			break;
		case 40:
			result = 7;
			break;
		}
		return result;
	}
	
	public static int progressToDelay(int progress) {
		// Inverse of delayToIndex for indexes 0 to 7, e.g. progress 3 gives 5 + 15 = 20.
		int delay = 5 + 5 * progress;
		return delay;
	}
	
	/**
	 * Only 30, 40, 50, 80 and 100 have indexes; any other value gives 2, which indexToBrightness
	 * maps back to 50.
	 */
	public static int brightnessToIndex(int bright) {
		int result = 2;
		switch (bright) {
		case 30:
			result = 0;
			break;
		case 40:
			result = 1;
			break;
		case 50:
			result = 2;
			break;
		case 80:
			result = 3;
			break;
		case 100:
			result = 4;
			break;
		}
		return result;
	}

	/**
	 * An index outside 0 to 4 gives brightness 50.
	 */
	public static int indexToBrightness(int progress) {
		int bright = 50;
		switch (progress) {
		case 0:
			bright = 30;
			break;
		case 1:
			bright = 40;
			break;
		case 2:
			bright = 50;
			break;
		case 3:
			bright = 80;
			break;
		case 4:
			bright = 100;
			break;
		}
		return bright;
	}
	
	public static int volumeToProgress(int volume) {
		// Integer division drops the units, e.g. volume 47 gives progress 4, which
		// progressToVolume turns into 40, not 47.
		return volume/10;
	}

	public static int progressToVolume(int progress) {
		int volume = 0 + 10 * progress;
		return volume;
	}
	
	/**
	 * API level 18 is the first with the platform's Bluetooth LE APIs.
	 */
	public static boolean isApi18OrLater() {
		return (Build.VERSION.SDK_INT >= 18);
	}

	/**
	 * params holds alternating key and value entries; an odd count throws when reading
	 * params[i+1], and a null value skips its pair.
	 */
	private static PendingIntent buildPendingIntent(Context context, String action, Class cls, int id, Object... params) {		
		Intent intent = new Intent(action);		
		if (cls != null) {
			intent.setClass(context, cls);
		}		
		if (params.length>0) {
			for (int i = 0; i < params.length; i+=2) {
				Object val = params[i+1];
				if (val == null) {
					continue;
				}				
				String key = String.valueOf(params[i]);				
				// String, Integer, Boolean and Long are also Serializable, so they are tested
				// first to be stored as typed extras; the Serializable test also comes before
				// Parcelable.
				if (val instanceof String) {
					intent.putExtra(key, (String)val);
				} else if (val instanceof Integer) {
					intent.putExtra(key, (Integer)val);
				} else if (val instanceof Boolean) {
					intent.putExtra(key, (Boolean)val);
				} else if (val instanceof Long) {
					intent.putExtra(key, (Long)val);
				} else if (val instanceof  Serializable) {
					intent.putExtra(key, (Serializable)val);
				} else if (val instanceof Parcelable) {
					intent.putExtra(key, (Parcelable)val);
				}
			}
		}
		// FLAG_UPDATE_CURRENT reuses a pending intent with the same action, class and id and
		// replaces its extras, so scheduling again with the same id replaces the earlier alarm's
		// data.
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}
	
	public static void scheduleAlarm(String action, Class cls, int id, long firstTime, Object... params) {
		PendingIntent pi = buildPendingIntent(LightApplication.getInstance(), action, cls, id, params);
		AlarmManager am = (AlarmManager) LightApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		// firstTime is wall-clock milliseconds, and RTC_WAKEUP lets the alarm wake the device.
		am.set(AlarmManager.RTC_WAKEUP, firstTime, pi);		
	}
	
	public static void cancelAlarm(String action, Class cls, int id) {
		// Extras are left out because pending-intent matching ignores them; action, class and id
		// must equal those passed to scheduleAlarm for the cancel to hit.
		Intent intent = new Intent(action);
		if (cls != null) {
			intent.setClass(LightApplication.getInstance(), cls);
		}
		PendingIntent pi = PendingIntent.getBroadcast(LightApplication.getInstance(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) LightApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	
	public static int getTimeOfDayIcon() {
		int iconRes = R.drawable.icon_good_morning;
		long now = System.currentTimeMillis();
		//9:00
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(now);
		c2.set(Calendar.HOUR_OF_DAY, 9);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		//12:00
		Calendar c3 = Calendar.getInstance();
		c3.setTimeInMillis(now);
		c3.set(Calendar.HOUR_OF_DAY, 12);
		c3.set(Calendar.MINUTE, 0);
		c3.set(Calendar.SECOND, 0);
		//14:00
		Calendar c4 = Calendar.getInstance();
		c4.setTimeInMillis(now);
		c4.set(Calendar.HOUR_OF_DAY, 14);
		c4.set(Calendar.MINUTE, 0);
		c4.set(Calendar.SECOND, 0);
		//18:00
		Calendar c5 = Calendar.getInstance();
		c5.setTimeInMillis(now);
		c5.set(Calendar.HOUR_OF_DAY, 18);
		c5.set(Calendar.MINUTE, 0);
		c5.set(Calendar.SECOND, 0);
		//calc
		Calendar cn = Calendar.getInstance();
		cn.setTimeInMillis(now);
		// A time exactly on a boundary is not before it, so it falls into the later band; e.g.
		// 13:30 is past 9:00 and 12:00 but before 14:00 and gets the noon icon.
		if (cn.before(c2)) {
			iconRes = R.drawable.icon_good_morning;
		} else if (cn.before(c3)) {
			iconRes = R.drawable.icon_good_early_noon;
		} else if (cn.before(c4)) {
			iconRes = R.drawable.icon_good_noon;
		} else if (cn.before(c5)) {
			iconRes = R.drawable.icon_good_afternoon;
		} else {
			iconRes = R.drawable.icon_good_evening;
		}
		return iconRes;
	}
	
	public static String getDelayMessage(int hour, int minute) {
		String result = "";
		long now = System.currentTimeMillis();
		//9:00
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(now);
		c2.set(Calendar.HOUR_OF_DAY, 9);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		//12:00
		Calendar c3 = Calendar.getInstance();
		c3.setTimeInMillis(now);
		c3.set(Calendar.HOUR_OF_DAY, 12);
		c3.set(Calendar.MINUTE, 0);
		c3.set(Calendar.SECOND, 0);
		//14:00
		Calendar c4 = Calendar.getInstance();
		c4.setTimeInMillis(now);
		c4.set(Calendar.HOUR_OF_DAY, 14);
		c4.set(Calendar.MINUTE, 0);
		c4.set(Calendar.SECOND, 0);
		//18:00
		Calendar c5 = Calendar.getInstance();
		c5.setTimeInMillis(now);
		c5.set(Calendar.HOUR_OF_DAY, 18);
		c5.set(Calendar.MINUTE, 0);
		c5.set(Calendar.SECOND, 0);
		//calculate
		Calendar cn = Calendar.getInstance();
		cn.setTimeInMillis(now);
		// The alarm time is placed on today's date and keeps now's seconds and milliseconds, so an
		// alarm at exactly 9:00 is never before the 9:00 boundary and gets the early-noon message,
		// while 8:59 gets the morning one.
		cn.set(Calendar.HOUR_OF_DAY, hour);
		cn.set(Calendar.MINUTE, minute);
		if (cn.before(c2)) {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_delay_morning);
		} else if (cn.before(c3)) {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_delay_early_noon);
		} else if (cn.before(c4)) {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_delay_noon);
		} else if (cn.before(c5)) {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_delay_afternoon);
		} else {
			result = LightApplication.getInstance().getString(R.string.alarm_clock_delay_evening);
		}
		return result;
	}	
	
	public static void openUrl(Context context, String url) {
		try {
			Uri uri = Uri.parse(url);	
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);	
			// If starting the activity fails, e.g. when no app handles the URI, the catch shows a
			// short failure toast.
			context.startActivity(intent);		
		} catch (Exception e) {
			String tip = context.getString(R.string.webview_open_failure);
			Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
     * 复制内容到剪贴板
     */
	public static void copyToClipboard(String content) {
        try {
            ClipboardManager clip = (ClipboardManager) LightApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            // The text is used as both the clip label and its content.
            ClipData cd = ClipData.newPlainText(content, content);
            clip.setPrimaryClip(cd);
        } catch (Exception e) {
            LogUtils.logError("Utils", e.toString(), e);
        }
    }
	
	/**
	 * 检测wifi网络是否已经连接
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) LightApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				// Only the type of the active network is checked; no active network returns false.
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 判断当前手机设备是否需要关闭下拉列表
	 */
	public static boolean shouldCloseShade() {
		boolean result = false;
		String model = Build.MODEL;
		// Compares the device model with each listed model, ignoring case, and stops at the first
		// match.
		for (String device : LightConstants.deviceModels) {
			if (device.equalsIgnoreCase(model)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * 行为日志上报
	 */
	public static void reportAction(int actionType, String actionName, String actionValue) {
		// Both report methods also skip reporting when the id equals either of two fixed values.
		String uuid = AppSession.getInstance().getImei();
		//当前正在连接的设备地址不可为空
		//非正式的UUID不可上报
		if (!TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())
				&& !uuid.equals("000000000000000")
				&& !uuid.equals("123456789")) {
			ActionReporter.logAction(SettingsPrefs.getDeviceAddress(), uuid, AppSession.getInstance().getAppVersion(), actionType, actionName, actionValue);
		}
	}
	
	/**
	 * 行为日志上报
	 */
	public static void reportActionNoCheck(int actionType, String actionName, String actionValue) {
		String uuid = AppSession.getInstance().getImei();
		//非正式的UUID不可上报
		if (!uuid.equals("000000000000000")
				&& !uuid.equals("123456789")) {
			ActionReporter.logAction(SettingsPrefs.getDeviceAddress(), uuid, AppSession.getInstance().getAppVersion(), actionType, actionName, actionValue);
		}
	}
	
	/**
	 * 格式化时间,将毫秒转换为分:秒格式
	 */
	public static String formatDuration(int time) {
		// Milliseconds to minutes and seconds, e.g. 125000 gives "02:05"; minutes are not wrapped
		// at 60, so 3700000 gives "61:40".
		int second = time / 1000 % 60;
		String secondTxt = "";
		if (second < 10) {
			secondTxt = "0" + second;
		} else {
			secondTxt = String.valueOf(second);
		}
		int min = time / 1000 / 60;
		String minTxt = "";
		if (min < 10) {
			minTxt = "0" + min;
		} else {
			minTxt = String.valueOf(min);
		}
		return minTxt + ":" + secondTxt;
	}
	
	/**
	 * 按指定质量压缩为JPEG
	 */
	private static byte[] compressBitmap(Bitmap bmp, int quality, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The stream is filled fully before toByteArray, and the bitmap is recycled only
		// afterwards, so callers that still use the bitmap must pass false.
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
		byte[] result = output.toByteArray();
		if (needRecycle) {
			bmp.recycle();
		}
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static String buildTimestampId(String prefix) {
		if (prefix == null) {
			return String.valueOf(System.currentTimeMillis());
		} else {
			// A prefix followed by the current time in milliseconds, so two calls in the same
			// millisecond return the same id.
			return prefix + System.currentTimeMillis();
		}
	}
	
	/**
	 * 构建发送图片到微信朋友圈的请求
	 * @param srcBmp 源图
	 * @param thumbBmp 缩略图,压缩后大小不超过 32K
	 */
    public static SendMessageToWX.Req buildWeChatImageRequest(Bitmap srcBmp, Bitmap thumbBmp) {
    	WXImageObject imgObj = new WXImageObject(srcBmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		//设置缩略图
		int quality = 80;
		byte[] result = null;
		do {	
			// false keeps the thumbnail bitmap alive between passes and after return.
			result = compressBitmap(thumbBmp, quality, false);
			quality = quality - 10;
		}while (result!=null && result.length>1024*32 && quality >= 0);			
		msg.thumbData = result;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTimestampId("img");
		req.message = msg;
		// WXSceneTimeline is the SDK's scene constant for the timeline, as opposed to a chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
     	return req;
    }
    
    /**
     * 获取签名的MD5值
     */
    public static String getSignatureHash() {
    	try {    		
    		// Reads the signatures from the installed APK file itself through the platform's
    		// PackageParser class, reached by reflection.
    		String apkPath = LightApplication.getInstance().getApplicationInfo().publicSourceDir; 
    		Class<?> cls = Class.forName("android.content.pm.PackageParser");
    		Object packageParser = newPackageParser(cls);
    		Object pkg = parsePackage(LightApplication.getInstance(), cls, packageParser, apkPath);
    		
    		Method collectCertificatesMehtod = cls.getMethod("collectCertificates", Class.forName("android.content.pm.PackageParser$Package"), int.class);
    		// collectCertificates must run before mSignatures is read, since the parsed package
    		// only gains its signatures from that call.
    		collectCertificatesMehtod.invoke(packageParser, pkg, PackageManager.GET_SIGNATURES);
    		
    		Field mSignaturesFiled = pkg.getClass().getField("mSignatures");
    		Signature[] mSignatures = (Signature[])mSignaturesFiled.get(pkg);
    		Signature signature = null;
    		if (mSignatures.length>0) {
    			signature = mSignatures[0];
    		} else {
    			signature = null;
    		}
    		if (signature != null) {
    			// Only the first signature is hashed, as the 32-character hex MD5 of its char
    			// string; null is returned when there are no signatures or any reflective step
    			// throws.
    			return Utils.computeMd5Hex(signature.toCharsString());
    		}
    	} catch (Exception e) {
    		Log.e("Utils", e.toString(), e);
    	} 
    	return null;
    }
    
    private static Object newPackageParser(Class<?> cls) throws Exception  {
    	// API 21 and later use the no-argument constructor; earlier levels use the one that takes
    	// a path string.
    	if (android.os.Build.VERSION.SDK_INT >= 21) {
    		Constructor<?> packageParserConstructor = cls.getConstructor();
    		return packageParserConstructor.newInstance();
    	} else {
    		Constructor<?> packageParserConstructor = cls.getConstructor(String.class);
    		return packageParserConstructor.newInstance("");
    	}
    }
    
    private static Object parsePackage(Context context, Class<?> cls, Object packageParser, String apkPath) throws Exception {
    	// The parsePackage signature differs by API level in the same way, so both the method
    	// lookup and its arguments switch on level 21.
    	if (android.os.Build.VERSION.SDK_INT >= 21) {
    		Method pasermPackageMethod = cls.getMethod("parsePackage", File.class, int.class);
    		return pasermPackageMethod.invoke(packageParser, new File(apkPath), 4);
    	} else {
    		Method pasermPackageMethod = cls.getMethod("parsePackage", File.class, String.class, DisplayMetrics.class, int.class);
    		return pasermPackageMethod.invoke(packageParser, new File(apkPath), null, context.getResources().getDisplayMetrics(), 4);
    	}
    }
    
	/**
	 * 提示下载正版
	 */
	public static void showPiracyAlert(final Activity activity) {
		DialogTxt dlg = new DialogTxt(activity, R.style.Time_Theme_dialog);
		dlg.setMessageResId(R.string.apk_piracy_alert_tip);
		dlg.setCompleteText(R.string.apk_piracy_download);
		// Either action ends the activity: tapping opens the download page first, and cancelling
		// finishes it at once.
		dlg.setTapListener(new DialogTxt.TapListener() {
			@Override
			public void onTap() {
				openUrl(activity, "http://www.lightapp.example/download/download.html");
				activity.finish();
			}	
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}			
		});
		dlg.show();
	}
	

	public static boolean isPackageInstalled(String packageName) {
		boolean installed = false;
		PackageManager packageManager = LightApplication.getInstance().getPackageManager();
		// Scans the full installed-package list and compares names ignoring case, so every call
		// queries the package manager again.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		for(PackageInfo pi : pinfo) {
			if (pi.packageName.equalsIgnoreCase(packageName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}
	
}
