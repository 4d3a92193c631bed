// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): open or closed polyline.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** A curve through the points in order (closed when the last point repeats the first). */
public class PolyLine extends APrimitive implements ICurve {
	private static final long serialVersionUID = 1L;

	public final Point3d[] points;

	public PolyLine(Point3d[] points) {
		this.points = points;
	}

	@Override
	protected int primKind() {
		return CURVES;
	}

	private int[] pairs() {
		int[] idx = new int[Math.max(0, points.length - 1) * 2];
		for (int i = 0; i + 1 < points.length; i++) {
			idx[2 * i] = i;
			idx[2 * i + 1] = i + 1;
		}
		return idx;
	}

	@Override
	public Mesh getSegments(double tol) {
		return new Mesh(points, pairs(), Mesh.LINES);
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		Point3d best = points.length > 0 ? points[0] : null;
		for (int i = 0; i + 1 < points.length; i++) {
			Point3d q = Inter3D.nearestPointOnLineSeg(points[i], points[i + 1], p);
			if (q.distanceSquared(p) < best.distanceSquared(p)) best = q;
		}
		return best == null ? null : new Point3d(best);
	}

	@Override
	public PolyLine optimize(IPointOptimizer opt) {
		Point3d[] pts = new Point3d[points.length];
		for (int i = 0; i < pts.length; i++) pts[i] = opt.getExisting(points[i]);
		return new PolyLine(pts);
	}

	@Override
	public AABox getBoundingBox(AABox dst) {
		for (Point3d p : points) dst.add(p);
		return dst;
	}

	@Override
	public PolyLine transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		Point3d[] pts = new Point3d[points.length];
		for (int i = 0; i < pts.length; i++) pts[i] = Util3D.xform(xform.getMatrix(), points[i]);
		return new PolyLine(pts);
	}

	@Override
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> test) {
		Picks.pickSegments(points, pairs(), dst, filter, srcObj, start, dir, test, GeomType.EDGE, GeomType.VERTEX);
	}

	@Override
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		Picks.boxSegments(points, pairs(), srcObj, filter, hull, dst);
	}
}
