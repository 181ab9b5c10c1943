/*
 * The override is read again on every getUrl call, so changing the property at runtime redirects
 * later requests; e.g. API.CheckVersion gives the base followed by /CheckVersion.
 */
package com.yy.bluetooth.le.wakeuplight.api;

/**
 * 服务端接口配置
 */
public class APIConfig {

	/**
	 * 服务端地址, 可由系统属性 lightapp.api.url 覆盖
	 */
	public static final String BASE_URL = "https://www.lightapp.example/api";

	/**
	 * 接口, 路径为 BASE_URL/接口名
	 */
	public enum API {
		GetMusics, CheckVersion, CheckDiscount, GetUserCoupon, GetStorys, GetCoupon, GetSleepMusic, UploadActionLog
	}

	public static String getUrl(API api) {
		return System.getProperty("lightapp.api.url", BASE_URL) + "/" + api.name();
	}
}
