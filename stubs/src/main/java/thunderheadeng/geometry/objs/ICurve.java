// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): a curve primitive.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A curve primitive. */
public interface ICurve extends IPrimitive {
	/** Direction of travel along a curve. */
	enum Orient {
		POSITIVE, NEGATIVE;
	}

	/** The curve as line segments (a mesh of lines) deviating at most tol from it. */
	Mesh getSegments(double tol);

	/** The point of the curve nearest to p. */
	Point3d project(Point3d p, double tol);
}
