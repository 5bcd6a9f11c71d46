/*
 * Plain holder of profile fields, filled by FriendsManager.retrieveUserDetails. Text fields start
 * as "" and the avatar bitmap is null until set.
 */
package cn.com.nd.momo.friends.model;

import android.graphics.Bitmap;

/**
 * Profile of another user as shown on the user page. gender: 1 male, otherwise female.
 */
public class UserCard {
	private String name = "";
	private String nickname = "";
	private String sign = "";
	private String avatar = "";
	/**
	 * Not filled from the server profile; stays null until a caller sets a loaded image.
	 */
	private Bitmap avatarBitmap;
	/**
	 * Stays 0 unless set, and under the class rule 0 counts as female.
	 */
	private int gender;
	private String birthplace = "";
	private String birthday = "";
	private String residence = "";
	/**
	 * 0 when the server profile has no friends_count.
	 */
	private int friendsCount;

	public UserCard() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		// Only this setter maps null to "", so getNickname never returns null; the other text
		// setters store null as given.
		this.nickname = nickname == null ? "" : nickname;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/** Avatar URL, ending in "_<size>.<ext>". */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Bitmap getAvatarBitmap() {
		return avatarBitmap;
	}

	public void setAvatarBitmap(Bitmap avatarBitmap) {
		this.avatarBitmap = avatarBitmap;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthplace() {
		return birthplace;
	}

	public void setBirthplace(String birthplace) {
		this.birthplace = birthplace;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getResidence() {
		return residence;
	}

	public void setResidence(String residence) {
		this.residence = residence;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public void setFriendsCount(int friendsCount) {
		this.friendsCount = friendsCount;
	}
}
