/*
 * Holds one goods row together with the table name and column names used to store it. The fields
 * array holds the seven column names other than ID.
 */
package com.zalvavan.jiajiabang.models;

public class GoodsEntity {
	public int		id;

	public String	goodsid;

	public String	goodsname;

	public String	shopname;

	public String	imageurl;

	public String	originalprice;

	public String	goodsprice;
	
	public String	goodsType;
	
	public static final String TABLE_NAME = "goods";

	public static final String ID = "id";

	public static final String GOODS_ID = "goodsid";

	public static final String GOODS_NAME = "goodsname";

	public static final String SHOP_NAME = "shopname";

	public static final String IMAGE_URL = "imageurl";

	public static final String ORI_PRICE = "originalprice";

	public static final String GOODS_PRICE = "goodsprice";
	
	public static final String GOODS_TYPE = "goodstype";

	/**
	 * Order is goods id, name, shop, image, original price, price, then type; ID is left out, so
	 * code iterating fields never touches the id column.
	 */
	public static final String[] fields = { GOODS_ID, GOODS_NAME, SHOP_NAME, IMAGE_URL, ORI_PRICE, GOODS_PRICE ,GOODS_TYPE };

}
