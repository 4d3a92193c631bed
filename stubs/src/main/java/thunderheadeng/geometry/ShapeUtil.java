// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): java.awt.geom shape helpers.
package thunderheadeng.geometry;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/** Helpers between vecmath points and java.awt.geom shapes. */
public final class ShapeUtil {
	private ShapeUtil() {
	}

	/** A circle of the radius around the origin. */
	public static Ellipse2D.Double newCircle(double radius) {
		return new Ellipse2D.Double(-radius, -radius, 2 * radius, 2 * radius);
	}

	/** The closed polygon through the points. */
	public static Path2D.Double toPath(Point2d[] pts) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < pts.length; i++) {
			if (i == 0) path.moveTo(pts[i].x, pts[i].y);
			else path.lineTo(pts[i].x, pts[i].y);
		}
		if (pts.length > 0) path.closePath();
		return path;
	}

	/** The 2D coordinates of a world point in the local frame of the given world-to-local matrix. */
	public static Point2d invXform2d(Matrix4d worldToLocal, Point3d p) {
		return Util3D.xform2d(worldToLocal, p);
	}
}
