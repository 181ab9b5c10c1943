/*
 * Turns server JSON into the app's model objects field by field through JsonUtil, so absent or
 * null fields come out as 0, "" or false instead of throwing. The list parsers read named arrays
 * from a data object and skip entries that are not objects. They return an empty list when the
 * data or the array is missing.
 */
package com.yy.bluetooth.le.wakeuplight.api;

import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.model.Device;
import com.yy.bluetooth.le.wakeuplight.model.Media;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 服务端数据解析
 */
public class ResponseParser {

	public static Coupon parseCoupon(JSONObject json) {
		// Only this parser maps a null object to null; parseDevice and parseMedia return an object
		// filled with defaults instead.
		if (json == null) {
			return null;
		}
		Coupon coupon = new Coupon();
		coupon.couponId = JsonUtil.getInt(json, "couponId");
		coupon.code = JsonUtil.getString(json, "code");
		coupon.discount = JsonUtil.getInt(json, "discount");
		// The time fields are read as longs directly; a missing or non-numeric value gives 0.
		coupon.startTime = json.optLong("startTime");
		coupon.endTime = json.optLong("endTime");
		coupon.isExpired = JsonUtil.getBoolean(json, "isExpired");
		coupon.expiredDay = JsonUtil.getInt(json, "expiredDay");
		return coupon;
	}

	public static Device parseDevice(JSONObject json) {
		Device device = new Device();
		device.model = JsonUtil.getString(json, "model");
		device.modelAlias = JsonUtil.getString(json, "modelAlias");
		device.type = JsonUtil.getInt(json, "type");
		device.discount = JsonUtil.getInt(json, "discount");
		return device;
	}

	/**
	 * data: {"foreplay":[..],"climax":[..],"followup":[..]}
	 */
	public static ArrayList<DelightMusic> parseDelightMusics(JSONObject data) {
		ArrayList<DelightMusic> list = new ArrayList<DelightMusic>();
		// Results are grouped by key in this fixed order, so all foreplay tracks come first, then
		// climax, then followup, whatever order the server writes the keys in.
		for (String type : new String[] { DelightMusic.TYPE_FOREPLAY, DelightMusic.TYPE_CLIMAX, DelightMusic.TYPE_FOLLOWUP }) {
			for (JSONObject json : JsonUtil.getJsonObjectList(data, type)) {
				DelightMusic music = new DelightMusic();
				music.musicId = JsonUtil.getInt(json, "musicId");
				music.musicName = JsonUtil.getString(json, "musicName");
				music.musicUrl = JsonUtil.getString(json, "musicUrl");
				music.updateTime = JsonUtil.getString(json, "updateTime");
				// The type comes from the array the entry was found in, not from any field of the
				// entry.
				music.type = type;
				list.add(music);
			}
		}
		return list;
	}

	/**
	 * data: {"storys":[..]}
	 */
	public static ArrayList<Media> parseMediaList(JSONObject data) {
		ArrayList<Media> list = new ArrayList<Media>();
		for (JSONObject json : JsonUtil.getJsonObjectList(data, "storys")) {
			list.add(parseMedia(json));
		}
		return list;
	}

	public static Media parseMedia(JSONObject json) {
		Media media = new Media();
		media.code = JsonUtil.getString(json, "code");
		media.albumCode = JsonUtil.getString(json, "albumCode");
		media.name = JsonUtil.getString(json, "name");
		media.url = JsonUtil.getString(json, "url");
		media.length = JsonUtil.getString(json, "length");
		media.fileSize = JsonUtil.getString(json, "fileSize");
		media.iconUrl = JsonUtil.getString(json, "iconUrl");
		media.releaseDate = JsonUtil.getString(json, "releaseDate");
		media.isNew = JsonUtil.getBoolean(json, "isNew");
		media.rule = JsonUtil.getString(json, "rule");
		return media;
	}
}
