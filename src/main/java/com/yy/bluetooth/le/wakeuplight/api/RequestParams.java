/*
 * Collects form fields in insertion order and serializes them URL-encoded as key=value pairs
 * joined by '&'. A null String value is dropped in put, so toString never encodes null.
 */
package com.yy.bluetooth.le.wakeuplight.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数, 以表单提交; 值为null的参数不发送
 */
public class RequestParams {

	private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	public void put(String key, int value) {
		params.put(key, String.valueOf(value));
	}

	/**
	 * application/x-www-form-urlencoded
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The separator goes only between pairs, so {a=1, b="x y"} gives a=1&b=x+y.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return sb.toString();
	}
}
