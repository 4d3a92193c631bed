// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): point primitive.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** A point. */
public class Point extends APrimitive {
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc) {
		this.loc = loc;
	}

	@Override
	protected int primKind() {
		return POINTS;
	}

	@Override
	public Point optimize(IPointOptimizer opt) {
		Point3d p = opt.getExisting(loc);
		return p == loc ? this : new Point(p);
	}

	@Override
	public AABox getBoundingBox(AABox dst) {
		return dst.add(loc);
	}

	@Override
	public Point transform(TransformInfo xform, int options) {
		return xform.isIdentity() ? this : new Point(Util3D.xform(xform.getMatrix(), loc));
	}

	@Override
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> test) {
		if (filter.acceptGeomType(srcObj, GeomType.VERTEX) && Picks.inTest(test, loc)) {
			dst.addNonFace(srcObj, new Point3d(loc), GeomType.VERTEX);
		}
	}

	@Override
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		if (filter.acceptGeomType(srcObj, GeomType.VERTEX) && hull.contains(loc)) dst.addNonFace(srcObj);
	}
}
