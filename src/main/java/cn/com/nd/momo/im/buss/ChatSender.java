/*
 * Builds one outgoing chat message for a receiver list and fills its content as text, location,
 * picture, audio, audio frame, file, card or contact. Each create method replaces the content of
 * the single ChatLocal held by the sender and returns that same object, so repeated calls on one
 * sender overwrite each other instead of making new messages. Before sending, the static
 * prepareChat uploads a local picture or audio file, renames its cache file to the key of the
 * returned remote URL and rewrites the content URL, or posts a card, then reports through
 * OnPreparedListener. Content of other kinds goes straight to onSuccess.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;

import cn.com.nd.momo.api.AppInfo;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.ChatContactParser;
import cn.com.nd.momo.api.types.Attachment;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.api.util.gps.MyLocation;
import cn.com.nd.momo.im.types.ChatLocal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSender {

    private static final String TAG = "ChatSender";

    /**
     * The one message that every create method mutates and returns; it is built in the
     * constructor.
     */
    private ChatLocal chat;

    public ChatSender(UserList receiver) {
        chat = IMUtil.basicChat(receiver);
        // State 4 and the current time in milliseconds are set once here, so the timestamp marks
        // when the sender was made, not when content was added.
        chat.setState(4);
        chat.setTimestamp(new Date().getTime());
    }

    /**
     * Null or blank text such as "   " leaves the content unchanged, so the returned chat keeps
     * whatever content it already had, possibly none.
     */
    public ChatLocal createText(final String msg){
        if(msg!=null && msg.trim().length() > 0){
            ChatContent.Text text = new ChatContent.Text();
            text.setText(msg);
            chat.setContent(text);
        }
        return chat;
    }

    /**
     * Returns before a fix is known; the result arrives later through locationResult when
     * MyLocation calls momoLocation, and a null location is passed on as chatCreated(null).
     */
    public void createLocation(Context context, Handler handler, final ChatResult locationResult) {
        MyLocation myLocation = new MyLocation();
        myLocation.getLocation(context, new MyLocation.LocationResult() {
            @Override
            public void momoLocation(ChatContent.Location location) {
                if (location != null) {
                    chat.setContent(location);
                    locationResult.chatCreated(chat);
                } else {
                    locationResult.chatCreated(null);
                }
            }
            // Only momoLocation drives the callback; the raw platform location is ignored.
            @Override
            public void gotLocation(Location location) {
            }
        });
    }

    public ChatLocal createLocation(ChatContent.Location location) {
        chat.setContent(location);
        return chat;
    }

    public ChatLocal createPicture(final String url) {
        ChatContent.Picture picture = new ChatContent.Picture();
        picture.setUrl(url);
        chat.setContent(picture);
        return chat;
    }

    public ChatLocal createAudio(final String url, final long duration) {
        ChatContent.Audio audio = new ChatContent.Audio();
        audio.setUrl(url);
        audio.setDuration(duration);
        chat.setContent(audio);
        return chat;
    }

    public ChatLocal createAudioFrame(long length, long offset) {
        ChatContent.AudioFrame audioFrame = new ChatContent.AudioFrame();
        audioFrame.setLength(length);
        audioFrame.setOffset(offset);
        chat.setContent(audioFrame);
        return chat;
    }

    public ChatLocal createFile(final String url, final String mime, final int size) {
        ChatContent.File file = new ChatContent.File();
        file.setUrl(url);
        file.setMime(mime);
        file.setSize(size);
        chat.setContent(file);
        return chat;
    }

    public ChatLocal createCard() {
        ChatContent.Card card = new ChatContent.Card();

        // The card carries the uid of the signed-in user taken from AppInfo's OAuth info.
        card.setUid(AppInfo.getOAuthInfo().getUid());
        chat.setContent(card);
        return chat;
    }

    /**
     * If jStr is not a JSON object, the JSONException is thrown before the content is touched, so
     * the chat keeps its previous content.
     */
    public ChatLocal createContact(String jStr) throws JSONException {
        JSONObject json = new JSONObject(jStr);
        ChatContent.Contact contact = new ChatContactParser().parse(json);
        chat.setContent(contact);
        return chat;
    }

    /**
     * Uploads and the card post run on the calling thread, and each branch below ends in one call
     * to onSuccess or onFail on l.
     */
    public static void prepareChat(ChatLocal chat, OnPreparedListener l) {
        ChatContent content = chat.getContent();
        if (content instanceof ChatContent.Picture) {
            ChatContent.Picture picture = (ChatContent.Picture)content;
            if (IMUtil.isLocalUrl(picture.getUrl())) {
                // 依次尝试 1024、780、640 的缩放尺寸加载本地图片
                String originPath = IMUtil.getPictureBitmapToolkit(picture.getUrl()).getAbsolutePath();
                // originPath is read before scaling so that the local cache file can be renamed to
                // the remote key after upload.
                Bitmap bitmap = BitmapToolkit.loadLocalBitmapExactScaled(picture.getUrl(), 1024);
                if (bitmap==null) {
                    bitmap = BitmapToolkit.loadLocalBitmapExactScaled(picture.getUrl(), 780);
                    if (bitmap==null) {
                        bitmap = BitmapToolkit.loadLocalBitmapExactScaled(picture.getUrl(), 640);
                    }
                }
                if (bitmap != null) {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // The scaled bitmap is re-encoded as JPEG at quality 80, and these bytes, not
                    // the original file, are uploaded.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bs);

                    byte[] bytes = bs.toByteArray();
                    try {
                        Attachment attachment = MoMoHttpApi.upLoadPhoto(bytes);
                        // A null or empty URL counts as failure: the MoMoException thrown below is
                        // caught by the same handler and reported as code 400.
                        if (attachment != null && attachment.getUrl() != null && !attachment.getUrl().equals("")) {
                            // 将本地缓存文件改名为远程url对应的缓存文件
                            File oFile = new File(originPath);
                            BitmapToolkit bt = IMUtil.getPictureBitmapToolkit(attachment.getUrl());
                            File remoteCache = new File(bt.getAbsolutePath());
                            // Moving the cache file lets the picture be found under the remote
                            // URL's key without downloading it again.
                            oFile.renameTo(remoteCache);
                            assert(chat.getContent() instanceof ChatContent.Picture);
                            ((ChatContent.Picture) chat.getContent()).setUrl(attachment.getUrl());
                            l.onSuccess(chat);
                        } else {
                            throw new MoMoException(400, "上传失败");
                        }
                    } catch (MoMoException e) {
                        l.onFail(chat, e.getCode());
                    }
                } else {
                    // -1 here means no scaled bitmap could be loaded at any of the three sizes.
                    l.onFail(chat, -1);
                }
            } else {
                // A non-local URL points to an already uploaded picture, so no network work is
                // done.
                l.onSuccess(chat);
            }
        } else if (content instanceof ChatContent.Audio) {
            ChatContent.Audio audio = (ChatContent.Audio)chat.getContent();
            if (IMUtil.isLocalUrl(audio.getUrl())) {
                try {
                    // The audio cache is looked up by message id first, and by the content URL
                    // only if no file exists under the id key.
                    String originPath = IMUtil.getAudioBitmapToolkit(chat.getId()).getAbsolutePath();
                    if(!new File(originPath).exists()) {
                        originPath = IMUtil.getAudioBitmapToolkit(audio.getUrl()).getAbsolutePath();
                    }
                    byte[] bs = FileUtils.readFileToByteArray(new File(originPath));
                    try {
                        String fileUrl = MoMoHttpApi.upLoadAutioFile(bs);
                        Log.i(TAG, "upload audio success: " + fileUrl);
                        File oFile = new File(originPath);
                        BitmapToolkit bt = IMUtil.getAudioBitmapToolkit(fileUrl);
                        File localRemoteCache = new File(bt.getAbsolutePath());
                        oFile.renameTo(localRemoteCache);
                        assert(chat.getContent() instanceof ChatContent.Audio);
                        ((ChatContent.Audio) chat.getContent()).setUrl(fileUrl);
                        chat.localFilePath = bt.getAbsolutePath(); // 设置读取本地音频文件的路径
                        l.onSuccess(chat);
                    } catch (MoMoException e) {
                        l.onFail(chat, e.getCode());
                    }
                } catch (IOException e) {
                    // A file that cannot be read reports -1, the same code used for bitmap and
                    // card-receiver failures.
                    l.onFail(chat, -1);
                    e.printStackTrace();
                }
            } else {
                l.onSuccess(chat);
            }
        } else if (content instanceof ChatContent.Card) {
            // 名片只在单个接收者时发送
            if(chat.getReceiver().size()==1) {
                try {
                    // The card is posted to the id of the single receiver; a zero or
                    // multi-receiver list fails with -1 below.
                    MoMoHttpApi.postUserSendCard(chat.getReceiver().get(0).getId());
                    l.onSuccess(chat);
                } catch (MoMoException e) {
                    l.onFail(chat, e.getCode());
                }
            } else {
                l.onFail(chat, -1);
            }
        } else {
            // Text, location, audio frame, file and contact content need no upload.
            l.onSuccess(chat);
        }
    }

    public static interface OnPreparedListener {
        public void onSuccess(ChatLocal chat);
        public void onFail(ChatLocal chat, int msgCode);
    }

    /**
     * Callback for the asynchronous createLocation; chat is null when no location was found.
     */
    public abstract static class ChatResult {
        public abstract void chatCreated(ChatLocal chat);
    }
}
