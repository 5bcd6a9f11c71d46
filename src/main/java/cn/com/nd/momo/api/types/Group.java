package cn.com.nd.momo.api.types;

import java.util.ArrayList;

/** A list of api objects (chats, users, groups, contact fields). */
public class Group<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
}
