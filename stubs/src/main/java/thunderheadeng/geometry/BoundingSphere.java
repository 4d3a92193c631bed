// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): sphere used as a search region.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A sphere; as a test it tells how boxes lie relative to it. */
public class BoundingSphere implements ITest<AABox> {
	public final Point3d center;
	public final double radius;

	public BoundingSphere(Point3d center, double radius) {
		this.center = new Point3d(center);
		this.radius = radius;
	}

	@Override
	public Containment test(AABox b) {
		if (b == null || !b.isValid()) return Containment.OUTSIDE;
		return Inter3D.testSphereAABB(center, radius, b.getMin(), b.getMax());
	}
}
