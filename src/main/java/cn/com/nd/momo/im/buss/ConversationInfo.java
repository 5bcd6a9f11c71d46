/*
 * Mutable record for one conversation row or message: the other party, the latest text, several
 * timestamps and a read or delivery state. It also holds public constants for the special sender
 * ids and for the state and system-message type codes that ConversationAdapter compares against.
 * Every field has an unchecked getter and setter, except that getSelfid maps null to an empty
 * string.
 */
package cn.com.nd.momo.im.buss;

import org.json.JSONObject;

public class ConversationInfo
{
	/**
	 * Special otherid values. "-1" marks the system-message row and "-2" the people-you-may-know
	 * row, and ConversationAdapter matches them with equals.
	 */
	public final static String SENDER_SYS_MSG = "-1";
	public final static String TYPE_PEOPLE_MAYBE_KNOW = "-2";
	/**
	 * Display name written into the system-message row's name field.
	 */
	public final static String SNAME_SYS_MSG = "系统消息";
	
	/**
	 * Codes stored in readstate; the values are not contiguous. ConversationAdapter highlights
	 * UNREAD and UNDO, and shows an icon for SENT and RECEIVED.
	 */
	public final static int STATE_UNREAD = 0;
	public final static int STATE_READ = 1;
	public final static int STATE_SENT = 3; 		//已发送
	public final static int STATE_SENDING = 4; 	//发送中
	public final static int STATE_RECEIVED = 5; //已送达
	public final static int STATE_UNDO = 10; 	//撤销
	public final static int STATE_DRAFT = 2; 	//草稿
	public final static int STATE_IGNORE = 11; 		//不理
	public final static int STATE_PASS = 12; 		//通过
	
    public final static int MSG_OUT = 1;    //发出去的消息
    public final static int MSG_IN = 0;     //收到的消息
	
	public final static int SYS_MSG_TYPE_FRIEND_REQUEST = 1; 	// 添加好友请求
	public final static int SYS_MSG_TYPE_FRIEND_ADDED = 2; 		//对方同意添加请求
	public final static int SYS_MSG_TYPE_FRIEND_PASS = 3; 		//对方已将你加到好友
	public final static int SYS_MSG_TYPE_FRIEND_INTRODUCE = 4; 	//好友介绍
	
	public final static int SYS_MSG_TYPE_GROUP_REQUEST = 5; 	//添加群组请求
	public final static int SYS_MSG_TYPE_GROUP_ADDED = 6; 		//已被添加到群
	public final static int SYS_MSG_TYPE_GROUP_INVITE = 7; 		//邀请加入群
	
	public final static int SYS_MSG_TYPE_INFO_CHANGE = 8; 		//信息变更
	public final static int SYS_MSG_TYPE_ACTIVITY_INVITE = 9; 	//邀请参加活动
	public final static int SYS_MSG_TYPE_ACTIVITY_INFO = 10; 	//活动信息更新
	
	private String msgid;
	private int typeid;
	private JSONObject opt;
	private String message;
	private long timesent;
	private int readstate; // 0：未读  1.表示已读 
	private long timeprocess;
	private long timereceive;
	private String otherid;
	private String othername;
	/**
	 * Defaults to true, so an item counts as outgoing until setOut(false) is called, as addSysItem
	 * does.
	 */
	private boolean out = true;
	private String selfid;
	
	public boolean isTimeOnly = false;
	

	public String getMsgid() {
		return msgid;
	}
	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
	public int getTypeid() {
		return typeid;
	}
	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}
	
	public JSONObject getOpt() {
		return opt;
	}
	public void setOpt(JSONObject opt) {
		this.opt = opt;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public long getTimesent() {
		return timesent;
	}
	public void setTimesent(long timesent) {
		this.timesent = timesent;
	}
	public void setReadstate(int readstate) {
		this.readstate = readstate;
	}
	public int getReadstate() {
		return readstate;
	}
	public void setOut(boolean isout) {
		this.out = isout;
	}
	public boolean isOut() {
		return out;
	}
	public void setOtherid(String otherid) {
		this.otherid = otherid;
	}
	public String getOtherid() {
		return otherid;
	}
	public void setOthername(String othername) {
		this.othername = othername;
	}
	public String getOthername() {
		return othername;
	}
	public void setTimeprocess(long timeprocess) {
		this.timeprocess = timeprocess;
	}
	public long getTimeprocess() {
		return timeprocess;
	}
	public void setTimereceive(long timereceive) {
		this.timereceive = timereceive;
	}
	public long getTimereceive() {
		return timereceive;
	}
	public void setSelfid(String selfid) {
		this.selfid = selfid;
	}
	public String getSelfid() {
		// Never returns null, so callers can compare or concatenate the result without a null
		// check.
		return selfid==null?"":selfid;
	}
}
