package cn.com.nd.momo.model;

/**
 * A row of the image table: a downloaded picture and its URL.
 */
public class Image {
	private long imageId;
	private String url;
	private byte[] image;

	public long getImageId() { return imageId; }
	public void setImageId(long imageId) { this.imageId = imageId; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public byte[] getImage() { return image; }
	public void setImage(byte[] image) { this.image = image; }
}
