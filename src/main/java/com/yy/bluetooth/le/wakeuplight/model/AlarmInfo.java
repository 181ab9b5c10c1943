/*
 * Describes one alarm as a row of the ORMLite table "alarm". Each FIELD_NAME_* constant is the
 * same string as a field's columnName, so query code can name columns through these constants
 * instead of literals. A new instance starts enabled at 06:30 with brightness 50, delay 5 and
 * volume 50, while musicName starts as null.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 闹钟信息
 *
 */
@DatabaseTable(tableName = "alarm")
public class AlarmInfo implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes previously serialized alarms
	 * unreadable.
	 */
	private static final long serialVersionUID = -1335389408133725260L;

	/**
	 * The id column is generated by the database on insert, so a new object keeps id 0 until it
	 * has been created.
	 */
	public static final String FIELD_NAME_ID = "id";
	public static final String FIELD_NAME_TAG = "tag";
	/**
	 * The days column is a plain string with an empty default, and no day format is enforced here.
	 */
	public static final String FIELD_NAME_DAYS = "days";
	public static final String FIELD_NAME_HOUR = "hour";
	public static final String FIELD_NAME_MINUTE = "minute";
	public static final String FIELD_NAME_BRIGHT = "bright";
	public static final String FIELD_NAME_DELAY = "delay";
	public static final String FIELD_NAME_VOLUME = "volume";
	public static final String FIELD_NAME_MUSIC = "music";
	/**
	 * The "open" column stores the isOpen flag, which is true for every newly built alarm.
	 */
	public static final String FIELD_NAME_OPEN = "open";
	/**
	 * Unlike music, which defaults to "", the music_name field has no initializer, so it reads as
	 * null until it is set.
	 */
	public static final String FIELD_NAME_MUSIC_NAME = "music_name";

	/**
	 * ID
	 */
	@DatabaseField(columnName = FIELD_NAME_ID, dataType = DataType.INTEGER, generatedId = true)
	public int id;

	/**
	 * tag
	 */
	@DatabaseField(columnName = FIELD_NAME_TAG, dataType = DataType.STRING)
	public String tag = "";

	/**
	 * days
	 */
	@DatabaseField(columnName = FIELD_NAME_DAYS, dataType = DataType.STRING)
	public String days = "";

	/**
	 * hour 0-23
	 */
	@DatabaseField(columnName = FIELD_NAME_HOUR, dataType = DataType.INTEGER)
	public int hour = 6;

	/**
	 * minute 0-59
	 */
	@DatabaseField(columnName = FIELD_NAME_MINUTE, dataType = DataType.INTEGER)
	public int minute = 30;

	/**
	 * bright
	 */
	@DatabaseField(columnName = FIELD_NAME_BRIGHT, dataType = DataType.INTEGER)
	public int bright = 50;

	/**
	 * delay
	 */
	@DatabaseField(columnName = FIELD_NAME_DELAY, dataType = DataType.INTEGER)
	public int delay = 5;

	/**
	 * volume
	 */
	@DatabaseField(columnName = FIELD_NAME_VOLUME, dataType = DataType.INTEGER)
	public int volume = 50;

	/**
	 * 选择的音乐地址
	 */
	@DatabaseField(columnName = FIELD_NAME_MUSIC, dataType = DataType.STRING)
	public String music = "";

	/**
	 * 选择的音乐名称
	 */
	@DatabaseField(columnName = FIELD_NAME_MUSIC_NAME, dataType = DataType.STRING)
	public String musicName;

	/**
	 * 闹钟是否打开
	 */
	@DatabaseField(columnName = FIELD_NAME_OPEN, dataType = DataType.BOOLEAN)
	public boolean isOpen = true;

}
