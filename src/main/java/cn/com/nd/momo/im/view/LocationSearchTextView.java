/*
 * Runs a location search near a center point off the main thread on every text change, then hands
 * results back on the thread that built this object. A looper thread, started in the constructor
 * and stopped when the view detaches, runs searches and center corrections in order; while its
 * handler isn't set, each request starts its own thread. Setting a center asks for a fixed
 * location, which later searches use once found.
 */
package cn.com.nd.momo.im.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.im.buss.IMUtil;

public class LocationSearchTextView implements TextWatcher {

	
	/**
	 * Set to true once a fixed location is found; from then on searches start from fixed instead
	 * of center.
	 */
	private volatile boolean isCorrect = false;
	private ChatContent.Location center;
	private ChatContent.Location fixed;
	private TextView textView;
	private static final int WHAT_SEARCH = 1;
	private static final int WHAT_CORRECT = 2;
	/**
	 * Bound to the thread that constructs this object, so results and callbacks are posted back
	 * there; that thread needs a looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Assigned on the worker thread after the constructor may have returned, so early calls can
	 * still find it null.
	 */
	private volatile Handler looperHandler;
	private OnLocationSearchResult onLocationSearchResult;
	
	
	
	public static class LocationSearchResult extends ChatContent.Location {
		
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
				
	}
	
	
	public interface OnLocationSearchResult {
		
		public void onLocations(Group<LocationSearchResult> results);
		
		public void onCorrectCenter(ChatContent.Location center);
		
	}
	
	
	
	public LocationSearchTextView(TextView textView, OnLocationSearchResult onLocationSearchResult) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Looper.prepare();
				
				// WHAT_CORRECT runs correct(). Any other what (WHAT_SEARCH) runs searching().
				looperHandler = new Handler() {
					
					@Override
					public void handleMessage(Message msg) {
						
						switch (msg.what) {
						
						case WHAT_CORRECT:
							
							correct();
							
							break;

						default:
							
							searching();
							
							break;
						}
						
					}
					
				};
				
				Looper.loop();
			}
		}).start();
		
		this.textView = textView;
		this.onLocationSearchResult = onLocationSearchResult;
		
		init();
		

	}
	
	
	private void init() {
		
		textView.addTextChangedListener(this);
		
		// The view's end quits the looper thread; later calls fall back to their own threads.
		textView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			
			@Override
			public void onViewAttachedToWindow(View v) {
			}
			
			@Override
			public void onViewDetachedFromWindow(View v) {
				Handler h = looperHandler;
				looperHandler = null;
				if (h != null) {
					h.getLooper().quit();
				}
			}
		});
		
	}
	
	
	
	
	
	
	
	private void searching() {
		
		
		// Reads the flag and fixed location once, so the search and the prepended entry use the
		// same pair even if correct() changes them meanwhile.
		final boolean searchCorrect = isCorrect;
		final ChatContent.Location searchFixed = fixed;
		final Group<LocationSearchResult> results = IMUtil.getLocationSearchResult(searchCorrect ? searchFixed : center, textView.getText().toString(), searchCorrect);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				if (onLocationSearchResult != null) {

					// A current-location entry goes first in the list, carrying the coordinates
					// the search started from.
					if (center != null) {
						
						LocationSearchResult result = new LocationSearchResult();

						if (searchCorrect) {
							result.setCorrect(true);
							result.setLatitude(searchFixed.getLatitude());
							result.setLongitude(searchFixed.getLongitude());
						} else {
							result.setCorrect(false);
							result.setLatitude(center.getLatitude());
							result.setLongitude(center.getLongitude());
						}
						result.setAddress("当前位置");
						result.setName("当前位置");

						results.add(0, result);

					}
						
					onLocationSearchResult.onLocations(results);
					
				}
			}
		});
	}
	
	
	
	
	private void correct() {
		
		// A null result keeps any earlier fixed location and leaves the flag as it was.
		ChatContent.Location location = IMUtil.getFixedLocation(center);
		
		if (location != null) {
			fixed = location;
			isCorrect = true;
		}
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				if (isCorrect && onLocationSearchResult != null) {
					onLocationSearchResult.onCorrectCenter(fixed);
				}
				
				// Reruns the search on the current text, so the shown results follow the new
				// center or fixed location.
				afterTextChanged(textView.getEditableText());
				
			}
		});
	}
	
	
	@Override
	public void afterTextChanged(Editable s) {
		
		
		// Queued on the looper thread, searches run one at a time in the order the text changed.
		if (looperHandler != null) {
			looperHandler.sendMessage(looperHandler.obtainMessage(WHAT_SEARCH));
		} else {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					searching();
					
				}
			}).start();
		}
	}
	
	
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	
	
	public ChatContent.Location getCenter() {
		return center;
	}

	
	public void setCenter(ChatContent.Location center) {
		
		// The correction that follows reads this field, so it is set before the request is queued.
		this.center = center;
		
		if (looperHandler != null) {
			looperHandler.sendMessage(looperHandler.obtainMessage(WHAT_CORRECT));
		} else {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					correct();
					
				}
			}).start();
		}
	}
	
	
	

}
