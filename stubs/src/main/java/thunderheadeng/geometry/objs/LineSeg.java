// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): line segment primitive.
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

/** Segment from p1 (t = 0) to p2 (t = 1). Equal to another when both end points are equal. */
public class LineSeg extends APrimitive implements ICurve {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	protected int primKind() {
		return CURVES;
	}

	public Point3d evaluate(double t) {
		return Util3D.linesegPoint(p1, p2, t);
	}

	/** Parameter (not clamped) of the projection of p on the segment. */
	public double getT(Point3d p) {
		return Util3D.tOnLineSeg(p1, p2, p);
	}

	/** p2 - p1 (or its negation), normalized if asked. */
	public Vector3d getTangent(double t, Orient orient, boolean normalize) {
		Vector3d v = Util3D.vector(p1, p2);
		if (orient == Orient.NEGATIVE) v.negate();
		return normalize ? Util3D.normalize(v) : v;
	}

	public double length() {
		return p1.distance(p2);
	}

	public double lengthSq() {
		return p1.distanceSquared(p2);
	}

	/** True if the end points are the same (within 1e-9), in the same order or, if allowed, reversed. */
	public boolean equals(LineSeg o, boolean eitherOrient) {
		if (o == null) return false;
		if (p1.epsilonEquals(o.p1, 1e-9) && p2.epsilonEquals(o.p2, 1e-9)) return true;
		return eitherOrient && p1.epsilonEquals(o.p2, 1e-9) && p2.epsilonEquals(o.p1, 1e-9);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LineSeg && ((LineSeg) o).p1.equals(p1) && ((LineSeg) o).p2.equals(p2);
	}

	@Override
	public int hashCode() {
		return p1.hashCode() * 31 + p2.hashCode();
	}

	@Override
	public Mesh getSegments(double tol) {
		return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, Mesh.LINES);
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		return Inter3D.nearestPointOnLineSeg(p1, p2, p);
	}

	@Override
	public LineSeg optimize(IPointOptimizer opt) {
		Point3d a = opt.getExisting(p1), b = opt.getExisting(p2);
		return a == p1 && b == p2 ? this : new LineSeg(a, b);
	}

	@Override
	public AABox getBoundingBox(AABox dst) {
		return dst.add(p1).add(p2);
	}

	@Override
	public LineSeg transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		return new LineSeg(Util3D.xform(xform.getMatrix(), p1), Util3D.xform(xform.getMatrix(), p2));
	}

	@Override
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> test) {
		Picks.pickSegments(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, dst, filter, srcObj, start, dir, test, GeomType.EDGE,
				GeomType.VERTEX);
	}

	@Override
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		if (filter.acceptGeomType(srcObj, GeomType.EDGE) && Picks.segInHull(hull, p1, p2)) dst.addNonFace(srcObj);
	}

	@Override
	public String toString() {
		return "LineSeg[" + p1 + " - " + p2 + "]";
	}
}
