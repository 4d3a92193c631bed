// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): polygon helpers.
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;

/** Helpers for polygons. */
public final class PolyUtil {
	private PolyUtil() {
	}

	/** The points of loop i, with the first point repeated at the end if closed is asked. */
	public static Point3d[] getLoop(IPolygon poly, int i, boolean closed) {
		Point3d[] loop = poly.getLoop(i);
		if (!closed || loop.length == 0) return loop;
		Point3d[] r = Arrays.copyOf(loop, loop.length + 1);
		r[loop.length] = loop[0];
		return r;
	}

	/** A polygon of the one loop. */
	public static IPolygon newPoly(Point3d[] pts) {
		return new NGon(pts.clone());
	}
}
