package com.zalvavan.jiajiabang.albums;

/**
 * 用来存放相册基本信息的实体类
 */
public class Album {
	/** 相册名称 **/
	public String	mName;

	/** 照片数量 **/
	public String	mNum;

	/** 封面照片url **/
	public String	mCoverUrl;
}
