/*
 * Keeps three copies of the address book in step: the phone's contacts through
 * LocalContactsManager, the app's MoMo database through MoMoContactsManager, and the server's,
 * reached over HTTP with JSON bodies. A full run in syncContacts first diffs phone against MoMo by
 * phone contact ID and uploads phone-side edits, additions and deletions. It then diffs MoMo
 * against the server's list of IDs and modify dates and downloads details in batches, writing
 * contacts, categories and avatars into MoMo and, when allowed, the phone. The single-contact
 * entry points (saveContact, the delete methods and the mq methods) reuse the same upload and
 * download helpers. SyncManager's needStopSync flag is checked at many steps so a run can be
 * abandoned between batches, and the instance flag needForceDownloadAvatar, raised by batchAdd,
 * changes how avatars are chosen while it is set.
 */
package cn.com.nd.momo.sync.manager;

import cn.com.nd.momo.api.sync.LocalContactsManager;

import android.accounts.NetworkErrorException;
import android.util.Log;

import cn.com.nd.momo.activity.GlobalContactList;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.dynamic.AbsSdk;
import cn.com.nd.momo.api.types.Address;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.model.Category;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.model.SyncHistory;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.StartForResults;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人同步类。主要流程：1：把手机上新增/修改/删除的联系人上传到服务器；
 * 2：从服务器获取全部联系人的摘要信息（ID与修改时间），与MoMo中的联系人比较；
 * 3：分批下载需要新增或更新的联系人详细信息，写入MoMo及手机，并下载对应的头像；
 * 4：删除服务器上已删除的联系人。
 */
public class ContactSyncManager {

	private static String TAG = "ContactSyncManager";
	/**
	 * Set, together with the other two manager fields, only inside getInstance, so every method
	 * here assumes getInstance has already run once.
	 */
	private static MoMoContactsManager momoContactsManager;
	private static LocalContactsManager localContactsManager;
	private static SyncManager syncManager;
	/**
	 * Created anew by each syncContacts call; the upload half and the download half each write
	 * their counts into it before it is stored.
	 */
	private SyncHistory syncHistory;
	/**
	 * Any avatar URL containing this text is treated as the server's default picture and is never
	 * downloaded.
	 */
	private static final String CONTACT_DEFFULT_AVATAR_KEY_WORDS = "head_default";
	private static String BATCH_RETRIEVE_CONTACTS_URL = "/contact/show_batch.json";
	private static String BATCH_ADD_CONTACTS_URL = "/contact/create_batch.json";
	private static String BATCH_DELETE_CONTACTS_URL = "/contact/destroy_batch.json";
	private static String UPDATE_CONTACTS_URL = "/contact/update/";
	/**
	 * Completed with "all&info=0" to ask for every contact's ID and modify date only, not full
	 * details.
	 */
	private static String RETRIEVE_CONTACTS_SIMPLE_INFO_URL = "/contact.json?contact_group_id=";
	private static ContactSyncManager instance = null;
	public static String KEY_ID = "id";
	public static String KEY_NAME = "name";
	/**
	 * Server deletions are posted in groups of this many IDs.
	 */
	private static int COUNT_TO_DELETE_EACH_TIME = 8;
	private static int COUNT_TO_ADD_EACH_TIME = 3;
	/**
	 * Details are downloaded in groups of this many contacts; for example 250 IDs become requests
	 * of 100, 100 and 50.
	 */
	private static int COUNT_TO_RETRIEVE_CONTACTS = 100;
	/**
	 * Downloaded avatars are written to MoMo and the phone in groups of this many contacts.
	 */
	private static int COUNT_TO_INSERT_AVATAR = 50;
	/**
	 * True only while batchAdd runs; then every downloaded contact with an avatar object gets its
	 * image fetched, and getRemoteContactsDetailsList skips its comparison with the stored avatar.
	 */
	private boolean needForceDownloadAvatar = false;
	Map<Long, Contact> momoContactMap = new HashMap<Long, Contact>();

	private ContactSyncManager() {
		// private constructor
	}

	/**
	 * 担保该类为一全局单例
	 *
	 * @return
	 */
	public static ContactSyncManager getInstance() {
		// The instance is created lazily, and the MoMo, phone and SyncManager singletons are
		// captured into static fields at the same moment.
		if (instance == null) {
			instance = new ContactSyncManager();
			momoContactsManager = MoMoContactsManager.getInstance();
			localContactsManager = LocalContactsManager.getInstance();
			syncManager = SyncManager.getInstance();
		}
		return instance;
	}

	/**
	 * 联系人同步主函数，首先整理本地新增、修改、删除的联系人，上传到服务器（如果需要）。
	 * 之后检测服务器端数据更新，下载到本地，并记录同步历史。
	 */
	public void syncContacts() {
		// Upload runs before download: the upload step stores server-assigned IDs and the modify
		// dates the server returns into MoMo, so when the download step compares modify dates the
		// just-uploaded contacts already match and are not fetched again.
		syncHistory = new SyncHistory();
		syncHistory.setStartTime(System.currentTimeMillis());
		// needSyncToServer gates only the upload half; the download half always runs unless
		// needStopSync is set.
		if (syncManager.needSyncToServer()) {
			updateLocalContactsToServer(); // 更新服务器端
		}
		updateMoMoContactsFromServer(); // 更新MoMo，
		syncHistory.setEndTime(System.currentTimeMillis());
		SyncHistoryManager.getInstance().addSyncHistory(syncHistory);

		Log.d(TAG, "sync end");
	}


	
	/**
	 * 从服务器下载头像
	 * 
	 * @param strImageURL
	 * @return
	 */
	private byte[] downloadImageFromServer(String strImageURL) {
		byte[] arrContactAvatar ;
		// An empty URL or the default-avatar marker yields a zero-length array without any network
		// request.
		if ("".equals(strImageURL)
				|| strImageURL.contains(CONTACT_DEFFULT_AVATAR_KEY_WORDS)) {
			arrContactAvatar = new byte[0];
		} else {
			HttpToolkit httpTool = new HttpToolkit(strImageURL);
			arrContactAvatar = httpTool.DownLoadBytes();
		}
		return arrContactAvatar;
	}
	
	/**
	 * 加载本地需要更新的联系人到服务器端 需要更新的联系人包括，新增，更新，删除
	 */
	private void updateLocalContactsToServer() {
		Log.d(TAG, "is updating local contact to server");
		if (syncManager.needStopSync) {
			return;
		}
		// Both lists are sorted ascending by phone contact ID so the loop below can walk them
		// together like a merge of two sorted lists, advancing whichever side has the smaller ID.
		List<Contact> momoContactsList = momoContactsManager
				.getAllContactsList();
		Collections.sort(momoContactsList, PhoneCIdComparator.getInstance());
		int momoSize = momoContactsList.size();
		Log.d(TAG, "all contacts on momo:" + momoSize);
		Log.d(TAG, "momo contact id:" + logPhoneCid(momoContactsList));

		List<Contact> localContactsList = localContactsManager
				.getAllContactsList();
		int localSize = localContactsList.size();
		Log.d(TAG, "all contacts on local:" + localSize);

		Collections.sort(localContactsList, PhoneCIdComparator.getInstance());
		Log.d(TAG, "local contact id:" + logPhoneCid(localContactsList));

		// With both sides empty there is nothing to compare or upload, and the client report for
		// this run is not written.
		if (momoSize < 1 && localSize < 1) {
			return;
		}

		List<Long> toDeleteMoMoList = new ArrayList<Long>();
		List<Contact> toDeleteLocalList = new ArrayList<Contact>();
		List<Contact> toUpdateList = new ArrayList<Contact>();
		List<Contact> toAddToServerList = new ArrayList<Contact>();
		List<Contact> toAddToLocalList = new ArrayList<Contact>();
		int localCount = 0;
		int momoCount = 0;
		// Example: phone IDs [3,5,9] and MoMo IDs [0,3,4,9,12]. MoMo 0 goes to the phone; 3
		// matches and is compared; MoMo 4 is below phone 5, so it is deleted on the server; phone
		// 5 is below MoMo 9, so it is added to the server; 9 matches; the phone list ends and MoMo
		// 12 is left over for the phone.
		while (true) {
			if (momoCount == momoSize || localCount == localSize) {
				break;
			}
			Contact localContact = localContactsList.get(localCount);
			long localCId = localContact.getPhoneCid();
			Contact momoContact = momoContactsList.get(momoCount);
			long momoCId = momoContact.getPhoneCid();
			// A MoMo contact without a positive phone ID has never been written to the phone, so
			// it is queued for the phone; the ascending sort puts these ahead of every positive
			// ID.
			if (momoCId < 1) {
				toAddToLocalList.add(momoContact);
				momoCount++;
				continue;
			}
			// The same phone contact exists on both sides, so a CRC over its fields decides
			// whether the phone version changed.
			if (localCId == momoCId) {
				long localContactCRC = localContact.generateCRC();
				String momoCRC = momoContact.getContactCRC();
				long momoContactCRC;
				// When MoMo has no stored CRC yet, one is computed and saved at once, so later
				// runs can read it instead of computing it again.
				if (momoCRC != null && momoCRC.length() > 0) {
					momoContactCRC = Long.valueOf(momoCRC);
				} else {
					momoContactCRC = momoContact.generateCRC();
					List<Contact> list = new ArrayList<Contact>();
					momoContact.setContactCRC(String.valueOf(momoContactCRC));
					list.add(momoContact);
					momoContactsManager.updateContactsCRC(list);
				}
				if (momoContactCRC != localContactCRC) {
					Log.d(TAG, "momo contact crc:" + momoContactCRC);
					Log.d(TAG, "local contact crc:" + localContactCRC);
					// The phone record carries no server identity, so the server ID and modify
					// date are copied from MoMo before it is queued for upload.
					localContact.setContactId(momoContact.getContactId());
					localContact.setModifyDate(momoContact.getModifyDate());
					toUpdateList.add(localContact);
				} else { // 比较类别，更新的类别为多对一
					// The CRCs match, so categories are compared next: MoMo holds server category
					// IDs, which are mapped to phone categories, and both lists are sorted by
					// phone category ID before an element-by-element check.
					List<Category> momoCategoryList = momoContact
							.getCategoryList();
					MoMoCategoryManager momoCategManager = MoMoCategoryManager
							.getInstance();
					List<Category> relatedLocalCategoryList = momoCategManager
							.getCategoryListByServerCategoryId(momoCategoryList);
					Collections.sort(relatedLocalCategoryList,
							CategoryIdComparator.getInstance());
					List<Category> localCategoryList = localContact
							.getCategoryList();
					Collections.sort(localCategoryList,
							CategoryIdComparator.getInstance());
					Log.d(TAG,
							"momo category List id:"
									+ convertListToStrings(relatedLocalCategoryList));
					Log.d(TAG,
							"relate local category List id:"
									+ convertListToStrings(localCategoryList));
					boolean bResult = compareCategoryList(
							relatedLocalCategoryList, localCategoryList);
					if (!bResult) {
						Log.d(TAG,
								"need category update:"
										+ momoContact.getFormatName());
						localContact.setContactId(momoContact.getContactId());
						localContact.setModifyDate(momoContact.getModifyDate());
						toUpdateList.add(localContact);
					}
				}
				localCount++;
				momoCount++;
			} else {

				// The smaller ID exists only in MoMo, meaning the phone no longer has that
				// contact, so its server ID is queued for deletion on the server.
				if (momoCId < localCId) { // 在本地上删除
					toDeleteMoMoList.add(momoContact.getContactId());
					momoCount++;
				} else { // 在MoMo上没有
					// The phone ID is missing from MoMo, so it is a new phone contact to create on
					// the server.
					toAddToServerList.add(localContact);
					localCount++;
				}
			}
		}
		// Whatever remains after one list runs out has no partner: leftover phone contacts are new
		// for the server, and leftover MoMo contacts are written to the phone.
		if (localCount < localSize) {
			toAddToServerList.addAll(localContactsList.subList(localCount,
					localSize));
		}
		if (momoCount < momoSize) {
			toAddToLocalList.addAll(momoContactsList.subList(momoCount,
					momoSize));
		}
		
		//把需要删除的本地联系人删除
		Log.d(TAG, "need delete local: " + toDeleteLocalList.size());
		localContactsManager.batchDeleteContacts(toDeleteLocalList);

		// 把MoMo中有而手机中没有的联系人写入手机
		Log.d(TAG, "need add to local: " + toAddToLocalList.size());
		// The phone write comes first; batchUpdateContactsSaved then records in MoMo which
		// contacts the phone accepted.
		if (toAddToLocalList.size() > 0) {
			List<Contact> result = localContactsManager
					.batchAddContacts(toAddToLocalList);
			momoContactsManager.batchUpdateContactsSaved(result);
		}

		// 逐个上传修改的联系人
		int toUpdateSize = toUpdateList.size();
		Log.d(TAG, "update to server: " + toUpdateSize);
		// Updates are sent one request per contact, because the update endpoint carries a single
		// server ID in its path.
		for (int i = 0; i < toUpdateSize; i++) {
			Contact contact = toUpdateList.get(i);
			syncManager.sendMsg("正在上传修改的联系人:" + i + "/" + toUpdateSize);
			int nResult = updateContactsToServer(contact);

			// On 200 the contact already holds the server's new modify date, set inside
			// updateContactsToServer, and that version is saved to MoMo and the phone.
			if (200 == nResult) {
				List<Contact> list = new ArrayList<Contact>();
				list.add(contact);
				
				Log.d(TAG, "上传联系人合并，更新到本地momo与手机中: " + contact.getFormatName());
				momoContactsManager.updateContacts(list);
				localContactsManager.updateContact(contact);
			} else if (nResult == 409) {
				Log.d(TAG, "上传联系人冲突，改为新增接口: " + contact.getFormatName());
				momoContactsManager.delContact(contact.getContactId());
				toAddToServerList.add(contact); // so the duplicate contact will
												// be added to server in next
												// steps
			}
		}

		int toAddSize = toAddToServerList.size();
		// 批量上传新增的联系人
		try {
			Log.d(TAG, "add to server: " + toAddSize);
			// Additions are posted in batches of 50, and only contacts the server reports as
			// created with status 201 come back and are inserted into MoMo.
			List<Contact> resultList = addContactsToServer(toAddToServerList);

			if (resultList != null && resultList.size() > 0) {
				Log.d(TAG, "add to momo: " + resultList.size());
				momoContactsManager.batchAddContacts(resultList);
			}
		} catch (NetworkErrorException e) {
			Log.e(TAG, "网络错误" + e.toString());
			return;
		}
		// Deletions run last, and each MoMo record is removed only after the server confirms that
		// contact's deletion.
		batchDeleteContacts(toDeleteMoMoList);
		syncHistory.setClientReport(toAddSize, toUpdateSize,
				toDeleteMoMoList.size(), 0);

	}



	/**
	 * 比较类别，更新的类别为多对一
	 * 
	 * @param momoCategoryList
	 * @param localCategoryList
	 * @return
	 */
	private boolean compareCategoryList(List<Category> momoCategoryList,
			List<Category> localCategoryList) {
		// Both lists must already be sorted by phone category ID. The method returns false on any
		// size difference or at the first position whose IDs differ; for example [2,5] against
		// [2,7] fails at index 1, and two empty lists compare equal.
		int momoCategoryListSize = momoCategoryList.size();
		int localCategoryListSize = localCategoryList.size();
		if (momoCategoryListSize != localCategoryListSize) {
			return false;
		} else {
			for (int i = 0; i < momoCategoryListSize; i++) {
				Category momoCategory = momoCategoryList.get(i);
				Category localCategory = localCategoryList.get(i);
				if (momoCategory.getPhoneCategoryID() != localCategory
						.getPhoneCategoryID()) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 从服务器端更新数据到momo，在MoMo服务器增量更新
	 */
	private void updateMoMoContactsFromServer() {
		// 查询GID的形式，即为全部联系人

		if (syncManager.needStopSync) {
			return;
		}
		Log.d(TAG, "update from server to momo db");
		// A null result means the request failed or the reply did not parse; then MoMo is left
		// unchanged and no server report is written.
		List<Contact> serverContactsList = getAllRemoteContactsSimpleInfoList();

		if (serverContactsList != null) {
			List<Contact> momoContactsList = momoContactsManager
					.getAllContactsList();
			Log.d(TAG, "all contacts on server:" + serverContactsList.size());
			Log.d(TAG, "all contacts on momo:" + momoContactsList.size());
			// Both sides are sorted by server contact ID for the same two-pointer walk as the
			// upload step, this time comparing modify dates instead of CRCs.
			Collections.sort(serverContactsList,
					ContactIdComparator.getInstance());
			Log.d(TAG, "server contact id:" + logId(serverContactsList));
			Collections.sort(momoContactsList,
					ContactIdComparator.getInstance());
			Log.d(TAG, "momo contact id:" + logId(momoContactsList));
			List<Contact> needDeleteMoMoList = new ArrayList<Contact>();
			List<Contact> needUpdateList = new ArrayList<Contact>();
			List<Contact> needAddList = new ArrayList<Contact>();

			int serverCount = 0;
			int momoCount = 0;
			int serverSize = serverContactsList.size();
			int momoSize = momoContactsList.size();
			// Example: server IDs [1,4,6,9] against MoMo IDs [1,5,6], with 1 unchanged and 6
			// having a different date. 1 is skipped; 4 is below 5, so it is added; 6 is above 5,
			// so MoMo 5 is deleted; 6 matches with a new date, so it is updated; MoMo ends and
			// server 9 is left over to add.
			while (true) {
				if (momoCount == momoSize || serverCount == serverSize) {
					break;
				}
				Contact serverContact = serverContactsList.get(serverCount);
				long serverContactId = serverContact.getContactId();
				Contact momoContact = momoContactsList.get(momoCount);
				long momoContactId = momoContact.getContactId();

				if (serverContactId == momoContactId) {
					long serverModifiDate = serverContact.getModifyDate(); 
					long momoModifiDate = momoContact.getModifyDate();
					if (serverModifiDate != momoModifiDate) {
						Log.d(TAG, "server modifi Date:" + serverModifiDate);
						Log.d(TAG, "momo modifi Date:" + momoModifiDate);
						// The server record has no phone ID, so MoMo's is copied onto it for the
						// later phone update.
						serverContact
								.setPhoneCid(momoContact
										.getPhoneCid());
						needUpdateList.add(serverContact);
					}
					serverCount++;
					momoCount++;
				} else {
					if (serverContactId < momoContactId) {
						needAddList.add(serverContact);
						serverCount++;
					} else {
						// A MoMo ID below the current server ID has no match on the server, so it
						// was deleted there.
						needDeleteMoMoList.add(momoContact);
						momoCount++;
					}
				}
			}
			if (serverCount < serverSize) {
				needAddList.addAll(serverContactsList.subList(serverCount,
						serverSize));
			}
			
			int needUpdateCount = needUpdateList.size();
			Log.d(TAG, "\u9700\u8981\u66f4\u65b0\u5230MOMO\u7684\u8054\u7cfb\u4eba\u4e2a\u6570\uff1a"
					+ needUpdateCount);
			// The order is update, add, delete; each helper checks needStopSync itself, so a stop
			// request skips the steps that remain.
			batchUpdate(needUpdateList);
			
			int needAddCount = needAddList.size();
			Log.d(TAG, "\u9700\u8981\u6dfb\u52a0\u5230MOMO\u7684\u8054\u7cfb\u4eba\u4e2a\u6570\uff1a"
					+ needAddCount);
			batchAdd(needAddList);
			
			int needDeleteCount = needDeleteMoMoList.size();
			Log.d(TAG, "\u9700\u8981\u5220\u9664MOMO\u7684\u8054\u7cfb\u4eba\u4e2a\u6570\uff1a"
					+ needDeleteCount);
			Log.d(TAG, "need delete momo id:" + logId(needDeleteMoMoList));
			batchDelete(needDeleteMoMoList);
			syncHistory.setServerReport(needAddCount, needUpdateCount,
					needDeleteCount, 0); 
		}

	}

	/**
	 * 把已经从服务器删除的联系人分别在momo 与手机上删除
	 * 
	 * @param needDeleteList
	 */
	private void batchDelete(List<Contact> needDeleteList) {
		// The phone copies are removed only when MoMo reports success and phone sync is enabled,
		// so a failed MoMo delete leaves the phone untouched.
		if (!syncManager.needStopSync) {
			if (needDeleteList != null) {
				if (needDeleteList.size() > 0) {
					Log.d(TAG, "正要删除momo：" + needDeleteList.size());
					boolean reuslt = momoContactsManager
							.batchDeleteContact(needDeleteList);
					if (reuslt && syncManager.needSyncToLocal()) {
						Log.d(TAG, "正要删除手机：" + needDeleteList.size());
						localContactsManager.batchDeleteContacts(needDeleteList);
					}
				}
			}
		}
	}

	/**
	 * 分批添加从服务器端下载的联系人
	 * 
	 * @param contactsList
	 */
	private void batchAdd(List<Contact> contactsList) {
		if (!syncManager.needStopSync && contactsList != null) {
					int serverContactsToAddCount = contactsList.size();
					// Raised for every batch so each new contact's avatar is downloaded whatever
					// its per-contact flag says, then cleared so later updates return to the
					// per-contact decision.
					needForceDownloadAvatar = true;
					if (serverContactsToAddCount > 0) {
						batchAddOrUpdateByStep(contactsList, true);
					}
					needForceDownloadAvatar = false;
		}
	}

	/**
	 * Updates use the same 100-contact batching as additions, but their details are fetched with
	 * the avatar comparison turned on.
	 */
	private void batchUpdate(List<Contact> contactsList) {
		batchAddOrUpdateByStep(contactsList, false);
	}

	private void batchAddOrUpdateByStep(List<Contact> contactsList, boolean bAdd) {
		if (!syncManager.needStopSync && contactsList != null) {
					int serverContactsToAddCount = contactsList.size();
					if (serverContactsToAddCount < 1) {
						return;
					}
					// Example: 250 contacts give times = 3, with slices 0 to 100 and 100 to 200
					// and a last slice that takes whatever remains, here 200 to 250.
					int times = serverContactsToAddCount
							/ COUNT_TO_RETRIEVE_CONTACTS + 1;

					for (int i = 0; i < times; i++) {
						int begin = i * COUNT_TO_RETRIEVE_CONTACTS;
						syncManager.sendMsg("正在从服务器下载:" + begin + "/"
								+ serverContactsToAddCount);
						List<Contact> list;
						if (i == (times - 1)) {
							list = contactsList
									.subList(begin, serverContactsToAddCount);
						} else {
							int end = (i + 1) * COUNT_TO_RETRIEVE_CONTACTS;
							list = contactsList.subList(begin, end);
						}
						if (bAdd) {
							batchAddContactDetails(list);
						} else {
							batchUpdateContactDetails(list);
						}

					}
		}
	}
	/**
	 * 添加从服务器端下载的联系人详细信息
	 * @param list_100
	 */
	private void batchAddContactDetails(List<Contact> list_100) {
		// Details are fetched with bIgnoreAvatar true, which flags every contact as needing its
		// avatar.
		if (!syncManager.needStopSync) {
			if (list_100 != null && list_100.size() >= 1) {
				List<Contact> contactDetailsList = getRemoteContactsDetailsList(
						list_100, true);

				if (contactDetailsList == null || contactDetailsList.size() <= 0) {
					return;
				}

				// Category links are stored in MoMo first, and each contact's category list is
				// then replaced by the records MoMo now holds for it, before the contacts are
				// written anywhere.
				momoContactsManager.batchAddContactCategory(contactDetailsList);
				for (Contact contact : contactDetailsList) {
					MoMoCategoryManager momoCategoryManager = MoMoCategoryManager
							.getInstance();
					List<Category> categoryList = momoCategoryManager
							.getCategoryListByContactId(contact.getContactId());
					contact.setCategoryList(categoryList);
				}
			
				// With phone sync on, only the contacts the phone accepted go into MoMo in this
				// path; without it, every downloaded contact goes into MoMo directly.
				if (syncManager.needSyncToLocal()) {
					Log.d(TAG, "正要写入手机：" + contactDetailsList.size());
					List<Contact> resultList = localContactsManager
							.batchAddContacts(contactDetailsList);
					if (resultList != null && resultList.size() > 0) {
						Log.d(TAG, "正要写入momo：" + resultList.size());
						momoContactsManager.batchAddContacts(resultList);
						syncManager.sendMsg(2);
						batchInsertAvatar(resultList);
					} else {
						syncManager.sendMsg(2);
					}
	
				} else {
					Log.d(TAG, "正要写入momo：" + contactDetailsList.size());
					momoContactsManager.batchAddContacts(contactDetailsList);
					syncManager.sendMsg(2);
					batchInsertAvatar(contactDetailsList);
				}
			}
		}
	}
	
	/**
	 * 更新对应ID的联系人
	 * @param needUpdateList
	 */
	private void batchUpdateContactDetails(List<Contact> needUpdateList) {
		if (!syncManager.needStopSync && needUpdateList != null) {
			// Details are fetched with avatar comparison on, so updateContactAvatarFromServer
			// downloads only avatars that are flagged as changed or missing; unchanged images were
			// already copied over from MoMo.
			List<Contact> contactListFromServer = getRemoteContactsDetailsList(
					needUpdateList, false);

			List<Contact> resultList = updateContactAvatarFromServer(contactListFromServer);
			// An aborted avatar step returns null, and then neither MoMo nor the phone is touched.
			if (resultList != null && resultList.size() > 0) {
				Log.d(TAG, "正要更新momo：" + resultList.size());
				momoContactsManager.updateContacts(resultList);
				if (syncManager.needSyncToLocal()) {
					Log.d(TAG, "正要更新手机：" + resultList.size());
					localContactsManager.batchUpdateContact(resultList);
				}
			}
		}

	}
	
	/**
	 * 为momo 以及本地设备写入头像
	 * 
	 * @param needAddToLocalDetailContactsList
	 */
	private void batchInsertAvatar(List<Contact> needAddToLocalDetailContactsList) {

		if (!syncManager.needStopSync
				&& needAddToLocalDetailContactsList != null) {
			// All images are downloaded first; writing then happens in groups of 50, so 120
			// contacts give groups of 50, 50 and 20, and a stop request breaks off between groups.
			List<Contact> contactListWithAvatar = updateContactAvatarFromServer(needAddToLocalDetailContactsList);
			if (contactListWithAvatar != null) {
				int nCount = (contactListWithAvatar.size() / COUNT_TO_INSERT_AVATAR) + 1;
				syncManager.sendMsg("正在更新MOMO头像");

				List<Contact> lstTemp;
				for (int i = 0; i < nCount; i++) {
					if (syncManager.needStopSync) {
						break;
					}
					if ((i + 1) * COUNT_TO_INSERT_AVATAR > contactListWithAvatar.size()) {
						lstTemp = contactListWithAvatar
								.subList(COUNT_TO_INSERT_AVATAR * i,
										contactListWithAvatar.size());
					} else {
						lstTemp = contactListWithAvatar
								.subList(COUNT_TO_INSERT_AVATAR * i,
										(i + 1) * COUNT_TO_INSERT_AVATAR);
					}
					momoContactsManager.batchInsertAvatar(lstTemp);
					// The CRC computed after each avatar was attached is stored in MoMo together
					// with the images.
					momoContactsManager.updateContactsCRC(lstTemp);
					syncManager.sendMsg("正在更新MOMO头像" + lstTemp.size() + "/"
							+ nCount);
					if (syncManager.needSyncToLocal()) {
						syncManager.sendMsg("正在更新手机头像" + lstTemp.size() + "/"
								+ nCount);
						localContactsManager.batchAddPhoto(lstTemp);
					}
				}
			}
		}
	}
	
	/**
	 * Joins server IDs with commas and no trailing comma; for example IDs 3, 8 and 12 become
	 * "3,8,12", the form the batch endpoints take in their ids field.
	 */
	private String convertIdToStrings(List<Contact> list) {
		StringBuilder ids = new StringBuilder();
		int size = list.size();
		for (int j = 0; j < size; j++) {
			Contact contact = list.get(j);
			long id = contact.getContactId();
			ids.append(id);
			if (j < (size - 1)) {
				ids.append(',');
			}
		}
		return ids.toString();
	}

	/**
	 * 从服务器端下载头像
	 * 
	 * @param contactsList
	 * @return 同步被中止时返回null
	 */
	private List<Contact> updateContactAvatarFromServer(
			List<Contact> contactsList) {
		// The list is changed in place and returned; a null input becomes an empty list, and a
		// stop request in mid-loop returns null.
		if (contactsList != null) {
			int size = contactsList.size();
			for (int i = 0; i < size; i++) {
				if (syncManager.needStopSync) {
					return null;
				}

				Contact contact = contactsList.get(i);
				Avatar avatar = contact.getAvatar();
				boolean bNeedAvatar = false;
				// While batchAdd runs, every contact with an avatar object is fetched; otherwise
				// only the contacts flagged by getRemoteContactsDetailsList are.
				if (needForceDownloadAvatar) {
					bNeedAvatar = true;
				} else {
					if (contact.isNeedDownloadAvatar()) {
						bNeedAvatar = true;
					} else {
						bNeedAvatar = false;
					}
				}

				if (avatar != null && bNeedAvatar) {
					Log.d(TAG, "downloading avatar: " + (i + 1) + "/" + size);
					syncManager.sendMsg("正在从服务器下载头像:" + (i + 1) + "/"
							+ size);
					String serverURL = avatar.getServerAvatarURL();
					byte[] image = downloadImageFromServer(serverURL);
					avatar.setMomoAvatarImage(image);
				}
				
				// The CRC is recomputed for every contact, downloaded or not, after its avatar has
				// been set.
				contact.setContactCRC(String.valueOf(contact.generateCRC()));

			}
		} else {
			contactsList = new ArrayList<Contact>();
		}
		return contactsList;
	}
	
	/**
	 * Posts the comma-joined server IDs and builds one full Contact for each element of the JSON
	 * array reply. It returns null on a stop request or empty input, an empty list on a non-200
	 * reply, and on a parse error the contacts built before it.
	 */
	public List<Contact> getRemoteContactsDetailsList(List<Contact> itemList,
			boolean bIgnoreAvatar) {
		if (syncManager.needStopSync) {
			return null;
		}

		if (itemList == null || itemList.size() < 1) {
			return null;
		}

		String url = GlobalUserInfo.API + BATCH_RETRIEVE_CONTACTS_URL;
		HttpToolkit httpTool = new HttpToolkit(url);
		List<Contact> contactsList = new ArrayList<Contact>();

		JSONObject queryParams = new JSONObject();
		String ids = convertIdToStrings(itemList);

		if (ids.length() < 1) {
			return itemList;
		}
		
		try {
			queryParams.put("ids", ids);
		} catch (JSONException e) {
			Log.e(TAG, "json convert error" + e.toString());
		}
		Log.d(TAG, queryParams.toString());
		int nResult = httpTool.DoPost(queryParams);
		if (200 == nResult) {
			String response = httpTool.GetResponse();
			Log.d(TAG, response);
			try {

				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObj = jsonArray.getJSONObject(i);
					int nId = jObj.getInt(KEY_ID);
					String strFormatName = jObj.getString("formatted_name");
					String strLastname = jObj.getString("family_name");
					String strFirstname = jObj.getString("given_name");
					String strNickname = jObj.getString("nickname");
					String strBirthday = jObj.getString("birthday");
					String strAvatarURL = jObj.getString("avatar");
					String strOrganization = jObj.getString("organization");
					String strDepartment = jObj.getString("department");
					String strTitleName = jObj.getString("title");
					String strNote = jObj.getString("note");
					boolean bFavorited = jObj.getBoolean("favorited");
					// A positive friend_user_id marks a friend and replaces the pending ID; for
					// example friend 42 with pending 0 gives a pending ID of 42.
					int nFriendId = jObj.getInt("friend_user_id");
					boolean bIsFriend;
					if (nFriendId > 0) {
						bIsFriend = true;
					} else {
						bIsFriend = false;
					}
					int nPendingId = jObj.getInt("pending_user_id");
					if (bIsFriend) {
						nPendingId = nFriendId;
					}
					// optLong yields 0 when modified_at is absent.
					long nModifiedDate = jObj.optLong("modified_at");
					Contact contact = new Contact(-1, nId, -1, nPendingId,
							strFirstname, strLastname, strOrganization,
							strDepartment, strNote, strBirthday, strTitleName,
							strNickname, nModifiedDate, strFormatName,
							bFavorited);
					contact.setModifyDate(nModifiedDate);
					contact.setFriend(bIsFriend);
					Avatar avatar = new Avatar(-1L, strAvatarURL, null, null);
					// With the comparison on, a contact unknown to MoMo always needs its avatar. A
					// known contact with a non-empty URL needs it when MoMo has no avatar, no
					// image or a different URL; otherwise the stored image is reused and no
					// download happens.
					if (!bIgnoreAvatar) {
						momoContactsManager = MoMoContactsManager.getInstance();
						Contact momoContact = momoContactsManager
								.getContactById(nId);
						if (momoContact == null) {
							contact.setNeedDownloadAvatar(true);
						} else {
							if (strAvatarURL.length() > 0
									&& !needForceDownloadAvatar) {
								Avatar momoAvatar = momoContact.getAvatar();
								if (momoAvatar != null) {
									String strURL = momoAvatar
											.getServerAvatarURL();
									if (momoAvatar.getMomoAvatarImage() == null
											|| (strURL != null && !strURL
													.equalsIgnoreCase(strAvatarURL))) {
										contact.setNeedDownloadAvatar(true);
									}
								} else {
									contact.setNeedDownloadAvatar(true);
								}
								if(!contact.isNeedDownloadAvatar()) {
									avatar.setMomoAvatarImage(momoAvatar.getMomoAvatarImage());
								}
							} 
						}
					} else {
						// With bIgnoreAvatar set, every contact is flagged for download.
						contact.setNeedDownloadAvatar(true);
					}
					
					contact.setAvatar(avatar);
					String strContactGroupIds = jObj
							.getString("contact_group_ids");
					// contact_group_ids arrives as a string holding a JSON array, so it is parsed
					// a second time.
					JSONArray arrID = new JSONArray(strContactGroupIds);
					List<Category> categoryList = contact
							.convertCategoryIdToList(arrID);
					contact.setCategoryList(categoryList);

					// 读入所有列表信息;
					List<List<String>> strList;
					// Each conversion returns parallel lists: labels at index 0, values at index 1
					// and, for IMs only, protocols at index 2.
					JSONArray jEmails = jObj.getJSONArray("emails");
					strList = contact.convertJsonArrayToFieldList(jEmails,
							false);
					contact.setEmailLabelList(strList.get(0));
					contact.setEmailList(strList.get(1));
					JSONArray jPhones = jObj.getJSONArray("tels");
					strList = contact.convertJsonArrayToFieldList(jPhones, false);
					contact.setPhoneLabelList(strList.get(0));
					contact.setPhoneList(strList.get(1));
					JSONArray jWebSites = jObj.getJSONArray("urls");
					strList = contact.convertJsonArrayToFieldList(jWebSites, false);
					contact.setWebsiteLabelList(strList.get(0));
					contact.setWebsiteList(strList.get(1));
					JSONArray jIMs = jObj.getJSONArray("ims");
					strList = contact.convertJsonArrayToFieldList(jIMs, true);
					contact.setImLabelList(strList.get(0));
					contact.setImList(strList.get(1));
					contact.setImProtocolList(strList.get(2));
					JSONArray jEvents = jObj.getJSONArray("events");
					strList = contact.convertJsonArrayToFieldList(jEvents, false);
					contact.setEventLabelList(strList.get(0));
					contact.setEventList(strList.get(1));
					JSONArray jRelations = jObj.getJSONArray("relations");
					strList = contact.convertJsonArrayToFieldList(jRelations,
							false);
					contact.setRelationLabelList(strList.get(0));
					contact.setRelationList(strList.get(1));

					JSONArray jAddresses = jObj.getJSONArray("addresses");
					List<Address> addressList = contact
							.convertJsonArrayToAddressList(jAddresses);
					contact.setAddressList(addressList);
					// The phone ID is taken by position, so this relies on the reply listing
					// contacts in the same order as the requested IDs.
					contact.setPhoneCid(itemList.get(i).getPhoneCid());
					contactsList.add(contact);
				}
			} catch (JSONException e) {
				Log.e(TAG, "parse json error " + e.toString());
			}
		}
		return contactsList;
	}

	/**
	 * Each element becomes a bare Contact holding only the server ID and modify date, which is all
	 * the comparison in updateMoMoContactsFromServer reads.
	 */
	private List<Contact> getAllRemoteContactsSimpleInfoList() {
		String url = GlobalUserInfo.API + RETRIEVE_CONTACTS_SIMPLE_INFO_URL
				+ "all&info=0";
		HttpToolkit httpTool = new HttpToolkit(url);
		int nResult = httpTool.DoGet();
		List<Contact> contactsList = null;
		if (200 == nResult) {
			contactsList = new ArrayList<Contact>();
			String response = httpTool.GetResponse();

			Log.d(TAG, response);
			try {
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObj = jsonArray.getJSONObject(i);
					int nId = jObj.getInt(KEY_ID);
					long nModifiedDate = jObj.optLong("modified_at");
					Contact contact = new Contact();
					contact.setContactId(nId);
					contact.setModifyDate(nModifiedDate);
					contactsList.add(contact);
				}
				return contactsList;
			} catch (JSONException e) {
				Log.e(TAG, "getAllRemoteContactsSimpleInfoList" + e.toString());
				contactsList = null;
			}
		}
		// Null for a non-200 reply or a JSON error.
		return contactsList; // default null; when not success
	}

	/**
	 * 本地有修改时调用，请求 /contact/update/XXX.json
	 * 
	 * @param contact
	 * @return -1 同步被中止；200表示更新成功，409表示冲突，需要改为新增
	 */
	private int updateContactsToServer(final Contact contact) {
		// The avatar is uploaded first, so the request body below carries its server URL.
		if (syncManager.needStopSync) {
			return -1;
		}
		List<Contact> contactList = new ArrayList<Contact>();
		contactList.add(contact);
		batchUploadAvatar(contactList);
		String url = GlobalUserInfo.API + UPDATE_CONTACTS_URL
				+ contact.getContactId() + ".json";

		HttpToolkit httpTool = new HttpToolkit(url);

		JSONObject queryParams = new JSONObject();
		try {
			queryParams.put("mode", "default");
			queryParams.put("family_name", contact.getLastName());
			queryParams.put("given_name", contact.getFirstName());
			queryParams.put("nickname", contact.getNickName());
			String birthday = contact.getBirthday();
			queryParams.put("birthday", birthday);

			Avatar avatar = contact.getAvatar();
			if (avatar != null) {
				queryParams.put("avatar", avatar.getServerAvatarURL());
			}
			queryParams.put("organization", contact.getOrganization());
			queryParams.put("department", contact.getDepartment());
			queryParams.put("title", contact.getJobTitle());
			queryParams.put("note", contact.getNote());
			queryParams.put("favorited", contact.isFavoried());
			queryParams.putOpt("modified_at", contact.getModifyDate());
			MoMoCategoryManager momoCategoryManager = MoMoCategoryManager
					.getInstance();
			// Phone category IDs are mapped to server category records and written back onto the
			// contact, so the caller's contact keeps the mapped list afterwards.
			List<Category> categoryList = momoCategoryManager
					.getCategoryListByPhoneCategoryId(contact.getCategoryList());
			contact.setCategoryList(categoryList);
			JSONArray contactGroupIds = contact
					.convertCategoryIdListToStrings();
			queryParams.put("contact_group_ids", contactGroupIds);
			Log.d(TAG, "GROUP IDS:" + contactGroupIds.toString());
			queryParams.put("emails",
					contact.convertFieldListToJsonArray(Contact.ListField.EMAIL));
			queryParams.put("tels",
					contact.convertFieldListToJsonArray(Contact.ListField.PhoneNumber));
			queryParams.put("addresses",
					contact.convertFieldListToJsonArray(Contact.ListField.ADDRESS));
			queryParams.put("ims",
					contact.convertFieldListToJsonArray(Contact.ListField.IM));
			queryParams.put("events",
					contact.convertFieldListToJsonArray(Contact.ListField.EVENTS));
			queryParams.put("urls",
					contact.convertFieldListToJsonArray(Contact.ListField.WEBSITE));
			queryParams.put("relations",
					contact.convertFieldListToJsonArray(Contact.ListField.RELATIONS));

		} catch (JSONException e) {
			Log.e(TAG, "updateContactsToServer" + e.toString());
		}

		Log.d(TAG, queryParams.toString());
		int nResult = httpTool.DoPost(queryParams);
		// On 200 the reply's modified_at replaces the contact's date; an unparsable reply becomes
		// an empty object, so the date falls to 0 instead of an exception being thrown.
		if (200 == nResult) {
			String resp = httpTool.GetResponse();
			Log.d(TAG, resp);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(resp);
			} catch (JSONException e) {
				jsonObject = new JSONObject();
			}
			long modifiedAt = jsonObject.optLong("modified_at");
			contact.setModifyDate(modifiedAt);

		}

		return nResult;
	}

	/**
	 * Only contacts with local image bytes take part. Their MD5s are sent in one request, and the
	 * reply array is matched to needUploadContacts by index, so both must keep the same order.
	 */
	private void batchUploadAvatar(List<Contact> contactList) {
		if (syncManager.needStopSync
				|| (contactList == null || contactList.size() < 1)) {
			return;
		}

		JSONArray md5Array = new JSONArray();
		List<Contact> needUploadContacts = new ArrayList<Contact>();
		for (Contact contact : contactList) {
			Avatar avatar = contact.getAvatar();

			if (avatar != null) {
				byte[] localAvatar = avatar.getLocalAvatarImage();
				if (localAvatar != null) {
					needUploadContacts.add(contact);
					String strMd5 = Utils.getMD5OfBytes(localAvatar);
					md5Array.put(strMd5);
				}
			}
		}
		if (md5Array.length() <= 0) {
			return;
		}
		JSONObject param = new JSONObject();
		try {
			param.put("md5", md5Array);
			param.put("size", 130);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpToolkit httpTool = new HttpToolkit(GlobalUserInfo.PHOTO_ORIGIN_URL);
		int nCode = httpTool.DoPost(param);
		if (200 == nCode) {

			String response = httpTool.GetResponse();
			try {
				JSONArray result = new JSONArray(response);
				int nCount;
				nCount = result.length();
				for (int i = 0; i < nCount; i++) {
					JSONObject obj = (JSONObject) result.get(i);
					String src = obj.optString("src");
					Contact contact = needUploadContacts.get(i);
					if (syncManager.needStopSync) {
						return;
					}
					// A non-empty src means the server already has this image, and its URL is
					// reused without sending bytes; otherwise the returned id starts a chunked
					// upload.
					if (!"".equals(src)) {
						contact.getAvatar().setServerAvatarURL(src);
					} else {
						int id = obj.optInt("id");

						AbsSdk.SdkResult uploadResult = uploadProcess(0,
								contact.getAvatar().getLocalAvatarImage(), id);
						if (uploadResult.ret == HttpToolkit.SERVER_SUCCESS) {
							try {
								JSONObject jRet = new JSONObject(
										uploadResult.response);
								String strUrl = jRet.optString("src");
								Log.d(TAG, "avatar url after upload: " + strUrl);
								if (!"".equals(strUrl)) {
									contact.getAvatar()
											.setServerAvatarURL(strUrl);
								}
							} catch (JSONException e) {
								Log.e(TAG, e.toString());
							}
						}

					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "json exception:" + e.toString());
			}

		}
	}

	private List<Contact> addContactsToServer(List<Contact> contactsList)
			throws NetworkErrorException {
		// Null or empty input is returned unchanged. Example: 120 contacts go out as slices 0 to
		// 50, 50 to 100 and 100 to 120, and the first batch that fails throws
		// NetworkErrorException to the caller.
		if (contactsList == null || contactsList.size() < 1) {
			return contactsList;
		}
		List<Contact> result = new ArrayList<Contact>();
		int nSize = contactsList.size();
		if (nSize > 0) {
			// 每次上传50个联系人
			for (int nCount = 0; nCount <= nSize; nCount += 50) {
				List<Contact> list;
				if (nCount + 50 > nSize) {
					list = contactsList.subList(nCount, nSize);
				} else {
					list = contactsList.subList(nCount, nCount
							+ 50);
				}
				List<Contact> curResult = addContactsToServerByStep(list);
				result.addAll(curResult);
			}
		}

		return result;
	}

	private List<Contact> addContactsToServerByStep(List<Contact> contactsList)
			throws NetworkErrorException {

		if (contactsList == null || contactsList.size() < 1) {
			return new ArrayList<Contact>();
		}
		String url = GlobalUserInfo.API + BATCH_ADD_CONTACTS_URL;
		HttpToolkit httpTool = new HttpToolkit(url);
		JSONObject queryParams = new JSONObject();
		try {
			JSONObject eachData = new JSONObject();
			Contact contact;
			int count = contactsList.size();
			// Avatars are uploaded before the loop, so each contact's server avatar URL is known
			// when its JSON is built.
			batchUploadAvatar(contactsList);
			for (int i = 0; i < count; i++) {
				syncManager.sendMsg("正在上传联系人：" + i + "/" + count);
				contact = contactsList.get(i);
				JSONObject contactData = new JSONObject();
				String strLastName = contact.getLastName();
				String strFirstName = contact.getFirstName();
				if (strLastName == null) {
					strLastName = "";
				}
				if (strFirstName == null) {
					strFirstName = "";
				}
				// A contact whose family and given names are both empty or null is left out of the
				// request, and so never appears in the result.
				if ("".equals(strLastName + strFirstName)) {
					continue;
				}
				contactData.put("family_name", strLastName);
				contactData.put("given_name", strFirstName);
				String strNickName = contact.getNickName();
				// Optional fields are sent only when non-empty, unlike updateContactsToServer,
				// which sends every field.
				if (strNickName != null && strNickName.length() > 0) {
					contactData.put("nickname", strNickName);
				}
				String birthday = contact.getBirthday();
				if (birthday != null && birthday.length() > 0) {
					contactData.put("birthday", birthday);
				}
				Avatar avatar = contact.getAvatar();
				if (avatar != null
						&& avatar.getServerAvatarURL() != null
						&& avatar.getServerAvatarURL().length() > 0) {

					contactData.put("avatar", avatar.getServerAvatarURL());
				}
				String strOrganization = contact.getOrganization();
				if (strOrganization != null
						&& strOrganization.length() > 0) {
					contactData.put("organization", strOrganization);
				}
				String strDepartment = contact.getDepartment();
				if (strDepartment != null && strDepartment.length() > 0) {
					contactData.put("department", strDepartment);
				}
				String strTitle = contact.getJobTitle();
				if (strTitle != null && strTitle.length() > 0) {
					contactData.put("title", strTitle);
				}
				String strNote = contact.getNote();
				if (strNote != null && strNote.length() > 0) {
					contactData.put("note", strNote);
				}
				contactData.put("favorited", contact.isFavoried());
				MoMoCategoryManager momoCategoryManager = MoMoCategoryManager
						.getInstance();
				List<Category> categoryList = momoCategoryManager
						.getCategoryListByPhoneCategoryId(contact.getCategoryList());

				contact.setCategoryList(categoryList);
				JSONArray contactGroupIds = contact
						.convertCategoryIdListToStrings();
				Log.d(TAG, "GROUP IDS:" + contactGroupIds.toString());
				if (contactGroupIds != null && contactGroupIds.length() > 0) {
					contactData.put("contact_group_ids", contactGroupIds);
				}

				JSONArray email = contact
						.convertFieldListToJsonArray(Contact.ListField.EMAIL);

				if (email.length() > 0) {
					contactData.put("emails", email);
				}

				JSONArray tels = contact
						.convertFieldListToJsonArray(Contact.ListField.PhoneNumber);
				if (tels.length() > 0) {
					contactData.put("tels", tels);
				}

				JSONArray addresses = contact
						.convertFieldListToJsonArray(Contact.ListField.ADDRESS);
				if (addresses.length() > 0) {
					contactData.put("addresses", addresses);
				}

				JSONArray ims = contact.convertFieldListToJsonArray(Contact.ListField.IM);
				if (ims.length() > 0) {
					contactData.put("ims", ims);
				}

				JSONArray events = contact
						.convertFieldListToJsonArray(Contact.ListField.EVENTS);
				if (events.length() > 0) {
					contactData.put("events", events);
				}

				JSONArray urls = contact
						.convertFieldListToJsonArray(Contact.ListField.WEBSITE);
				if (urls.length() > 0) {
					contactData.put("urls", urls);
				}
				JSONArray relations = contact
						.convertFieldListToJsonArray(Contact.ListField.RELATIONS);
				if (relations.length() > 0) {
					contactData.put("relations", relations);
				}

				// Entries are keyed by phone contact ID, which is also how the reply is read back,
				// so the phone IDs within one batch must be distinct.
				eachData.put(String.valueOf(contact.getPhoneCid()), contactData);
			}
			queryParams.put("data", eachData);
		} catch (JSONException e) {
			Log.e(TAG, "addContactsToServerByStep" + e.toString());
		}
		Log.d(TAG, queryParams.toString());
		int nResult = httpTool.DoPost(queryParams);
		List<Contact> result = new ArrayList<Contact>();
		// Any non-200 reply aborts the whole add with NetworkErrorException.
		if (200 != nResult) {
			throw new NetworkErrorException();
		}
		String response = httpTool.GetResponse();
		Log.d(TAG, response);
		try {
			JSONObject resultObj = new JSONObject(response);
			for (Contact contact : contactsList) {
				long phoneCid = contact.getPhoneCid();
				// A contact missing from the reply, including one skipped for having no name, is
				// left out of the result.
				JSONObject eachObj = resultObj.optJSONObject(String.valueOf(phoneCid));
				if (eachObj == null) {
					continue;
				}
				int status = eachObj.getInt("status");
				Log.d(TAG, "ADD STATUS:" + status);
				switch (status) {
				case 201:
					int addId = eachObj.getInt("id");
					long modifedDate = eachObj.optLong("modified_at");
					// 没有返回修改时间时，重新获取联系人详细信息
					if (0 == modifedDate) {
						List<Contact> list = new ArrayList<Contact>();
						contact.setContactId(addId);
						list.add(contact);
						List<Contact> resultList = getRemoteContactsDetailsList(
								list, true);
						if (resultList != null && resultList.size() > 0) {
							contact = resultList.get(0);
							// phoneCid was saved before contact was reassigned, so the refetched
							// contact keeps the phone ID the reply was keyed by.
							contact.setPhoneCid(phoneCid);
						}
					} else {
						// Example: status 201 with id 77 and a non-zero modified_at sets both
						// values directly on the uploaded contact, with no second request.
						contact.setContactId(addId);
						contact.setModifyDate(modifedDate);
					}
					// The CRC is computed here so the contact carries one when the caller inserts
					// it into MoMo.
					contact.setContactCRC(String.valueOf(contact.generateCRC()));
					result.add(contact);
					break;
				case 303:
					Log.d(TAG, "delete the local contact for the merge:" + phoneCid);
					// Status 303, which the log line describes as a merge, deletes the phone copy
					// and adds nothing to the result.
					localContactsManager.deleteContact(phoneCid);
				break;
				default:
					Log.e(TAG,"add contact to server status: " + status);
				break;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "json exception" + e.toString());
		}

		return result;
	}

	// 批量删除服务器上的联系人，返回每个联系人是否删除成功
	private List<Boolean> deleteContactsToServer(List<Long> toDeleteIdList) {
		// Reply statuses are returned by position, true for 200; an empty list means the request
		// failed or the reply did not parse.
		if (toDeleteIdList == null) {
			return null;
		}

		String url = GlobalUserInfo.API + BATCH_DELETE_CONTACTS_URL;
		HttpToolkit httpTool = new HttpToolkit(url);

		JSONObject queryParams = new JSONObject();
		try {
			StringBuilder idStrs = new StringBuilder(20);
			int count = toDeleteIdList.size();
			long id;
			for (int i = 0; i < count; i++) {
				id = toDeleteIdList.get(i);
				idStrs.append(id);
				if (i < (count - 1)) {
					idStrs.append(",");
				}
			}
			queryParams.put("ids", idStrs.toString());

		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}

		Log.d(TAG, queryParams.toString());

		int nResult = httpTool.DoPost(queryParams);
		List<Boolean> resultList = new ArrayList<Boolean>();
		if (200 == nResult) {
			String resp = httpTool.GetResponse();
			Log.d(TAG, resp);
			try {
				JSONArray jsonArray = new JSONArray(resp);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					resultList.add(200 == obj
							.getInt("status"));
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}

		}

		return resultList;

	}

	private void batchDeleteContacts(List<Long> toDeleteList) {
		if (toDeleteList != null) {
			int count = toDeleteList.size();
			Log.d(TAG, "need server delete count: " + count);
			if (count > 0) {
				// times is count/8 + 1; for example 20 IDs give slices 0 to 8, 8 to 16 and 16 to
				// 20.
				int times = (count / COUNT_TO_DELETE_EACH_TIME) + 1;
				List<Long> list;
				long serverContactId;
				for (int i = 0; i < times; i++) {
					int begin = (i * COUNT_TO_DELETE_EACH_TIME);
					syncManager.sendMsg("正在同步删除服务端联系人：" + begin + "/"
							+ count);

					if (i == (times - 1)) {
						list = toDeleteList.subList(COUNT_TO_DELETE_EACH_TIME
								* i, count);
					} else {
						int end = (i + 1) * COUNT_TO_DELETE_EACH_TIME;
						list = toDeleteList.subList(begin, end);
					}
					List<Boolean> result = deleteContactsToServer(list);
					int size = result.size();
					if (result != null && size > 0) {
						// result[j] refers to list[j], so a MoMo record is removed only when the
						// server reported 200 for that same position.
						for (int j = 0; j < size; j++) {
							boolean bDeleted = result.get(j);
							if (bDeleted) {
								serverContactId = list.get(j);
								momoContactsManager.delContact(serverContactId);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Pushes MoMo contacts not yet on the phone to the phone and records in MoMo which ones the
	 * phone accepted, without any server traffic.
	 */
	public void writeToLocal() {
		List<Contact> contactList = momoContactsManager
				.getAllContactsNotSavedToLocal();

		if (contactList.size() > 0) {
			List<Contact> result = localContactsManager
					.batchAddContacts(contactList);
			momoContactsManager.batchUpdateContactsSaved(result);
		}

	}

	/**
	 * 保存联系人（新建或修改）。syncMode为"1"时先保存到服务器，成功后写入MoMo与手机；
	 * 其他模式只写入手机，下次同步时再上传。
	 */
	public boolean saveContact(String syncMode, Contact contact) {
		if (contact == null) {
			return false;
		}
		// The server and the MoMo database build names from family and given name, so a contact
		// given only a shown name keeps it as its given name.
		String strFirstName = contact.getFirstName();
		String strLastName = contact.getLastName();
		if (Utils.isEmpty(strFirstName) && Utils.isEmpty(strLastName)) {
			contact.setFirstName(contact.getFormatName());
		} else if (Utils.isEmpty(contact.getFormatName())) {
			// Example: family "A" and given "B" with no shown name give "AB", family name first
			// and with no separator.
			contact.setFormatName(Utils.setStringToBlankIfNull(strLastName)
					+ Utils.setStringToBlankIfNull(strFirstName));
		}
		List<Contact> list = new ArrayList<Contact>();
		list.add(contact);
		// Outside mode "1" only the phone is written: an existing phone ID means an update, and
		// otherwise the add succeeds if the phone returns at least one contact.
		if (!"1".equals(syncMode)) {
			if (contact.getPhoneCid() > 0) {
				localContactsManager.updateContact(contact);
				return true;
			}
			return localContactsManager.batchAddContacts(list).size() > 0;
		}
		// Only a contact with a server ID that MoMo still holds is updated in place; others fall
		// through to creation.
		if (contact.getContactId() > 0
				&& momoContactsManager.getContactById(contact.getContactId()) != null) {
			int nResult = updateContactsToServer(contact);
			if (200 == nResult) {
				momoContactsManager.updateContacts(list);
				localContactsManager.updateContact(contact);
				GlobalContactList.setContactDataDirty(true);
				return true;
			}
			if (409 != nResult) {
				return false;
			}
			// 409: the server no longer has it, so it is created again under a new ID.
			momoContactsManager.delContact(contact.getContactId());
		}
		try {
			// Creation uses the same batch add as a full sync, so a contact with no name is
			// dropped and false is returned.
			List<Contact> resultList = addContactsToServer(list);
			if (resultList == null || resultList.size() < 1) {
				return false;
			}
			List<Contact> toAddToLocalList = new ArrayList<Contact>();
			for (Contact added : resultList) {
				// Each created contact is flagged so batchInsertAvatar downloads its avatar,
				// because needForceDownloadAvatar is off outside batchAdd.
				added.setNeedDownloadAvatar(true);
				// A contact already on the phone is updated there and marked saved before the MoMo
				// insert; new ones go to the phone in one batch.
				if (added.getPhoneCid() > 0) {
					localContactsManager.updateContact(added);
					added.setSavedToLocal(true);
				} else {
					toAddToLocalList.add(added);
				}
			}
			localContactsManager.batchAddContacts(toAddToLocalList);
			momoContactsManager.batchAddContacts(resultList);
			batchInsertAvatar(resultList);
			GlobalContactList.setContactDataDirty(true);
			return true;
		} catch (NetworkErrorException e) {
			Log.e(TAG, "saveContact: " + e.toString());
			return false;
		}
	}

	/**
	 * 删除服务器上的联系人，服务器确认后再从MoMo与手机删除。
	 */
	public boolean deleteServerMoMoAndLocalContact(Contact contact) {
		if (contact == null) {
			return false;
		}
		List<Long> ids = new ArrayList<Long>();
		ids.add(contact.getContactId());
		// MoMo and the phone are touched only when the server confirms deletion of this one ID.
		List<Boolean> result = deleteContactsToServer(ids);
		if (result == null || result.size() < 1 || !result.get(0)) {
			return false;
		}
		return deleteMoMoAndLocalContact(contact);
	}

	/**
	 * 从MoMo与手机删除联系人，不通知服务器。
	 */
	public boolean deleteMoMoAndLocalContact(Contact contact) {
		// The phone delete follows only a successful MoMo delete, and the shared contact list is
		// then marked dirty.
		if (contact == null || !momoContactsManager.delContact(contact.getContactId())) {
			return false;
		}
		localContactsManager.deleteContact(contact.getPhoneCid());
		GlobalContactList.setContactDataDirty(true);
		return true;
	}

	/**
	 * ids and modTimes are parallel lists.
	 */
	public void mqUpdateContact(List<Long> contactIds, List<Long> modTimes) {
		// Entries are applied one by one; each call returns at once while another sync holds the
		// in-progress flag, so that entry is dropped rather than queued.
		for (int i = 0; i < contactIds.size(); i++) {
			mqUpdateContact(contactIds.get(i), modTimes.get(i));
		}
	}

	public void mqAddContact(List<Long> contactIds) {
		for (Long contactId : contactIds) {
			// An add for a contact MoMo already holds, such as one saved here, changes nothing.
			if (momoContactsManager.getContactById(contactId) == null) {
				mqAddContact(contactId, 0);
			}
		}
	}

	public void mqDeleteContact(List<Long> contactIds) {
		for (Long contactId : contactIds) {
			// No modify date comes with a delete; -1 never equals a stored one.
			mqDeleteContact(contactId, -1);
		}
	}

	public void mqDeleteContact(long contactId, long modTime) {
		if (!SyncManager.getInstance().isSyncInProgress()) {
			Log.d(TAG, "mq delete: " + contactId);
			Contact c = MoMoContactsManager.getInstance().getContactById(
					contactId);
			// A matching modify date means MoMo already reflects this change, so nothing is
			// deleted.
			if (c != null && c.getModifyDate() == modTime) {
				return;
			}
			if (c != null) {
				try {
					SyncManager.getInstance().setSyncInProgress(true);
					if (syncManager.needSyncToLocal()) {
						// update local
						Contact contact = momoContactsManager
								.getContactById(contactId);
						// The phone ID is read from the MoMo record before that record is deleted,
						// which is why the phone delete comes first.
						long phoneCid = contact.getPhoneCid();
						localContactsManager.deleteContact(phoneCid);
					}
					// update momo db
					momoContactsManager.delContact(contactId);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				} finally {
					// The finally block always clears the in-progress flag and sends its message,
					// even if a step throws.
					SyncManager.getInstance().setSyncInProgress(false);
					SyncManager.getInstance().sendMsg(4);
				}
			}
		}

	}

	public void mqUpdateContact(long contactId, long modTime) {
		if (!SyncManager.getInstance().isSyncInProgress()) {
			Log.d(TAG, "mq update: " + contactId);
			Contact c = MoMoContactsManager.getInstance().getContactById(
					contactId);
			// An unknown ID is handed to mqAddContact, and a known one with the same modify date
			// is left as it is.
			if (c == null) {
				mqAddContact(contactId, modTime);
				return;
			}
			if (c != null) {
				if (c.getModifyDate() == modTime) {
					return;
				}
			}

			try {
				SyncManager.getInstance().setSyncInProgress(true);
				List<Contact> contactsList = new ArrayList<Contact>();
				// A stub holding the server ID and MoMo's phone ID is enough: batchUpdate
				// downloads the details, and the phone ID lets the phone row be updated.
				Contact contact = new Contact();
				contact.setContactId(contactId);
				contact.setPhoneCid(c.getPhoneCid());
				contactsList.add(contact);
				batchUpdate(contactsList);
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			} finally {
				SyncManager.getInstance().setSyncInProgress(false);
				SyncManager.getInstance().sendMsg(4);
			}
		}

	}

	public void mqAddContact(long contactId, long modTime) {
		if (!SyncManager.getInstance().isSyncInProgress()) {
			Log.d(TAG, "mq add: " + contactId);
			try {
				SyncManager.getInstance().setSyncInProgress(true);
				List<Contact> contactsList = new ArrayList<Contact>();
				// A stub holding only the server ID goes through batchAdd, so this contact's
				// details are downloaded and its avatar is always fetched.
				Contact contact = new Contact();
				contact.setContactId(contactId);
				contactsList.add(contact);
				batchAdd(contactsList);
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			} finally {
				SyncManager.getInstance().setSyncInProgress(false);
				SyncManager.getInstance().sendMsg(4);
			}
		}

	}

	/**
	 * Joins server IDs with a trailing comma, for log output only.
	 */
	private String logId(List<Contact> contactsList) {
		StringBuilder sb = new StringBuilder();
		for (Contact contact : contactsList) {
			sb.append(contact.getContactId()).append(',');
		}
		return sb.toString();
	}

	private String logPhoneCid(List<Contact> contactsList) {
		StringBuilder sb = new StringBuilder();
		for (Contact contact : contactsList) {
			sb.append(contact.getPhoneCid()).append(',');
		}
		return sb.toString();
	}

	private static class PhoneCIdComparator implements Comparator<Contact> {
		private static PhoneCIdComparator instance = null;

		public static PhoneCIdComparator getInstance() {
			if (instance == null) {
				instance = new PhoneCIdComparator();
			}
			return instance;
		}

		@Override
		public int compare(Contact object1, Contact object2) {
			long id1 = object1.getPhoneCid();
			long id2 = object2.getPhoneCid();
			// Compares explicitly instead of subtracting, so large long values cannot overflow an
			// int result; the order is ascending by phone contact ID.
			return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
		}
	}

	private static class ContactIdComparator implements Comparator<Contact> {
		private static ContactIdComparator instance = null;

		public static ContactIdComparator getInstance() {
			if (instance == null) {
				instance = new ContactIdComparator();
			}
			return instance;
		}

		@Override
		public int compare(Contact object1, Contact object2) {
			long id1 = object1.getContactId();
			long id2 = object2.getContactId();
			// Ascending by server contact ID, compared the same overflow-free way.
			return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
		}
	}

	private static class CategoryIdComparator implements Comparator<Category> {
		private static CategoryIdComparator instance = null;

		public static CategoryIdComparator getInstance() {
			if (instance == null) {
				instance = new CategoryIdComparator();
			}
			return instance;
		}

		@Override
		public int compare(Category object1, Category object2) {
			long id1 = object1.getPhoneCategoryID();
			long id2 = object2.getPhoneCategoryID();
			// Ascending by phone category ID, the order compareCategoryList expects.
			return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
		}
	}

	/**
	 * Lists phone category IDs with a trailing comma for log lines; null gives an empty string.
	 */
	String convertListToStrings(final List<Category> categoryList) {
		if (categoryList != null) {
			StringBuilder sb = new StringBuilder();
			for (Category category : categoryList) {
				long id = category.getPhoneCategoryID();
				sb.append(id).append(',');
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Sends at most 102400 bytes starting at offset and, while the server answers 200 with
	 * uploaded false, recurses from the offset the server returns. Example: 250000 bytes go as 0
	 * to 102400, 102400 to 204800, then the last 45200 bytes.
	 */
	private AbsSdk.SdkResult uploadProcess(long offset, byte[] mBytes, int mUploadID)
			throws JSONException {
		AbsSdk.SdkResult result = new AbsSdk.SdkResult();
		StartForResults.PickData mLocalPhotoInfo = new StartForResults.PickData();
		mLocalPhotoInfo.size = mBytes.length;
		long len = 1024 * 100;
		// The final chunk shrinks to the bytes that are left.
		if (offset + len > mLocalPhotoInfo.size)
			len = mLocalPhotoInfo.size - offset;

		HttpToolkit http = new HttpToolkit(GlobalUserInfo.PHOTO_URL + "?upload_id="+ mUploadID+"&length=" + len + "&offset=" + offset);
		byte[] tmp = null;
		if (len > 0) {
			tmp = new byte[(int) len];
			for (long i = offset; i < offset + len; i++)
				tmp[(int) (i - offset)] = mBytes[(int) i];
		}
		Log.d(TAG,"upload process : " + GlobalUserInfo.PHOTO_URL+"?upload_id="+ mUploadID+"&flen=" + len + "&offset=" + offset);
		ByteArrayEntity buffer = new ByteArrayEntity(tmp);
		result.ret = http.DoPostByteArray(buffer);
		result.response = http.GetResponse();
		if (200 == result.ret) {
			JSONObject jRet = new JSONObject(result.response);
			if (jRet.getBoolean("uploaded") == false) {
				// The next offset comes from the server, not from local arithmetic, so the server
				// decides where the upload resumes.
				long offsetRet = jRet.getLong("offset");
				result = uploadProcess(offsetRet, mBytes, mUploadID);
			}
		}
		return result;
	}
}
