package im.momo.service.pushable.proxy.types;

import java.util.ArrayList;

/** A list of push types. */
public class Group<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
}
