// Stand-in for Thunderhead Engineering's thunderheadeng.units library (not available): a point carried with a length unit.
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/** An immutable point whose coordinates share one unit. */
public class UnitPoint3D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit<?> d_unit;

	public UnitPoint3D(double x, double y, double z, Unit<?> unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public UnitPoint3D(Point3d p, Unit<?> unit) {
		this(p.x, p.y, p.z, unit);
	}

	/** A point from three values, expressed in the unit of <code>x</code>. */
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}

	/** The point <code>p</code>, given in unit <code>from</code>, expressed in unit <code>to</code>. */
	public static UnitPoint3D convert(Point3d p, Unit<?> from, Unit<?> to) {
		return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to),
				UnitDouble.convert(p.z, from, to), to);
	}

	public Unit<?> getUnit() {
		return d_unit;
	}

	public UnitDouble xu() {
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu() {
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu() {
		return new UnitDouble(d_z, d_unit);
	}

	/** The z coordinate in this point's unit. */
	public double z() {
		return d_z;
	}

	/** The coordinates expressed in the given unit. */
	public Point3d getValue(Unit<?> unit) {
		return getPoint3dValue(unit);
	}

	/** The coordinates expressed in the given unit. */
	public Point3d getPoint3dValue(Unit<?> unit) {
		return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
				UnitDouble.convert(d_z, d_unit, unit));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitPoint3D))
			return false;
		UnitPoint3D o = (UnitPoint3D) obj;
		return Double.compare(d_x, o.d_x) == 0 && Double.compare(d_y, o.d_y) == 0 && Double.compare(d_z, o.d_z) == 0
				&& d_unit.equals(o.d_unit);
	}

	@Override
	public int hashCode() {
		return ((Double.hashCode(d_x) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z)) * 31 + d_unit.hashCode();
	}

	@Override
	public String toString() {
		return "(" + d_x + ", " + d_y + ", " + d_z + ") " + d_unit;
	}
}
