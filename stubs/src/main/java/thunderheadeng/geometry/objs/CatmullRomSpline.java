// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): Catmull-Rom spline through points.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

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

/** A Catmull-Rom spline through its points (optionally looped), uniform, centripetal or chordal. */
public class CatmullRomSpline extends ASegmentsCurve {
	private static final long serialVersionUID = 1L;

	/** Knot spacing: the chord length raised to 0 (uniform), 1/2 (centripetal) or 1 (chordal). */
	public enum Type {
		UNIFORM(0.0), CENTRIPETAL(0.5), CHORDAL(1.0);

		final double alpha;

		Type(double alpha) {
			this.alpha = alpha;
		}
	}

	private static final int STEPS = 16;

	public final Point3d[] points;
	public final boolean looped;
	public final Type type;

	public CatmullRomSpline(List<? extends Point3d> points, boolean looped, Type type) {
		this.points = points.toArray(new Point3d[points.size()]);
		this.looped = looped;
		this.type = type;
	}

	private Point3d pt(int i) {
		int n = points.length;
		if (looped) return points[((i % n) + n) % n];
		if (i < 0) return Util3D.add(points[0], Util3D.vector(points[1], points[0]));
		if (i >= n) return Util3D.add(points[n - 1], Util3D.vector(points[n - 2], points[n - 1]));
		return points[i];
	}

	private double knot(double t, Point3d a, Point3d b) {
		return t + Math.max(Math.pow(a.distance(b), type.alpha), 1e-9);
	}

	private static Point3d lerp(Point3d a, Point3d b, double t0, double t1, double t) {
		double f = (t - t0) / (t1 - t0);
		return Util3D.linesegPoint(a, b, f);
	}

	/** Point of span i (from point i to point i + 1) at u in [0, 1] (Barry and Goldman's evaluation). */
	private Point3d evaluate(int i, double u) {
		Point3d p0 = pt(i - 1), p1 = pt(i), p2 = pt(i + 1), p3 = pt(i + 2);
		double t0 = 0, t1 = knot(t0, p0, p1), t2 = knot(t1, p1, p2), t3 = knot(t2, p2, p3);
		double t = t1 + u * (t2 - t1);
		Point3d a1 = lerp(p0, p1, t0, t1, t), a2 = lerp(p1, p2, t1, t2, t), a3 = lerp(p2, p3, t2, t3, t);
		Point3d b1 = lerp(a1, a2, t0, t2, t), b2 = lerp(a2, a3, t1, t3, t);
		return lerp(b1, b2, t1, t2, t);
	}

	@Override
	public Mesh getSegments(double tol) {
		List<Point3d> pts = new ArrayList<>();
		int spans = points.length < 2 ? 0 : looped ? points.length : points.length - 1;
		for (int i = 0; i < spans; i++) {
			for (int s = 0; s < STEPS; s++) pts.add(evaluate(i, (double) s / STEPS));
		}
		if (points.length > 0) pts.add(looped ? pts.get(0) : points[points.length - 1]);
		return new PolyLine(pts.toArray(new Point3d[pts.size()])).getSegments(tol);
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		Mesh m = getSegments(tol);
		return new PolyLine(m.vertices).project(p, tol);
	}

	@Override
	public CatmullRomSpline optimize(IPointOptimizer opt) {
		List<Point3d> pts = new ArrayList<>();
		for (Point3d p : points) pts.add(opt.getExisting(p));
		return new CatmullRomSpline(pts, looped, type);
	}

	@Override
	public CatmullRomSpline transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		List<Point3d> pts = new ArrayList<>();
		for (Point3d p : points) pts.add(Util3D.xform(xform.getMatrix(), p));
		return new CatmullRomSpline(pts, looped, type);
	}
}
