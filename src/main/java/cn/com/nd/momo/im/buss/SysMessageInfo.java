/*
 * Holds one server-pushed system notification: a numeric type, a JSON payload string (opt), an
 * optional postscript (extend) and display text built from them. getText picks a decoder by type,
 * parses opt into one of the inner payload classes, and asks that payload for a localized
 * sentence. It caches the result in the text field so later calls skip parsing. getOptEx runs a
 * similar type dispatch but returns the parsed payload object instead of text. The inner classes
 * are non-static so their getText methods can read the outer message's type and extend, and
 * FriendApply also writes the outer text.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.util.Log;

import cn.com.nd.momo.R;
import cn.com.nd.momo.friends.model.MyFriends;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMessageInfo {
	private final static String TAG = "SysMessageInfo";
	
	/**
	 * Possible values of the state field; a new instance starts at STATE_TODO unless the int
	 * constructor supplies another value.
	 */
	public static final int STATE_TODO = 0;
	public static final int STATE_POSITIVE = 1;	//积极的
	public static final int STATE_NEUTRAL = 2;		//中性的
	public static final int STATE_NEGATIVE = 3;	//消极的
	public static final int STATE_EXCEPTION = 4;	//异常的
	//服务器通知推送 消息类型常量定义 开始=====================
	
	public static final int SYS_MSG_TYPE_FRIEND_APPLY = 1;			//好友申请
	public static final int SYS_MSG_TYPE_FRIEND_ADDED = 2;			//好友添加成功
	public static final int SYS_MSG_TYPE_FRIEND_PASS = 3;			//好友申请通过
	public static final int SYS_MSG_TYPE_FRIEND_INTRODUCE = 4;		//朋友推荐
	public static final int SYS_MSG_TYPE_GROUP_REQUEST = 5;		//群请求
	public static final int SYS_MSG_TYPE_GROUP_ADDED = 6;			//群添加成功
	public static final int SYS_MSG_TYPE_INFO_CHG = 8;				//资料修改
	
	/**
	 * The type codes are not declared in numeric order. getText and getOptEx switch on these exact
	 * values, so a new type needs a case in both. Otherwise getText falls back to serverText and
	 * getOptEx returns null.
	 */
	public static final int SYS_MSG_TYPE_SECRET_GROUP_INVITE = 7;	//秘密群邀请
	public static final int SYS_MSG_TYPE_OPEN_GROUP_MEMBER_INVITE = 12;//普通群成员邀请

	public static final int SYS_MSG_TYPE_ACTIVITY_INVITE = 9;		//活动邀请
	public static final int SYS_MSG_TYPE_ACTIVITY_INFO_CHG = 10;	//活动资料修改
	public static final int SYS_MSG_TYPE_ACTIVITY_DELETE = 13;		//删除活动
	public static final int SYS_MSG_TYPE_ACTIVITY_ADD_ADMIN = 17;	//添加活动组织者
	public static final int SYS_MSG_TYPE_ACTIVITY_REMOVE_ADMIN = 18;	//移除活动组织者
	
	public static final int SYS_MSG_TYPE_OPEN_GROUP_ADMIN_INVITE = 16;//加入群的管理员通知

	//服务器通知推送 消息类型常量定义 结束=====================
    
	//汇总展示的扩展子类型
    public static final int SYS_MSG_ETYPE_FRIEND_APPLY_AGG = 101;					//交好友请求类汇总展示定义为101
    /**
     * Extended subtypes follow the pattern base type × 100 + n: friend apply (1) gives 101–102,
     * group request (5) gives 501–506, open group admin invite (16) gives 1601–1604. In this class
     * they are only carried through the extendType accessors.
     */
    public static final int SYS_MSG_ETYPE_FRIEND_APPLY_CANCEL = 102;				//好友请求那些人取消了定义为102
    
    public static final int SYS_MSG_ETYPE_GROUP_REQUEST_AGG = 501;				//加群请求汇总定义为501
    public static final int SYS_MSG_ETYPE_GROUP_REQUEST_CANCEL = 502;				//要加群的人取消请求定义为502
    public static final int SYS_MSG_ETYPE_GROUP_REQUEST_DONE = 503;				//请求完成定义为503
    public static final int SYS_MSG_ETYPE_GROUP_REQUEST_F_COUNT = 504;			//请求次数已超定义为504
    public static final int SYS_MSG_ETYPE_GROUP_REQUEST_F_ADMIN = 505;			//这个申请群的人被管理员拉黑定义为505
    public static final int SYS_MSG_ETYPE_GROUP_REQUEST_F_DELETED = 506;			//这个申请群的人已经被删除了定义为506
    
    
    public static final int SYS_MSG_ETYPE_SECRET_GROUP_INVITE_AGG = 701;			//秘密群邀请汇总定义为701
    public static final int SYS_MSG_ETYPE_SECRET_GROUP_INVITE_CANCEL = 702;		//秘密群邀请-对方取消
    public static final int SYS_MSG_ETYPE_SECRET_GROUP_INVITE_F_COUNT = 703;		//秘密群邀请-邀请次数已超
    public static final int SYS_MSG_ETYPE_SECRET_GROUP_INVITE_F_DELETED = 704;	//秘密群邀请-这个人已经不是系统用户了
    
    public static final int SYS_MSG_ETYPE_ACTIVITY_INVITE_AGG = 901;				//活动邀请汇总定义为901
    public static final int SYS_MSG_ETYPE_ACTIVITY_INVITE_CANCEL = 902;			//活动取消定义为902
    public static final int SYS_MSG_ETYPE_ACTIVITY_INVITE_INTERESTED = 903;		//别的被邀请者对活动感兴趣定义为903
    public static final int SYS_MSG_ETYPE_ACTIVITY_INVITE_F_DEADLINE = 904;		//活动已结束定义为904
    
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_MEMBER_INVITE_JOINED = 1201;		//普通群聊天-成员邀请{已进群} 定义为1201
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_MEMBER_INVITE_APPLIED = 1202;		//普通群聊天-成员邀请{已申请加群} 定义为1202
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_MEMBER_INVITE_CANCEL = 1203;		//普通群聊天-成员邀请{被邀请人取消} 定义为1203
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_MEMBER_INVITE_F_COUNT = 1204;		//普通群聊天-成员邀请{邀请已达限制次数} 定义为1204
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_MEMBER_INVITE_F_DELETED= 1205;	//普通群聊天-成员邀请{被邀请人在MOMO中不存在} 定义为1205
    
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_ADMIN_INVITE_JOINED = 1601;	//普通群聊天-管理员受邀加群{已进群} 定义为1601
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_ADMIN_INVITE_CANCEL = 1602;	//普通群聊天-管理员受邀加群{被邀请人取消} 定义为1602
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_ADMIN_INVITE_F_COUNT = 1603;	//普通群聊天-管理员受邀加群{邀请已达限制次数} 定义为1603
    public static final int SYS_MSG_ETYPE_OPEN_GROUP_ADMIN_INVITE_F_DELETED= 1604;	//普通群聊天-管理员受邀加群{被邀请人在MOMO中不存在} 定义为1604 
    
    
	private long id;
	private int type;
	/**
	 * Holds one of the SYS_MSG_ETYPE_* codes; nothing here derives it from type.
	 */
	private int extendType;
	/**
	 * Sender's postscript; FriendApply, GroupInvite and GroupApply append it to their text
	 * whenever it is not the empty string.
	 */
	private String extend;
	/**
	 * Text supplied by the server, used by getText only for types it has no case for.
	 */
	private String serverText;
	/**
	 * Cache for getText; the empty string means "not built yet", so a result that is itself empty
	 * (e.g. ActionInfo's default branch) is rebuilt and re-decoded on every call.
	 */
	private String text = "";
	private int state = SysMessageInfo.STATE_TODO;
	private long createTime;
	private long porcessTime;
	private long srcUid;
	private String srcName;
	private String srcAvatar;
	/**
	 * JSON object string whose top-level key depends on type, e.g. "friend_apply", "group_invite"
	 * or "action_info".
	 */
	private String opt;
	private boolean isNeedHandle;
	private boolean isHandle;
	private boolean isNew;
	
	public SysMessageInfo(){
	}
	
	public SysMessageInfo(int state){
		this.state = state;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public int getExtendType() {
		return extendType;
	}

	public void setExtendType(int extendType) {
		this.extendType = extendType;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getServerText() {
		return serverText;
	}

	public void setServerText(String serverText) {
		this.serverText = serverText;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public long getPorcessTime() {
		return porcessTime;
	}

	public void setPorcessTime(long porcessTime) {
		this.porcessTime = porcessTime;
	}

	public long getSrcUid() {
		return srcUid;
	}

	public void setSrcUid(long srcUid) {
		this.srcUid = srcUid;
	}
	
	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	
	public String getSrcAvatar() {
		return srcAvatar;
	}

	public void setSrcAvatar(String srcAvatar) {
		this.srcAvatar = srcAvatar;
	}

	public String getOpt() {
		return opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}
	
	/**
	 * Returns the cached text if one was built, else decodes opt for the current type and stores
	 * the sentence. A JSONException from a decoder leaves text at "", so the next call tries
	 * again. When the default branch stores a null serverText, later calls return that null
	 * directly, because "".equals(null) is false.
	 */
	public String getText(Context context) throws JSONException {
		if(!"".equals(text))
			return this.text;
		
		switch (this.type) {
		case SYS_MSG_TYPE_FRIEND_APPLY:
			FriendApply obj = this.decodeFriendApply(this.opt);
			this.text = obj.getText(context);
			break;
			
		case SYS_MSG_TYPE_FRIEND_ADDED:
			// Fixed sentences for these two types; opt is never parsed for them.
			this.text = "应你的邀请加入了MOMMO，你们自动成为好友。";
			break;
			
		case SYS_MSG_TYPE_FRIEND_PASS:
			this.text = "同意了你的好友请求";
			break;
			
		case SYS_MSG_TYPE_FRIEND_INTRODUCE:
			RecommendFriend objRecommend = this.decodeRecommendFriend(this.opt);
			this.text = objRecommend.getText(context);
			break;
			
		case SYS_MSG_TYPE_GROUP_REQUEST:
			GroupApply objApply = this.decodeGroupApply(this.opt);
			this.text = objApply.getText(context);
			break;
			
		// Reuses the group_apply decoder, so opt must hold the full object including "together"
		// and "friend", even though only the group name is shown.
		case SYS_MSG_TYPE_GROUP_ADDED:
			GroupApply objAdd = this.decodeGroupApply(this.opt);
			this.text = "管理员同意了你加入群:" + objAdd.gName;
			break;

		// All three invite kinds share the "group_invite" payload; the wording does not vary by
		// type.
		case SYS_MSG_TYPE_SECRET_GROUP_INVITE:
		case SYS_MSG_TYPE_OPEN_GROUP_MEMBER_INVITE:
		case SYS_MSG_TYPE_OPEN_GROUP_ADMIN_INVITE:
			GroupInvite objInvite = this.decodeGroupInvite(this.opt);
			this.text = objInvite.getText(context);
			break;
			
		case SYS_MSG_TYPE_INFO_CHG:
			PersonalInfoModify objInfo = this.decodePersonalInfoModify(this.opt);
			this.text = objInfo.getText(context);
			break;
			
		case SYS_MSG_TYPE_ACTIVITY_INVITE:
		case SYS_MSG_TYPE_ACTIVITY_ADD_ADMIN:
		case SYS_MSG_TYPE_ACTIVITY_REMOVE_ADMIN:
			// ActionInfo.getText reads this message's type to choose between invite, add-organizer
			// and remove-organizer wording.
			ActionInfo actionInfo = this.decodeActionInfo(this.opt);
			this.text = actionInfo.getText(context);
			break;
			
		case SYS_MSG_TYPE_ACTIVITY_INFO_CHG:
			ActionInfoModify actionModify= this.decodeActionInfoModify(this.opt);
			this.text = actionModify.getText(context);
			break;		
			
		case SYS_MSG_TYPE_ACTIVITY_DELETE:
			// Goes through the same ActionInfo path, which has a dedicated delete branch.
			text = this.decodeActionInfo(this.opt).getText(context);
			break;
			
		default:
			Log.e(TAG, "unknow message type: " + this.type + ";opt:" + this.opt);
			this.text = this.serverText;
			break;
		}
		
		return this.text;
	}
	
	/**
	 * Decodes opt again on every call, with no caching. FRIEND_ADDED, FRIEND_PASS and GROUP_ADDED
	 * fall to the default and yield null here, although getText does decode opt for GROUP_ADDED.
	 * Callers must cast the result according to getType().
	 */
	public Object getOptEx() throws JSONException {
		Object object;

		switch (this.type) {
		case SYS_MSG_TYPE_FRIEND_APPLY:
			object = this.decodeFriendApply(this.opt);
			break;
			
		case SYS_MSG_TYPE_FRIEND_INTRODUCE:
			object = this.decodeRecommendFriend(this.opt);
			break;
			
		case SYS_MSG_TYPE_GROUP_REQUEST:
			object = this.decodeGroupApply(this.opt);
			break;
			
		case SYS_MSG_TYPE_INFO_CHG:
			object = this.decodePersonalInfoModify(this.opt);
			break;
			
		case SYS_MSG_TYPE_SECRET_GROUP_INVITE:
		case SYS_MSG_TYPE_OPEN_GROUP_MEMBER_INVITE:
		case SYS_MSG_TYPE_OPEN_GROUP_ADMIN_INVITE:
			object = this.decodeGroupInvite(this.opt);
			break;
			
		case SYS_MSG_TYPE_ACTIVITY_INVITE:
		case SYS_MSG_TYPE_ACTIVITY_DELETE:
		case SYS_MSG_TYPE_ACTIVITY_ADD_ADMIN:
		case SYS_MSG_TYPE_ACTIVITY_REMOVE_ADMIN:	
			object = this.decodeActionInfo(this.opt);
			break;
			
		case SYS_MSG_TYPE_ACTIVITY_INFO_CHG:
			object = this.decodeActionInfoModify(this.opt);
			break;
			
		default:
			Log.w(TAG, "this kind of msg does not contains OPT, kind: " + String.valueOf(this.type));
			object = null;
			break;
		}
		
		return object;
	}
	
	public boolean isNeedHandle() {
		return isNeedHandle;
	}

	public void setNeedHandle(boolean isNeedHandle) {
		this.isNeedHandle = isNeedHandle;
	}

	public boolean isHandle() {
		return isHandle;
	}

	public void setHandle(boolean isHandle) {
		this.isHandle = isHandle;
	}
	
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Expects {"recommend_friend":[{"id","name","avatar"},...]} and keeps array order in the list.
	 * An empty array yields an empty list. A non-numeric id raises NumberFormatException, which is
	 * rethrown as a JSONException carrying only a fixed message.
	 */
	private RecommendFriend decodeRecommendFriend(String extend) throws JSONException{
		RecommendFriend friend = new RecommendFriend();

		try {
			JSONArray jsonfriend = new JSONObject(extend)
								.getJSONArray("recommend_friend");
			int length = jsonfriend.length();
			for(int index=0; index<length; index++) {
				JSONObject user = jsonfriend.getJSONObject(index);
				MyFriends myFriends = new MyFriends();
				myFriends.setId(Long.valueOf(user.getString("id")));
				myFriends.setName(user.getString("name"));
				myFriends.setAvatarUrl(user.getString("avatar"));
				friend.lstMyFriend.add(myFriends);
			}
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return friend;
	}
	
	/**
	 * Every key of "action_info" is required; getString hands back numbers as strings, which
	 * Long.valueOf then parses. The status field is not filled and stays 0.
	 */
	private ActionInfo decodeActionInfo(String extend) throws JSONException {
		ActionInfo actionInfo = new ActionInfo();
		
		try {
			JSONObject json_action = new JSONObject(extend)
											.getJSONObject("action_info");
			actionInfo.id = Long.valueOf(json_action.getString("id"));
			actionInfo.name = json_action.getString("name");
			actionInfo.startTime = Long.valueOf(json_action.getString("start_time"));
			actionInfo.endTime = Long.valueOf(json_action.getString("end_time"));
			actionInfo.location = json_action.getString("location");
			actionInfo.text = json_action.getString("text");
			
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return actionInfo;
	}
	
	@SuppressWarnings("unused")
	private BirthdayRemind decodeBirthdayRemind(String extend) throws JSONException{
		BirthdayRemind birthday = new BirthdayRemind();

		try {
			JSONArray jsonbirth = new JSONObject(extend)
										.getJSONArray("birthday_remind");
			JSONObject birth = jsonbirth.getJSONObject(0);
			birthday.fid = Long.valueOf(birth.getString("id"));
			birthday.fName = birth.getString("name");
			birthday.birthday = Long.valueOf(birth.getString("birthday"));
			birthday.isLunar = birth.getString("is_lunar").equals("1");
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return birthday;
	}
	
	/**
	 * mutualCount comes from "together_count" as sent, independent of the "together" array length.
	 * Duplicate ids in "together" collapse to one map entry, and the last name wins. Example:
	 * count "5" with two listed friends gives mutualCount 5 and a map of size 2.
	 */
	private FriendApply decodeFriendApply(String extend) throws JSONException{
		FriendApply apply = new FriendApply();

		try {
			JSONObject json_apply = new JSONObject(extend)
									.getJSONObject("friend_apply");
			apply.fLocation = json_apply.getString("location");			
			apply.sex = json_apply.getString("sex");

			apply.mutualCount = Integer.valueOf(json_apply.getString("together_count"));
	
			JSONArray json_together = json_apply.getJSONArray("together");
			HashMap<Long, String> mapFriend = new HashMap<Long, String>();
			int length = json_together.length();
			for(int index=0; index < length; index++) {
				JSONObject user = json_together.getJSONObject(index);
				mapFriend.put(Long.valueOf(user.getString("id")), user.getString("name"));
			}
			apply.mutualFriend = mapFriend;
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return apply;
	}
	
	/**
	 * Same mutual-friend handling as decodeFriendApply. Here "introduction" is required, whereas
	 * decodeGroupApply defaults it to "".
	 */
	private GroupInvite decodeGroupInvite(String extend) throws JSONException{
		GroupInvite apply = new GroupInvite();

		try {
			JSONObject json_apply = new JSONObject(extend)
									.getJSONObject("group_invite");
			apply.gid = Long.valueOf(json_apply.getString("id"));			
			apply.gName = json_apply.getString("name");
			apply.introduction = json_apply.getString("introduction");
			
			apply.mutualCount = Integer.valueOf(json_apply.getString("together_count"));
	
			JSONArray json_together = json_apply.getJSONArray("together");
			HashMap<Long, String> mapFriend = new HashMap<Long, String>();
			int length = json_together.length();
			for(int index=0; index < length; index++) {
				JSONObject user = json_together.getJSONObject(index);
				mapFriend.put(Long.valueOf(user.getString("id")), user.getString("name"));
			}
			apply.mutualFriend = mapFriend;
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return apply;
	}
	
	/**
	 * "group_apply" describes the group, and its nested "friend" object describes the applicant.
	 * "introduction" and the applicant's "avatar" are optional and default to "". Every other key
	 * must be present or a JSONException is thrown.
	 */
	private GroupApply decodeGroupApply(String extend) throws JSONException{
		GroupApply apply = new GroupApply();

		try {
			JSONObject json_group = new JSONObject(extend).getJSONObject("group_apply");
			apply.gid = Long.valueOf(json_group.getString("id"));
			apply.gName = json_group.getString("name");
			if(json_group.has("introduction")){
				apply.introduction = json_group.getString("introduction");
			}else{
				apply.introduction = "";
			}
			
			apply.mutualCount = Integer.valueOf(json_group.getString("together_count"));		
			
			JSONArray json_together = json_group.getJSONArray("together");
			HashMap<Long, String> mapFriend = new HashMap<Long, String>();
			int length = json_together.length();
			for(int index=0; index<length; index++) {
				JSONObject user = json_together.getJSONObject(index);
				mapFriend.put(Long.valueOf(user.getString("id")), user.getString("name"));
			}
			apply.mutualFriend = mapFriend;

			JSONObject json_apply = json_group.getJSONObject("friend");			
			apply.aid = Long.valueOf(json_apply.getString("id"));
			apply.aName = json_apply.getString("name");
			apply.aLocation = json_apply.getString("location");
			apply.aSex = json_apply.getString("sex");	
			if(json_apply.has("avatar")){
				apply.aAvatar = json_apply.getString("avatar");
			}else{
				apply.aAvatar = "";
			}
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return apply;
	}
	
	/**
	 * Builds a name→text map from "personal_info_modify". A repeated name keeps only its last
	 * text, and the JSON order is lost because a HashMap is used.
	 */
	private PersonalInfoModify decodePersonalInfoModify(String extend) throws JSONException{
		PersonalInfoModify modify = new PersonalInfoModify();

		try {
			JSONArray json_modify = new JSONObject(extend)
							.getJSONArray("personal_info_modify");			
			HashMap<String, String> infoModify = new HashMap<String, String>();
			int length = json_modify.length();
			for(int index=0; index<length; index++) {
				JSONObject info = json_modify.getJSONObject(index);
				infoModify.put(info.getString("name"), info.getString("text"));
			}
			modify.infoModify = infoModify;
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return modify;
	}
	
	/**
	 * Same structure as decodePersonalInfoModify, read from the "action_info_modify" array.
	 */
	private ActionInfoModify decodeActionInfoModify(String extend) throws JSONException {
		ActionInfoModify modify = new ActionInfoModify();

		try {
			JSONArray json_modify = new JSONObject(extend)
							.getJSONArray("action_info_modify");			
			HashMap<String, String> infoModify = new HashMap<String, String>();
			int length = json_modify.length();
			for(int index=0; index<length; index++) {
				JSONObject info = json_modify.getJSONObject(index);
				infoModify.put(info.getString("name"), info.getString("text"));
			}
			modify.infoModify = infoModify;
		} catch (NumberFormatException e) {
			throw new JSONException("NumberFormatException");
		}
		return modify;
	}
	
	/**
	 * Friend-recommendation payload; its text is only the resource string and does not mention the
	 * listed friends.
	 */
	public class RecommendFriend {
		public ArrayList<MyFriends> lstMyFriend;
		
		public RecommendFriend(){
			this.lstMyFriend = new ArrayList<MyFriends>();
		}
		
		public String getText(Context context){
			return context.getString(R.string.recommend_friend);
		}	
	}
	
	public class PersonalInfoModify {
		public HashMap<String, String> infoModify;
		
		/**
		 * Appends one "\n" + name + " : " + text line per changed field after the resource string.
		 * For example {"city":"Fuzhou"} gives the resource text followed by "\ncity : Fuzhou".
		 * Line order follows HashMap iteration, not the server's order.
		 */
		public String getText(Context context){
			Iterator<Map.Entry<String,String>> ite = this.infoModify.entrySet().iterator();
			String extend = "";
			while(ite.hasNext()){
				Map.Entry<String, String> set = ite.next();
				extend = extend + "\n" + set.getKey() + " : " + set.getValue();
			}
			return context.getString(R.string.personal_info_modify) + extend;
		}
	}
	
	/**
	 * Activity payload decoded from "action_info"; getText reads the outer message's type rather
	 * than any field of its own.
	 */
	public class ActionInfo {
		public long id;
		public String name;
		public long startTime;
		public long endTime;
		public String location;
		public String text;
		
		//状态待确定
		static final int STATUS_APPLY   = 1;
		static final int STATUS_PRESENT = 2;
		static final int STATUS_END     = 3;
		
		public int status;
		/**
		 * Returns "" and logs for any outer type without a branch here, including
		 * ACTIVITY_INFO_CHG, which uses ActionInfoModify instead.
		 */
		public String getText(Context context){
			String text = "";
			
			switch(type){
			case SYS_MSG_TYPE_ACTIVITY_INVITE:
				text = context.getString(R.string.action_invite) + "\"" + name + "\"";
				break;
				
			case SYS_MSG_TYPE_ACTIVITY_DELETE:
				text = "删除了活动\"" + name + "\"";
				break;
				
			case SYS_MSG_TYPE_ACTIVITY_ADD_ADMIN:
				text = "设置你为活动\"" + name + "\"的组织者";
				break;
				
			case SYS_MSG_TYPE_ACTIVITY_REMOVE_ADMIN:
				text = "取消你在活动\"" + name + "\"中的组织者权限";
				break;
				
			default:
				Log.e(TAG, "error getText, the type:" + type + "; the activity id:" + id);
				break;
			}
			
			return text;
		}
	}
	
	public class ActionInfoModify {
		public HashMap<String, String> infoModify;
		
		/**
		 * Same line format as PersonalInfoModify.getText, prefixed by the activity-change resource
		 * string.
		 */
		public String getText(Context context){
			Iterator<Map.Entry<String,String>> ite = this.infoModify.entrySet().iterator();
			String extend = "";
			while(ite.hasNext()){
				Map.Entry<String, String> set = ite.next();
				extend = extend + "\n" + set.getKey() + " : " + set.getValue();
			}
			return context.getString(R.string.action_info_modify) + extend;
		}
	}
	
	/**
	 * Birthday payload filled by decodeBirthdayRemind; birthday holds the parsed numeric
	 * "birthday" value.
	 */
	public class BirthdayRemind {
		public long fid;
		public String fName;
		public long birthday;
		public boolean isLunar;
	}
	
	/**
	 * Applicant details from "friend_apply". Location, sex and the mutual-friend data are stored
	 * but not used in the text.
	 */
	public class FriendApply {
		public String fLocation;
		public String sex;

		public int mutualCount;
		public HashMap<Long, String> mutualFriend;
		
		/**
		 * Besides returning the sentence, this writes it into the outer text field, so the outer
		 * getText stores the same value twice. Example: postscript "hi" gives the friend_apply
		 * resource followed by ",附言道：hi".
		 */
		public String getText(Context context){
			String extendString = "";
			if(!"".equals(SysMessageInfo.this.extend))
				extendString = ",附言道：" + SysMessageInfo.this.extend;
			
			SysMessageInfo.this.text = context.getString(R.string.friend_apply) + extendString;
			return SysMessageInfo.this.text;
		}
	}
	
	public class GroupInvite {
		public long gid;
		public String gName;
		public String introduction;
		public int mutualCount;
		public HashMap<Long, String> mutualFriend;
		
		/**
		 * Builds the group_invite resource, then the group name in double quotes, then the
		 * postscript suffix when extend is non-empty.
		 */
		public String getText(Context context){
			
			String extendString = "";
			if(!"".equals(SysMessageInfo.this.extend))
				extendString = ",附言道：" + SysMessageInfo.this.extend;
			
			return context.getString(R.string.group_invite) + "\"" + this.gName + "\"" + extendString;
		}
	}
	
	/**
	 * Fields prefixed with g describe the group, and those prefixed with a describe the applicant
	 * from the nested "friend" object.
	 */
	public class GroupApply {
		public long gid;
		public long aid;
		public String gName;
		public String aName;
		public String aLocation;
		public String aSex;
		public String aAvatar;
		
		public String introduction;//群介绍，群简介
		public int mutualCount;
		public HashMap<Long, String> mutualFriend;

		/**
		 * Same shape as GroupInvite.getText but uses the group_apply resource; applicant details
		 * are not included in the text.
		 */
		public String getText(Context context){
			
			String extendString = "";
			if(!"".equals(SysMessageInfo.this.extend))
				extendString = ",附言道：" + SysMessageInfo.this.extend;
			
			return context.getString(R.string.group_apply) + "\"" + gName + "\"" + extendString;
		}
	}
}
