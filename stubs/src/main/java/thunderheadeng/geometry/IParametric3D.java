// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): 3D parametric curve on [0,1].
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A 3D curve c(t) for t in [0, 1]. */
public interface IParametric3D {
	/** The point at t. */
	Point3d get(double t);

	/** The (unnormalized) derivative at t. */
	Vector3d getTangent(double t);

	boolean isLinear();

	double length();

	/** The same curve run backwards. */
	IParametric3D reverse();
}
