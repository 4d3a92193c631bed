// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): transform degrees of freedom.
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;

/** The transforms a geometry accepts. */
public interface IDOF {
	/** Any transform, even one that flattens. */
	IDOF FREE = m -> true;

	/** Transforms that can be undone (non-zero determinant). */
	IDOF INVERTIBLE = m -> Math.abs(m.determinant()) > 1e-12;

	boolean accepts(Matrix4d m);
}
