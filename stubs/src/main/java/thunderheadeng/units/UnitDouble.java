// Stand-in for Thunderhead Engineering's thunderheadeng.units library (not available): a value with a unit, converted on request.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** An immutable value carried with its unit. */
public class UnitDouble implements Serializable, Comparable<UnitDouble> {
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit<?> d_unit;

	public UnitDouble(double value, Unit<?> unit) {
		d_value = value;
		d_unit = unit;
	}

	/** Converts value from unit <code>from</code> to unit <code>to</code>. */
	public static double convert(double value, Unit<?> from, Unit<?> to) {
		if (from.equals(to))
			return value;
		return from.getConverterTo(to).convert(value);
	}

	/** The value given in unit <code>from</code>, expressed in unit <code>to</code>. */
	public static UnitDouble from(double value, Unit<?> from, Unit<?> to) {
		return new UnitDouble(convert(value, from, to), to);
	}

	public static UnitDouble min(UnitDouble a, UnitDouble b) {
		return a.compareTo(b) <= 0 ? a : b;
	}

	public Unit<?> getUnit() {
		return d_unit;
	}

	/** The number in this value's own unit. */
	public double getValueNoUnit() {
		return d_value;
	}

	/** The number in this value's own unit. */
	public double getRawValue() {
		return d_value;
	}

	/** The number expressed in the given unit. */
	public double getValue(Unit<?> unit) {
		return convert(d_value, d_unit, unit);
	}

	/** The number expressed in the given unit. */
	public double get(Unit<?> unit) {
		return getValue(unit);
	}

	/** This value expressed in the given unit. */
	public UnitDouble convert(Unit<?> unit) {
		return new UnitDouble(getValue(unit), unit);
	}

	/** Sum in this value's unit. */
	public UnitDouble add(UnitDouble other) {
		return new UnitDouble(d_value + other.getValue(d_unit), d_unit);
	}

	/** Difference in this value's unit. */
	public UnitDouble sub(UnitDouble other) {
		return new UnitDouble(d_value - other.getValue(d_unit), d_unit);
	}

	public UnitDouble scale(double factor) {
		return new UnitDouble(d_value * factor, d_unit);
	}

	public UnitDouble negate() {
		return new UnitDouble(-d_value, d_unit);
	}

	public UnitDouble abs() {
		return new UnitDouble(Math.abs(d_value), d_unit);
	}

	/** True if the two values differ by at most eps, in this value's unit. */
	public boolean epsilonEquals(UnitDouble other, double eps) {
		return Math.abs(d_value - other.getValue(d_unit)) <= eps;
	}

	@Override
	public int compareTo(UnitDouble other) {
		return Double.compare(d_value, other.getValue(d_unit));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitDouble))
			return false;
		UnitDouble o = (UnitDouble) obj;
		return Double.compare(d_value, o.d_value) == 0 && d_unit.equals(o.d_unit);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_value) * 31 + d_unit.hashCode();
	}

	@Override
	public String toString() {
		String u = d_unit.toString();
		return u.isEmpty() ? Double.toString(d_value) : d_value + " " + u;
	}
}
