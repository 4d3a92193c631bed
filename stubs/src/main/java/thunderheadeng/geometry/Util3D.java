// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): 3D vector helpers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** 3D vector, line and polygon helpers. They return new objects and leave their arguments unchanged. */
public final class Util3D {
	private Util3D() {
	}

	/** b - a */
	public static Vector3d vector(Tuple3d a, Tuple3d b) {
		return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
	}

	/** b - a, normalized */
	public static Vector3d vectorN(Tuple3d a, Tuple3d b) {
		Vector3d v = vector(a, b);
		if (v.lengthSquared() > 0) v.normalize();
		return v;
	}

	public static Point3d add(Point3d p, Tuple3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Point3d sub(Point3d p, Tuple3d v) {
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	public static Vector3d sub(Vector3d a, Vector3d b) {
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/** A scaled copy. */
	@SuppressWarnings("unchecked")
	public static <T extends Tuple3d> T scale(T v, double s) {
		T r = (T) v.clone();
		r.scale(s);
		return r;
	}

	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d r = new Vector3d();
		r.cross(a, b);
		return r;
	}

	/** A normalized copy (a zero vector stays zero). */
	public static Vector3d normalize(Vector3d v) {
		Vector3d r = new Vector3d(v);
		if (r.lengthSquared() > 0) r.normalize();
		return r;
	}

	public static Point3d getMidPoint(Point3d a, Point3d b) {
		return new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
	}

	/** p + t * dir */
	public static Point3d linePoint(Point3d p, Vector3d dir, double t) {
		return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
	}

	/** p1 + t * (p2 - p1) */
	public static Point3d linesegPoint(Point3d p1, Point3d p2, double t) {
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	/** Parameter t of the projection of q on the line p + t * dir. */
	public static double tOnLine(Point3d p, Vector3d dir, Point3d q) {
		double l2 = dir.lengthSquared();
		if (l2 == 0) return 0.0;
		return ((q.x - p.x) * dir.x + (q.y - p.y) * dir.y + (q.z - p.z) * dir.z) / l2;
	}

	/** Parameter t (not clamped) of the projection of q on the segment p1 + t * (p2 - p1). */
	public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d q) {
		return tOnLine(p1, vector(p1, p2), q);
	}

	/** The point transformed by the matrix. */
	public static Point3d xform(Matrix4d m, Point3d p) {
		Point3d r = new Point3d(p);
		m.transform(r);
		return r;
	}

	/** The vector transformed by the matrix (without translation). */
	public static Vector3d xform(Matrix4d m, Vector3d v) {
		Vector3d r = new Vector3d(v);
		m.transform(r);
		return r;
	}

	/** The point transformed by the matrix, with z dropped. */
	public static Point2d xform2d(Matrix4d m, Point3d p) {
		Point3d r = xform(m, p);
		return new Point2d(r.x, r.y);
	}

	/** The point with every coordinate rounded to the given number of decimals. */
	public static Point3d round(Point3d p, int decimals) {
		double f = Math.pow(10, decimals);
		return new Point3d(Math.round(p.x * f) / f + 0.0, Math.round(p.y * f) / f + 0.0, Math.round(p.z * f) / f + 0.0);
	}

	/** Signed angle from a to b, counter-clockwise about n, in (-PI, PI]. */
	public static double angle(Vector3d a, Vector3d b, Vector3d n) {
		Vector3d c = cross(a, b);
		double s = c.length();
		if (c.dot(n) < 0) s = -s;
		return Math.atan2(s, a.dot(b));
	}

	/** Angle from a to b, counter-clockwise about n, in [0, 2 PI). */
	public static double angle0To2PI(Vector3d a, Vector3d b, Vector3d n) {
		double ang = angle(a, b, n);
		return ang < 0 ? ang + 2 * Math.PI : ang;
	}

	/** Angle between the lines of the two directions, in [0, PI/2]. */
	public static double lineAngle(Vector3d a, Vector3d b) {
		double ang = a.angle(b);
		return ang > Math.PI / 2 ? Math.PI - ang : ang;
	}

	/** Angle between the direction and the plane, in [0, PI/2] (0 when the direction lies in the plane). */
	public static double angleWithPlane(Plane3d plane, Vector3d v, double tol) {
		double len = v.length();
		if (len <= tol) return 0.0;
		double s = Math.abs(plane.getNormal().dot(v)) / len;
		return Math.asin(Math.min(1.0, s));
	}

	/** True if the direction is parallel to the plane. */
	public static boolean areParallel(Plane3d plane, Vector3d v, double tol) {
		return angleWithPlane(plane, v, tol) <= tol;
	}

	/** True if the directions are parallel (same or opposite). */
	public static boolean testParallel(Vector3d a, Vector3d b, double tol) {
		double la = a.length(), lb = b.length();
		if (la == 0 || lb == 0) return false;
		return cross(a, b).length() / (la * lb) <= tol;
	}

	/** True if the directions point the same way. */
	public static boolean testSameDir(Vector3d a, Vector3d b, double tol) {
		return testParallel(a, b, tol) && a.dot(b) > 0;
	}

	/** True if the two lines (point and direction) are the same line. */
	public static boolean testAligned(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double angTol, double distSqTol) {
		if (!testParallel(d1, d2, angTol)) return false;
		Point3d q = linePoint(p1, d1, tOnLine(p1, d1, p2));
		return q.distanceSquared(p2) <= distSqTol;
	}

	/** Newell's normal of the polygon (its length is twice the polygon's area). */
	public static Vector3d newell(Point3d[] poly) {
		Vector3d n = new Vector3d();
		for (int i = 0; i < poly.length; i++) {
			Point3d a = poly[i], b = poly[(i + 1) % poly.length];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** The average of the points. */
	public static Point3d centroid(Point3d[] pts) {
		Point3d c = new Point3d();
		for (Point3d p : pts) c.add(p);
		if (pts.length > 0) c.scale(1.0 / pts.length);
		return c;
	}

	/** Normal of the polygon following the right-hand rule, or null if the polygon has no area. */
	public static Vector3d simplePolygonNormal(List<Point3d> poly, boolean normalize) {
		Vector3d n = newell(poly.toArray(new Point3d[poly.size()]));
		if (n.lengthSquared() == 0) return null;
		if (normalize) n.normalize();
		return n;
	}

	public static double simplePolygonArea(List<Point3d> poly) {
		return newell(poly.toArray(new Point3d[poly.size()])).length() / 2;
	}

	/** Centroid of the area of the polygon (the average of its points if it has no area). */
	public static Point3d simplePolygonCentroid(Point3d[] poly) {
		Vector3d n = newell(poly);
		if (n.lengthSquared() == 0 || poly.length < 3) return centroid(poly);
		Point3d c = new Point3d();
		double total = 0;
		for (int i = 1; i + 1 < poly.length; i++) {
			Vector3d t = cross(vector(poly[0], poly[i]), vector(poly[0], poly[i + 1]));
			double a = t.dot(n);
			total += a;
			c.x += a * (poly[0].x + poly[i].x + poly[i + 1].x) / 3;
			c.y += a * (poly[0].y + poly[i].y + poly[i + 1].y) / 3;
			c.z += a * (poly[0].z + poly[i].z + poly[i + 1].z) / 3;
		}
		c.scale(1.0 / total);
		return c;
	}

	/** Indices of the points that are off the plane of the polygon by more than tol. */
	public static int[] getNonCoplanar(double tol, Point3d[] pts) {
		if (pts.length < 4) return new int[0];
		Vector3d n = newell(pts);
		if (n.lengthSquared() == 0) return new int[0];
		Plane3d plane = new Plane3d(n, centroid(pts));
		List<Integer> off = new ArrayList<>();
		for (int i = 0; i < pts.length; i++) {
			if (Math.abs(plane.distance(pts[i])) > tol) off.add(i);
		}
		int[] r = new int[off.size()];
		for (int i = 0; i < r.length; i++) r[i] = off.get(i);
		return r;
	}

	public static boolean areCoplanar(double tol, Point3d... pts) {
		return getNonCoplanar(tol, pts).length == 0;
	}

	/** True if the planar polygon is convex (every corner turns the same way). */
	public static boolean isConvex(double tol, Point3d[] pts) {
		Vector3d n = newell(pts);
		if (n.lengthSquared() == 0) return false;
		for (int i = 0; i < pts.length; i++) {
			Point3d a = pts[i], b = pts[(i + 1) % pts.length], c = pts[(i + 2) % pts.length];
			if (cross(vector(a, b), vector(b, c)).dot(n) < -tol) return false;
		}
		return true;
	}

	/** Rotation of the angle (radians) about the axis (x, y, z). */
	public static Quat4d toQuat(double x, double y, double z, double angle) {
		Quat4d q = new Quat4d();
		q.set(new AxisAngle4d(x, y, z, angle));
		return q;
	}

	/** The rotation q2 followed by q1 (the product q1 * q2). */
	public static Quat4d concatenate(Quat4d q1, Quat4d q2) {
		Quat4d q = new Quat4d();
		q.mul(q1, q2);
		return q;
	}

	/** The smallest rotation taking direction 'from' to direction 'to'; about 'axis' when they are opposite. */
	public static Quat4d shortestArc(Vector3d from, Vector3d to, Vector3d axis, double tol) {
		Vector3d a = normalize(from), b = normalize(to);
		Vector3d c = cross(a, b);
		double d = a.dot(b);
		if (c.length() <= tol) {
			return d > 0 ? new Quat4d(0, 0, 0, 1) : toQuat(axis.x, axis.y, axis.z, Math.PI);
		}
		return toQuat(c.x, c.y, c.z, Math.atan2(c.length(), d));
	}

	/** A rotated copy. */
	@SuppressWarnings("unchecked")
	public static <T extends Tuple3d> T rotate(Quat4d q, T v) {
		Matrix4d m = new Matrix4d();
		m.set(q);
		Vector3d dir = new Vector3d(v);
		m.transform(dir);
		T r = (T) v.clone();
		r.set(dir);
		return r;
	}
}
