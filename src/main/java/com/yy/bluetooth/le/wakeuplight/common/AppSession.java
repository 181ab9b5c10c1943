/*
 * Keeps process-wide app state in one lazily created instance: version info, device id, a shared
 * thread pool, a coupon, a story setting and a flag. It also wraps the WeChat SDK. registerWxApi
 * must run before sendWxRequest, which sends a request and stores the caller's callback.
 * notifyCallback later routes a numeric result code to that stored callback.
 */
package com.yy.bluetooth.le.wakeuplight.common;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.model.Coupon;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppSession {
	private static AppSession instance;

	/**
	 * Receives the outcome of the last request sent through sendWxRequest, dispatched by
	 * notifyCallback.
	 */
	public interface ResultCallback {
		public void onCancel();

		public void onSuccess();

		public void onError();
	}

	private String appVersion = "";
	private int appVersionCode = 0;
	private String imei;

	private IWXAPI wxApi;
	private ResultCallback callback;
	/**
	 * A cached pool creates threads on demand and reuses idle ones, so callers share threads
	 * instead of each creating their own.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private Coupon coupon;

	private int storySettingType = 0;

	private boolean hasHandlerPiracy = false;

	private AppSession() {
	}

	/**
	 * Synchronized so that two threads calling this for the first time at once still create only
	 * one instance.
	 */
	public static synchronized AppSession getInstance() {
		if (instance == null) {
			instance = new AppSession();
		}
		return instance;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String mAppVersion) {
		this.appVersion = mAppVersion;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(int mAppVersionCode) {
		this.appVersionCode = mAppVersionCode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImei() {
		return imei;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public int getStorySettingType() {
		return storySettingType;
	}

	public void setStorySettingType(int mStorySettingType) {
		this.storySettingType = mStorySettingType;
	}

	/**
	 * Binds the API to the application context and returns registerApp's result; until this runs,
	 * sendWxRequest does nothing.
	 */
	public boolean registerWxApi() {
		wxApi = WXAPIFactory.createWXAPI(LightApplication.getInstance(), "YOUR_WECHAT_APP_ID",
				true);
		return wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	public void unregisterWxApi() {
		if (wxApi != null) {
			wxApi.unregisterApp();
		}
	}

	public IWXAPI getWxApi() {
		return wxApi;
	}

	/**
	 * Does nothing if the API is not registered or req is null. The callback is replaced only when
	 * a request is actually sent, so results go to the most recent sender.
	 */
	public void sendWxRequest(ResultCallback listener,
			SendMessageToWX.Req req) {
		if ((wxApi != null) && (req != null)) {
			callback = listener;
			wxApi.sendReq(req);
		}
	}

	/**
	 * Codes map 1 to success, 2 to error and 3 to cancel; other codes or a missing callback are
	 * ignored. The callback is kept after dispatch, so a repeated code reaches it again.
	 */
	public void notifyCallback(int type) {
		if (callback != null) {
			switch (type) {
			case 1:
				callback.onSuccess();
				break;
			case 2:
				callback.onError();
				break;
			case 3:
				callback.onCancel();
				break;
			default:
				break;
			}
		}
	}

	public boolean hasHandlerPiracy() {
		return hasHandlerPiracy;
	}

	public void setHasHandlerPiracy(boolean hasHandlerPiracy) {
		this.hasHandlerPiracy = hasHandlerPiracy;
	}

}
