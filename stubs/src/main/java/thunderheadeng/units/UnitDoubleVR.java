// Stand-in for Thunderhead Engineering's thunderheadeng.units library (not available): a range of valid unit values.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.AValueRange;
import thunderheadeng.util.DoubleVR;

/** A range of valid values; its bounds are kept with their unit, null for no bound. */
public class UnitDoubleVR extends AValueRange<UnitDouble> {
	private static final long serialVersionUID = 1L;

	public UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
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
		return new UnitDoubleVR(vr.getMin() != null ? new UnitDouble(vr.getMin(), unit) : null,
				vr.getMax() != null ? new UnitDouble(vr.getMax(), unit) : null, vr.isMinInclusive(), vr.isMaxInclusive());
	}

	@Override
	protected int compare(UnitDouble value, UnitDouble bound) {
		return value.compareTo(bound);
	}

	/** The nearest valid value: a value beyond a bound becomes the bound (in the value's unit). */
	public UnitDouble clampValue(UnitDouble value) {
		if (getMin() != null && value.compareTo(getMin()) < 0)
			return getMin().convert(value.getUnit());
		if (getMax() != null && value.compareTo(getMax()) > 0)
			return getMax().convert(value.getUnit());
		return value;
	}
}
