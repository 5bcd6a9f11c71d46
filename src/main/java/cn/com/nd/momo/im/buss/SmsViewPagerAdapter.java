package cn.com.nd.momo.im.buss;

import bz.tsung.media.audio.AudioUtil;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.types.ChatLocal;

public class SmsViewPagerAdapter extends PagerAdapter {

	private static final String TAG = "SmsViewPagerAdapter";
	private Context context;
	private Group<ChatLocal> group;
	private AudioUtil audioUtil;

	/**
	 * The pager starts with one page holding other; addItem appends further pages.
	 */
	public SmsViewPagerAdapter(Context context, ChatLocal other,
			AudioUtil audioUtil) {
		group = new Group<ChatLocal>();
		this.context = context;
		this.group.add(other);
		this.audioUtil = audioUtil;
	}

	@Override
	public int getCount() {
		return group.size();
	}  
	
	/**
	 * Pages are found again by the ChatLocal stored as the view tag. POSITION_NONE, returned once
	 * the item has left the group, makes the ViewPager drop that page.
	 */
	@Override
	public int getItemPosition(Object object) {
		View v = (View) object;
		Object i = v.getTag();
		for (int j = 0; j < group.size(); j++) {
			if(i.equals(group.get(j)))
				return j;
		}
		
		
		return POSITION_NONE;
	}

	/**
	 * Create the page for the given position. The adapter is responsible for
	 * adding the view to the container given here, although it only must ensure
	 * this is done by the time it returns from
	 * {@link #finishUpdate(View)}.
	 * 
	 * @param collection
	 *            The containing View in which the page will be shown.
	 * @param position
	 *            The page position to be instantiated.
	 * @return Returns an Object representing the new page. This does not need
	 *         to be a View, but can be some other container of the page.
	 */
	public Object instantiateItem(View collection, int position) {
		
		// 创建ChatContentView

		ChatLocal other = group.get(position);

		View view = null;
		// Only audio content gets the shared AudioUtil; other content types are built without it.
		if (other.getContent() instanceof ChatContent.Audio) {
			view = ChatContentView.createView(context, other, audioUtil);
		} else {
			view = ChatContentView.createView(context, other);
		}

		Log.d(TAG, "instantiateItem_position" + position
				+ ";instantiate view id:" + view.hashCode());
		((ViewPager) collection).addView(view);

		ChatContentView.setFillParentBoth(view);

		// getItemPosition compares against this tag, so without it no page could be matched after
		// the group changes.
		view.setTag(other);

		return view;
	}

	/**
	 * Remove a page for the given position. The adapter is responsible for
	 * removing the view from its container, although it only must ensure this
	 * is done by the time it returns from {@link #finishUpdate(View)}.
	 * 
	 * @param collection
	 *            The containing View from which the page will be removed.
	 * @param position
	 *            The page position to be removed.
	 * @param view
	 *            The same object that was returned by
	 *            {@link #instantiateItem(View, int)}.
	 */
	public void destroyItem(View collection, int position, Object view) {
		Log.d(TAG, "destroyItem _ position:" + position
				+ ";removed view id" + ((View) view).hashCode());

		((ViewPager) collection).removeView((View) view);

	}
	
	@Override
	public boolean isViewFromObject(View collection, Object object) {
		// instantiateItem returns the view itself as the page key, so identity comparison is
		// enough.
		return collection == object;
	}

	public Object getItem(int position) {
		return group.get(position);
	}

	public void addItem(ChatLocal item) {
		group.add(item);
	}
	
	/**
	 * Later positions shift down by one; pages keep their place because getItemPosition looks them
	 * up by tag, not by index.
	 */
	public void deleteItem(int position) {
		group.remove(position);
	}

	/**
	 * Saves a Bundle, which should be restored by restoreState(Bundle) to any
	 * necessary state for the adapter. This will be called when the adapter is
	 * no longer needed so bitmap views can be cached easily, for example.
	 */
	public Parcelable saveState() {
		// No state is kept, and restoreState ignores what it is given.
		return null;
	}

	/**
	 * Restore the adapter's state presumably saved by saveState(), such as any
	 * cached Drawable bitmaps.
	 */
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	/**
	 * Called when a container view is about to be scrolled, indicating the view
	 * is expected to call instantiateItem(View, int) and/or destroyItem(View,
	 * int, Object) in the near future. If the same view is returned by both
	 * instantiateItem(View, int) and isViewFromObject(View, Object) for two
	 * different view positions, this is a no-op.
	 * 
	 * @param container
	 *            The containing View which is to be scrolled.
	 */
	public void startUpdate(View container) {
	}

	/**
	 * Called when a container view has been scrolled, indicating that the
	 * views' containers have completed all instantiateItem or destroyItem
	 * operations that are necessary. For example, a ViewPager will restore a
	 * view to its former selected state, providing correct focus.
	 * 
	 * @param container
	 *            The containing View which has been scrolled.
	 */
	public void finishUpdate(View container) {
	}

}
