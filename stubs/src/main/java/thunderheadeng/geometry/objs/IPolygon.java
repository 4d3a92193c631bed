// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): a planar polygon.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Classification;

/** A planar polygon of one or more loops (the first outer, the others holes). */
public interface IPolygon extends IPlanarFace {
	int getNumLoops();

	/** The points of loop i. */
	Point3d[] getLoop(int i);

	Vector3d getNormal(boolean normalized);

	/** The foot of the perpendicular from p onto the plane of the polygon. */
	Point3d project(Point3d p);

	/** Where a point of the plane lies relative to the polygon (positive: inside or on its boundary). */
	Classification classify(Point3d p, double tol);
}
