// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a range of valid double values.
package thunderheadeng.util;

import java.io.Serializable;

/** A range of valid values; NaN stands for no bound. */
public class DoubleVR implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_min, d_max;
	private final boolean d_minIncl, d_maxIncl;

	public DoubleVR(double min, double max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minIncl = minInclusive;
		d_maxIncl = maxInclusive;
	}

	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, Double.NaN, inclusive, true);
	}

	public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
		return new DoubleVR(min, max, minInclusive, maxInclusive);
	}

	public boolean hasMin() {
		return !Double.isNaN(d_min);
	}

	public boolean hasMax() {
		return !Double.isNaN(d_max);
	}

	public double getMin() {
		return d_min;
	}

	public double getMax() {
		return d_max;
	}

	public boolean isMinInclusive() {
		return d_minIncl;
	}

	public boolean isMaxInclusive() {
		return d_maxIncl;
	}

	public boolean checkValue(double value) {
		if (Double.isNaN(value))
			return false;
		if (hasMin() && (value < d_min || (value == d_min && !d_minIncl)))
			return false;
		return !(hasMax() && (value > d_max || (value == d_max && !d_maxIncl)));
	}

	public String describeRange() {
		return describe(hasMin() ? Global.format(d_min) : null, hasMax() ? Global.format(d_max) : null, d_minIncl,
				d_maxIncl);
	}

	@Override
	public String toString() {
		return describeRange();
	}

	/** Describes a range whose bounds (null for none) are shown with toString(). */
	public static String describe(Object min, Object max, boolean minInclusive, boolean maxInclusive) {
		String lo = min == null ? null : (minInclusive ? "at least " : "greater than ") + min;
		String hi = max == null ? null : (maxInclusive ? "at most " : "less than ") + max;
		if (lo == null && hi == null)
			return "Any value is allowed.";
		if (lo == null)
			return "Value must be " + hi + ".";
		if (hi == null)
			return "Value must be " + lo + ".";
		return "Value must be " + lo + " and " + hi + ".";
	}
}
