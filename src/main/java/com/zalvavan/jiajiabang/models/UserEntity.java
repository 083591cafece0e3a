/*
 * Holds a user's profile, filled from a JSON object by initWithJson and also reachable through
 * public fields or getter and setter pairs. Every field is a String, including flags and ids, and
 * each key absent from the JSON becomes an empty string. The session id and shop fields are not
 * read from JSON, so they keep whatever was last assigned, or null.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class UserEntity extends BaseEntity{
	private static final long serialVersionUID = -8393625619041948653L;
	public String nickname;
	public String face;
	public String token;
	public String telNumber;
	public String userNum;
	public String isSign;
	public String flag;
	public String uid;
	public String isF;
	public String markName;
	public String username;

	public String smallFace;
	public String num;
	public String signature;
	public String address;
	public String cityName;
	public String communityName;
	/**
	 * Set only through setSessionId or direct assignment; initWithJson never touches it.
	 */
	public String sessionId;
	/**
	 * 是否是店铺管理员，1是管理员
	 */
	public String isShopManage;
	/**
	 * 店铺id
	 */
	public String shopId;
	
	/**
	 * Overwrites every parsed field on each call, so calling it again replaces the profile but
	 * keeps sessionId, isShopManage and shopId as they were.
	 */
	@Override
	public void initWithJson(JSONObject content) {
		nickname = content.optString("nickname");
		face = content.optString("face");
		token = content.optString("token");
		telNumber = content.optString("telNumber");
		userNum = content.optString("userNum");
		isSign = content.optString("isSign");
		flag = content.optString("flag");
		// The uid field comes from the user_id key, not uid, so a reply carrying only uid leaves
		// this empty.
		uid = content.optString("user_id");
		isF = content.optString("isF");
		markName = content.optString("markName");
		username = content.optString("username");
		// smallFace reads the same face key as face, so right after parsing the two hold equal
		// values until a setter changes one.
		smallFace = content.optString("face");
		num = content.optString("num");
		signature = content.optString("signature");
		address = content.optString("address");
		cityName = content.optString("cityName");
		communityName = content.optString("communityName");
	}
	
	/**
	 * The accessors below read and write the public fields directly, with no null checks or
	 * conversion, so direct field access and the accessors are interchangeable.
	 */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTelNumber() {
		return telNumber;
	}

	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}

	public String getUserNum() {
		return userNum;
	}

	public void setUserNum(String userNum) {
		this.userNum = userNum;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getIsSign() {
		return isSign;
	}

	public void setIsSign(String isSign) {
		this.isSign = isSign;
	}

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getIsF() {
		return isF;
	}
	public void setIsF(String isF) {
		this.isF = isF;
	}
	public String getMarkName() {
		return markName;
	}
	public void setMarkName(String markName) {
		this.markName = markName;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getSmallFace() {
		return smallFace;
	}
	public void setSmallFace(String smallFace) {
		this.smallFace = smallFace;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCommunityName() {
		return communityName;
	}
	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * isShopManage and shopId are only filled through these setters or direct assignment.
	 */
	public String getIsShopManage() {
		return isShopManage;
	}
	public void setIsShopManage(String isShopManage) {
		this.isShopManage = isShopManage;
	}
	
	public String getShopId() {
		return shopId;
	}
	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
	
}
