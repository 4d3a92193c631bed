// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): common predicates.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicates over objects. {@link #acceptAll()} and {@link #rejectAll()} return the single constant
 * predicates of {@link Predicates}, so callers may compare them with ==.
 */
public class Filters {
	public static <T> Predicate<T> acceptAll() {
		return Predicates.alwaysTrue();
	}

	/** The accept-all predicate, typed for <code>type</code>. */
	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return Predicates.alwaysTrue();
	}

	public static <T> Predicate<T> rejectAll() {
		return Predicates.alwaysFalse();
	}

	/** The reject-all predicate, typed for <code>type</code>. */
	public static <T> Predicate<T> rejectAll(Class<T> type) {
		return Predicates.alwaysFalse();
	}

	public static <T> Predicate<T> alwaysFalse() {
		return Predicates.alwaysFalse();
	}

	/** Accepts the members of <code>objs</code> (tested with its contains()). */
	public static <T> Predicate<T> accept(Collection<? extends T> objs) {
		return objs::contains;
	}

	/** Accepts exactly the given objects (by identity). */
	@SafeVarargs
	public static <T> Predicate<T> accept(T... objs) {
		return accept(new IdentityHashSet<>(Arrays.asList(objs)));
	}

	/** Rejects the members of <code>objs</code> (tested with its contains()). */
	public static <T> Predicate<T> reject(Collection<? extends T> objs) {
		return t -> !objs.contains(t);
	}

	/** Rejects exactly the given objects (by identity). */
	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs) {
		return reject(new IdentityHashSet<>(Arrays.asList(objs)));
	}

	public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
		return Predicates.or(a, b);
	}

	/** Remembers the answer for each object (by identity), for costly predicates. */
	public static <T> Predicate<T> cache(Predicate<? super T> p) {
		final Map<T, Boolean> answers = new IdentityHashMap<>();
		return t -> answers.computeIfAbsent(t, p::test);
	}
}
