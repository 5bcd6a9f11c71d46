/*
 * Shows one feed entry and its comment thread. On creation it takes the entry from
 * DynamicActivity's static field and fetches the full content on a worker thread. It pages
 * comments in 20 at a time, and sends new comments through DynamicPoster. Worker threads do not
 * touch views: they post an SdkResult to mHandler with a code (121 content, 122 comment page, 134
 * like, 135 favourite or hide, 136 delete). Avatar threads post 170, and comment pages are merged
 * into the list by the adapter's own handler on the main thread. A sent comment first appears as a
 * pending row, which the broadcast receiver removes on success or failure.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.AbsSdk;
import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.dynamic.DynamicPoster;
import cn.com.nd.momo.dynamic.DynamicSdk;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.dynamic.NotifyProgress;
import cn.com.nd.momo.dynamic.ui.DynamicListItemUI;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicHomePageActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DynamicHomePageActivity";
	private static final int HTTP_OK = 200;
	/**
	 * The comment being replied to. Row clicks set it, the send button passes its id as the reply
	 * target and then clears it. Being static, it is shared by every instance of this screen.
	 */
	public static DynamicDB.CommentInfo mCommentInfo = null;
	/**
	 * Holds the bitmap memory used by this screen; onDestroy releases all of it.
	 */
	public ImageIOUtil.BitmapMemoryMgr mBitmapMemoryMgr = new ImageIOUtil.BitmapMemoryMgr();

	private ViewGroup mContent;
	private ListView mlistView;
	private View mFooterView;
	private View mHeaderView;
	private TextView mHeaderTitle, mHeaderExif;
	private ImageView mArrow;
	private DynamicListItemUI.ViewHold mHold;
	private DynamicItemInfo mDynamicInfo;
	private TextView mTxtCommentEdit;
	private DynamicListItemUI mDynamicListItemUI = new DynamicListItemUI();
	private CommentListAdapter mlistViewAdapter;
	private DynamicBroadcastReceiver mDynamicBroadcastReceiver = new DynamicBroadcastReceiver(this);
	private View mCommentArea;
	private View mSend;
	/**
	 * Set by onScroll only while the user drags with the header flush at the top.
	 * onScrollStateChanged then loads a page. Every onScroll call resets it first.
	 */
	boolean mIsNeedRefresh = false;
	/**
	 * True while row 0 (the header, when one is attached) is on screen. onScrollStateChanged uses
	 * it to snap past the header.
	 */
	private boolean isFirstItemVisible = false;
	private static final int REQUEST_PICK = 100;
	/**
	 * Current angle of the refresh arrow, 0 or 180, so onScrollTop starts a rotation only when the
	 * direction actually changes.
	 */
	private int mDegree = 0;
	/**
	 * User ids whose avatar is being downloaded. It is added to in getView and removed from
	 * through mHandler.post, so it is only touched on the main thread.
	 */
	private final HashSet<Long> mAvatarLoading = new HashSet<Long>();
	/**
	 * Main-thread dispatcher for every background result. Each message hides the wait dialog
	 * first. 170 refreshes the list after an avatar arrives and 172 is ignored. Any other code
	 * must carry an SdkResult: it is acted on only when ret is 200, and otherwise the server error
	 * is shown as a toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.hideWaitDialog();
			AbsSdk.SdkResult result;
			switch (msg.what) {
			case 170:
				mlistViewAdapter.notifyDataSetChanged();
				break;
			case 172:
				break;
			default:
				// Codes with no case below, such as 135 from postFav and postHide, only get the
				// dialog hidden and the error toast on failure.
				result = (AbsSdk.SdkResult) msg.obj;
				if (result.ret == HTTP_OK) {
					switch (msg.what) {
					case 121:
						// Replaces the entry passed in by DynamicActivity with the fully fetched
						// one, then rebinds the header.
						mDynamicInfo = (DynamicItemInfo) ((AbsSdk.SdkResult) msg.obj).object;
						setDes();
						if (mDynamicInfo.images.size() > 0) {
							boolean showImage = (mDynamicInfo.images.size() > 0);
							// Slot 0 shows whenever there is an image. Slots 1 and 2 need more
							// than 1 and 2 images, and slot 3 needs exactly 4. With 3 images,
							// slots 0-2 show; with 6, slots 0-2 show plus the "more" label.
							mHold.images.getChildAt(1).setVisibility(
									(mDynamicInfo.images.size() > 1 ? View.VISIBLE
											: View.GONE));
							mHold.images.getChildAt(2).setVisibility(
									(mDynamicInfo.images.size() > 2 ? View.VISIBLE
											: View.GONE));
							mHold.images
									.getChildAt(3)
									.setVisibility(
											(mDynamicInfo.images.size() == 4 ? View.VISIBLE
													: View.GONE));
							if (showImage) {
								boolean canShowMore = (showImage && mDynamicInfo.images
										.size() > 4);
								((View) mHold.imagesMore)
										.setVisibility(canShowMore ? View.VISIBLE
												: View.GONE);
								// True when the entry has no bitmaps in imageBmps; the flag is
								// passed to loadImages with a size of 60.
								boolean isNet = (mDynamicInfo.imageBmps.size() == 0);
								WholeImageActivity.Thumbnail.loadImages(
										DynamicHomePageActivity.this,
										mHold.images, mDynamicInfo.images,
										mDynamicInfo.imageBmps, 60, isNet);
							}
							boolean showMore = (showImage && mDynamicInfo.images
									.size() > 4);
							((View) mHold.imagesMore)
									.setVisibility(showMore ? View.VISIBLE
											: View.GONE);
							if (showMore) {
								// Three thumbnails are visible when there are more than four
								// images, so the label counts the rest, e.g. 7 images give "+4".
								mHold.imagesMore.setText("+"
										+ String.valueOf(mDynamicInfo.images
												.size() - 3));
								mHold.imagesMore
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												WholeImageActivity.Thumbnail
														.ViewNetImages(
																mDynamicInfo
																		.getBigImages(),
																3);
											}
										});
							}
						} else {
							((View) mHold.images.getParent())
									.setVisibility(View.GONE);
						}
						break;
					// A comment page finished: the footer returns to its idle text and the header
					// is rebound.
					case 122:
						loading(false);
						setDes();
						break;
					case 134:
						mDynamicInfo.likeList = "我"
								+ (mDynamicInfo.likeList.length() == 0 ? "觉得这挺赞的"
										: "和") + mDynamicInfo.likeList;
						mDynamicInfo.liked = 1;
						setDes();
						// Result 134 tells the calling screen that the entry was liked.
						setResult(134);
						break;
					case 136:
						setResult(136);
						finish();
						break;
					}
				} else {
					// On failure only the comment-page code needs cleanup, so the footer can be
					// tapped again.
					switch (msg.what) {
					case 122:
						loading(false);
						break;
					}
					// getErrorCode parses the result and may throw JSONException, which is only
					// logged.
					try {
						Toast.makeText(DynamicHomePageActivity.this,
								DynamicMgr.getErrorCode(result),
								Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						Log.i(TAG, e.toString());
					}
				}
				break;
			}

		}

	};

	/**
	 * Fetches the full entry by id with the session id and posts it as 121. An exception is only
	 * logged and no message is sent, so the header keeps showing the entry passed in.
	 */
	private void getDynamicContent() {
		new Thread() {
			public void run() {
				String sid = GlobalUserInfo.getSessionID();
				DynamicSdk dynamicSdk = new DynamicSdk();
				try {
					AbsSdk.SdkResult retLogin = dynamicSdk.getDynamicContentOpt(sid,
							mDynamicInfo.id);
					sendMessage(121, retLogin);
				} catch (Exception e) {
					Log.e(TAG, "getDynamicContent " + e.toString());
				}
			}
		}.start();
	}

	/**
	 * The wait dialog shown here is hidden when mHandler receives 134.
	 */
	private void postPrise() {
		Utils.showWaitDialog(getString(R.string.txt_wait), this);
		new Thread() {
			public void run() {
				DynamicSdk dynamicSdk = new DynamicSdk();
				AbsSdk.SdkResult reslult = dynamicSdk.postDynamicPrise(
						mDynamicInfo.uid, mDynamicInfo.id);
				sendMessage(134, reslult);
			}
		}.start();
	}

	/**
	 * Asks for confirmation first. Only the positive button shows the wait dialog and sends the
	 * delete request, whose result arrives as 136 and closes the screen.
	 */
	private void postDeleteFeed() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dynamic_isdelete_comment))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getString(R.string.txt_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Utils.showWaitDialog(
										getString(R.string.txt_wait),
										DynamicHomePageActivity.this);
								new Thread() {
									public void run() {
										String sid = GlobalUserInfo
												.getSessionID();
										DynamicSdk dynamicSdk = new DynamicSdk();
										AbsSdk.SdkResult result = dynamicSdk
												.postDynamicDelete(sid,
														mDynamicInfo.id);
										sendMessage(136,
												result);
									}
								}.start();
							}
						})
				.setNegativeButton(getString(R.string.txt_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Sends the current storaged flag so the server knows which way to toggle. On success the flag
	 * is flipped 0 to 1 or 1 to 0 and the entry is saved to DynamicDB, so the next menu shows the
	 * opposite label. The result goes out as 135, which only hides the dialog or shows an error.
	 */
	private void postFav() {
		Utils.showWaitDialog(getString(R.string.txt_wait), this);
		new Thread() {
			public void run() {
				String sid = GlobalUserInfo.getSessionID();
				DynamicSdk dynamicSdk = new DynamicSdk();
				AbsSdk.SdkResult result = dynamicSdk.postDynamicFav(sid,
						mDynamicInfo.storaged, mDynamicInfo.id);
				if (result.ret == HttpToolkit.SERVER_SUCCESS) {
					mDynamicInfo.storaged = (mDynamicInfo.storaged == 0 ? 1 : 0);
					DynamicDB.instance().insertDynamic(mDynamicInfo, false);
				}
				sendMessage(135, result);
			}
		}.start();
	}

	/**
	 * Same pattern as postFav, using the hided flag.
	 */
	private void postHide() {
		Utils.showWaitDialog(getString(R.string.txt_wait), this);
		new Thread() {
			public void run() {
				DynamicSdk dynamicSdk = new DynamicSdk();
				AbsSdk.SdkResult result = dynamicSdk.postDynamicHide(
						mDynamicInfo.id, mDynamicInfo.hided);
				if (result.ret == HttpToolkit.SERVER_SUCCESS) {
					mDynamicInfo.hided = (mDynamicInfo.hided == 1 ? 0 : 1);
					DynamicDB.instance().insertDynamic(mDynamicInfo, false);
				}
				sendMessage(135, result);
			}
		}.start();
	}

	/**
	 * Rebinds the header views from mDynamicInfo through DynamicListItemUI.init and reattaches the
	 * button bar. The last-comment preview is hidden because the comments are listed below. The
	 * "查看详情" ("view details") link is shown only for typeId "5" or "7".
	 */
	private void setDes() {
		mDynamicListItemUI.init(mHold, mDynamicInfo, this, false, mHandler,
				null);
		initBar(mHold.btnsBar, mDynamicInfo);
		mHold.commentLast.setVisibility(View.GONE);
		mDynamicListItemUI.linkiFy(mHold.content);
		mDynamicListItemUI.linkiFy(mHold.likeCount);
		mHold.viewOpt.setVisibility((mDynamicInfo.typeId.equals("7")||mDynamicInfo.typeId.equals("5")) ? View.VISIBLE : View.GONE);
		mHold.viewOpt.setText("查看详情");
		mHold.viewOpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// With no active network a network dialog is shown. Otherwise a web URL is
					// built from typeId and applicationId. A non-numeric value throws in
					// Integer.valueOf or Long.valueOf and is only logged by the catch below.
					if(HttpToolkit.getActiveNetWorkName(DynamicHomePageActivity.this) == null){
						Utils.DialogNetWork(DynamicHomePageActivity.this);
					}else{
						int typeId = Integer.valueOf(mDynamicInfo.typeId);
						long activityId =  Long.valueOf(mDynamicInfo.applicationId);
						String requestUrl = GlobalUserInfo.webReqestUrl(typeId,
								activityId,2);
						Intent intent = new Intent(DynamicHomePageActivity.this,
								WebViewActivity.class);
						intent.putExtra(WebViewActivity.EXTARS_WEBVIEW_URL,
								requestUrl);
						startActivity(intent);
					}
					
				}catch(Exception e){
					Log.e(TAG, String.valueOf(e.getMessage()));
				}
			}
		});
	}

	/**
	 * Binds one listener to the five bar buttons and dispatches on the view id. The homepage
	 * button opens MyHomePageActivity for the current user, or UserInfoActivity with name and id
	 * for anyone else.
	 */
	private void initBar(View view, final DynamicItemInfo info) {
		ImageView txtHomepage = (ImageView) view
				.findViewById(R.id.btn_homepage);
		ImageView txtComment = (ImageView) view.findViewById(R.id.btn_comment);
		ImageView txtPrise = (ImageView) view.findViewById(R.id.btn_prise);
		ImageView txtResend = (ImageView) view.findViewById(R.id.btn_resend);
		ImageView txtMore = (ImageView) view.findViewById(R.id.btn_more);
		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(DynamicHomePageActivity.this,
						DynamicCommentActivity.class);
				switch (v.getId()) {
				case R.id.btn_homepage:
					// 跳转至主页
					if (info.uid == Long.valueOf(GlobalUserInfo.getUID())) {
						Intent iHome = new Intent(
								DynamicHomePageActivity.this,
								MyHomePageActivity.class);
						DynamicHomePageActivity.this.startActivity(iHome);
					} else {
						Intent homePageIntent = new Intent(
								DynamicHomePageActivity.this,
								UserInfoActivity.class);
						homePageIntent.putExtra("user_name", info.realname);
						homePageIntent.putExtra("user_id", info.uid);
						startActivity(homePageIntent);
					}
					break;
				case R.id.btn_more:
					// Only the author's own entry gets "删除" (delete) in the menu. The switch maps
					// index 0 to favourite, 1 to hide and 2 to delete, so the array order must
					// match it.
					boolean isMy = GlobalUserInfo.getUID().equals(
							String.valueOf(info.uid));
					String hide, fav;
					// Labels follow the current state: "收藏"/"取消收藏" (favourite/unfavourite) and
					// "隐藏"/"取消隐藏" (hide/unhide).
					fav = info.storaged == 0 ? "收藏" : "取消收藏";
					hide = info.hided == 0 ? "隐藏" : "取消隐藏";
					String[] itemsMy = { fav, hide, "删除" };
					String[] itemsOther = { fav, hide };
					android.content.DialogInterface.OnClickListener l = new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int index) {
							switch (index) {
							case 0:
								postFav();
								break;
							case 1:
								postHide();
								break;
							case 2:
								postDeleteFeed();
								break;
							}
						}
					};
					String[] ss = isMy ? itemsMy : itemsOther;
					new AlertDialog.Builder(DynamicHomePageActivity.this)
							.setItems(ss,l).show();
					break;
				// Starts DynamicCommentActivity with only the retweet action set; no extras are
				// put on the intent.
				case R.id.btn_resend:
					mDynamicInfo = info;
					i.setAction("action_retweet");
					startActivity(i);
					break;
				case R.id.btn_comment:
					switichTitleVisible();
					break;
				case R.id.btn_prise:
					postPrise();
					break;
				}
			}

		};
		// The two blocks below both set up btn_prise. The later setEnabled(info.liked == 0)
		// decides the final state, so the button is clickable only while the entry is not liked.
		if (info.liked == 1) {
			view.findViewById(R.id.btn_prise).setEnabled(false);
		} else {
			view.findViewById(R.id.btn_prise).setOnClickListener(listener);
			view.findViewById(R.id.btn_prise).setEnabled(true);
		}
		txtMore.setOnClickListener(listener);
		txtResend.setOnClickListener(listener);
		txtHomepage.setOnClickListener(listener);
		txtComment.setOnClickListener(listener);
		txtPrise.setEnabled(info.liked == 0);
		txtPrise.setOnClickListener(listener);
	}

	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.message_send_btn:
			// Hands the text to DynamicPoster. The reply target is the selected comment's id, or
			// null for a comment on the entry itself.
			DynamicPoster dp = new DynamicPoster(this,
					System.currentTimeMillis());
			dp.mDynamicPostInfo.setParamReply(mDynamicInfo.id,
					mCommentInfo == null ? null : mCommentInfo.id);
			dp.postReply(mTxtCommentEdit.getText().toString());
			// Adds a pending row immediately. Its id is the poster's draft id, which the broadcast
			// receiver later matches by COMMENT_ID to remove it.
			CommentItemInfo cinfo = new CommentItemInfo();
			cinfo.sendStatus = CommentItemInfo.SEND_PROCESS;
			cinfo.uid = Long.valueOf(GlobalUserInfo.getUID());
			cinfo.date = DynamicItemInfo.getTime(System.currentTimeMillis());
			cinfo.content = mTxtCommentEdit.getText().toString();
			cinfo.realName = GlobalUserInfo.getName();
			cinfo.id = String.valueOf(dp.mDynamicPostInfo.getDraftID());
			mlistViewAdapter.mItems.add(cinfo);
			mlistViewAdapter.notifyDataSetChanged();
			// Clears the reply target and the text. The empty text also disables the send button
			// through the TextWatcher.
			mCommentInfo = null;
			mTxtCommentEdit.setText("");
			break;
		case R.id.btn_resend:
			Intent ir = new Intent(this, DynamicCommentActivity.class);
			ir.setAction("action_retweet");
			this.startActivityForResult(ir, 131);
			break;
		case R.id.friend_at: {
			startAddAtActivity();
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult" + requestCode);
		if (resultCode == RESULT_OK) {
			String name = data.getStringExtra("name");
			switch (requestCode) {
			case REQUEST_PICK: // @
			{
				mTxtCommentEdit.append(name);
				break;
			}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dynamic_home_page);

		// The entry arrives through a static field of DynamicActivity, not through the intent.
		mDynamicInfo = DynamicActivity.mDynamicItemInfo;

		mContent = (ViewGroup) findViewById(R.id.dynamic_info);

		mHold = mDynamicListItemUI.createHold(mContent, this);

		// The thumbnail container starts hidden; setTitleVisible shows it only when the header is
		// expanded and the entry has images.
		mHold.images.setVisibility(View.VISIBLE);
		((View) mHold.images.getParent()).setVisibility(View.GONE);
		mCommentArea = (ViewGroup) findViewById(R.id.sending_area);

		getDynamicContent();
		mlistView = ((ListView) findViewById(R.id.list_comment));
		mFooterView = View.inflate(this, R.layout.dynamic_list_footer, null);
		mHeaderView = View.inflate(this, R.layout.dynamic_list_header, null);
		// Footer and header are added while the list has no adapter, as older ListView versions
		// require. This is why mAddHandler adds the header only before setAdapter.
		mlistView.addFooterView(mFooterView, null, false);
		mArrow = (ImageView) mHeaderView.findViewById(R.id.arrow);
		mHeaderTitle = (TextView) mHeaderView.findViewById(R.id.dynamic_title);
		mHeaderExif = (TextView) mHeaderView.findViewById(R.id.dynamic_exif);

		// The header loads with flag "next" from the first row's createTime, and the footer with
		// "pre" from the last row's.
		mHeaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				loadDataByPage("next");
			}
		});
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				loadDataByPage("pre");
			}
		});
		mlistViewAdapter = new CommentListAdapter();
		// Adapter positions exclude the header, so its count is subtracted. Tapping one's own
		// comment does nothing. Any other comment opens the comment area and prefills an @mention
		// of its author.
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mCommentInfo = ((DynamicDB.CommentInfo) mlistViewAdapter
						.getItem(arg2 - mlistView.getHeaderViewsCount()));
				if (!String.valueOf(mCommentInfo.uid).equals(
						GlobalUserInfo.getUID())) {
					if (mCommentArea.getVisibility() == View.GONE) {
						switichTitleVisible();
					}
					mTxtCommentEdit.setText("");
					addAt(mCommentInfo.uid, mCommentInfo.realName);
					mTxtCommentEdit.requestFocus();
				}
			}
		});

		setOnScrollListener();
		// The first load uses startID 0 because the adapter is still empty, and goes through the
		// prepend path that attaches the adapter.
		loadDataByPage("next");
		Log.i(TAG, "oncreate");
		// Touching the header avatar toggles the expanded header. Returning false lets other
		// handlers still receive the event.
		mHold.avatar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					switichTitleVisible();
					break;
				}
				return false;
			}
		});

		initCommentArea();
		// The same receiver is registered once per action and unregistered in onDestroy.
		mDynamicBroadcastReceiver
				.registerAction(NotifyProgress.ACTION_COMMENT_FAIL);
		mDynamicBroadcastReceiver
				.registerAction(NotifyProgress.ACTION_COMMENT_SUCCEED);
		// Starts collapsed: one line of content, images and button bar hidden.
		setTitleVisible(true);
	}

	/**
	 * When the button bar is visible it passes true and collapses the header; otherwise it expands
	 * it.
	 */
	private void switichTitleVisible() {
		setTitleVisible(mHold.btnsBar.getVisibility() == View.VISIBLE);
	}

	private void setTitleVisible(boolean isVisible) {
		// isVisible true means collapsed: 1 line, images hidden, plain avatar frame, bar gone.
		// False expands to up to 100 lines. The image container is only touched when the entry has
		// images, so an entry without images stays hidden.
		mHold.content.setMaxLines(isVisible ? 1 : 100);
		if (mDynamicInfo.images.size() > 0) {
			((View) mHold.images.getParent())
					.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		}

		View vp = ((View) mHold.avatar.getParent());
		vp.setBackgroundResource(isVisible ? R.drawable.dynamic_avatar_frame
				: R.drawable.dynamic_avatar_frame_down);
		mHold.btnsBar.setVisibility(isVisible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Send starts disabled and the TextWatcher enables it only while the text is non-empty.
	 */
	private void initCommentArea() {
		mCommentArea.findViewById(R.id.friend_at).setOnClickListener(this);
		mSend = mCommentArea.findViewById(R.id.message_send_btn);
		mSend.setOnClickListener(this);
		mTxtCommentEdit = (TextView) mCommentArea
				.findViewById(R.id.message_content);
		mTxtCommentEdit.setOnClickListener(this);
		mSend.setEnabled(false);
		mTxtCommentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i(TAG, s + "-" + start + "-" + before + "-" + count);
				if (s.length() == 0) {
					mSend.setEnabled(false);
				} else {
					if (!mSend.isEnabled()) {
						mSend.setEnabled(true);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
		});
		((View) mTxtCommentEdit.getParent()).requestFocus();
	}

	private void addAt(long id, String name) {

		// Appends the mention token built by DynamicSearchActivity.addUser, followed by a space
		// that separates it from what is typed next.
		String simple = DynamicSearchActivity.addUser(id, name);
		mTxtCommentEdit.append(simple + " ");
	}

	private void startAddAtActivity() {
		Intent i = new Intent(this, DynamicSearchActivity.class);
		startActivityForResult(i, REQUEST_PICK);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the two registerAction calls in onCreate.
		unregisterReceiver(mDynamicBroadcastReceiver);
		mBitmapMemoryMgr.releaseAllMemory();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Pull-to-refresh over the list header. Touch scrolling reports the pull state through
	 * onScrollTop. Releasing while the header is flush at the top loads a page, and flinging onto
	 * the header snaps past it.
	 */
	protected void setOnScrollListener() {
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int mScrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				// Only a fling counts as scrolling, so rows are refreshed when touch scrolling
				// starts or when scrolling stops.
				boolean isScrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
				// No header means the last page was shorter than 20 rows, so pull-to-refresh is
				// switched off.
				if (mlistView.getHeaderViewsCount() == 0) {
					return;
				}
				if ((mlistViewAdapter != null) && (!isScrolling)) {
					mlistViewAdapter.notifyDataSetChanged();
				}
				if (mIsNeedRefresh) {
					loadDataByPage("next");
				}
				// When the header is still visible after a scroll and no reload was triggered,
				// selecting row 1 hides it again.
				if (isFirstItemVisible) {
					view.setSelection(1);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Cleared on every scroll so that only a drag ending with the header exactly at
				// top 0 triggers a reload.
				mIsNeedRefresh = false;
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					onScrollBottom();
				}
				isFirstItemVisible = (firstVisibleItem == 0);
				switch (mScrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// The header flush at top 0 means the "release" state (arrow turned to 180). A
					// partly visible header means the "pull" state (arrow back to 0).
					if (view.getChildAt(0) != null) {
						if ((isFirstItemVisible)
								&& (view.getChildAt(0).getTop() == 0)) {
							mIsNeedRefresh = true;
							onScrollTop(true);
						} else if (isFirstItemVisible) {
							onScrollTop(false);
						}
					}
					break;
				// A fling that reaches the header is snapped back to the first comment.
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					if ((firstVisibleItem == 0)
							&& (mlistView.getHeaderViewsCount() != 0)) {
						view.setSelection(1);
					}
					break;
				case 0:
					break;
				}
			}
		});
	}

	/**
	 * Rotates about the arrow's centre. setFillAfter keeps the end angle after 200 ms, and mDegree
	 * records it for the next check.
	 */
	private void rotate(int f, int t) {
		RotateAnimation anim = new RotateAnimation(f, t, mArrow.getWidth() / 2,
				mArrow.getHeight() / 2);
		anim.setFillAfter(true);
		anim.setDuration(200L);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		mArrow.startAnimation(anim);
		mDegree = t;
	}

	private void onScrollBottom() {
	}

	private void setTime(String title, String exif) {
		mHeaderTitle.setText(title);
		mHeaderExif.setText(exif);
	}

	/**
	 * Ignored while a page is loading. The label is "松开" (release) or "下拉" (pull down), and the
	 * subtitle adds the current time formatted as yyyy-MM-dd HH:mm.
	 */
	private void onScrollTop(boolean topeast) {
		if (!mIsLoading) {
			if (topeast) {
				if (mDegree == 0) {
					rotate(0, 180);
				}
				setTime("松开",
						getString(R.string.dynamic_refresh_last_time)
								+ DynamicItemInfo.getTimeFormat(
										"yyyy-MM-dd HH:mm",
										System.currentTimeMillis()));
			} else {
				if (mDegree == 180) {
					rotate(180, 0);
				}
				setTime("下拉",
						getString(R.string.dynamic_refresh_last_time)
								+ DynamicItemInfo.getTimeFormat(
										"yyyy-MM-dd HH:mm",
										System.currentTimeMillis()));
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown");
		boolean ret = false;
		// Back finishes at once. A result set earlier, such as 134 or 131, is still delivered
		// because finish keeps the last setResult.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Written on the main thread and cleared by the loader thread, so it is volatile. It keeps to
	 * one page request at a time.
	 */
	private volatile boolean mIsLoading = false;

	/**
	 * While loading, the footer shows the loading text and spinner and is disabled so it cannot
	 * start another load. Stopping restores the refresh text and shows the arrow.
	 */
	private void loading(boolean start) {
		if (start) {
			((TextView) mFooterView.findViewById(R.id.dynamic_title))
					.setText(getString(R.string.dynamic_loading));
			mFooterView.findViewById(R.id.dynamic_loading)
					.setVisibility(View.VISIBLE);
		} else {
			((TextView) mFooterView.findViewById(R.id.dynamic_title))
					.setText(getString(R.string.dynamic_refresh));
			mFooterView.findViewById(R.id.dynamic_loading)
					.setVisibility(View.INVISIBLE);
			mArrow.setVisibility(View.VISIBLE);
		}
		mFooterView.setEnabled(!start);
	}

	/**
	 * The cursor is the last row's createTime for "pre" and the first row's for "next", or 0 on an
	 * empty list. Each request asks for 20 comments.
	 */
	private void loadDataByPage(final String loadFlag) {
		if (!mIsLoading) {
			mIsLoading = true;
			loading(true);
			final String startID = String
					.valueOf(loadFlag.equals("pre") ? mlistViewAdapter
							.getLastID() : mlistViewAdapter
							.getFirstID());
			new Thread() {
				public synchronized void run() {
					ArrayList<CommentItemInfo> items = new ArrayList<CommentItemInfo>();
					Log.i(TAG, "loaddata startID" + startID);
					Log.i(TAG, "getcomment 1");
					DynamicSdk dynamicSdk = new DynamicSdk();
					AbsSdk.SdkResult sr = dynamicSdk.getDynamicComment(
							20, loadFlag,
							startID, mDynamicInfo.id);
					Log.i(TAG, "getcomment 2");
					// Rows are parsed only for a 200 response. A parse error is logged and the
					// whole page is dropped, because the adapter receives items only after the
					// loop ends.
					if (sr.ret == 200) {
						try {
							JSONArray jArray = new JSONArray(sr.response);
							Log.i(TAG, "JSONOBJECT" + jArray.length()
									+ jArray.toString());
							Log.i(TAG, "getcomment 3");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject info = jArray.getJSONObject(i);
								CommentItemInfo dinfo = new CommentItemInfo();
								dinfo.id = info.optString("id");
								dinfo.createTime = info
										.optLong("created_at");
								JSONObject userJson = info
										.optJSONObject("user");
								if (userJson != null) {
									dinfo.uid = userJson
											.optLong("id");
									dinfo.realName = userJson
											.optString("name");
									dinfo.avatar = userJson
											.optString("avatar");
								}
								dinfo.content = info.optString("text");
								// decodeAT rewrites the text using the mention data in the same
								// JSON object.
								dinfo.content = DynamicItemInfo.decodeAT(
										info, dinfo.content);
								dinfo.date = DynamicItemInfo
										.getTime(dinfo.createTime / 10);
								dinfo.client = info
										.optString("source_name");
								items.add(dinfo);
							}
							// "pre" pages are appended and other pages prepended, both through the
							// adapter's handler on the main thread.
							if (loadFlag.equals("pre")) {
								mlistViewAdapter.addItems(items);
							} else {
								mlistViewAdapter.addItemsAtFront(items);
							}
							Log.i(TAG, "getcomment 4");
						} catch (Exception e) {
							Log.e(TAG, "loadData" + e.toString());
						}
					}
					// 122 is posted whether or not the request succeeded, so the footer is always
					// reset.
					sendMessage(122, sr);
					mIsLoading = false;
				}
			}.start();
		}
	}

	/**
	 * Wraps a result in a Message for mHandler, so worker threads never touch views themselves.
	 */
	private void sendMessage(int what, AbsSdk.SdkResult result) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = result;
		mHandler.sendMessage(msg);
	}

	/**
	 * Backs the comment list. mItems is only changed on the main thread: by mAddHandler, by the
	 * send button and by the broadcast receiver.
	 */
	public class CommentListAdapter extends BaseAdapter {
		private ArrayList<CommentItemInfo> mItems;
		/**
		 * what 0 appends a page and scrolls to the end; what 1 prepends a page and keeps the
		 * earlier rows in place.
		 */
		private Handler mAddHandler = new Handler() {
			public synchronized void handleMessage(Message msg) {
				ArrayList<CommentItemInfo> items = (ArrayList<CommentItemInfo>) msg.obj;

				switch (msg.what) {
				case 0:
					mItems.addAll(items);
					mlistView.setSelection(mItems.size()
							- mlistView.getHeaderViewsCount());
					break;
				case 1:

					// A page shorter than 20 means there is nothing more in that direction, so the
					// header is removed. With a full page the header is added only while no
					// adapter is set, and gets the older-page label. For example, a first page of
					// 7 rows leaves no header, and onScrollStateChanged then stops early.
					if (items.size() < 20) {
						if (mlistView.getHeaderViewsCount() > 0) {
							mlistView.removeHeaderView(mHeaderView);
						}
					} else {
						if (mlistView.getAdapter() == null) {
							mlistView
									.addHeaderView(mHeaderView, null, false);
						}
						((TextView) mHeaderView
								.findViewById(R.id.dynamic_title))
								.setText(getString(R.string.dynamic_oldpage));
					}
					// The first prepended page attaches the adapter and hides the loading
					// placeholder.
					if (mlistView.getAdapter() == null) {
						mlistView.setAdapter(mlistViewAdapter);
						findViewById(R.id.loading_comments).setVisibility(
								View.GONE);
					}
					// New rows go to the front, and the selection moves by their count minus the
					// header count, e.g. 20 rows with a header select position 19.
					mItems.addAll(0, items);
					mlistView.setSelection(items.size()
							- mlistView.getHeaderViewsCount());
					break;
				}

				notifyDataSetChanged();
			}
		};

		public CommentListAdapter() {
			mItems = new ArrayList<CommentItemInfo>();
		}

		private void addItems(ArrayList<CommentItemInfo> paramArrayList) {
			Message msg = new Message();
			msg.obj = paramArrayList;
			msg.what = 0;
			mAddHandler.sendMessage(msg);
		}

		private void addItemsAtFront(ArrayList<CommentItemInfo> paramArrayList) {
			Message msg = new Message();
			msg.obj = paramArrayList;
			msg.what = 1;
			mAddHandler.sendMessage(msg);
		}

		public int getCount() {
			return mItems.size();
		}

		/**
		 * Returns createTime, not id, because the page cursor is a time; 0 when the list is empty.
		 */
		public long getLastID() {
			return mItems.size() == 0 ? 0 : mItems.get(mItems.size() - 1).createTime;
		}

		public long getFirstID() {
			return mItems.size() == 0 ? 0 : mItems.get(0).createTime;
		}

		/**
		 * Positions past the end return null, and negative positions are treated as the first row.
		 */
		public Object getItem(int position) {
			Object object = null;
			if (position > mItems.size() - 1) {
				object = null;
			} else {
				if (position < 0) {
					position = 0;
				}
				object = (Object) (mItems.get(position));
			}
			return object;
		}

		public long getItemId(int position) {
			return (long) position;
		}

		/**
		 * Removes rows whose id string matches commentID, ignoring case.
		 */
		public synchronized void deleteItem(String commentID) {
			for (int i = 0; i < mItems.size(); i++) {
				CommentItemInfo item = mItems.get(i);
				if (item.id.equalsIgnoreCase(commentID)) {
					mItems.remove(i);
				}
			}
		}

		/**
		 * Friend info, including a cached avatar bitmap, comes from the DynamicMgr singleton so
		 * that rows of the same user share it.
		 */
		private DynamicMgr.FriendInfo getFriend(long id) {
			return DynamicMgr.getInstance().getItem(id);
		}

		/**
		 * Reuses rows through a ViewHold stored as the view tag. The comment preview and button
		 * bar of the shared item layout are hidden for comment rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView" + position);
			ViewHold hold = null;
			if (convertView == null) {
				convertView = View.inflate(DynamicHomePageActivity.this,
						R.layout.dynamic_list_item, null);
				hold = new ViewHold();
				hold.avatar = ((ImageView) convertView
						.findViewById(R.id.dynamic_list_item_avatar));
				((ViewGroup) hold.avatar.getParent())
						.setBackgroundColor(Color.TRANSPARENT);
				hold.content = ((TextView) convertView
						.findViewById(R.id.dynamic_list_item_content));
				mDynamicListItemUI.linkiFy(hold.content);
				hold.likeCount = ((TextView) convertView
						.findViewById(R.id.dynamic_list_item_likecount));
				mDynamicListItemUI.linkiFy(hold.likeCount);
				hold.name = ((TextView) convertView
						.findViewById(R.id.dynamic_list_item_name));
				hold.time = ((TextView) convertView
						.findViewById(R.id.dynamic_list_item_time));

				convertView.findViewById(R.id.dynamic_list_item_comment)
						.setVisibility(View.GONE);
				convertView.findViewById(R.id.dynamic_button_bar_wrap)
						.setVisibility(View.GONE);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold) convertView.getTag();
			}
			Log.i(TAG, "HeaderViewsCount:" + position + "__"
					+ mlistView.getHeaderViewsCount());
			final CommentItemInfo itemInfo = (CommentItemInfo) getItem(position);
			// Row and text clicks behave like the list item click: the author of the comment
			// becomes the reply target, unless it is the current user.
			View.OnClickListener onReplyClick = new View.OnClickListener() {
				public void onClick(View v) {
					mCommentInfo = itemInfo;
					if (!String.valueOf(mCommentInfo.uid).equals(
							GlobalUserInfo.getUID())) {
						if (mCommentArea.getVisibility() == View.GONE) {
							switichTitleVisible();
						}
						mTxtCommentEdit.setText("");
						addAt(mCommentInfo.uid, mCommentInfo.realName);
						mTxtCommentEdit.requestFocus();
					}
				}
			};
			hold.content.setOnClickListener(onReplyClick);
			convertView.setOnClickListener(onReplyClick);
			hold.avatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (itemInfo.uid == Long.valueOf(GlobalUserInfo.getUID())) {
						Intent iHome = new Intent(
								DynamicHomePageActivity.this,
								MyHomePageActivity.class);
						startActivity(iHome);
					} else {
						Intent homePageIntent = new Intent(
								DynamicHomePageActivity.this,
								UserInfoActivity.class);
						homePageIntent.putExtra("user_name", itemInfo.realName);
						homePageIntent.putExtra("user_id", itemInfo.uid);
						startActivity(homePageIntent);
					}
				}
			});
			DynamicMgr.FriendInfo friendInfo = null;
			// A user not yet known is registered with id and name, so later rows of the same user
			// reuse one avatar bitmap.
			if (getFriend(itemInfo.uid) == null) {
				friendInfo = new DynamicMgr.FriendInfo();
				friendInfo.id = itemInfo.uid;
				friendInfo.name = itemInfo.realName;
				DynamicMgr.getInstance().addItem(friendInfo);
				Log.e(TAG, "getView friendInfo" + itemInfo.uid);
			} else {
				friendInfo = getFriend(itemInfo.uid);
				Log.i(TAG, "getView friendInfo" + itemInfo.uid);
			}
			// A pending comment is tinted blue and shows the sending text until the receiver
			// removes it.
			if (itemInfo.sendStatus == CommentItemInfo.SEND_PROCESS) {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.blue_block));
				hold.likeCount.setText(getString(R.string.dynamic_sending));
			} else {
				hold.likeCount.setText("");
				convertView.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}
			hold.name.setText(itemInfo.realName + ": ");
			hold.time.setText(itemInfo.date);
			// Shows the source icon only when the comment has a client name.
			hold.time
					.setCompoundDrawablesWithIntrinsicBounds(
							itemInfo.client.length() > 0 ? R.drawable.dynamic_list_item_from
									: 0, 0, 0, 0);
			// Content is rendered as HTML, which carries the markup produced by decodeAT.
			hold.content.setText(Html.fromHtml(itemInfo.content));
			if (friendInfo.avatarBmp != null) {
				hold.avatar.setImageBitmap(friendInfo.avatarBmp);
			} else {
				hold.avatar.setImageResource(R.drawable.ic_contact_picture);
			}
			boolean isLoaded = friendInfo.avatarBmp != null;
			if (!isLoaded) {
				// isdownloading and mAvatarLoading keep repeated getView calls from starting
				// another download for the same item or the same user. The user is released
				// when the thread ends, so an avatar that failed can be loaded again.
				if (!itemInfo.isdownloading && mAvatarLoading.add(itemInfo.uid)) {
					itemInfo.isdownloading = true;
					final DynamicMgr.FriendInfo info = friendInfo;
					Thread thread = new Thread() {
						public void run() {
							try {
								String imageurl = itemInfo.avatar;
								Log.i(TAG, "load avatar" + imageurl);
								// Reuses a bitmap if another thread already set one, then
								// compresses it at 80 and rounds the corners by 8. 170 makes
								// mHandler refresh the list; any exception is swallowed silently.
								if (info.avatarBmp == null) {
									info.avatarBmp = DynamicMgr.getInstance()
											.getAvaterBitmap(itemInfo.uid,
													imageurl);
								}
								info.avatarBmp = BitmapToolkit.compress(
										info.avatarBmp, 80);
								info.avatarBmp = BitmapToolkit.cornerBitmap(
										info.avatarBmp, 8f);
								mHandler.sendEmptyMessage(170);
							} catch (Exception e) {

							}
							// The release is posted to the main thread so that mAvatarLoading is
							// never touched from this worker.
							mHandler.post(new Runnable() {
								public void run() {
									mAvatarLoading.remove(itemInfo.uid);
								}
							});
						}
					};
					thread.start();
				}
			}

			return convertView;

		}

		/**
		 * Cached view references for one comment row.
		 */
		class ViewHold {
			ImageView avatar;
			TextView content, name, time, image, likeCount;
		}
	}

	/**
	 * A comment row that adds a send status and an avatar-download flag to DynamicDB.CommentInfo.
	 * New rows default to SEND_DONE; the send button marks local rows SEND_PROCESS.
	 */
	public static class CommentItemInfo extends DynamicDB.CommentInfo {
		public static final int SEND_DONE = 0;
		public static final int SEND_PROCESS = 1;
		public static final int SEND_FAIL = 2;
		public int sendStatus = SEND_DONE;
		public Boolean isdownloading = false;
		/**
		 * Extra keys read by the broadcast receiver for the draft id and the text of a sent
		 * comment.
		 */
		public static String COMMENT_ID = "commentID";
		public static String COMMENT_CONTENT = "commentContent";

		public CommentItemInfo() {
			super();
		}

		/**
		 * Copies seven fields from a stored comment. sendStatus stays SEND_DONE and isdownloading
		 * stays false.
		 */
		public CommentItemInfo(DynamicDB.CommentInfo info) {
			super();
			this.feedId = info.feedId;
			this.uid = info.uid;
			this.id = info.id;
			this.avatar = info.avatar;
			this.content = info.content;
			this.date = info.date;
			this.realName = info.realName;
		}

		public void log(String tag) {
			Log.i(tag, this.toString());
		}
	}

	/**
	 * Created as a field with the activity as its context. It registers itself once per action
	 * through registerAction.
	 */
	public class DynamicBroadcastReceiver extends BroadcastReceiver {

		private DynamicBroadcastReceiver mReceiver;
		private Context context;

		public DynamicBroadcastReceiver(Context c) {
			Log.v(TAG, "DynamicBroadcastReceiver");
			this.context = c;
			mReceiver = this;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is read as a long, defaulting to 0, and matched as a string against the
			// pending row's draft id.
			long commentID = intent.getLongExtra(CommentItemInfo.COMMENT_ID, 0);
			String commentContent = intent
					.getStringExtra(CommentItemInfo.COMMENT_CONTENT);
			if (intent.getAction().equals(
					NotifyProgress.ACTION_COMMENT_SUCCEED)) {
				// On success the pending row is dropped and a "pre" page is loaded to fetch the
				// stored comment. Result 131 tells the caller that a comment was added.
				mlistViewAdapter.deleteItem(String.valueOf(commentID));
				mlistViewAdapter.notifyDataSetChanged();
				loadDataByPage("pre");
				DynamicHomePageActivity.this.setResult(131);
			} else if (intent.getAction().equals(
					NotifyProgress.ACTION_COMMENT_FAIL)) {
				// On failure the pending row is dropped and the toast shows the text followed by
				// the failure message.
				mlistViewAdapter.deleteItem(String.valueOf(commentID));
				mlistViewAdapter.notifyDataSetChanged();
				Toast.makeText(
						DynamicHomePageActivity.this,
						commentContent
								+ getString(R.string.dynamic_send_fail),
						Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equals(NotifyProgress.ACTION_PROCESS)) {
			}
		}

		/**
		 * Builds a filter with one action and registers this receiver on the stored context.
		 */
		public void registerAction(String action) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			context.registerReceiver(mReceiver, filter);
		}
	}
}
