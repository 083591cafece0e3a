/*
 * Public-field holder for one shop and its voucher entries, each a string map; nothing fills or
 * checks them here.
 */
package com.zalvavan.jiajiabang.models;

import java.util.HashMap;
import java.util.List;

public class VouCherEntity {
	/**
	 * 商城id
	 */
	public int shopId;
	/**
	 * 商城名称
	 */
	public String shopName;
	/**
	 *  商城地址
	 */
	public String shopAddress;
	/**
	 * 商品图片
	 */
	public String goodsImgUrl;
	/**
	 * 代金卷详情
	 */
	public List<HashMap<String, String>> voucherList;

}
