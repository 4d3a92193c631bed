// Stand-in for the inferno simulator's inferno.geom library (not available): 2D angle and rotation helpers.
package inferno.geom;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Angles and rotations in the xy plane (z is left as it is). */
public final class Inter {
	private Inter() {
	}

	/** Signed angle in the xy plane from a to b, counter-clockwise positive, in (-PI, PI]. */
	public static double angle(Vector3d a, Vector3d b) {
		return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}

	/** Rotates the tuple in place, in the xy plane, by the angle (counter-clockwise) about the center's x and y. */
	public static void rotateTuple2D(Tuple3d t, double angle, Tuple3d center) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double x = t.x - center.x, y = t.y - center.y;
		t.x = center.x + c * x - s * y;
		t.y = center.y + s * x + c * y;
	}
}
