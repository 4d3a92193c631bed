// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): areas of java.awt.geom shapes.
package thunderheadeng.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

/** Areas of java.awt.geom.Area regions. */
public final class AreaUtil {
	private AreaUtil() {
	}

	/**
	 * The enclosed area of the region (holes subtracted), after the optional transform; curves are
	 * flattened with the given flatness (a small default when it is not positive). Areas within tol of
	 * zero are returned as zero.
	 */
	public static double area(Area area, AffineTransform at, double flatness, double tol) {
		PathIterator it = area.getPathIterator(at, flatness > 0 ? flatness : 1e-3);
		double[] c = new double[6];
		double sum = 0, x0 = 0, y0 = 0, px = 0, py = 0;
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				x0 = px = c[0];
				y0 = py = c[1];
			} else if (type == PathIterator.SEG_LINETO) {
				sum += px * c[1] - c[0] * py;
				px = c[0];
				py = c[1];
			} else if (type == PathIterator.SEG_CLOSE) {
				sum += px * y0 - x0 * py;
				px = x0;
				py = y0;
			}
		}
		double a = Math.abs(sum) / 2;
		return a <= tol ? 0.0 : a;
	}
}
