/*
 * Records a download as a row of the ORMLite table "download", pairing a download ID string with
 * the name of the downloaded file.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 下载信息
 *
 */
@DatabaseTable(tableName = "download")
public class DownloadInfo implements Serializable {

	/**
	 * Java serialization checks this value, so changing it breaks reading earlier serialized
	 * records.
	 */
	private static final long serialVersionUID = -2080069984941939324L;

	/**
	 * Only these two columns have name constants. The id field has no columnName, so ORMLite names
	 * its column after the field itself.
	 */
	public static final String FIELD_NAME_DOWNLOAD_ID = "download_id";
	public static final String FIELD_NAME_DOWNLOAD_FILE = "download_file";

	/**
	 * id
	 */
	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * 下载ID
	 */
	@DatabaseField(columnName = FIELD_NAME_DOWNLOAD_ID, dataType = DataType.STRING)
	public String downloadId;

	/**
	 * 下载的文件名称
	 */
	@DatabaseField(columnName = FIELD_NAME_DOWNLOAD_FILE, dataType = DataType.STRING)
	public String downloadFile;

}
