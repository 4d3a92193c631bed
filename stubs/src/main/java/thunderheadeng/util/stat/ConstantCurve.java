// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a constant value.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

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

	/** The value as it is shown, e.g. "5 s". */
	@Override
	public String toString() {
		return Global.format(d_params[0]);
	}
}
