package im.momo.service.pushable.utils;

/** Numbers to bytes in network (big-endian) order, as the push connection carries them. */
public class ByteConvert {
	public static byte[] shortToBytes(short n) {
		return new byte[] {(byte) (n >> 8), (byte) n};
	}

	public static byte[] intToBytes(int n) {
		return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
	}
}
