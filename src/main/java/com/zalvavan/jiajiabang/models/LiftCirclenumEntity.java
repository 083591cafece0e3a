/*
 * Holds one row of community, family and city values, a sum and a user id, together with the table
 * name and column names used to store it.
 */
package com.zalvavan.jiajiabang.models;

/**
 * 爱心值的表类
 * 
 * @hide
 * 
 */

public class LiftCirclenumEntity {

	public int id;

	public String community_count;

	public int community_num;

	public int family_num;

	public int city_num;

	public String family_count;

	public String city_count;

	/**
	 * sum_count is kept as its own column and is not computed from the other counts here.
	 */
	public int sum_count;

	public String userId;

	public static final String TABLE_NAME = "liftCircle_num";

	public static final String ID = "id";

	public static final String COMMUNITY_COUNT = "community_count";

	public static final String COMMUNITY_NUM = "community_num";

	public static final String FAMILY_NUM = "family_num";

	public static final String CITY_NUM = "city_num";
	
	public static final String FAMILY_COUNT = "family_count";
	
	public static final String CITY_COUNT = "city_count";

	public static final String SUM_COUNT = "sum_count";

	/**
	 * The column name is lowercase "userid" while the field is userId.
	 */
	public static final String USER_ID = "userid";

	/**
	 * Holds eight column names in this order and leaves out ID.
	 */
	public static final String[] fields = { COMMUNITY_COUNT, COMMUNITY_NUM, FAMILY_NUM, CITY_NUM,FAMILY_COUNT,CITY_COUNT, SUM_COUNT, USER_ID };

}
