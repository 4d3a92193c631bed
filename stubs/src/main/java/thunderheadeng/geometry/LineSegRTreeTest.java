// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): box test against a line segment.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Finds the boxes that a line segment passes through (slab test). */
public class LineSegRTreeTest implements ITest<AABox> {
	private final Point3d d_p1, d_p2;

	public LineSegRTreeTest(Point3d p1, Point3d p2) {
		d_p1 = new Point3d(p1);
		d_p2 = new Point3d(p2);
	}

	@Override
	public Containment test(AABox b) {
		if (b == null || !b.isValid()) return Containment.OUTSIDE;
		double t0 = 0, t1 = 1;
		double[] p = { d_p1.x, d_p1.y, d_p1.z }, d = { d_p2.x - d_p1.x, d_p2.y - d_p1.y, d_p2.z - d_p1.z };
		double[] lo = { b.getMinX(), b.getMinY(), b.getMinZ() }, hi = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		for (int i = 0; i < 3; i++) {
			if (d[i] == 0) {
				if (p[i] < lo[i] || p[i] > hi[i]) return Containment.OUTSIDE;
				continue;
			}
			double a = (lo[i] - p[i]) / d[i], c = (hi[i] - p[i]) / d[i];
			t0 = Math.max(t0, Math.min(a, c));
			t1 = Math.min(t1, Math.max(a, c));
			if (t0 > t1) return Containment.OUTSIDE;
		}
		return Containment.INTERSECTS;
	}
}
