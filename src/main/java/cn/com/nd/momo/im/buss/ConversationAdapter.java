/*
 * Builds the rows of the conversation list from the ConversationInfo items in the inherited mItems
 * list, and keeps that list in step with incoming events. getView picks a row style by otherid.
 * "-1" is the system-message row, "-2" is the people-you-may-know row, and any other value is
 * treated as a numeric user id whose avatar goes through the shared bitmap cache. The mutators
 * find items by otherid, and most call notifyDataSetChanged when they change something visible.
 * replaceOrInsertSysMsg, addSysItem and getItemWithSender keep the system row at index 0.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class ConversationAdapter extends TalkBaseAdapter
{	
	private final static String TAG = "ConversationAdapter";
	private Context mContext;
	
	/**
	 * Lives as long as the adapter and is passed to every setCustomImage call, so avatar bitmaps
	 * survive row recycling.
	 */
	private ConcurrentHashMap<Long, Bitmap> mapCache = new ConcurrentHashMap<Long, Bitmap>();
	public ConversationAdapter(Context context) {
		super(context);
		this.mContext = context;
	}
	
	/**
	 * STATE_UNREAD and STATE_UNDO both count as unread for highlighting; a null info counts as
	 * read.
	 */
	private boolean unread(ConversationInfo info)
	{
		return info != null && (info.getReadstate() == ConversationInfo.STATE_UNREAD || info.getReadstate() == ConversationInfo.STATE_UNDO);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	boolean createEverytime = false;
    	ConversationInfo info = (ConversationInfo)getItem(position);
    	if(convertView != null)
    	{
    		// holder.mInfo is set only when a view is inflated, so this compares against the item
    		// the recycled view was first built for.
    		ViewHolder holderOld = (ViewHolder)convertView.getTag();
    		if(unread(holderOld.mInfo) != unread(info))
    		{
    			// The unread state differs from the recycled view, so inflate a fresh one
    			createEverytime = true;
    		}
    	}
        ViewHolder holder;
        if (convertView == null || createEverytime) {
            convertView = mInflater.inflate(R.layout.conversation_list_item, null);
            holder = new ViewHolder();
           
            holder.mInfo = info;
            
            holder.mImageHead = (CustomImageView)convertView.findViewById(R.id.head);
            holder.mImageState = (ImageView)convertView.findViewById(R.id.conv_state);
            holder.mTextMessage = (TextView)convertView.findViewById(R.id.message);
            holder.mTextFullname = (TextView)convertView.findViewById(R.id.fullname);
            holder.mTextTimeSent = (TextView)convertView.findViewById(R.id.timesent);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (info != null) {
        	// Bind the data efficiently with the holder.
        	convertView.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.transparent));
        	
    		if(unread(info))
    		{
    			convertView.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.orangle_block));
    		}
    		
    		boolean systemMsg = ConversationInfo.SENDER_SYS_MSG.equals(info.getOtherid());
        	String msg = info.getMessage();
        	
    		// SENT and RECEIVED put a status icon left of the text and prefix a space to set the
    		// text off from it. Other states clear the drawable, because a recycled TextView keeps
    		// its previous one.
    		if(info.getReadstate() == ConversationInfo.STATE_SENT)
    		{
    			holder.mTextMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.conversation_state_sent_out, 0,0,0);
    			msg = " "+msg;
    		}
    		else if(info.getReadstate() == ConversationInfo.STATE_RECEIVED)
    		{
    			holder.mTextMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.conversation_state_received_out, 0,0,0);
    			msg = " "+msg;
    		}
    		else
    		{
    			holder.mTextMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0,0,0);
    		}
    		
        	// Made visible up front because the people-you-may-know branch hides it, and a
        	// recycled row would otherwise stay hidden.
        	holder.mTextTimeSent.setVisibility(View.VISIBLE);
        	if(systemMsg)
    		{
        		holder.mImageHead.setImageResource(R.drawable.system_message_avatar);
        		holder.mTextMessage.setText(msg);
        		holder.mTextFullname.setText(ConversationInfo.SNAME_SYS_MSG);
    			holder.mTextFullname.setTextColor(mInflater.getContext().getResources().getColor(R.color.orangle_small));
        		// The system row formats the raw long time; the user branch formats it through a
        		// String with a different helper.
        		holder.mTextTimeSent.setText(Utils.formateDateToEasyReadForSecUse(info.getTimereceive()));
    		}
        	else if(ConversationInfo.TYPE_PEOPLE_MAYBE_KNOW.equals(info.getOtherid()))
        	{
        		holder.mImageHead.setImageResource(R.drawable.system_message_avatar);
        		holder.mTextMessage.setText(msg);
        		holder.mTextFullname.setText(info.getOthername());
    			holder.mTextFullname.setTextColor(mInflater.getContext().getResources().getColor(R.color.orangle_small));
    			holder.mTextTimeSent.setVisibility(View.GONE);
        	}
    		else
    		{
            	// Any otherid other than "-1" or "-2" must parse as a long, or Long.valueOf throws
            	// NumberFormatException. Only this branch strips HTML from the message.
            	holder.mImageHead.setCustomImage(Long.valueOf(info.getOtherid()).longValue(), null, mapCache);
            	holder.mTextMessage.setText(IMUtil.noHTML(msg));
        		holder.mTextFullname.setText(info.getOthername());
    			holder.mTextFullname.setTextColor(mInflater.getContext().getResources().getColor(R.color.blue_big));
        		holder.mTextTimeSent.setText(Utils.formateDateToEasyReadForIMUse(String.valueOf(info.getTimereceive())));
    		}

        	if(!info.getOtherid().equals("-1"))
        	{
        		Log.i(TAG, "oterhid:"+info.getOtherid());
        	}
        }
        return convertView;
    }
    
    /**
     * Returns the first item whose otherid equals sender. Otherwise it creates a blank
     * ConversationInfo with no otherid, which the caller must fill in. The blank item goes to
     * index 1 when a "-1" row heads the list, else to index 0. Example: list ["-1","42"] and
     * sender "7" gives a blank item at index 1.
     */
    public ConversationInfo getItemWithSender(String sender)
    {
    	ConversationInfo info = null;
	    for(Iterator<ConversationInfo> itr = mItems.iterator(); itr.hasNext();)
	    {
	    	ConversationInfo item = itr.next();
	    	if(item.getOtherid() != null && item.getOtherid().equals(sender))
	    	{
	    		return item;
	    	}
	    }
	    
	    info = new ConversationInfo();
		// Calls equals on the first item's otherid, so that id must not be null.
		if(mItems.size() > 0 && mItems.get(0).getOtherid().equals("-1"))
		{
			addItem(info, 1);
		}else
		{
			addItem(info, 0);
		}
	    return info;
    }
    
    public void removeItem(String oid)
    {
	    // Removes only the first match. Breaking right after mItems.remove keeps the iterator from
	    // advancing over the modified list.
	    for(Iterator<ConversationInfo> itr = mItems.iterator(); itr.hasNext();)
	    {
	    	ConversationInfo item = itr.next();
	    	if(item.getOtherid() != null && item.getOtherid().equals(oid))
	    	{
	    		mItems.remove(item);
	    		this.notifyDataSetChanged();
	    		break;
	    	}
	    }
    }
    
    /**
     * Keeps at most one system row at the head: an existing "-1" item at index 0 is dropped, then
     * info is inserted at 0. Only index 0 is checked, and null info is ignored.
     */
    public void replaceOrInsertSysMsg(ConversationInfo info)
    {
    	if(info != null)
    	{
    		ConversationInfo first = null;
    		if(mItems.size() > 0)
    		{
    			first = mItems.get(0);
    		}
    		// Remove item with sender "-1"
			if(first != null && first.getOtherid().equals("-1"))
    		{
				// remove old
    			mItems.remove(0);
    		}
    		
    		// Add
			mItems.add(0, info);
    		this.notifyDataSetChanged();
    	}
    }
    
    /***
     * If readstate of item with sender is STATE_SENT, then set it to STATE_RECEIVED
    */
    public void refreshStateIfOthersReceived(String oid, long addtime)
    {
	    for(Iterator<ConversationInfo> itr = mItems.iterator(); itr.hasNext();)
	    {
	    	ConversationInfo item = itr.next();
	    	if(item.getOtherid() != null && item.getOtherid().equals(oid))
	    	{
	    		// Only the first item for oid is examined. It moves to RECEIVED only if its
	    		// timesent is at or before addtime. Example: timesent 1000 with addtime 999 leaves
	    		// it SENT.
	    		if(item.getReadstate() == ConversationInfo.STATE_SENT && item.getTimesent() <= addtime)
	    		{
	    			item.setReadstate(ConversationInfo.STATE_RECEIVED);
	    			this.notifyDataSetChanged();
	    		}
	    		break;
	    	}
	    }
    }
    
    /**
     * Does not call notifyDataSetChanged; the caller must refresh the view.
     */
    public void clear()
    {
    	this.mItems.clear();
    }
    
    public void setItemRead(String oid)
    {
	    for(Iterator<ConversationInfo> itr = mItems.iterator(); itr.hasNext();)
	    {
	    	ConversationInfo item = itr.next();
	    	if(item.getOtherid() != null && item.getOtherid().equals(oid))
	    	{
	    		// Only UNREAD becomes READ. An UNDO item, which getView also highlights, keeps its
	    		// state.
	    		if(item.getReadstate() == ConversationInfo.STATE_UNREAD)
	    		{
	    			item.setReadstate(ConversationInfo.STATE_READ);
	    			this.notifyDataSetChanged();
	    		}
	    		break;
	    	}
	    }
    }
    
    /**
     * Reuses the "-1" row at index 0, or inserts a blank one there, then overwrites its fields
     * from sysInfo, so the row shows only the latest system message. notifyDataSetChanged is not
     * called here.
     */
    public void addSysItem(SysMessageInfo sysInfo)
    {
    	ConversationInfo info;
		if(mItems.size() > 0 && mItems.get(0).getOtherid().equals("-1"))
		{
			info = mItems.get(0);
		}else
		{
			info = new ConversationInfo();
			addItem(info, 0);
		}
    	
		try {
			// If getText throws, the message keeps its previous value and the remaining fields are
			// still written.
			info.setMessage(sysInfo.getSrcName() + sysInfo.getText(mContext));
		} catch (JSONException e) {
			Log.e(TAG, "decode system message error, opt:"+sysInfo.getOpt());
		}
    	info.setOtherid("-1");
		info.setOthername(sysInfo.getSrcName());
    	info.setOut(false);
    	// A sysInfo state of 0 maps to UNREAD; any other value maps to READ.
    	info.setReadstate(sysInfo.getState()==0? ConversationInfo.STATE_UNREAD: ConversationInfo.STATE_READ);
    	info.setTimesent(sysInfo.getCreateTime());
    	info.setTimereceive(sysInfo.getCreateTime());
    	info.setSelfid(GlobalUserInfo.getUID());
    }
    
	/**
	 * Caches a row's child views. mInfo records the item bound when the row was inflated and is
	 * not updated on reuse.
	 */
	class ViewHolder {
		CustomImageView mImageHead;
		ImageView mImageState;
		TextView mTextMessage;
		TextView mTextFullname;
		TextView mTextTimeSent;
		ConversationInfo mInfo;
	}
}
