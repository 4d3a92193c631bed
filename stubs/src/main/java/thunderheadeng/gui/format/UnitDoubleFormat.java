// Stand-in for Thunderhead Engineering's thunderheadeng.gui.format library (not available): formats and parses values with units in the unit of a unit source.
package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** Text is a number in the unit of the unit source, optionally followed by the unit's symbol. */
public class UnitDoubleFormat extends Format {
	private final IUnitSrc d_unitType;

	public UnitDoubleFormat(IUnitSrc unitType) {
		d_unitType = unitType;
	}

	/** The source of the unit that values are shown in. */
	public IUnitSrc getUnitType() {
		return d_unitType;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		UnitDouble v = (UnitDouble) obj;
		Unit<?> unit = d_unitType.getUnit();
		toAppendTo.append(Global.format(v.getValue(unit)));
		if (!unit.toString().isEmpty())
			toAppendTo.append(' ').append(unit);
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		Unit<?> unit = d_unitType.getUnit();
		String text = source.substring(pos.getIndex()).trim();
		String sym = unit.toString();
		if (!sym.isEmpty() && text.endsWith(sym))
			text = text.substring(0, text.length() - sym.length()).trim();
		try {
			double d = Double.parseDouble(text);
			pos.setIndex(source.length());
			return new UnitDouble(d, unit);
		} catch (NumberFormatException e) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
	}
}
