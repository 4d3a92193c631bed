package merlin.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * The units in which the model geometry is stored, and a few geometric
 * helpers shared by the egress geometry.
 */
public class Geometry {
	/** unit of all stored coordinates */
	public static final Unit LENGTH_UNIT = SI.METER;
	/** unit of areas computed from the coordinates */
	public static final Unit AREA_UNIT = SI.METER.pow(2);
	/** unit of stored angles */
	public static final Unit ANGLE_UNIT = SI.RADIAN;
	/** unit of speeds */
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	/** unit of accelerations */
	public static final Unit ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));

	/**
	 * Places the parameter range [t1, t2] on an edge inside the allowed range
	 * [tMin, tMax]: a range that sticks out is slid back inside keeping its
	 * length, and a range longer than the allowed one is cut to it. Ends that
	 * come within <code>tol</code> of the allowed ends are snapped to them.
	 *
	 * @param edge the edge the parameters lie on
	 * @param t1 first parameter of the wanted range
	 * @param t2 second parameter of the wanted range
	 * @param tMin lowest allowed parameter
	 * @param tMax highest allowed parameter
	 * @param tol snapping tolerance, in length units along the edge
	 * @param increasing if true the result is in increasing order, otherwise
	 *            it keeps the direction from t1 to t2
	 * @return the two parameters of the placed range, or null if it is empty
	 */
	public static double[] getEdgeSegment(LineSeg edge, double t1, double t2, double tMin, double tMax, double tol,
			boolean increasing) {
		double len = edge.length();
		double tTol = len > 0 ? tol / len : 0;
		double lo = Math.min(t1, t2);
		double hi = Math.max(t1, t2);
		double width = hi - lo;
		if (tMax - tMin <= tTol || width <= 0)
			return null;

		if (width >= tMax - tMin) {
			lo = tMin;
			hi = tMax;
		} else if (lo < tMin) {
			lo = tMin;
			hi = tMin + width;
		} else if (hi > tMax) {
			hi = tMax;
			lo = tMax - width;
		}
		if (lo - tMin <= tTol)
			lo = tMin;
		if (tMax - hi <= tTol)
			hi = tMax;
		if (hi - lo <= tTol)
			return null;

		if (increasing || t1 <= t2)
			return new double[] { lo, hi };
		return new double[] { hi, lo };
	}

	/**
	 * @return the transform from the world into the frame of the plane (x and
	 *         y in the plane, z along its normal)
	 */
	public static Matrix4d getWorldToLocalXform(Plane3d plane) {
		return Util.getWorldToLocalXform(plane);
	}

	/**
	 * @return the transform from the frame of the plane into the world; the
	 *         inverse of {@link #getWorldToLocalXform(Plane3d)}
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane) {
		Matrix4d m = new Matrix4d(getWorldToLocalXform(plane));
		m.invert();
		return m;
	}

	/**
	 * @return the z component of (p2 - p1) x (p - p1): positive if p lies to
	 *         the left of the line from p1 to p2, negative to the right
	 */
	public static double cross(Point2d p1, Point2d p2, Point2d p) {
		return (p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x);
	}

	/**
	 * @return the area of the triangle
	 */
	public static double triArea(Point2d p1, Point2d p2, Point2d p3) {
		return 0.5 * Math.abs(cross(p1, p2, p3));
	}
}
