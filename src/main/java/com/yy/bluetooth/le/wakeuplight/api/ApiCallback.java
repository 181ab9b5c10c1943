package com.yy.bluetooth.le.wakeuplight.api;

import org.json.JSONObject;

/**
 * 接口回调, 在主线程执行
 */
public interface ApiCallback {

	void onSuccess(JSONObject response, RequestParams params);

	/**
	 * 网络错误, 非2xx应答, 或应答不是JSON对象
	 */
	void onFailure(int statusCode);
}
