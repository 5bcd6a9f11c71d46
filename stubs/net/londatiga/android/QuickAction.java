// Stand-in for the QuickAction library's QuickAction popup: only the members this app calls.
// The popup is built in code (a PopupWindow holding a row or column of icon+title buttons).
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final PopupWindow mWindow;
    private final LinearLayout mTracks;
    private OnActionItemClickListener mListener;

    /** orientation 0 lays the items out in a row, anything else in a column. */
    public QuickAction(Context context, int orientation) {
        mContext = context;
        mTracks = new LinearLayout(context);
        mTracks.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mTracks.setBackgroundColor(0xEE333333);
        mWindow = new PopupWindow(mTracks, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        final int pos = mTracks.getChildCount();
        TextView item = new TextView(mContext);
        item.setText(action.getTitle());
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        if (action.getIcon() != null) {
            item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
        }
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                mWindow.dismiss();
            }
        });
        mTracks.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    public void show(View anchor) {
        show(anchor, anchor.getRootView());
    }

    /** Shows above the anchor when it fits there, else below it; root is the window to attach to. */
    public void show(View anchor, View root) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        mTracks.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = mTracks.getMeasuredWidth();
        int h = mTracks.getMeasuredHeight();
        int screenW = mContext.getResources().getDisplayMetrics().widthPixels;
        int x = Math.max(0, Math.min(loc[0] + (anchor.getWidth() - w) / 2, screenW - w));
        int y = loc[1] >= h ? loc[1] - h : loc[1] + anchor.getHeight();
        mWindow.showAtLocation(root, Gravity.NO_GRAVITY, x, y);
    }
}
