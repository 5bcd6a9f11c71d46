package cn.com.nd.momo.dynamic;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import cn.com.nd.momo.activity.DynamicImageActivity;
import cn.com.nd.momo.dynamic.ui.DynamicListItemUI;

import java.util.Vector;

/**
 * The rows of a status list, newest first, drawn by DynamicListItemUI. With showImages the rows
 * show the thumbnails of their images; they are not fetched while the list is flung.
 */
public class DynamicAdapter extends AbsAdapter {
	private final Activity mActivity;
	private final boolean mShowImages;
	private final DynamicListItemUI mItemUI = new DynamicListItemUI();
	private final Handler mHandler = new Handler();
	private boolean mScrolling;

	public DynamicAdapter(Context context, boolean showImages) {
		super((Activity) context);
		mActivity = (Activity) context;
		mShowImages = showImages;
	}

	public void setScrollingStatus(boolean scrolling) {
		mScrolling = scrolling;
	}

	/** The time of the oldest row, 0 when empty. */
	public long getLastTime() {
		return mItems.isEmpty() ? 0 : ((DynamicItemInfo) mItems.lastElement()).createAt;
	}

	/** The time of the newest row, 0 when empty. */
	public long getFirstTime() {
		return mItems.isEmpty() ? 0 : ((DynamicItemInfo) mItems.firstElement()).createAt;
	}

	public void removeAll() {
		mItems.clear();
	}

	public void addItems(int index, Vector<DynamicItemInfo> items) {
		mItems.addAll(index, items);
	}

	/** Removes the rows with the ids of these items. */
	public void deleteItems(Vector<DynamicItemInfo> items) {
		for (DynamicItemInfo gone : items) {
			for (int i = mItems.size() - 1; i >= 0; i--) {
				if (((DynamicItemInfo) mItems.get(i)).id.equals(gone.id)) {
					mItems.remove(i);
				}
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DynamicListItemUI.ViewHold hold;
		if (convertView == null) {
			hold = mItemUI.createHold(null, mActivity);
			convertView = hold.root;
			convertView.setTag(hold);
		} else {
			hold = (DynamicListItemUI.ViewHold) convertView.getTag();
		}
		DynamicItemInfo info = (DynamicItemInfo) mItems.get(position);
		mItemUI.init(hold, info, mActivity, true, mHandler, null);
		if (mShowImages) {
			((View) hold.images.getParent()).setVisibility(info.images.isEmpty() ? View.GONE : View.VISIBLE);
			DynamicImageActivity.Thumbnail.loadImages(mActivity, hold.images, info.images, info.imageBmps, !mScrolling);
			// five or more images show three thumbnails and "+N" for the rest, as the status page does
			hold.imagesMore.setVisibility(info.images.size() > 4 ? View.VISIBLE : View.GONE);
			hold.imagesMore.setText("+" + (info.images.size() - 3));
		}
		return convertView;
	}
}
