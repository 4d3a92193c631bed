// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a text field that edits a value with units, shown in a display unit.
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;

/** The text is a number in the display unit, optionally followed by the unit's symbol. */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {
	private Unit<?> d_unit;

	public guiUnitDoubleField(Unit<?> unit) {
		this(new UnitDouble(0, unit), UnitDoubleVR.unbounded());
	}

	public guiUnitDoubleField(Unit<?> unit, UnitDoubleVR range) {
		this(new UnitDouble(0, unit), range);
	}

	public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range) {
		super(value, range);
		d_unit = value.getUnit();
		setValue(value);
	}

	public Unit<?> getDisplayUnit() {
		return d_unit;
	}

	/** Shows the value in another (compatible) unit. */
	public void setDisplayUnit(Unit<?> unit) {
		UnitDouble v = getValue();
		d_unit = unit;
		if (v != null)
			setValue(v.getUnit().isCompatible(unit) ? v.convert(unit) : new UnitDouble(v.getRawValue(), unit));
	}

	@Override
	protected UnitDouble parse(String text) {
		String t = text.trim();
		String sym = d_unit == null ? "" : d_unit.toString();
		if (!sym.isEmpty() && t.endsWith(sym))
			t = t.substring(0, t.length() - sym.length()).trim();
		return new UnitDouble(parseNumber(t), d_unit);
	}

	@Override
	protected String format(UnitDouble value) {
		Unit<?> unit = d_unit == null ? value.getUnit() : d_unit;
		double v = value.getUnit().isCompatible(unit) ? value.getValue(unit) : value.getRawValue();
		String sym = unit.toString();
		return sym.isEmpty() ? Global.format(v) : Global.format(v) + " " + sym;
	}
}
