// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): box-against-box containment test.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Tests boxes against a box, with a tolerance. */
public class AABoxTest implements ITest<AABox> {
	private final AABox d_box;
	private final double d_tol;

	public AABoxTest(AABox box, double tol) {
		d_box = new AABox(box);
		d_tol = tol;
	}

	@Override
	public Containment test(AABox b) {
		return d_box.test(b, d_tol);
	}
}
