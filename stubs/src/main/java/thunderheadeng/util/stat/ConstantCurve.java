// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a constant value.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class ConstantCurve extends ACurve {
	private static final long serialVersionUID = 1L;

	public ConstantCurve(UnitDouble value) {
		super(value);
	}

	@Override
	public UnitDouble getMax() {
		return d_params[0];
	}

	@Override
	public UnitDouble getAvg() {
		return d_params[0];
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		return d_params[0];
	}
}
