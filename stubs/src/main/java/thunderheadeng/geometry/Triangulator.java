// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): triangulation of planar polygons with holes, handed on to JTS.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

/**
 * Triangulates a planar region given by loops of points (the first the outer boundary, the others holes;
 * back-and-forth spikes are ignored) with JTS's constrained Delaunay triangulation.
 */
public final class Triangulator {
	private static final GeometryFactory s_gf = new GeometryFactory();

	/** The triangles' points, counter-clockwise about the normal. */
	public final List<Point3d> points = new ArrayList<>();
	/** Three indices into points per triangle. */
	public final List<Integer> triangles = new ArrayList<>();

	/**
	 * @param loops loops of the region; the first is the outer boundary
	 * @param normal the normal of the region's plane
	 */
	public Triangulator(List<Point3d[]> loops, Vector3d normal) {
		if (loops.isEmpty() || normal.lengthSquared() == 0) return;
		Plane3d plane = new Plane3d(normal, loops.get(0).length > 0 ? loops.get(0)[0] : new Point3d());
		Matrix4d toLocal = Util.getWorldToLocalXform(plane), toWorld = Util.getLocalToWorldXform(plane);
		Map<Coordinate, Point3d> orig = new HashMap<>();
		List<LinearRing> rings = new ArrayList<>();
		for (Point3d[] loop : loops) {
			List<Coordinate> cs = new ArrayList<>();
			for (Point3d p : removeSpikes(loop)) {
				Point3d l = Util3D.xform(toLocal, p);
				Coordinate c = new Coordinate(l.x, l.y);
				orig.putIfAbsent(c, p);
				if (cs.isEmpty() || !cs.get(cs.size() - 1).equals2D(c)) cs.add(c);
			}
			if (cs.size() > 1 && cs.get(0).equals2D(cs.get(cs.size() - 1))) cs.remove(cs.size() - 1);
			if (cs.size() < 3) {
				if (rings.isEmpty()) return;
				continue;
			}
			cs.add(new Coordinate(cs.get(0)));
			rings.add(s_gf.createLinearRing(cs.toArray(new Coordinate[cs.size()])));
		}
		if (rings.isEmpty()) return;
		Polygon poly = s_gf.createPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]));
		Geometry g = poly.isValid() ? poly : GeometryFixer.fix(poly);
		Geometry tris = ConstrainedDelaunayTriangulator.triangulate(g);
		Map<Point3d, Integer> index = new HashMap<>();
		for (int i = 0; i < tris.getNumGeometries(); i++) {
			Coordinate[] c = tris.getGeometryN(i).getCoordinates();
			if (c.length < 3) continue;
			boolean ccw = (c[1].x - c[0].x) * (c[2].y - c[0].y) - (c[1].y - c[0].y) * (c[2].x - c[0].x) > 0;
			int[] order = ccw ? new int[] { 0, 1, 2 } : new int[] { 0, 2, 1 };
			for (int k : order) {
				Point3d p = orig.get(new Coordinate(c[k].x, c[k].y));
				if (p == null) p = Util3D.xform(toWorld, new Point3d(c[k].x, c[k].y, 0));
				Integer idx = index.get(p);
				if (idx == null) {
					idx = points.size();
					index.put(p, idx);
					points.add(p);
				}
				triangles.add(idx);
			}
		}
	}

	/** The loop without its back-and-forth spikes (a, b, a) and repeated points. */
	public static List<Point3d> removeSpikes(Point3d[] loop) {
		List<Point3d> pts = new ArrayList<>();
		for (Point3d p : loop) {
			if (pts.isEmpty() || !pts.get(pts.size() - 1).equals(p)) pts.add(p);
		}
		if (pts.size() > 1 && pts.get(0).equals(pts.get(pts.size() - 1))) pts.remove(pts.size() - 1);
		boolean changed = true;
		while (changed && pts.size() >= 3) {
			changed = false;
			int n = pts.size();
			for (int i = 0; i < n; i++) {
				Point3d prev = pts.get((i + n - 1) % n), next = pts.get((i + 1) % n);
				if (prev.equals(next)) {
					int a = Math.max(i, (i + 1) % n), b = Math.min(i, (i + 1) % n);
					pts.remove(a);
					pts.remove(b);
					changed = true;
					break;
				}
			}
		}
		return pts.size() < 3 ? new ArrayList<Point3d>() : pts;
	}
}
