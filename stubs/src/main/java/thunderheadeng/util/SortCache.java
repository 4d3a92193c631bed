// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): caches the order of a collection.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A snapshot of a collection's order, with a quick index lookup by identity. */
public class SortCache<T> {
	private final List<T> d_list;
	private final Map<Object, Integer> d_index = new IdentityHashMap<>();

	public SortCache(Collection<? extends T> objs) {
		d_list = new ArrayList<>(objs);
		for (int i = 0; i < d_list.size(); i++)
			d_index.putIfAbsent(d_list.get(i), i);
	}

	public T get(int index) {
		return d_list.get(index);
	}

	/** Position of obj, or -1 if it is not in the cache. */
	public int indexOf(Object obj) {
		Integer i = d_index.get(obj);
		return i == null ? -1 : i;
	}

	public int size() {
		return d_list.size();
	}
}
