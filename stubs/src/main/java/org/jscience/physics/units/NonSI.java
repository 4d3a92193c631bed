// Stand-in for JScience 3's org.jscience.physics.units (not served), handing on to JScience 4.3.1's javax.measure.unit: non-SI units.
package org.jscience.physics.units;

public final class NonSI {
	public static final Unit<?> INCH = new Unit<>(javax.measure.unit.NonSI.INCH);
	public static final Unit<?> FOOT = new Unit<>(javax.measure.unit.NonSI.FOOT);
	public static final Unit<?> POUND = new Unit<>(javax.measure.unit.NonSI.POUND);
	public static final Unit<?> MINUTE = new Unit<>(javax.measure.unit.NonSI.MINUTE);
	public static final Unit<?> DEGREE_ANGLE = new Unit<>(javax.measure.unit.NonSI.DEGREE_ANGLE);
	public static final Unit<?> PERCENT = new Unit<>(javax.measure.unit.NonSI.PERCENT);

	private NonSI() {
	}
}
