/*
 * Shows the location shared in a chat message on a web map page in a WebView, next to the device's
 * own position. onCreate parses the chat from the intent extra "chat" and loads the map page. It
 * then starts a background looper thread, and a timer asks that thread every 20 seconds to request
 * the current location. The page pulls coordinates and the map type through the "android"
 * JavaScript bridge, and the activity pushes changes by loading javascript: URLs. The flags
 * isLocationFixed and isSelfFixed are only set on the main thread, and they hold back the first
 * drawing until the other location has been checked and one own location has arrived.
 */
package cn.com.nd.momo.im.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.api.util.gps.MyLocation;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.types.ChatLocal;

import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebMapActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

	private static final String TAG = "WebMapActivity";

	/**
	 * The base URL comes from the system property "app.maps", or the default if it is unset, and
	 * the page path is appended to it.
	 */
	private static final String MAP_URL = System.getProperty("app.maps", "https://maps.example") + "/android.html";
	
	/**
	 * These strings are passed verbatim to the page's setMapType(...) and returned by getMapType.
	 */
	private static final String MAPTYPE_ROADMAP = "ROADMAP";
	private static final String MAPTYPE_SATELLITE = "SATELLITE";
	private static final String MAPTYPE_HYBRID = "HYBRID";

	private WebView webView;

	/**
	 * Set in onPageFinished; showMap and the single/both button check it so no javascript: URL is
	 * loaded before the page exists.
	 */
	private boolean isWebViewLoaded = false;

	
	/**
	 * isLocationFixed turns true once the looper thread has checked otherLocation, and
	 * isLocationFixedOK records whether that check gave a usable location for
	 * IMUtil.showLocationSwitcher. isSelfFixed turns true after the first own-location callback.
	 */
	private boolean isLocationFixed = false;
	private boolean isLocationFixedOK = false;
	private boolean isSelfFixed = false;

	private ChatLocal chat;
	
	/**
	 * mostRecentLocation starts equal to otherLocation, so the bridge getters have a value before
	 * any device fix arrives.
	 */
	private ChatContent.Location otherLocation;
	private ChatContent.Location mostRecentLocation;
	private SegmentedRadioGroup segmentText;
	/**
	 * Created with the activity on the main thread; the looper thread and location callbacks post
	 * UI work through it.
	 */
	private Handler handler = new Handler();
	private Timer mLocationTimer = new Timer();
	/**
	 * While paused the timer keeps firing, but the looper handler skips the location request.
	 */
	private boolean isPaused = false;
	
	private boolean showingBoth = true;

	private LooperThread mLooperThread;
	/**
	 * Assigned by the looper thread itself and quit in onDestroy to end that thread's loop.
	 */
	private Looper mCurrentLooper;
	
	private String mMapType = MAPTYPE_ROADMAP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_map_view);
		
		try {
			// If the JSON fails to parse, the exception is only printed and chat keeps its null
			// value.
			chat = new ChatLocal(new ChatParser().parse(new JSONObject(getIntent().getExtras().getString("chat"))));
			
			// Only location content sets otherLocation; any other content type leaves it null.
			if(chat.getContent() instanceof ChatContent.Location){
				otherLocation = (ChatContent.Location)chat.getContent();

				mostRecentLocation = otherLocation;//TODO 有可能甚至连 otherLocation 都是未指定的
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		segmentText = (SegmentedRadioGroup)findViewById(R.id.segment_text);     
		segmentText.setOnCheckedChangeListener(this);
		 
		findViewById(R.id.launch_with).setOnClickListener(this);
		findViewById(R.id.single_or_both).setOnClickListener(this);

		setupWebView();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mLooperThread = new LooperThread();
        mLooperThread.start();
        
        // Fires at once and then every 20000 ms. A tick is dropped if the thread's handler is not
        // built yet, and the thread's own first getLocation call covers that case.
        mLocationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mLooperThread.isAlive() && mLooperThread.mHandler != null)
					mLooperThread.mHandler.sendEmptyMessage(1);
			}
		}, 0L, 20000L);
	}
	
	/**
	 * Runs its own Looper, so location requests and IMUtil.getFixedLocation run off the UI thread;
	 * the message value is ignored.
	 */
	class LooperThread extends Thread{
		public Handler mHandler;
		@Override
		public void run() {
            Looper.prepare();
            
            mCurrentLooper = Looper.myLooper();

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(!isPaused)
                    	getLocation();
                }
            };
            
            // A location that reports itself correct is kept. Otherwise the result of
            // IMUtil.getFixedLocation replaces it only when that result is non-null.
            if(otherLocation.isCorrect())
            	isLocationFixedOK = true;
            else{
            	ChatContent.Location tmp = IMUtil.getFixedLocation(otherLocation);
            	isLocationFixedOK = tmp != null;
            	if(isLocationFixedOK)
            		otherLocation = tmp;
            }
            
            // If the own location has already arrived, this is the second of the two events, so it
            // draws the map.
            handler.post(new Runnable() {
				@Override
				public void run() {
					if(isSelfFixed){
						showSingleOrBoth();
					}
					
					isLocationFixed = true;
				}
            });
            
            // Makes the first own-location request before the loop starts, because the first timer
            // tick may have been dropped.
            getLocation();

            Looper.loop();
        }
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCurrentLooper.quit();
		mLocationTimer.cancel();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		Log.i(TAG, "setupWebView");
		
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	Log.i(TAG, "onPageFinished");
		    	isWebViewLoaded = true;
		    }
		});
		
		webView.loadUrl(MAP_URL);
		// Exposed to the page as window.android; its getters read the activity's fields directly.
		webView.addJavascriptInterface(new JavaScriptInterface(), "android");
	}

	
	class JavaScriptInterface {

	    @JavascriptInterface
	    public double getLatitude() {
	    	return mostRecentLocation.getLatitude();
	    }
	    
	    @JavascriptInterface
	    public double getLongitude() {
	    	return mostRecentLocation.getLongitude();
	    }
	    
	    @JavascriptInterface
	    public double getOtherLatitude() {
	    	return otherLocation.getLatitude();
	    }
	    
	    @JavascriptInterface
	    public double getOtherLongitude() {
	    	return otherLocation.getLongitude();
	    }
	    
	    @JavascriptInterface
	    public String getMapType(){
	    	return mMapType;
	    }

	    @JavascriptInterface
	    public String getWebWidth(){
	    	return "102%";
	    }
	    
	    @JavascriptInterface
	    public String getWebHeight(){
	    	return "100%";
	    }
	}
	
	private void getLocation() {
		// A new MyLocation is made for each request; only the momoLocation callback is used.
		MyLocation myLocation = new MyLocation();
		myLocation.getLocation(this, new MyLocation.LocationResult(){
		    @Override
		    public void gotLocation(Location loc) {
		       
		    }
		    
		    @Override
		    public void momoLocation(ChatContent.Location location) {
		    	mostRecentLocation = location;
		    	
		    	// The corrected position replaces the raw one only when getFixedLocation returns
		    	// non-null.
		    	ChatContent.Location tmp = IMUtil.getFixedLocation(mostRecentLocation);
            	if(tmp != null)
            		mostRecentLocation = tmp;

            	handler.post(new Runnable() {
    				@Override
    				public void run() {
    					// The first own fix always draws once the other location is checked. Later
    					// fixes redraw only in "both" mode, because single mode shows just the
    					// other location.
    					if(isLocationFixed && (!isSelfFixed || showingBoth))
    						showSingleOrBoth();
    					
    					isSelfFixed = true;
    				}
                });
		    }
		});
	}
	
	private void showSingleOrBoth(){
		String centerURL;
		// The doubles are joined into showBoth(otherLat,otherLng,selfLat,selfLng) or
		// showSingle(otherLat,otherLng).
		if(showingBoth)
			centerURL = "javascript:showBoth(" + otherLocation.getLatitude() + "," + otherLocation.getLongitude()+ "," + mostRecentLocation.getLatitude() + "," + mostRecentLocation.getLongitude() + ")";
		else
			centerURL = "javascript:showSingle("+otherLocation.getLatitude() + "," + otherLocation.getLongitude() + ")";
		webView.loadUrl(centerURL);
	}
	
	private void showMap(){
		// Before the page loads, a new type is only stored, and the page can read it later through
		// getMapType.
		if(isWebViewLoaded){
			Log.i(TAG, "showMap: "+mMapType);
			String jsStr = "javascript:setMapType('"+mMapType+"')";
			webView.loadUrl(jsStr);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.launch_with:
			IMUtil.showLocationSwitcher(this, chat, isLocationFixedOK, otherLocation);
			break;
		case R.id.single_or_both:
			// Toggled even before the page loads, so the later first drawing uses the chosen mode.
			showingBoth = !showingBoth;
			if(isWebViewLoaded)
				showSingleOrBoth();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == segmentText){
			// Any checked id other than satellite or hybrid falls back to the road map.
			switch(checkedId){
			case R.id.map_satellite:
				mMapType = MAPTYPE_SATELLITE;
				break;
			case R.id.map_hybrid:
				mMapType = MAPTYPE_HYBRID;
				break;
			default:
				mMapType = MAPTYPE_ROADMAP;
				break;
			}
			showMap();
		}
	}
}
