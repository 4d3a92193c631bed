// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): shared code of the curves.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;
import java.util.function.DoubleSupplier;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** A curve described by unit values; values are drawn in the unit of the first one. */
abstract class ACurve implements ICurve<UnitDouble>, Serializable {
	private static final long serialVersionUID = 1L;

	/** Attempts at drawing a value inside [min, max] before it is clamped. */
	private static final int MAX_TRIES = 1000;

	protected final UnitDouble[] d_params;

	ACurve(UnitDouble... params) {
		d_params = params;
	}

	@Override
	public UnitDouble getMin() {
		return d_params[0];
	}

	@Override
	public UnitDouble getMax() {
		return d_params[1];
	}

	/** Draws from <code>draw</code> (numbers in the unit of min) until a value lies in [min, max]. */
	UnitDouble drawBetween(Random rnd, DoubleSupplier draw) {
		double lo = getMin().getValueNoUnit(), hi = getMax().getValue(getMin().getUnit());
		double v = lo;
		for (int i = 0; i < MAX_TRIES; i++) {
			v = draw.getAsDouble();
			if (v >= lo && v <= hi)
				break;
		}
		return new UnitDouble(Math.max(lo, Math.min(hi, v)), getMin().getUnit());
	}

	/** A parameter's number in the unit of min. */
	double num(UnitDouble param) {
		return param.getValue(getMin().getUnit());
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.equals(d_params, ((ACurve) obj).d_params);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + Arrays.hashCode(d_params);
	}

	/** The range as it is shown, e.g. "[3 s, 8 s]". */
	@Override
	public String toString() {
		return "[" + Global.format(getMin()) + ", " + Global.format(getMax()) + "]";
	}
}
