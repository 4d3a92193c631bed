// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): 2D intersection tests.
package thunderheadeng.geometry;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D line and polygon intersection tests. */
public final class Inter2D {
	private Inter2D() {
	}

	/**
	 * Parameters (s, t) where the lines p + s * d and q + t * e cross, or null if they are parallel
	 * (|d x e| within tol of zero, relative to their lengths).
	 */
	public static double[] isectLineLine(Point2d p, Vector2d d, Point2d q, Vector2d e, double tol) {
		double den = Util2D.cross(d, e);
		if (Math.abs(den) <= tol * d.length() * e.length() || den == 0) return null;
		Vector2d w = Util2D.vector(p, q);
		return new double[] { Util2D.cross(w, e) / den, Util2D.cross(w, d) / den };
	}

	/**
	 * Parameters (s, t) on the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) where they cross, or null
	 * if they do not cross (parameters within tol of [0, 1] count and are clamped).
	 */
	public static double[] isectLineSegLineSeg(double x1, double y1, double x2, double y2, double x3, double y3,
			double x4, double y4, double tol) {
		double[] st = isectLineLine(new Point2d(x1, y1), new Vector2d(x2 - x1, y2 - y1), new Point2d(x3, y3),
				new Vector2d(x4 - x3, y4 - y3), 1e-12);
		if (st == null || !Util.clampTIfValid(st, 0, 1, tol)) return null;
		return st;
	}

	/** True if (x, y) lies inside the convex polygon of the given points (or within tol of its boundary). */
	@SafeVarargs
	public static <T> boolean pointInConvexPoly(double tol, ToDoubleFunction<T> fx, ToDoubleFunction<T> fy, double x,
			double y, T... pts) {
		int sign = 0;
		for (int i = 0; i < pts.length; i++) {
			double ax = fx.applyAsDouble(pts[i]), ay = fy.applyAsDouble(pts[i]);
			double bx = fx.applyAsDouble(pts[(i + 1) % pts.length]), by = fy.applyAsDouble(pts[(i + 1) % pts.length]);
			double len = Math.hypot(bx - ax, by - ay);
			if (len == 0) continue;
			double c = ((bx - ax) * (y - ay) - (by - ay) * (x - ax)) / len;
			if (Math.abs(c) <= tol) continue;
			int s = c > 0 ? 1 : -1;
			if (sign == 0) sign = s;
			else if (s != sign) return false;
		}
		return true;
	}
}
