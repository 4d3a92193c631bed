// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): receives the hits of a point pick.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IIsectCollector
{
	/** A hit on an edge or vertex. */
	void addNonFace(Object comp, Point3d point, GeomType type);

	/** A hit on a face; the face and its normal are made on demand (either supplier may be null). */
	void addFace(Object comp, Point3d point, Supplier<IFace> faceSupplier, Supplier<Vector3d> normalSupplier, IPrimProps properties);

	/** A hit on an unbounded primitive (a plane, a grid). */
	void addInfinite(Object comp, Point3d point, GeomType type, IPrimitive primitive);
}
