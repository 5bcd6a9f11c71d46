/*
 * Builds a chat screen's attachment menus (camera and album; those plus location; plus a contact
 * card) and routes the user's choice to one listener. On API level 7 and up, the constructor
 * builds three popup menus once, each show method anchors one to a view, and taps report a numeric
 * action id through onItemClick. On older levels the menus are never built; each show method opens
 * a list dialog instead, and doAction matches the tapped title string. Both paths end in the same
 * listener methods.
 */
package cn.com.nd.momo.im.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import cn.com.nd.momo.R;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class IMQuickAction implements QuickAction.OnActionItemClickListener{
	
	
	/**
	 * Built only when isValidRom holds, otherwise left null, so every use sits behind that same
	 * check.
	 */
	private QuickAction mQuickActionMoreWithoutCard;
	private QuickAction mQuickActionMore;
	private QuickAction mQuickActionPhoto;

	private Context mContext;
	/**
	 * Receives all choices; while it is null, taps on either path are ignored.
	 */
	private OnIMQuickActionListener onIMQuickActionListeneristener;
	
	/**
	 * Ids given to each ActionItem in addItem and read back as actionId in onItemClick.
	 */
	private static final int ACTION_CAMERA = 1;
	private static final int ACTION_ALBUM = 2;
	private static final int ACTION_CARD = 3;
	private static final int ACTION_LOCATION = 4;
	private static final int ACTION_DEL = 5;
	private static final int ACTION_REFRESH = 6;
	
	
	/**
	 * Each title is both a popup label and the key doAction matches in the dialog path, so
	 * changing one changes both.
	 */
	private static final String TITLE_CAMERA = "拍照";
	private static final String TITLE_ALBUM = "相册";
	private static final String TITLE_LOCATION = "位置";
	private static final String TITLE_CARD = "名片";
	private static final String TITLE_DEL = "清除";
	private static final String TITLE_REFRESH = "刷新";
	
	
	public IMQuickAction(Context context) {
		this.mContext = context;
		if (isValidRom()) {
			initQuickAction();
		}
	}
	
	
	
	private boolean isValidRom(){
		// Parses the string form of the platform API level; 7 or higher picks the popup menus.
		return Integer.parseInt(Build.VERSION.SDK) >= 7;
	}
	
	/**
	 * 初始化快捷框
	 */
	private void initQuickAction() {
		
		mQuickActionPhoto = new QuickAction(mContext, 0);
		addItem(mQuickActionPhoto, TITLE_CAMERA, R.drawable.chat_ic_camera, ACTION_CAMERA);
		addItem(mQuickActionPhoto, TITLE_ALBUM, R.drawable.chat_ic_picture, ACTION_ALBUM);
		
		mQuickActionMore = new QuickAction(mContext, 0);
		addItem(mQuickActionMore, TITLE_CAMERA, R.drawable.chat_ic_camera, ACTION_CAMERA);
		addItem(mQuickActionMore, TITLE_ALBUM, R.drawable.chat_ic_picture, ACTION_ALBUM);
		addItem(mQuickActionMore, TITLE_LOCATION, R.drawable.chat_ic_place, ACTION_LOCATION);
		addItem(mQuickActionMore, TITLE_CARD, R.drawable.chat_ic_send_card, ACTION_CARD);
		
		
		mQuickActionMoreWithoutCard = new QuickAction(mContext, 0);
		addItem(mQuickActionMoreWithoutCard, TITLE_CAMERA, R.drawable.chat_ic_camera, ACTION_CAMERA);
		addItem(mQuickActionMoreWithoutCard, TITLE_ALBUM, R.drawable.chat_ic_picture, ACTION_ALBUM);
		addItem(mQuickActionMoreWithoutCard, TITLE_LOCATION, R.drawable.chat_ic_place, ACTION_LOCATION);
		
		// All three menus report to onItemClick, which dispatches on the item id rather than its
		// position.
		mQuickActionPhoto.setOnActionItemClickListener(this);
		mQuickActionMore.setOnActionItemClickListener(this);
		mQuickActionMoreWithoutCard.setOnActionItemClickListener(this);
	}
	
	private void addItem(QuickAction quickAction, String title,
			int drawableid, int id) {
		
		// Pairs the title and icon with the id that onItemClick later receives as actionId.
		ActionItem item = new ActionItem(id, title, mContext.getResources()
				.getDrawable(drawableid));

		quickAction.addActionItem(item);
	}
	
	

	private void showDialog(final CharSequence[] items){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.im_title_choose));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Passes the tapped title rather than its index, so doAction works for any item
		    	// array.
		    	doAction(items[item]);
		    }
		}).show();
	}
	
	
	private void doAction(CharSequence action){
		if(getOnIMQuickActionListeneristener() == null){
			return;
		}
		
		// Item text that matches none of the title constants does nothing.
		if(TITLE_CAMERA.equals(action)){
			getOnIMQuickActionListeneristener().onActionCamera();
		}
		else if(TITLE_ALBUM.equals(action)){
			getOnIMQuickActionListeneristener().onActionAlbum();
		}
		else if(TITLE_REFRESH.equals(action)){
			getOnIMQuickActionListeneristener().onActionRefresh();
		}
		else if(TITLE_DEL.equals(action)){
			getOnIMQuickActionListeneristener().onActionDel();
		}
		else if(TITLE_LOCATION.equals(action)){
			getOnIMQuickActionListeneristener().onActionLocation();
		}
		else if(TITLE_CARD.equals(action)){
			getOnIMQuickActionListeneristener().onActionCard();
		}
	}
	
	
	/**
	 * 显示相机、相册
	 * @param anchor
	 */
	public void showPhoto(View anchor) {
		if (isValidRom()) {
			mQuickActionPhoto.show(anchor);
		} 
		else {
			// Same choices and order as mQuickActionPhoto.
			CharSequence[] items = { TITLE_CAMERA, TITLE_ALBUM};
			showDialog(items);
		}
	}
	
	
	/**
	 * 显示相机、相册、位置、名片
	 * @param anchor
	 */
	public void showMore(View anchor) {
		if (isValidRom()) {
			mQuickActionMore.show(anchor);
		} 
		else {
			CharSequence[] items = { TITLE_CAMERA, TITLE_ALBUM, TITLE_LOCATION, TITLE_CARD};
			showDialog(items);
		}
	}
	
	
	public void showMoreWithoutCard(View anchor) {
		if (isValidRom()) {
			mQuickActionMoreWithoutCard.show(anchor);
		} 
		else {
			CharSequence[] items = { TITLE_CAMERA, TITLE_ALBUM, TITLE_LOCATION};
			showDialog(items);
		}
	}
	
	
	public void showMoreWithoutCard(View anchor, View root) {
		if (isValidRom()) {
			// Passes root on to the popup's two-argument show; the dialog fallback uses neither
			// view.
			mQuickActionMoreWithoutCard.show(anchor, root);
		} 
		else {
			CharSequence[] items = { TITLE_CAMERA, TITLE_ALBUM, TITLE_LOCATION};
			showDialog(items);
		}
	}
	
	
	public void setOnIMQuickActionListeneristener(
			OnIMQuickActionListener onIMQuickActionListeneristener) {
		this.onIMQuickActionListeneristener = onIMQuickActionListeneristener;
	}
	
	public OnIMQuickActionListener getOnIMQuickActionListeneristener() {
		return onIMQuickActionListeneristener;
	}
	
	
	public interface OnIMQuickActionListener{
		public void onActionCamera();
		public void onActionAlbum();
		public void onActionCard();
		public void onActionLocation();
		public void onActionDel();
		public void onActionRefresh();
	}


	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if(getOnIMQuickActionListeneristener() == null){
			return;
		}
		
		// actionId is the id given in addItem; an id without a case is ignored.
		switch(actionId){
		case ACTION_CAMERA:
			getOnIMQuickActionListeneristener().onActionCamera();
			break;
		case ACTION_ALBUM:
			getOnIMQuickActionListeneristener().onActionAlbum();
			break;
		case ACTION_REFRESH:
			getOnIMQuickActionListeneristener().onActionRefresh();
			break;
		case ACTION_DEL:
			getOnIMQuickActionListeneristener().onActionDel();
			break;
		case ACTION_LOCATION:
			getOnIMQuickActionListeneristener().onActionLocation();
			break;
		case ACTION_CARD:
			getOnIMQuickActionListeneristener().onActionCard();
			break;
		}
		
	}
}
