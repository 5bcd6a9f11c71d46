package cn.com.nd.momo.dynamic.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.DynamicMgr;

/**
 * Draws one status on the dynamic_list_item layout: avatar, name, time, text, likes; its images
 * group, "+N" counter, details link, last-comment area and button bar are left to the caller.
 */
public class DynamicListItemUI {

	/** The views of one status. */
	public static class ViewHold {
		public View root;
		public View avatar;
		public TextView name, time, content, likeCount, imagesMore, viewOpt;
		public ViewGroup images;
		public View btnsBar, commentLast;
	}

	/** Inflates a status into parent (into nothing when null) and returns its views. */
	public ViewHold createHold(ViewGroup parent, Activity activity) {
		ViewHold hold = new ViewHold();
		hold.root = View.inflate(activity, R.layout.dynamic_list_item, null);
		if (parent != null) {
			parent.addView(hold.root);
		}
		hold.avatar = hold.root.findViewById(R.id.dynamic_list_item_avatar);
		hold.name = (TextView) hold.root.findViewById(R.id.dynamic_list_item_name);
		hold.time = (TextView) hold.root.findViewById(R.id.dynamic_list_item_time);
		hold.content = (TextView) hold.root.findViewById(R.id.dynamic_list_item_content);
		hold.likeCount = (TextView) hold.root.findViewById(R.id.dynamic_list_item_likecount);
		hold.images = (ViewGroup) hold.root.findViewById(R.id.dynamic_list_item_images);
		hold.imagesMore = (TextView) hold.root.findViewById(R.id.dynamic_list_item_images_more);
		hold.viewOpt = (TextView) hold.root.findViewById(R.id.dynamic_list_item_view_opt);
		hold.commentLast = hold.root.findViewById(R.id.dynamic_list_item_comment);
		hold.btnsBar = hold.root.findViewById(R.id.dynamic_button_bar_wrap);
		return hold;
	}

	/**
	 * Shows info in hold. A list row (isList) has no button bar: a tap on the row opens the status.
	 * The avatar comes from DynamicMgr's cache, else it is loaded on a thread and set through
	 * handler; onAvatarClick, when given, answers a tap on it.
	 */
	public void init(final ViewHold hold, final DynamicItemInfo info, Activity activity, boolean isList,
			final Handler handler, View.OnClickListener onAvatarClick) {
		hold.name.setText(info.realname);
		hold.time.setText(DynamicItemInfo.getTime(info.createAt));
		hold.content.setText(Html.fromHtml(info.text));
		hold.likeCount.setText(Html.fromHtml(info.likeList));
		if (isList) {
			hold.btnsBar.setVisibility(View.GONE);
		}
		if (onAvatarClick != null) {
			hold.avatar.setOnClickListener(onAvatarClick);
		}
		final ImageView avatar = (ImageView) hold.avatar;
		DynamicMgr.FriendInfo friend = DynamicMgr.getInstance().getItem(info.uid);
		if (friend != null && friend.avatarBmp != null) {
			avatar.setImageBitmap(friend.avatarBmp);
			avatar.setTag(info);
			return;
		}
		avatar.setImageResource(R.drawable.ic_contact_picture);
		avatar.setTag(info);
		new Thread() {
			public void run() {
				final Bitmap bmp = DynamicMgr.getInstance().getAvaterBitmap(info.uid, info.avatar);
				if (bmp != null) {
					handler.post(new Runnable() {
						public void run() {
							// the view may show another status by now
							if (avatar.getTag() == info) {
								avatar.setImageBitmap(bmp);
							}
						}
					});
				}
			}
		}.start();
	}

	/** Makes the links in the text ("user://<uid>") tappable. */
	public void linkiFy(TextView view) {
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
