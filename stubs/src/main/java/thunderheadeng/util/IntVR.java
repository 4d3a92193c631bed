// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a range of valid int values.
package thunderheadeng.util;

import java.io.Serializable;

/** A range of valid values; null stands for no bound. */
public class IntVR implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Integer d_min, d_max;
	private final boolean d_minIncl, d_maxIncl;

	public IntVR(Integer min, Integer max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minIncl = minInclusive;
		d_maxIncl = maxInclusive;
	}

	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, null, inclusive, true);
	}

	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, minInclusive, maxInclusive);
	}

	public boolean checkValue(int value) {
		if (d_min != null && (value < d_min || (value == d_min && !d_minIncl)))
			return false;
		return !(d_max != null && (value > d_max || (value == d_max && !d_maxIncl)));
	}

	public String describeRange() {
		return DoubleVR.describe(d_min, d_max, d_minIncl, d_maxIncl);
	}

	@Override
	public String toString() {
		return describeRange();
	}
}
