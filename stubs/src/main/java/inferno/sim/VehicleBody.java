// Stand-in for the Inferno simulator's inferno.sim library (not available): the body of a vehicle (bed, wheelchair) and the occupants attached to it.
package inferno.sim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

public class VehicleBody {
	/**
	 * The outline around a vehicle's body and the positions of the occupants attached to it: the convex hull
	 * of all the points in plan (XY), counter-clockwise.
	 */
	public static Point3d[] calcOuterPoints(Point3d[] body, Collection<Point3d> attached) {
		List<Point3d> pts = new ArrayList<>();
		for (Point3d p : body)
			pts.add(p);
		pts.addAll(attached);
		pts.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
		if (pts.size() < 3)
			return pts.toArray(new Point3d[0]);
		Point3d[] hull = new Point3d[2 * pts.size()];
		int k = 0;
		for (int i = 0; i < pts.size(); i++) { // lower hull
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], pts.get(i)) <= 0)
				k--;
			hull[k++] = pts.get(i);
		}
		for (int i = pts.size() - 2, lo = k + 1; i >= 0; i--) { // upper hull
			while (k >= lo && cross(hull[k - 2], hull[k - 1], pts.get(i)) <= 0)
				k--;
			hull[k++] = pts.get(i);
		}
		Point3d[] out = new Point3d[k - 1];
		for (int i = 0; i < out.length; i++)
			out[i] = new Point3d(hull[i]);
		return out;
	}

	private static double cross(Point3d o, Point3d a, Point3d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}
}
