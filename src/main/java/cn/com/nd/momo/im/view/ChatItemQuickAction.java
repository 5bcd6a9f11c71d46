/*
 * Offers a chat message's actions (delete, forward, resend, copy) in a titled list dialog and
 * reports the picked one through a callback. Each label comes from string resources, and the rows
 * keep the order of the array passed in, so a row index maps straight back to its action.
 */
package cn.com.nd.momo.im.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.com.nd.momo.R;

public class ChatItemQuickAction {

	public enum ChatQuickAction {
		
		DELETE,
		
		FORWARD,
		
		RESEND,
		
		COPY;
		
		
		/**
		 * The empty string after the switch is reached only by a constant the switch doesn't list.
		 */
		public String getName(Context context) {
			
			
			switch (this) {
			
			case DELETE:
				
				return context.getString(R.string.im_btn_del);
				
				
			case FORWARD:
				
				return context.getString(R.string.im_btn_forward);

				
			case RESEND:
				
				return context.getString(R.string.im_btn_resend);
				
				
			case COPY:
				
				return context.getString(R.string.im_btn_copy);

			default:
				break;
				
			}
			
			
			return "";
			
		}
		
	}
	
	
	
	public interface ChatQuickActionResult {
		
		public void onSelect(ChatQuickAction which);
		
	}
	
	
	
	public static void showAction(Context context, final ChatQuickAction[] actions, final ChatQuickActionResult result) {
		
		// Null or empty input shows no dialog and never calls back.
		if (actions == null || actions.length < 1) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.im_title_choose));
		
		CharSequence[] strings = new CharSequence[actions.length];
		
		for (int i = 0; i < actions.length; i++) {
			
			strings[i] = actions[i].getName(context);
		}
		
		builder.setItems(strings, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if (result != null) {
					// which is the row index: for actions {DELETE, COPY}, tapping the second row
					// reports COPY.
					result.onSelect(actions[which]);
				}
			}
		}).show();
		
	}
	
	
}
