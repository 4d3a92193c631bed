// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): receives the parts of geometry inside a box pick.
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/** Receives the parts of a geometry that lie inside a box pick. */
public interface IBoxCollector {
	/** An edge or vertex lies in the box. */
	void addNonFace(Object srcObj) throws CancelledException;

	/** Face primitive primIdx lies (partly) in the box; a point on it and its normal are made on demand. */
	void addFace(Object srcObj, int primIdx, Supplier<Pair<Point3d, Vector3d>> pointAndNormal) throws CancelledException;
}
