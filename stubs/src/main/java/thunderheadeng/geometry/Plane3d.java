// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): plane x*X + y*Y + z*Z + w = 0.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The plane of the points p with (x, y, z) . p + w = 0. The normal (x, y, z) is kept at unit length
 * (unless it is zero), so that {@link #distance(Tuple3d)} is a signed distance.
 */
public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;

	public double x, y, z, w;

	public Plane3d(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		normalize();
	}

	public Plane3d(Plane3d p) {
		this(p.x, p.y, p.z, p.w);
	}

	/** The plane through the point with the given normal. */
	public Plane3d(Vector3d normal, Point3d p) {
		this(normal.x, normal.y, normal.z, 0.0);
		w = -(x * p.x + y * p.y + z * p.z);
	}

	/**
	 * The plane that best fits the polygon (Newell's normal, through the centroid). The normal
	 * follows the right-hand rule around the points' order.
	 */
	public Plane3d(boolean normalize, Point3d[] poly) {
		this(Util3D.newell(poly), Util3D.centroid(poly));
	}

	private void normalize() {
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len > 0 && len != 1.0) {
			x /= len;
			y /= len;
			z /= len;
			w /= len;
		}
	}

	/** A new copy of the (unit) normal. */
	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}

	/** The same plane facing the other way. */
	public Plane3d negate() {
		return new Plane3d(-x, -y, -z, -w);
	}

	/** Signed distance of the point from the plane (positive on the normal's side). */
	public double distance(Tuple3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** The foot of the perpendicular from the point onto the plane. */
	public Point3d projectOntoPlane(Point3d p) {
		double d = distance(p);
		return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	/** A point of the plane. */
	public Point3d getPoint() {
		return new Point3d(-w * x, -w * y, -w * z);
	}

	public boolean epsilonEquals(Plane3d p, double eps) {
		return p != null && Math.abs(p.x - x) <= eps && Math.abs(p.y - y) <= eps && Math.abs(p.z - z) <= eps
				&& Math.abs(p.w - w) <= eps;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Plane3d)) return false;
		Plane3d p = (Plane3d) o;
		return p.x == x && p.y == y && p.z == z && p.w == w;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 * 31 * 31 + Double.hashCode(y) * 31 * 31 + Double.hashCode(z) * 31 + Double.hashCode(w);
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
