/*
 * Describes an album as a row of the ORMLite table "media_album". Its type is an integer set to
 * TYPE_SONG (1) or TYPE_STORY (2), and tracks link to it through the code column.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Rows go to the "media_album" table. The code column is what Media.albumCode refers to.
 */
@DatabaseTable(tableName = "media_album")
public class MediaAlbum implements Serializable {

	/**
	 * Java serialization checks this value, so changing it breaks reading earlier serialized
	 * albums.
	 */
	private static final long serialVersionUID = -2044649535185394587L;

	/**
	 * 歌曲
	 */
	public static final int TYPE_SONG = 1;
	
	/**
	 * 故事
	 */
	public static final int TYPE_STORY = 2;
	
	public static final String FIELD_NAME_ID = "id";
	
	public static final String FIELD_NAME_NAME = "name";
	
	public static final String FIELD_NAME_CODE = "code";
	
	/**
	 * The type column is an INTEGER, expected to be TYPE_SONG or TYPE_STORY, but any int is
	 * accepted.
	 */
	public static final String FIELD_NAME_TYPE = "type";
	
	public static final String FIELD_NAME_ICON_URL = "icon_url";
	
	/**
	 * The new-item count is a stored integer that defaults to 0 and is not computed from the media
	 * rows.
	 */
	public static final String FIELD_NAME_NEW_COUNT = "new_count";

	/**
	 * id
	 */
	@DatabaseField(columnName = FIELD_NAME_ID, dataType = DataType.INTEGER, generatedId = true)
	public int id;

	/**
	 * 专辑名称
	 */
	@DatabaseField(columnName = FIELD_NAME_NAME, dataType = DataType.STRING)
	public String name;
	
	/**
	 * 专辑唯一标识
	 */
	@DatabaseField(columnName = FIELD_NAME_CODE, dataType = DataType.STRING)
	public String code;
	
	/**
	 * 专辑icon
	 */
	@DatabaseField(columnName = FIELD_NAME_ICON_URL, dataType = DataType.STRING)
	public String iconUrl;
	
	/**
	 * 专辑分类
	 */
	@DatabaseField(columnName = FIELD_NAME_TYPE, dataType = DataType.INTEGER)
	public int type;
	
	/**
	 * 新更新个数
	 */
	@DatabaseField(columnName = FIELD_NAME_NEW_COUNT, dataType = DataType.INTEGER)
	public int newCount;
}
