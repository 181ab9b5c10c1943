/*
 * Holds a parsed server reply's result code and data. isSuccess tests for code 1 and isApkPiracy
 * for code 2, so any other code, including the unset default 0, passes neither.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import org.json.JSONObject;

/**
 * 服务端应答: {"resultCode": int, "data": {...}}
 */
public class ResponseResult {

	public static final int RESULT_SUCCESS = 1;

	/**
	 * 服务端判定为盗版APK
	 */
	public static final int RESULT_APK_PIRACY = 2;

	private int resultCode;

	private JSONObject jsonData;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}

	public boolean isSuccess() {
		return resultCode == RESULT_SUCCESS;
	}

	public boolean isApkPiracy() {
		return resultCode == RESULT_APK_PIRACY;
	}
}
