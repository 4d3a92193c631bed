// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a normal distribution cut to [min, max].
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

public class StdNormCurve extends ANormCurve {
	private static final long serialVersionUID = 1L;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev) {
		super(min, max, avg, stdDev);
	}

	public UnitDouble getStdDev() {
		return d_params[3];
	}

	@Override
	double fromNormal(double x) {
		return x;
	}
}
