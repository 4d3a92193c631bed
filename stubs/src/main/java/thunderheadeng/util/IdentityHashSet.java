// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a set comparing by identity.
package thunderheadeng.util;

import java.util.Collection;
import java.util.IdentityHashMap;

/** A set that compares members with == (no order). */
public class IdentityHashSet<T> extends AMapSet<T> {
	private static final long serialVersionUID = 1L;

	public IdentityHashSet() {
		super(new IdentityHashMap<>());
	}

	public IdentityHashSet(Collection<? extends T> c) {
		this();
		addAll(c);
	}
}
