/*
 * Holder with getters and setters for a merged group of rooms: the room id string, merged group
 * id, name, member total, sent total, image and grabbed count.
 */
package com.zalvavan.jiajiabang.models;

public class OfmucroomDto {
	private static final long serialVersionUID = 1L;

	/**
	 * roomIds is one string for several room ids; this class does not split or join it.
	 */
	private String roomIds;//房间ID串
	private Long groupId;//整合的房间ID
	private String groupName;//组名
	/**
	 * Wrapper types start null until set; unboxing a null getter result into a primitive throws
	 * NullPointerException.
	 */
	private Long totalCount;//成员总数
	private Double totalPrice;//发送总数
	private String groupImageUrl;//群头像
	private Long redPacketNumber;//已抢总数
	
	
	public String getGroupImageUrl() {
		return groupImageUrl;
	}
	public void setGroupImageUrl(String groupImageUrl) {
		this.groupImageUrl = groupImageUrl;
	}
	public Double getTotalPrice() {
		return totalPrice;
	}
	public void setTotalPrice(Double totalPrice) {
		this.totalPrice = totalPrice;
	}
	public Long getRedPacketNumber() {
		return redPacketNumber;
	}
	public void setRedPacketNumber(Long redPacketNumber) {
		this.redPacketNumber = redPacketNumber;
	}
	public String getRoomIds() {
		return roomIds;
	}
	public void setRoomIds(String roomIds) {
		this.roomIds = roomIds;
	}
	public Long getGroupId() {
		return groupId;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public Long getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}
	
}
