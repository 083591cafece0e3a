/*
 * Parses a budget summary: two top-level strings, then get, pay and dateline strings for each of
 * four periods, today, week, month and year, each read from its own nested object. The four blocks
 * are independent, so any subset of periods may be present.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class HouseKeeperEntity extends BaseEntity {

	private static final long	serialVersionUID	= -1099663340286374364L;

	public String				budget;

	public String				budget_over;

	public String				dayGet;

	public String				dayPay;

	public String				dayDateline;

	public String				weekGet;

	public String				weekPay;

	public String				weekDateline;

	public String				monthGet;

	public String				monthPay;

	public String				monthDateline;

	public String				yearGet;

	public String				yearPay;

	public String				yearDateline;

	@Override
	public void initWithJson(JSONObject json) {

		budget = json.optString("budget");

		budget_over = json.optString("budget_over");

		// Each period block is optional; when its object is absent, that period's three fields
		// stay null, unlike budget and budget_over, which optString always sets to a non-null
		// value.
		JSONObject today = json.optJSONObject("today");
		if (today != null) {
			dayGet = today.optString("get");
			dayPay = today.optString("pay");
			dayDateline = today.optString("dateline");
		}

		JSONObject week = json.optJSONObject("week");
		if (week != null) {
			weekGet = week.optString("get");
			weekPay = week.optString("pay");
			weekDateline = week.optString("dateline");
		}

		JSONObject month = json.optJSONObject("month");
		if (month != null) {
			monthGet = month.optString("get");
			monthPay = month.optString("pay");
			monthDateline = month.optString("dateline");
		}

		JSONObject year = json.optJSONObject("year");
		if (year != null) {
			yearGet = year.optString("get");
			yearPay = year.optString("pay");
			yearDateline = year.optString("dateline");
		}

	}

}
