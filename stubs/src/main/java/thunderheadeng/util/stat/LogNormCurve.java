// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a log-normal distribution cut to [min, max].
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/** Values whose natural logarithm is normal with mean {@link #getAvg()} and deviation {@link #getStDev()}. */
public class LogNormCurve extends ANormCurve {
	private static final long serialVersionUID = 1L;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble logMean, UnitDouble logStDev) {
		super(min, max, logMean, logStDev);
	}

	public UnitDouble getStDev() {
		return d_params[3];
	}

	@Override
	double fromNormal(double x) {
		return Math.exp(x);
	}
}
