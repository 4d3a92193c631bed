// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): 3D intersection and proximity tests.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;

/** Intersection, proximity and containment tests between points, lines, planes, polygons and boxes. */
public final class Inter3D {
	private Inter3D() {
	}

	//////////// nearest points

	/** Parameter of the point of the line p + t * dir nearest to q. */
	public static double nearestTOnLine(Point3d p, Vector3d dir, Point3d q) {
		return Util3D.tOnLine(p, dir, q);
	}

	public static Point3d nearestPointOnLine(Point3d p, Vector3d dir, Point3d q) {
		return Util3D.linePoint(p, dir, nearestTOnLine(p, dir, q));
	}

	public static double distSqToNearestPtOnLine(Point3d p, Vector3d dir, Point3d q) {
		return nearestPointOnLine(p, dir, q).distanceSquared(q);
	}

	/** Parameter in [0, 1] of the point of the segment a-b nearest to q. */
	public static double nearestTOnLineSeg(Point3d a, Point3d b, Point3d q) {
		return Util.clampT(Util3D.tOnLineSeg(a, b, q), 0, 1);
	}

	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d q) {
		return Util3D.linesegPoint(a, b, nearestTOnLineSeg(a, b, q));
	}

	public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d q) {
		return nearestPointOnLineSeg(a, b, q).distanceSquared(q);
	}

	/**
	 * Parameters (s, t) of the points of the lines p1 + s * d1 and p2 + t * d2 nearest to each other, or
	 * null if the lines are parallel.
	 */
	public static double[] lineLineParams(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2) {
		Vector3d r = Util3D.vector(p2, p1);
		double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(r), e = d2.dot(r);
		double den = a * c - b * b;
		if (den <= 1e-15 * a * c || a == 0 || c == 0) return null;
		return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
	}

	/**
	 * Finds the points of closest approach between the line (origin, dir) and the segment s1-s2. Returns
	 * false if they are parallel or the closest point lies beyond the ends of the segment. The points are
	 * written to onLine and onSeg (either may be null).
	 */
	public static boolean lineLineSegProximity(Point3d onLine, Point3d onSeg, Point3d origin, Vector3d dir,
			Point3d s1, Point3d s2, Vector3d segDir) {
		double[] st = lineLineParams(origin, dir, s1, segDir);
		if (st == null || st[1] < 0 || st[1] > 1) return false;
		if (onLine != null) onLine.set(Util3D.linePoint(origin, dir, st[0]));
		if (onSeg != null) onSeg.set(Util3D.linePoint(s1, segDir, st[1]));
		return true;
	}

	public static boolean lineLineSegProximity(Point3d onLine, Point3d onSeg, Point3d origin, Vector3d dir,
			Point3d s1, Point3d s2) {
		return lineLineSegProximity(onLine, onSeg, origin, dir, s1, s2, Util3D.vector(s1, s2));
	}

	/**
	 * Intersection of two coplanar lines: writes the parameters on each line into io and returns true,
	 * or returns false if they are parallel.
	 */
	public static boolean copLineLine(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double[] io, double tol) {
		if (Util3D.testParallel(d1, d2, tol)) return false;
		double[] st = lineLineParams(p1, d1, p2, d2);
		if (st == null) return false;
		io[0] = st[0];
		io[1] = st[1];
		return true;
	}

	/**
	 * Parameters (s, t) on the segments a1-a2 and b1-b2 where they cross (their nearest points lie within
	 * distTol of each other and both parameters within [0, 1] give or take tTol), or null.
	 */
	public static double[] getLineSegLineSegIntersection(Point3d a1, Point3d a2, Point3d b1, Point3d b2,
			double distTol, double tTol) {
		Vector3d da = Util3D.vector(a1, a2), db = Util3D.vector(b1, b2);
		double[] st = lineLineParams(a1, da, b1, db);
		if (st == null) return null;
		if (st[0] < -tTol || st[0] > 1 + tTol || st[1] < -tTol || st[1] > 1 + tTol) return null;
		Point3d pa = Util3D.linePoint(a1, da, st[0]), pb = Util3D.linePoint(b1, db, st[1]);
		return pa.distance(pb) <= distTol ? st : null;
	}

	/**
	 * The parameter range [t0, t1] on the segment a1-a2 covered by the segment b1-b2 when both lie on the
	 * same line, or null if they do not or do not overlap.
	 */
	public static double[] lineSeglineSegOverlap(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double angTol,
			double distSqTol) {
		Vector3d da = Util3D.vector(a1, a2), db = Util3D.vector(b1, b2);
		if (!Util3D.testAligned(a1, da, b1, db, angTol, distSqTol)) return null;
		double[] r = Util.rectify(new double[] { Util3D.tOnLine(a1, da, b1), Util3D.tOnLine(a1, da, b2) });
		r[0] = Math.max(r[0], 0);
		r[1] = Math.min(r[1], 1);
		return r[0] < r[1] ? r : null;
	}

	//////////// planes

	/** Parameter t where the line p + t * dir meets the plane, or NaN if they are parallel. */
	public static double linePlaneIntersectionT(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double den = plane.getNormal().dot(dir);
		if (Math.abs(den) <= tol * Math.max(1e-300, dir.length())) return Double.NaN;
		return -plane.distance(p) / den;
	}

	public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double t = linePlaneIntersectionT(p, dir, plane, tol);
		return Double.isNaN(t) ? null : Util3D.linePoint(p, dir, t);
	}

	/** Where the ray from p along dir (forwards only) meets the plane, or null. */
	public static Point3d rayPlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double t = linePlaneIntersectionT(p, dir, plane, tol);
		return Double.isNaN(t) || t < -tol ? null : Util3D.linePoint(p, dir, Math.max(t, 0));
	}

	/** Where the segment meets the plane, or null. */
	public static Point3d lineSegPlaneIntersection(Point3d p1, Point3d p2, Plane3d plane, double tol) {
		Vector3d dir = Util3D.vector(p1, p2);
		double t = linePlaneIntersectionT(p1, dir, plane, tol);
		if (Double.isNaN(t) || t < -tol || t > 1 + tol) return null;
		return Util3D.linePoint(p1, dir, Util.clampT(t, 0, 1));
	}

	/** Sets out to where the line meets the plane z = const; false if it is parallel to it. */
	public static boolean lineZPlaneIntersection(Point3d out, Point3d p, Vector3d dir, double z, double tol) {
		if (Math.abs(dir.z) <= tol) return false;
		out.set(Util3D.linePoint(p, dir, (z - p.z) / dir.z));
		out.z = z;
		return true;
	}

	//////////// polygons

	/**
	 * True if the point lies inside the planar polygon or within tol of its boundary (the test is done in
	 * the plane of the polygon; the point's distance from that plane is ignored).
	 */
	public static boolean pointInPoly(double tol, Point3d p, Point3d[] poly) {
		if (poly == null || poly.length == 0) return false;
		int[] ax = dropAxes(Util3D.newell(poly));
		boolean in = false;
		int n = poly.length;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point3d a = poly[j], b = poly[i];
			if (distSqToNearestPtOnLineSeg(flat(a, ax), flat(b, ax), flat(p, ax)) <= tol * tol) return true;
			double ay = get(a, ax[1]), by = get(b, ax[1]), py = get(p, ax[1]);
			if ((ay > py) != (by > py)) {
				double x = get(a, ax[0]) + (py - ay) / (by - ay) * (get(b, ax[0]) - get(a, ax[0]));
				if (get(p, ax[0]) < x) in = !in;
			}
		}
		return in;
	}

	/** The two axes to keep when flattening a polygon with the given normal. */
	static int[] dropAxes(Vector3d n) {
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		if (az >= ax && az >= ay) return new int[] { 0, 1 };
		if (ay >= ax) return new int[] { 2, 0 };
		return new int[] { 1, 2 };
	}

	static double get(Point3d p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	private static Point3d flat(Point3d p, int[] ax) {
		return new Point3d(get(p, ax[0]), get(p, ax[1]), 0);
	}

	/**
	 * True if two coplanar convex polygons overlap by more than tol (separating axis test in the xy
	 * plane).
	 */
	public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double tol) {
		return !separated(a, b, tol) && !separated(b, a, tol);
	}

	private static boolean separated(Point3d[] a, Point3d[] b, double tol) {
		for (int i = 0; i < a.length; i++) {
			Point3d p = a[i], q = a[(i + 1) % a.length];
			double nx = q.y - p.y, ny = p.x - q.x;
			double len = Math.hypot(nx, ny);
			if (len == 0) continue;
			double[] ra = project(a, nx / len, ny / len), rb = project(b, nx / len, ny / len);
			if (ra[1] <= rb[0] + tol || rb[1] <= ra[0] + tol) return true;
		}
		return false;
	}

	private static double[] project(Point3d[] pts, double nx, double ny) {
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (Point3d p : pts) {
			double d = p.x * nx + p.y * ny;
			lo = Math.min(lo, d);
			hi = Math.max(hi, d);
		}
		return new double[] { lo, hi };
	}

	/** True if the planar convex polygon touches the box (separating axis test). */
	public static boolean faceAABoxIsect(double tol, AABox box, Point3d[] face) {
		if (!box.isValid() || face.length == 0) return false;
		Point3d c = box.getCenter();
		Vector3d h = new Vector3d(box.getWidth() / 2, box.getDepth() / 2, box.getHeight() / 2);
		java.util.List<Vector3d> axes = new java.util.ArrayList<>();
		Vector3d[] boxAxes = { new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1) };
		for (Vector3d a : boxAxes) axes.add(a);
		axes.add(Util3D.newell(face));
		for (int i = 0; i < face.length; i++) {
			Vector3d e = Util3D.vector(face[i], face[(i + 1) % face.length]);
			for (Vector3d a : boxAxes) axes.add(Util3D.cross(e, a));
		}
		for (Vector3d a : axes) {
			double len = a.length();
			if (len < 1e-12) continue;
			double r = (h.x * Math.abs(a.x) + h.y * Math.abs(a.y) + h.z * Math.abs(a.z)) / len;
			double cc = (c.x * a.x + c.y * a.y + c.z * a.z) / len;
			double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
			for (Point3d p : face) {
				double d = (p.x * a.x + p.y * a.y + p.z * a.z) / len;
				lo = Math.min(lo, d);
				hi = Math.max(hi, d);
			}
			if (lo > cc + r + tol || hi < cc - r - tol) return false;
		}
		return true;
	}

	//////////// spheres

	/** True if the two spheres overlap by more than tol. */
	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double tol) {
		double r = r1 + r2 - tol;
		return r > 0 && c1.distanceSquared(c2) < r * r;
	}

	/** How the box (min, max) lies relative to the sphere. */
	public static Containment testSphereAABB(Point3d c, double r, Point3d min, Point3d max) {
		double near = 0, far = 0;
		double[] cc = { c.x, c.y, c.z }, lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; i++) {
			double d = cc[i] < lo[i] ? lo[i] - cc[i] : cc[i] > hi[i] ? cc[i] - hi[i] : 0;
			near += d * d;
			double f = Math.max(Math.abs(cc[i] - lo[i]), Math.abs(cc[i] - hi[i]));
			far += f * f;
		}
		if (near > r * r) return Containment.OUTSIDE;
		return far <= r * r ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
