// Stand-in for JScience 3's org.jscience.physics.units (not served), handing on to JScience 4.3.1's javax.measure.unit: a unit.
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/** A unit of measure; conversion and formatting are done by the JScience 4 unit it wraps. */
public class Unit<Q> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The dimensionless unit. */
	public static final Unit<?> ONE = new Unit<>(javax.measure.unit.Unit.ONE);

	private final javax.measure.unit.Unit<?> d_unit;

	Unit(javax.measure.unit.Unit<?> unit) {
		d_unit = unit;
	}

	/** The JScience 4 unit this stands for. */
	public javax.measure.unit.Unit<?> toMeasureUnit() {
		return d_unit;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public UnitConverter getConverterTo(Unit<?> that) {
		return ((javax.measure.unit.Unit) d_unit).getConverterTo(that.d_unit);
	}

	public boolean isCompatible(Unit<?> that) {
		return d_unit.isCompatible(that.d_unit);
	}

	public Unit<?> times(Unit<?> that) {
		return new Unit<>(d_unit.times(that.d_unit));
	}

	/** Same as {@link #times(Unit)}. */
	public Unit<?> multiply(Unit<?> that) {
		return new Unit<>(d_unit.times(that.d_unit));
	}

	public Unit<?> pow(int n) {
		return new Unit<>(d_unit.pow(n));
	}

	public Unit<?> divide(Unit<?> that) {
		return new Unit<>(d_unit.divide(that.d_unit));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Unit && d_unit.equals(((Unit<?>) obj).d_unit);
	}

	@Override
	public int hashCode() {
		return d_unit.hashCode();
	}

	@Override
	public String toString() {
		return d_unit.toString();
	}
}
