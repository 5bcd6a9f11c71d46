package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.DateFormater;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.view.CustomImageView;

import com.android.mms.util.DraftCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps two lists, contacts and strangers. The addItem, addItems and clear overrides change only
 * those two lists; mItems is whichever group was last passed to setItems.
 */
public class TalkGroupAdapter extends ChatBaseAdapter implements
		ChatBaseAdapter.OnChatSelectListener, AdapterView.OnItemClickListener {
	private static final String TAG = "TalkGroupAdapter ";
	private Context mContext;
	private OnTalkGroupListener onTalkGroupListener;
	/**
	 * Chooses which of the two lists initItems and filter hand to setItems.
	 */
	private boolean mIsContact = true; //刚进入当前view时默认显示通讯录内的最近联系人
	
	/**
	 * Avatar caches passed to CustomImageView: one keyed by numeric uid, one keyed by mobile
	 * number.
	 */
	private ConcurrentHashMap<Long, Bitmap> mapCache = new ConcurrentHashMap<Long, Bitmap>();
	private ConcurrentHashMap<String, Bitmap> mapCacheMobile = new ConcurrentHashMap<String, Bitmap>() ;
	/**
	 * 通讯录内联系人的items
	 */
	private Group<ChatLocal> mContactItems;
	
	/**
	 * 通讯录外联系人的items,即为陌生人
	 */
	private Group<ChatLocal> mStrangeItems;
	
	class ViewHolder {
		CustomImageView mImageHead;
		TextView mTextMessage;
		TextView mTextFullname;
		TextView mTextUnread;
		TextView mTextTimeSent;
		ImageView mSelection;
	}

	public TalkGroupAdapter(Context context) {
		super(context);
		mContext = context;
		setOnChatSelectListener(this);
		mContactItems = new Group<ChatLocal>();
		mStrangeItems = new Group<ChatLocal>();
	}


	/**
	 * Sets up a new holder
	 * 
	 * @param convertView
	 *            the view being used
	 * @return the holder
	 */
	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mImageHead = (CustomImageView) convertView
				.findViewById(R.id.avatar);
		holder.mTextMessage = (TextView) convertView.findViewById(R.id.message);
		holder.mTextFullname = (TextView) convertView
				.findViewById(R.id.fullname);
		holder.mTextUnread = (TextView) convertView.findViewById(R.id.unread);
		holder.mTextTimeSent = (TextView) convertView
				.findViewById(R.id.timesent);
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatLocal info = (ChatLocal)getItem(position);
		ViewHolder holder;
		
		// Each row is a horizontal LinearLayout: a selection icon, then the inflated item.
		// getLayoutParams is read only after addView because the inflated view has no params until
		// LinearLayout assigns its defaults.
		if (convertView == null) {
			View main = mInflater.inflate(
					R.layout.conversation_list_item, null);
			LinearLayout ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.CENTER_VERTICAL);

			ImageView selection = new ImageView(mContext);
			ll.addView(selection);
			LinearLayout.LayoutParams paramsSelection = (LinearLayout.LayoutParams) selection
					.getLayoutParams();
			paramsSelection.setMargins(Utils.dipToPx(selection.getContext(),
					10), 0, 0, 0);
			selection.setLayoutParams(paramsSelection);

			ll.addView(main);
			LinearLayout.LayoutParams paramsMain = (LinearLayout.LayoutParams) main
					.getLayoutParams();
			paramsMain.weight = 1;
			paramsMain.width = LinearLayout.LayoutParams.MATCH_PARENT;
			paramsMain.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			main.setLayoutParams(paramsMain);
			convertView = ll;

			holder = createHolder(convertView);
			holder.mSelection = selection;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows may still show the selection colour, so the background is reset on every
		// bind.
		convertView.setBackgroundColor(mContext.getResources().getColor(
				R.color.list_default_normal));
		if (isEditing()) {
			holder.mSelection.setVisibility(View.VISIBLE);
			if (info.isSelected) {
				holder.mSelection
						.setImageResource(R.drawable.chat_circle_choose);
				convertView.setBackgroundResource(R.color.im_selection);
			} else {
				holder.mSelection.setImageResource(R.drawable.chat_circle);
			}
		} else {
			holder.mSelection.setVisibility(View.GONE);
		}

		if (info.getOther().isSingle()) {
			try {
				Log.i(TAG, "other id: " + info.getOther().getId());
				// Ids failing wrongUid load the first member's avatar by mobile; others load it by
				// numeric uid. Any exception is ignored, and the rest of the row still binds.
				if(User.wrongUid(info.getOther().getId())){
					holder.mImageHead.setCustomImageByMobile(info.getOther().get(0).getMobile(), 
							mapCacheMobile, 
							isScrolling());
				}
				else{
					holder.mImageHead.setCustomImage(Long.valueOf(info.getOther().get(0).getId()), 
							(info.getOther().get(0).getAvatar()),
							mapCache, 
							isScrolling());
				}

			} catch (Exception e) {
			}

		} else {
			holder.mImageHead.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.all_send_avatar));
		}
		// Drafts are looked up only for a positive threadID.
		boolean hasDraft = (info.threadID > 0 && DraftCache.getInstance().hasDraft(info.threadID));
		holder.mTextMessage.setText(IMUtil.chatContentToSpannable(mContext,
				info, hasDraft));
		
		holder.mTextFullname.setTextColor(mInflater.getContext()
				.getResources().getColor(R.color.blue_big));
		
		// A conversation with the user's own uid shows the fixed label instead of a name.
		holder.mTextFullname.setText(GlobalUserInfo.getUID().equals(info.getOther().getId()) ? "我的短信" : info.getOther().getName());	
		
		RelativeLayout.LayoutParams paramsFullName = (RelativeLayout.LayoutParams) holder.mTextFullname
				.getLayoutParams();
		// The unread badge appears only for incoming items with state 0. The 40dp right margin
		// keeps the name clear of it.
		if (info.isOut() || info.getState() != 0) {
			holder.mTextUnread.setVisibility(View.GONE);
			paramsFullName.setMargins(0, 0, 0, 0);
		} else {
			holder.mTextUnread.setVisibility(View.VISIBLE);
			holder.mTextUnread.setText("未读");
			paramsFullName.setMargins(0, 0,
					Utils.dipToPx(mContext, 40),// 这个40值需改成未读按钮的宽度
					0);
		}
		holder.mTextFullname.setLayoutParams(paramsFullName);

		// A timestamp of 0 shows no time.
		if (info.getTimestamp() == 0) {
			holder.mTextTimeSent.setText("");
		} else
			holder.mTextTimeSent.setText(DateFormater.getTime(info
					.getTimestamp()));
		
		return convertView;
	}
	
	/**
	 * The decoded resource bitmap is copied as mutable because a Canvas needs a mutable bitmap.
	 * The text is 20px black at x=0 with its baseline at half height, so an 80px image gives y=40.
	 */
	public BitmapDrawable writeOnDrawable(Context context,int drawableId, String text){
		
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		   Paint paint = new Paint();
		   paint.setStyle(Paint.Style.FILL);
		   paint.setColor(Color.BLACK);
		   paint.setTextSize(20);
		   
		   Canvas canvas = new Canvas(bm);
		   canvas.drawText(text, 0, (bm.getHeight()) / 2, paint);

		return new BitmapDrawable(bm);
	}

	/**
	 * Only the first item matching oid is changed. The list is refreshed only when its state goes
	 * from 0 to 1.
	 */
	public void setItemRead(String oid) {
		Iterator<ChatLocal> itr = mItems.iterator();
		while (itr.hasNext()) {
			ChatLocal item = itr.next();
			if (item.getOther().getId()!=null && item.getOther().getId().equals(oid)) {
				if (item.getState() == 0) {
					item.setState(1);
					notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/**
	 * 删除指定会话项
	 * */
	public void removeItem(String oid, long aThreadID) {
		Log.i(TAG, "item removing: " + oid + aThreadID);
		
        // The item is removed through the list, not the iterator. The immediate break keeps the
        // iterator from being used again afterwards.
        for (Iterator<ChatLocal> itr = mItems.iterator(); itr.hasNext();) {
            ChatLocal item = itr.next();
            if ((aThreadID > 0 && item.threadID == aThreadID)
            		|| (!User.wrongUid(item.getOther().getId()) && item.getOther().getId().equals(oid))) {
            	Log.i(TAG, "item removed: " + oid + aThreadID);
            	mItems.remove(item);
            	notifyDataSetChanged();
            	break;
            }
        }
	}

	/**
	 * 删除选中项
	 * */
	@Override
	public void removeItem(ChatLocal chat) {
		mItems.remove(chat);
		notifyDataSetChanged();
	}

	/**
	 * 如果先前没有，则添加，如果先前有，则更新
	 * @return false, 当前添加，true,更新
	 */
	public boolean addOrUpdateItem(ChatLocal chat) {
		boolean result = false;
		if (chat != null) {
			Log.i(TAG, "addOrUpdateItem:" + chat.getState());
		}
		Group<ChatLocal> addedItem = null;
		// The target list is chosen by contact status, and only that list is searched for an
		// existing entry.
		if(MSConvManager.isContact(mContext, chat)){
			addedItem = mContactItems;
		}else{
			addedItem = mStrangeItems;
		}
		ChatLocal item = null;
		int index = 0;
		boolean isFound = false;
		// Match rules in order: same valid uid, same positive threadID, then the same mobile
		// either exactly or as returned by getCutMobile.
		for (Iterator<ChatLocal> itr = addedItem.iterator(); itr.hasNext(); index++) {
			item = itr.next();

			if(!User.wrongUid(item.getOther().getId()) && 
			   item.getOther().getId().equals(chat.getOther().getId())){
				isFound = true;
				break;
			}
			else if(item.threadID > 0 && item.threadID == chat.threadID){
				isFound = true;
				break;
			}
			else if(IMUtil.isNotEmptyString(chat.getOther().getMobile())){
				final String mo = chat.getOther().getMobile();
				if(mo.equals(item.getOther().getMobile())){
					isFound = true;
					break;
				}
				if(GlobalUserInfo.getCutMobile(mContext, mo).equals(
				   GlobalUserInfo.getCutMobile(mContext, item.getOther().getMobile()))){
					isFound = true;
					break;
				}
			}
		}

		if(item != null && item.threadID > 0)
			chat.threadID = item.threadID;

		// The old entry is removed and the new one inserted at index 0, so an updated conversation
		// moves to the top and keeps its selection state.
		if (isFound) { // remove & add最新的到顶部	
			addedItem.remove(index);
			result = true;
			chat.isSelected = item.isSelected;
		}
		addItem(0, chat);
		return result;
	}

	public void refreshItemIfExist(ChatLocal chat) {
		if (chat != null) {
			Log.i(TAG, "addOrUpdateItem:" + chat.getState());

			ChatLocal info = null;
			// Searches from the end and replaces the first uid match in place, so that item keeps
			// its position.
			for (ListIterator<ChatLocal> it = mItems.listIterator(mItems.size()); it
					.hasPrevious();) {
				info = it.previous();
				if (chat.getOther().getId().equals(info.getOther().getId())) {
					int i = mItems.indexOf(info);
					if (i >= 0) {
						mItems.remove(i);
						mItems.add(i, chat);
						notifyDataSetChanged();
				
					}
					break;
				}
			}
		}
	}

	public OnTalkGroupListener getOnTalkGroupListener() {
		return onTalkGroupListener;
	}

	public void setOnTalkGroupListener(
			OnTalkGroupListener onTalkGroupListener) {
		this.onTalkGroupListener = onTalkGroupListener;
	}

	@Override
	public void onChatSelectChange(int totalSelect, int smsCount) {
		if (onTalkGroupListener != null)
			onTalkGroupListener.onChatSelectChange(totalSelect, smsCount);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is the list's, its pull-to-refresh header counted.
		ChatLocal info = (ChatLocal) parent.getItemAtPosition(position);
		if (isEditing()) {
			Log.i(TAG, "on convertview click: select");
			select(info);
		} else { // IM，SMS窗口
			if (onTalkGroupListener != null)
				onTalkGroupListener.onChatItemClick(info);
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// 以下方法浅拷贝mContactItems和mStrangeItems的的元素
	// //////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean addItem(ChatLocal info) {
		boolean result = false;
		if(MSConvManager.isContact(mContext, info))
			result = mContactItems.add(info);
		else
			result = mStrangeItems.add(info);
		return result;
	}
	
	@Override
	public void addItem(int index, ChatLocal info){
		if(MSConvManager.isContact(mContext, info))
			mContactItems.add(index, info);
		else
			mStrangeItems.add(index, info);
	}

	@Override
	public void addItems(Group<ChatLocal> items) {
		for(ChatLocal c: items){
			if(MSConvManager.isContact(mContext, c))
				mContactItems.add(c);
			else
				mStrangeItems.add(c);
		}
	}
	
	@Override
	public void setItems(Group<ChatLocal> items) {
		super.setItems(items);
	}

	@Override
	public void clear() {
		mContactItems.clear();
		mStrangeItems.clear();
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// 以下两个方法为TalkGroup特有的方法
	// //////////////////////////////////////////////////////////////////////////////////////////
	
	public void initItems(ArrayList<Group<ChatLocal>> items) {
		// Expects exactly two groups: index 0 for contacts, index 1 for strangers. Any other size
		// only logs and leaves the current lists unchanged.
		if(items.size() != 2){
			Log.e(TAG, "init TalkGroupAdapter's items error");
		}else{
			mContactItems = items.get(0);
			mStrangeItems = items.get(1);
			if(mIsContact){
				setItems(mContactItems);
			}else{
				setItems(mStrangeItems);
			}
		}
	}
	
	/**
	 * The parameter shadows the field and is stored before the list is chosen.
	 */
	public void filter(boolean mIsContact) {
		this.mIsContact = mIsContact;
		if(mIsContact){
			setItems(mContactItems);
		}else{
			setItems(mStrangeItems);
		}
		
	}

	public interface OnTalkGroupListener {
		public void onChatSelectChange(int totalSelect, int smsCount);

		public void onChatItemClick(ChatLocal info);
	}

}
