package cn.com.nd.momo.dynamic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Drafts of posts not sent yet: a post is a draft from the moment DynamicPoster sends it until
 * the server has taken it; failed posts stay here.
 */
public class DraftMgr {
	private static DraftMgr _instance;
	private final LinkedHashMap<Long, DynamicPoster.DynamicPostInfo> mDrafts = new LinkedHashMap<Long, DynamicPoster.DynamicPostInfo>();

	public static synchronized DraftMgr instance() {
		if (_instance == null) {
			_instance = new DraftMgr();
		}
		return _instance;
	}

	public synchronized Collection<DynamicPoster.DynamicPostInfo> getDraft() {
		return new ArrayList<DynamicPoster.DynamicPostInfo>(mDrafts.values());
	}

	public synchronized void deleteAll() {
		mDrafts.clear();
	}

	synchronized void save(DynamicPoster.DynamicPostInfo draft) {
		mDrafts.put(draft.getDraftID(), draft);
	}

	synchronized void delete(long draftId) {
		mDrafts.remove(draftId);
	}
}
