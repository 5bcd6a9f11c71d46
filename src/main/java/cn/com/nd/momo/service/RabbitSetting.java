/*
 * Holds the static settings a message-queue client reads: host, port, virtual host, exchange
 * names, queue and routing-key prefixes, message kinds and timing values. getHostName picks a host
 * from MoMoHttpApi.configType and insideOnPersonal, and the "app.mq" system property overrides
 * that pick when it is set. HOSTNAME takes that result once, when the class is initialized. Later
 * changes to configType or insideOnPersonal reach it only if getHostName is called again.
 */
package cn.com.nd.momo.service;

import cn.com.nd.momo.api.MoMoHttpApi;

public class RabbitSetting {
	
	/**
	 * Read only by getHostName, and only when configType is IN, where it chooses between the two
	 * inside hosts.
	 */
	public static boolean insideOnPersonal = false;

	public static final String getHostName() {

		String hostName = "203.0.113.10";

		// Three cases: IN picks by insideOnPersonal, OUT uses "mq.example", and any other value
		// keeps the first default.
		if (MoMoHttpApi.configType == MoMoHttpApi.MOMO_CONFIG_TYPE.IN) {
			if (insideOnPersonal) {
				hostName = "192.168.57.65";
			} else {
				hostName = "192.168.94.20";
			}
		} else if (MoMoHttpApi.configType == MoMoHttpApi.MOMO_CONFIG_TYPE.OUT) {
			hostName = "mq.example";
		}

		// points the message host at another machine (e.g. this one) without changing the defaults
		return System.getProperty("app.mq", hostName);
	}

	public static final int CONNECT_TIME_MS = 300000; // 300s
	public static final String QUEUE_PREFIX = "momoim_";
	public static final String RK_PREFIX = "";
	// core's app id
	public static final int CLIENT_ID = MoMoHttpApi.APP_ID;
	public static final String EXCHANGE_AUDIO_FRAME = "momo_audio";
	public static final String CONTENTTYPE_TEXT = "text";
	public static final String CONTENTTYPE_AUDIO_AMR = "audio/amr";

	public static final String EXCHANGE_NAME = "momo_im";
	public static final String EXCHANGE_NAME_FEED = "momo_feed";
	public static final String EXCHANGE_NAME_SYS = "momo_sys";

	public static final String RK_IM_SYS = "sys";
	public static final int DEFAULT_CLIENT_ID = 0;

	/**
	 * KIND_SYSTEM_, KIND_SYSTEM_MESSAGE and RK_IM_SYS all hold "sys", so comparing a kind against
	 * them cannot tell them apart.
	 */
	public static final String KIND_SYSTEM_ = "sys";
	public static final String KIND_IM = "sms";
	public static final String KIND_ROGER = "roger";
	public static final String KIND_IM_GROUP = "group_sms";
	public static final String KIND_IM_MOBILE_SMS = "mobile_sms";
	public static final String KIND_SYSTEM_MESSAGE = "sys";
	public static final String KIND_SYNC_CONTACT = "contact";
	public static final String KIND_SYNC_CATEGORY = "contact_group";

	public static final int MQ_TYPE_CONVERSATION = 0;
	public static final int MQ_TYPE_MENTION = 1;

	public static final int PORT = 5672;

	/**
	 * clienttime / addtime
	 */
	public static boolean client = true; 
	/**
	 * Evaluated once from client's value at class initialization, which is true, giving
	 * "clienttime". Assigning client later leaves timesent unchanged.
	 */
	public static String timesent = client ? "clienttime" : "addtime";
	public static boolean needSms = false;
	public static final int IM_TIME_BETWEEN_MS = 1000 * 60 * 5; // 5 minutes
	public static final int MSG_SENT_CHAT = 2;
	public static final int MSG_RETRY_TIMES = 1;
	public static final long MSG_SENDING_TIMEOUT = 10000L;

	/**
	 * Static fields initialize in textual order, so insideOnPersonal is already false when this
	 * runs.
	 */
	public static String HOSTNAME = getHostName();

	public static final int HEARTBEATING = 120;

	public static String VHOST = "/";

	/** Debug flag of the service, as last given to setDebug. */
	public static boolean debug = false;

	public static void setDebug(boolean debug) {
		RabbitSetting.debug = debug;
	}
}
