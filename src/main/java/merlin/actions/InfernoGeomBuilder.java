package merlin.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Triangle;

/**
 * The navigation mesh of one walkable piece of the simulator geometry (the floor of a room, a stair): its
 * faces triangulated, with the vertices they share welded, and triangles longer than the maximum edge
 * length split.
 */
public class InfernoGeomBuilder
{
	/** A triangle of the mesh: indexes into {@link InfernoGeomBuilder#getPoints()}. */
	public static class NavTriangle
	{
		public final int i1, i2, i3;
		private final InfernoGeom d_source;

		NavTriangle(int i1, int i2, int i3, InfernoGeom source)
		{
			this.i1 = i1;
			this.i2 = i2;
			this.i3 = i3;
			d_source = source;
		}

		/** @return the simulator geometry the triangle is made from */
		public InfernoGeom getBestSource()
		{
			return d_source;
		}
	}

	private final InfernoGeom d_source;
	private final List<Point3d> d_points = new ArrayList<Point3d>();
	private final Map<Point3d, Integer> d_index = new HashMap<Point3d, Integer>();
	private final List<NavTriangle> d_tris = new ArrayList<NavTriangle>();
	private final double d_maxEdge;

	/**
	 * @param tol how far the triangles may deviate from curved faces
	 * @param maxEdge the longest edge a triangle may have (0 for no limit)
	 */
	public InfernoGeomBuilder(InfernoGeom walkable, double tol, double maxEdge)
	{
		d_source = walkable;
		d_maxEdge = maxEdge;
		for (IFace face : GeomUtil.explode(walkable.geom, IFace.class)) {
			for (Triangle t : GeomUtil.getTriangles(tol, face))
				add(t.p1, t.p2, t.p3, 0);
		}
	}

	private void add(Point3d a, Point3d b, Point3d c, int depth)
	{
		Vector3d n = new Vector3d();
		n.cross(new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z), new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z));
		if (n.length() < 1e-12)
			return; // degenerate
		double ab = a.distance(b), bc = b.distance(c), ca = c.distance(a);
		if (d_maxEdge > 0 && Math.max(ab, Math.max(bc, ca)) > d_maxEdge && depth < 16) {
			// split the longest edge at its middle
			if (ab >= bc && ab >= ca) {
				Point3d m = mid(a, b);
				add(a, m, c, depth + 1);
				add(m, b, c, depth + 1);
			} else if (bc >= ca) {
				Point3d m = mid(b, c);
				add(a, b, m, depth + 1);
				add(a, m, c, depth + 1);
			} else {
				Point3d m = mid(c, a);
				add(a, b, m, depth + 1);
				add(m, b, c, depth + 1);
			}
			return;
		}
		d_tris.add(new NavTriangle(index(a), index(b), index(c), d_source));
	}

	private static Point3d mid(Point3d a, Point3d b)
	{
		Point3d m = new Point3d();
		m.interpolate(a, b, 0.5);
		return m;
	}

	private int index(Point3d p)
	{
		Integer i = d_index.get(p);
		if (i == null) {
			i = d_points.size();
			d_points.add(new Point3d(p));
			d_index.put(new Point3d(p), i);
		}
		return i;
	}

	/** @return the walkable simulator geometry the mesh is built from */
	public InfernoGeom getSource()
	{
		return d_source;
	}

	public List<Point3d> getPoints()
	{
		return d_points;
	}

	public List<NavTriangle> getTriangles()
	{
		return d_tris;
	}
}
