// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): makes value fields.
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

public class ValueFields {
	public static ValueField<Integer> intFld() {
		return new guiIntField();
	}

	public static ValueField<Integer> intFld(int value, IntVR range) {
		return new guiIntField(value, range);
	}

	public static ValueField<Double> doubleFld(DoubleVR range) {
		return new guiDoubleField(0, range);
	}

	/** A field for a value in the unit, the range given in that unit. */
	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit<?> unit) {
		return new guiUnitDoubleField(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit));
	}
}
