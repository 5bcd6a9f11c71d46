/*
 * Keeps an ordered list of ConversationInfo items and answers count and position lookups from it.
 * Items can be appended, inserted at an index, or replaced by a whole new list. The inflater is
 * built from the constructor's context, and BitmapHoldOn pairs a bitmap with the conversation it
 * belongs to.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class TalkBaseAdapter extends BaseAdapter{

	protected ArrayList<ConversationInfo> mItems = new ArrayList<ConversationInfo>();
	protected LayoutInflater mInflater;
	public boolean isScrolling = false;
	
	public TalkBaseAdapter(Context c){
		mInflater = LayoutInflater.from(c);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public void addItem(ConversationInfo confo){
		mItems.add(confo);
	}

	/**
	 * ArrayList.add throws when the index is negative or larger than the current size.
	 */
	public void addItem(ConversationInfo confo, int index){
		mItems.add(index, confo);
	}	
	
	/**
	 * Adopts the given list itself, so no copy is made.
	 */
	public void setItems(ArrayList<ConversationInfo> items) {
		mItems = items;
	}

	/**
	 * As a non-static inner class, each instance keeps a reference to its enclosing adapter.
	 */
	public class BitmapHoldOn{
		public Bitmap bitmap;
		public ConversationInfo info;
	}
}
