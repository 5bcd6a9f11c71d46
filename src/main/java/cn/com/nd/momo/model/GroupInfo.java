/*
 * Plain holder for one group or activity, filled and read by other code. isGroup starts true, so
 * an activity has to be marked with setIsGroup(false); type is compared with PUBLIC_TYPE or
 * PRIVATE_TYPE, but setType accepts any int, and the default 0 matches neither.
 */
package cn.com.nd.momo.model;

import java.util.ArrayList;

/**
 * A group synced from the server (type PUBLIC_TYPE or PRIVATE_TYPE), or an activity
 * (isGroup() false). Times are in seconds.
 */
public class GroupInfo {
	public static final int PUBLIC_TYPE = 1;
	public static final int PRIVATE_TYPE = 2;

	/**
	 * isGroup defaults to true and isHide to false.
	 */
	private boolean isGroup = true, isHide;
	private long groupID, createTime, modifyTime, lastUpdateTime, creatorID, masterID;
	/**
	 * All text fields are null until set.
	 */
	private String groupName, notice, introduction, creatorName, managerName, imageUrl, masterName;
	/**
	 * memberNum and contactNum are separate counts, both 0 until set.
	 */
	private int memberNum, contactNum, type;
	/**
	 * Raw picture bytes kept as given: setImage and getImage pass the array itself, so the caller
	 * and this object share it.
	 */
	private byte[] image;
	/**
	 * Starts as an empty list, not null, so callers can add ids at once; getManagerId hands out
	 * this list itself, so a caller's changes show here, and setManagerId may replace it with any
	 * list or null.
	 */
	private ArrayList<Long> managerId = new ArrayList<Long>();

	public boolean isGroup() { return isGroup; }
	public void setIsGroup(boolean isGroup) { this.isGroup = isGroup; }
	public boolean isHide() { return isHide; }
	public void setIsHide(boolean isHide) { this.isHide = isHide; }
	public long getGroupID() { return groupID; }
	public void setGroupID(long groupID) { this.groupID = groupID; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public ArrayList<Long> getManagerId() { return managerId; }
	public void setManagerId(ArrayList<Long> managerId) { this.managerId = managerId; }
	public int getMemberNum() { return memberNum; }
	public void setMemberNum(int memberNum) { this.memberNum = memberNum; }
	public int getContactNum() { return contactNum; }
	public void setContactNum(int contactNum) { this.contactNum = contactNum; }
	public String getNotice() { return notice; }
	public void setNotice(String notice) { this.notice = notice; }
	public String getIntroduction() { return introduction; }
	public void setIntroduction(String introduction) { this.introduction = introduction; }
	public long getCreateTime() { return createTime; }
	public void setCreateTime(long createTime) { this.createTime = createTime; }
	public long getModifyTime() { return modifyTime; }
	public void setModifyTime(long modifyTime) { this.modifyTime = modifyTime; }
	public long getLastUpdateTime() { return lastUpdateTime; }
	public void setLastUpdateTime(long lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
	public long getCreatorID() { return creatorID; }
	public void setCreatorID(long creatorID) { this.creatorID = creatorID; }
	public String getCreatorName() { return creatorName; }
	public void setCreatorName(String creatorName) { this.creatorName = creatorName; }
	/** "uid⊙name" entries joined by ",". */
	public String getManagerName() { return managerName; }
	/**
	 * Stored as given; nothing here checks the "uid⊙name" form.
	 */
	public void setManagerName(String managerName) { this.managerName = managerName; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public byte[] getImage() { return image; }
	public void setImage(byte[] image) { this.image = image; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public long getMasterID() { return masterID; }
	public void setMasterID(long masterID) { this.masterID = masterID; }
	public String getMasterName() { return masterName; }
	public void setMasterName(String masterName) { this.masterName = masterName; }
}
