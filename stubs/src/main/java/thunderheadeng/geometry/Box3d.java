// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): solid box used as a search region.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A solid box; as a test it tells how other boxes lie relative to it. */
public class Box3d implements ITest<AABox> {
	private final AABox d_box;

	public Box3d(AABox box) {
		d_box = new AABox(box);
	}

	@Override
	public Containment test(AABox b) {
		return d_box.test(b);
	}
}
