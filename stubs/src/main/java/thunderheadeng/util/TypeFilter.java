// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a predicate accepting instances of given types.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Accepts objects that are instances of any of the given types. */
public class TypeFilter<T> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Class<?>[] d_types;

	public TypeFilter(Class<?>... types) {
		d_types = types;
	}

	@Override
	public boolean test(T obj) {
		for (Class<?> c : d_types)
			if (c.isInstance(obj))
				return true;
		return false;
	}
}
