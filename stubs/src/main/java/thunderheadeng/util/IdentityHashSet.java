// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a set comparing by identity.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set that compares members with == (no order). */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IdentityHashMap<T, Boolean> d_map = new IdentityHashMap<>();

	public IdentityHashSet() {
	}

	public IdentityHashSet(Collection<? extends T> c) {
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
}
