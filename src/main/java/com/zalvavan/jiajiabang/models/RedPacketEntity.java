/*
 * Bean for one red packet; every value, including times, counts and prizes, is kept as a string.
 * Getters and setters only store and return the reference, and toString prints every field.
 */
package com.zalvavan.jiajiabang.models;

public class RedPacketEntity {
	/**
	 * All fields start null, and nothing here parses them, so callers convert numeric or time
	 * strings themselves.
	 */
	private String config_time;
	
	private String red_packet_desc;
	
	private String  end_time;
	
	private String  red_packet_id;
	
	/**
	 * creationDate, start_time, end_time and config_time are strings with no format checked here.
	 */
	private String  creationDate;
	
 	private String  roomID;
	
	private String  rownum;
	
	private String  start_time;
	
	private String  naturalName;
	
	/**
	 * sumAlreadyRPC, sumRPC, total_num, received_count, received_prize and total_prize are strings
	 * too, so parse them before comparing; compared as text, "10" sorts before "9".
	 */
	private String  sumAlreadyRPC;
	
	private String  user_id;
	
	private String  total_num;
	
	private String  nickname;
	
	private String  sumRPC;
	
	private String  received_prize;
	
	private String  groupLogo;
	
	private String  total_prize;
	
	private String  username;
	
	private String  received_count;

	/**
	 * Accessor names keep the field spelling, mixing snake and camel case, e.g. getRed_packet_id
	 * and getSumRPC.
	 */
	public String getConfig_time() {
		return config_time;
	}

	public void setConfig_time(String config_time) {
		this.config_time = config_time;
	}

	public String getRed_packet_desc() {
		return red_packet_desc;
	}

	public void setRed_packet_desc(String red_packet_desc) {
		this.red_packet_desc = red_packet_desc;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getRed_packet_id() {
		return red_packet_id;
	}

	public void setRed_packet_id(String red_packet_id) {
		this.red_packet_id = red_packet_id;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getRoomID() {
		return roomID;
	}

	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}

	public String getRownum() {
		return rownum;
	}

	public void setRownum(String rownum) {
		this.rownum = rownum;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getNaturalName() {
		return naturalName;
	}

	public void setNaturalName(String naturalName) {
		this.naturalName = naturalName;
	}

	public String getSumAlreadyRPC() {
		return sumAlreadyRPC;
	}

	public void setSumAlreadyRPC(String sumAlreadyRPC) {
		this.sumAlreadyRPC = sumAlreadyRPC;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getTotal_num() {
		return total_num;
	}

	public void setTotal_num(String total_num) {
		this.total_num = total_num;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSumRPC() {
		return sumRPC;
	}

	public void setSumRPC(String sumRPC) {
		this.sumRPC = sumRPC;
	}

	public String getReceived_prize() {
		return received_prize;
	}

	public void setReceived_prize(String received_prize) {
		this.received_prize = received_prize;
	}

	public String getGroupLogo() {
		return groupLogo;
	}

	public void setGroupLogo(String groupLogo) {
		this.groupLogo = groupLogo;
	}

	public String getTotal_prize() {
		return total_prize;
	}

	public void setTotal_prize(String total_prize) {
		this.total_prize = total_prize;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getReceived_count() {
		return received_count;
	}

	public void setReceived_count(String received_count) {
		this.received_count = received_count;
	}

	@Override
	public String toString() {
		// Builds "RedPacketEntity [name=value, ...]" in declaration order; string concatenation
		// prints an unset field as null instead of throwing.
		return "RedPacketEntity [config_time=" + config_time
				+ ", red_packet_desc=" + red_packet_desc + ", end_time="
				+ end_time + ", red_packet_id=" + red_packet_id
				+ ", creationDate=" + creationDate + ", roomID=" + roomID
				+ ", rownum=" + rownum + ", start_time=" + start_time
				+ ", naturalName=" + naturalName + ", sumAlreadyRPC="
				+ sumAlreadyRPC + ", user_id=" + user_id + ", total_num="
				+ total_num + ", nickname=" + nickname + ", sumRPC=" + sumRPC
				+ ", received_prize=" + received_prize + ", groupLogo="
				+ groupLogo + ", total_prize=" + total_prize + ", username="
				+ username + ", received_count=" + received_count + "]";
	}
	
	
}
