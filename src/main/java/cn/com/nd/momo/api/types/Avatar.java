/*
 * Carries a contact's avatar: the server URL, an id pair, and two image slots.
 * LocalContactsManager.photo picks between the slots, taking the server image before the phone
 * image.
 */
package cn.com.nd.momo.api.types;

/**
 * A contact's avatar: the server URL, the image downloaded from the server and the image taken
 * from the phone.
 */
public class Avatar {
	/**
	 * Neither constructor sets it, so it stays 0 until setAvatarId is called.
	 */
	private int avatarId;
	private long contactId;
	private String serverAvatarURL;
	private byte[] momoAvatarImage;
	private byte[] localAvatarImage;

	/**
	 * Leaves the phone image null, so photo uses only the server image from this constructor.
	 */
	public Avatar(long contactId, String serverAvatarURL, byte[] momoAvatarImage) {
		this(contactId, serverAvatarURL, momoAvatarImage, null);
	}

	public Avatar(long contactId, String serverAvatarURL, byte[] momoAvatarImage, byte[] localAvatarImage) {
		this.contactId = contactId;
		this.serverAvatarURL = serverAvatarURL;
		this.momoAvatarImage = momoAvatarImage;
		this.localAvatarImage = localAvatarImage;
	}

	public int getAvatarId() { return avatarId; }
	public void setAvatarId(int avatarId) { this.avatarId = avatarId; }
	public String getServerAvatarURL() { return serverAvatarURL; }
	public void setServerAvatarURL(String url) { this.serverAvatarURL = url; }
	public byte[] getMomoAvatarImage() { return momoAvatarImage; }
	public void setMomoAvatarImage(byte[] image) { this.momoAvatarImage = image; }
	public byte[] getLocalAvatarImage() { return localAvatarImage; }
}
