// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): a geometry.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/**
 * An immutable geometry: a primitive (face, curve, point) or something that explodes into geometries.
 * Its primitives are numbered depth-first in explode order (a mesh counts each of its triangles, lines
 * or points); that numbering is the index used by picking and by per-primitive display properties.
 */
public interface IGeom extends Serializable {
	/** Primitive masks for {@link #getNumPrims(int)}. */
	int FACES = 1, CURVES = 2, POINTS = 4;

	/** A copy whose points are shared through the optimizer (this when nothing changes). */
	IGeom optimize(IPointOptimizer opt);

	/** Adds this geometry's bounds to dst and returns dst. */
	AABox getBoundingBox(AABox dst);

	/** The transforms this geometry can take. */
	IDOF getDOF();

	/** The transforms under which this geometry keeps its kind. */
	IDOF getRetainingDOF();

	/** A transformed copy (this for the identity). */
	IGeom transform(TransformInfo xform, int options);

	boolean isAxisAlignedBlock(TransformInfo xform);

	/** True for surface geometry. */
	boolean isShell();

	/** Number of primitives of the kinds in the mask (FACES | CURVES | POINTS). */
	int getNumPrims(int mask);

	boolean canExplode();

	/** Adds the parts of this geometry to dst (a primitive adds itself) and returns dst. */
	Collection<IGeom> explode(Collection<IGeom> dst);

	/**
	 * Reports where the ray from start to end (dir is its unit direction) hits this geometry; edge and
	 * vertex hits are only reported inside the region of the test.
	 */
	void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end, Vector3d dir,
			ITest<AABox> test);

	/** Reports the parts of this geometry that lie in the hull. */
	void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException;

	/** Marks the primitives whose bounds pass the test. */
	void find(ITest<AABox> test, IResult<? super IPrimitive> result);

	/** Marks all primitives. */
	void getAll(IResult<? super IPrimitive> result);

	/** The geometry in its own coordinates (for a node: its geometry). */
	default IGeom getLocalGeom() {
		return this;
	}
}
