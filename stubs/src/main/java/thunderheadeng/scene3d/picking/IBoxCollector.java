// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): receives the objects inside a box pick.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

public interface IBoxCollector
{
	/** An edge or vertex of the object lies in the box. */
	void addNonFace(Object obj) throws CancelledException;

	/** A face of the object lies in the box; a point on it and its normal are made on demand. */
	void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> pointAndNormal, IPrimProps props) throws CancelledException;
}
