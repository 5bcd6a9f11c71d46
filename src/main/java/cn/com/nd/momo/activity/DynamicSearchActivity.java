/*
 * An activity for choosing friends to mention with "@" while writing a post. onResume loads the
 * friend list on a background thread into a new adapter. initData then, on the UI thread, makes
 * that adapter the list's adapter and the source for ContactFilter, so each edit of the search
 * field refills the visible rows. Tapping a row records the friend in the static list shared with
 * callers and toggles it in the per-screen SelectedUser. The names of the selected friends fill
 * the names field and are returned as the "name" extra on confirm or back. Callers use the static
 * prepare, getEditingUserArray and encode methods around a session: prepare clears the shared
 * list, and encode turns "@name" text into "@name(id)".
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.ContactFilter;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * @brief  动态编辑页面的@好友列表,即手指动态如何@好友
 */
public class DynamicSearchActivity extends Activity implements OnClickListener {
    private static final String TAG = "DynamicSearchActivity";
    private EditText mEditText;
    private EditText mEditNames;
    private SelectedUser mSelectedUser;
    /**
     * When the launching intent carries this action, single-select mode hides the bottom bar and
     * row checkboxes, and a tap opens a chat with that contact.
     */
    public final static String ACTION_SINGLE_PICK="ACTION_SINGLE_PICK";
    public final static int USER_PICKED=2000;
    private boolean mSingleSelect=false;//是否单选模式
 	private ListView mGridView;
 	/**
 	 * Until initData's UI runnable replaces it with the adapter that loaded the friends, search
 	 * results go into this empty adapter's items.
 	 */
 	private FriendGridAdapter mFriendGridAdapter=new FriendGridAdapter();
 	private OnItemClickListener mOnItemClickListener=new OnItemClickListener()
 	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		    // Positions index the adapter's current filtered items, not the full friend list.
		    Contact dinfo=(Contact)mFriendGridAdapter.getItem(position);
		    DynamicMgr.FriendInfo info=new DynamicMgr.FriendInfo();
		    info.name=dinfo.getFormatName();
		    info.id=dinfo.getPhoneCid();		    
			// The friend is recorded in the shared static list even when this tap deselects it, so
			// encode can still resolve its name. addUser may also append "(id)" to info.name when
			// another friend shares the name, and the selection then holds that suffixed name.
			DynamicSearchActivity.addUser(info);
			// The selection toggles by id: if id 42 sits at index 1 it is removed, otherwise the
			// friend is appended.
			int index=mSelectedUser.isSelected(info);
			if (index>=0)
				mSelectedUser.delete(index);				
			else
				mSelectedUser.add(info);	
			
			Log.i(TAG, "index="+index+" id="+info.id+" size="+mSelectedUser.getUsers().size());
			
            // The field is rebuilt from the whole selection in tap order, e.g. "@Li @Wang ".
            mEditNames.setText(mSelectedUser.getNames());     
            mFriendGridAdapter.notifyDataSetChanged();
			if (mSingleSelect)
			{
				Intent iResult=new Intent();
				iResult.putExtra("otherid", String.valueOf(info.id));
				iResult.putExtra("othername", info.name);
				// The chat is the person's pager on its chat page (ConversationActivity is its view).
				iResult.putExtra(ContactFragmentActivity.EXTRA_USER, ContactFragmentActivity.userExtra(String.valueOf(info.id), info.name));
				iResult.setClass(DynamicSearchActivity.this, ContactFragmentActivity.class);
				iResult.setAction(ContactFragmentActivity.ACTION_IM);
				startActivity(iResult);				
				finish();
			}
            // Unless multi-select was switched on from the menu, a single tap ends the screen and
            // returns the selection at once.
            if (!mIsMulitSelected)
            	onConfirm();
		}
 	};
 	/**
 	 * Created on the UI thread, so avatar threads can post to it and the list refresh runs where
 	 * views may be touched.
 	 */
 	private Handler mHandler=new Handler()
 	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			mFriendGridAdapter.notifyDataSetChanged();
		}
 	};
 	private boolean mIsScrolling=false;
 	private OnScrollListener mOnScrollListener=new OnScrollListener()
 	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
             // Only a fling counts as scrolling. getView starts no avatar downloads during a
             // fling, and the refresh when the fling ends lets the visible rows start them.
             mIsScrolling=scrollState==OnScrollListener.SCROLL_STATE_FLING;      
             if (!mIsScrolling) 
             {
            	 mFriendGridAdapter.notifyDataSetChanged();
             }
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
    	
 	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.dynamic_search);
        Intent i=getIntent();
        mSingleSelect=(i!=null && ACTION_SINGLE_PICK.equals(i.getAction()));
        mGridView=(ListView)findViewById(R.id.gridview);
        mEditText=(EditText)findViewById(R.id.search);
        Utils.hideKeyboard(this,mEditText);
        mEditNames=(EditText)findViewById(R.id.text_name);
        if (mSingleSelect)
        {
        	findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        }
        findViewById(R.id.bottom_bar).requestFocus();
        mSelectedUser=new SelectedUser();
        mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit refilters, including edits that empty the field.
				SearchContact(s.toString());
			}
		});
        mGridView.setOnItemClickListener(mOnItemClickListener);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }
	@Override
	protected void onResume() {
		super.onResume();
	    // Each resume starts a fresh load into a new adapter off the UI thread. The adapter is
	    // swapped in only when initData finishes.
	    final FriendGridAdapter adapter=new FriendGridAdapter();
	    new Thread(){public void run() {adapter.initData();}  }.start();
	    
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown"+event.getRepeatCount());
        // Back also sets the selection as an OK result before the default handling finishes the
        // activity.
        if ( keyCode == KeyEvent.KEYCODE_BACK) 
        {     
        	onConfirm();           
        } 
        return super.onKeyDown(keyCode, event);
    }
    public void onConfirm()
    {
    	Intent szResult = new Intent();
    	// The caller receives the space-separated "@name" list built by getNames.
    	szResult.putExtra("name", mSelectedUser.getNames());
    	setResult(RESULT_OK,szResult );
    	finish();
    }
    /**
     * Shared by all instances and by callers: every friend tapped since the last prepare(), kept
     * once per id, and used by encode to map names to ids.
     */
    private static ArrayList<DynamicMgr.FriendInfo> mUserArrayMap=new ArrayList<DynamicMgr.FriendInfo>();

    public static String addUser(DynamicMgr.FriendInfo info)
    {
    	Iterator<DynamicMgr.FriendInfo> iter = mUserArrayMap.iterator();
		while (iter.hasNext()) {
			DynamicMgr.FriendInfo dc = iter.next();
			if (dc.id == info.id) 
				return "@" + info.name;
		}				
    	DynamicSearchActivity.duplicateHandler(info);
    	mUserArrayMap.add(info);
    	
    	return "@"+info.name;
    }
    public static String addUser(long id,String name)
    {
    	DynamicMgr.FriendInfo info=new DynamicMgr.FriendInfo();
    	info.id=id;
    	info.name=name;
    	return addUser(info);
    }
    public static String encodeName(String name,long userid)
    {
    	return "@"+name;
    }
    /**
     * Renames the incoming friend when another friend with a different id has the same name. For
     * example, stored id 7 "Li" and incoming id 9 "Li" make the incoming name "Li(9)". Entries
     * with the same id are skipped.
     */
    public static void duplicateHandler(DynamicMgr.FriendInfo info)
    {
    	Iterator<DynamicMgr.FriendInfo> iter = mUserArrayMap.iterator();
		while (iter.hasNext()) {
            DynamicMgr.FriendInfo finfo=iter.next();
			if (finfo.id==info.id) 
				continue;
			if (info.name.equals(finfo.name))
				info.name+="("+info.id+")";				
		}    	
    }
    /**
     * 根据输入的进行搜索
     * @param input
     */
    private void SearchContact(String input)
    {
    	Log.i(TAG, "SearchContact"+input);
    	// ContactFilter searches the list that initData handed it, and the matches replace the
    	// visible items.
    	List<Contact>result=ContactFilter.doFilter(input);
    	mFriendGridAdapter.mItems.clear();
    	for(Contact data:result) {
    		mFriendGridAdapter.mItems.add(data);
    	}
    	mFriendGridAdapter.notifyDataSetChanged();

    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
            onConfirm();
			break;
		}
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * 静态接口
	 */
	public static void prepare()
	{		
		// Callers clear the shared list before a new editing session, so old friends are not
		// resolved by encode.
		mUserArrayMap.clear();
	}
	public static ArrayList<DynamicMgr.FriendInfo> getEditingUserArray()
	{
		return  mUserArrayMap;
	}
	/**
	 * 将@昵称替换为@昵称(id)
	 * @param src
	 * @return
	 */
	public static String encode(String src)
	{
		// Names are replaced longest first, so "@Li" cannot eat the start of "@LiMing". They
		// become "[id]" placeholders first so the inserted text is not matched again. With Li=3
		// and LiMing=5, "hi @LiMing @Li" becomes "hi [5] [3]" and then "hi @LiMing(5) @Li(3)".
		ArrayList<DynamicMgr.FriendInfo> sorted=new ArrayList<DynamicMgr.FriendInfo>(mUserArrayMap);
		Collections.sort(sorted, new Comparator<DynamicMgr.FriendInfo>() {
			@Override
			public int compare(DynamicMgr.FriendInfo a, DynamicMgr.FriendInfo b) {
				return b.name.length()-a.name.length();
			}
		});
		for(DynamicMgr.FriendInfo finfo :sorted)
			src=src.replace("@"+finfo.name, "["+finfo.id+"]");
		for(DynamicMgr.FriendInfo finfo :mUserArrayMap)
			src=src.replace("["+finfo.id+"]", "@"+finfo.name+"("+finfo.id+")");
		Log.i(TAG, "encode : "+src);
		return src;
	}	
	//菜单start
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {			
		// The menu is rebuilt on each showing. The multi-select item, id 1, is offered only
		// outside single-select mode.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		if (!mSingleSelect)
		 menu.add(0, 1, 1, getResources().getString(R.string.txt_mulit_select)).setIcon(R.drawable.ic_menu_draft);	
		return true;
	}
	private boolean mIsMulitSelected=false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    
	    switch (item.getItemId()) {
	       case 1: //多选
	    	   // Toggling shows or hides the row checkboxes and decides whether a tap confirms
	    	   // immediately.
	    	   mIsMulitSelected=!mIsMulitSelected;
	    	   mFriendGridAdapter.notifyDataSetChanged();
	            break;
	       case 2: //个人配置
	    	    Intent i=new Intent(this,OptionActivity.class);
    	        startActivity(i);
	    	    break;
	    }	    
		return true;
	}
	//菜单end
	
	public class SelectedUser
	{
		/**
		 * The friends chosen on this screen, in tap order; getNames follows this order.
		 */
		private ArrayList<DynamicMgr.FriendInfo> mUsers=new ArrayList<DynamicMgr.FriendInfo>();
		public void add(DynamicMgr.FriendInfo item)
		{
			mUsers.add(item);
		}
		public void delete(int index)
		{
			if (index>=0 && index<mUsers.size())
			  mUsers.remove(index);
		}
		/**
		 * 
		 * @param item
		 * @return 选择的index,-1:未选择
		 */
		public int isSelected(DynamicMgr.FriendInfo item)
		{
			// A linear scan by id; it returns the first matching index.
			int i;
			for (i=0;i<mUsers.size();i++)
			{
				if (mUsers.get(i).id== item.id)				
					return i;				
			}
			return -1;
		}
		public void clear()
		{
			mUsers.clear();
		}
		public ArrayList<DynamicMgr.FriendInfo> getUsers()
		{
			return mUsers;
		}
		/**
		 * 辅助函数:	生成names
		 * @return
		 */
		public String getNames()
		{
			String names="";
			for (DynamicMgr.FriendInfo item:mUsers)			
			{
				names+=DynamicSearchActivity.encodeName(item.name, item.id)+" ";				
			}
			return names;
		}
	}
	
   
	public class FriendGridAdapter extends BaseAdapter
	{	
        class ViewHold
        {
        	ImageView avatar;
        	TextView  name;
        	CheckBox  checkbox;
        }
        /**
         * mItemsCache keeps the full loaded list given to ContactFilter, while mItems holds what
         * the list currently shows.
         */
        private  ArrayList<Contact> mItemsCache=new ArrayList<Contact>();
        private ArrayList<Contact> mItems=new ArrayList<Contact>();;//filter 之后的集合
		/**
		 * 如果耗时可放在线程里执行
		 */
		private void initData()
		{
			// DynamicMgr is refreshed only when it holds no friends yet.
			if (DynamicMgr.getInstance().getFriends().size()==0)
				DynamicMgr.getInstance().refresh();
		    for (DynamicMgr.FriendInfo info:DynamicMgr.getInstance().getFriends())
			{
		    	Log.i(TAG, "SearchContact init "+info.name+info.namePinyin);
				Contact dinfo=new Contact();
				// Friends whose name has at most one character are left out of both lists.
				if (info.name.length()>1)
				{
					dinfo.setPhoneCid(info.id);
					dinfo.setFormatName(info.name);
					dinfo.setNamePinyin(info.namePinyinList);
					mItems.add(dinfo);
					mItemsCache.add(dinfo);
				}
			}		
			// Views and the filter setup are touched on the UI thread, after the background load
			// has filled both lists.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {

					mFriendGridAdapter=FriendGridAdapter.this;
					mGridView.setAdapter(mFriendGridAdapter);
				    mGridView.setOnScrollListener(mOnScrollListener); 				    
					Utils.showKeyboard(getApplicationContext(),mEditText);
					ContactFilter.setToBeFilteredContactsList(mFriendGridAdapter.mItemsCache);	
					ContactFilter.setQuanpinSupported(true);
					ContactFilter.setHandler(null);
				}
				
			});
		}
		@Override
		public int getCount() 
		{
			return mItems.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A position equal to the item count maps to id 0 for a footer row.
			if (position==mItems.size())
				return 0;//for the footer
			else
			{
				Contact info=mItems.get(position);
				return info==null?null:info.getPhoneCid();
			}
		}
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
            Log.i(TAG, "getView"+position);
			ViewHold hold;
			if (convertView == null) {
				convertView = View.inflate(DynamicSearchActivity.this,
						R.layout.contacts_list_item, null);
				hold = new ViewHold();
				hold.avatar = (ImageView) convertView.findViewById(R.id.img_contact_item_presence);			
				hold.name = (TextView) convertView.findViewById(R.id.txt_contact_item_name);	
				hold.checkbox=(CheckBox)convertView.findViewById(R.id.chk_contact_item_select);
				hold.checkbox.setClickable(false);
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParam.setMargins(0,0,20,0);				
				hold.checkbox.setLayoutParams(layoutParam);
				convertView.setTag(hold);			
	        	convertView.findViewById(R.id.img_contact_is_friend).setVisibility(View.GONE);

			} else {
				hold = (ViewHold) convertView.getTag();
			}	
			
			hold.checkbox.setVisibility(mIsMulitSelected?View.VISIBLE:View.INVISIBLE);
//			将进入可见的头像异步加载出来
			Contact ditemInfo=(Contact)getItem(position);
			// Name, avatar and check state come from DynamicMgr's FriendInfo, looked up by the
			// contact's id, not from the Contact itself.
			final DynamicMgr.FriendInfo itemInfo=DynamicMgr.getInstance().getItem(ditemInfo.getPhoneCid());
            if (itemInfo != null)
            {
    			hold.name.setText(itemInfo.name);				
				hold.avatar.setImageBitmap(itemInfo.avatarBmp);
				// Checked when the selection holds a friend with this id.
				hold.checkbox.setChecked(mSelectedUser.isSelected(itemInfo)!=-1);
				if (mSingleSelect)
				  hold.checkbox.setVisibility(View.GONE);
				// The isdownloading flag lives on the shared FriendInfo, so later getView calls
				// for the same friend start no second thread. Only the exception path clears it.
				if (itemInfo.avatarBmp==null && itemInfo.isdownloading==false && !mIsScrolling )
				{
					itemInfo.isdownloading=true;
					Thread thread=new Thread(){					
						@Override
						public void run() {	
							try
							{
								String imageurl=itemInfo.avatar;
								Log.i(TAG, "load avatar"+imageurl);
								// This checks again on the worker thread, because another path may
								// have filled the bitmap after the thread was started.
								if (itemInfo.avatarBmp==null)
								{
						            BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, imageurl, "", "");
							        itemInfo.avatarBmp = bt.loadBitmapNetOrLocal();
								    // The loaded bitmap is passed through compress and then
								    // cornerBitmap with radius 8 before it is stored for the rows.
								    itemInfo.avatarBmp=BitmapToolkit.compress(itemInfo.avatarBmp,80);
								    itemInfo.avatarBmp=BitmapToolkit.cornerBitmap(itemInfo.avatarBmp,8.0f);
								}
							 	// The handler ignores the message value and refreshes the list, so
							 	// rows pick up the new bitmap.
							 	mHandler.sendEmptyMessage(170);
							}catch (Exception e){
								itemInfo.isdownloading=false;
								Log.e(TAG, "load avatar error", e);
							};
						}
					};
				   thread.start();
				}			
            }
			return convertView;
		}
	}
}
