/*
 * Holds one response's status fields and a list of parsed rows. initData builds each row by
 * reflection. It creates a new object of the template's runtime class, then copies JSON values
 * into the fields whose names match keys. This covers the fields declared by that class and by
 * each superclass below this one.
 */
package com.zalvavan.jiajiabang.asynchttp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次请求的结果: 返回码、提示信息、游标, 以及按模板实体解析出的数据行。
 * 每一行是模板所属子类的新实例, 子类的字段名即 JSON 的键名。
 */
public class HttpHandlerMessageBaseEntity {

	private int resultCode;

	private String resultMsg;

	private int previousCursor;

	private int nextCursor;

	private List<Object> data = new ArrayList<Object>();

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public int getPreviousCursor() {
		return previousCursor;
	}

	public void setPreviousCursor(int previousCursor) {
		this.previousCursor = previousCursor;
	}

	public int getNextCursor() {
		return nextCursor;
	}

	public void setNextCursor(int nextCursor) {
		this.nextCursor = nextCursor;
	}

	public List<Object> getData() {
		return data;
	}

	/**
	 * 把 data 数组的每个对象解析为模板类的一个新实例, 结果放入新的列表。
	 */
	public void initData(JSONArray jsonArray, HttpHandlerMessageBaseEntity template) throws JSONException {
		// Rows go into a local list that replaces data only at the end, so a JSONException leaves
		// the previous rows in place.
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject item = jsonArray.optJSONObject(i);
			// Elements that are not JSON objects are skipped, so the row count can be lower than
			// the array length.
			if (item == null) {
				continue;
			}
			HttpHandlerMessageBaseEntity row;
			try {
				// Needs an accessible no-argument constructor in the template's class; otherwise
				// the call fails here with JSONException.
				row = template.getClass().newInstance();
			} catch (Exception e) {
				throw new JSONException("cannot create " + template.getClass().getName());
			}
			// Stops before this base class, so resultCode, resultMsg and the cursors are never set
			// from a row. A plain HttpHandlerMessageBaseEntity template gives rows with no fields
			// filled.
			for (Class<?> c = template.getClass(); c != HttpHandlerMessageBaseEntity.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					// Static fields and absent keys are skipped, which leaves the field at its
					// constructor value.
					if (!Modifier.isStatic(field.getModifiers()) && item.has(field.getName())) {
						setField(row, field, item);
					}
				}
			}
			rows.add(row);
		}
		data = rows;
	}

	private static void setField(Object row, Field field, JSONObject item) throws JSONException {
		String key = field.getName();
		Class<?> type = field.getType();
		Object value;
		if (type == int.class || type == Integer.class) {
			// The opt getters coerce values. "12" becomes 12, while a value like "abc" gives 0 for
			// whole numbers, false for booleans and NaN for floats and doubles.
			value = item.optInt(key);
		} else if (type == long.class || type == Long.class) {
			value = item.optLong(key);
		} else if (type == double.class || type == Double.class) {
			value = item.optDouble(key);
		} else if (type == float.class || type == Float.class) {
			value = (float) item.optDouble(key);
		} else if (type == boolean.class || type == Boolean.class) {
			value = item.optBoolean(key);
		} else if (type == JSONObject.class) {
			value = item.optJSONObject(key);
		} else if (type == JSONArray.class) {
			value = item.optJSONArray(key);
		} else if (type == String.class) {
			value = item.optString(key);
		} else {
			// Fields of any other type, such as lists or nested entities, are left as they are.
			return;
		}
		try {
			// Lets private fields of subclasses be written.
			field.setAccessible(true);
			field.set(row, value);
		} catch (IllegalAccessException e) {
			throw new JSONException("cannot set " + key);
		}
	}
}
