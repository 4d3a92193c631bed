package merlin.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * A spherical search region: a center and a radius.
 */
public class SphereSearch {
	private final Point3d d_center;
	private final double d_radius;

	public SphereSearch(Point3d center, double radius) {
		d_center = center;
		d_radius = radius;
	}

	/**
	 * @return the axis-aligned box that encloses the sphere
	 */
	public AABox getBounds() {
		return new AABox(
				new Point3d(d_center.x - d_radius, d_center.y - d_radius, d_center.z - d_radius),
				new Point3d(d_center.x + d_radius, d_center.y + d_radius, d_center.z + d_radius));
	}
}
