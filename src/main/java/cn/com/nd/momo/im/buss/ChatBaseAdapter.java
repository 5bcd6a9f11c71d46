/*
 * Base list adapter for chat messages that holds a Group<ChatLocal>; its getView here returns
 * null. It tracks scroll state and turns off the list's transcript mode when scrolling changes
 * while the static addingItem counter is zero or less. In editing mode, select toggles each item's
 * isSelected flag and keeps counts of all selected items and of selected MMS items, reporting
 * every change to an OnChatSelectListener.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.types.ChatLocal;

public class ChatBaseAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	/**
	 * setItems swaps in the caller's group itself, so later adds and removes change that group.
	 */
	protected Group<ChatLocal> mItems = new Group<ChatLocal>();

	protected LayoutInflater mInflater;
	private boolean scrolling = false;
	private static final String TAG = "ChatBaseAdapter";

	private ListView mListView;
	/**
	 * Static, so every adapter shares it. Nothing in this class writes it; onScrollStateChanged
	 * only reads it.
	 */
	public static int addingItem;

	// 批量选择模式
	private boolean isEditing = false;
	
	/**
	 * These counts change only through select and onSelectCount. The MMS count is a subset of
	 * selectedCount.
	 */
	private int selectedCount = 0;
	private int selectedCountMMS = 0;
	
	public ChatBaseAdapter(Context context) {
		super();
		mInflater = LayoutInflater.from(context);
	}

	// implements methods
	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public boolean addItem(ChatLocal info) {
		// Only the last item is checked for a duplicate. For example, a list ending in id "a"
		// rejects another "a" with false, but an earlier "a" is not compared.
		if(mItems.size() > 0){
			ChatLocal last = mItems.get(mItems.size() - 1); 
			if(IMUtil.isNotEmptyString(last.getId()) && last.getId().equals(info.getId()))
				return false;
		}
		
		mItems.add(info);
		return true;
	}

	public void addItem(int index, ChatLocal info) {
		mItems.add(index, info);
	}

	public void addItems(Group<ChatLocal> items) {
		mItems.addAll(mItems.size(), items);

	}

	public void setItems(Group<ChatLocal> items) {
		mItems = items;
	}

	public void removeItem(ChatLocal info) {
		mItems.remove(info);
	}

	public void removeItem(int i) {
		mItems.remove(i);
	}

	public void clear() {
		mItems.clear();
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public boolean isScrolling() {
		return scrolling;
	}

	public void setListView(ListView v) {
		mListView = v;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mListView == null)
			return;

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle clears the flag and notifies the list; fling and touch scroll only set it. After
		// any state change, transcript mode is disabled if a list is set and addingItem is zero or
		// less.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			setScrolling(false);
			notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			setScrolling(true);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			setScrolling(true);
			break;
		default:
			break;
		}

		// 没有正在添加的消息时，将mode变为正常
		if (mListView != null && addingItem <= 0)
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	}

	public boolean isEditing() {
		return isEditing;
	}

	public void setEditing(boolean isEditing) {
		this.isEditing = isEditing;
		
		// Leaving editing clears every item's flag and resets both counts to zero; entering
		// re-reports the current counts.
		if (!this.isEditing) {
			for (ChatLocal chat : mItems)
				chat.isSelected = false;
			
			onSelectCount(0, 0);
		}else{
			onSelectCount(selectedCount, selectedCountMMS);
		}

		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return selectedCount;
	}
	
	private void onSelectCount(int selectCount, int selectMMSCount){
		selectedCount = selectCount;
		selectedCountMMS = selectMMSCount;
		
		if (mOnChatSelectListener != null) {
			Log.i(TAG, "onSelectCount: " + selectCount + " mms count: " + selectMMSCount);
			
			mOnChatSelectListener.onChatSelectChange(selectedCount, selectedCountMMS);
		}
	}

	protected void select(ChatLocal chat) {
		// Time entries are never selectable. For example, with 2 selected, choosing an MMS item
		// raises the MMS count to 1 and reports 3 and 1.
		if (isEditing() && !(chat.getContent() instanceof ChatContent.Time)) {
			chat.isSelected = !chat.isSelected;
			if (chat.isSelected){
				if(chat.isMms)
					selectedCountMMS++;
				onSelectCount(++selectedCount, selectedCountMMS);
			}else{
				if(chat.isMms)
					selectedCountMMS--;
				onSelectCount(--selectedCount, selectedCountMMS);
			}
			
			notifyDataSetChanged();
		}
	}

	/**
	 * Built by scanning the isSelected flags, not from the counts.
	 */
	public Group<ChatLocal> getSelected() {
		Group<ChatLocal> selected = new Group<ChatLocal>();
		for (ChatLocal chat : mItems) {
			if (chat.isSelected) {
				selected.add(chat);
			}
		}
		
		return selected;
	}

	private OnChatSelectListener mOnChatSelectListener;

	public OnChatSelectListener getOnChatSelectListener() {
		return mOnChatSelectListener;
	}

	public void setOnChatSelectListener(
			OnChatSelectListener mOnChatSelectListener) {
		this.mOnChatSelectListener = mOnChatSelectListener;
	}

	public interface OnChatSelectListener {
		public void onChatSelectChange(int selected, int selectedMMS);
	}
}
