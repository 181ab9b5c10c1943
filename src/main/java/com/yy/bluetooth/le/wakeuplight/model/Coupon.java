/*
 * Describes a coupon as a row of the ORMLite table "coupon", with column names exposed as
 * FIELD_NAME_* constants. The class has no methods, so nothing here keeps isExpired or expiredDay
 * consistent with startTime and endTime.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 优惠券
 *
 */
@DatabaseTable(tableName = "coupon")
public class Coupon implements Serializable {
	
	/**
	 * Java serialization checks this value, so changing it breaks reading coupons that were
	 * serialized earlier.
	 */
	private static final long serialVersionUID = -1050667605920081186L;
	
	/**
	 * The "id" column is the local generated key, while "coupon_id" holds a separate couponId
	 * value, so the two must not be confused in queries.
	 */
	public static final String FIELD_NAME_ID = "id";
	public static final String FIELD_NAME_COUPON_ID = "coupon_id";
	public static final String FIELD_NAME_CODE = "code";
	/**
	 * The discount is stored as an integer column, not a fraction.
	 */
	public static final String FIELD_NAME_DISCOUNT = "discount"; 
	/**
	 * Both time columns hold raw long values, and their unit is not fixed by this class.
	 */
	public static final String FIELD_NAME_START_TIME = "start_time";
	public static final String FIELD_NAME_END_TIME = "end_time";
	/**
	 * This is a stored flag rather than one computed from endTime, so it changes only when the
	 * field is written and the row is saved.
	 */
	public static final String FIELD_NAME_IS_EXPIRED = "is_expired";
	/**
	 * The days-left count is also stored rather than derived, so it can go stale unless it is
	 * rewritten.
	 */
	public static final String FIELD_NAME_EXPIRED_DAY = "expired_day";
	


	/**
     * id
     */
  	@DatabaseField(columnName = FIELD_NAME_ID, dataType = DataType.INTEGER, generatedId = true)
  	public int  id;
  	
	/**
     * 优惠券Id
     */
  	@DatabaseField(columnName = FIELD_NAME_COUPON_ID, dataType = DataType.INTEGER)
  	public int  couponId;
	
	/**
     * 优惠券码 
     */
  	@DatabaseField(columnName = FIELD_NAME_CODE, dataType = DataType.STRING)
  	public String  code;
  	
  	/**
     * 折扣,如85折
     */
  	@DatabaseField(columnName = FIELD_NAME_DISCOUNT, dataType = DataType.INTEGER)
  	public int  discount;

  	/**
     * 优惠券开始时间
     */
  	@DatabaseField(columnName = FIELD_NAME_START_TIME, dataType = DataType.LONG)
  	public long  startTime;
  	
  	/**
     * 优惠券结束时间
     */
  	@DatabaseField(columnName = FIELD_NAME_END_TIME, dataType = DataType.LONG)
  	public long  endTime;
  	
  	/**
     * 优惠券是否过期
     */
  	@DatabaseField(columnName = FIELD_NAME_IS_EXPIRED, dataType = DataType.BOOLEAN)
  	public boolean isExpired;
  	
  	/**
     * 优惠券还有几天过期
     */
  	@DatabaseField(columnName = FIELD_NAME_EXPIRED_DAY, dataType = DataType.INTEGER)
  	public int expiredDay;
}
