// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): base of primitives.
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** Base of the primitives: one primitive of one kind that explodes into itself. */
public abstract class APrimitive implements IPrimitive {
	private static final long serialVersionUID = 1L;

	/** The kind of this primitive: {@link IGeom#FACES}, {@link IGeom#CURVES} or {@link IGeom#POINTS}. */
	protected abstract int primKind();

	@Override
	public int getNumPrims(int mask) {
		return (mask & primKind()) != 0 ? 1 : 0;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return IDOF.INVERTIBLE;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return primKind() == FACES;
	}

	@Override
	public boolean canExplode() {
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> dst) {
		dst.add(this);
		return dst;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c != Containment.OUTSIDE) result.mark(this, c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		result.mark(this, Containment.INTERSECTS);
	}
}
