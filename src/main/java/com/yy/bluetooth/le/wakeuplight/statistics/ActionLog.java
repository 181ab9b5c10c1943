/*
 * Maps one recorded user action to a row of the ORMLite table action_log. Each row holds a device
 * address, a numeric type, a name, a value, a millisecond timestamp with its yyyy-MM-dd date
 * string, an app version name and a uuid.
 */
package com.yy.bluetooth.le.wakeuplight.statistics;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "action_log")
public class ActionLog implements Serializable {

    /**
     * With generatedId, the database assigns this on insert, so a new object holds 0 until it is
     * saved.
     */
    @DatabaseField(columnName = "id", dataType = DataType.INTEGER, generatedId = true)
    public int actionId;

    @DatabaseField(columnName = "mac_address", dataType = DataType.STRING)
    public String macAddress;

    /**
     * When uploading, ActionReporter sends 1, 2 and 3 as PageView, Click and Event.
     */
    @DatabaseField(columnName = "action_type", dataType = DataType.INTEGER)
    public int actionType;

    @DatabaseField(columnName = "action_name", dataType = DataType.STRING)
    public String actionName;

    @DatabaseField(columnName = "action_value", dataType = DataType.STRING)
    public String actionValue;

    /**
     * Filled from System.currentTimeMillis by ActionReporter.logAction.
     */
    @DatabaseField(columnName = "action_time", dataType = DataType.LONG)
    public long actionTime;

    @DatabaseField(columnName = "action_date", dataType = DataType.STRING)
    public String actionDate;

    @DatabaseField(columnName = "version_name", dataType = DataType.STRING)
    public String versionName;

    @DatabaseField(columnName = "uuid", dataType = DataType.STRING)
    public String uuid;
}
