/*
 * Lazily created, process-wide holder that loads the phone contact list from LocalContactsManager
 * on the first request and returns that same list afterwards. The Context argument is accepted but
 * unused.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;

import cn.com.nd.momo.api.sync.LocalContactsManager;

import java.util.List;

public class LocalContactCache {

    private List<LocalContactsManager.PhoneContact> phoneContactList;
    private static LocalContactCache cache = null;
    private LocalContactCache (Context context){

    }
    public static LocalContactCache getInstance(Context context) {
        if(cache == null) {
            cache = new LocalContactCache(context);
        }
        return cache;
    }

    public List<LocalContactsManager.PhoneContact> getAllPhoneList() {
        if (null == phoneContactList) {

            // Loaded once; later calls return this list unchanged, because nothing here clears it.
            phoneContactList = LocalContactsManager.getInstance().getAllPhoneList();
        }

        return phoneContactList;
    }
}
