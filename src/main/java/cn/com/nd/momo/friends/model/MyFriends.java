package cn.com.nd.momo.friends.model;

import android.graphics.Bitmap;

/**
 * A user in a friend list (a friend, a common friend or someone the user may know).
 */
public class MyFriends {
	private long id;
	private String name = "";
	private String avatarUrl = "";
	private Bitmap avatarBmp;
	private boolean common;
	private boolean ignoredEnable = true;
	private boolean downloading;

	public MyFriends() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public Bitmap getAvatarBmp() {
		return avatarBmp;
	}

	public void setAvatarBmp(Bitmap avatarBmp) {
		this.avatarBmp = avatarBmp;
	}

	/** True when the user is also a friend of the logged-in user. */
	public boolean isCommon() {
		return common;
	}

	public void setCommon(boolean common) {
		this.common = common;
	}

	/** False once the user was marked "not interested". */
	public boolean getIgnoredEnable() {
		return ignoredEnable;
	}

	public void setIgnoredEnable(boolean ignoredEnable) {
		this.ignoredEnable = ignoredEnable;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setIsDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
