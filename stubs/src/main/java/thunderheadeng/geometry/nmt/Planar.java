// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): 2D frame of a plane and planar polygon tests.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;

/** The 2D frame of a plane (counter-clockwise in it is counter-clockwise about the plane's normal) and 2D polygon tests. */
final class Planar {
	final Plane3d plane;
	private final Matrix4d d_toLocal;
	private Matrix4d d_toWorld;

	Planar(Plane3d plane) {
		this.plane = plane;
		d_toLocal = Util.getWorldToLocalXform(plane);
	}

	double[] xy(Point3d p) {
		Point3d l = Util3D.xform(d_toLocal, p);
		return new double[] { l.x, l.y };
	}

	Point3d world(double x, double y) {
		if (d_toWorld == null) d_toWorld = Util.getLocalToWorldXform(plane);
		return Util3D.xform(d_toWorld, new Point3d(x, y, 0));
	}

	List<double[]> xy(List<Vertex> loop) {
		List<double[]> r = new ArrayList<>(loop.size());
		for (Vertex v : loop) r.add(xy(v.loc));
		return r;
	}

	/** Twice the signed area of the closed polygon (positive when counter-clockwise). */
	static double area2(List<double[]> pts) {
		double s = 0;
		for (int i = 0, n = pts.size(); i < n; i++) {
			double[] a = pts.get(i), b = pts.get((i + 1) % n);
			s += a[0] * b[1] - b[0] * a[1];
		}
		return s;
	}

	/** Even-odd test of the point against all the closed loops. */
	static boolean inLoops(double x, double y, List<List<double[]>> loops) {
		boolean in = false;
		for (List<double[]> loop : loops) {
			for (int i = 0, n = loop.size(), j = n - 1; i < n; j = i++) {
				double[] a = loop.get(j), b = loop.get(i);
				if ((a[1] > y) != (b[1] > y) && x < a[0] + (y - a[1]) / (b[1] - a[1]) * (b[0] - a[0])) in = !in;
			}
		}
		return in;
	}

	/** Distance from the point to the nearest side of the loops. */
	static double distToLoops(double x, double y, List<List<double[]>> loops) {
		double best = Double.POSITIVE_INFINITY;
		for (List<double[]> loop : loops) {
			for (int i = 0, n = loop.size(), j = n - 1; i < n; j = i++) {
				best = Math.min(best, distToSeg(x, y, loop.get(j), loop.get(i)));
			}
		}
		return best;
	}

	static double distToSeg(double x, double y, double[] a, double[] b) {
		double dx = b[0] - a[0], dy = b[1] - a[1], l2 = dx * dx + dy * dy;
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / l2));
		return Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy);
	}

	/**
	 * A point inside the region bounded by the loops (even-odd): the middle of the widest interior span of
	 * a horizontal line through the loops, or null if none is found.
	 */
	static double[] interiorPoint(List<List<double[]>> loops) {
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (List<double[]> loop : loops) {
			for (double[] p : loop) {
				lo = Math.min(lo, p[1]);
				hi = Math.max(hi, p[1]);
			}
		}
		if (!(hi > lo)) return null;
		double[] fracs = { 0.5, 0.5 + 1 / Math.PI / 10, 0.3141, 0.7071, 0.1618, 0.8383, 0.0577, 0.9423, 0.41, 0.59, 0.02, 0.98 };
		double[] best = null;
		double bestW = 0;
		for (double f : fracs) {
			double y = lo + f * (hi - lo);
			List<Double> xs = new ArrayList<>();
			for (List<double[]> loop : loops) {
				for (int i = 0, n = loop.size(), j = n - 1; i < n; j = i++) {
					double[] a = loop.get(j), b = loop.get(i);
					if ((a[1] > y) != (b[1] > y)) xs.add(a[0] + (y - a[1]) / (b[1] - a[1]) * (b[0] - a[0]));
				}
			}
			java.util.Collections.sort(xs);
			for (int i = 0; i + 1 < xs.size(); i += 2) {
				double w = xs.get(i + 1) - xs.get(i);
				if (w > bestW) {
					bestW = w;
					best = new double[] { (xs.get(i) + xs.get(i + 1)) / 2, y };
				}
			}
			if (best != null && bestW > 1e-6 * (hi - lo + bestW)) return best;
		}
		return best;
	}
}
