package cn.com.nd.momo.api.types;

/** The receivers, or the other party, of a chat: one user or several. */
public class UserList {
	/** Uid of the built-in assistant. */
	private static final String SECRETARY_UID = "353";

	private Group<User> list = new Group<User>();

	public static UserList createSingle(User user) {
		UserList result = new UserList();
		result.add(user);
		return result;
	}

	public void add(User user) { list.add(user); }
	public User get(int i) { return list.get(i); }
	public int size() { return list.size(); }
	public Group<User> getList() { return list; }
	public void setList(Group<User> list) { this.list = list; }
	public boolean isSingle() { return list.size() == 1; }

	/** Member ids joined with ","; a missing id counts as "". */
	public String getId() { return join(0); }
	public String getName() { return join(1); }
	public String getMobile() { return join(2); }

	private String join(int field) {
		StringBuilder sb = new StringBuilder();
		for (User u : list) {
			String v = field == 0 ? u.getId() : field == 1 ? u.getName() : u.getMobile();
			if (sb.length() > 0) sb.append(',');
			if (v != null) sb.append(v);
		}
		return sb.toString();
	}

	/** Some member has an id that is not a uid (for example -1, a known non-member). */
	public boolean invalidUid() {
		for (User u : list) {
			if (!isEmpty(u.getId()) && User.wrongUid(u.getId())) return true;
		}
		return false;
	}

	/** Some member has no id yet: it still has to be looked up by mobile. */
	public boolean unCachedUid() {
		for (User u : list) {
			if (isEmpty(u.getId())) return true;
		}
		return false;
	}

	/** No member list, or some member without a usable uid. */
	public boolean wrongUid() {
		return list.isEmpty() || invalidUid() || unCachedUid();
	}

	/** Every member has a mobile number. */
	public boolean isMobileAvaible() {
		for (User u : list) {
			if (isEmpty(u.getMobile())) return false;
		}
		return !list.isEmpty();
	}

	public boolean isSecretary() {
		return isSingle() && SECRETARY_UID.equals(list.get(0).getId());
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
