// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): group of geometries.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/** An ordered group of geometries; its primitives are those of its children, in order. */
public class GeomGroup implements IGeom {
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children) {
		this.children = Collections.unmodifiableList(new ArrayList<IGeom>(children));
	}

	@Override
	public IGeom optimize(IPointOptimizer opt) {
		List<IGeom> c = new ArrayList<>(children.size());
		for (IGeom g : children) c.add(g.optimize(opt));
		return new GeomGroup(c);
	}

	@Override
	public AABox getBoundingBox(AABox dst) {
		for (IGeom g : children) g.getBoundingBox(dst);
		return dst;
	}

	@Override
	public IDOF getDOF() {
		for (IGeom g : children) {
			if (g.getDOF() != IDOF.FREE) return IDOF.INVERTIBLE;
		}
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return IDOF.INVERTIBLE;
	}

	@Override
	public IGeom transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		List<IGeom> c = new ArrayList<>(children.size());
		for (IGeom g : children) c.add(g.transform(xform, options));
		return new GeomGroup(c);
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform) {
		return false;
	}

	@Override
	public boolean isShell() {
		for (IGeom g : children) {
			if (!g.isShell()) return false;
		}
		return !children.isEmpty();
	}

	@Override
	public int getNumPrims(int mask) {
		int n = 0;
		for (IGeom g : children) n += g.getNumPrims(mask);
		return n;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> dst) {
		dst.addAll(children);
		return dst;
	}

	@Override
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> test) {
		int offset = 0;
		for (IGeom g : children) {
			final int off = offset;
			g.pickPoints(new IIsectCollector() {
				public void addFace(Object o, Point3d p, int primIdx, Supplier<? extends IFace> f, Supplier<Vector3d> n) {
					dst.addFace(o, p, off + primIdx, f, n);
				}

				public void addNonFace(Object o, Point3d p, GeomType type) {
					dst.addNonFace(o, p, type);
				}
			}, filter, srcObj, start, end, dir, test);
			offset += g.getNumPrims(FACES | CURVES | POINTS);
		}
	}

	@Override
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		int offset = 0;
		for (IGeom g : children) {
			final int off = offset;
			g.pickBox(srcObj, filter, hull, new IBoxCollector() {
				public void addNonFace(Object o) throws CancelledException {
					dst.addNonFace(o);
				}

				public void addFace(Object o, int primIdx, Supplier<Pair<Point3d, Vector3d>> pn) throws CancelledException {
					dst.addFace(o, off + primIdx, pn);
				}
			});
			offset += g.getNumPrims(FACES | CURVES | POINTS);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		for (IGeom g : children) g.find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for (IGeom g : children) g.getAll(result);
	}
}
