package cn.com.nd.momo.api.types;

/** A chat party: uid as text, plus display name, mobile number and avatar url. */
public class User {
	private String id, name, mobile, avatar;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }

	/** True unless every ","-separated part of id is a uid (a number of at least 1). */
	public static boolean wrongUid(String id) {
		if (id == null || id.length() == 0) return true;
		for (String part : id.split(",", -1)) {
			try {
				if (Long.parseLong(part.trim()) < 1) return true;
			} catch (NumberFormatException e) {
				return true;
			}
		}
		return false;
	}
}
