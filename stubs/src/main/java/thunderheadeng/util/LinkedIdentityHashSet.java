// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): an insertion-ordered set comparing by identity.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A set that keeps insertion order and compares members with ==. */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private LinkedIdentityHashMap<T, Boolean> d_map = new LinkedIdentityHashMap<>();

	public LinkedIdentityHashSet() {
	}

	/** An empty set; the capacity is only a hint. */
	public LinkedIdentityHashSet(int capacity) {
	}

	public LinkedIdentityHashSet(Collection<? extends T> c) {
		addAll(c);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean add(T e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedIdentityHashSet<T> clone() {
		try {
			LinkedIdentityHashSet<T> ret = (LinkedIdentityHashSet<T>) super.clone();
			ret.d_map = d_map.clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
