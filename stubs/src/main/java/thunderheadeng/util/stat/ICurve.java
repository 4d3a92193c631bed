// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a distribution of unit values.
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/** A distribution of values with a unit, bounded by {@link #getMin()} and {@link #getMax()}. */
public interface ICurve<T extends UnitDouble> extends IDistributedVal<T> {
	@Override
	T getValue(java.util.Random rnd);

	T getMin();

	T getMax();

	/** The mean (for the log-normal curve, the mean of the logarithm). */
	T getAvg();
}
