// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): geometry of a java.awt.Shape placed in 3D.
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Triangulator;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/**
 * A 2D shape placed in 3D by a local-to-world matrix. An {@link Area} is a filled region (one
 * {@link AreaFace} per separate piece); any other shape is its outline ({@link ShapeCurve}).
 */
public class ShapeGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	/** Flatness used for curved outlines when no tolerance is given. */
	static final double DEF_FLATNESS = 0.005;

	public final Shape shape;
	public final Matrix4d lwXform;

	public ShapeGeom(Shape shape, Matrix4d localToWorld) {
		this.shape = shape;
		this.lwXform = new Matrix4d(localToWorld);
	}

	private static Matrix4d inverse(Matrix4d m) {
		Matrix4d r = new Matrix4d(m);
		if (Math.abs(m.determinant()) > 1e-300) r.invert();
		return r;
	}

	private GeomGroup parts() {
		List<IGeom> parts = new ArrayList<>();
		Matrix4d wl = inverse(lwXform);
		if (shape instanceof Area) {
			for (List<double[]> poly : polygons(getPathIterator(shape, DEF_FLATNESS))) {
				parts.add(new AreaFace(toArea(poly), lwXform, wl, false));
			}
		} else {
			parts.add(new ShapeCurve(shape, lwXform, wl));
		}
		return new GeomGroup(parts);
	}

	static PathIterator getPathIterator(Shape s, double flatness) {
		return s.getPathIterator(null, flatness > 0 ? flatness : DEF_FLATNESS);
	}

	/** The subpaths of a flattened path as point lists {x0, y0, x1, y1, ...}; closed ones end with NaN. */
	static List<double[]> subpaths(PathIterator it) {
		List<double[]> out = new ArrayList<>();
		List<Double> cur = new ArrayList<>();
		double[] c = new double[6];
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				flush(cur, out, false);
				cur.add(c[0]);
				cur.add(c[1]);
			} else if (type == PathIterator.SEG_LINETO) {
				cur.add(c[0]);
				cur.add(c[1]);
			} else if (type == PathIterator.SEG_CLOSE) {
				flush(cur, out, true);
			}
		}
		flush(cur, out, false);
		return out;
	}

	private static void flush(List<Double> cur, List<double[]> out, boolean closed) {
		if (cur.size() >= 4) {
			int n = cur.size();
			if (closed && cur.get(0).equals(cur.get(n - 2)) && cur.get(1).equals(cur.get(n - 1))) n -= 2;
			double[] d = new double[closed ? n + 1 : n];
			for (int i = 0; i < n; i++) d[i] = cur.get(i);
			if (closed) d[n] = Double.NaN;
			out.add(d);
		}
		cur.clear();
	}

	/** The rings of a region grouped into polygons (outer ring first, then its holes), by nesting depth. */
	static List<List<double[]>> polygons(PathIterator it) {
		List<double[]> rings = new ArrayList<>();
		for (double[] s : subpaths(it)) {
			if (s.length % 2 == 1 && s.length >= 7) rings.add(java.util.Arrays.copyOf(s, s.length - 1));
		}
		int n = rings.size();
		int[] depth = new int[n], parent = new int[n];
		for (int i = 0; i < n; i++) {
			parent[i] = -1;
			double bestArea = Double.POSITIVE_INFINITY;
			for (int j = 0; j < n; j++) {
				if (i == j || !contains(rings.get(j), rings.get(i)[0], rings.get(i)[1])) continue;
				depth[i]++;
				double a = Math.abs(area(rings.get(j)));
				if (a < bestArea) {
					bestArea = a;
					parent[i] = j;
				}
			}
		}
		List<List<double[]>> polys = new ArrayList<>();
		int[] polyOf = new int[n];
		for (int i = 0; i < n; i++) {
			polyOf[i] = -1;
			if (depth[i] % 2 == 0) {
				polyOf[i] = polys.size();
				List<double[]> p = new ArrayList<>();
				p.add(rings.get(i));
				polys.add(p);
			}
		}
		for (int i = 0; i < n; i++) {
			if (depth[i] % 2 == 1 && parent[i] >= 0 && polyOf[parent[i]] >= 0) polys.get(polyOf[parent[i]]).add(rings.get(i));
		}
		return polys;
	}

	static double area(double[] r) {
		double s = 0;
		for (int i = 0; i < r.length; i += 2) {
			int j = (i + 2) % r.length;
			s += r[i] * r[j + 1] - r[j] * r[i + 1];
		}
		return s / 2;
	}

	static boolean contains(double[] r, double x, double y) {
		boolean in = false;
		for (int i = 0, j = r.length - 2; i < r.length; j = i, i += 2) {
			if ((r[i + 1] > y) != (r[j + 1] > y) && x < r[i] + (y - r[i + 1]) / (r[j + 1] - r[i + 1]) * (r[j] - r[i])) in = !in;
		}
		return in;
	}

	private static Area toArea(List<double[]> poly) {
		java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double(java.awt.geom.Path2D.WIND_EVEN_ODD);
		for (double[] r : poly) {
			p.moveTo(r[0], r[1]);
			for (int i = 2; i < r.length; i += 2) p.lineTo(r[i], r[i + 1]);
			p.closePath();
		}
		return new Area(p);
	}

	static Point3d toWorld(Matrix4d lw, double x, double y) {
		return Util3D.xform(lw, new Point3d(x, y, 0));
	}

	public IGeom optimize(IPointOptimizer opt) { return this; }
	public AABox getBoundingBox(AABox dst) { return parts().getBoundingBox(dst); }
	public IDOF getDOF() { return IDOF.INVERTIBLE; }
	public IDOF getRetainingDOF() { return IDOF.INVERTIBLE; }
	public boolean isAxisAlignedBlock(TransformInfo xform) { return false; }
	public boolean isShell() { return shape instanceof Area; }
	public int getNumPrims(int mask) { return parts().getNumPrims(mask); }
	public boolean canExplode() { return true; }
	public Collection<IGeom> explode(Collection<IGeom> dst) { return parts().explode(dst); }

	public ShapeGeom transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		Matrix4d m = xform.getMatrix();
		m.mul(lwXform);
		return new ShapeGeom(shape, m);
	}

	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end, Vector3d dir, ITest<AABox> test) {
		parts().pickPoints(dst, filter, srcObj, start, end, dir, test);
	}

	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		parts().pickBox(srcObj, filter, hull, dst);
	}

	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) { parts().find(test, result); }
	public void getAll(IResult<? super IPrimitive> result) { parts().getAll(result); }

	/** A filled planar region given by an Area in the plane's local coordinates. */
	public static class AreaFace extends AFace implements IPlanarFace {
		private static final long serialVersionUID = 1L;

		public final Area area;
		public final Matrix4d lwXform, wlXform;
		public final boolean flipped;

		public AreaFace(Area area, Matrix4d localToWorld, Matrix4d worldToLocal, boolean flipped) {
			this.area = area;
			this.lwXform = new Matrix4d(localToWorld);
			this.wlXform = new Matrix4d(worldToLocal);
			this.flipped = flipped;
		}

		/** The rings in world coordinates, counter-clockwise about the normal for outer rings. */
		private List<List<Point3d[]>> polys() {
			List<List<Point3d[]>> out = new ArrayList<>();
			for (List<double[]> poly : polygons(getPathIterator(area, DEF_FLATNESS))) {
				List<Point3d[]> rings = new ArrayList<>();
				for (int k = 0; k < poly.size(); k++) {
					double[] r = poly.get(k);
					boolean reverse = (area(r) > 0) == (k > 0) ^ flipped;
					Point3d[] pts = new Point3d[r.length / 2];
					for (int i = 0; i < pts.length; i++) {
						int j = reverse ? pts.length - 1 - i : i;
						pts[j] = toWorld(lwXform, r[2 * i], r[2 * i + 1]);
					}
					rings.add(pts);
				}
				out.add(rings);
			}
			return out;
		}

		@Override
		public void getBoundary(List<? super LineSeg> dst) {
			for (List<Point3d[]> poly : polys()) {
				for (Point3d[] r : poly) {
					for (int i = 0; i < r.length; i++) dst.add(new LineSeg(r[i], r[(i + 1) % r.length]));
				}
			}
		}

		@Override
		public Plane3d getPlane(boolean normalized) {
			Vector3d n = Util3D.xform(lwXform, new Vector3d(0, 0, 1));
			if (flipped) n.negate();
			return new Plane3d(n, toWorld(lwXform, 0, 0));
		}

		@Override
		public Mesh triangulate(double tol) {
			List<Point3d> pts = new ArrayList<>();
			List<Integer> idx = new ArrayList<>();
			Vector3d n = getPlane(true).getNormal();
			for (List<Point3d[]> poly : polys()) {
				Triangulator t = new Triangulator(poly, n);
				for (int i : t.triangles) idx.add(pts.size() + i);
				pts.addAll(t.points);
			}
			int[] ind = new int[idx.size()];
			for (int i = 0; i < ind.length; i++) ind[i] = idx.get(i);
			return new Mesh(pts.toArray(new Point3d[pts.size()]), ind, Mesh.TRIANGLES);
		}

		@Override
		public AreaFace flipOrient() {
			return new AreaFace(area, lwXform, wlXform, !flipped);
		}

		@Override
		public AreaFace optimize(IPointOptimizer opt) {
			return this;
		}

		@Override
		public AreaFace transform(TransformInfo xform, int options) {
			if (xform.isIdentity()) return this;
			Matrix4d m = xform.getMatrix();
			m.mul(lwXform);
			return new AreaFace(area, m, inverse(m), flipped);
		}

		@Override
		public AABox getBoundingBox(AABox dst) {
			for (List<Point3d[]> poly : polys()) {
				for (Point3d p : poly.get(0)) dst.add(p);
			}
			return dst;
		}
	}

	/** The outline of a shape in a plane, as a curve. */
	public static class ShapeCurve extends ASegmentsCurve {
		private static final long serialVersionUID = 1L;

		public final Shape shape;
		public final Matrix4d lwXform, wlXform;

		public ShapeCurve(Shape shape, Matrix4d localToWorld, Matrix4d worldToLocal) {
			this.shape = shape;
			this.lwXform = new Matrix4d(localToWorld);
			this.wlXform = new Matrix4d(worldToLocal);
		}

		@Override
		public Mesh getSegments(double tol) {
			List<Point3d> pts = new ArrayList<>();
			List<Integer> idx = new ArrayList<>();
			for (double[] s : subpaths(getPathIterator(shape, tol))) {
				boolean closed = s.length % 2 == 1;
				int n = s.length / 2, base = pts.size();
				for (int i = 0; i < n; i++) pts.add(toWorld(lwXform, s[2 * i], s[2 * i + 1]));
				for (int i = 0; i < (closed ? n : n - 1); i++) {
					idx.add(base + i);
					idx.add(base + (i + 1) % n);
				}
			}
			int[] ind = new int[idx.size()];
			for (int i = 0; i < ind.length; i++) ind[i] = idx.get(i);
			return new Mesh(pts.toArray(new Point3d[pts.size()]), ind, Mesh.LINES);
		}

		@Override
		public Point3d project(Point3d p, double tol) {
			Mesh m = getSegments(tol);
			Point3d best = null;
			for (int i = 0; i + 1 < m.indices.length; i += 2) {
				Point3d q = Inter3D.nearestPointOnLineSeg(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], p);
				if (best == null || q.distanceSquared(p) < best.distanceSquared(p)) best = q;
			}
			return best;
		}

		@Override
		public ShapeCurve optimize(IPointOptimizer opt) {
			return this;
		}

		@Override
		public ShapeCurve transform(TransformInfo xform, int options) {
			if (xform.isIdentity()) return this;
			Matrix4d m = xform.getMatrix();
			m.mul(lwXform);
			return new ShapeCurve(shape, m, inverse(m));
		}
	}
}
