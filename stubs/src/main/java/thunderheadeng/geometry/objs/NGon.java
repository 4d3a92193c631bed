// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): planar polygon with holes.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A planar polygon: an outer loop (counter-clockwise about the normal) and optional hole loops. */
public class NGon extends APolygon {
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	public NGon(Point3d[] outer) {
		this(new Point3d[][] { outer });
	}

	public NGon(Point3d[][] loops) {
		d_loops = loops;
	}

	@Override
	protected Point3d[][] loops() {
		return d_loops;
	}

	@Override
	protected NGon create(Point3d[][] loops) {
		return new NGon(loops);
	}
}
