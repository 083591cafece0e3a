package com.zalvavan.jiajiabang.models;

import java.io.Serializable;
import java.util.Date;

/**
 * 首页模块的一项内容(轮播图或活动), 由 BangNiZEntity 手工填充
 */
public class FrontPageModuleContentDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long moduleId;//所属模块
	private Long objectId;//对应对象的ID
	private String title;
	private String imgUrl;
	private String type;
	private String url;
	private Long indexOrder;//排序
	private Long status;
	private Date entrytime;

	public void setId(Long id) {
		this.id = id;
	}
	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setIndexOrder(Long indexOrder) {
		this.indexOrder = indexOrder;
	}
	public void setStatus(Long status) {
		this.status = status;
	}
	public void setEntrytime(Date entrytime) {
		this.entrytime = entrytime;
	}
}
