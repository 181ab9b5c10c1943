/*
 * Stores a sleep period as a row of the ORMLite table "sleep", with falling-asleep and wake-up
 * times as longs.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 睡眠信息
 * 
 */
@DatabaseTable(tableName = "sleep")
public class SleepInfo implements Serializable {

	/**
	 * Java serialization checks this value, so changing it breaks reading earlier serialized
	 * records.
	 */
	private static final long serialVersionUID = -8467233010784563538L;

	public static final String FIELD_NAME_ID = "id";
	/**
	 * Both time columns default to 0, so a row saved before either time is assigned stores 0 for
	 * it.
	 */
	public static final String FIELD_NAME_SLEEP_TIME = "sleep_time";
	public static final String FIELD_NAME_WAKEUP_TIME = "wakeup_time";

	/**
	 * id
	 */
	@DatabaseField(columnName = FIELD_NAME_ID, dataType = DataType.INTEGER, generatedId = true)
	public int id;

	/**
	 * 入睡时间
	 */
	@DatabaseField(columnName = FIELD_NAME_SLEEP_TIME, dataType = DataType.LONG)
	public long sleepTime = 0;

	/**
	 * 醒来时间
	 */
	@DatabaseField(columnName = FIELD_NAME_WAKEUP_TIME, dataType = DataType.LONG)
	public long wakeupTime = 0;
}
