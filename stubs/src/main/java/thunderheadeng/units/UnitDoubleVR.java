// Stand-in for Thunderhead Engineering's thunderheadeng.units library (not available): a range of valid unit values.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;

/** A range of valid values; its bounds are kept with their unit, null for no bound. */
public class UnitDoubleVR implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_min, d_max;
	private final boolean d_minIncl, d_maxIncl;

	public UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minIncl = minInclusive;
		d_maxIncl = maxInclusive;
	}

	public static UnitDoubleVR unbounded() {
		return new UnitDoubleVR(null, null, true, true);
	}

	public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
		return new UnitDoubleVR(min, null, inclusive, true);
	}

	public static UnitDoubleVR above(double min, Unit<?> unit, boolean inclusive) {
		return above(new UnitDouble(min, unit), inclusive);
	}

	/** The range of <code>vr</code>, its numbers taken in the given unit. */
	public static UnitDoubleVR from(DoubleVR vr, Unit<?> unit) {
		return new UnitDoubleVR(vr.hasMin() ? new UnitDouble(vr.getMin(), unit) : null,
				vr.hasMax() ? new UnitDouble(vr.getMax(), unit) : null, vr.isMinInclusive(), vr.isMaxInclusive());
	}

	public UnitDouble getMin() {
		return d_min;
	}

	public UnitDouble getMax() {
		return d_max;
	}

	public boolean checkValue(UnitDouble value) {
		if (value == null)
			return false;
		if (d_min != null) {
			int c = value.compareTo(d_min);
			if (c < 0 || (c == 0 && !d_minIncl))
				return false;
		}
		if (d_max != null) {
			int c = value.compareTo(d_max);
			if (c > 0 || (c == 0 && !d_maxIncl))
				return false;
		}
		return true;
	}

	/** The nearest valid value: a value beyond a bound becomes the bound (in the value's unit). */
	public UnitDouble clampValue(UnitDouble value) {
		if (d_min != null && value.compareTo(d_min) < 0)
			return d_min.convert(value.getUnit());
		if (d_max != null && value.compareTo(d_max) > 0)
			return d_max.convert(value.getUnit());
		return value;
	}

	/** Describes the valid values, e.g. "Value must be greater than 0 s." */
	public String describeRange() {
		return DoubleVR.describe(d_min, d_max, d_minIncl, d_maxIncl);
	}

	@Override
	public String toString() {
		return describeRange();
	}
}
