/*
 * Base activity that stops the back key from reaching the default handling.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.view.KeyEvent;

import cn.com.nd.momo.api.util.Log;

public class TabActivity extends Activity {
    private final String TAG = "TabActivity";
    private int backCount = 0; 
    @Override
    //重写返回键的方法，使其不可用
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	Log.i(TAG, "onKeyDown" + event.getRepeatCount());
    	// backCount starts at 0 and nothing here changes it, so back presses skip the superclass
    	// handler.
    	if(keyCode==KeyEvent.KEYCODE_BACK&&( 1==backCount ||0 == backCount) ){
    		return false; 
    	}else{
    		return super.onKeyDown(keyCode, event);
    	}
    }
   
}
