// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): a planar face.
package thunderheadeng.geometry.objs;

import java.util.List;

import thunderheadeng.geometry.Plane3d;

/** A planar face. */
public interface IPlanarFace extends IFace {
	/** Adds the boundary (every loop) as line segments. */
	void getBoundary(List<? super LineSeg> dst);

	/** The plane of the face, facing along its normal (unit length if normalized). */
	Plane3d getPlane(boolean normalized);
}
