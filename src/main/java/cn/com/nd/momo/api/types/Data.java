package cn.com.nd.momo.api.types;

import cn.com.nd.momo.R;
import cn.com.nd.momo.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of contact data rows: IM protocol names and the types of relations and events.
 */
public class Data {
	/** IM protocol key (as CommonDataKinds.Im.PROTOCOL_*, -1 custom) to its name. */
	public static final Map<Integer, String> IM_PROTOCOL_LABEL = new HashMap<Integer, String>();
	static {
		String[] names = { "91u", "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GTALK", "ICQ", "JABBER" };
		for (int i = 0; i < names.length; i++) {
			IM_PROTOCOL_LABEL.put(i - 1, names[i]);
		}
	}

	// Type names in the order of CommonDataKinds.Relation.TYPE_* and Event.TYPE_* (from 1).
	private static final String[] RELATION_TYPES = { "assistant", "brother", "child", "domestic_partner",
			"father", "friend", "manager", "mother", "parent", "partner", "referred_by", "relative",
			"sister", "spouse" };
	private static final String[] EVENT_TYPES = { "anniversary", "other", "birthday" };

	/**
	 * Returns the 1-based type of a relation (kind 4) or event (kind 6) label: its place in
	 * R.array.related / R.array.anniversary, or among the type names. 0 when unknown (custom).
	 */
	public static int getTypeByLabel(int kind, String label) {
		if (label == null || (kind != 4 && kind != 6)) {
			return 0;
		}
		String name = label.trim().replace(' ', '_');
		String[] shown = Utils.getContext().getResources()
				.getStringArray(kind == 4 ? R.array.related : R.array.anniversary);
		String[] types = kind == 4 ? RELATION_TYPES : EVENT_TYPES;
		for (int i = 0; i < Math.max(shown.length, types.length); i++) {
			if ((i < shown.length && shown[i].equalsIgnoreCase(label.trim()))
					|| (i < types.length && types[i].equalsIgnoreCase(name))) {
				return i + 1;
			}
		}
		return 0;
	}
}
