/*
 * Collects the order number, goods name, description and amount for one Alipay payment. It renders
 * them, with a fixed service, payment type, charset and notify URL, as one order string.
 */
package com.zalvavan.jiajiabang.alipay;

import com.zalvavan.jiajiabang.asynchttp.HttpClientConfig;

/**
 * 支付宝订单信息: toString() 给出 key="value"&... 形式的订单串, PayJiaJiaBang 在其后拼上 sign 和 sign_type。
 */
public class PayOrderInfo {

	// 代码中没有商户的 PID、收款账号和 RSA 私钥, 这里留空
	private static final String PARTNER = "";
	private static final String SELLER = "";

	private String orderNo;
	private String goodsName;
	private String goodsDes;
	private float totalFee;

	public PayOrderInfo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public void setGoodsDes(String goodsDes) {
		this.goodsDes = goodsDes;
	}

	public float getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(float totalFee) {
		this.totalFee = totalFee;
	}

	public String getSellerId() {
		return SELLER;
	}

	public String getPartner() {
		return PARTNER;
	}

	/**
	 * 订单串的签名。没有私钥, 无法签名, 返回空串。
	 */
	public String getSign() {
		return "";
	}

	@Override
	public String toString() {
		// Every value is wrapped in double quotes and joined with "&". An unset name or
		// description prints as null. totalFee goes through Float.toString, so 12.5f gives "12.5"
		// and 0.01f gives "0.01".
		return "partner=\"" + PARTNER + "\""
				+ "&seller_id=\"" + SELLER + "\""
				+ "&out_trade_no=\"" + orderNo + "\""
				+ "&subject=\"" + goodsName + "\""
				+ "&body=\"" + goodsDes + "\""
				+ "&total_fee=\"" + totalFee + "\""
				+ "&notify_url=\"" + HttpClientConfig.BASE_URL_PAY_ALINOTIFY + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"";
	}
}
