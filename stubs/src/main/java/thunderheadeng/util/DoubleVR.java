// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a range of valid double values.
package thunderheadeng.util;

/** A range of valid values; NaN stands for no bound. */
public class DoubleVR extends AValueRange<Double> {
	private static final long serialVersionUID = 1L;

	public DoubleVR(double min, double max, boolean minInclusive, boolean maxInclusive) {
		super(Double.isNaN(min) ? null : min, Double.isNaN(max) ? null : max, minInclusive, maxInclusive);
	}

	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, Double.NaN, inclusive, true);
	}

	public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
		return new DoubleVR(min, max, minInclusive, maxInclusive);
	}

	/** NaN is never valid. */
	@Override
	public boolean checkValue(Double value) {
		return value != null && !value.isNaN() && super.checkValue(value);
	}

	/** Compares as numbers (-0 equals 0). */
	@Override
	protected int compare(Double value, Double bound) {
		return value < bound ? -1 : value > bound ? 1 : 0;
	}

	@Override
	protected String format(Double bound) {
		return Global.format(bound);
	}
}
