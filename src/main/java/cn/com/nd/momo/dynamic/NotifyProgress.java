package cn.com.nd.momo.dynamic;

/**
 * Broadcast actions sent while a comment is posted in the background. The intent carries
 * "commentID" (long, the draft id) and "commentContent" (String).
 */
public class NotifyProgress {
	public static final String ACTION_PROCESS = "cn.com.nd.momo.dynamic.ACTION_PROCESS";
	public static final String ACTION_COMMENT_SUCCEED = "cn.com.nd.momo.dynamic.ACTION_COMMENT_SUCCEED";
	public static final String ACTION_COMMENT_FAIL = "cn.com.nd.momo.dynamic.ACTION_COMMENT_FAIL";
}
