/*
 * Plain serializable holder for a device model, its alias, a promotion type and a discount, with
 * no database mapping.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import java.io.Serializable;

public class Device implements Serializable {

	private static final long serialVersionUID = -357772622561366828L;
	
	/**
	 * These are the values expected in type: 1 for a first purchase and 2 for a repeat purchase.
	 */
	public static final int TYPE_FIRST = 1;
	public static final int TYPE_MOST = 2;
	
	/**
	 * 设备别名
	 */
	public String modelAlias;
	
	/**
	 * 设备型号
	 */
	public String model;
	
	
	/**
	 * 活动类型, 1为首次购买, 2为反复购买
	 */
	public int type;
	
	/**
	 * 折扣,如85折
	 */
	public int discount;
	
	
}
