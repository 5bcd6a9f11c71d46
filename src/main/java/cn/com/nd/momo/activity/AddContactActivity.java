/*
 * Collects a name and mobile number, saves them as a new contact on a background thread and can
 * then send that contact a card by instant message. onClick checks the input and refuses to start
 * while a sync is running, or while sync_mode is "1" with no active network. Otherwise it disables
 * both save buttons and calls addContact. addContact shows a progress dialog and starts a thread
 * that saves the contact, looks up its user id, tries the card send when asked, and posts one
 * Message whose what is one of the MSG_ codes. mHandler then dismisses the dialog, re-enables the
 * buttons, shows a toast and finishes the activity with RESULT_OK on every saved-contact code.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.sync.manager.ContactSyncManager;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.manager.CardManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra that prefills the mobile field; if reading it throws, the prefill stays the
     * empty string.
     */
    public static final String EXTRA_MOBILE = "extra_mobile";
    
    /** 添加成功 */
    public static final int MSG_ADD_CONTACT_SUCCESS = 1;
    
    /** 添加失败 */
    public static final int MSG_ADD_CONTACT_FAILED = 2;
    
    /** 保存联系人失败 */
    public static final int MSG_ADD_CONTACT_UID_FAILED = 3;
    
    /** 通讯录保存成功，发送名片发送成功  */
    public static final int MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_SUCCESS = 4;
    
    /** 通讯录保存成功，发送名片发送失败 */
    public static final int MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_FAILED = 5;
    
    
    /** 通讯录保存成功，无网络，发送名片失败 */
    public static final int MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_NO_NETWORD_FAILED = 6;

    private static String TAG = "AddContactActivity";
    
    private EditText mNameText = null;
    private EditText mMobileText = null;
    private CheckBox mSendCardChk = null;
    private Button mSaveBtn = null;
    private ImageButton mSaveImageBtn = null;
    private ProgressDialog mProgressDlg = null;
    /**
     * Set in onDestroy before super runs; mHandler returns early when it is true, so a result
     * arriving after destruction touches no views, shows no toast and does not call finish.
     */
    private boolean mDestroyed = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_contact_activity);
        String mobile = "";
        
        try{
            mobile = this.getIntent().getStringExtra(EXTRA_MOBILE);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        mNameText = (EditText)findViewById(R.id.text_add_contact_name);
        mMobileText = (EditText)findViewById(R.id.text_add_contact_mobile);
        mMobileText.setText(mobile);
        mSendCardChk = (CheckBox)findViewById(R.id.chk_send_card);
        mSaveBtn = (Button)findViewById(R.id.btn_add_contact_submit);
        mSaveImageBtn = (ImageButton)findViewById(R.id.img_btn_contact_add);
        mSaveBtn.setOnClickListener(this);
        mSaveImageBtn.setOnClickListener(this);
        
        // 默认隐藏软键盘
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before the dialog is dismissed so any later handler message is
        // ignored.
        mDestroyed = true;
        if(mProgressDlg != null && mProgressDlg.isShowing()){
            mProgressDlg.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.img_btn_contact_add:
            case R.id.btn_add_contact_submit:
                // 点击提交
            	String name = mNameText.getText().toString();
            	String mobile = mMobileText.getText().toString();
            	
            	// 输入判断
            	if(name.length() == 0){
            		Utils.displayToast(getString(R.string.txt_add_contact_name_input), Toast.LENGTH_SHORT);
            		// Each break here leaves the switch before the buttons are disabled, so the
            		// user can fix the field and tap again.
            		break;
            	}
            	if(mobile.length() == 0){
            		Utils.displayToast(getString(R.string.txt_add_contact_mobile_input), Toast.LENGTH_SHORT);
            		break;
            	}
            
                // 检测同步状态
            	boolean isInProgress = SyncManager
            								.getInstance(this.getApplicationContext())
            								.isSyncInProgress();
            	// A running sync blocks the save and leaves the buttons enabled.
            	if(isInProgress){
            		Utils.displayToast("同步正在进行中，请稍等……", Toast.LENGTH_SHORT);
            		break;
            	}
            	
            	// 网络检测
            	String syncMode = ConfigHelper.getInstance(this).loadKey("sync_mode");
            	// Only a sync_mode of exactly "1" needs a network at this point; null or any other
            	// value lets the save proceed offline.
            	if("1".equals(syncMode) && Utils.getActiveNetWorkName(this) == null){
            		Utils.displayToast("您已开启同步模式，但未发现可用的网络链接", Toast.LENGTH_SHORT);
            		break;
            	}
            	
            	// Both buttons stay disabled until mHandler handles the result message, so a
            	// second tap cannot start another save thread meanwhile.
            	mSaveBtn.setEnabled(false);
            	mSaveImageBtn.setClickable(false);
            	
            	Boolean sendCard = mSendCardChk.isChecked();
            	addContact(name,mobile,sendCard);
                break;
        }
    }

    /**
     * Created as a field with no explicit looper, so it binds to the thread that builds the
     * activity and handles the worker's result there, where views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(mDestroyed){
                return;
            }
            if(mProgressDlg.isShowing()){
                mProgressDlg.dismiss();
            }
            mSaveBtn.setEnabled(true);
            mSaveImageBtn.setClickable(true);
            
            Bundle bundle = msg.getData();
            switch(msg.what){
                case MSG_ADD_CONTACT_SUCCESS:
                    Utils.displayToast("新建联系人成功", Toast.LENGTH_SHORT);
                    // Every code meaning the contact was saved, including the three card outcomes,
                    // finishes with RESULT_OK; only the two failure codes keep the activity open.
                    setResult(RESULT_OK);  
                    AddContactActivity.this.finish();
                    break;
                case MSG_ADD_CONTACT_UID_FAILED:
                	// Shows the bundle's "error" text when present and non-empty, otherwise a
                	// generic failure toast; the worker always fills this key for this code.
                	if(bundle != null && bundle.containsKey("error")){
                		String error = bundle.getString("error");
                		if(error != null && error.length() != 0){
                			Utils.displayToast(error, Toast.LENGTH_SHORT);
                		}else{
                			Utils.displayToast("新建联系人失败", Toast.LENGTH_SHORT); 
                		}
                	}else{
                        Utils.displayToast("新建联系人失败", Toast.LENGTH_SHORT);
                	}
                	break;
                case MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_SUCCESS:
                	Utils.displayToast("新建联系人成功\n发送名片成功", Toast.LENGTH_SHORT);
                    setResult(RESULT_OK);  
                    AddContactActivity.this.finish();
                	break;
                case MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_FAILED:
                	Utils.displayToast("新建联系人成功\n发送名片失败", Toast.LENGTH_SHORT);
                    setResult(RESULT_OK);  
                    AddContactActivity.this.finish();
                	break;
                case MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_NO_NETWORD_FAILED:
                	Utils.displayToast("新建联系人成功\n未发现网络链接，发送名片失败", Toast.LENGTH_SHORT);
                    setResult(RESULT_OK);  
                    AddContactActivity.this.finish();
                	break;
                case MSG_ADD_CONTACT_FAILED:
                    // The "response" text is parsed as JSON; optString yields an empty string when
                    // the error field is absent, and malformed JSON falls back to the generic
                    // failure toast.
                    if(bundle != null && bundle.containsKey("response")){
                        String response = bundle.getString("response");
                        JSONObject json;
                        try {
                            json = new JSONObject(response);
                            Utils.displayToast(json.optString("error"), Toast.LENGTH_SHORT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.displayToast("新建联系人失败", Toast.LENGTH_SHORT);
                        }
                    }else{
                        Utils.displayToast("新建联系人失败", Toast.LENGTH_SHORT);
                    }
                    
                    break;
            }
        }
    };
    
    /**
     * Must run on the main thread because it shows a ProgressDialog; sync_mode is read here and
     * captured by the worker so saveContact gets the same mode onClick checked.
     */
    public void addContact(final String name,final  String mobile,final  boolean sendCard){
    	final String syncMode = ConfigHelper.getInstance(this).loadKey("sync_mode");
    	  this.mProgressDlg = ProgressDialog.show(this, "", this.getResources().getText(R.string.txt_add_contact_waitting));
          new Thread(){
              public void run(){
                  int responseCode = 0;
                  // Final so the card listener below can set msg.what; exactly one sendMessage at
                  // the end delivers whichever code the branches chose.
                  final Message msg = new Message();
                  List<Contact> contactList = new ArrayList<Contact>();
                  Contact contact = new Contact();
                  contact.setFormatName(name);
                  // The phone, label and preference lists are parallel, so each gets one entry at
                  // the same index: the number, label "cell", not preferred.
                  contact.getPhoneList().add(mobile);
                  contact.getPhoneLabelList().add("cell");
                  contact.getPrefPhoneList().add(false);
                  contactList.add(contact);
                  
                  // A false result skips the card logic entirely and reports
                  // MSG_ADD_CONTACT_UID_FAILED with an error bundle.
                  boolean saveContactResult = ContactSyncManager.getInstance().saveContact(syncMode, contact);
                  
                  if(saveContactResult){
                      // 后台修改通讯录成功
                      // 发送名片

                          // 获取uid
                          ArrayList<User> userCandidates = new ArrayList<User>();
                          User user = new User();
                          // Stays Contact.DEFAULT_USER_ID_NOT_EXIST when the lookup returns null,
                          // an empty collection or no parsable id.
                          long userId = Contact.DEFAULT_USER_ID_NOT_EXIST;
                          
                          user.setId(userId+"");
                          user.setName(name);
                          user.setMobile(mobile);
                          userCandidates.add(user);
                          
                          Collection<User> resultList = CardManager.getInstance().
                                                              getUserIdList(
                                                              AddContactActivity.this.getApplicationContext(), 
                                                              userCandidates, 
                                                              false);
                          if(resultList != null && resultList.size()>0){
                              Iterator<User> iterator = resultList.iterator();
                        
                              // Each parsable id overwrites userId, so the last one wins; an
                              // unparsable id keeps the previous value, e.g. ids "12" then "x"
                              // leave userId at 12.
                              while(iterator.hasNext()){
                                  User u = iterator.next();
                                  try {
                                      userId = Long.valueOf(u.getId());
                                  } catch (NumberFormatException e) {
                                      e.printStackTrace();
                                  }
                              }
                          }
                          
                          Log.d(TAG,"user id:"+ userId+" sendCard:"+ sendCard);

                    // With sendCard false the result is plain MSG_ADD_CONTACT_SUCCESS whatever the
                    // id; with sendCard true a long is always below 1 or above 0, so one of the
                    // first two branches runs.
                    if (userId < 1 && sendCard) {
                              msg.what = MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_FAILED;
                          }else if(userId > 0 && sendCard){
                        	
                        	// 获取网络连接
                      		if(Utils.getActiveNetWorkName(Utils.getContext()) == null){
                      			msg.what = MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_NO_NETWORD_FAILED;
                        	}else{
                        	  
                              // The card recipient list holds just the resolved user, carrying the
                              // id and the name that was typed.
                              UserList users = new UserList();
                              User u = new User();
                              u.setId(userId + "");
                              u.setName(name);
                              users.add(u);
                      
                              ChatSender.OnPreparedListener listener = new ChatSender
                                                                                .OnPreparedListener() {
                      
                          	 	@Override
                                  public void onSuccess(ChatLocal chat) {
                          	 		
                          	 		ChatLocal chatRemote = null;
                          	 		try {
                          	 			// The prepared chat is posted over HTTP; a MoMoException
                          	 			// leaves chatRemote null, which reports the card as
                          	 			// failed.
                          	 			chatRemote = new ChatLocal(MoMoHttpApi.postIMSendMessage(chat.getChat()));
        							} catch (MoMoException e) {
        								e.printStackTrace();
        							}
                          	 		
                          	 		if(chatRemote != null){
                          	 		msg.what = MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_SUCCESS;
                          	 		}else{
                          	 			msg.what = MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_FAILED;
                          	 		}
                          	 	}
                      
                              @Override
                      public void onFail(ChatLocal chat, int errorCode) {
                            	  // errorCode is not inspected; any failure maps to the same
                            	  // card-failed code.
                            	  msg.what = MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_FAILED;
                            	  
                              }};
                              // createCard builds the card message for the users list, and
                              // prepareChat hands it to the listener, which sets msg.what to a
                              // card result.
                              ChatLocal chat = new ChatSender(users).createCard();
                              ChatSender.prepareChat(chat, listener);
                        
                            
                              // 发送名片成功 		保存通讯录成功
                              // 发送名片失败		保存通讯录成功
                        	  boolean notSeted = msg.what != MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_SUCCESS
                        		  			&& msg.what != MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_FAILED;
                        	  
                            	// A new Message starts with what 0, which matches none of the
                            	// codes; if neither card result is set by the time prepareChat
                            	// returns, the card is reported failed.
                            	if(notSeted){
                            		msg.what = MSG_ADD_CONTACT_SUCCESS_AND_SEND_CARD_FAILED;
                            	}
                        	}
                        }else{
                        	
                        	// 保存成功
                        	msg.what =MSG_ADD_CONTACT_SUCCESS;
                        	
                        	
                        }
                              // Sent as arg1 alongside the chosen code; mHandler reads only what
                              // and the data bundle.
                              msg.arg1 = responseCode;
                  }else{
                      msg.what = MSG_ADD_CONTACT_UID_FAILED;
                      msg.arg1 = responseCode;
                      Bundle bundle = new Bundle();
                      bundle.putString("error", "新建联系人失败");
                      msg.setData(bundle);
                  }
                  
                  // Sent from the worker thread; mHandler processes it on the thread it is bound
                  // to.
                  mHandler.sendMessage(msg);
              }
          }.start();
    }
}
