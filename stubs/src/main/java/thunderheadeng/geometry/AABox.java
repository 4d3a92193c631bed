// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): axis-aligned box.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis-aligned box. A new box is empty (invalid: min above max) until points or boxes are added.
 * Width is the x extent, depth the y extent and height the z extent. As a test it tells how other
 * boxes lie relative to this one.
 */
public class AABox implements Serializable, Cloneable, ITest<AABox> {
	private static final long serialVersionUID = 1L;

	private final Point3d d_min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	private final Point3d d_max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	public AABox() {
	}

	public AABox(AABox box) {
		add(box);
	}

	/** The box with the two points as opposite corners. */
	public AABox(Point3d min, Point3d max) {
		set(min, max);
	}

	public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		set(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** The box around the given points. */
	public AABox(Point3d... points) {
		for (Point3d p : points) add(p);
	}

	/** Makes this the box with the two points as opposite corners. */
	public void set(Point3d min, Point3d max) {
		set(Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z), Math.max(min.x, max.x),
				Math.max(min.y, max.y), Math.max(min.z, max.z));
	}

	public void set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		d_min.set(minX, minY, minZ);
		d_max.set(maxX, maxY, maxZ);
	}

	/** Grows this box to hold the given one (an invalid or null box adds nothing). */
	public AABox add(AABox box) {
		if (box == null || !box.isValid()) return this;
		add(box.d_min);
		add(box.d_max);
		return this;
	}

	public AABox add(Point3d p) {
		d_min.set(Math.min(d_min.x, p.x), Math.min(d_min.y, p.y), Math.min(d_min.z, p.z));
		d_max.set(Math.max(d_max.x, p.x), Math.max(d_max.y, p.y), Math.max(d_max.z, p.z));
		return this;
	}

	/** True once the box holds at least one point. */
	public boolean isValid() {
		return d_min.x <= d_max.x && d_min.y <= d_max.y && d_min.z <= d_max.z;
	}

	public boolean isInfinite() {
		return Double.isInfinite(d_min.x) || Double.isInfinite(d_min.y) || Double.isInfinite(d_min.z)
				|| Double.isInfinite(d_max.x) || Double.isInfinite(d_max.y) || Double.isInfinite(d_max.z);
	}

	/** A copy of the minimum corner. */
	public Point3d getMin() { return new Point3d(d_min); }
	/** A copy of the maximum corner. */
	public Point3d getMax() { return new Point3d(d_max); }
	public Point3d getCenter() { return new Point3d((d_min.x + d_max.x) / 2, (d_min.y + d_max.y) / 2, (d_min.z + d_max.z) / 2); }
	public double getMinX() { return d_min.x; }
	public double getMinY() { return d_min.y; }
	public double getMinZ() { return d_min.z; }
	public double getMaxX() { return d_max.x; }
	public double getMaxY() { return d_max.y; }
	public double getMaxZ() { return d_max.z; }
	public double getWidth() { return d_max.x - d_min.x; }
	public double getDepth() { return d_max.y - d_min.y; }
	public double getHeight() { return d_max.z - d_min.z; }

	/** Volume, with every extent taken as at least minExtent (so flat boxes still compare). */
	public double volume(double minExtent) {
		if (!isValid()) return 0.0;
		return Math.max(getWidth(), minExtent) * Math.max(getDepth(), minExtent) * Math.max(getHeight(), minExtent);
	}

	/** A new box scaled by the factor about this box's center. */
	public AABox scale(double factor) {
		if (!isValid()) return new AABox();
		Point3d c = getCenter();
		double hx = getWidth() * factor / 2, hy = getDepth() * factor / 2, hz = getHeight() * factor / 2;
		return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
	}

	public boolean contains(Point3d p, double tol) {
		return p.x >= d_min.x - tol && p.x <= d_max.x + tol && p.y >= d_min.y - tol && p.y <= d_max.y + tol
				&& p.z >= d_min.z - tol && p.z <= d_max.z + tol;
	}

	public boolean intersects(AABox b, double tol) {
		return isValid() && b.isValid() && b.d_min.x <= d_max.x + tol && b.d_max.x >= d_min.x - tol
				&& b.d_min.y <= d_max.y + tol && b.d_max.y >= d_min.y - tol && b.d_min.z <= d_max.z + tol
				&& b.d_max.z >= d_min.z - tol;
	}

	/** How the given box lies relative to this one, with a tolerance. */
	public Containment test(AABox b, double tol) {
		if (!intersects(b, tol)) return Containment.OUTSIDE;
		if (contains(b.d_min, tol) && contains(b.d_max, tol)) return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	@Override
	public Containment test(AABox b) {
		return test(b, 0.0);
	}

	/**
	 * The six faces (min x, max x, min y, max y, min z, max z), each as four corners ordered
	 * counter-clockwise seen from outside, so that their normals point out of the box.
	 */
	public Point3d[][] getFaces() {
		double x0 = d_min.x, y0 = d_min.y, z0 = d_min.z, x1 = d_max.x, y1 = d_max.y, z1 = d_max.z;
		return new Point3d[][] {
			{ new Point3d(x0, y0, z0), new Point3d(x0, y0, z1), new Point3d(x0, y1, z1), new Point3d(x0, y1, z0) },
			{ new Point3d(x1, y0, z0), new Point3d(x1, y1, z0), new Point3d(x1, y1, z1), new Point3d(x1, y0, z1) },
			{ new Point3d(x0, y0, z0), new Point3d(x1, y0, z0), new Point3d(x1, y0, z1), new Point3d(x0, y0, z1) },
			{ new Point3d(x0, y1, z0), new Point3d(x0, y1, z1), new Point3d(x1, y1, z1), new Point3d(x1, y1, z0) },
			{ new Point3d(x0, y0, z0), new Point3d(x0, y1, z0), new Point3d(x1, y1, z0), new Point3d(x1, y0, z0) },
			{ new Point3d(x0, y0, z1), new Point3d(x1, y0, z1), new Point3d(x1, y1, z1), new Point3d(x0, y1, z1) } };
	}

	@Override
	public AABox clone() {
		return new AABox(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AABox && ((AABox) o).d_min.equals(d_min) && ((AABox) o).d_max.equals(d_max);
	}

	@Override
	public int hashCode() {
		return d_min.hashCode() * 31 + d_max.hashCode();
	}

	@Override
	public String toString() {
		return "AABox[" + d_min + " - " + d_max + "]";
	}
}
