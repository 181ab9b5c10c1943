/*
 * Stores a single "next show time" as a long in the ORMLite table "time_info".
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The table has just the generated id and the next_show_time column.
 */
@DatabaseTable(tableName = "time_info")
public class TimeInfo implements Serializable {
	/**
	 * Java serialization checks this value, so changing it breaks reading earlier serialized
	 * records.
	 */
	private static final long serialVersionUID = -6831270256334219315L;

	public static final String FIELD_NAME_ID = "id";
	/**
	 * The next_show_time column holds a raw long that stays 0 until it is assigned.
	 */
	public static final String FIELD_NAME_NEXT_SHOW_TIME = "next_show_time";

	/**
	 * id
	 */
	@DatabaseField(columnName = FIELD_NAME_ID, dataType = DataType.INTEGER, generatedId = true)
	public int id;

	/**
	 * 下次显示时间
	 */
	@DatabaseField(columnName = FIELD_NAME_NEXT_SHOW_TIME, dataType = DataType.LONG)
	public long nextShowTime;
}
