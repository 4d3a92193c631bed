// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): indexed points, lines or triangles.
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/**
 * Indexed elements over shared vertices: points (type 0, one index each), lines (type 1, two indices
 * each) or triangles (type 2, three indices each, counter-clockwise about their normal). Each element is
 * one primitive.
 */
public class Mesh implements IGeom {
	private static final long serialVersionUID = 1L;

	public static final byte POINTS = 0, LINES = 1, TRIANGLES = 2;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte type;

	public Mesh(Point3d[] vertices, int[] indices, byte type) {
		this.vertices = vertices;
		this.indices = indices;
		this.type = type;
	}

	/** Number of indices per element. */
	public int getStride() {
		return type + 1;
	}

	public int getNumElements() {
		return indices.length / getStride();
	}

	private int kind() {
		return type == TRIANGLES ? FACES : type == LINES ? CURVES : POINTS;
	}

	/** Element i as a primitive. */
	public IPrimitive getElement(int i) {
		int s = getStride() * i;
		if (type == TRIANGLES) return new Triangle(vertices[indices[s]], vertices[indices[s + 1]], vertices[indices[s + 2]]);
		if (type == LINES) return new LineSeg(vertices[indices[s]], vertices[indices[s + 1]]);
		return new Point(vertices[indices[s]]);
	}

	@Override
	public int getNumPrims(int mask) {
		return (mask & kind()) != 0 ? getNumElements() : 0;
	}

	@Override
	public Mesh optimize(IPointOptimizer opt) {
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++) v[i] = opt.getExisting(vertices[i]);
		return new Mesh(v, indices, type);
	}

	@Override
	public AABox getBoundingBox(AABox dst) {
		for (int i : indices) dst.add(vertices[i]);
		return dst;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return IDOF.FREE;
	}

	@Override
	public Mesh transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		Matrix4d m = xform.getMatrix();
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++) v[i] = Util3D.xform(m, vertices[i]);
		if (type != TRIANGLES || m.determinant() >= 0) return new Mesh(v, indices, type);
		int[] idx = indices.clone();
		for (int i = 0; i + 2 < idx.length; i += 3) {
			idx[i + 1] = indices[i + 2];
			idx[i + 2] = indices[i + 1];
		}
		return new Mesh(v, idx, type);
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return type == TRIANGLES;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> dst) {
		for (int i = 0; i < getNumElements(); i++) dst.add(getElement(i));
		return dst;
	}

	@Override
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> test) {
		if (type == LINES) {
			Picks.pickSegments(vertices, indices, dst, filter, srcObj, start, dir, test, GeomType.EDGE, GeomType.VERTEX);
		} else if (type == POINTS) {
			if (!filter.acceptGeomType(srcObj, GeomType.VERTEX)) return;
			for (int i : indices) {
				if (Picks.inTest(test, vertices[i])) dst.addNonFace(srcObj, new Point3d(vertices[i]), GeomType.VERTEX);
			}
		} else {
			for (int i = 0; i < getNumElements(); i++) {
				Picks.pickFace((IFace) getElement(i), i, dst, filter, srcObj, start, end);
			}
		}
	}

	@Override
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		for (int i = 0; i < getNumElements(); i++) {
			IPrimitive p = getElement(i);
			final int idx = i;
			p.pickBox(srcObj, filter, hull, new IBoxCollector() {
				public void addNonFace(Object o) throws CancelledException {
					dst.addNonFace(o);
				}

				public void addFace(Object o, int primIdx, java.util.function.Supplier<thunderheadeng.util.Pair<Point3d, Vector3d>> pn)
						throws CancelledException {
					dst.addFace(o, idx, pn);
				}
			});
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		for (int i = 0; i < getNumElements(); i++) {
			IPrimitive p = getElement(i);
			Containment c = test.test(p.getBoundingBox(new AABox()));
			if (c != Containment.OUTSIDE) result.mark(p, c);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for (int i = 0; i < getNumElements(); i++) result.mark(getElement(i), Containment.INTERSECTS);
	}
}
