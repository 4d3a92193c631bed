// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): planar quadrilateral.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A quadrilateral p1..p4 (counter-clockwise about its normal). */
public class Quad extends APolygon {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	protected Point3d[][] loops() {
		return new Point3d[][] { { p1, p2, p3, p4 } };
	}

	@Override
	protected Quad create(Point3d[][] loops) {
		return new Quad(loops[0][0], loops[0][1], loops[0][2], loops[0][3]);
	}

	/** Two triangles, split along the shorter diagonal (so that a bent quad keeps its corners). */
	@Override
	public Mesh triangulate(double tol) {
		int[] idx = p1.distanceSquared(p3) <= p2.distanceSquared(p4) ? new int[] { 0, 1, 2, 0, 2, 3 }
				: new int[] { 0, 1, 3, 1, 2, 3 };
		return new Mesh(new Point3d[] { p1, p2, p3, p4 }, idx, Mesh.TRIANGLES);
	}
}
