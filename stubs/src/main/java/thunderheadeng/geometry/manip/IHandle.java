// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.manip library (not available): a drag handle on geometry.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A handle that changes a geometry when dragged: begin at the start point, modify for each point
 * dragged to (returning the changed geometry, or throwing if the point is refused), end when released
 * (returning the final geometry).
 */
public interface IHandle {
	/** The geometry that shows the handle. */
	IGeomNode getGeom();

	/** How drag points are picked (null for the default). */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** The constraint on the drag points (null for none). */
	ISnapConstraint getConstraint(Point3d start);

	void begin(Point3d start, ISnapConstraint constraint);

	/** The changed geometry (an IGeom). */
	Object modify(Point3d point) throws ManipException;

	/** The final geometry (an IGeom). */
	Object end();
}
