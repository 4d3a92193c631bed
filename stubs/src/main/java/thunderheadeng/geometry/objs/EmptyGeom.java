// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): geometry with nothing in it.
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Geometry with no primitives (a single shared instance). */
public final class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom() {
	}

	private Object readResolve() {
		return INSTANCE;
	}

	public IGeom optimize(IPointOptimizer opt) { return this; }
	public AABox getBoundingBox(AABox dst) { return dst; }
	public IDOF getDOF() { return IDOF.FREE; }
	public IDOF getRetainingDOF() { return IDOF.FREE; }
	public IGeom transform(TransformInfo xform, int options) { return this; }
	public boolean isAxisAlignedBlock(TransformInfo xform) { return false; }
	public boolean isShell() { return false; }
	public int getNumPrims(int mask) { return 0; }
	public boolean canExplode() { return false; }
	public Collection<IGeom> explode(Collection<IGeom> dst) { return dst; }
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end, Vector3d dir, ITest<AABox> test) { }
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) { }
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) { }
	public void getAll(IResult<? super IPrimitive> result) { }
}
