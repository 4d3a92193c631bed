// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): convex region bounded by planes.
package thunderheadeng.geometry;

import java.util.Collection;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Convex region: the points on the negative side (or on) all its planes (whose normals point out). With no
 * planes it holds all of space. It may also carry its corner points (e.g. the 8 corners of a view frustum,
 * near face first).
 */
public class ConvexHull implements ITest<AABox>, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final Plane3d[] d_planes;
	private final Point3d[] d_verts;

	public ConvexHull(Plane3d[] planes, Point3d[] verts) {
		d_planes = planes.clone();
		d_verts = verts == null ? new Point3d[0] : verts.clone();
	}

	public ConvexHull(Plane3d[] planes) {
		this(planes, null);
	}

	public ConvexHull(Collection<Plane3d> planes) {
		this(planes.toArray(new Plane3d[planes.size()]), null);
	}

	public Plane3d[] getPlanes() {
		return d_planes.clone();
	}

	public Point3d[] getVerts() {
		return d_verts.clone();
	}

	/** True if the region is all of space. */
	public boolean acceptsAll() {
		return d_planes.length == 0;
	}

	public boolean contains(Point3d p) {
		for (Plane3d pl : d_planes) {
			if (pl.distance(p) > 0) return false;
		}
		return true;
	}

	@Override
	public Containment test(AABox box) {
		if (box == null || !box.isValid()) return Containment.OUTSIDE;
		boolean inside = true;
		for (Plane3d pl : d_planes) {
			double lo = pl.w, hi = pl.w;
			lo += Math.min(pl.x * box.getMinX(), pl.x * box.getMaxX()) + Math.min(pl.y * box.getMinY(), pl.y * box.getMaxY())
					+ Math.min(pl.z * box.getMinZ(), pl.z * box.getMaxZ());
			hi += Math.max(pl.x * box.getMinX(), pl.x * box.getMaxX()) + Math.max(pl.y * box.getMinY(), pl.y * box.getMaxY())
					+ Math.max(pl.z * box.getMinZ(), pl.z * box.getMaxZ());
			if (lo > 0) return Containment.OUTSIDE;
			if (hi > 0) inside = false;
		}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
	}

	/** True if at least part of the box may lie in the region. */
	public boolean containsAtLeastPart(AABox box) {
		return test(box) != Containment.OUTSIDE;
	}
}
