// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): 2D parametric curve on [0,1].
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** A 2D curve c(t) for t in [0, 1]. */
public interface IParametric2D {
	/** The (unnormalized) derivative at t. */
	Vector2d getTangent(double t);

	/**
	 * Where the line origin + s * dir crosses the curve: pairs {t on the curve, s on the line}, with
	 * parameters within tol of the curve's ends included.
	 */
	List<double[]> getLineIsects(Point2d origin, Vector2d dir, double tol);
}
