// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): receives the hits of a ray pick on geometry.
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.GeomType;

/** Receives the hits of a ray pick on a geometry. */
public interface IIsectCollector {
	/** A hit on a face: the index of the face primitive in the geometry, the face and its normal made on demand. */
	void addFace(Object srcObj, Point3d point, int primIdx, Supplier<? extends IFace> face, Supplier<Vector3d> normal);

	/** A hit on an edge or a vertex. */
	void addNonFace(Object srcObj, Point3d point, GeomType type);
}
