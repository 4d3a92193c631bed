// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): a constraint on where a dragged handle may go.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

/** Restricts a picked point to a point, a line or a plane. */
public interface ISnapConstraint
{
	/** The point of the constraint nearest to the given point. */
	Point3d constrain(Point3d p);
}
