// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): keeps a dragged point at one location.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

public class PointConstraint implements ISnapConstraint
{
	public final Point3d point;

	public PointConstraint(Point3d point)
	{
		this.point = new Point3d(point);
	}
}
