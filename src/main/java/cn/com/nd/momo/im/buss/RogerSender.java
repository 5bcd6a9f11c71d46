/*
 * Builds Roger status messages from the current user to one target. The constructor fills in the
 * receiver, sender and client id once, and each create call attaches a status carrying the given
 * message id.
 */
package cn.com.nd.momo.im.buss;

import cn.com.nd.momo.api.types.Roger;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.service.RabbitSetting;

public class RogerSender {

	/**
	 * One Roger is shared by every call, so each create method replaces the previous status and
	 * returns that same object.
	 */
	private Roger roger = new Roger();


	public RogerSender(String targetId) {
		roger.setReceiver(targetId);
		roger.setSender(GlobalUserInfo.getUID());
		roger.setClient_id(RabbitSetting.CLIENT_ID);
	}

	/**
	 * 创建MsgReceived状态消息
	 */
	public Roger createRogerMsgReceived(String uuid) {
		Roger.Status status = new Roger.Status();
		status.setType(4);
		status.setId(uuid);
		roger.setStatus(status);
		return roger;
	}
	public Roger createRogerMsgInboxed(String uuid){
		Roger.Status status = new Roger.Status();
		status.setType(3);
		status.setId(uuid );
		roger.setStatus(status);
		return roger;
	}

}
