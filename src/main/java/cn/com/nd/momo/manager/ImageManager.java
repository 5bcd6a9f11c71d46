/*
 * Stores avatar images as rows of the "image" table in the shared database from
 * MyDatabaseHelper.getInstance(), either as raw bytes or as a URL. It also moves them between the
 * device and the server over HTTP. A row added by URL has no bytes until SetImageData fills them,
 * and GetDownloadImageList finds such rows through the contact table. UploadImagesToServer reads
 * rows that have bytes but no server URL, uploads each one through HttpToolkit, and writes the
 * returned URL back through SetImageUrl. Every request URL gets the session id appended by
 * FormatMoMoUrl.
 */
package cn.com.nd.momo.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.model.Image;
import cn.com.nd.momo.util.HttpToolkit;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageManager
{
	private static final String TAG="ImageManager";
	/**
	 * 保存的Image至的数据表
	 */
	private static final String IMAGE_TABLE_NAME = "image";
	/**
	 * Holds no state; each method fetches the database from MyDatabaseHelper when it runs.
	 */
	public ImageManager()
	{
		
	}
	/**
	 * 添加头像;
	 * @param imageData
	 */
	public long addImage(byte[] imageData)
	{
		Image image = new Image();
		image.setImage(imageData);
		
		return addImage(image,false);
	}
	
	/**
	 * Stores only the URL, with the image set to NULL and create_state set to 0; the bytes come
	 * later through SetImageData.
	 */
	public long SyncAddImage(String url){
		Image image = new Image();
		image.setUrl(url);
		return addImage(image,true);
	}
	
	/**
	 * 添加头像;
	 * 
	 * @param image
	 */
	public long addImage(Image image,boolean bSync)
	{
		// A null image returns -1, the same value SQLiteDatabase.insert gives on failure, so
		// callers check one sentinel.
		if(image == null)
			return -1;
		ContentValues values = new ContentValues();
		// bSync decides which of url or image holds the data, and the other is set to NULL
		// explicitly; create_state is written only on the URL path.
		if(bSync)
		{
			values.put("url", image.getUrl());
			values.putNull("image");
			values.put("create_state", 0);
		}
		else
		{
			values.putNull("url");
			values.put("image", image.getImage());
		}
		Calendar Cal = Calendar.getInstance();
		long timeStamp = Cal.getTimeInMillis();// 毫秒时间戳
		values.put("delete_state", 0);
		values.put("update_state", 0);
		values.put("last_update", timeStamp);
		// Returns the new row id, with "image_id" passed as the column that may be set to NULL if
		// values were empty.
		return MyDatabaseHelper.getInstance().insert(IMAGE_TABLE_NAME, "image_id",
				values);

	}
	
	/**
	 * 修改用户头像;
	 */
	public boolean updateImage(long id,byte[] image)
	{
		// Ids of zero or below are rejected without touching the database.
		if(id<=0)
			return false;
		ContentValues values = new ContentValues();
		// Clears the URL and sets update_state to 1, marking the row as locally changed; a null
		// array stores SQL NULL in image.
		values.putNull("url");
		values.put("update_state",1);
		if(image==null)
			values.putNull("image");
		else
		values.put("image", image);
		SQLiteDatabase 	mDB = MyDatabaseHelper.getInstance();
		int updaterows = mDB.update(IMAGE_TABLE_NAME, values, "image_id="+Long.toString(id), null);
		// True only when a row with this id existed.
		return updaterows>0;
	}
	
	/**
	 * 同步修改用户头像属性(URL拷贝的是原始信息)
	 */
	public boolean SyncUpdateImage(long nAvatarID,String strUrl)
	{
		// Does the reverse of updateImage: stores the server URL, drops the bytes and resets all
		// three state flags to 0. It returns true whether or not a row matched.
		Calendar Cal = Calendar.getInstance();
		long timeStamp = Cal.getTimeInMillis();// 毫秒时间戳
		ContentValues values = new ContentValues();
		if(strUrl == null)
			values.putNull("url");
		else
			values.put("url",strUrl);
		values.putNull("image");
		values.put("last_update",timeStamp );
		values.put("create_state", 0);
		values.put("update_state", 0);
		values.put("delete_state", 0);
		SQLiteDatabase 	mDB = MyDatabaseHelper.getInstance();
		mDB.update(IMAGE_TABLE_NAME, values, "image_id="+nAvatarID, null);
		return true;
	}
	
	
	public boolean UploadImagesToServer(){
		//发送需要把图片上传的SQL
		Vector<Image> lstImg = new Vector<Image>();
		// Returns false only when the list could not be read; an upload that yields a null URL is
		// skipped without changing the result.
		if(GetUploadImageList(lstImg)){
			for(Image img : lstImg){
				HttpToolkit http = new HttpToolkit(FormatMoMoUrl(GlobalUserInfo.IMAGE_URL));
				String strUrl = http.uploadBitmap(img.getImage());
				if(strUrl != null){
					SetImageUrl(img.getImageId(),strUrl);
				}
			}
			return true;
		}
		return false;
	}
	
	/*
	 * 通过UUID获得头像URL地址;
	 * 
	 */
	public String GetUrlByImageID(int nID)
	{
		return "";
	}
	
	public static String FormatMoMoUrl(String strUrl){
		String strFURL = strUrl;
		return strFURL+"?sid="+GlobalUserInfo.getSessionID();
	}
	
	/**
	 * 获取需要上传的头像列表;
	 * 
	 * @param lstImage
	 * @return
	 */
	private boolean GetUploadImageList(Vector<Image> lstImage)
	{
		// Rows are appended to the caller's vector, and any entries already in it are kept.
		if (lstImage == null)
			return false;
		Cursor cursor = null;
		boolean bRet = true;
		try
		{
			SQLiteDatabase 	mDB = MyDatabaseHelper.getInstance();
			// Selects rows holding avatar bytes but no server URL, which are exactly the ones
			// UploadImagesToServer must send.
			cursor = mDB.query(IMAGE_TABLE_NAME, new String[]
			{ "image_id", "momo_avatar_image" }, "server_avatar_url is null and momo_avatar_image not null", null,
					null, null, null);
			while (cursor.moveToNext())
			{
				Image img;
				img = new Image();
				img.setImageId(cursor.getInt(cursor.getColumnIndex("image_id")));
				img.setImage(cursor.getBlob(cursor.getColumnIndex("momo_avatar_image")));
				lstImage.add(img);
			}
		} catch (Exception ex)
		{
			Log.e(TAG, String.valueOf(ex.getMessage()));
			// On any exception the result is false, though rows read before the failure stay in
			// the list.
			bRet = false;
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		return bRet;
	}
	
	/**
	 * 获取需要下载的UID和头像列表;
	 * 
	 *注意:这个地方的UID实际上对应的是PhoneCID
	 */
	public HashMap<Long, Image> GetDownloadImageList()
	{
		HashMap<Long, Image> mapImage = new HashMap<Long, Image>();
		mapImage.clear();
		Cursor cursor = null;
		try
		{
			//得到需要下载数据的map
			cursor = MyDatabaseHelper.getInstance().rawQuery("SELECT"
						+" contact.phone_cid,"
						+" contact.avatar,"
						+" image.url"
						+ " FROM contact"
						+" JOIN image"
						+ " ON contact.avatar=image.image_id"
						+" WHERE image.url NOT NULL AND image.image IS NULL AND image.delete_state=0",null);
			while (cursor.moveToNext())
			{
				Image img;
				img = new Image();
				long UID;
				UID = cursor.getLong(0);
				img.setImageId(cursor.getLong(1));
				img.setUrl(cursor.getString(2));
				// If two rows share a phone_cid, the later row overwrites the earlier one.
				mapImage.put(UID, img);
			}
		} catch (Exception ex)
		{
			// Errors are only logged, and whatever was collected so far is returned, which may be
			// an empty map.
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		return mapImage;
	}
	
	public HashMap<Long, Image> getAllImageList()
	{
		HashMap<Long, Image> mapImage = new HashMap<Long, Image>();
		mapImage.clear();
		Cursor cursor = null;
		try
		{
			//得到所有有URL的头像的map (image rows belong to contact.contact_id, SQLCreator.IMAGE)
			cursor = MyDatabaseHelper.getInstance().rawQuery("SELECT"
						+" contact.phone_cid,"
						+" image.image_id,"
						+" image.server_avatar_url"
						+ " FROM contact"
						+" JOIN image"
						+ " ON contact.contact_id=image.contact_id"
						+" WHERE image.server_avatar_url NOT NULL",null);
			while (cursor.moveToNext())
			{
				Image img;
				img = new Image();
				long UID;
				UID = cursor.getLong(0);
				img.setImageId(cursor.getLong(1));
				img.setUrl(cursor.getString(2));
				mapImage.put(UID, img);
			}
		} catch (Exception ex)
		{
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		return mapImage;
	}
	private boolean SetImageUrl(long nImageID,String strURL){
		ContentValues values = new ContentValues();
		values.put("server_avatar_url", strURL);
		SQLiteDatabase 	mDB = MyDatabaseHelper.getInstance();
		mDB.update(IMAGE_TABLE_NAME, values,"image_id=?",new String[]{String.valueOf(nImageID)});
		return true;
	}
	
	/**
	 * Fills the bytes of an existing row, such as one listed by GetDownloadImageList after its URL
	 * is downloaded; always returns true.
	 */
	public boolean SetImageData(long nImageID,byte[] img){
		ContentValues values = new ContentValues();
		values.put("image", img);
		SQLiteDatabase 	mDB = MyDatabaseHelper.getInstance();
		mDB.update(IMAGE_TABLE_NAME, values,"image_id=?",new String[]{String.valueOf(nImageID)});
		return true;
	}
	
	/**
	 * 从某个静态资源URL下载大头像
	 */
	public boolean dowloadBigAvatar(long lID,String strImgUrl,int nDPI,String dir){
		String strUrl= strImgUrl;
		// Rewrites the size suffix; for example, "a/p_120.jpg" with nDPI 480 becomes
		// "a/p_480.jpg". Every "_digits." match is replaced.
		String regex="_([0-9]+)\\.";
		Pattern p=Pattern.compile(regex);
		Matcher matcher=p.matcher(strUrl);
		// With no match, the error is only logged; replaceAll then changes nothing and the
		// download goes ahead with the original URL.
		if(!matcher.find())
			Log.e(TAG, "matcher can't not find _xxx.jpg");
		strUrl=matcher.replaceAll("_"+nDPI+".");
		strUrl = FormatMoMoUrl(strUrl);
		Log.e(TAG, strUrl);
		HttpToolkit http = new HttpToolkit(strUrl);
		Bitmap bmp = http.DownLoadBitmap();
		if(bmp!=null){
			// The bitmap is recycled only after it is saved successfully.
			if(!ImageIOUtil.saveBitmap(bmp, lID, nDPI, dir)){
				Log.e(TAG, "save image to SDCard failed");
				return false;
			}else{
				//图片保存成功后回收资源
				bmp.recycle();
				return true;
			}
		}
		Log.e(TAG, "dowloadBigAvatar return null");
		return false;
	}
	
}
