/*
 * Describes one track as a row of the ORMLite table "media". The FIELD_NAME_* constants match the
 * columnName values. Tracks point to their album through albumCode, a string, rather than through
 * a foreign key. Length, file size and release date are stored as strings, so database ordering on
 * them is textual: "9" sorts after "10". The isNew, share and hasPlay flags all default to false.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Rows go to the "media" table, and each persisted field declares its column name and data type
 * explicitly.
 */
@DatabaseTable(tableName = "media")
public class Media implements Serializable {

	/**
	 * Java serialization checks this value, so changing it breaks reading earlier serialized
	 * tracks.
	 */
	private static final long serialVersionUID = -8175905441593294746L;

	public static final String FIELD_NAME_ID = "id";
	
	public static final String FIELD_NAME_NAME = "name";
	
	/**
	 * "code" is described as the track's unique identifier, but the annotation adds no unique
	 * constraint, so duplicates are not rejected by the schema.
	 */
	public static final String FIELD_NAME_CODE = "code";
	
	/**
	 * "album_code" holds the code of a MediaAlbum row as a string. Matching is done by value and
	 * is not enforced as a foreign key.
	 */
	public static final String FIELD_NAME_ALBUM_CODE = "album_code";
	
	public static final String FIELD_NAME_URL = "url";
	
	/**
	 * Length and file size are STRING columns, so any numeric comparison must parse them first.
	 */
	public static final String FIELD_NAME_LENGTH = "length";
	
	public static final String FIELD_NAME_FILE_SIZE = "file_size";
	
	public static final String FIELD_NAME_RULE = "rule";
	
	public static final String FIELD_NAME_IS_NEW = "is_new";
	
	/**
	 * The release date is also a STRING column, and no format is enforced here.
	 */
	public static final String FIELD_NAME_RELEASE_DATE = "release_date";
	
	public static final String FIELD_NAME_ICON_URL = "icon_url";
	
	/**
	 * "store_path" is a local file path that can be empty while only the url is known.
	 */
	public static final String FIELD_NAME_STORE_PATH = "store_path";
	
	public static final String FIELD_NAME_SHARE = "share";

	/**
	 * 是否播放过
	 */
	public static final String FIELD_NAME_HAS_PLAY = "has_play";
	
	/**
	 * id
	 */
	@DatabaseField(columnName = FIELD_NAME_ID, dataType = DataType.INTEGER, generatedId = true)
	public int id;

	/**
	 * 音乐名称
	 */
	@DatabaseField(columnName = FIELD_NAME_NAME, dataType = DataType.STRING)
	public String name;
	
	/**
	 * 音乐唯一标识
	 */
	@DatabaseField(columnName = FIELD_NAME_CODE, dataType = DataType.STRING)
	public String code;
	
	/**
	 * 音乐所属专辑code
	 */
	@DatabaseField(columnName = FIELD_NAME_ALBUM_CODE, dataType = DataType.STRING)
	public String albumCode;
	
	/**
	 * 音乐url
	 */
	@DatabaseField(columnName = FIELD_NAME_URL, dataType = DataType.STRING)
	public String url;
	
	/**
	 * 音乐长度
	 */
	@DatabaseField(columnName = FIELD_NAME_LENGTH, dataType = DataType.STRING)
	public String length;
	
	/**
	 * 音乐文件大小
	 */
	@DatabaseField(columnName = FIELD_NAME_FILE_SIZE, dataType = DataType.STRING)
	public String fileSize;
	
	/**
	 * 音乐播放规则
	 */
	@DatabaseField(columnName = FIELD_NAME_RULE, dataType = DataType.STRING)
	public String rule;
	
	/**
	 * 是否是NEW
	 */
	@DatabaseField(columnName = FIELD_NAME_IS_NEW, dataType = DataType.BOOLEAN)
	public boolean isNew = false;
	
	/**
	 * 是否可以分享 
	 */
	@DatabaseField(columnName = FIELD_NAME_SHARE, dataType = DataType.BOOLEAN)
	public boolean share = false;
	
	/**
	 * 发表时间 
	 */
	@DatabaseField(columnName = FIELD_NAME_RELEASE_DATE, dataType = DataType.STRING)
	public String releaseDate;
	
	/**
	 * 歌曲小图标Url 
	 */
	@DatabaseField(columnName = FIELD_NAME_ICON_URL, dataType = DataType.STRING)
	public String iconUrl;
	
	/**
	 * 歌曲本地存放路径
	 */
	@DatabaseField(columnName = FIELD_NAME_STORE_PATH, dataType = DataType.STRING)
	public String storePath;

	/**
	 * 是否播放过
	 */
	@DatabaseField(columnName = FIELD_NAME_HAS_PLAY, dataType = DataType.BOOLEAN)
	public boolean hasPlay = false;
}
