// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a set holding its members weakly.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/** A set whose members may be garbage collected; they drop out when they are. */
public class WeakHashSet<T> extends AbstractSet<T> {
	private final WeakHashMap<T, Boolean> d_map = new WeakHashMap<>();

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
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}
}
