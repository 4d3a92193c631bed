// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a range of valid int values.
package thunderheadeng.util;

/** A range of valid values; null stands for no bound. */
public class IntVR extends AValueRange<Integer> {
	private static final long serialVersionUID = 1L;

	public IntVR(Integer min, Integer max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, null, inclusive, true);
	}

	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, minInclusive, maxInclusive);
	}

	@Override
	protected int compare(Integer value, Integer bound) {
		return value.compareTo(bound);
	}
}
