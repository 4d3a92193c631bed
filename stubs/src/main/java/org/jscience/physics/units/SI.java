// Stand-in for JScience 3's org.jscience.physics.units (not served), handing on to JScience 4.3.1's javax.measure.unit: SI units.
package org.jscience.physics.units;

public final class SI {
	public static final Unit<?> METER = new Unit<>(javax.measure.unit.SI.METER);
	public static final Unit<?> SECOND = new Unit<>(javax.measure.unit.SI.SECOND);
	public static final Unit<?> KILOGRAM = new Unit<>(javax.measure.unit.SI.KILOGRAM);
	public static final Unit<?> RADIAN = new Unit<>(javax.measure.unit.SI.RADIAN);

	private SI() {
	}

	/** The unit of a thousandth of the given unit. */
	public static <Q> Unit<Q> MILLI(Unit<Q> unit) {
		return new Unit<>(javax.measure.unit.SI.MILLI(unit.toMeasureUnit()));
	}

	/** The unit of a hundredth of the given unit. */
	public static <Q> Unit<Q> CENTI(Unit<Q> unit) {
		return new Unit<>(javax.measure.unit.SI.CENTI(unit.toMeasureUnit()));
	}
}
