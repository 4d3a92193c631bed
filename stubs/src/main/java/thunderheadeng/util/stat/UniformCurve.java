// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a uniform distribution.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class UniformCurve extends ACurve {
	private static final long serialVersionUID = 1L;

	public UniformCurve(UnitDouble min, UnitDouble max) {
		super(min, max);
	}

	@Override
	public UnitDouble getAvg() {
		return getMin().add(getMax()).scale(0.5);
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		double lo = getMin().getValueNoUnit(), hi = num(getMax());
		return new UnitDouble(lo + (hi - lo) * rnd.nextDouble(), getMin().getUnit());
	}
}
