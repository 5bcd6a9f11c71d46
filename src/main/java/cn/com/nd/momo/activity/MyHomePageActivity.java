/*
 * Shows the user's own home page (name, phone number, avatar, signature, draft count) and lets
 * them refresh their profile, open the signature editor or the draft sender, and replace the
 * avatar. A refresh or avatar upload runs on a worker thread, stores the result through
 * GlobalUserInfo and posts a message to m_Handler, which updates the views on the UI thread.
 * Replacing the avatar is a chain of activity results: first camera or album, then a 1:1 crop,
 * then upload. mMyAvatarBig, built in the first step, must still be set when the crop result
 * arrives.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DraftMgr;
import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 我的主页面
 */
public class MyHomePageActivity extends Activity implements View.OnClickListener{
	private static String TAG = "MyHomePageActivity";
	/**
	 * Edge length of the small avatar. It is used as the crop output width and height and as the
	 * size passed when saving the avatar.
	 */
	public static int SIZE_FOR_MY_AVATAR = 120; //我的小头像的size
	/**
	 * Target size for the large copy that is uploaded together with the cropped small avatar.
	 */
	public static int SIZE_FOR_MY_AVATAR_BIG = 480; //我的大头像的size
	private static final int MSG_AVATAR_RET = 1;
	private static final int MSG_REFRESH_RET = 2;
	private static final int MSG_UPLOAD_SIGNATURE = 3;
	/**
	 * Request codes used by onActivityResult to tell the camera, album and crop results apart.
	 */
	private final int CAMERA_PICKED_WITH_DATA = 1;
	private final int PHOTO_PICKED_WITH_DATA = 2;
	private final int CROP_PHOTO_WITH_DATA = 3;
	/**
	 * The camera writes its photo to this name in the external storage root, and onActivityResult
	 * rebuilds the same path to read it back.
	 */
	private final String TEMP_FILE_NAME = "camera-t.jpg";

	private ImageButton mBtnRefresh;
	private ViewGroup mBtnSignature;
	private TextView mTxtSignature = null;
	private TextView mTxtDraft;
	private ViewGroup mBtnDraft;
	private ViewGroup mBtnFromCamera;
	private ViewGroup mBtnFromAlbum;
	private ImageView mImgAvatar;
	private TextView mMyName;
	private TextView mMyPhoneNumber;
	/**
	 * Set only when a camera result is handled. It is deleted after the crop result, or when
	 * loading the photo throws.
	 */
	private File mTempCameraFile = null;
	private Bitmap mMyAvatar = null;
	private Bitmap mMyAvatarBig = null;
	private ProgressDialog m_progressDlg = null;
	
	/**
	 * Shows the default prompt when the stored signature is empty. The null check covers a call
	 * made before onCreate has bound the view.
	 */
	private void setTextMySignatureFromMemory() {
		if(mTxtSignature != null){
			String strSignature = GlobalUserInfo.getMySignatureFromMemory();
			if("".equals(strSignature)){
				mTxtSignature.setText(getString(R.string.btn_my_home_page_signature_default));
			}else{
				mTxtSignature.setText(strSignature);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_home_page);
		mBtnRefresh = (ImageButton) findViewById(R.id.layout_refresh);
		mBtnRefresh.setOnClickListener(this);
		mBtnSignature = (ViewGroup) findViewById(R.id.btn_my_home_page_change_signature);
		mBtnSignature.setOnClickListener(this);
		mTxtSignature = (TextView) findViewById(R.id.txt_my_home_page_signature);
		
		DynamicDB.initInstance(this);
		mTxtDraft = (TextView) findViewById(R.id.btn_my_home_page_draft);
		mBtnDraft = (ViewGroup) findViewById(R.id.btn_my_home_page_dynamic_draft);
		mBtnDraft.setOnClickListener(this);
		mBtnFromCamera = (ViewGroup) findViewById(R.id.btn_my_home_page_from_camera);
		mBtnFromCamera.setOnClickListener(this);
		mBtnFromAlbum = (ViewGroup) findViewById(R.id.btn_my_home_page_from_album);
		mBtnFromAlbum.setOnClickListener(this);
		mImgAvatar = (ImageView) findViewById(R.id.img_my_home_page_my_photo);
		
		Bitmap img = GlobalUserInfo.getMyAvatarInMemory();
		if(img != null){			
		    // Rounds the corners of the compressed in-memory avatar. The handler applies the same
		    // treatment after a refresh or upload.
		    img = BitmapToolkit.cornerBitmap(BitmapToolkit.compress(img, 80), 8.0F);
		    mImgAvatar.setImageBitmap(img);	   
		}
		mMyName = (TextView) findViewById(R.id.txt_my_home_page_name);
		mMyName.setText(GlobalUserInfo.getName());
		mMyPhoneNumber = (TextView) findViewById(R.id.txt_my_home_page_phone_number);
		mMyPhoneNumber.setText(GlobalUserInfo.getPhoneNumber());

	}
	@Override
	protected  void onResume(){
		super.onResume();
		// Recomputed on every resume, so drafts saved on another screen show up on return.
		int nCount = DraftMgr.instance().getDraft().size();
		// Reads the colour resource as a string in "#AARRGGBB" form. substring(3) drops the '#'
		// and the alpha pair, and a new '#' is prefixed, so "#ffe0a020" becomes "#e0a020" for the
		// HTML font tag.
		String strTxt = getString(R.color.font_yellow);
		strTxt = '#'+strTxt.substring(3, strTxt.length());
		// With 3 drafts this yields <font color="#e0a020"> (3)</font>, which is appended to the
		// draft label.
		strTxt = "<font color=\"" + strTxt+"\"> ("+ nCount + ")" +"</font>";
		strTxt = getString(R.string.btn_my_home_page_photo_draft) + strTxt;
		mTxtDraft.setText(Html.fromHtml(strTxt));	
		setTextMySignatureFromMemory();
		
	}
	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from staying attached to the
		// destroyed activity's window.
		if (m_progressDlg != null && m_progressDlg.isShowing()) {
			m_progressDlg.dismiss();
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		// Every button, including signature and drafts, is blocked when there is no active
		// network; a network dialog is shown instead.
		if(HttpToolkit.getActiveNetWorkName(this)==null){
			Utils.DialogNetWork(this);
			return;
		}
		switch(v.getId()){
		case R.id.layout_refresh:
	        // 显示加载的对话框
			m_progressDlg = ProgressDialog.show(this, GlobalUserInfo.getName(),getResources().getText(R.string.msg_my_home_page_refresh));
			// Fetches the user's info, then the avatar at the URL it returns. The result is
			// reported through m_Handler.
			new Thread() {
				public void run() {
					try {
						Bitmap bmp=null;
						HttpToolkit http = new HttpToolkit(GlobalUserInfo.USER_INFO_MYSELF_URL);
						String strAvatar="";
						int nInfoRet = http.DoGet();
						if (nInfoRet == HttpToolkit.SERVER_SUCCESS) {
							JSONObject jRet=null;
							try {
								jRet = new JSONObject(http.GetResponse());
							} catch (JSONException e) {
								Log.e(TAG, String.valueOf(e.getMessage()));
							}
							if(jRet != null){
								// An empty "sign" removes the stored key rather than saving an
								// empty value. commit() then persists either change.
								String strSign = jRet.optString("sign");
								strAvatar = jRet.optString("avatar");
								if("".equals(strSign)){
									ConfigHelper.getInstance(MyHomePageActivity.this).removeKey("my_signature");
								}else{
									ConfigHelper.getInstance(MyHomePageActivity.this).saveKey("my_signature", strSign);
								}
								ConfigHelper.getInstance(MyHomePageActivity.this).commit();
							}
						}else{
							Log.e(TAG, "get signature failed return code: " + nInfoRet);
						}
						// strAvatar stays empty when the info request or JSON parse fails, so the
						// avatar download is skipped.
						if(!"".equals(strAvatar)){
							HttpToolkit http2=new HttpToolkit(strAvatar);
						    bmp = http2.DownLoadBitmap(); //get user Avatar
						}
						// A message is posted only when an avatar bitmap was downloaded. Otherwise
						// the dialog just closes with no toast.
						if (bmp != null) {
							GlobalUserInfo.saveMyAvatar(bmp, SIZE_FOR_MY_AVATAR);
							Message msg =  new Message();
							msg.what =  MSG_REFRESH_RET;
							Bundle b = new Bundle();
							b.putInt("http_ret", HttpToolkit.SERVER_SUCCESS);
							msg.setData(b);
							m_Handler.sendMessage(msg);
						}
						
					} catch (Exception ex) {
						Log.e(TAG, String.valueOf(ex.getMessage()));
					}finally{
						if(m_progressDlg != null && m_progressDlg.isShowing()){
							m_progressDlg.dismiss();
						}
					}
				}
			}.start();

		    break;
		case R.id.btn_my_home_page_change_signature:
			startActivity(new Intent(this, MyHomePageSign.class));
			break;
		case R.id.btn_my_home_page_dynamic_draft:{
			Intent iDraft = new Intent(this, DynamicSendActivity.class);
			startActivity(iDraft);
			break;
			}
		case R.id.btn_my_home_page_from_camera:{
			// Because the "output" extra points at the temp file, the photo is read from that file
			// in onActivityResult rather than from the returned intent.
			Intent localIntent  = new Intent("android.media.action.IMAGE_CAPTURE");  
			File dir = Environment.getExternalStorageDirectory();
                        File localTemp = new File(dir, TEMP_FILE_NAME);
		    Uri localUri =  Uri.fromFile(localTemp);  
            localIntent.putExtra("output", localUri);  
            localIntent.putExtra("android.intent.extra.videoQuality", 100);	   
            startActivityForResult(localIntent, CAMERA_PICKED_WITH_DATA);  
            break; 
			}
		case R.id.btn_my_home_page_from_album:{
            Intent intent = new Intent(Intent.ACTION_PICK);
            // "content://media/internal/images/media" 或者 "content://media/external/images/media"  
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);  
            break;
			}		
		}
	}
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  
    {  
        // A cancelled or failed pick, camera or crop returns here and changes nothing.
        if (resultCode != RESULT_OK) {  
            return;  
        }  
        Uri photoUri;
        if(requestCode == CAMERA_PICKED_WITH_DATA) {  
        	try{
                File sdDir = Environment.getExternalStorageDirectory();  
                String tempPicName = TEMP_FILE_NAME;  
                mTempCameraFile = new File(sdDir, tempPicName);
                // The photo is loaded rough-scaled and then compressed to the large avatar size.
                // The crop below works on the original file, not on this bitmap.
                mMyAvatarBig = BitmapToolkit.loadLocalBitmapRoughScaled(mTempCameraFile.getAbsolutePath(), 1200);
                if(mMyAvatarBig != null){
                        mMyAvatarBig = ImageIOUtil.bmpCompress(mMyAvatarBig, SIZE_FOR_MY_AVATAR_BIG, 0);
                        // The crop is started only if the photo loaded. The request asks for a 1:1
                        // crop, a SIZE_FOR_MY_AVATAR square output and the bitmap returned in the
                        // result extras.
                        photoUri = Uri.fromFile(mTempCameraFile);
                        // 对照片进行裁剪  
                        Intent intent = new Intent("com.android.camera.action.CROP");            
                        intent.setDataAndType(photoUri, "image/*");  
                        intent.putExtra("crop", "true");  
                        intent.putExtra("aspectX", 1);  
                        intent.putExtra("aspectY", 1);  
                        intent.putExtra("outputX", SIZE_FOR_MY_AVATAR);  
                        intent.putExtra("outputY", SIZE_FOR_MY_AVATAR);  
                        intent.putExtra("return-data", true);  
                        startActivityForResult(intent, CROP_PHOTO_WITH_DATA);  
                }        		
        	}catch (Exception localException){
        		Log.e(TAG, String.valueOf(localException.getMessage()));
        		if(mTempCameraFile != null){
        			mTempCameraFile.delete();
        		}         		
        	}         
        }else if(requestCode == PHOTO_PICKED_WITH_DATA) {  
        		photoUri = data.getData();
        		if(photoUri != null){
                    String path = "";
                    // Resolves the picked content URI to a file path through the DATA column. If
                    // no row is found, path stays empty.
                    String[] projection = {MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.SIZE};
                    Cursor cursor =MediaStore.Images.Media.query(getContentResolver(), photoUri, projection);
                    if (cursor != null&&cursor.moveToNext()) {
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    } 
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Crop is launched only if this large bitmap loads, so the crop result later
                    // finds mMyAvatarBig set.
                    mMyAvatarBig = ImageIOUtil.getLocalBitmap(path,SIZE_FOR_MY_AVATAR_BIG);
                    if (mMyAvatarBig!= null) {
                        // 对照片进行裁剪  
                        Intent intent = new Intent("com.android.camera.action.CROP");            
                        intent.setDataAndType(photoUri, "image/*");  
                        intent.putExtra("crop", "true");  
                        intent.putExtra("aspectX", 1);  
                        intent.putExtra("aspectY", 1);  
                        intent.putExtra("outputX", SIZE_FOR_MY_AVATAR);  
                        intent.putExtra("outputY", SIZE_FOR_MY_AVATAR);  
                        intent.putExtra("return-data", true);  
                        startActivityForResult(intent, CROP_PHOTO_WITH_DATA);  
                    }                   
        		}
        }else if(requestCode == CROP_PHOTO_WITH_DATA) {  
            // The cropped bitmap is read from the "data" extra requested with return-data.
            Bundle extras = data.getExtras();    
            mMyAvatar = null;
            if (extras != null) {    
            	  Bitmap photo = extras.getParcelable("data");
            	  if(photo != null){
            	      mMyAvatar = Bitmap.createBitmap(photo);
            	  }
            }
            // The temp camera file is no longer needed once cropping is done, whichever source was
            // used.
            if(mTempCameraFile!=null){
            	mTempCameraFile.delete();
            }
            // Upload needs both the cropped small avatar and the large copy from the earlier pick
            // step.
            if(mMyAvatar != null && mMyAvatarBig != null){
            	m_progressDlg = ProgressDialog.show(this, getResources().getText(R.string.txt_my_home_page_photo_title), getResources().getText(R.string.msg_my_home_page_photo_waiting_upload));
        		new Thread() {
        			public void run() {
        				HttpToolkit http = new HttpToolkit(GlobalUserInfo.IMAGE_URL);
        				int nRet = http.uploadMyAvatar(mMyAvatar,mMyAvatarBig);
        				// The large bitmap is recycled right after upload and the field cleared,
        				// so each new upload needs a fresh pick.
        				mMyAvatarBig.recycle();
        				mMyAvatarBig = null;
        				if(nRet == HttpToolkit.SERVER_SUCCESS){
        				    // Saved only on success. The handler then reads this saved avatar back
        				    // from GlobalUserInfo to redraw the view.
        				    GlobalUserInfo.saveMyAvatar(mMyAvatar, SIZE_FOR_MY_AVATAR);
        				}
       		            // The message is posted whatever the outcome, so the handler shows either
       		            // the success or the failure toast.
       		            Message msg =  new Message();
			            msg.what =  MSG_AVATAR_RET;
			            Bundle b = new Bundle();
			            b.putInt("http_ret", nRet);
			            msg.setData(b);
			            m_Handler.sendMessage(msg);
				        if (m_progressDlg.isShowing()) {
					        m_progressDlg.dismiss();
				        }
        			}
        		}.start();
            }
        }else if(mTempCameraFile != null){
        	mTempCameraFile.delete();        	
        }
    }  
	/**
	 * Created during activity construction on the main thread, so it runs on the UI thread. The
	 * worker threads post to it to touch views safely.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every sender puts its HTTP status under "http_ret". Each case compares it to
			// SERVER_SUCCESS.
			int nRet = msg.getData().getInt("http_ret");
			switch (msg.what) {
			case MSG_UPLOAD_SIGNATURE:
				if(nRet == HttpToolkit.SERVER_SUCCESS){
                    setTextMySignatureFromMemory();
                    Utils.displayToast(MyHomePageActivity.this, getString(R.string.msg_my_home_page_refresh_signature_success), Toast.LENGTH_SHORT);
				}else {
					Utils.displayToast(MyHomePageActivity.this, getString(R.string.msg_my_home_page_refresh_signature_failed), Toast.LENGTH_SHORT);
				}
			    break;
			case MSG_AVATAR_RET:
				if(nRet == HttpToolkit.SERVER_SUCCESS){                     
				    Bitmap img = GlobalUserInfo.getMyAvatarInMemory();
                    img = BitmapToolkit.cornerBitmap(BitmapToolkit.compress(img, 80), 8.0F);
                    mImgAvatar.setImageBitmap(img);
                    Utils.displayToast(MyHomePageActivity.this, getString(R.string.msg_my_home_page_photo_upload_success), Toast.LENGTH_SHORT);
				}else {
					Utils.displayToast(MyHomePageActivity.this, getString(R.string.msg_my_home_page_photo_upload_failed), Toast.LENGTH_SHORT);
				}
				break;
			case MSG_REFRESH_RET:
				if(nRet == HttpToolkit.SERVER_SUCCESS){                     
				    // The avatar was saved by the refresh thread before the message was posted, so
				    // it is read back from memory here.
				    Bitmap img = GlobalUserInfo.getMyAvatarInMemory();
                    img = BitmapToolkit.cornerBitmap(BitmapToolkit.compress(img, 80), 8.0F);
                    mImgAvatar.setImageBitmap(img);
			        Utils.displayToast(MyHomePageActivity.this, getString(R.string.msg_my_home_page_refresh_done), Toast.LENGTH_SHORT);
			        // The refresh thread stored the new signature before posting, so it is re-read
			        // and shown, falling back to the default prompt when empty.
			        String strSignature = GlobalUserInfo.getMySignatureFromMemory();
			        if("".equals(strSignature)){
			        	 mTxtSignature.setText(getString(R.string.btn_my_home_page_signature_default));
			        }else{
			             mTxtSignature.setText(strSignature);
			        }
				}else {
					Utils.displayToast(MyHomePageActivity.this, getString(R.string.msg_my_home_page_refresh_failed), Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	};
}
