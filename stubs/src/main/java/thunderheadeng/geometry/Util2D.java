// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): 2D vector helpers.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D vector helpers. */
public final class Util2D {
	private Util2D() {
	}

	/** b - a */
	public static Vector2d vector(Point2d a, Point2d b) {
		return new Vector2d(b.x - a.x, b.y - a.y);
	}

	/** z component of the cross product a x b. */
	public static double cross(Vector2d a, Vector2d b) {
		return a.x * b.y - a.y * b.x;
	}
}
