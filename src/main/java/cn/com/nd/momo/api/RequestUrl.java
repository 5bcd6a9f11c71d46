package cn.com.nd.momo.api;

import cn.com.nd.momo.activity.GlobalUserInfo;

/**
 * Server addresses of the api code, on the same host as GlobalUserInfo's.
 */
public class RequestUrl {
	public static final String URL_API = GlobalUserInfo.API;
	public static final String MENTION_GET_URL = GlobalUserInfo.MENTION_GET_URL;
	public static final String PHOTO_URL = GlobalUserInfo.PHOTO_URL;
	/** Robot page: ROBOT_3G_URL + uid + "?token=" + OAuth key. */
	public static final String ROBOT_3G_URL = URL_API + "/3g/robot/";
}
