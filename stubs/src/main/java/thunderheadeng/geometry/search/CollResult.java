// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.search library (not available): collects search results.
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/** Collects the found values of one type (and accepted by a filter) into a collection. */
public class CollResult<T> implements IResult<Object> {
	public final Collection<T> coll;
	private final Class<T> d_type;
	private final Predicate<? super T> d_filter;

	public CollResult(Collection<T> dst, Class<T> type, Predicate<? super T> filter) {
		coll = dst;
		d_type = type;
		d_filter = filter;
	}

	public CollResult(Collection<T> dst, Class<T> type) {
		this(dst, type, t -> true);
	}

	public CollResult(Class<T> type, Predicate<? super T> filter) {
		this(new ArrayList<T>(), type, filter);
	}

	public CollResult(Class<T> type) {
		this(new ArrayList<T>(), type, t -> true);
	}

	@Override
	public void mark(Object value, Containment containment) {
		if (containment == Containment.OUTSIDE || !d_type.isInstance(value)) return;
		T t = d_type.cast(value);
		if (d_filter.test(t)) coll.add(t);
	}
}
