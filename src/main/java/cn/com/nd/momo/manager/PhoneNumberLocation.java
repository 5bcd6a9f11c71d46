/*
 * Finds the city and the number type for a phone number in a prebuilt SQLite file. That file is
 * shipped as the raw resource R.raw.phone and copied into the app's files directory. initPhoneDb
 * must be called first: it stores the application context that every path depends on and performs
 * the copy. getInfo opens the shared static handle when needed, cuts the number down to a prefix
 * and finds the table range that contains it; close releases the handle.
 */
package cn.com.nd.momo.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.com.nd.momo.R;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class PhoneNumberLocation {
	
	/**
	 *Tag;
	 */
	private static final String TAG = "PhoneNumberLocation";
	
	/**
	 * 数据库名称;
	 */
	private static final String DATABASE_NAME="phone.db3";
	
	
	/**
	 * android Context;
	 */
	private static Context context;
	

	/**
	 * Dereferences the context set by initPhoneDb, so calling it earlier throws
	 * NullPointerException.
	 */
	private static String getDBDir(){
		return context.getFilesDir().getAbsolutePath() + "/";
	}
	private static String getDBPath(){
		String path;
		path =  getDBDir() + DATABASE_NAME;
		Log.d(TAG,"getDBPath"+path);
		return path;
	}
		
	private static void inputstreamtofile(InputStream ins,File file) throws Exception {
		FileUtils.copyInputStreamToFile(ins, file);
	}
		
	/**
	 * Copies only when the file is missing, so an existing file is never refreshed. On failure the
	 * partial file is deleted, so the next call tries again.
	 */
	private static void createPhoneDB(){
		File dirFile=new File(getDBPath());
		if(dirFile.exists()){
			Log.i(TAG,"DB EXIT");
		}else{
			File dirDir = new File(getDBDir());
			if(!dirDir.exists()){
				dirDir.mkdirs();
				Log.i(TAG,"DB XML");
			}
			try {
				InputStream in = context.getResources().openRawResource(R.raw.phone);
				File myCaptureFile = new File(getDBPath());
				inputstreamtofile(in, myCaptureFile);
			} catch (Exception e) {
				Log.e(TAG, "copy phone db failed", e);
				dirFile.delete();
			}
		}
	}

	private static SQLiteDatabase mDb;
	
	/**
	 * Only opens the shared static handle; getInfo reopens that handle itself, so it does not need
	 * an instance.
	 */
	private PhoneNumberLocation(){
		mDb = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
	}
	private static PhoneNumberLocation _instance = null;
	public static PhoneNumberLocation getInstance(){
		if (null == _instance){
			_instance = new PhoneNumberLocation();
		}
		return _instance;
	}
	
	 public static class PhoneNumberInfo {
		 public long mContactID;
		 public String mLocation = "";
		 public String mServiceProvider = "";
		 public String mSignture = "";
		 public String mName = "";
		 public String mNumber = "";
		 public String mCompany;
		 public Bitmap mAvatar;
	 }
	
	public static void  initPhoneDb(Context nContext){
		context = nContext.getApplicationContext();
		createPhoneDB();
	}

	public static String[] getInfo(String number) {
		
		
		if (number == null)
			return new String[]{};

		if (mDb == null || !mDb.isOpen()) {
			mDb = SQLiteDatabase.openOrCreateDatabase(getDBPath(), null);
		}
		
		// For example, "+86 138-1234-5678" loses the "+86" prefix and the non-digits, leaving
		// "13812345678".
		String tmpNumber = number.replaceAll("^\\+86", "").replaceAll("\\D", "");
		String[] info = new String[]{"", ""};
		
		String prefix;
		
		// Landline numbers keep their area code: "010…" gives "010" and "0755…" gives "0755".
		// Mobile numbers longer than 7 digits keep 7 digits, so "13812345678" gives "1381234".
		if (tmpNumber.length() >= 4 && tmpNumber.charAt(0) == '0')
		{
			if (tmpNumber.charAt(1) == '1' || tmpNumber.charAt(1) == '2')
			{
				prefix = tmpNumber.substring(0, 3);
			}
			else
			{
				prefix = tmpNumber.substring(0, 4);
			}
		}
		else if (tmpNumber.length() > 7)
		{
			prefix = tmpNumber.substring(0, 7);
		}
		else
		{
			// Shorter numbers skip the query and return two empty strings.
			return info;
		}
		
		// Takes the greatest table number that is not above the prefix, and accepts it only if
		// prefix < number + count, meaning the prefix lies in the range [number, number + count).
		String sqlte_clause = 
		"SELECT b.name, c.name FROM phone_number a, city b, phone_number_type c WHERE "+
		"a.number = " +
		"(SELECT max(number) from phone_number where number<= " +prefix+" ) " +
		"AND a.city_id = b.id AND a.type_id = c.id AND a.number > " + prefix + " - a.count ";
		
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(sqlte_clause, null);
			// info[0] is the city name and info[1] is the type name; if no row matches, both stay
			// empty.
			if(cursor.moveToFirst()){
				info[0] = cursor.getString(0);
				info[1] = cursor.getString(1);
				cursor.close();
			}
			
		} catch (Exception e) {
			Log.e("phonenumberlocation>>>>>>>>", String.valueOf(e.getMessage()));
		} finally {
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}

		return info;
	}

	public static void close() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
	
	/**
	 * Null bytes give null; opts is optional and is passed to the decoder only when present.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, 
            BitmapFactory.Options opts) { 
         if (bytes != null) 
          if (opts != null) { 
       return BitmapFactory.decodeByteArray(bytes, 0, 
                      bytes.length,opts); 
          } 
          else { 
       return BitmapFactory.decodeByteArray(bytes, 0, bytes.length); 
          } 
         return null; 
       } 
}
