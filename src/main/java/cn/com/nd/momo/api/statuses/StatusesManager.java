package cn.com.nd.momo.api.statuses;

import org.json.JSONArray;
import org.json.JSONException;

import cn.com.nd.momo.api.RequestUrl;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.GroupInfoParser;
import cn.com.nd.momo.api.parsers.json.GroupParser;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.model.GroupInfo;
import cn.com.nd.momo.util.HttpToolkit;

/** The user's groups for the contacts tab. */
public class StatusesManager {
	private static final String GROUP_URL = RequestUrl.URL_API + "/group.json";

	/** Blocking: GET /group.json, in the server's order; the status and body on failure. */
	public static Group<GroupInfo> getGroupList() throws MoMoException {
		HttpToolkit http = new HttpToolkit(GROUP_URL);
		int status = http.DoGet();
		if (status != HttpToolkit.SERVER_SUCCESS) {
			throw new MoMoException(status, http.GetResponse());
		}
		try {
			return new GroupParser<GroupInfo>(new GroupInfoParser()).parse(new JSONArray(http.GetResponse()));
		} catch (JSONException e) {
			throw new MoMoException(e);
		}
	}
}
