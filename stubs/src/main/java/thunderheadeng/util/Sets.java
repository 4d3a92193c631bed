// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): set helpers.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Sets {
	/** A new insertion-ordered set: the members of <code>base</code>, then <code>more</code>. */
	@SafeVarargs
	public static <T> Set<T> appendLHS(Collection<? extends T> base, T... more) {
		Set<T> ret = new LinkedHashSet<>(base);
		ret.addAll(Arrays.asList(more));
		return ret;
	}

	/** A new insertion-ordered set of the objects. */
	@SafeVarargs
	public static <T> Set<T> fromArrayLHS(T... objs) {
		return new LinkedHashSet<>(Arrays.asList(objs));
	}

	/** A new hash set of the objects. */
	@SafeVarargs
	public static <T> Set<T> fromArrayHS(T... objs) {
		return new HashSet<>(Arrays.asList(objs));
	}

	/** A new identity set of the objects. */
	@SafeVarargs
	public static <T> Set<T> fromArrayIHS(T... objs) {
		return new IdentityHashSet<>(Arrays.asList(objs));
	}
}
