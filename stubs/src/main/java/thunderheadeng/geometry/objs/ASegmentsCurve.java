// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): shared code of the curves known by their line segments.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** A curve whose box and picking are those of its segments ({@link #getSegments(double)} at tolerance 0). */
abstract class ASegmentsCurve extends APrimitive implements ICurve {
	private static final long serialVersionUID = 1L;

	@Override
	protected int primKind() {
		return CURVES;
	}

	@Override
	public AABox getBoundingBox(AABox dst) {
		return getSegments(0).getBoundingBox(dst);
	}

	@Override
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> test) {
		Mesh m = getSegments(0);
		Picks.pickSegments(m.vertices, m.indices, dst, filter, srcObj, start, dir, test, GeomType.EDGE, GeomType.VERTEX);
	}

	@Override
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		Mesh m = getSegments(0);
		Picks.boxSegments(m.vertices, m.indices, srcObj, filter, hull, dst);
	}
}
