package cn.com.nd.momo.dynamic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Vector;

/**
 * A list adapter over a vector of items; subclasses draw the rows with mInflater.
 */
public abstract class AbsAdapter extends BaseAdapter {
	protected final LayoutInflater mInflater;
	private final Vector<Object> mItems = new Vector<Object>();

	public AbsAdapter(Activity activity) {
		mInflater = activity.getLayoutInflater();
	}

	public void addItems(Vector items) {
		mItems.addAll(items);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
}
