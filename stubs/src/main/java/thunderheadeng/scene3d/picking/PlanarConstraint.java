// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): keeps a dragged point on a plane.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

public class PlanarConstraint implements ISnapConstraint
{
	public final Plane3d plane;

	public PlanarConstraint(Plane3d plane)
	{
		this.plane = plane;
	}

	/** Projects the point onto the plane x*X + y*Y + z*Z + w = 0. */
	@Override
	public Point3d constrain(Point3d p)
	{
		double n2 = plane.x * plane.x + plane.y * plane.y + plane.z * plane.z;
		double d = (plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w) / n2;
		return new Point3d(p.x - d * plane.x, p.y - d * plane.y, p.z - d * plane.z);
	}
}
