// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): an insertion-ordered map comparing keys by identity.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map that keeps insertion order and compares keys with == (like IdentityHashMap). */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Wraps a key so that it hashes and compares by identity. */
	private static final class Id implements Serializable {
		private static final long serialVersionUID = 1L;
		final Object obj;

		Id(Object obj) {
			this.obj = obj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(obj);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Id && ((Id) o).obj == obj;
		}
	}

	private LinkedHashMap<Id, V> d_map = new LinkedHashMap<>();

	public LinkedIdentityHashMap() {
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> map) {
		putAll(map);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new Id(key));
	}

	@Override
	public V get(Object key) {
		return d_map.get(new Id(key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new Id(key), value);
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new Id(key));
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public int size() {
				return d_map.size();
			}

			@Override
			public void clear() {
				d_map.clear();
			}

			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Id, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						final Map.Entry<Id, V> e = it.next();
						return new Map.Entry<K, V>() {
							@SuppressWarnings("unchecked")
							@Override
							public K getKey() {
								return (K) e.getKey().obj;
							}

							@Override
							public V getValue() {
								return e.getValue();
							}

							@Override
							public V setValue(V value) {
								return e.setValue(value);
							}
						};
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedIdentityHashMap<K, V> clone() {
		try {
			LinkedIdentityHashMap<K, V> ret = (LinkedIdentityHashMap<K, V>) super.clone();
			ret.d_map = new LinkedHashMap<>(d_map);
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
