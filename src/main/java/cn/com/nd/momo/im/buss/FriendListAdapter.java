/*
 * Shared list adapter that shows the user's friends with name and avatar. initInstance creates the
 * single instance with an inflater. While the list is empty, it fills the list by a blocking HTTP
 * GET of the friend URL with the session id, reading a "data" array of id and name objects.
 * instance() returns the same object but sets no inflater, so getView relies on initInstance
 * having run first. For each row lacking an avatar, getView starts a background load and then
 * posts to a Handler that refreshes the list.
 */
package cn.com.nd.momo.im.buss;

import cn.com.nd.momo.dynamic.DynamicMgr.FriendInfo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.util.HttpToolkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter
{
	private static final int MSG_AVATAR_DOWNLOADED = 0;
	private static final String TAG = "FriendListAdapter";
	public static FriendListAdapter _instance = null;
    protected LayoutInflater mInflater;
    protected ArrayList<FriendInfo> mItems = new ArrayList<FriendInfo>();
    
    /**
     * The context matters only on first creation. The fetch is retried on every call while the
     * list is still empty, for example after a failed request.
     */
    public static FriendListAdapter initInstance(Context context)
    {
    	if(_instance == null)
    	{
    		_instance = new FriendListAdapter();
    		_instance.mInflater = LayoutInflater.from(context);
    	}
    	if(_instance.getCount() == 0)
    	{
			_instance.addItemsFromInternet();
			_instance.notifyDataSetChanged();
    	}
    	return _instance;
    }
    public static FriendListAdapter instance()
    {
    	if(_instance == null)
    	{
    		_instance = new FriendListAdapter();
    	}
    	return _instance;
    }
    
    private void addItemsFromInternet()
    {
		String sid = GlobalUserInfo.getSessionID();
		String finurl = GlobalUserInfo.FRIEND_URL + "?sid="+ sid;
		HttpToolkit http = new HttpToolkit(finurl);
		try {
			int nRet = http.DoGet();
			 	Log.i(TAG, GlobalUserInfo.FRIEND_URL + "rrrr"+nRet);
				
				try {

					// Only status 200 is parsed, and any other status leaves the list unchanged. A
					// missing "data" array ends in the outer catch. A non-string id or name throws
					// JSONException, which stops the loop but keeps the friends added so far.
					if (nRet == 200) {
					 JSONObject NounseObject;
					 JSONArray jArray;
					    NounseObject = new JSONObject(http.GetResponse());
					    jArray = NounseObject.optJSONArray("data");
					    Log.i(TAG,"JSONOBJECT"+jArray.length()+jArray.toString());
					    for (int i = 0; i < jArray.length(); ++i) {
					    	JSONObject info = jArray.getJSONObject(i);
					    	FriendInfo dinfo = new FriendInfo();
					    	dinfo.setUid(info.getString("id"));
					    	dinfo.setUname(info.getString("name"));
					    	mItems.add(dinfo);
					    }

				}
				}  catch (JSONException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				}
			} catch (Exception e) {
				Log.e(TAG, "friend list load failed", e);

			}

    }
    
    /**
     * The no-argument Handler runs messages on the looper of the thread that built the adapter.
     * MSG_AVATAR_DOWNLOADED redraws the list so newly loaded avatars appear.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what)
        	{
        	case MSG_AVATAR_DOWNLOADED:
        		notifyDataSetChanged();
        		break;
        	}
        }
    };
    
    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_selector_item, null);

            holder = new ViewHolder();
           
            holder.mTextFullname = (TextView)convertView.findViewById(R.id.username);
            holder.mHead = (ImageView)convertView.findViewById(R.id.head);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Bind holder with data
            final FriendInfo info = (FriendInfo)getItem(position);
            
            holder.mTextFullname.setText(info.getUname());
            // avatarBmp may still be null here, which clears the image left in a recycled row.
            holder.mHead.setImageBitmap(info.avatarBmp);
            
            // Built on every bind but started only when the avatar is missing and no load is in
            // flight.
            final Thread thread = new Thread(){
        		@Override
        		public void run() {
        			info.isdownloading = true;
        			try {
			    		String imageurl = GlobalUserInfo.AVATAR_PREV_URL+ "/" + info.getUid()+ "?appid=2&size=small";
			    		Log.i(TAG, "loading avatar"+imageurl);
			    		if(info.avatarBmp == null)
			    		{
				    		// The uid must parse as a long. The local store at size 60 is tried
				    		// before the network.
				    		if(ImageIOUtil.isExist(Long.valueOf(info.getUid()).longValue(), 60))
				    		{
				    			info.avatarBmp = ImageIOUtil.loadBitmap(Long.valueOf(info.getUid()).longValue(), 60);
				    		}else
				    		{
				    			info.avatarBmp = new HttpToolkit(imageurl).DownLoadBitmap();	
				    			// Saving the download lets later loads take the isExist path
				    			// instead of the network.
				    			ImageIOUtil.saveBitmap(info.avatarBmp, Long.valueOf(info.getUid()).longValue(), 60);
				    		}
			    		}
			    		info.isdownloading = false;
		    			mHandler.sendEmptyMessage(MSG_AVATAR_DOWNLOADED);
        			}catch(Exception e)
        			{
        				
        			}
        		}
            };
            boolean avatarDowloaded = (info.avatarBmp != null);
            if(!avatarDowloaded && !info.isdownloading)
            {
            	// Set before start so a second bind of the same friend during the load does not
            	// start another thread. If the load throws, the catch leaves this true, so that
            	// friend is not tried again.
            	info.isdownloading = true;
            	thread.start();
            }

        return convertView;
    }
	class ViewHolder {
		ImageView mHead;
		TextView mTextFullname;
	}
}
