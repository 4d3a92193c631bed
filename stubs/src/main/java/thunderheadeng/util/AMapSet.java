// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): shared code of the sets kept as the keys of a map.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/** A set held as the key set of a map: the map decides how members compare, their order and how long they stay. */
abstract class AMapSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Not final: a clone gets a copy of its own. */
	Map<T, Boolean> d_map;

	AMapSet(Map<T, Boolean> map) {
		d_map = map;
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
