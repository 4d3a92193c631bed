// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): an ordered identity set with queries by type.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/** An insertion-ordered identity set that answers how many, and which, of its members are of given types. */
public class SetMetrics implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Chooses members and casts them to T. */
	public interface IFilter<T> {
		boolean accept(Object obj);
	}

	/** Accepts the instances of a class. */
	public static class DefFilter<T> implements IFilter<T>, Serializable {
		private static final long serialVersionUID = 1L;
		private final Class<?> d_type;

		public DefFilter(Class<?> type) {
			d_type = type;
		}

		@Override
		public boolean accept(Object obj) {
			return d_type.isInstance(obj);
		}
	}

	private LinkedIdentityHashSet<Object> d_set = new LinkedIdentityHashSet<>();

	public boolean add(Object obj) {
		return d_set.add(obj);
	}

	public boolean remove(Object obj) {
		return d_set.remove(obj);
	}

	public boolean contains(Object obj) {
		return d_set.contains(obj);
	}

	public boolean isEmpty() {
		return d_set.isEmpty();
	}

	/** Whether no member passes the filter. */
	public boolean isEmpty(IFilter<?> filter) {
		for (Object o : d_set)
			if (filter.accept(o))
				return false;
		return true;
	}

	/** Whether a member is an instance of <code>type</code> and passes the predicate. */
	public <T> boolean containsAny(Class<T> type, Predicate<? super T> p) {
		for (Object o : d_set)
			if (type.isInstance(o) && p.test(type.cast(o)))
				return true;
		return false;
	}

	/** A new set of the members that are instances of any of the types. */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final <T> Set<T> filter(Class<? extends T>... types) {
		Set<T> ret = new LinkedIdentityHashSet<>();
		for (Object o : d_set)
			if (isInstance(o, types))
				ret.add((T) o);
		return ret;
	}

	/** A new set of the members that pass the filter. */
	@SuppressWarnings("unchecked")
	public <T> Set<T> filter(IFilter<T> filter) {
		Set<T> ret = new LinkedIdentityHashSet<>();
		for (Object o : d_set)
			if (filter.accept(o))
				ret.add((T) o);
		return ret;
	}

	/** The number of members that are instances of any of the types. */
	public int getNum(Class<?>... types) {
		int n = 0;
		for (Object o : d_set)
			if (isInstance(o, types))
				n++;
		return n;
	}

	/** Whether there are members and all of them are instances of the types. */
	public boolean isExclusive(Class<?>... types) {
		return !d_set.isEmpty() && getNum(types) == d_set.size();
	}

	/** The members, in order, as a new collection. */
	public Collection<Object> flatten() {
		return new ArrayList<>(d_set);
	}

	private static boolean isInstance(Object o, Class<?>[] types) {
		for (Class<?> c : types)
			if (c.isInstance(o))
				return true;
		return false;
	}

	@Override
	public SetMetrics clone() {
		try {
			SetMetrics ret = (SetMetrics) super.clone();
			ret.d_set = d_set.clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
