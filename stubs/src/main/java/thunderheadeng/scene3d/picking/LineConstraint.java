// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): keeps a dragged point on a line.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineConstraint implements ISnapConstraint
{
	public final Point3d origin;
	public final Vector3d dir;

	public LineConstraint(Point3d origin, Vector3d dir)
	{
		this.origin = new Point3d(origin);
		this.dir = new Vector3d(dir);
		this.dir.normalize();
	}
}
