/*
 * Defines numeric error codes for system-message operations, a display text for each, and a map
 * from code to text. The int constants, the String constants and ERR_MSG are kept separately. The
 * map repeats the texts as literals instead of reading the String constants, so a changed text
 * must be edited in both places. ERR_MSG is filled once, when the class is initialised, by an
 * instance initializer of an anonymous HashMap subclass.
 */
package cn.com.nd.momo.im.buss;

import java.util.HashMap;
import java.util.Map;

public class SysMsgError {
	/**
	 * The codes are in the 4001xx range, and each one has a String constant below and a key in
	 * ERR_MSG.
	 */
	public static final int ERR_MSG_CODE_BODY_INVALID		= 400101;    //消息体不存在或已经被处理
	public static final int ERR_MSG_CODE_ID_INVALID		 	= 400102;    //消息id非法
	public static final int ERR_MSG_CODE_APPLY_FRINED_BYSLEF= 400106;    //自己不能加自己为好友
	public static final int ERR_MSG_CODE_ALREADY_FRIEND		= 400107;    //已经是好友
	public static final int ERR_MSG_CODE_ALREADY_GROUP_MENBER=400108;    //您已经是群成员了
	public static final int ERR_MSG_CODE_GROUP_NOT_EXIST	= 400109;    //群不存在
	public static final int ERR_MSG_CODE_GROUP_MENBER_OVERFLOW=400110;    //群成员人数已满
	public static final int ERR_MSG_CODE_NOT_MANAGER		= 400111;    //你不是群组管理员，无权进行此操作
	public static final int ERR_MSG_CODE_APPLY_DISCARD		= 400112;    //群申请记录不存在
	public static final int ERR_MSG_CODE_DO_BY_OTHER		= 400113;    //请求已被其他管理员处理
	public static final int ERR_MSG_CODE_GROUP_MENBER_OVERFLOW_1=400114; //群组成员人数已满
	public static final int ERR_MSG_CODE_IMPORT_GROUP_CONTACT_BOOK_1	= 400115; //导入个人名片到群组通讯录联系人失败
	public static final int ERR_MSG_CODE_IMPORT_GROUP_CONTACT_BOOK	= 400111; //:导入个人名片到群组通讯录联系人失败
	
	/**
	 * These strings are written again as literals in ERR_MSG, and nothing in this class ties the
	 * two copies together.
	 */
	public static final String ERR_MSG_BODY_INVALID 	    =   "消息体不存在或已经被处理";
	public static final String ERR_MSG_ID_INVALID    	    =   "消息id非法";
	public static final String ERR_MSG_APPLY_FRINED_BYSLEF  = 	"自己不能加自己为好友";
	public static final String ERR_MSG_ALREADY_FRIEND       = 	"已经是好友";
	public static final String ERR_MSG_ALREADY_GROUP_MENBER =   "您已经是群成员了";
	public static final String ERR_MSG_GROUP_NOT_EXIST      =   "群不存在";
	public static final String ERR_MSG_GROUP_MENBER_OVERFLOW=   "群成员人数已满";
	public static final String ERR_MSG_NOT_MANAGER 			=   "你不是群组管理员，无权进行此操作";
	public static final String ERR_MSG_APPLY_DISCARD        =   "群申请记录不存在";
	public static final String ERR_MSG_DO_BY_OTHER          =   "请求已被其他管理员处理";
	public static final String ERR_MSG_GROUP_MENBER_OVERFLOW_1   =   "群组成员人数已满";
	public static final String ERR_MSG_IMPORT_GROUP_CONTACT_BOOK_1 = "导入个人名片到群组通讯录联系人失败";
	public static final String ERR_MSG_IMPORT_GROUP_CONTACT_BOOK = ":导入个人名片到群组通讯录联系人失败";
	
    /**
     * Keys are boxed codes, and get returns null for a code that is not in the map, so callers
     * need their own fallback text. The field is final, but the map is a plain public HashMap
     * whose contents any code can still change.
     */
    public static final Map<Integer, String> ERR_MSG = new HashMap<Integer,String>(){
    	{
    		put(Integer.valueOf(ERR_MSG_CODE_BODY_INVALID),  "消息体不存在或已经被处理");
    		put(Integer.valueOf(ERR_MSG_CODE_ID_INVALID),    "消息id非法");
    		put(Integer.valueOf(ERR_MSG_CODE_APPLY_FRINED_BYSLEF), "自己不能加自己为好友");
    		put(Integer.valueOf(ERR_MSG_CODE_ALREADY_FRIEND),      "已经是好友");
    		put(Integer.valueOf(ERR_MSG_CODE_ALREADY_GROUP_MENBER),"您已经是群成员了");
    		put(Integer.valueOf(ERR_MSG_CODE_GROUP_NOT_EXIST),     "群不存在");
    		put(Integer.valueOf(ERR_MSG_CODE_GROUP_MENBER_OVERFLOW), "群成员人数已满");
    		put(Integer.valueOf(ERR_MSG_CODE_IMPORT_GROUP_CONTACT_BOOK), ":导入个人名片到群组通讯录联系人失败");
    		put(Integer.valueOf(ERR_MSG_CODE_NOT_MANAGER), 			 "你不是群组管理员，无权进行此操作");
    		put(Integer.valueOf(ERR_MSG_CODE_APPLY_DISCARD), "群申请记录不存在");
    		put(Integer.valueOf(ERR_MSG_CODE_DO_BY_OTHER),   "请求已被其他管理员处理");
    		put(Integer.valueOf(ERR_MSG_CODE_GROUP_MENBER_OVERFLOW_1), "群组成员人数已满");
    		put(Integer.valueOf(ERR_MSG_CODE_IMPORT_GROUP_CONTACT_BOOK_1), "导入个人名片到群组通讯录联系人失败");
    	}
    };
}
