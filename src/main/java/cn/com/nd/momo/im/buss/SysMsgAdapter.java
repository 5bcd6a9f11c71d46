/*
 * Backs a list of system messages, one row per SysMessageInfo, showing the sender's avatar, name,
 * send time, text, a process-state label and a hint arrow. getView inflates a new row or reuses a
 * recycled one, keeps the row's child views in a ViewHold tag, and resets every view it may hide
 * so a recycled row shows no stale state. The adapter owns the message list and a bitmap cache
 * keyed by Long, and every row passes that one cache to setCustomImage. The methods that add,
 * replace or clear messages never call notifyDataSetChanged, so callers must refresh the list view
 * themselves.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class SysMsgAdapter extends BaseAdapter {

	private static final String TAG = "SysMsgAdapter";
	private Context mContext;
	/**
	 * Row order is display order, and addOrReplace puts new messages at index 0.
	 */
	private ArrayList<SysMessageInfo> mLstSysInfo;
	private LayoutInflater mInflater;
	/**
	 * One map is shared by every row and handed to each setCustomImage call for as long as the
	 * adapter lives.
	 */
	private ConcurrentHashMap<Long, Bitmap> mapCache ;
	
    public SysMsgAdapter(Context c){
		mContext = c;
		mapCache = new ConcurrentHashMap<Long, Bitmap>();
		mLstSysInfo = new ArrayList<SysMessageInfo>();
		mInflater = LayoutInflater.from(mContext);
	}
    
	@Override
	public int getCount() {
		return mLstSysInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return mLstSysInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the message's own id instead of its position in the list.
		SysMessageInfo s = (SysMessageInfo)getItem(position);
		return s.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHold vHold = null;
		// A new row is inflated and its child views are looked up once; a recycled row reuses the
		// holder stored in its tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.sys_msg_item, null);
			vHold =  createHold(convertView);
			convertView.setTag(vHold);
		}else{
			vHold = (ViewHold)convertView.getTag();
		}
		
		SysMessageInfo sysInfo = (SysMessageInfo)getItem(position);
		
		// The default picture is set before setCustomImage, so the row starts from it rather than
		// from a recycled row's previous avatar.
		vHold.imgAvatar.setImageResource(R.drawable.ic_contact_picture);
		
		vHold.imgAvatar.setCustomImage(sysInfo.getSrcUid() , sysInfo.getSrcAvatar(), mapCache);
		vHold.txtName.setText(sysInfo.getSrcName());
		vHold.txtSendTime.setText(Utils.formateDateToEasyReadForSecUse(sysInfo.getCreateTime()));
		// If the text cannot be built, the content view is cleared so a recycled row shows no
		// earlier text.
		try {
			vHold.txtContent.setText(sysInfo.getText(mContext));
		} catch (JSONException e) {
			vHold.txtContent.setText("");
			e.printStackTrace();
		}
		
		int iState = sysInfo.getState();
		
		// Both process views are made visible first because a recycled row may have had them
		// hidden; each branch below hides them again when no label applies.
		vHold.txtProcessState.setVisibility(View.VISIBLE);
		vHold.txtProcessTime.setVisibility(View.VISIBLE);
		
		// Types 1, 5, 7 and 16 share labels for states 1, 3 and 4, type 9 also labels state 2, and
		// type 12 labels states 1, 3 and 4. For example, type 9 with state 2 shows its second
		// label, while type 1 with state 2 hides both views.
		switch(sysInfo.getType()){
		case 1:
		case 5:
		case 7:
		case 16:
			if(iState == 1){
				vHold.txtProcessState.setText("已同意");   
			}else if(iState == 3){
				vHold.txtProcessState.setText("已忽略");   
			}else if(iState == 4){
				vHold.txtProcessState.setText("已处理");
			}else{
				vHold.txtProcessState.setVisibility(View.GONE);
				vHold.txtProcessTime.setVisibility(View.GONE);
			}
			break;
		case 9:
			if(iState == 1){
				vHold.txtProcessState.setText("你选择了\"参加\"");   
			}else if(iState == 2){
				vHold.txtProcessState.setText("你选择了\"感兴趣\"");   
			}else if(iState == 3){
				vHold.txtProcessState.setText("你选择了\"忽略\"");   
			}else if(iState == 4){
				vHold.txtProcessState.setText("已处理");
			}else{
				vHold.txtProcessState.setVisibility(View.GONE);
				vHold.txtProcessTime.setVisibility(View.GONE);
			}
			break;
		case 12:
			if(iState == 1){
				vHold.txtProcessState.setText("你已经申请加入");   
			}else if(iState == 3){
				vHold.txtProcessState.setText("你选择了\"忽略\"");   
			}else if(iState == 4){
				vHold.txtProcessState.setText("已处理");
			}else{
				vHold.txtProcessState.setVisibility(View.GONE);
				vHold.txtProcessTime.setVisibility(View.GONE);
			}
			break;	
		default:
			vHold.txtProcessState.setVisibility(View.GONE);
			vHold.txtProcessTime.setVisibility(View.GONE);
			break;
		}
		
		// The arrow follows isNeedHandle, and both branches set it so a recycled row is always
		// reset.
		if(sysInfo.isNeedHandle() == false){
			vHold.imgHintMore.setVisibility(View.GONE);
		}else{
			vHold.imgHintMore.setVisibility(View.VISIBLE);
		}
		
		// Type 4 shows the arrow even when isNeedHandle is false.
		if(sysInfo.getType() == 4){
			vHold.imgHintMore.setVisibility(View.VISIBLE);
		}
		
		//未读高亮
		if(sysInfo.getState() == 0){
			convertView.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.orangle_block));
		}else{
			// The transparent branch is needed so a recycled row that was highlighted loses the
			// colour.
			convertView.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.transparent));
		}
		
		return convertView;
	}

	public int getType(int position){
		SysMessageInfo s = (SysMessageInfo)getItem(position);
		return s.getType();
	}
	
	/**
	 * Adopts the caller's list in place of the current one without copying it, so later addItem or
	 * cleraItems calls change that same list.
	 */
	public void addItems(ArrayList<SysMessageInfo> lstSysInfo){
		mLstSysInfo = lstSysInfo;
	}
	
	public void addItem(SysMessageInfo sysInfo){
		mLstSysInfo.add(sysInfo);
	}
	
	/**
	 * Scans for the first item with the same id, replaces it in place on a match, and otherwise
	 * inserts the message at the front. With ids [5, 3], a new id 3 gives [5, new] and a new id 9
	 * gives [9, 5, 3].
	 */
	public void addOrReplace(SysMessageInfo siNew){
		int iSize = mLstSysInfo.size();
		boolean bReplace = false;
		
		int iIndex = 0;
		for(; iIndex < iSize; ++iIndex){
			if( mLstSysInfo.get(iIndex).getId() == siNew.getId()){
				bReplace = true;
				break;
			}
		}
		
		if(bReplace){
			mLstSysInfo.set(iIndex, siNew);
		}else{
			mLstSysInfo.add(0, siNew);
		}
	}
	
	/**
	 * Changes the state on the stored object, and an index outside the list throws from
	 * ArrayList.get.
	 */
	public void setItemState(int iIndex, int iState){
		SysMessageInfo sysInfo = (SysMessageInfo)getItem(iIndex);
		sysInfo.setState(iState);
	}
	
	/**
	 * Finds the first item with this id and does nothing when no item matches.
	 */
	public void setItemState(long msgID, int iState){
		int iSize = mLstSysInfo.size();
		int iIndex = -1;
		
		for(int i = 0; i < iSize; ++i){
			if( mLstSysInfo.get(i).getId() == msgID){
				iIndex = i;
				break;
			}
			
		}
		
		if(iIndex != -1){
			setItemState(iIndex, iState);
		}
		
	}
	
	public void cleraItems(){
		mLstSysInfo.clear();
	}
	
	
	private ViewHold createHold(View v){
		ViewHold hold = new ViewHold();
		hold.imgAvatar = (CustomImageView) v.findViewById(R.id.avatar);
		hold.txtName = (TextView)v.findViewById(R.id.name);
		hold.txtSendTime = (TextView)v.findViewById(R.id.send_time);
		hold.txtContent = (TextView)v.findViewById(R.id.content);
		hold.txtProcessState = (TextView)v.findViewById(R.id.process_state);
		hold.txtProcessTime = (TextView)v.findViewById(R.id.process_time);
		hold.imgHintMore = (ImageView)v.findViewById(R.id.hint_more);
		return hold;
	}
	
	/**
	 * Holds the child views of one inflated row, so getView does the findViewById lookups only
	 * when a row is first created.
	 */
	private class ViewHold{
		CustomImageView imgAvatar;
		TextView txtName;
		TextView txtSendTime;
		TextView txtContent;
		TextView txtProcessState;
		TextView txtProcessTime;
		ImageView imgHintMore;
	}
}
