// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a set holding its members weakly.
package thunderheadeng.util;

import java.util.WeakHashMap;

/** A set whose members may be garbage collected; they drop out when they are. */
public class WeakHashSet<T> extends AMapSet<T> {
	private static final long serialVersionUID = 1L;

	public WeakHashSet() {
		super(new WeakHashMap<>());
	}
}
