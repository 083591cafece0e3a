/*
 * Parses only resultStatus from the Alipay result string.
 */
package com.zalvavan.jiajiabang.alipay;

/**
 * 支付宝返回的结果串: resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

	private String resultStatus;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String param : rawResult.split(";")) {
			if (param.startsWith("resultStatus=")) {
				// For "resultStatus={9000}", the part after "=" loses its braces, leaving "9000".
				resultStatus = param.substring("resultStatus=".length()).replace("{", "").replace("}", "");
			}
		}
	}

	/**
	 * 9000 支付成功, 8000 处理中, 其他为失败或取消; 解析不出时为 0
	 */
	public int getResult() {
		try {
			// A null status, from null input or from a string with no such field, also gives 0.
			return Integer.parseInt(resultStatus);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
