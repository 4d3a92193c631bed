// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): base of planar polygons.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Classification;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Triangulator;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Base of the planar polygons: loops of points, the first outer and counter-clockwise about the normal. */
public abstract class APolygon extends AFace implements IPolygon {
	private static final long serialVersionUID = 1L;

	/** The loops of the polygon. */
	protected abstract Point3d[][] loops();

	/** A polygon of the same kind with the given loops. */
	protected abstract APolygon create(Point3d[][] loops);

	@Override
	public int getNumLoops() {
		return loops().length;
	}

	@Override
	public Point3d[] getLoop(int i) {
		return loops()[i].clone();
	}

	@Override
	public Vector3d getNormal(boolean normalized) {
		Vector3d n = Util3D.newell(loops()[0]);
		return normalized ? Util3D.normalize(n) : n;
	}

	@Override
	public Plane3d getPlane(boolean normalized) {
		return new Plane3d(getNormal(true), Util3D.centroid(loops()[0]));
	}

	@Override
	public Point3d project(Point3d p) {
		return getPlane(true).projectOntoPlane(p);
	}

	@Override
	public Classification classify(Point3d p, double tol) {
		Point3d[][] loops = loops();
		for (Point3d[] loop : loops) {
			for (int i = 0; i < loop.length; i++) {
				if (Inter3D.distSqToNearestPtOnLineSeg(loop[i], loop[(i + 1) % loop.length], p) <= tol * tol) {
					return Classification.ON_BOUNDARY;
				}
			}
		}
		if (!Inter3D.pointInPoly(0, p, loops[0])) return Classification.OUTSIDE;
		for (int i = 1; i < loops.length; i++) {
			if (Inter3D.pointInPoly(0, p, loops[i])) return Classification.OUTSIDE;
		}
		return Classification.INSIDE;
	}

	@Override
	public void getBoundary(List<? super LineSeg> dst) {
		for (Point3d[] loop : loops()) {
			for (int i = 0; i < loop.length; i++) dst.add(new LineSeg(loop[i], loop[(i + 1) % loop.length]));
		}
	}

	@Override
	public Mesh triangulate(double tol) {
		Triangulator t = new Triangulator(Arrays.asList(loops()), getNormal(false));
		int[] idx = new int[t.triangles.size()];
		for (int i = 0; i < idx.length; i++) idx[i] = t.triangles.get(i);
		return new Mesh(t.points.toArray(new Point3d[t.points.size()]), idx, Mesh.TRIANGLES);
	}

	@Override
	public AABox getBoundingBox(AABox dst) {
		for (Point3d p : loops()[0]) dst.add(p);
		return dst;
	}

	@Override
	public APolygon flipOrient() {
		Point3d[][] loops = loops();
		Point3d[][] r = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++) {
			List<Point3d> l = new ArrayList<>(Arrays.asList(loops[i]));
			java.util.Collections.reverse(l);
			r[i] = l.toArray(new Point3d[l.size()]);
		}
		return create(r);
	}

	@Override
	public APolygon optimize(IPointOptimizer opt) {
		Point3d[][] loops = loops();
		Point3d[][] r = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++) {
			r[i] = new Point3d[loops[i].length];
			for (int j = 0; j < r[i].length; j++) r[i][j] = opt.getExisting(loops[i][j]);
		}
		return create(r);
	}

	@Override
	public APolygon transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		Point3d[][] loops = loops();
		Point3d[][] r = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++) {
			r[i] = new Point3d[loops[i].length];
			for (int j = 0; j < r[i].length; j++) r[i][j] = Util3D.xform(xform.getMatrix(), loops[i][j]);
		}
		return create(r);
	}
}
