package cn.com.nd.momo.activity;

import cn.com.nd.momo.dynamic.DynamicItemInfo;

/**
 * The status feed's hand-off of the item a screen opens: UserInfoActivity and the mention screens
 * set it before starting DynamicHomePageActivity; DynamicHomePageActivity, DynamicImageActivity and
 * DynamicCommentActivity read it. The feed list screen itself is not in the tree.
 */
public class DynamicActivity {
	public static DynamicItemInfo mDynamicItemInfo = new DynamicItemInfo();
}
