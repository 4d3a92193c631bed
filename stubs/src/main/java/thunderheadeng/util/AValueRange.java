// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): shared code of the ranges of valid values.
package thunderheadeng.util;

import java.io.Serializable;

/** A range of valid values; a null bound is no bound. */
public abstract class AValueRange<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final T d_min, d_max;
	private final boolean d_minIncl, d_maxIncl;

	protected AValueRange(T min, T max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minIncl = minInclusive;
		d_maxIncl = maxInclusive;
	}

	public T getMin() {
		return d_min;
	}

	public T getMax() {
		return d_max;
	}

	public boolean isMinInclusive() {
		return d_minIncl;
	}

	public boolean isMaxInclusive() {
		return d_maxIncl;
	}

	/** Compares a value with a bound: negative if it is less, 0 if equal, positive if greater. */
	protected abstract int compare(T value, T bound);

	/** Whether the value lies within the bounds (null does not). */
	public boolean checkValue(T value) {
		if (value == null)
			return false;
		if (d_min != null) {
			int c = compare(value, d_min);
			if (c < 0 || (c == 0 && !d_minIncl))
				return false;
		}
		if (d_max != null) {
			int c = compare(value, d_max);
			if (c > 0 || (c == 0 && !d_maxIncl))
				return false;
		}
		return true;
	}

	/** A bound as shown in {@link #describeRange()}. */
	protected String format(T bound) {
		return String.valueOf(bound);
	}

	/** Describes the valid values, e.g. "Value must be greater than 0 s." */
	public String describeRange() {
		String lo = d_min == null ? null : (d_minIncl ? "at least " : "greater than ") + format(d_min);
		String hi = d_max == null ? null : (d_maxIncl ? "at most " : "less than ") + format(d_max);
		if (lo == null && hi == null)
			return "Any value is allowed.";
		if (lo == null)
			return "Value must be " + hi + ".";
		if (hi == null)
			return "Value must be " + lo + ".";
		return "Value must be " + lo + " and " + hi + ".";
	}

	@Override
	public String toString() {
		return describeRange();
	}
}
