// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a serializable predicate base class.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A predicate that can be saved with the model; its and/or combinations can be saved too. */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public Predicate<T> and(Predicate<? super T> other) {
		final Predicate<? super T> a = this, b = other;
		return new APredicate<T>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean test(T t) {
				return a.test(t) && b.test(t);
			}
		};
	}

	@Override
	public Predicate<T> or(Predicate<? super T> other) {
		final Predicate<? super T> a = this, b = other;
		return new APredicate<T>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean test(T t) {
				return a.test(t) || b.test(t);
			}
		};
	}
}
