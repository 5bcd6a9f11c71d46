/*
 * Shows one other user across three swipeable pages: conversation (page 0), user card (page 1) and
 * statuses (page 2). onCreate finds the user either in a JSON extra or in the last two path
 * segments of the Intent's data URI. If neither gives a user, it shows a toast and finishes;
 * otherwise it picks the starting page. The static mContext and mUser are read by MyFragment when
 * a page view is built, so onCreate sets them before the adapter is attached. The page-change
 * listener and click handlers keep the header titles, arrows, buttons, currentItem and mView_Tag
 * in step with the visible page, and the options menu reads mView_Tag. onActivityResult runs the
 * avatar pick → crop → upload chain on a worker thread and reports back through m_Handler; a set
 * of other request codes goes to the conversation view.
 */
package cn.com.nd.momo.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.UserParser;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.activity.ConversationActivity;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.manager.RobotManager;
import cn.com.nd.momo.view.CustomViewPager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人页2：展示聊天内容，用户资料卡片和状态视图
 */
public class ContactFragmentActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * 各个fragment视图类
     */
    SimpleAdapter mAdapter;
    /**
     * The pager's swiping can be switched off and on by the conversation view through
     * onSetPagingEnabled in MyFragment.
     */
    CustomViewPager mPager;
    /**
     * 对方用户DisplayName
     */
    public String mDisplayName = "";
    /**
     * Intent传递的用户：id和name
     */
    public static String EXTRA_UID = "user_id"; 
    public static String EXTRA_UNAME = "user_name";
    /**
     * Carries a JSON object string that onCreate parses with UserParser; userExtra builds a
     * matching string from an id and a name.
     */
    public static String EXTRA_USER = "user"; 
    public static String EXTRA_IS_ROBOT = "is_robot";
    /**
     * Filled in onCreate from the RobotManager cache and passed to each page view when MyFragment
     * builds it; MyFragment reads it by casting mContext.
     */
    private boolean mIsRobot = false;
    public boolean mNotUser = false;
    /**
     * 用户' contact_id'
     */
    public final static String CONTACT_ID = "contact_id"; 

    /**
     * 通过其他界面跳转到此界面时，携带的Intent的Action
     */
    public static String ACTION_IM = "action_im";

    /**
     * The EXTRA_USER value for the person with this id and name ({"id": id, "name": name}), or null if
     * it cannot be built.
     */
    public static String userExtra(String id, String name) {
        try {
            // The string this returns is what onCreate parses back into mUser when it arrives as
            // EXTRA_USER.
            return new JSONObject().put("id", id).put("name", name).toString();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }
    
    /**
     * MyFragment reads this and casts it to ContactFragmentActivity to reach the page fields. It
     * is set in onCreate and onResume. onDestroy clears it only while it still points at the
     * instance being destroyed, so a newer instance's reference survives when an older one goes
     * away.
     */
    public static Context mContext = null;
    /**
     * Static and shared with MyFragment; onCreate resets it to null first so a user left from an
     * earlier instance is never reused.
     */
    public static User mUser = null;
    /**
     * If the user's id does not parse as a long, this keeps whatever value it held before.
     */
    public static long mUserId = 0;
    /**
     * Page count returned by SimpleAdapter.getCount; it also caps forward navigation in onClick at
     * index VIEWS_COUNT - 1.
     */
    public static int VIEWS_COUNT = 3;
    public static String mUserName = "";
    /**
     * True when the shown user is the logged-in user and not a robot; it switches header titles to
     * the "my …" strings and hides the card refresh menu item.
     */
    public static boolean mMyself = false;
    /**
     * 传给用户卡片界面，是否显示对话框
     */
    public boolean mShowDialog = true;

    /**
     * 菜单ID常量
     */
    public final static int MENU_GROUP_CONVERSATION = 100; // 聊天界面操作
    /**
     * Group ids let onPrepareOptionsMenu show or hide the conversation items and the card item
     * together, one group at a time.
     */
    public static final int MENU_GROUP_USER_CARD = 101; // 用户卡片
    private static final int MENU_ITEM_REFRESH = Menu.FIRST;
    private static final int MENU_ITEM_CLEAR = Menu.FIRST + 1;
    private static final int MENU_ITEM_CARD_REFRESH = Menu.FIRST + 2;

    /**
     * 设置头像界面用到的变量
     */
    private File mTempCameraFile = null;
    /**
     * Cropped avatar taken from the crop result's "data" extra and uploaded together with
     * mMyAvatarBig.
     */
    private Bitmap mMyAvatar = null; // 当前设置的头像
    /**
     * Full image loaded before cropping; the upload thread recycles it and sets it to null once
     * the upload ends.
     */
    private Bitmap mMyAvatarBig = null; // 原图
    private ProgressDialog m_progressDlg = null;
    /**
     * Width and height asked of the crop activity (outputX and outputY).
     */
    public static int SIZE_FOR_MY_AVATAR = 120; // 裁切后的头像大小 px
    /**
     * Bound passed to BitmapToolkit when the full image is loaded or compressed.
     */
    public static int SIZE_FOR_MY_AVATAR_BIG = 480; // 原始头像最大大小 px

    /**
     * Action请求返回的码
     */
    public static int CAMERA_PICKED_WITH_DATA = 1; // 照相机
    public static int PHOTO_PICKED_WITH_DATA = 2; // 图库
    public static int CROP_PHOTO_WITH_DATA = 3;
    /**
     * Name of the camera output file in the external storage root.
     */
    public static String TEMP_FILE_NAME = "camera-t.jpg";
    /**
     * The one message type m_Handler handles; its bundle carries the HTTP result under "http_ret".
     */
    private static final int MSG_AVATAR_RET = 1;
    
    /**
     * 各個界面对象
     */
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private TextView mTitle0;
    private TextView mTitle1;
    private TextView mTitle2;
    private View mLayoutLeft;
    private View mLayoutRight;
    private View mBtnLeft;
    private ImageButton mBtnRight;
    private TextView mUserTitle;
    private View mConversationRight;
    private View mConversationCenter;
    private View mUserInfoLeft;
    private View mUserInfoCenter;
    private View mUserCardLeft;
    private View mUserCardCenter;
    private View mUserCardRight;
    /**
     * Screen width in pixels, read in onCreate and again in onConfigurationChanged; the title swap
     * thresholds in onPageScrolled are based on it.
     */
    private int mWidthPixels = 0;
    private int mLeftLayoutWidth = 0;
    /**
     * Horizontal distance from the screen's left edge to the left edge of the centered title: half
     * the screen minus half the center title's width.
     */
    private float mGapWidth = 0;
    /**
     * Index of the selected page; onPageSelected and the arrow clicks update it, and
     * onPageScrolled branches on it to know which direction a drag can go.
     */
    private int currentItem = 1;
    private static String TAG = "MyFragmentPager";
    /**
     * The three page views are created by MyFragment.onCreateView and stored here so lifecycle,
     * key, click, menu and result calls can reach them; each stays null until its page has been
     * built.
     */
    private ConversationActivity mConversationActivity = null;
    UserCardActivity mUserCardActivity = null;
    private UserStatusesView mUserInfoActivity = null;
    
    /**
     * True only while the conversation page (index 0) is selected.
     */
    public boolean currentItemIsIm() {
    	return currentItem == 0 ? true : false;
    }

    /**
     * A single pager page. Its index is kept in the arguments bundle, and onCreateView builds the
     * matching view from the static mContext and mUser.
     */
    public static class MyFragment extends Fragment {
        private static String TAG = "MyFragment";
        private View mView = null;

        /**
         * The index goes into the arguments bundle rather than a field, so it is still there when
         * the framework recreates the fragment.
         */
        public static MyFragment newInstance(int index) {
            Log.d(TAG, "newInstance called");
            MyFragment fragment = new MyFragment();

            Bundle args = new Bundle();
            args.putInt("index", index);

            fragment.setArguments(args);
            return fragment;
        }

        public int getShownIndex() {
            Log.d(TAG, "getShownIndex called");
            // Returns 0 when no index was stored.
            return getArguments().getInt("index", 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView called getArguments(): " + getArguments().getInt("index", -1));

            // With no parent container there is nothing to attach to, so no view is built.
            if (container == null) {
                return null;
            }

            // Every time a page view is built, the new view replaces the reference stored on the
            // activity, so activity-level calls always reach the latest view. An index outside 0
            // to 2 leaves mView unchanged.
            switch (getArguments().getInt("index", 0)) {
            case 0:
                ((ContactFragmentActivity) mContext).mConversationActivity 
                	= new ConversationActivity(mContext, null, UserList.createSingle(mUser), ((ContactFragmentActivity) mContext).mIsRobot);
                ((ContactFragmentActivity) mContext).mConversationActivity.setOnConversationActivityListener(new ConversationActivity.OnConversationActivityListener() {
    				// Lets the conversation view move the pager to the user card page.
    				@Override
    				public void onCardSwitch() {
    					if(((ContactFragmentActivity) mContext).mPager != null) {
    					     ((ContactFragmentActivity) mContext).mPager.setCurrentItem(1);
    					}
    				}

					// When the conversation reports a card, the card page reloads it from the
					// server, if that page has been built.
					@Override
					public void onCardGot() {
						if(((ContactFragmentActivity) mContext).mUserCardActivity != null) {
							 ((ContactFragmentActivity) mContext).mUserCardActivity.getUserCardFromServer(false);
						}
					}

					// Lets the conversation view lock or unlock swiping of the pager.
					@Override
					public void onSetPagingEnabled(boolean enabled) {
						if (((ContactFragmentActivity) mContext).mPager != null) {
							((ContactFragmentActivity) mContext).mPager.setPagingEnabled(enabled);
						}
					}
    			});
                mView = ((ContactFragmentActivity) mContext).mConversationActivity;
                break;
            case 1:
            	((ContactFragmentActivity) mContext).mUserCardActivity
            		= new UserCardActivity(mContext, null, mUser, ((ContactFragmentActivity) mContext).mIsRobot, ((ContactFragmentActivity) mContext).mShowDialog);
                mView = ((ContactFragmentActivity) mContext).mUserCardActivity;
                break;
            case 2:
                ((ContactFragmentActivity) mContext).mUserInfoActivity
                	= new UserStatusesView(mContext, null, mUser, ((ContactFragmentActivity) mContext).mIsRobot);
                mView = ((ContactFragmentActivity) mContext).mUserInfoActivity;
                break;
            }
            return mView;
        }

        @Override
        public View getView() {
            Log.d(TAG, "getView called");
            return super.getView();
        }

    }

    /**
     * Creates a new MyFragment for each index. FragmentPagerAdapter calls getItem only when the
     * FragmentManager holds no fragment for that position yet.
     */
    public static class SimpleAdapter extends FragmentPagerAdapter {

        public SimpleAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return VIEWS_COUNT;
        }

        @Override
        public Fragment getItem(int index) {
            return MyFragment.newInstance(index);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 不显示标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_fragment);

        Intent intent = this.getIntent();
        String action = intent.getAction();
        // An empty string stands in for a missing action so the ACTION_IM.equals check below
        // works.
        if (null == action) {
            action = "";
        }
        mUser = null;

        /**
         * 1. 判断Intent携带的action
         */
        String userJson = intent.getStringExtra(EXTRA_USER);
        // 非IM界面的Intent调用
        if (null == userJson) { 
            Uri uri = intent.getData();
            if (uri != null) {
                String source = uri.toString();
                String[] user = source.split("/");
                if (null != user && user.length > 2) {
                    long u = -1;
                    int len = user.length;
                    String c = user[len - 1];
                    try {
                        // A non-numeric id throws before mUser is set, so mUser stays null and the
                        // check below ends the activity.
                        u = Long.valueOf(user[len - 2]);
                        mUser = new User();
                        mUser.setId(String.valueOf(u));
                        mUser.setName(c);
                        
                        // A user found in a URI always opens on the conversation page.
                        action = ACTION_IM;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // IM界面的Intent调用
            UserParser up = new UserParser();
            
            try {
                JSONObject uJson = new JSONObject(userJson);
                // A malformed JSON string leaves mUser null, so the activity finishes below.
                mUser = up.parse(uJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // No usable user: show a toast and finish. The return skips all view setup.
        if (null == mUser) {
            Utils.displayToast("无效MoMo用户", Toast.LENGTH_SHORT);
            finish();
            return;
        } else {
            try {
                mUserId = Long.valueOf(mUser.getId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            mUserName = mUser.getName();
            // Robot status comes only from the cached robot list, looked up by the numeric id.
            mIsRobot = RobotManager.getInstance(getApplicationContext()).checkIsCacheRobot(mUserId);
        }

        // Stays -1 when no logged-in UID is stored or it does not parse, so no ordinary user id
        // will match it.
        long uid = -1;
        if (null != GlobalUserInfo.getUID()) {
        	try {
        		uid = Long.valueOf(GlobalUserInfo.getUID());
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        mDisplayName = mUserName;
        // 查看自己的资料卡片 标题与名字不相同
        if (!mIsRobot && mUserId == uid) {
            mMyself = true;
            mDisplayName = getString(R.string.txt_my_user_card);
        } else {
            mMyself = false;
        }

        /**
         * 2. 初始配置各个View
         */
        mUserTitle = (TextView)findViewById(R.id.txt_user_name);
        mUserTitle.setText(mDisplayName);

        // Must be set before the adapter is attached to the pager, because MyFragment casts
        // mContext when it builds a page.
        mContext = this;
        mAdapter = new SimpleAdapter(getSupportFragmentManager());

        mLayoutLeft = findViewById(R.id.layout_left);
        mLayoutLeft.setOnClickListener(this);
        mLayoutRight = findViewById(R.id.layout_right);
        mLayoutRight.setOnClickListener(this);
        mLeftArrow = (ImageView) findViewById(R.id.img_contact_info_left);
        mLeftArrow.setVisibility(View.INVISIBLE);
        mTitle0 = (TextView) findViewById(R.id.txt_contact_info_left);
        mTitle0.setVisibility(View.INVISIBLE);
        mTitle1 = (TextView) findViewById(R.id.txt_contact_info_center);
        mTitle2 = (TextView) findViewById(R.id.txt_contact_info_right);
        mRightArrow = (ImageView) findViewById(R.id.img_contact_info_right);
        mBtnLeft = findViewById(R.id.img_btn_left);
        mBtnRight = (ImageButton) findViewById(R.id.img_btn_right);
        mBtnLeft.setOnClickListener(ContactFragmentActivity.this);
        mBtnRight.setOnClickListener(ContactFragmentActivity.this);
        // Screen width for the threshold math in onPageScrolled.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidthPixels = dm.widthPixels;

        // Without an active network, a network dialog is shown; the activity carries on loading.
        if (null == Utils.getActiveNetWorkName(mContext)) {
            cn.com.nd.momo.util.Utils.DialogNetWork(this);
        }

        mPager = (CustomViewPager)findViewById(R.id.contact_pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(pageChangeListener);

        // Opening on the conversation: both header buttons show and the right-side label names the
        // user card page.
        if(ACTION_IM.equals(action)) {
        	// IM view
            mView_Tag = VIEW_TAG_MSG;
            currentItem = 0;
            mPager.setCurrentItem(0);
            mShowDialog = false;
            mBtnLeft.setVisibility(View.VISIBLE);
            mBtnRight.setVisibility(View.VISIBLE);
            mTitle2.setText(getString(R.string.txt_navigation_user_card));
            if (mMyself) {
                mUserTitle.setText(R.string.txt_my_conversation);
            }
            mConversationCenter = findViewById(R.id.txt_conversation_center_title);
            if(mConversationCenter != null) {
            	mConversationCenter.setVisibility(View.VISIBLE);
            }
        } else {
        	// UserCard view
        	currentItem = 1;
        	mPager.setCurrentItem(1);
        	if (mMyself) {
        		mUserTitle.setText(R.string.txt_my_user_card);
        		mBtnRight.setVisibility(View.INVISIBLE);
        	} else {
        		mBtnRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_title_refresh));
        		mBtnRight.setVisibility(View.VISIBLE);
        	}
        	mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
        	if(mUserCardCenter != null) {
        		mUserCardCenter.setVisibility(View.VISIBLE);
        	}
        }

        // Keeps the soft keyboard hidden when the activity first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes mContext back for this instance, in case another instance set it while this one
        // was in the background.
        mContext = this;
        if(mConversationActivity != null)
            mConversationActivity.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mConversationActivity != null)
            mConversationActivity.onPause();
    }

    @Override
    public void onDestroy() {
        // Only views that were actually built are told to tear down; the progress dialog is
        // dismissed so it does not outlive the window.
        if (mConversationActivity != null) {
            mConversationActivity.onDestroy();
        }
        if (mUserCardActivity != null) {
            mUserCardActivity.onDestroy();
        }
        if (mContext == this) {
            mContext = null;
        }
        if (m_progressDlg != null && m_progressDlg.isShowing()) {
            m_progressDlg.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The conversation view sees every key press, but the event is always passed on to the
        // default handling too.
        Log.i(TAG, "onKeyDown" + event.getRepeatCount());
        if (mConversationActivity != null) {
            mConversationActivity.onActivityKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_left:
            // Step back one page. setCurrentItem also fires onPageSelected, which sets the header
            // state for the new page again.
            if (currentItem > 0) {
                currentItem--;
                mPager.setCurrentItem(currentItem);
                if (currentItem == 0)
                	mView_Tag = VIEW_TAG_MSG;
                mBtnLeft.setVisibility(View.VISIBLE);
                mBtnRight.setVisibility(View.VISIBLE);
                mTitle2.setText(getString(R.string.txt_navigation_user_card));
                if (mMyself) {
            		if(currentItem == 0)
            			mUserTitle.setText(R.string.txt_my_conversation);
            		else
            			mUserTitle.setText(R.string.txt_my_user_card);
            	}
                if(currentItem == 0) {
                	mConversationCenter = findViewById(R.id.txt_conversation_center_title);
                	if(mConversationCenter != null) {
                		mConversationCenter.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
                	if(mUserCardCenter != null) {
                		mUserCardCenter.setVisibility(View.VISIBLE);
                	}
                }
            }
            break;

        case R.id.layout_right:
            // Step forward, up to the last index (2 with three pages).
            if (currentItem < VIEWS_COUNT - 1) {
                currentItem++;
                mPager.setCurrentItem(currentItem);
                if (mMyself) {
            		if(currentItem == 1)
            			mUserTitle.setText(R.string.txt_my_user_card);
            		else
            			mUserTitle.setText(R.string.txt_my_dynamic);
            	}
                if(currentItem == 1) {
                	mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
                	if(mUserCardCenter != null) {
                		mUserCardCenter.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	mUserInfoCenter = findViewById(R.id.txt_user_info_center_title);
                	if(mUserInfoCenter != null) {
                		mUserInfoCenter.setVisibility(View.VISIBLE);
                	}
                }
            }
            break;
        case R.id.img_btn_left:
        case R.id.img_btn_right:
            // The header buttons belong to the conversation on page 0 and to the user card
            // otherwise; on page 2, onPageSelected hides both buttons.
            if (currentItem == 0) {
                if (mConversationActivity != null) {
                    mConversationActivity.onClick(v);
                }
            } else {
                if (mUserCardActivity != null) {
                    mUserCardActivity.onClick(v);
                }
            }
            break;
        }
    }

    /**
     * ViewPager切换滑动的监听
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // arg0 is the index of the leftmost visible page, arg2 its pixel offset. The centered
        // title of the incoming page replaces a side label once the drag passes (width/2 +
        // centerTitleWidth/2) + (leftLayoutWidth - leftTitleWidth). For example, width 480, center
        // title 100, left layout 120 and left title 80 give 240 + 50 + 40 = 330 px.
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            Log.d(TAG, "onPageScrolled: arg0 " + arg0 + " arg1 " + arg1 + "arg2 " + arg2);
            int oneWidth = mTitle0.getWidth();
            int twoWidth = mTitle1.getWidth();
            // Integer division; with width 480 and a center title of 100 this is 240 - 50 = 190.
            mGapWidth = mWidthPixels/2 - twoWidth/2;
            mLeftLayoutWidth = mLayoutLeft.getWidth();
            // From page 0 only a drag toward the card page is possible, so arg2 is the distance
            // dragged.
            if(currentItem == 0) {
                mTitle2.setVisibility(View.VISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
                mConversationCenter = findViewById(R.id.txt_conversation_center_title);
                if (mUserCardCenter != null) {
    	            mUserCardCenter.setVisibility(View.INVISIBLE);
                }
                if (mConversationCenter != null) {
            	    mConversationCenter.setVisibility(View.VISIBLE);
                }
                
                if(arg2 >= (mWidthPixels/2 + twoWidth/2) + (mLeftLayoutWidth-oneWidth)) {
               	    if (mUserCardCenter != null) {
        	            mUserCardCenter.setVisibility(View.VISIBLE);
                    }
                    mTitle2.setVisibility(View.INVISIBLE);
                } else {
                    if (mUserCardCenter != null) {
           	            mUserCardCenter.setVisibility(View.INVISIBLE);
                    }
                    mTitle2.setVisibility(View.VISIBLE);
                }
                // An offset of 0 means the pager is at rest, so the right label and arrow come
                // back.
                if(arg2 ==0) {
            	    mTitle2.setVisibility(View.VISIBLE);
            	    mRightArrow.setVisibility(View.VISIBLE);
            	}
            } else if(currentItem ==1) {
                mTitle0.setVisibility(View.VISIBLE);
                mTitle2.setVisibility(View.VISIBLE);
                mConversationCenter = findViewById(R.id.txt_conversation_center_title);
                if(mConversationCenter != null) {
                	mConversationCenter.setVisibility(View.INVISIBLE);
                }
                mConversationRight = findViewById(R.id.txt_conversation_right_title);
                if(mConversationRight != null) {
                	mConversationRight.setVisibility(View.INVISIBLE);
                }
                mUserInfoLeft = findViewById(R.id.txt_user_info_left_title);
                if(mUserInfoLeft != null) {
            	    mUserInfoLeft.setVisibility(View.INVISIBLE);
                }
                mUserInfoCenter = findViewById(R.id.txt_user_info_center_title);
                if(mUserInfoCenter != null) {
            	    mUserInfoCenter.setVisibility(View.INVISIBLE);
                }
                mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
                if(mUserCardCenter != null) {
            	    mUserCardCenter.setVisibility(View.VISIBLE);
                }
                mUserCardLeft = findViewById(R.id.txt_user_card_left_title);
                if(mUserCardLeft != null) {
            	    mUserCardLeft.setVisibility(View.INVISIBLE);
                }
                mUserCardRight = findViewById(R.id.txt_user_card_right_title);
                if(mUserCardRight != null) {
            	    mUserCardRight.setVisibility(View.INVISIBLE);
                }

                // A drag toward page 0 makes arg0 0 while currentItem is 1, and arg2 falls from
                // the screen width toward 0, so mWidthPixels - arg2 is the distance dragged. With
                // the example numbers, the right label hides after 190 - 120 = 70 px and the
                // conversation title shows after 330 px.
                if(arg0 < currentItem) {
                	mLeftArrow.setVisibility(View.INVISIBLE);
                	if(mWidthPixels - arg2 >= mGapWidth - mLeftLayoutWidth) {
                	    mRightArrow.setVisibility(View.INVISIBLE);
                	    mTitle2.setVisibility(View.INVISIBLE);
                	    if(mUserCardRight != null) {
                	    	mUserCardRight.setVisibility(View.VISIBLE);
                	    }
                	    if((mWidthPixels - arg2) >= (mWidthPixels/2 + twoWidth/2) + (mLeftLayoutWidth-oneWidth)) {
                	    	if(mConversationCenter != null) {
                	    	    mConversationCenter.setVisibility(View.VISIBLE);
                	    	}
                	    	mTitle0.setVisibility(View.INVISIBLE);
                	    } else {
                	    	if(mConversationCenter != null) {
                	    	    mConversationCenter.setVisibility(View.INVISIBLE);
                	    	}
                	    	mTitle0.setVisibility(View.VISIBLE);
                	    }
                	} else {
                	    mRightArrow.setVisibility(View.VISIBLE);
                	    mTitle2.setVisibility(View.VISIBLE);
                	    if(mUserCardRight != null) {
                	    	mUserCardRight.setVisibility(View.INVISIBLE);
                	    }
                	}
                } else {
                	mRightArrow.setVisibility(View.INVISIBLE);
                	if(arg2 >= mGapWidth - mLeftLayoutWidth) {
                		mLeftArrow.setVisibility(View.INVISIBLE);
                        mTitle0.setVisibility(View.INVISIBLE);
                        mUserCardLeft.setVisibility(View.VISIBLE);
                        if(arg2 >= (mWidthPixels/2 + twoWidth/2) + (mLeftLayoutWidth-oneWidth)) {
                            if(mUserInfoCenter != null) {
                            	mUserInfoCenter.setVisibility(View.VISIBLE);
                            }
                        	mTitle2.setVisibility(View.INVISIBLE);
                        } else {
                            if(mUserInfoCenter != null) {
                            	mUserInfoCenter.setVisibility(View.INVISIBLE);
                            }
                            mTitle2.setVisibility(View.VISIBLE);
                        }
                	} else {
                		mLeftArrow.setVisibility(View.VISIBLE);
                		mTitle0.setVisibility(View.VISIBLE);
                		if(mUserInfoCenter != null) {
                		    mUserInfoCenter.setVisibility(View.INVISIBLE);
                		}
                	}
                }
                // At rest on the card page both arrows show again.
                if(arg2 ==0) {
                	mLeftArrow.setVisibility(View.VISIBLE);
                    mRightArrow.setVisibility(View.VISIBLE);
            	}
            } else if (currentItem == 2) {
                mTitle0.setVisibility(View.VISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
                if(mUserCardCenter != null) {
                	mUserCardCenter.setVisibility(View.INVISIBLE);
                }
                mUserCardLeft = findViewById(R.id.txt_user_card_left_title);
                mUserCardRight = findViewById(R.id.txt_user_card_right_title);
                if(mUserCardLeft != null) {
            	    mUserCardLeft.setVisibility(View.INVISIBLE);
                }
                if(mUserCardRight != null) {
            	    mUserCardRight.setVisibility(View.INVISIBLE);
                }
                mUserInfoCenter = findViewById(R.id.txt_user_info_center_title);
                
                mUserInfoCenter.setVisibility(View.VISIBLE);
                mUserInfoLeft = findViewById(R.id.txt_user_info_left_title);
                
                if(mWidthPixels - arg2 >= (mWidthPixels/2 + twoWidth/2) + (mLeftLayoutWidth-oneWidth)) {
                	if(mUserCardCenter != null) {
                		mUserCardCenter.setVisibility(View.VISIBLE);
                	}
                	mTitle0.setVisibility(View.INVISIBLE);
                } else {
                	if(mUserCardCenter != null) {
                	    mUserCardCenter.setVisibility(View.INVISIBLE);
                	}
                	mTitle0.setVisibility(View.VISIBLE);
                }
                if(arg2 ==0) {
                	mLeftArrow.setVisibility(View.VISIBLE);
                    mTitle0.setVisibility(View.VISIBLE);
            	}
            }
        }

        // Runs when a page settles, whether after a swipe or after setCurrentItem. It records
        // currentItem and mView_Tag for the menu, sets the header for that page, hides the other
        // pages' side titles and shows the page's own centered title.
        public void onPageSelected(int arg0) {
            Log.d(TAG, "onPageSelected: " + arg0);
            currentItem = arg0;
            switch (currentItem) {
            case 0:
            	mView_Tag = VIEW_TAG_MSG;
            	mBtnLeft.setVisibility(View.VISIBLE);
            	// On the conversation page the right button shows the "more" icon, and the view is
            	// told its page has just been selected.
            	mBtnRight.setImageDrawable(getResources().getDrawable(R.drawable.topbar_ic_more));
                if (mConversationActivity != null)
                    mConversationActivity.onCardSwitched();
                if(mMyself) {
                	mUserTitle.setText(getString(R.string.txt_my_conversation));
                } else {
                	mUserTitle.setText(mDisplayName);
                }
                mUserCardLeft = findViewById(R.id.txt_user_card_left_title);
                mUserCardRight = findViewById(R.id.txt_user_card_right_title);
                mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
                if(mUserCardLeft != null) {
            	    mUserCardLeft.setVisibility(View.INVISIBLE);
                }
                if(mUserCardRight != null) {
            	    mUserCardRight.setVisibility(View.INVISIBLE);
                }
                if(mUserCardCenter != null) {
            	    mUserCardCenter.setVisibility(View.INVISIBLE);
                }
                mConversationRight = findViewById(R.id.txt_conversation_right_title);
                mConversationCenter = findViewById(R.id.txt_conversation_center_title);
                if(mConversationRight != null) {
                	mConversationRight.setVisibility(View.INVISIBLE);
                }
                if(mConversationCenter != null) {
                	mConversationCenter.setVisibility(View.VISIBLE);
                }
                mTitle2.setText(getString(R.string.txt_navigation_user_card));
                mTitle0.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mTitle2.setVisibility(View.VISIBLE);
                mRightArrow.setVisibility(View.VISIBLE);
                break;
            case 1:
            	mView_Tag = VIEW_TAG_CARD;
            	// Both buttons are hidden first; only for another user's card is the right button
            	// shown again, with a refresh icon.
            	mBtnLeft.setVisibility(View.INVISIBLE);
            	mBtnRight.setVisibility(View.INVISIBLE);
            	mBtnRight.setImageDrawable(getResources().getDrawable(R.drawable.topbar_ic_more));
                if (mUserCardActivity != null)
                    mUserCardActivity.onCardSwitched();
                if (mMyself) {
                    mUserTitle.setText(getString(R.string.txt_my_user_card));
                } else {
                	mBtnRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_title_refresh));
                	mBtnRight.setVisibility(View.VISIBLE);
                    mUserTitle.setText(mDisplayName);
                }
                mUserInfoLeft = findViewById(R.id.txt_user_info_left_title);
                if(mUserInfoLeft != null) {
            	    mUserInfoLeft.setVisibility(View.INVISIBLE);
                }
                mConversationRight = findViewById(R.id.txt_conversation_right_title);
                if(mConversationRight != null) {
                	mConversationRight.setVisibility(View.INVISIBLE);
                }
                mUserCardLeft = findViewById(R.id.txt_user_card_left_title);
                mUserCardRight = findViewById(R.id.txt_user_card_right_title);
                mUserCardCenter = findViewById(R.id.txt_user_card_center_title);
                if(mUserCardLeft != null) {
            	    mUserCardLeft.setVisibility(View.INVISIBLE);
                }
                if(mUserCardRight != null) {
            	    mUserCardRight.setVisibility(View.INVISIBLE);
                }
                if(mUserCardCenter != null) {
            	    mUserCardCenter.setVisibility(View.VISIBLE);
                }

                mTitle0.setText(getString(R.string.txt_navigation_conversation));
                mTitle2.setText(getString(R.string.txt_navigation_dynamic));
                mTitle0.setVisibility(View.VISIBLE);
                mTitle2.setVisibility(View.VISIBLE);
                mLeftArrow.setVisibility(View.VISIBLE);
                mRightArrow.setVisibility(View.VISIBLE);
                break;
            case 2:
            	// The statuses page has no header buttons and no right-side label.
            	mView_Tag = VIEW_TAG_STATUSES;
            	mBtnLeft.setVisibility(View.INVISIBLE);
            	mBtnRight.setVisibility(View.INVISIBLE);
                if (mMyself) {
                    mUserTitle.setText(getString(R.string.txt_my_dynamic));
                } else {
                    mUserTitle.setText(mDisplayName);
                }
                mUserInfoLeft = findViewById(R.id.txt_user_info_left_title);
                mUserInfoCenter = findViewById(R.id.txt_user_info_center_title);
                if(mUserInfoLeft != null) {
            	    mUserInfoLeft.setVisibility(View.INVISIBLE);
                }
                if(mUserInfoCenter != null) {
            	    mUserInfoCenter.setVisibility(View.VISIBLE);
                }
                mUserCardLeft = findViewById(R.id.txt_user_card_left_title);
                mUserCardRight = findViewById(R.id.txt_user_card_right_title);
                if(mUserCardLeft != null) {
            	    mUserCardLeft.setVisibility(View.INVISIBLE);
                }
                if(mUserCardRight != null) {
            	    mUserCardRight.setVisibility(View.INVISIBLE);
                }

                mTitle0.setText(getString(R.string.txt_navigation_user_card));
                mTitle0.setVisibility(View.VISIBLE);
                mTitle2.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.VISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                break;
            }
        }

        public void onPageScrollStateChanged(int arg0) {
            Log.d(TAG, "onPageScrollStateChanged: " + arg0);
        }
    };
    /**
     * Same values as the page indexes; onPrepareOptionsMenu compares them to pick the visible menu
     * group.
     */
    private static int VIEW_TAG_MSG = 0;
    private static int VIEW_TAG_CARD = 1;
    private static int VIEW_TAG_STATUSES = 2;
    private int mView_Tag = VIEW_TAG_MSG;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MENU_GROUP_CONVERSATION, MENU_ITEM_REFRESH, 0, R.string.txt_menu_conversation_refresh);
        menu.add(MENU_GROUP_CONVERSATION, MENU_ITEM_CLEAR, 0, R.string.txt_menu_conversation_clear);
        if (!mMyself) {
        	menu.add(MENU_GROUP_USER_CARD, MENU_ITEM_CARD_REFRESH, 0, R.string.menu_card_refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is about to show, so only the selected page's group is visible.
        menu.setGroupVisible(MENU_GROUP_CONVERSATION, mView_Tag==VIEW_TAG_MSG);
        if (!mMyself) {
        	menu.setGroupVisible(MENU_GROUP_USER_CARD, mView_Tag==VIEW_TAG_CARD);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_REFRESH:
            if (mConversationActivity != null) {
                mConversationActivity.onActionRefresh();
            }
            break;
        case MENU_ITEM_CLEAR:
            if (mConversationActivity != null) {
                mConversationActivity.onActionDel();
            }
            break;
        case MENU_ITEM_CARD_REFRESH:
            if (mUserCardActivity != null) {
                mUserCardActivity.refreshCard();
            }
            break;
        }
        // The action is handed to a page view only if that view exists; the item is then also
        // passed to the default handling.
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These result codes refresh the statuses view whatever the request code was, and
        // processing then goes on to the request-code checks. Any other result that is not
        // RESULT_OK ends here.
        if (resultCode == 90130 || resultCode == 90131 || resultCode == 90134 || resultCode == 90132) {
            Log.i("onActivityResult");
            mUserInfoActivity.refreshData();
        } else if (resultCode != RESULT_OK) {
            return;
        }

        // 照相机
        if (requestCode == CAMERA_PICKED_WITH_DATA) {
            try {
                Uri uri = null;
                // 保存原始头像
                mTempCameraFile = new File(Environment.getExternalStorageDirectory(), TEMP_FILE_NAME);
                mMyAvatarBig = BitmapToolkit.loadLocalBitmapRoughScaled(mTempCameraFile.getAbsolutePath(), 1200);
                if (null == mMyAvatarBig) {
                    // 相机没有输出临时文件时，从返回的Uri读取图片
                    if (data.getData() == null) { // 没有返回图片时，视为取消操作
                        return;
                    }

                    uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    Cursor c = cr.query(uri, null, null, null, null);
                    String photo_path;
                    try {
                        c.moveToFirst();

                        int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                        // No DATA column also counts as a cancel; the finally block still closes
                        // the cursor.
                        if (columnIndex < 0) { // 没有图片地址或多查询条件错误，视为取消操作
                            return;
                        }

                        photo_path = c.getString(columnIndex);
                    } finally {
                        c.close();
                    }

                    mMyAvatarBig = BitmapToolkit.loadLocalBitmapRoughScaled(photo_path, 600);
                    if (null == mMyAvatarBig) {
                        return;
                    }
                } else {
                    // When the camera file loaded, that file becomes the crop source.
                    uri = Uri.fromFile(mTempCameraFile);
                }

                mMyAvatarBig = BitmapToolkit.compress(mMyAvatarBig, SIZE_FOR_MY_AVATAR_BIG);

                // 裁剪
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", SIZE_FOR_MY_AVATAR);
                intent.putExtra("outputY", SIZE_FOR_MY_AVATAR);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, CROP_PHOTO_WITH_DATA);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                if (mTempCameraFile != null) {
                    mTempCameraFile.delete();
                }
            }
        }
        // 由系统图库选择
        else if (requestCode == PHOTO_PICKED_WITH_DATA) {
            // 外部存储
            Uri uri = data.getData();
            if (uri != null) {
                String photo_path = "";
                Cursor c = MediaStore.Images.Media.query(this.getContentResolver(), uri, new String[] {
                        MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.SIZE });
                if (c != null && c.moveToNext()) {
                    photo_path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                }
                if (c != null) {
                    c.close();
                }

                mMyAvatarBig = BitmapToolkit.loadLocalBitmapExactScaled(photo_path, SIZE_FOR_MY_AVATAR_BIG);
                if (null == mMyAvatarBig) {
                    // If loading gives no bitmap, nothing is cropped or uploaded.
                    return;
                }

                // 裁剪
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", SIZE_FOR_MY_AVATAR);
                intent.putExtra("outputY", SIZE_FOR_MY_AVATAR);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, CROP_PHOTO_WITH_DATA);
            }
        }
        // 裁剪
        else if (requestCode == CROP_PHOTO_WITH_DATA) {
            // The cropped bitmap is copied out of the extras. The camera file is deleted either
            // way, and an upload starts only when both the crop and the full image are present.
            Bundle extras = data.getExtras();
            mMyAvatar = null;
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                if (photo != null) {
                    mMyAvatar = Bitmap.createBitmap(photo);
                }
            }

            if (mTempCameraFile != null) {
                mTempCameraFile.delete();
            }

            if (null == mMyAvatar || null == mMyAvatarBig) {
                return;
            }

            // The progress dialog is shown on the main thread before the upload thread starts.
            m_progressDlg = ProgressDialog.show(this,
                    this.getResources().getText(R.string.txt_my_home_page_photo_title),
                    this.getResources().getText(R.string.msg_my_home_page_photo_waiting_upload));
            // Uploads both images off the main thread. nRet stays 200 on success, otherwise it
            // takes the MoMoException code. The result goes to m_Handler, which updates the UI on
            // the main thread.
            new Thread() {
                public void run() {
                    int nRet = 200;

                    try {
                        String new_img_small_url = MoMoHttpApi.uploadMyAvatar(mMyAvatar, mMyAvatarBig);
                        GlobalUserInfo.setMyAvatar(mMyAvatar);
                        GlobalUserInfo.setAvatar(new_img_small_url);
                    } catch (MoMoException e) {
                        nRet = e.getCode();
                    }

                    mMyAvatarBig.recycle();
                    mMyAvatarBig = null;

                    Message m = new Message();
                    m.what = MSG_AVATAR_RET;
                    Bundle b = new Bundle();
                    b.putInt("http_ret", nRet);
                    m.setData(b);
                    m_Handler.sendMessage(m);

                    if (m_progressDlg.isShowing()) {
                        m_progressDlg.dismiss();
                    }
                }
            }.start();
        } else if(requestCode == 111 || requestCode == 222 || requestCode == 788 ||requestCode == 890 || requestCode == 891 ||requestCode == 916) {
        	if (mConversationActivity != null) {
        		mConversationActivity.onActivityResult(requestCode, resultCode, data);
            }
        } else {
        	// For any other request code, only the camera file is cleaned up.
        	if (mTempCameraFile != null) {
                mTempCameraFile.delete();
            }
        }
    }

    /**
     * Created while the activity is constructed, so it handles messages on the main thread, where
     * views may be changed.
     */
    private Handler m_Handler = new Handler() {

        public void handleMessage(Message msg) {
            int nRet = msg.getData().getInt("http_ret");
            switch (msg.what) {
            case MSG_AVATAR_RET:
                // On success, the in-memory avatar is compressed with bound 80 and given corners
                // of radius 8. The pager moves to the card page, and the image is set on that
                // page's avatar view.
                if (nRet == 200) {
                    Bitmap img = GlobalUserInfo.getMyAvatarInMemory();
                    img = BitmapToolkit.compress(img, 80);
                    img = BitmapToolkit.cornerBitmap(img, 8.0F);

                    mPager.setCurrentItem(1);
                    
                    ImageView imageView = (ImageView) findViewById(R.id.img_user_avatar);

                    imageView.setImageBitmap(img);

                    Utils.displayToast(getString(R.string.msg_my_home_page_photo_upload_success), Toast.LENGTH_SHORT);
                } else {
                    Utils.displayToast(getString(R.string.msg_my_home_page_photo_upload_failed), Toast.LENGTH_SHORT);
                }
                break;
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp" + event.getRepeatCount());
        if (mConversationActivity != null) {
            // If the conversation view consumes the key-up, the default handling is skipped.
            if(mConversationActivity.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidthPixels = dm.widthPixels;
    }
}
