// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): an insertion-ordered set comparing by identity.
package thunderheadeng.util;

import java.util.Collection;

/** A set that keeps insertion order and compares members with ==. */
public class LinkedIdentityHashSet<T> extends AMapSet<T> implements Cloneable {
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet() {
		super(new LinkedIdentityHashMap<>());
	}

	/** An empty set; the capacity is only a hint. */
	public LinkedIdentityHashSet(int capacity) {
		this();
	}

	public LinkedIdentityHashSet(Collection<? extends T> c) {
		this();
		addAll(c);
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedIdentityHashSet<T> clone() {
		try {
			LinkedIdentityHashSet<T> ret = (LinkedIdentityHashSet<T>) super.clone();
			ret.d_map = ((LinkedIdentityHashMap<T, Boolean>) d_map).clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
