package cn.com.nd.momo.im.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import cn.com.nd.momo.R;

/**
 * The smileys: FilterUbbs holds, for each, its drawable resource id (as a decimal string) and the
 * code written between "[" and "]" in a message (used as a regular expression). As an adapter it
 * shows the smileys in a grid; getItem gives the text to insert, e.g. "[微笑]".
 */
public class SmileyAdapter extends BaseAdapter {
	public static final String[][] FilterUbbs = {
			{ String.valueOf(R.drawable.smiley_smile), "微笑" },
			{ String.valueOf(R.drawable.smiley_laugh), "大笑" },
			{ String.valueOf(R.drawable.smiley_cry), "哭" },
			{ String.valueOf(R.drawable.smiley_angry), "生气" },
			{ String.valueOf(R.drawable.smiley_shy), "害羞" },
			{ String.valueOf(R.drawable.smiley_surprise), "惊讶" },
			{ String.valueOf(R.drawable.smiley_love), "爱心" },
			{ String.valueOf(R.drawable.smiley_bye), "再见" } };

	private final Context mContext;

	public SmileyAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return FilterUbbs.length;
	}

	public Object getItem(int position) {
		return "[" + FilterUbbs[position][1] + "]";
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		int size = (int) (40 * mContext.getResources().getDisplayMetrics().density);
		view.setLayoutParams(new AbsListView.LayoutParams(size, size));
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		view.setImageResource(Integer.parseInt(FilterUbbs[position][0]));
		return view;
	}
}
