/*
 * Keeps contact groups consistent across three stores: the group list on the server, reached over
 * HTTP under GlobalUserInfo.API; the app's own momo group records, held by MoMoCategoryManager;
 * and the phone's group records, held by LocalCategoryManager. syncCategory first merges the
 * server list into the momo records by walking both lists sorted by server ID. Then, when
 * SyncManager asks for it, it merges the momo records against the phone records sorted by phone ID
 * and pushes the differences to the server. The mq entry points apply single add, update or delete
 * events to momo and the phone, but only while no sync is running. getInstance must run before any
 * instance method, because it is what fills the shared static manager fields.
 */
package cn.com.nd.momo.sync.manager;

import android.util.Log;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.model.Category;
import cn.com.nd.momo.util.HttpToolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签同步管理器<br>
 * 先以服务端分组更新momo本机分组；需要同步到服务端时，再比较momo本机分组与手机分组。
 */
public class CategorySyncManager {
    private static String TAG = "CategorySyncManager";

    /**
     * Paths appended to GlobalUserInfo.API; the update and destroy paths also take the group ID
     * and a .json suffix, e.g. /contact_group/update/12.json.
     */
    private static String RETRIEVE_CATEGORY_URL = "/contact_group.json";
    private static String ADD_CATEGORY_URL = "/contact_group/create.json";
    private static String UPDATE_CATEGORY_URL = "/contact_group/update/";
    private static String DELETE_CATEGORY_URL = "/contact_group/destroy/";
    
    /**
     * Created lazily by getInstance together with the three manager fields below, which stay null
     * until then.
     */
    private static CategorySyncManager instance = null;
    
    private static SyncManager syncManager = null;
    private static MoMoCategoryManager momoCategoryManager = null;    
    private static LocalCategoryManager localCategoryManager = null;
    
    /**
     * JSON keys read from each server group object; KEY_NAME is also the field sent when creating
     * or renaming a group.
     */
    public static String KEY_ID = "id";
    public static String KEY_NAME = "name";
    public static String KEY_CONTACT_COUNT = "contact_count";
    
    private CategorySyncManager() {
        
    }
    
    /**
     * The first call creates the instance and caches the sync, momo and phone managers; later
     * calls return the same object without touching them.
     */
    public static CategorySyncManager getInstance() {
        if (instance == null) {
            instance = new CategorySyncManager();
            syncManager = SyncManager.getInstance();
            momoCategoryManager = MoMoCategoryManager.getInstance();
            localCategoryManager = LocalCategoryManager.getInstance();
        }
        return instance;
    }
    
    /**
     * The server-to-momo merge runs first so the momo list is current before it is compared with
     * the phone; the phone-to-server pass runs only when SyncManager.needSyncToServer is true.
     */
    public void syncCategory() {
        updateLocalMoMoCategoryFromServer();
        if (syncManager.needSyncToServer()) {
            updateLocalCategoryToServer();
        }
        Log.d(TAG, "category sync end.");
    }
    
    /**
     * Returns what MoMoCategoryManager holds; no server call is made.
     */
    public List<Category> getMoMoCategoryList() {
        return momoCategoryManager.getCategoryList();
    }
    
    /**
     * 更新momo本机分组与服务端分组一致。<br>
     * 两个列表按服务端分组ID排序后逐一比较。
     */
    private void updateLocalMoMoCategoryFromServer() {
        List<Category> serverSideCategoryList = getRemoteCategoryList();
        List<Category> momoCategoryList = momoCategoryManager.getCategoryList();
        // Both lists must be sorted by the same key for the two-index walk below; e.g. server IDs
        // 1,3,5 against momo IDs 1,2,3 match 1, mark momo 2 for deletion, match 3, and leave
        // server 5 to be added.
        Collections.sort(serverSideCategoryList, ServerCategoryIdComparator.getInstance());
        Collections.sort(momoCategoryList, ServerCategoryIdComparator.getInstance());
        int serverSize = serverSideCategoryList.size();
        int momoSize = momoCategoryList.size();
        Log.d(TAG, "all category on server:" + serverSideCategoryList.size());
        Log.d(TAG, "all server side category id:" + logServerCategoryCid(serverSideCategoryList));
        Log.d(TAG, "all catetory on momo:" + momoCategoryList.size());
        Log.d(TAG, "all momo side category id:" + logServerCategoryCid(momoCategoryList));
        
        List<Category> needDeleteMoMoList = new ArrayList<Category>();
        List<Category> needAddList = new ArrayList<Category>();
        List<Category> needDeleteToServerList = new ArrayList<Category>();
        int serverIndex = 0;
        int momoIndex = 0;
        // The walk stops as soon as either list is exhausted; leftovers are handled after the
        // loop.
        while (momoIndex != momoSize && serverIndex != serverSize) {
            Category serverCategory = serverSideCategoryList.get(serverIndex);
            long serverCategoryId = serverCategory.getServerCategoryID();
            Category momoCategory = momoCategoryList.get(momoIndex);
            long momoCategoryId = momoCategory.getServerCategoryID();
            if (serverCategoryId == momoCategoryId) {
                //相等
                String momoCategoryName = momoCategory.getCategoryName();
                String serverCategoryName = serverCategory.getCategoryName();
                // Names are compared ignoring case, so a rename that only changes letter case is
                // not carried over.
                if (!momoCategoryName.equalsIgnoreCase(serverCategoryName)) {
                    //名字不一致的时候，修改momo本机分组名。
                    momoCategory.setCategoryName(serverCategoryName);
                    if (syncManager.needSyncToLocal()) {
                        localCategoryManager.updateCategory(momoCategory);
                    }
                    // The server record carries phone ID -1 from parsing, so the momo record's
                    // phone ID is copied onto it before it replaces the momo entry; otherwise the
                    // link to the phone group would be lost.
                    serverCategory.setPhoneCategoryID(momoCategory.getPhoneCategoryID());
                    momoCategoryManager.updateCategory(serverCategory);
                }
                serverIndex++;
                momoIndex++;
            } else if (serverCategoryId > momoCategoryId) {
                //momo本机多出来一个分组
                needDeleteMoMoList.add(momoCategory);
                momoIndex++;
            } else {
                // A server ID below the current momo ID means the server has a group momo lacks;
                // it is queued for deletion on the server rather than added to momo.
                needDeleteToServerList.add(serverCategory);
                serverIndex++;
            }
        }
        // Server groups past the last momo ID are added to momo, and momo groups left over once
        // the server list runs out are deleted.
        if (momoIndex < momoSize) {
            needDeleteMoMoList.addAll(momoCategoryList.subList(momoIndex, momoSize));
        }
        if (serverIndex < serverSize) {
            // This is a view of the sorted server list, not a copy, so the server list must not be
            // changed while it is iterated below.
            needAddList = serverSideCategoryList.subList(serverIndex, serverSize);
        }
        
        if (needDeleteMoMoList.size() > 0) {
            Log.d(TAG, "需要删除本地momo分组个数:" + needDeleteMoMoList.size());
            for (Category category : needDeleteMoMoList) {
                long phoneCategoryId = category.getPhoneCategoryID();
                long serverCategoryId = category.getServerCategoryID();
                Log.d(TAG, "需要删除本地momo分组:" + category.getCategoryName());
                if (syncManager.needSyncToLocal()) {
                    //只有手机分组删除成功后才删除momo分组
                    if (!category.getCategoryName().equalsIgnoreCase("Starred in Android")) {
                        boolean result = localCategoryManager.delCategory(phoneCategoryId);
                        if (result) {
                            momoCategoryManager.delCategory(serverCategoryId);
                        }
                    }
                } else {
                    momoCategoryManager.delCategory(serverCategoryId);
                }
            }
        }
        if (needAddList.size() > 0) {
            Log.d(TAG, "需要添加本地momo分组个数:" + needAddList.size());
            for (Category category : needAddList) {
                String categoryName = category.getCategoryName();
                // Server groups without a name are skipped entirely, added neither to the phone
                // nor to momo.
                if (null == categoryName || categoryName.length() <=0) {
                    Log.e(TAG, "server category illegal!(name is null)");
                    continue;
                }
                // The group with this fixed name is never added to the phone or to momo.
                if (!categoryName.equalsIgnoreCase("Starred in Android")) {
                    Log.d(TAG, "需要添加本地momo分组:" + categoryName);
                    if (syncManager.needSyncToLocal()) {
                        long phoneCategoryId = localCategoryManager.addCategory(category);
                        if (phoneCategoryId <= 0) {
                            //手机分组添加失败，仍保存到momo，标记为未保存到本地
                            momoCategoryManager.addCategory(category, false);
                            Log.e(TAG, "add local category failed(server categoryId = " + category.getServerCategoryID() + "categoryName=" + categoryName + ")");
                        } else {
                            category.setPhoneCategoryID(phoneCategoryId);
                            momoCategoryManager.addCategory(category, true);
                        }
                    } else {
                        momoCategoryManager.addCategory(category, false);
                    }
                }
            }
        }
        if (needDeleteToServerList.size() > 0) {
            for (Category category : needDeleteToServerList) {
                // The server delete result is ignored here; nothing local changes whether it
                // succeeds or fails.
                deleteCategoryToServer(category.getServerCategoryID());
            }
        }
    }
    
    /**
     * 比较momo本机分组与手机分组（按手机分组ID排序）。<br>
     * momo多出的分组写回手机或从服务端删除，手机多出的分组添加到服务端和momo。<br>
     */
    private void updateLocalCategoryToServer() {
        Log.d(TAG, "正在更新本地手机分组到服务端");
        List<Category> momoCategoryList = momoCategoryManager.getCategoryList();
        List<Category> localCategoryList = localCategoryManager.getCategoryList();
        // Sorting by phone ID puts momo groups never saved to the phone (phone ID below 1) at the
        // front, so the loop consumes them before ID matching starts. Example: momo phone IDs
        // 0,4,7 and phone IDs 4,5 give 0 written to the phone, 4 matched, phone 5 added to momo
        // and server, then momo 7 deleted from the server and momo.
        Collections.sort(momoCategoryList, PhoneCategoryIdComparator.getInstance());
        Collections.sort(localCategoryList, PhoneCategoryIdComparator.getInstance());
        
        int momoSize = momoCategoryList.size();
        int localSize = localCategoryList.size();
        Log.d(TAG, "momo phone category id:" + logPhoneCategoryCid(momoCategoryList));
        Log.d(TAG, "local phone category id:" + logPhoneCategoryCid(localCategoryList));
        
        List<Long> toDeleteMoMoList = new ArrayList<Long>();
        List<Category> toAddToMoMoList = new ArrayList<Category>();
        List<Category> toAddToLocalList = new ArrayList<Category>();
        // Nothing to compare when both stores are empty.
        if (momoSize < 1 && localSize < 1) {
            return;
        }
        int momoIndex = 0;
        int localIndex = 0;
        while (momoIndex != momoSize && localIndex != localSize) {
            Category localCategory = localCategoryList.get(localIndex);
            long localCategoryId = localCategory.getPhoneCategoryID();
            Category momoCategory = momoCategoryList.get(momoIndex);
            long momoCategoryId = momoCategory.getPhoneCategoryID();
            // Only the phone group's name is trimmed; it feeds the name filter below.
            String name = localCategory.getCategoryName().trim();
            if (momoCategoryId < 1) {
                // momo分组尚未保存到手机，需要写回手机
                if (!momoCategory.getCategoryName().equalsIgnoreCase("Starred in Android")) {
                    toAddToLocalList.add(momoCategory);
                }
                momoIndex++;
                continue;
            }
            if (localCategoryId == momoCategoryId) {
                localIndex++;
                momoIndex++;
            } else if (momoCategoryId < localCategoryId) {
                //需要删除本机momo的此标签，并且也要通知到服务端进行删除动作
                toDeleteMoMoList.add(momoCategory.getServerCategoryID());
                momoIndex++;
            } else if (momoCategoryId > localCategoryId) {
                //本地分组多出来一个，应该在momo中添加此标签
                String nameLowerCase = name.toLowerCase();
                // Phone groups named like the starred group, or whose lower-cased name starts with
                // favorite, are never copied to momo or the server.
                if (!(nameLowerCase.equals("starred in android") || nameLowerCase.startsWith("favorite"))) {
                    toAddToMoMoList.add(localCategory);
                }
                localIndex++;
            }
        }
        // Momo groups left after the phone list runs out are written to the phone if never saved
        // there, otherwise deleted.
        if (momoIndex != momoSize) {
            //需要添加到手机中。
            for (Category momoCategory : momoCategoryList.subList(momoIndex, momoSize)) {
                // A leftover with phone ID 1 or more was on the phone once and is now gone, so it
                // is deleted; below 1 it was never saved there and is written out.
                if (momoCategory.getPhoneCategoryID() < 1) {
                    toAddToLocalList.add(momoCategory);
                } else {
                    toDeleteMoMoList.add(momoCategory.getServerCategoryID());
                }
            }
        }
        if (toAddToLocalList.size() > 0) {
            Log.d(TAG, "need add category to local :" + toAddToLocalList.size());
            // The batch result, not the input list, is marked as saved in momo, so only groups the
            // phone manager returns get the saved flag.
            List<Category> resultCategoryList = localCategoryManager.batchAddCategory(toAddToLocalList);
            momoCategoryManager.batchUpdateCategory(resultCategoryList, true);
        }
        
        Log.d(TAG, "send delete category to server:" + toDeleteMoMoList.size());
        for (long id : toDeleteMoMoList) {
            Log.d(TAG, "delete category to server:" + id);
            // The momo record is removed only after the server answers 200, so a failed request
            // leaves it in place for the next sync.
            boolean succed = deleteCategoryToServer(id);
            if (succed) {
                momoCategoryManager.delCategory(id);
            }
        }
        if (localIndex != localSize) {
            //需要添加到momo中。
            if (localIndex < localSize) {
                // Phone groups beyond the last momo phone ID skip the in-loop name filter, which
                // is why the loop below filters names again.
                toAddToMoMoList.addAll(localCategoryList.subList(localIndex, localSize));
            }
        }
        if (toAddToMoMoList.size() > 0) {
            for (Category category : toAddToMoMoList) {
                String name = category.getCategoryName();
                String nameLowerCase = name.toLowerCase();
                if (!(nameLowerCase.equals("starred in android") || nameLowerCase.startsWith("favorite"))) {
                    Log.d(TAG, "需要添加到服务端的分组：" + name);
                    // Returns 0 on any failure; only a positive server ID stores the group in
                    // momo, flagged as saved to the phone, so a failed group is seen again as an
                    // extra phone group on the next sync.
                    long categoryId = addCategoryToServer(name);
                    if (categoryId > 0) {
                        category.setServerCategoryID(categoryId);
                        momoCategoryManager.addCategory(category, true);
                    } 
                }
            }
        }
    }
    
    /**
     * 新增分组入口点<br>
     * 同步未进行且momo中不存在该分组时，保存到momo本机分组，需要时也保存到手机分组。<br>
     */
    public void mqAddCategory(long categoryId, String categoryName) {
        // Events arriving during a sync are dropped, not queued.
        if (!SyncManager.getInstance().isSyncInProgress()) {
            Category momoCateback = MoMoCategoryManager.getInstance().getCategoryById(categoryId);
            // An ID momo already knows is ignored, so a repeated add event does not create a
            // duplicate group.
            if (momoCateback == null) {
                // Phone ID starts at 0, meaning not on the phone; it stays 0 and the saved flag
                // stays false when local sync is off, and the flag is also false when the phone
                // add returns 0 or less.
                Category category = new Category(categoryId, 0, categoryName);
                long phoneCategoryID = 0;
                boolean isSavedToLocal = false;
                if (syncManager.needSyncToLocal()) {
                    phoneCategoryID = localCategoryManager.addCategory(category);
                    category.setPhoneCategoryID(phoneCategoryID);
                    isSavedToLocal = phoneCategoryID > 0;
                }
                momoCategoryManager.addCategory(category, isSavedToLocal);
                // Sends message 4 through SyncManager after the change; update and delete send the
                // same message.
                SyncManager.getInstance().sendMsg(4);
            }
        }
    }
    
    /**
     * 更新分组入口点<br>
     * 同步未进行且momo中存在该分组时，更新momo本机分组，需要时也更新手机分组。<br>
     * @param categoryId
     * @param categoryName
     */
    public void mqUpdateCategory(long categoryId, String categoryName) {
        if (!SyncManager.getInstance().isSyncInProgress()) {
            Category momoCategory = MoMoCategoryManager.getInstance().getCategoryById(categoryId);
            // Unknown IDs are ignored, so an update never creates a group.
            if (momoCategory != null) {
                // The new record keeps the momo phone ID so the phone update targets the same
                // phone group.
                Category category = new Category(categoryId, momoCategory.getPhoneCategoryID(), categoryName);

                if (syncManager.needSyncToLocal()) {
                    localCategoryManager.updateCategory(category);
                }
                momoCategoryManager.updateCategory(category);
                SyncManager.getInstance().sendMsg(4);
            }
        }
    }
    
    /**
     * 删除分组入口点<br>
     * 删除momo本机分组，需要时也删除手机分组。
     * @param categoryId
     */
    public void mqDeleteCategory(long categoryId) {
        if (!SyncManager.getInstance().isSyncInProgress()) {
            // IDs below 1 are ignored.
            if (categoryId >= 1) {
                if (syncManager.needSyncToLocal()) {
                    Category category = momoCategoryManager.getCategoryById(categoryId);
                    if (category != null) {
                        long phoneCategoryId = category.getPhoneCategoryID();
                        // The phone delete result is not checked; the momo record is deleted
                        // regardless.
                        localCategoryManager.delCategory(phoneCategoryId);
                    }
                }
                momoCategoryManager.delCategory(categoryId);
                SyncManager.getInstance().sendMsg(4);
            }
        }
    }
    
    /**
     * 将本地分组数据批量写回到手机系统中。<br>
     * 操作无法确认结果。<br>
     */
    public void writeToLocal() {
        // Collects momo groups flagged as not saved to the phone and runs the same batch add and
        // flag update as the phone pass in updateLocalCategoryToServer.
        List<Category> categoryList = momoCategoryManager.getAllNotSavedToLocalCategoryList();
        Log.d(TAG, "need rewrite to local:" + categoryList.size());
        List<Category> result = localCategoryManager.batchAddCategory(categoryList);
        momoCategoryManager.batchUpdateCategory(result, true);
    }
    
    /**
     * 获取服务端所有分组信息
     * @return
     */
    private List<Category> getRemoteCategoryList() {
        HttpToolkit httpTool = new HttpToolkit(GlobalUserInfo.API + RETRIEVE_CATEGORY_URL);
        int responseCode = httpTool.DoGet();
        List<Category> categoryList = new ArrayList<Category>();
        // A response other than 200 gives an empty list, and then the merge walk deletes or adds
        // nothing. A JSON error also gives an empty list.
        if (200 == responseCode) {
            String response = httpTool.GetResponse();
            try {
                JSONArray cArray = new JSONArray(response);
                for (int i=0; i<cArray.length(); i++) {
                    JSONObject info = cArray.getJSONObject(i);
                    // The ID is read as int and widened to long; a missing key or wrong type
                    // throws JSONException, which empties the whole list.
                    int categoryId = info.getInt(KEY_ID);
                    String name = info.getString(KEY_NAME);
                    long contactCount = info.getLong(KEY_CONTACT_COUNT);
                    // Phone ID -1 marks a server group not yet linked to a phone group.
                    Category category = new Category(categoryId, -1L, name, contactCount);
                    categoryList.add(category);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                categoryList.clear();
            }
        }
        return categoryList;
    }
    
    /**
     * 添加分组
     * @param name
     * @return
     */
    private int addCategoryToServer(String name) {
        HttpToolkit httpTool = new HttpToolkit(GlobalUserInfo.API + ADD_CATEGORY_URL);
        JSONObject queryParams = new JSONObject();
        // A failed put is only logged; the POST is still sent.
        try {
            queryParams.put(KEY_NAME, name);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        int responseCode = httpTool.DoPost(queryParams);
        int nId = 0;
        if (200 == responseCode) {
            JSONObject object;
            try {
                object = new JSONObject(httpTool.GetResponse());
                // optInt gives 0 when id is absent, so 0 is the failure value that callers test
                // with > 0.
                nId = object.optInt("id");
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        return nId;
    }
    
    /**
     * 更新分组
     * @param id
     * @param name
     * @return
     */
    private boolean updateCategoryToServer(long id, String name) {
        // Builds e.g. API + /contact_group/update/12.json; only status 200 counts as success.
        StringBuilder params = new StringBuilder(GlobalUserInfo.API + UPDATE_CATEGORY_URL).append(id).append(".json");
        HttpToolkit httpTool = new HttpToolkit(params.toString());
        JSONObject queryParams = new JSONObject();
        try {
            queryParams.put(KEY_NAME, name);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        int responseCode = httpTool.DoPost(queryParams);
        return 200 == responseCode;
    }
    
    /**
     * 删除分组
     * @param id
     * @return
     */
    private boolean deleteCategoryToServer(long id) {
        StringBuilder params = new StringBuilder(GlobalUserInfo.API + DELETE_CATEGORY_URL).append(id).append(".json");
        HttpToolkit httpTool = new HttpToolkit(params.toString());
        JSONObject queryParams = new JSONObject();
        // An empty JSON body is posted, so the ID travels only in the URL; only status 200 counts
        // as success.
        int responseCode = httpTool.DoPost(queryParams);
        return 200 == responseCode;
    }
    
    public static class ServerCategoryIdComparator implements Comparator<Category> {
        private static ServerCategoryIdComparator instance = null;

        private ServerCategoryIdComparator() {
        }

        /**
         * A single shared comparator created on first use; it holds no state.
         */
        public static ServerCategoryIdComparator getInstance() {
            if (null == instance) {
                instance = new ServerCategoryIdComparator();
            }
            return instance;
        }

        public int compare(Category category1, Category category2) {
            long id1 = category1.getServerCategoryID();
            long id2 = category2.getServerCategoryID();
            // Explicit comparison instead of subtraction: casting id1 - id2 to int could flip the
            // sign for large IDs and break the ascending order the merge walk relies on.
            return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
        }
    }
    
    private String logPhoneCategoryCid(List<Category> categoryList) {
        StringBuilder sb = new StringBuilder();
        for (Category category : categoryList) {
            // Each ID is followed by a comma, e.g. 1,3,5, for log output only.
            sb.append(category.getPhoneCategoryID()).append(',');
        }
        return sb.toString();
    }
    
    private String logServerCategoryCid(List<Category> categoryList) {
        StringBuilder sb = new StringBuilder();
        for (Category category : categoryList) {
            // Same format as logPhoneCategoryCid but with server IDs.
            sb.append(category.getServerCategoryID()).append(',');
        }
        return sb.toString();
    }

    public static class PhoneCategoryIdComparator implements Comparator<Category> {
        private static PhoneCategoryIdComparator instance = null;

        private PhoneCategoryIdComparator() {
        }

        public static PhoneCategoryIdComparator getInstance() {
            if (null == instance) {
                instance = new PhoneCategoryIdComparator();
            }
            return instance;
        }

        public int compare(Category category1, Category category2) {
            long id1 = category1.getPhoneCategoryID();
            long id2 = category2.getPhoneCategoryID();
            // Ascending by phone ID, so groups with phone ID below 1 sort ahead of those linked to
            // a phone group.
            return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
        }
    }


}
