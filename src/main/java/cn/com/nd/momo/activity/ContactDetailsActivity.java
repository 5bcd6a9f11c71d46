/*
 * Shows one contact that arrives as a JSON string in the "contact" intent extra, and lets the user
 * save it. onCreate parses the string with convertJsonToContact into mContact. initContactView
 * then adds one label/value row per field to mLayoutContact through dynamicAddContactItem and sets
 * each row's frame background by its position. Tapping a phone row offers call or SMS. Tapping
 * save runs ContactSyncManager.saveContact on a worker thread, which posts a result code to
 * mHandler; the handler dismisses mProgress and closes the screen on success.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.sync.manager.ContactSyncManager;
import cn.com.nd.momo.api.types.Address;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Data;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailsActivity extends Activity implements View.OnClickListener {

	private final String TAG = "ContactDetailsActivity";

	/**
	 * Result codes sent from the save thread to mHandler, which maps them to a toast and, on
	 * success, to finish().
	 */
	public static final int MSG_SAVE_CONTACT_SUCCESS = 11;
	public static final int MSG_SAVE_CONTACT_FAILED = 12;

	/**
	 * Stays null when the extra is missing or unparsable; set once in onCreate, then read by
	 * initContactView and by the save thread.
	 */
	private Contact mContact = null;

	/**
	 * Holds every field row; its child count after filling decides the row backgrounds and whether
	 * the block is shown at all.
	 */
	private LinearLayout mLayoutContact = null;

	/**
	 * Created only when a save starts; dismissed by mHandler and again in onDestroy if still
	 * showing.
	 */
	private ProgressDialog mProgress = null;
	private LayoutInflater mInflater;

	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity; the
	 * save thread posts here so that UI work stays on that thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			// Dismissed before the switch, so any message, including an unknown code, hides the
			// dialog.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}

			switch (msg.what) {
			case MSG_SAVE_CONTACT_SUCCESS:
				Utils.displayToast("保存联系人成功", Toast.LENGTH_SHORT);
				finish();
				break;
			case MSG_SAVE_CONTACT_FAILED:
				Utils.displayToast("保存联系人失败...", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.contact_details_activity);

		String contactJson = this.getIntent().getStringExtra("contact");
        // A missing or empty extra closes the screen at once; the return keeps the parsing below
        // from running.
        if (contactJson ==null || contactJson.length()<1) {
            Utils.displayToast("联系人没有任何数据",Toast.LENGTH_SHORT);
            finish();
            return;
        }
        Log.d(TAG,"contactJson:"+contactJson);

        JSONObject jsonObject = null ;
		// Only the JSONObject constructor can throw here; convertJsonToContact catches its own
		// errors. If parsing fails, mContact stays null and the branch below closes the screen.
		try
		{
			jsonObject = new JSONObject(contactJson);
			mContact = convertJsonToContact(jsonObject);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// convertJsonToContact returns null only for a null argument or a failure before the
		// Contact is built, so a partly filled contact still reaches the view.
		if (mContact == null) {
			Utils.displayToast("联系人数据不合法" , Toast.LENGTH_SHORT);
			finish();
		} else {

			mLayoutContact =(LinearLayout)findViewById(R.id.layout_contact_details);

			TextView txtName = (TextView)findViewById(R.id.txt_name);
			txtName.setText(mContact.getFormatName());


			// Must be set before initContactView, because dynamicAddContactItem inflates every row
			// with it.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both views lead to the same save branch in onClick.
			findViewById(R.id.layout_save_contact).setOnClickListener(this);
			findViewById(R.id.btn_save_contact).setOnClickListener(this);

			initContactView();
		}
	}

	private void initContactView()
	{

		CustomImageView imgContactAvatar = (CustomImageView)findViewById(R.id.img_contact_avatar);
		Avatar avatar = mContact.getAvatar();

		// convertJsonToContact always builds an Avatar from optString, which yields an empty
		// string when the key is absent, so the length check skips loading in that case.
		if (avatar != null && avatar.getServerAvatarURL() != null && avatar.getServerAvatarURL().length()>0) {
			imgContactAvatar.setCustomImage(0L, avatar.getServerAvatarURL());
		}

		TextView txtName = (TextView)findViewById(R.id.txt_contact_name);
		String name = mContact.getFormatName();
		// Falls back to last name followed by first name, joined with no separator.
		if (name == null || name.length() <1) {
			name = mContact.getLastName()+mContact.getFirstName();
		}
		txtName.setText(name);

		String fieldLabel = null;


        // Only phone rows get an id, a tag and a click listener; the tag carries the number to
        // onClick.
        int size = mContact.getPhoneList().size();
		for (int i=0; i<size; i++) {
			String rowValue = mContact.getPhoneList().get(i);
			fieldLabel = getString(R.string.txt_user_card_phone_label);

            View innerView = dynamicAddContactItem(fieldLabel, rowValue);
            innerView.setId(R.id.contact_details_phone_item);
            innerView.setTag(rowValue);
            innerView.setOnClickListener(this);
		}

		size = mContact.getEmailList().size();
		for (int i=0; i<size; i++) {
			String rowValue = mContact.getEmailList().get(i);
			fieldLabel = getString(R.string.txt_user_card_email_label);
			this.dynamicAddContactItem(fieldLabel, rowValue);
		}

		size = mContact.getImList().size();
		for (int i=0; i<size; i++) {
			String rowValue = mContact.getImList().get(i);
			// The label is the IM protocol at the same index, upper-cased with a colon: "qq"
			// becomes "QQ:". convertJsonToContact sets the IM values and protocols together, so
			// the indexes line up.
			fieldLabel = mContact.getImProtocolList().get(i).toUpperCase()+":";
			this.dynamicAddContactItem(fieldLabel, rowValue);
		}


		if (mContact.getOrganization()!=null && mContact.getOrganization().length()>0) {
			fieldLabel = getString(R.string.txt_contact_info_company);
            this.dynamicAddContactItem(fieldLabel, mContact.getOrganization());

		}


		if (mContact.getDepartment()!=null && mContact.getDepartment().length()>0) {
			fieldLabel = getString(R.string.txt_contact_info_department);
			this.dynamicAddContactItem(fieldLabel, mContact.getDepartment());
		}

		if (mContact.getJobTitle()!=null && mContact.getJobTitle().length()>0) {
			fieldLabel = getString(R.string.txt_contact_info_job_title);
			this.dynamicAddContactItem(fieldLabel, mContact.getJobTitle());
		}

		if (mContact.getBirthday()!=null && mContact.getBirthday().length()>0) {
			fieldLabel = getString(R.string.txt_user_card_birthday_label);
			this.dynamicAddContactItem(fieldLabel, mContact.getBirthday());
		}

		size = mContact.getAddressList().size();
		for (int i = 0; i < size; i++) {

			Address addr = mContact.getAddressList().get(i) ;
			String rowValue = Contact.getPrintAddrString(addr);

			fieldLabel = getString(R.string.txt_contact_info_address);
			this.dynamicAddContactItem(fieldLabel, rowValue);

		}

		if (mContact.getNote()!=null && mContact.getNote().length()>0) {
			fieldLabel = getString(R.string.txt_user_card_note_label);
			this.dynamicAddContactItem(fieldLabel, mContact.getNote());
		}

		size = mContact.getWebsiteList().size();
		for (int i=0; i<size;i++) {
			String rowValue = mContact.getWebsiteList().get(i);
			fieldLabel = getString(R.string.txt_contact_info_website);
			this.dynamicAddContactItem(fieldLabel, rowValue);
		}


		size = mContact.getRelationList().size();
		String[] arrRelatedLabels = getResources().getStringArray(R.array.related);
		for (int i=0; i<size;i++) {
			String rowValue = mContact.getRelationList().get(i);
			fieldLabel = mContact.getRelationLabelList().get(i);

			// 4: relation data kind
			int type = Data.getTypeByLabel(4 , fieldLabel);
			if (type>=1 && type<=arrRelatedLabels.length) {
				fieldLabel = arrRelatedLabels[type-1] ;
			} else {
				fieldLabel = this.getString(R.string.txt_user_card_item_custom_label);
			}
			this.dynamicAddContactItem(fieldLabel , rowValue);
		}

		size = mContact.getEventList().size();
		String[] arrEventsLabels = getResources().getStringArray(R.array.anniversary);
		for (int i=0; i<size;i++) {
			String rowValue = mContact.getEventList().get(i);
			fieldLabel = mContact.getEventLabelList().get(i);

			// 6: event data kind
			int type = Data.getTypeByLabel(6 , fieldLabel);

			if (type>=1 && type<=arrEventsLabels.length) {
				fieldLabel = arrEventsLabels[type-1];
			} else {
				fieldLabel = this.getString(R.string.txt_user_card_item_custom_label);
			}
			this.dynamicAddContactItem(fieldLabel, rowValue);
		}

		// Backgrounds follow position. With 3 rows, index 0 gets the top frame, 1 the middle, and
		// 2 the bottom. A single row gets the whole frame, and no rows hides the container.
		int count = mLayoutContact.getChildCount();
		int background = R.drawable.mm_frame_set_middle;
		mLayoutContact.setVisibility(View.VISIBLE);

		if (count >1) {
			for (int i = 0; i < count; i++) {
				background = R.drawable.mm_frame_set_middle;
				if (i == 0) {
					background = R.drawable.mm_frame_set_up;
				} else if (i == (count - 1)) {
					background = R.drawable.mm_frame_set_down;
				}
				mLayoutContact.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(background));
			}

		} else if (count ==1){
			background = R.drawable.mm_frame_set_whole;
			mLayoutContact.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(background));
		} else {
			mLayoutContact.setVisibility(View.GONE);
		}
	}


	/**
	 * Inflates with no parent and appends to mLayoutContact, so rows appear in call order. The
	 * view is returned so callers can add an id, a tag or a listener.
	 */
	private View dynamicAddContactItem(final String label , final String value) {

		View layoutContactItem = mInflater.inflate(R.layout.user_card_item,null);
		TextView lab = (TextView)layoutContactItem.findViewById(R.id.txt_label);
		TextView val = (TextView)layoutContactItem.findViewById(R.id.txt_value);
		lab.setText(label);
		val.setText(value);
		mLayoutContact.addView(layoutContactItem);

		return layoutContactItem;

	}


	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		// Dismisses a dialog that is still open when the activity is destroyed mid-save, so it is
		// not left attached to the closed window.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.contact_details_phone_item :

			// The tag holds the phone string set in initContactView.
			final String mobile = v.getTag().toString() ;
			String[] dialogItems = null;

			dialogItems = new String[]{getResources().getString(R.string.txt_user_card_phone_call) ,
					getResources().getString(R.string.txt_user_card_phone_sms)} ;

			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_contact_info_cell))
				.setItems(dialogItems, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// Indexes follow dialogItems order: 0 places a call and 1 sends an
							// SMS. Any exception is only logged.
							if (whichButton == 0) {
								cn.com.nd.momo.util.Utils.placeCall(mobile , ContactDetailsActivity.this);
							} else if (whichButton == 1) {
                                Utils.sendMsg(mobile);
							}
						} catch (Exception e) {
							Log.e(TAG, String.valueOf(e.getMessage()));
						}

					}
				}).create().show();
			break;

		case R.id.btn_save_contact:
		case R.id.layout_save_contact:

			// Saving is refused while a sync is running.
			if (SyncManager.getInstance(getApplicationContext()).isSyncInProgress()) {
				Utils.displayToast("正在同步联系人，请稍后...", Toast.LENGTH_SHORT);
			} else {

				// Only when sync_mode is "1" is an active network required; any other value,
				// including an absent one, skips the check.
				final String syncMode = ConfigHelper.getInstance(ContactDetailsActivity.this).loadKey("sync_mode");

				if ("1".equals(syncMode)) {
					String connectedNetwork = Utils.getActiveNetWorkName(Utils.getContext());
					if (connectedNetwork == null) {
						Utils.displayToast("请检查网络连接",Toast.LENGTH_SHORT);
						return ;
					}
				}

				// Shown before the thread starts; mHandler dismisses it when the result arrives.
				mProgress = ProgressDialog.show(ContactDetailsActivity.this, "联系人", "正在保存为联系人...");

				new Thread() {

					@Override
					public void run() {

						// Runs off the UI thread and reports only through mHandler, never touching
						// views directly.
						boolean rt = ContactSyncManager.getInstance().saveContact(syncMode, mContact);
						Message msg = new Message();
						if (rt == true) {
							msg.what = MSG_SAVE_CONTACT_SUCCESS;
						} else {
							msg.what = MSG_SAVE_CONTACT_FAILED;
						}
						mHandler.sendMessage(msg);

					}
				}.start();

			}
			break;
		default :
			break;
		}


	}



    /**
     * Uses optString, so absent keys become empty strings instead of exceptions. Any exception in
     * the list conversions below is logged, and the partly filled contact is still returned.
     */
    public Contact convertJsonToContact(JSONObject info) {

		if (info == null) return null ;

		Contact exportContact = null ;

		try {

			String formatName = info.optString("formatted_name");
			String familyName = info.optString("family_name");
			String givenName = info.optString("given_name");
			String nickName = info.optString("nickname");
			String birthday = info.optString("birthday");
			String avatar = info.optString("avatar");
			String organization = info.optString("organization");
			String department = info.optString("department");
			String title = info.optString("title");
			String note = info.optString("note");


			exportContact = new Contact() ;

			exportContact.setFormatName(formatName);


			exportContact.setLastName(familyName);
			exportContact.setFirstName(givenName);
			exportContact.setNickName(nickName);

			exportContact.setBirthday(birthday);

			Avatar avatarObj = new Avatar(-1L , avatar , null);
			exportContact.setAvatar(avatarObj);

			exportContact.setOrganization(organization);

			exportContact.setDepartment(department);
			exportContact.setJobTitle(title);
			exportContact.setNote(note);


			JSONArray emailsArr = info.optJSONArray("emails");
			// The converted result, as used here, holds labels at index 0 and values at index 1;
			// for phones and IMs, index 2 holds preferences or protocols. Only a non-empty outer
			// list is checked before indexing.
			List<List<String>> emailTempList = exportContact.convertJsonArrayToFieldList(emailsArr);

			if (emailTempList.size()>0) {

				exportContact.setEmailLabelList(emailTempList.get(0));
				exportContact.setEmailList(emailTempList.get(1));
			}


			JSONArray telsArr = info.optJSONArray("tels");
			List<List<String>> phonesTempList = exportContact.convertJsonArrayToFieldList(telsArr);
			if (phonesTempList.size()>0) {
				List<String> phoneValueList = phonesTempList.get(1);
				// Phone labels, values and preferences are set only when at least one number
				// exists.
				if (phoneValueList.size()>0) {
					exportContact.setPhoneLabelList(phonesTempList.get(0));
					exportContact.setPhoneList(phoneValueList);

					List<String> phonePrefList = phonesTempList.get(2);
					if (phonePrefList!=null && phonePrefList.size()>0) {
						for (String pref : phonePrefList) {
							// Each preference becomes true only for "1": ["1","0"] appends true,
							// then false to the contact's existing preference list.
							exportContact.getPrefPhoneList().add(pref.equals("1") ? true : false);
						}
					}
				}
			}

			JSONArray urlsArr = info.optJSONArray("urls");
			List<List<String>> websitesTempList = exportContact.convertJsonArrayToFieldList(urlsArr);
			if (websitesTempList.size()>0) {
				exportContact.setWebsiteLabelList(websitesTempList.get(0));
				exportContact.setWebsiteList(websitesTempList.get(1));
			}

			JSONArray imsArr = info.optJSONArray("ims");
			List<List<String>> IMsTempList = exportContact.convertJsonArrayToFieldList(imsArr);
			if (IMsTempList.size()>0) {
				List<String> IMValueList = IMsTempList.get(1);
				// Labels, values and protocols are set together, which initContactView relies on
				// when it indexes protocols by the value index.
				if (IMValueList.size()>0) {
					exportContact.setImLabelList(IMsTempList.get(0));
					exportContact.setImList(IMValueList);
					exportContact.setImProtocolList(IMsTempList.get(2));
				}
			}

			JSONArray evensArr = info.optJSONArray("events");
			List<List<String>> eventsTempList = exportContact.convertJsonArrayToFieldList(evensArr);

			if (eventsTempList.size()>0) {
				exportContact.setEventLabelList(eventsTempList.get(0));
				exportContact.setEventList(eventsTempList.get(1));
			}

			JSONArray relationsArr = info.optJSONArray("relations");
			List<List<String>> relationsTempList = exportContact.convertJsonArrayToFieldList(relationsArr);

			if (relationsTempList.size()>0) {
				exportContact.setRelationLabelList(relationsTempList.get(0));
				exportContact.setRelationList(relationsTempList.get(1));
			}

			JSONArray addressArr = info.optJSONArray("addresses");

			List<Address> addressList = exportContact.convertJsonArrayToAddressList(addressArr);
			// Addresses replace the contact's list only when at least one was converted.
			if (addressList.size()>0) {
				exportContact.setAddressList(addressList);
			}

		} catch (Exception e) {
			// Logged rather than rethrown, so onCreate sees a contact with only the fields set
			// before the failure.
			Log.e(TAG, "convert json to contact error:" + e.toString());
		}

		return exportContact ;
	}


}
