/*
 * An activity with no behavior beyond the platform Activity defaults.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;

public class DynamicPersonPage extends Activity{
	
	}
