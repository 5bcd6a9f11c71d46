/*
 * Binds a list of mention records to list rows. Each row shows the commenter's name and avatar,
 * the source comment and the reply with smileys, a readable time, and an optional group panel. The
 * adapter holds one in-memory list, which addAll replaces and addItem extends. Read flags live on
 * the MentionInfo objects themselves, so marking items read here changes the background that
 * getView paints on the next redraw. onItemClick, setItemRead and getItemReadState take positions
 * one larger than the list index and subtract one before the lookup.
 */
package cn.com.nd.momo.mention.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.DynamicActivity;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.buss.TalkHistoryAdapter;
import cn.com.nd.momo.mention.model.MentionInfo;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;

public class MentionDetailListAdapter extends BaseAdapter {
	/**
	 * Backing list for every count, lookup and read-state change; addAll swaps in the caller's
	 * list object instead of copying it.
	 */
	private ArrayList<MentionInfo> mLstMentionInfo = new ArrayList<MentionInfo>();
	private final LayoutInflater mInflater;
	private Context mContext;
	
	/**
	 * Selected list index, already shifted down by one in onItemClick; -1 means no row is
	 * highlighted.
	 */
	private int mSelItemPosition = -1;
	/**
	 * Set through setScrolling; while true, getView leaves every avatar on the placeholder, so
	 * rows bound during a scroll keep it until they are bound again.
	 */
	private boolean mIsScrolling;
    private boolean isMoMe = false;
	public MentionDetailListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mLstMentionInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return mLstMentionInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the commenter's user id, so two mentions by the same user report the same item
		// id.
		MentionInfo mentionInfo = (MentionInfo) getItem(position);
		return mentionInfo.getCommentUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MentionInfo info = (MentionInfo) getItem(position);
	    if (info == null) Log.e("get item error");
	    ViewHold hold = null;
	    
	    // A recycled row reuses the holder stored in its tag. Otherwise a new row is inflated and
	    // its holder is attached as the tag so later recycles can find it.
	    if (convertView != null && !isMoMe) {  
            hold = (ViewHold)convertView.getTag();  
        } else {  
        convertView = mInflater.inflate(R.layout.mention_detail_list_item, null);  
        hold = createHold(convertView); 
        convertView.setTag(hold);
        }
		
	    // name
		hold.txtName.setText(info.getCommentUserName());
		// avatar
		hold.imgAvatar.setImageResource(R.drawable.ic_contact_picture);
		// The placeholder set just above stays in place when this is skipped, so a recycled row
		// never shows the previous user's picture.
		if (!mIsScrolling) {
			Log.i("getView, set avatar");
			hold.imgAvatar.setCustomImage(info.getCommentUserId(), info.getCommentUserAvatar(), DynamicActivity.mapCache);
		}
		hold.txtComment.setText(TalkHistoryAdapter.addSmileySpans(mContext, Html.fromHtml(info.getSrcComment())));
		hold.txtContent.setText(TalkHistoryAdapter.addSmileySpans(mContext, Html.fromHtml(info.getComment())));
		hold.txtTimeline.setText(Utils.formateDateToEasyReadForSecUse(info.getDateline()));
		
		// Background priority is selected, then unread, then normal; a selected unread row shows
		// the pressed background.
		if (mSelItemPosition == position) {
			Log.i("mSelItemPosition" + position);
			hold.parentItem.setBackgroundResource(R.drawable.about_me_main_bg_press);
		}
		else if (info.isRead() == false) {
			Log.i("not read");
			hold.parentItem.setBackgroundResource(R.drawable.about_me_bg_yellow);
		}
		else {
			hold.parentItem.setBackgroundResource(R.drawable.about_me_main_bg);
		}
		
		//群动态相关信息
	    if(info.getGroupName() != null && !info.getGroupName().equals("")){
	        hold.gname.setText(info.getGroupName());
	        hold.panelGroup.setVisibility(View.VISIBLE);
	    }else{
	        hold.panelGroup.setVisibility(View.GONE);
	    }
	    
		return convertView;
	}
	
	public void addAll(ArrayList<MentionInfo> lstMentionInfo) {
		// Replaces rather than appends, so items added before this call are dropped and later
		// changes act on the caller's list.
		mLstMentionInfo = lstMentionInfo;
	}

	public void addItem(MentionInfo mentionInfo) {
		mLstMentionInfo.add(mentionInfo);
	}
	
	public boolean setAllItemRead() {
		// Returns true only if at least one item changed from unread to read; an empty list or an
		// all-read list returns false.
		boolean ret = false;
		int len = mLstMentionInfo.size();
		for (int i=0; i<len; ++i) {
			MentionInfo info = mLstMentionInfo.get(i);
			if (info.isRead() == false) {
				info.setRead(true);
				ret = true;
			}
		}
		return ret;
	}
	
	public void onItemClick(int position) {
		// Example: position 3 selects index 2 and marks that mention read. Position -1 clears the
		// selection without touching any item.
		if (position == -1) {
			mSelItemPosition = position;
		}
		else {
			mSelItemPosition = position - 1;
			MentionInfo info = (MentionInfo) getItem(position - 1);
			info.setRead(true);
		}
	}
	
	public void setItemRead(int position) {
		// Same shift as onItemClick: position 1 maps to index 0. Position 0 would look up index
		// -1, and ArrayList.get throws IndexOutOfBoundsException for it.
		MentionInfo info = (MentionInfo) getItem(position - 1);
		info.setRead(true);
	}
	
	public void setScrolling(boolean isScrolling) {
		Log.i("IsScroll:" + isScrolling);
		mIsScrolling = isScrolling;
	}
	
	public boolean getItemReadState(int position) {
		MentionInfo info = (MentionInfo) getItem(position - 1);
		return info.isRead();
	}
	
	private class ViewHold {
        private View parentItem;
        private TextView txtName;
        private CustomImageView imgAvatar;
        private TextView txtTimeline;
        private TextView txtContent;
        private TextView txtComment;
        public TextView gname;
        private ImageView mAnimation;
        private CustomImageView mMoMeHead;
        public RelativeLayout panelGroup = null;
    }  
	
	/**
	 * Each view is looked up once per inflated row, and getView then reuses these references on
	 * every recycle.
	 */
	private ViewHold createHold(View convertView) {
        ViewHold hold = new ViewHold();
        hold.parentItem = convertView.findViewById(R.id.parent_item);
        hold.txtName = (TextView) convertView.findViewById(R.id.name);
        hold.imgAvatar = (CustomImageView) convertView.findViewById(R.id.mention_item_avatar);
        hold.txtTimeline = (TextView) convertView.findViewById(R.id.timeline);
        hold.txtContent = (TextView) convertView.findViewById(R.id.mention_content);
        hold.txtComment = (TextView) convertView.findViewById(R.id.comment);
        
        hold.gname = (TextView) convertView.findViewById(R.id.dynamic_list_item_group_info);
        hold.panelGroup = (RelativeLayout)convertView.findViewById(R.id.dynamic_list_group_panel);
        return hold;
    }
}
