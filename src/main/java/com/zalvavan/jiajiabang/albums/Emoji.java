/*
 * Holds one emoji's resource id, character text and name.
 */
package com.zalvavan.jiajiabang.albums;

/**
 * 表情类
 */
public class Emoji {
	
	public int resid;
	
	public String character;
	
	public String faceName;			//表情名字
}
