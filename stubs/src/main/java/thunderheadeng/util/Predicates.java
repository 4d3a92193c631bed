// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): common predicates.
package thunderheadeng.util;

import java.util.function.Predicate;

/** The constant predicates (shared with {@link Filters}) and their combinations. */
public class Predicates {
	/** The constant predicates; an enum so that they stay single instances when saved and loaded. */
	enum Const implements Predicate<Object> {
		TRUE, FALSE;

		@Override
		public boolean test(Object t) {
			return this == TRUE;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) (Predicate<?>) Const.TRUE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) (Predicate<?>) Const.FALSE;
	}

	/** Whether <code>p</code> is the predicate that accepts everything. */
	public static boolean alwaysTrue(Predicate<?> p) {
		return p == Const.TRUE;
	}

	/** Whether <code>p</code> is the predicate that rejects everything. */
	public static boolean alwaysFalse(Predicate<?> p) {
		return p == Const.FALSE;
	}

	/** Both; the constant predicates are folded away. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b) {
		if (alwaysTrue(a) || alwaysFalse(b))
			return (Predicate<T>) b;
		if (alwaysTrue(b) || alwaysFalse(a))
			return (Predicate<T>) a;
		return t -> a.test(t) && b.test(t);
	}

	/** Either; the constant predicates are folded away. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
		if (alwaysFalse(a) || alwaysTrue(b))
			return (Predicate<T>) b;
		if (alwaysFalse(b) || alwaysTrue(a))
			return (Predicate<T>) a;
		return t -> a.test(t) || b.test(t);
	}
}
