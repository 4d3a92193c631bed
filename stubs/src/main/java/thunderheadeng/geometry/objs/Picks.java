// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): picking helpers shared by the primitives.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** Ray and hull tests used by the primitives' picking. */
final class Picks {
	private Picks() {
	}

	static boolean inTest(ITest<AABox> test, Point3d p) {
		return test == null || test.test(new AABox(p, p)) != Containment.OUTSIDE;
	}

	/** Parameter t in [0, 1] where the segment start-end crosses the triangle, or NaN. */
	static double rayTri(Point3d start, Point3d end, Point3d a, Point3d b, Point3d c) {
		Vector3d d = Util3D.vector(start, end), e1 = Util3D.vector(a, b), e2 = Util3D.vector(a, c);
		Vector3d p = Util3D.cross(d, e2);
		double det = e1.dot(p);
		if (Math.abs(det) < 1e-15) return Double.NaN;
		Vector3d s = Util3D.vector(a, start);
		double u = s.dot(p) / det;
		if (u < -1e-9 || u > 1 + 1e-9) return Double.NaN;
		Vector3d q = Util3D.cross(s, e1);
		double v = d.dot(q) / det;
		if (v < -1e-9 || u + v > 1 + 1e-9) return Double.NaN;
		double t = e2.dot(q) / det;
		return t < 0 || t > 1 ? Double.NaN : t;
	}

	/** Reports the nearest hit of the ray on the triangles of the face. */
	static void pickFace(IFace face, int primIdx, IIsectCollector dst, IIsectFilter filter, Object src, Point3d start,
			Point3d end) {
		if (!filter.acceptGeomType(src, GeomType.FACE)) return;
		Mesh m = face.triangulate(0.0);
		double best = Double.NaN;
		Vector3d n = null;
		for (int i = 0; i + 2 < m.indices.length; i += 3) {
			Point3d a = m.vertices[m.indices[i]], b = m.vertices[m.indices[i + 1]], c = m.vertices[m.indices[i + 2]];
			double t = rayTri(start, end, a, b, c);
			if (!Double.isNaN(t) && (Double.isNaN(best) || t < best)) {
				best = t;
				n = Util3D.normalize(Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)));
			}
		}
		if (Double.isNaN(best)) return;
		final Vector3d normal = n;
		dst.addFace(src, Util3D.linesegPoint(start, end, best), primIdx, () -> face, () -> new Vector3d(normal));
	}

	/** Reports the points of the segments nearest the ray, and their end points, that lie in the test region. */
	static void pickSegments(Point3d[] v, int[] pairs, IIsectCollector dst, IIsectFilter filter, Object src,
			Point3d start, Vector3d dir, ITest<AABox> test, GeomType edgeType, GeomType vertType) {
		boolean edges = filter.acceptGeomType(src, edgeType), verts = filter.acceptGeomType(src, vertType);
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			Point3d a = v[pairs[i]], b = v[pairs[i + 1]];
			if (verts) {
				if (inTest(test, a)) dst.addNonFace(src, new Point3d(a), vertType);
				if (inTest(test, b)) dst.addNonFace(src, new Point3d(b), vertType);
			}
			Point3d onSeg = new Point3d();
			if (edges && Inter3D.lineLineSegProximity(null, onSeg, start, dir, a, b) && inTest(test, onSeg)) {
				dst.addNonFace(src, onSeg, edgeType);
			}
		}
	}

	/** Adds src once if edges are accepted and part of one of the segments (index pairs into v) lies in the hull. */
	static void boxSegments(Point3d[] v, int[] pairs, Object src, IIsectFilter filter, ConvexHull hull, IBoxCollector dst)
			throws CancelledException {
		if (!filter.acceptGeomType(src, GeomType.EDGE)) return;
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (segInHull(hull, v[pairs[i]], v[pairs[i + 1]])) {
				dst.addNonFace(src);
				return;
			}
		}
	}

	/** True if part of the segment lies in the hull. */
	static boolean segInHull(ConvexHull hull, Point3d a, Point3d b) {
		double t0 = 0, t1 = 1;
		for (Plane3d pl : hull.getPlanes()) {
			double da = pl.distance(a), db = pl.distance(b);
			if (da > 0 && db > 0) return false;
			if (da > 0) t0 = Math.max(t0, da / (da - db));
			else if (db > 0) t1 = Math.min(t1, da / (da - db));
			if (t0 > t1) return false;
		}
		return true;
	}

	/** True unless the triangle lies wholly outside one of the hull's planes. */
	static boolean triInHull(ConvexHull hull, Point3d a, Point3d b, Point3d c) {
		for (Plane3d pl : hull.getPlanes()) {
			if (pl.distance(a) > 0 && pl.distance(b) > 0 && pl.distance(c) > 0) return false;
		}
		return true;
	}

	static boolean faceInHull(IFace face, ConvexHull hull) {
		Mesh m = face.triangulate(0.0);
		for (int i = 0; i + 2 < m.indices.length; i += 3) {
			if (triInHull(hull, m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]])) return true;
		}
		return false;
	}
}
