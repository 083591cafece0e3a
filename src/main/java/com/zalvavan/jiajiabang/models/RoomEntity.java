/*
 * Holds one group room with public fields plus final accessor pairs named with the field written
 * after get or set unchanged, such as getname and setroomID. Since the fields are public, callers
 * can read and write them without the accessors.
 */
package com.zalvavan.jiajiabang.models;

/**
 * 群组
 * 
 */
public class RoomEntity {

	/**
	 * count is the only int field; memberNumber is a separate string and is not derived from count
	 * or kept in step with it.
	 */
	public int count;

	public String description;

	public String groupLogo;// 群组图片

	/**
	 * Kept as a string, so parse it before any arithmetic.
	 */
	public String memberNumber;// 成员数量

	public String naturalName;

	public String nickname;

	public String ownerLogo;

	public String roomID;// 房间号

	public String creationDate;// 创建时间

	public String name;// 房间名字

	/**
	 * user_id has no accessor pair, unlike the other fields.
	 */
	public String user_id;

	/**
	 * Accessors are final, so a subclass cannot override them.
	 */
	public final void setname(String name) {
		this.name = name;
	}

	public final String getname() {
		return this.name;
	}

	public final void setcreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public final String getcreationDate() {
		return this.creationDate;
	}

	public final void setownerLogo(String ownerLogo) {
		this.ownerLogo = ownerLogo;
	}

	public final String getownerLogo() {
		return this.ownerLogo;
	}

	public final void setnickname(String nickname) {
		this.nickname = nickname;
	}

	public final String getnickname() {
		return this.nickname;
	}

	public final void setmemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
	}

	public final String getmemberNumber() {
		return this.memberNumber;
	}

	public final void setnaturalName(String naturalName) {
		this.naturalName = naturalName;
	}

	public final String getnaturalName() {
		return this.naturalName;
	}

	public final void setgroupLogo(String groupLogo) {
		this.groupLogo = groupLogo;
	}

	public final String getgroupLogo() {
		return this.groupLogo;
	}

	public final void setdescription(String description) {
		this.description = description;
	}

	public final String getdescription() {
		return this.description;
	}

	/**
	 * The int setter accepts any value, including negatives.
	 */
	public final void setcount(int count) {
		this.count = count;
	}

	public final int getcount() {
		return this.count;
	}

	public final void setroomID(String roomID) {
		this.roomID = roomID;
	}

	public final String getroomID() {
		return this.roomID;
	}
}
