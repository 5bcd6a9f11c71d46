/*
 * Draws CategoryItem rows with one highlighted selected row and special icons for the favorites
 * and add entries, and reports each row's category id as its item id.
 */
package cn.com.nd.momo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.com.nd.momo.R;

public class CategoryListAdapter extends ArrayAdapter<CategoryItem>{
	
	public CategoryListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if ( v == null ) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.category_list_item, null);
		}
		final CategoryItem item = getItem(position);
		
		final TextView txtView = (TextView) v.findViewById( R.id.group_name );
		txtView.setText(item.CategoryName);
		// Both backgrounds are cleared first because a recycled row may still carry another item's
		// favorites icon or selected background.
		txtView.setBackgroundDrawable(null);
		if ( item.getCategoryID() == CategoryItem.CATEGORY_FAVOR_ID ){
			txtView.setBackgroundResource(R.drawable.ic_category_favor_normal);
		}
		
		v.setBackgroundDrawable(null);
		// The selected row always gets the selected background, so the add icon is drawn only
		// while the add entry is not selected.
		if ( position == mSelectedPos ){
			v.setBackgroundResource(R.drawable.category_selected);
			if ( item.getCategoryID() == CategoryItem.CATEGORY_FAVOR_ID ){
				txtView.setBackgroundResource(R.drawable.ic_category_favor_selected);
			}
		}else{
			if ( item.getCategoryID() == CategoryItem.CATEGORY_ADD_ID ){
				txtView.setBackgroundResource(R.drawable.ic_category_add);
				v.setBackgroundResource(R.drawable.category_normal);
			}else{
				v.setBackgroundResource(R.drawable.category_normal);
			}
		}
		return v;
	}
	@Override
	public long getItemId(int position){
		return (getItem(position).getCategoryID());
	}
	/**
	 * Redraws the list so the highlight moves to pos; before any call, row 0 is the selected row.
	 */
	public void setSelectPos( int pos ){
		mSelectedPos = pos;
		this.notifyDataSetChanged();
	}
	public int getSelectPos(){
		return mSelectedPos;
	}
	private Context mContext;
	private int mSelectedPos = 0;
}
