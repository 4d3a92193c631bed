// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): shared code of the curves drawn from a normal distribution.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** Values made from a normal draw with mean {@link #getAvg()} and the deviation, cut to [min, max]. */
abstract class ANormCurve extends ACurve {
	private static final long serialVersionUID = 1L;

	ANormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble deviation) {
		super(min, max, mean, deviation);
	}

	/** The value that a normal draw stands for. */
	abstract double fromNormal(double x);

	@Override
	public UnitDouble getAvg() {
		return d_params[2];
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		double mean = num(getAvg()), sd = num(d_params[3]);
		return drawBetween(rnd, () -> fromNormal(mean + sd * rnd.nextGaussian()));
	}

	/** Mean, deviation and range as they are shown, e.g. "u=1 m/s s=0.1 m/s [0.5 m/s, 1.5 m/s]". */
	@Override
	public String toString() {
		return "u=" + Global.format(getAvg()) + " s=" + Global.format(d_params[3]) + " " + super.toString();
	}
}
