// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a normal distribution cut to [min, max].
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class StdNormCurve extends ACurve {
	private static final long serialVersionUID = 1L;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev) {
		super(min, max, avg, stdDev);
	}

	@Override
	public UnitDouble getMin() {
		return d_params[0];
	}

	@Override
	public UnitDouble getMax() {
		return d_params[1];
	}

	@Override
	public UnitDouble getAvg() {
		return d_params[2];
	}

	public UnitDouble getStdDev() {
		return d_params[3];
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		double mean = num(getAvg()), sd = num(getStdDev());
		return drawBetween(rnd, () -> mean + sd * rnd.nextGaussian());
	}
}
