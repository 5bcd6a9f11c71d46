/*
 * Shows a fixed index of "#" and A to Z, 27 rows in all, each sized from the screen height minus a
 * reserved strip so the index runs the length of the screen.
 */
package cn.com.nd.momo.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.com.nd.momo.R;

public class IndexerListAdapter extends ArrayAdapter<String>{
	private static String TAG = "IndexerListAdapter";
	public IndexerListAdapter(Activity context, int textViewResourceId,
			int nListHeight) {
		super(context, textViewResourceId);
		mContext = context;
		mDisplay = mContext.getResources().getDisplayMetrics();
		String list[] = {"#","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R"
				,"S","T","U","V","W","X","Y","Z"};
		for ( int i=0; i<list.length; i++ )
			add(list[i]);
	}
    /**
     * Switches the reserved strip from 162 to 50 scaled pixels. It triggers no redraw, so the
     * change only shows on the next getView.
     */
    public void fillParentHeight( boolean bFill ){
    	mFillParent = bFill;
    }
	@Override
    public View getView( int position, View convertView, ViewGroup parent ){
		View v = convertView;
		if ( v == null ) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.indexer_list_item, null);
		}
		TextView txt = (TextView) v.findViewById(R.id.txt_indexer_item_name);
		int nScreenHeight = mDisplay.heightPixels;
		int nHeight = 0;
		// Row height splits the free height by 28. For example, with an 800 px screen,
		// scaledDensity 1.5 and no fill: 800 - 243 = 557, and 557 / 28 = 19 px per row.
		if ( !mFillParent )
			nHeight = (nScreenHeight - (int)( 162*mDisplay.scaledDensity )) / 28;
		else
			nHeight = (nScreenHeight - (int)( 50*mDisplay.scaledDensity )) / 28;
		android.view.ViewGroup.LayoutParams p = txt.getLayoutParams();
		// the last item takes the remaining height
		if ( position == (getCount()-1) ){
			// The last row takes the free height minus 27 row heights, which is 557 - 19 * 27 = 44
			// px in the example above.
			if ( !mFillParent )
				p.height = nScreenHeight - (int)( 162*mDisplay.scaledDensity ) - nHeight*27;
			else 
				p.height = nScreenHeight - (int)( 50*mDisplay.scaledDensity ) - nHeight*27;
		}
		else
			p.height = nHeight;
		txt.setLayoutParams(p);
		// setTextSize(float) takes sp, so the row height minus one pixel is divided by
		// scaledDensity: (19 - 1) / 1.5 = 12.
		txt.setTextSize( (nHeight-1) / mDisplay.scaledDensity );
		txt.setText(getItem(position));
		return v;
	}
	private Activity mContext;
	private DisplayMetrics mDisplay;
	private boolean mFillParent = false;
}
