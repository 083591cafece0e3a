/*
 * Carries one talk post, with its text, author, images, counters and times, through plain getters
 * and setters. Nothing here reads JSON, so code elsewhere must fill each field; unset numbers stay
 * 0 and unset objects stay null.
 */
package com.zalvavan.jiajiabang.models;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkListEntity extends HttpHandlerMessageBaseEntity implements Serializable {
	/**
	 * A fixed id, so Java serialization matches streams by this value instead of one computed from
	 * the class's fields.
	 */
	private static final long serialVersionUID = 1l;

	private Date Talk_time;
	
	private JSONObject createTime;
	
	private int hitNu;
	
	private JSONArray image;
	
	private String messageInfo;
	
	private String nickname;
	
	private int replyCommentNumber;
	
	private int status;
	
	private int talkId;
	
	private int userId;
	
	private String userLogo;

	public Date getTalk_time() {
		return Talk_time;
	}

	public void setTalk_time(Date talk_time) {
		// The parameter is lowercase talk_time, so the bare name on the left refers to the
		// capitalized field without needing this.
		Talk_time = talk_time;
	}

	/**
	 * Returns the stored JSONObject itself, so changes made through it also change this object;
	 * the same holds for getImage.
	 */
	public JSONObject getCreateTime() {
		return createTime;
	}

	public void setCreateTime(JSONObject createTime) {
		this.createTime = createTime;
	}

	public int getHitNu() {
		return hitNu;
	}

	public void setHitNu(int hitNu) {
		this.hitNu = hitNu;
	}

	public JSONArray getImage() {
		return image;
	}

	public void setImage(JSONArray image) {
		this.image = image;
	}

	public String getMessageInfo() {
		return messageInfo;
	}

	public void setMessageInfo(String messageInfo) {
		this.messageInfo = messageInfo;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getReplyCommentNumber() {
		return replyCommentNumber;
	}

	public void setReplyCommentNumber(int replyCommentNumber) {
		this.replyCommentNumber = replyCommentNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTalkId() {
		return talkId;
	}

	public void setTalkId(int talkId) {
		this.talkId = talkId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserLogo() {
		return userLogo;
	}

	public void setUserLogo(String userLogo) {
		this.userLogo = userLogo;
	}

}
