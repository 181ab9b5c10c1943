/*
 * Describes one music entry as a row of the ORMLite table "delight_music". Its type column holds
 * one of three string tags. The isDefault flag exists only in memory, because it has no column.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Rows go to the "delight_music" table, and the ORMLite annotation on each field maps it to its
 * column.
 */
@DatabaseTable(tableName = "delight_music")
public class DelightMusic implements Serializable {

	/**
	 * Java serialization checks this value, so changing it breaks reading previously serialized
	 * entries.
	 */
	private static final long serialVersionUID = -5495433260413331733L;

	/**
	 * id
	 */
	public static final String FIELD_NAME_ID = "id";

	/**
	 * music_id
	 */
	public static final String FIELD_NAME_MUSIC_ID = "music_id";

	/**
	 * music_name
	 */
	public static final String FIELD_NAME_MUSIC_NAME = "music_name";

	/**
	 * music_url
	 */
	public static final String FIELD_NAME_MUSIC_URL = "music_url";

	
	/**
	 * music_store_path
	 */
	public static final String FIELD_NAME_MUSIC_STORE_PATH = "store_path";

	/**
	 * These three tags are meant for the type column, but that column is a free String, so nothing
	 * here rejects other values.
	 */
	public static final String TYPE_CLIMAX = "climax";
	public static final String TYPE_FOREPLAY = "foreplay";
	public static final String TYPE_FOLLOWUP = "followup";
	/**
	 * type
	 */
	public static final String FIELD_NAME_TYPE = "type";

	/**
	 * update_time
	 */
	public static final String FIELD_NAME_UPDATE_TIME = "update_time";
	
	/**
	 * id
	 */
	@DatabaseField(columnName = FIELD_NAME_ID, dataType = DataType.INTEGER, generatedId = true)
	public int id;
	
	
	/**
	 * music_id
	 */
	@DatabaseField(columnName = FIELD_NAME_MUSIC_ID, dataType = DataType.INTEGER)
	public int musicId;


	/**
	 * music_name
	 */
	@DatabaseField(columnName = FIELD_NAME_MUSIC_NAME, dataType = DataType.STRING)
	public String musicName;
	
	/**
	 * music_url
	 */
	@DatabaseField(columnName = FIELD_NAME_MUSIC_URL, dataType = DataType.STRING)
	public String musicUrl;
	
	/**
	 * music_store_path
	 */
	@DatabaseField(columnName = FIELD_NAME_MUSIC_STORE_PATH, dataType = DataType.STRING)
	public String musicStorePath;

	/**
	 * type
	 */
	@DatabaseField(columnName = FIELD_NAME_TYPE, dataType = DataType.STRING)
	public String type;
	
	/**
	 * update_time
	 */
	@DatabaseField(columnName = FIELD_NAME_UPDATE_TIME, dataType = DataType.STRING)
	public String updateTime;
	
	public boolean isDefault = false;
}
