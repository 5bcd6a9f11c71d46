/*
 * Shows a list of images full screen, one at a time, with fade transitions. The list comes from
 * the shared DynamicActivity item plus an optional "path" extra. Flings step through the list by
 * calling onItemSelected. An image not yet loaded is fetched on a background thread, which
 * registers the bitmap with the memory manager and messages mHandler. The handler then reselects
 * the position on the UI thread if it is still current. The nested Thumbnail helper fills a group
 * of up to four image views and opens a viewer activity when one is tapped.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.util.StartForResults;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicImageActivity extends Activity implements 
							AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory{
	
	private static final String TAG = "DynamicImageActivity";
	
	
	/**
	 * Intent actions; mAciton is compared only with ACION_VIEW_NET, so any other action loads
	 * images from local files.
	 */
	public static String ACION_VIEW_LOACL =  "action_view_local";
	public static String ACION_VIEW_NET = "action_view_net";

	/**
	 * One entry per image in display order; the handler finds entries by identity, so the same
	 * ImageInfo objects must stay in the list.
	 */
	private ArrayList<ImageInfo> mImages = new ArrayList<ImageInfo>();
	
	private ImageSwitcher mSwitcher ;
	/**
	 * Index into mImages of the image on screen; the handler applies a finished load only while
	 * the loaded entry is still at this index.
	 */
	private int mPosition;
	private TextView mTextIndex;
	public String mAciton;
	private DynamicItemInfo mDynamicInfo;
	private WebView mWebView;
	
	/**
	 * Per-image state; bitmap and byteGif stay null until loaded, and onItemSelected uses that
	 * pair to decide whether to start a load.
	 */
	public class ImageInfo
	{		
		public String path;
		public String localPath = "";
		public Bitmap bitmap;
		public byte[] byteGif;
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mBitmapMemoryMgr.releaseAllMemory();
	}

	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dynamic_whole_image);
        
        mAciton = getIntent().getAction();
        
        mSwitcher = (ImageSwitcher)findViewById(R.id.switcher); 
        mSwitcher.setFactory(this);
        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        mTextIndex = (TextView)findViewById(R.id.txt_index);
        
        // The item is read from a static field, so DynamicActivity must set it before this screen
        // starts; initData must fill mImages before the first load below.
        mDynamicInfo = DynamicActivity.mDynamicItemInfo;
        initData(mDynamicInfo.images);
    	if(mImages != null && mImages.size() > 0)
    		loadImage(mImages.get(0));
    	
    	// mWebView is assigned after loadImage starts; this works because the load result is
    	// handled on the UI thread only after onCreate returns.
    	mWebView = (WebView)findViewById(R.id.webView);
    	mWebView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mWebView.setVisibility(View.GONE);
			}
    		
    	});
    }
	
	/**
	 * Back first hides a visible web view and consumes the key; otherwise the default handling
	 * runs, which closes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i(TAG, "onKeyDown" + event.getRepeatCount());
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.getVisibility() == View.VISIBLE) {
			mWebView.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initData(ArrayList<String> images)
    {		
		for(String imageItem : images)
		{
			ImageInfo item = new ImageInfo();
			item.path = imageItem;
			mImages.add(item);
		}
		
		// An optional "path" extra is appended after the item's images, so it becomes the last
		// position.
		if(getIntent().getExtras()!= null && getIntent().getExtras().containsKey("path"))
		{
			ImageInfo item = new ImageInfo();
			item.path = getIntent().getExtras().getString("path");
			mImages.add(item);
		}
    }
	
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener  
	{
	 	
		@Override  
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
			Log.i("onFling", "onFling");
	        // A rightward fling (positive velocityX) steps back and a leftward one steps forward;
	        // onItemSelected ignores steps past either end, e.g. a rightward fling at position 0
	        // does nothing.
	        onItemSelected(null, null, (velocityX > 0) ? (mPosition - 1) : (mPosition + 1), 0);  
	        return true;  
	    }  
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap hands the current image's path to the album viewer.
			StartForResults.viewPicFromAlbum(DynamicImageActivity.this, mImages.get(mPosition).path);
			return super.onSingleTapConfirmed(e);
		}
	  
	 }  
	 
	 private GestureDetector mGestureDetector = new GestureDetector(new MyGestureDetector());  
	 
	 public boolean onTouchEvent(MotionEvent event)  
	    {  
	       return mGestureDetector.onTouchEvent(event);  
	    }  

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Serves as the navigation entry for flings and finished loads, so parent and view may be
		// null.
		if(position < 0 || position >= mImages.size())
			return;
		mPosition = position;
		// Shows a one-based counter, e.g. position 1 of 5 images gives "2/5".
		mTextIndex.setText(String.valueOf(mPosition+1) + "/" + mImages.size());
		// If neither form is loaded, start a load and let the handler call back here; a load that
		// yields neither leaves the entry unloaded, so the next selection retries it.
		if(mImages.get(mPosition).bitmap == null && mImages.get(mPosition).byteGif == null)
			loadImage(mImages.get(mPosition));
		else
		{
			mSwitcher.setImageDrawable(new BitmapDrawable(mImages.get(mPosition).bitmap));
			mWebView.setBackgroundColor(0xFF000000);
			mWebView.loadUrl(mImages.get(mPosition).path);
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Called by ImageSwitcher to build each of the two views it alternates between; each fills the
	 * frame on black and scales the image to fit.
	 */
	@Override
	public View makeView() {
		 ImageView i = new ImageView(this);
		 i.setBackgroundColor(0xFF000000);
		 i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		 return i;
	}
	
	/**
	 * Requires the whole string to be digits, e.g. "123" gives true and "12a" gives false.
	 */
	public boolean isNumeric(String str){
	    Pattern pattern = Pattern.compile("[0-9]*");
	    Matcher isNum = pattern.matcher(str);
	    if( !isNum.matches() ){
	        return false;
	    }
	    return true; 
	 }
	
	private void loadImage(final ImageInfo inInfo)
	{
		// The loading label stays visible until the handler hides it.
		findViewById(R.id.txt_loadimg).setVisibility(View.VISIBLE);
		
		new Thread(){
			@Override
			public void run() {
				String sid = GlobalUserInfo.getSessionID();
				ImageInfo info = inInfo;
				Message msg = new Message();
				msg.obj = info;
				// The handler's switch acts only on code 171, so both sides must use the same
				// value.
				msg.what = 171;
				//判断是否为gif图片
				if(inInfo.byteGif == null)
				{
					if(inInfo.bitmap != null)
					{
						info.bitmap = inInfo.bitmap;
					}
					else
					{
						if(mAciton.equalsIgnoreCase(ACION_VIEW_NET))
						{
							// Swaps a "_160" or "_120" marker in the address for "_780", e.g.
							// "x_160.jpg" becomes "x_780.jpg", then loads that image from the
							// network or a local copy.
							String urlOrigin = info.path.replace("_160", "_780").replace("_120", "_780");
							BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, urlOrigin, "", BitmapToolkit.getSuffix(urlOrigin));
							bt.setSid(sid);
							info.bitmap = bt.loadBitmapNetOrLocal();
						}
						else{
							// Local images are decoded with a size target of 780.
							info.bitmap = Utils.getLocalBitmap(info.path, 780);
						}						
					}
				}
				
				mBitmapMemoryMgr.addBitmap(info.bitmap);
				mHandler.sendMessage(msg);
				super.run();
			}
		}.start();
	}
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Utils.hideWaitDialog();
			switch(msg.what)
			{
				case 171:	
					findViewById(R.id.txt_loadimg).setVisibility(View.GONE);
					ImageInfo info = (ImageInfo)msg.obj;
					
					// indexOf matches by identity because ImageInfo does not override equals; a
					// load that finishes after the user has moved to another position is not
					// shown.
					int index = mImages.indexOf(info);
					if(index == mPosition && (info.bitmap != null || info.byteGif != null))
					{
						onItemSelected(null, null, index, 0);
					}
					
					break;
			}
		}
	};
	public ImageIOUtil.BitmapMemoryMgr mBitmapMemoryMgr = new ImageIOUtil.BitmapMemoryMgr();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees every bitmap that the loads registered.
		mBitmapMemoryMgr.releaseAllMemory();
	}
	
	/**
	 * Reads the bounds first, then computes the sample size as the rounded-up value of
	 * outHeight/(size/10), divided by 10. For size 780 and height 2000: 2000/78 is 25, rounded up
	 * to 35, giving 3. A 50-pixel image gives 0, which is clamped to 1. size must be at least 10
	 * because size/10 is a divisor.
	 */
	public static Bitmap getLocalBitmap(String path, int size)
	{

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight = size;
		options.inJustDecodeBounds = true;
		Bitmap btOriginal = BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		
		int be =  (options.outHeight / (size / 10));  
		if (be % 10 != 0) be += 10;  
		be /= 10;  

		if(be <= 0)
			be = 1;

		options.inSampleSize = be; 
		btOriginal = BitmapFactory.decodeFile(path, options);
		return btOriginal;
	}
	
	/**
	 * Static helper that fills a caller's view group with thumbnails; mActivity and mHandler are
	 * shared by all calls, so the last caller's activity launches the viewer.
	 */
	public static class Thumbnail
	{
		
		private static Activity mActivity;
		static Handler mHandler = new Handler();

		/**
		 * Opens the image viewer in a new task, passing every address and the tapped index.
		 */
		static void navToImageActivity(ArrayList<String> images, int index)
		{		
			Intent i = new Intent(mActivity, WholeImageActivity.class);
			i.setAction(WholeImageActivity.ACION_VIEW_NET);
			i.putExtra(WholeImageActivity.EXTRAL_IMAGES, images);
			i.putExtra(WholeImageActivity.EXTRAL_INDEX, index);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(i);		
		}

		public static boolean loadImages(Activity ac, final ViewGroup mImageGroup, final ArrayList<String> info, final ArrayList<Bitmap> imageBmps)
		{
			return loadImages(ac, mImageGroup, info, imageBmps, true);
		}

		/**
		 * Returns true only when it starts a background load. imageBmps is a cache the caller
		 * keeps: empty means load, non-empty means show its bitmaps directly. A null cache returns
		 * false without touching the views.
		 */
		public static boolean loadImages(Activity ac, final ViewGroup mImageGroup, final ArrayList<String> info, 
				final ArrayList<Bitmap> imageBmps, boolean isStartThread) {
			if(imageBmps == null)
				return false;

			mActivity = ac;
			if(info.size() > 0)
			{
				mImageGroup.setVisibility(View.VISIBLE);
				// The group needs at least four children; those beyond the image count are hidden,
				// and the fourth shows only for exactly four images (more leave its place to "+N").
				for(int i=0; i<4; i++) 
				{
					Boolean visible = i < info.size() && (i < 3 || info.size() == 4);
					final View view = mImageGroup.getChildAt(i);
					view.setVisibility(visible?View.VISIBLE:View.GONE);					
					// Overwrites the child's id with its index so the click handler can pass it as
					// the start index.
					view.setId(i);			
					view.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v) {
							navToImageActivity(info, view.getId());

						}

					});

				}

				// Until loads finish, up to the first three children show a placeholder.
				if(imageBmps.size() == 0)
				{
					for(int i=0; i<info.size()&&i<3; i++)
					{
						ImageView imageView = (ImageView) mImageGroup.getChildAt(i);
						imageView.setImageResource(R.drawable.dynamic_album);
					}	

					// With threading off, only the placeholders are shown and false is returned.
					if(!isStartThread)
						return false;

					// load the thumbnails in the background, then show them on the UI thread
					new Thread()
					{

						@Override
						public void run() {
							// Every address is loaded in order, not just the ones shown, so each
							// index in bitmaps matches info.
							final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
							for(String str: info)
							{
								BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, str, "", "" );
								bt.setSid(GlobalUserInfo.getSessionID());
								bitmaps.add(bt.loadBitmapNetOrLocal());
							}

							// Refills the caller's cache from this worker thread, so a later call
							// with the same list shows these bitmaps without reloading.
							imageBmps.clear();
							imageBmps.addAll(bitmaps);

							// Posts to the shared static Handler, which runs the view updates on
							// the thread that created it.
							mHandler.post(new Runnable(){

								@Override
								public void run() {
									ImageView imageView;
									for(int i=0; i<bitmaps.size() && i<4; i++)
									{
										imageView = (ImageView) mImageGroup.getChildAt(i);
										Bitmap bitm = bitmaps.get(i);
										imageView.setImageBitmap(bitm);
									}
								}

							});
						}

					}.start();		

					return true;

				}
				else
				{
					ImageView imageView;
					for(int i=0; i<imageBmps.size() && i<4; i++)
					{
						imageView = (ImageView) mImageGroup.getChildAt(i);
						Bitmap bitm = imageBmps.get(i);
						imageView.setImageBitmap(bitm);
					}

				}

			}

			else
			{
				// An empty list hides the whole group.
				mImageGroup.setVisibility(View.GONE);
			}
			return false;
		}

	};
}
