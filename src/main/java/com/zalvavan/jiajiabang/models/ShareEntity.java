/*
 * Holds one share or promotion record as thirty String fields. They are filled either all at once
 * by the positional constructor or one by one through setters, and read back through matching
 * getters. Counts, ratios, money amounts and times are all kept as text, so nothing here parses,
 * validates or relates them, and callers must convert and check values themselves. No JSON parsing
 * happens in this class, and it shares no state with other types; toString dumps every field for
 * logging.
 */
package com.zalvavan.jiajiabang.models;

/**
 *@Descr: 分享
 */
public class ShareEntity {
	private String courrentNum;
	/**
	 * 加入时间
	 */
	private String entryTime;
	/**
	 * 已赚佣金
	 */
	private String hasMoney;
	/**
	 * 
	 * 限购数
	 */
	private String limitNum;
	/**
	 * 起购量
	 */
	private String limitPerNum;
	/**
	 * 商店logo
	 */
	private String logoImg;
	private String makeMoney;
	private String maxMoney;
	private String mid;
	/**
	 *最高佣金 
	 */
	private String money;
	/**
	 * 我的栽培者分成比例
	 */
	private String myCent;
	/**
	 * 栽培者分到的佣金
	 */
	private String myCentMoney;
	private String name;
	/**
	 * 操作人员昵称
	 */
	private String nickName;
	/**
	 * 商店头像
	 */
	private String oSmallImageUrl;
	/**
	 * 申请操作人
	 */
	private String operaterId;
	/**
	 *加组个数 
	 */
	private String pageSize;
	/**
	 * 阅读者分成
	 */
	private String readerCent;
	/**
	 * 
	 * 阅读者 佣金
	 */
	private String readerCentMoney;
	/**
	 * 推广审核id
	 */
	private String shareId;
	/**
	 * 商品推广佣金规则ID
	 */
	private String shareRuleid;
	private String shengMoney;
	/**
	 * 商品小图
	 */
	private String smallImageUrl;
	private String stauts;
	/**
	 *总共佣金 
	 */
	private String sumMoney;
	/**
	 * 信息标题
	 */
	private String title;
	/**
	 * 用户id
	 */
	private String userId;
	/**
	 * 昵称，不为空就用这个人名 
	 */
	private String username;
	/**
	 * 开始时间
	 */
	private String startTime;
	/**
	 *结束时间 
	 */
	private String endTime;
	
	
	/**
	 * Leaves every field null; callers then fill only the fields they need through the setters,
	 * and getters return null for the rest.
	 */
	public ShareEntity() {
		super();
	}
	

	/**
	 * Takes all thirty values in the exact order of the field declarations, from courrentNum
	 * through endTime. Every parameter is a String, so swapping two arguments still compiles and
	 * silently stores values in the wrong fields. When adding a field, add the parameter in the
	 * same position and keep the assignments aligned.
	 */
	public ShareEntity(String courrentNum, String entryTime, String hasMoney,
			String limitNum, String limitPerNum, String logoImg,
			String makeMoney, String maxMoney, String mid, String money,
			String myCent, String myCentMoney, String name, String nickName,
			String oSmallImageUrl, String operaterId, String pageSize,
			String readerCent, String readerCentMoney, String shareId,
			String shareRuleid, String shengMoney, String smallImageUrl,
			String stauts, String sumMoney, String title, String userId,
			String username, String startTime, String endTime) {
		super();
		this.courrentNum = courrentNum;
		this.entryTime = entryTime;
		this.hasMoney = hasMoney;
		this.limitNum = limitNum;
		this.limitPerNum = limitPerNum;
		this.logoImg = logoImg;
		this.makeMoney = makeMoney;
		this.maxMoney = maxMoney;
		this.mid = mid;
		this.money = money;
		this.myCent = myCent;
		this.myCentMoney = myCentMoney;
		this.name = name;
		this.nickName = nickName;
		this.oSmallImageUrl = oSmallImageUrl;
		this.operaterId = operaterId;
		this.pageSize = pageSize;
		this.readerCent = readerCent;
		this.readerCentMoney = readerCentMoney;
		this.shareId = shareId;
		this.shareRuleid = shareRuleid;
		this.shengMoney = shengMoney;
		this.smallImageUrl = smallImageUrl;
		this.stauts = stauts;
		this.sumMoney = sumMoney;
		this.title = title;
		this.userId = userId;
		this.username = username;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	/**
	 * The getters and setters below read and write the fields directly, with no copying, trimming
	 * or null checks; a setter stores null or an empty string as given.
	 */
	public String getCourrentNum() {
		return courrentNum;
	}
	public void setCourrentNum(String courrentNum) {
		this.courrentNum = courrentNum;
	}
	public String getEntryTime() {
		return entryTime;
	}
	public void setEntryTime(String entryTime) {
		this.entryTime = entryTime;
	}
	public String getHasMoney() {
		return hasMoney;
	}
	public void setHasMoney(String hasMoney) {
		this.hasMoney = hasMoney;
	}
	/**
	 * Nothing here compares limitNum with limitPerNum, so any rule between the two must be checked
	 * by the caller.
	 */
	public String getLimitNum() {
		return limitNum;
	}
	public void setLimitNum(String limitNum) {
		this.limitNum = limitNum;
	}
	public String getLimitPerNum() {
		return limitPerNum;
	}
	public void setLimitPerNum(String limitPerNum) {
		this.limitPerNum = limitPerNum;
	}
	public String getLogoImg() {
		return logoImg;
	}
	public void setLogoImg(String logoImg) {
		this.logoImg = logoImg;
	}
	public String getMakeMoney() {
		return makeMoney;
	}
	public void setMakeMoney(String makeMoney) {
		this.makeMoney = makeMoney;
	}
	public String getMaxMoney() {
		return maxMoney;
	}
	public void setMaxMoney(String maxMoney) {
		this.maxMoney = maxMoney;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	/**
	 * myCent and readerCent are stored as given; no code here checks what the two ratios add up to
	 * or matches them against myCentMoney and readerCentMoney.
	 */
	public String getMyCent() {
		return myCent;
	}
	public void setMyCent(String myCent) {
		this.myCent = myCent;
	}
	public String getMyCentMoney() {
		return myCentMoney;
	}
	public void setMyCentMoney(String myCentMoney) {
		this.myCentMoney = myCentMoney;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	/**
	 * The accessor names keep the field's lowercase o after get and set, so code that looks up
	 * properties by name must use getoSmallImageUrl and setoSmallImageUrl exactly.
	 */
	public String getoSmallImageUrl() {
		return oSmallImageUrl;
	}
	public void setoSmallImageUrl(String oSmallImageUrl) {
		this.oSmallImageUrl = oSmallImageUrl;
	}
	public String getOperaterId() {
		return operaterId;
	}
	public void setOperaterId(String operaterId) {
		this.operaterId = operaterId;
	}
	public String getPageSize() {
		return pageSize;
	}
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	public String getReaderCent() {
		return readerCent;
	}
	public void setReaderCent(String readerCent) {
		this.readerCent = readerCent;
	}
	public String getReaderCentMoney() {
		return readerCentMoney;
	}
	public void setReaderCentMoney(String readerCentMoney) {
		this.readerCentMoney = readerCentMoney;
	}
	public String getShareId() {
		return shareId;
	}
	public void setShareId(String shareId) {
		this.shareId = shareId;
	}
	public String getShareRuleid() {
		return shareRuleid;
	}
	public void setShareRuleid(String shareRuleid) {
		this.shareRuleid = shareRuleid;
	}
	public String getShengMoney() {
		return shengMoney;
	}
	public void setShengMoney(String shengMoney) {
		this.shengMoney = shengMoney;
	}
	public String getSmallImageUrl() {
		return smallImageUrl;
	}
	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}
	/**
	 * The property name is stauts, spelled as the field, and mapping code must use that exact
	 * name.
	 */
	public String getStauts() {
		return stauts;
	}
	public void setStauts(String stauts) {
		this.stauts = stauts;
	}
	/**
	 * sumMoney is not derived from hasMoney, myCentMoney or readerCentMoney; each amount is set on
	 * its own, so any sum must be computed by the caller.
	 */
	public String getSumMoney() {
		return sumMoney;
	}
	public void setSumMoney(String sumMoney) {
		this.sumMoney = sumMoney;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * Start and end times stay raw strings; no format is checked, and nothing ensures the start
	 * comes before the end.
	 */
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}


	/**
	 * Prints every field in declaration order inside brackets as name=value pairs, with null
	 * fields shown as the word null. The label at the front is the literal FXZListEntity, not this
	 * class's name, so log searches must use that label.
	 */
	@Override
	public String toString() {
		return "FXZListEntity [courrentNum=" + courrentNum + ", entryTime="
				+ entryTime + ", hasMoney=" + hasMoney + ", limitNum="
				+ limitNum + ", limitPerNum=" + limitPerNum + ", logoImg="
				+ logoImg + ", makeMoney=" + makeMoney + ", maxMoney="
				+ maxMoney + ", mid=" + mid + ", money=" + money + ", myCent="
				+ myCent + ", myCentMoney=" + myCentMoney + ", name=" + name
				+ ", nickName=" + nickName + ", oSmallImageUrl="
				+ oSmallImageUrl + ", operaterId=" + operaterId + ", pageSize="
				+ pageSize + ", readerCent=" + readerCent
				+ ", readerCentMoney=" + readerCentMoney + ", shareId="
				+ shareId + ", shareRuleid=" + shareRuleid + ", shengMoney="
				+ shengMoney + ", smallImageUrl=" + smallImageUrl + ", stauts="
				+ stauts + ", sumMoney=" + sumMoney + ", title=" + title
				+ ", userId=" + userId + ", username=" + username
				+ ", startTime=" + startTime + ", endTime=" + endTime + "]";
	}
	
	
}
