/*
 * Pairs a normal and a high-definition image file with a bGallery flag that starts false.
 */
package com.zalvavan.jiajiabang.models;

import java.io.File;

/**
 * 图片对象
 *
 */
public class Pic {

	public File	imageFile;	//图片

	public File	hdImageFile;	//高清图片

	public boolean bGallery = false;
}
