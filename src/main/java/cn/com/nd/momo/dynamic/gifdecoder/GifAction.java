package cn.com.nd.momo.dynamic.gifdecoder;

/**
 * Receives the parse status and the index of the frame it refers to.
 */
public interface GifAction{

	/**
	 * @param parseStatus 解析状态
	 * @param frameIndex 帧
	 */
	public void parseOk(boolean parseStatus,int frameIndex);
}
