// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a log-normal distribution cut to [min, max].
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** Values whose natural logarithm is normal with mean {@link #getAvg()} and deviation {@link #getStDev()}. */
public class LogNormCurve extends ACurve {
	private static final long serialVersionUID = 1L;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble logMean, UnitDouble logStDev) {
		super(min, max, logMean, logStDev);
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

	public UnitDouble getStDev() {
		return d_params[3];
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		double mu = num(getAvg()), sigma = num(getStDev());
		return drawBetween(rnd, () -> Math.exp(mu + sigma * rnd.nextGaussian()));
	}
}
