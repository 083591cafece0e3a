/*
 * Reads one picture's id, thumbnail URL and two flags from JSON. have_HD and isDev are kept as raw
 * strings, not parsed to booleans, so callers compare their text.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

/**
 * 图片数据
 *
 */
public class PicEntity extends BaseEntity {

	private static final long	serialVersionUID	= 5388898372514081070L;

	public String				imgUrl;												//缩略图

	public int                  pic_id ;											//图片编号

	public String               have_HD ;										//是否有大图

	public String               isDev ;											//是否需要统计流量

	@Override
	public void initWithJson(JSONObject json) {
	    pic_id = json.optInt("pic_id") ;
		imgUrl = json.optString("imgUrl");
		have_HD = json.optString("have_HD") ;
		isDev = json.optString("isDev") ;
	}
}
