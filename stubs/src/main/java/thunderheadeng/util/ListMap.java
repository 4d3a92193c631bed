// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a small map kept as a list of entries.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A map for few keys: entries kept in insertion order in a list, found by a linear search. */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<SimpleEntry<K, V>> d_entries = new ArrayList<>();

	private SimpleEntry<K, V> find(Object key) {
		for (SimpleEntry<K, V> e : d_entries)
			if (Objects.equals(e.getKey(), key))
				return e;
		return null;
	}

	@Override
	public V put(K key, V value) {
		SimpleEntry<K, V> e = find(key);
		if (e != null)
			return e.setValue(value);
		d_entries.add(new SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V get(Object key) {
		SimpleEntry<K, V> e = find(key);
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return find(key) != null;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public int size() {
				return d_entries.size();
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return (Iterator) d_entries.iterator();
			}
		};
	}
}
