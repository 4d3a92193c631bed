// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): triangle.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A triangle p1, p2, p3 (counter-clockwise about its normal). */
public class Triangle extends APolygon {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	protected Point3d[][] loops() {
		return new Point3d[][] { { p1, p2, p3 } };
	}

	@Override
	protected Triangle create(Point3d[][] loops) {
		return new Triangle(loops[0][0], loops[0][1], loops[0][2]);
	}

	@Override
	public Mesh triangulate(double tol) {
		return new Mesh(new Point3d[] { p1, p2, p3 }, new int[] { 0, 1, 2 }, Mesh.TRIANGLES);
	}

	@Override
	public Triangle transform(TransformInfo xform, int options) {
		return (Triangle) super.transform(xform, options);
	}
}
