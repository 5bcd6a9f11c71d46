package cn.com.nd.momo.activity;

import android.graphics.Bitmap;

import cn.com.nd.momo.dynamic.DynamicItemInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The status feed's hand-off of the item a screen opens: UserInfoActivity and the mention screens
 * set it before starting DynamicHomePageActivity; DynamicHomePageActivity, DynamicImageActivity and
 * DynamicCommentActivity read it. The feed list screen itself is not in the tree.
 */
public class DynamicActivity {
	public static DynamicItemInfo mDynamicItemInfo = new DynamicItemInfo();
	/** The feed's avatars by uid, shared by its lists (the older version's Statuses_Activity.mapCache). */
	public static ConcurrentHashMap<Long, Bitmap> mapCache = new ConcurrentHashMap<Long, Bitmap>();
}
