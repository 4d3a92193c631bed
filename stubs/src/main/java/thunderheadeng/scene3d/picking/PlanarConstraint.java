// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): keeps a dragged point on a plane.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.Plane3d;

public class PlanarConstraint implements ISnapConstraint
{
	public final Plane3d plane;

	public PlanarConstraint(Plane3d plane)
	{
		this.plane = plane;
	}
}
