/*
 * Uploads a photo's bytes with a resumable protocol. The first POST sends the MD5, the size and
 * the app id. If the reply says "uploaded", it returns an Attachment with the id and src at once.
 * If not, it keeps upload_id and sends the data in chunks of 100 KB, each chunk starting at the
 * offset the server gave back. The static fields carry the bytes and upload_id from
 * upLoadPhotoByte to upLoadPhotoProcess, so each upload needs no other upload to start before it
 * ends.
 */
package cn.com.nd.momo.api;

import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.api.types.Attachment;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/** 相片上传  */
public final class PhotoUpLoad{
	private static long size;
	private static String upLoadID;
	private static byte[] bytes=null;
	public static Attachment upLoadPhotoByte(byte[] bytes) throws MoMoException {
		if(bytes==null){
			throw new MoMoException("照片上传失败");
		}
		HttpToolkit http=new HttpToolkit(RequestUrl.PHOTO_URL);
		try {
			size=bytes.length;
			String strMd5=Utils.getMD5OfBytes(bytes);
			JSONObject param=new JSONObject();
			PhotoUpLoad.bytes=bytes;
			param.put("md5", strMd5);
			param.put("size", size);
			param.put("source", MoMoHttpApi.APP_ID);
			http.DoPost(param);
			JSONObject jsonResponse=new JSONObject(http.GetResponse());
			if(jsonResponse.optBoolean("uploaded")){
				Attachment attachment=new Attachment();
				attachment.setID(jsonResponse.optString("id"));
				attachment.setUrl(jsonResponse.optString("src"));
				return attachment;
			}else{
				upLoadID=jsonResponse.optString("upload_id");
				return upLoadPhotoProcess(0);
			}
		} catch (Exception e) {
			throw new MoMoException(e);
		}
		
	}
	
	private static Attachment upLoadPhotoProcess(long offset) throws MoMoException{
		long len=102400;//100KB
		// The last chunk is cut to what is left: with 250000 bytes at offset 204800, len becomes
		// 45200.
		if(offset+len>bytes.length){
			len=bytes.length-offset;
		}
		HttpToolkit http=new HttpToolkit(RequestUrl.PHOTO_URL+"?upload_id="+upLoadID+"&length="+len+"&offset="+offset);
		byte[] tmp=null;
		if(len>0){
			tmp=new byte[(int) len];
			int j=0;
			for(long i=offset;i<offset+len;i++){
				tmp[j]=bytes[(int)i];
				j++;	
			}	
		}	
		Log.i("upload process : "+RequestUrl.PHOTO_URL+"?upload_id="+upLoadID+"&length="+len+"&offset="+offset);
		ByteArrayEntity buffer=new ByteArrayEntity(tmp);
		try {
			http.DoPostByteArray(buffer);
			JSONObject jsonResponse=new JSONObject(http.GetResponse());
			if(!jsonResponse.optBoolean("uploaded")){
				// The next offset comes from the server and not from offset+len, and each chunk
				// adds one level of recursion.
				return upLoadPhotoProcess(jsonResponse.optLong("offset"));
			}else{
				Attachment attachment=new Attachment();
				attachment.setID(jsonResponse.optString("id"));
				attachment.setUrl(jsonResponse.optString("src"));
				return attachment;
			}	
		} catch (Exception e) {
			throw new MoMoException(e);
		}
	}

}
