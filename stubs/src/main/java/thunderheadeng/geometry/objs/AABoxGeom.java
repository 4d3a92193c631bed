// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): box geometry.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** An axis-aligned box as six outward-facing quads (min x, max x, min y, max y, min z, max z). */
public class AABoxGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Point3d min, max;

	public AABoxGeom(AABox box) {
		min = box.getMin();
		max = box.getMax();
	}

	private GeomGroup faces() {
		List<IGeom> quads = new ArrayList<>(6);
		for (Point3d[] f : new AABox(min, max).getFaces()) quads.add(new Quad(f[0], f[1], f[2], f[3]));
		return new GeomGroup(quads);
	}

	public IGeom optimize(IPointOptimizer opt) { return this; }
	public AABox getBoundingBox(AABox dst) { return dst.add(min).add(max); }
	public IDOF getDOF() { return IDOF.FREE; }
	public IDOF getRetainingDOF() { return IDOF.INVERTIBLE; }
	public boolean isAxisAlignedBlock(TransformInfo xform) { return true; }
	public boolean isShell() { return true; }
	public int getNumPrims(int mask) { return (mask & FACES) != 0 ? 6 : 0; }
	public boolean canExplode() { return true; }
	public Collection<IGeom> explode(Collection<IGeom> dst) { return faces().explode(dst); }

	/** The box around the transformed corners. */
	public AABoxGeom transform(TransformInfo xform, int options) {
		if (xform.isIdentity()) return this;
		AABox b = new AABox();
		for (Point3d[] f : new AABox(min, max).getFaces()) {
			for (Point3d p : f) b.add(Util3D.xform(xform.getMatrix(), p));
		}
		return new AABoxGeom(b);
	}

	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end, Vector3d dir, ITest<AABox> test) {
		faces().pickPoints(dst, filter, srcObj, start, end, dir, test);
	}

	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		faces().pickBox(srcObj, filter, hull, dst);
	}

	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) { faces().find(test, result); }
	public void getAll(IResult<? super IPrimitive> result) { faces().getAll(result); }
}
